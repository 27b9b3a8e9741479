/*
 * Starts MainActivity through Page and checks that the bridge has registered both the
 * SecureSession and Evidence plugins. One call to each must answer with success, and on a fresh
 * store Evidence lists no complaints for staff 1.
 */
package com.dalmerix.cleanlinesstts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityStartsTheBridgeWithBothPlugins() throws Exception {
        Page page = new Page();
        assertNotNull(page.activity.get().getBridge().getPlugin("SecureSession"));
        assertNotNull(page.activity.get().getBridge().getPlugin("Evidence"));

        JSObject session = page.call("SecureSession", "clear", "{}");
        assertTrue(session.getBool("success"));
        JSObject list = page.call("Evidence", "list", "{\"staffId\":1}");
        assertTrue(list.getBool("success"));
        assertEquals(0, list.getJSObject("data").getJSONArray("complaints").length());
        // Pauses, stops and destroys the activity, then idles the loopers so no work is left
        // pending when the test ends.
        page.close();
    }
}
