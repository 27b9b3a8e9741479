/*
 * Tests the SecureSession plugin through Page. save stores the value under "payload" in the
 * secure_session preferences without its plain text, load returns it, clear removes it, and a
 * missing value is refused. A damaged payload loads no value and is deleted from the preferences.
 */
package com.dalmerix.cleanlinesstts;

import static com.dalmerix.cleanlinesstts.LocationTest.assertRejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionTest {
    private final Page page = new Page();

    @Test
    public void saveLoadAndClear() throws Exception {
        assertTrue(page.call("SecureSession", "save", "{\"value\":\"token-1\"}").getBool("success"));
        // The stored payload must not contain the saved value as plain text.
        assertFalse(prefs().getString("payload", "").contains("token-1"));
        assertEquals("token-1", page.call("SecureSession", "load", "{}").getJSObject("data").getString("value"));
        assertTrue(page.call("SecureSession", "clear", "{}").getBool("success"));
        // After clear, load still succeeds but its data has no value key.
        assertFalse(page.call("SecureSession", "load", "{}").getJSObject("data").has("value"));

        assertRejected("Missing session value", page.call("SecureSession", "save", "{}"));
    }

    @Test
    public void unreadablePayloadLoadsNothingAndIsDropped() throws Exception {
        assertTrue(page.call("SecureSession", "save", "{\"value\":\"token-1\"}").getBool("success"));
        String payload = prefs().getString("payload", null);
        // Damages the stored payload by replacing its last four characters, written with commit so
        // the change is on disk before load runs.
        prefs().edit().putString("payload", payload.substring(0, payload.length() - 4) + "AAAA").commit();

        JSObject load = page.call("SecureSession", "load", "{}");
        assertTrue(load.getBool("success"));
        assertFalse(load.getJSObject("data").has("value"));
        // The unreadable payload is removed rather than kept for a later load.
        assertFalse(prefs().contains("payload"));
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("secure_session", Context.MODE_PRIVATE);
    }
}
