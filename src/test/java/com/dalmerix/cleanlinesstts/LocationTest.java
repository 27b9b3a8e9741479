/*
 * Tests the Evidence plugin's location handling. startLocation asks for precise location
 * permission and then requires GPS to be on. Fixes reach "location" listeners. freshLocation
 * resolves with a fix that is recent, accurate enough and not mocked, and waits for one when the
 * last fix isn't. GPS going off, or stopLocation, ends a waiting call. assertRejected is shared by
 * the other test classes.
 */
package com.dalmerix.cleanlinesstts;

import static com.dalmerix.cleanlinesstts.Page.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Page page = new Page();

    @Test
    public void startLocationNeedsPermissionAndGpsThenSendsFixes() throws Exception {
        page.call("Evidence", "addListener", "{\"eventName\":\"location\"}");
        page.run("gps off");
        // With the permission dialog open there is no answer yet; each refusal ends that call, so
        // startLocation is called again.
        assertNull(page.call("Evidence", "startLocation", "{}"));
        assertRejected("Precise location permission is required.", answer(page.run("deny"), "startLocation"));
        assertNull(page.call("Evidence", "startLocation", "{}"));
        assertRejected("Turn on device GPS to continue.", answer(page.run("allow"), "startLocation"));
        page.run("gps on");
        assertTrue(page.call("Evidence", "startLocation", "{}").getBool("success"));

        JSObject fix = answer(page.run("fix 12.97 77.59 8"), "addListener").getJSObject("data");
        assertEquals(12.97, fix.getDouble("latitude"), 1e-9);
        assertEquals(77.59, fix.getDouble("longitude"), 1e-9);
        assertEquals(8, fix.getDouble("accuracyMeters"), 1e-9);
        assertFalse(fix.getBool("mock"));
    }

    @Test
    public void freshLocationResolvesAUsableFixAtOnceOrWhenOneComes() throws Exception {
        start();
        page.run("fix 12.97 77.59 8");
        // The last fix, at 8 m, is usable, so freshLocation answers at once.
        assertEquals(8, page.call("Evidence", "freshLocation", "{}").getJSObject("data").getDouble("accuracyMeters"), 1e-9);

        page.run("fix 12.97 77.59 40");
        // A 40 m fix isn't accurate enough, so the call waits; a second call made meanwhile is
        // refused, and a 25 m fix then resolves the first.
        assertNull(page.call("Evidence", "freshLocation", "{}"));
        assertRejected("Already waiting for a GPS fix.", page.call("Evidence", "freshLocation", "{}"));
        JSObject fresh = answer(page.run("fix 12.97 77.59 25"), "freshLocation");
        assertEquals(25, fresh.getJSObject("data").getDouble("accuracyMeters"), 1e-9);
    }

    @Test
    public void freshLocationWaitsOutOldAndInaccurateFixesAndRejectsMockOnes() throws Exception {
        start();
        assertNull(page.call("Evidence", "freshLocation", "{}"));
        // A 10 m fix that is 121 seconds old is ignored, and so is a fresh one at 26 m, so 25 m is
        // the largest accuracy these tests see accepted.
        assertNull(answer(page.run("fix 12.97 77.59 10 121"), "freshLocation"));
        assertNull(answer(page.run("fix 12.97 77.59 26"), "freshLocation"));
        assertNull(answer(page.run("wait 17"), "freshLocation"));
        // Each fix command advances the clock one second, so the call is still waiting 19 seconds
        // in and is rejected at 20.
        assertRejected("Could not obtain a fresh GPS fix. Keep GPS on and try again.", answer(page.run("wait 1"), "freshLocation"));

        assertNull(page.call("Evidence", "freshLocation", "{}"));
        // A mocked fix rejects the waiting call rather than being skipped.
        assertRejected("Mock location rejected.", answer(page.run("fix 12.97 77.59 5 0 mock"), "freshLocation"));
    }

    @Test
    public void gpsOffAndStopLocationEndAWaitingCall() throws Exception {
        start();
        page.call("Evidence", "addListener", "{\"eventName\":\"locationError\"}");
        assertNull(page.call("Evidence", "freshLocation", "{}"));
        // Turning GPS off rejects the waiting call and sends a locationError event with the same
        // message, and later calls are refused until GPS is back on.
        List<String> off = page.run("gps off");
        assertRejected("Turn on device GPS to continue.", answer(off, "freshLocation"));
        assertEquals("Turn on device GPS to continue.", answer(off, "addListener").getJSObject("data").getString("message"));
        assertRejected("Turn on device GPS to continue.", page.call("Evidence", "freshLocation", "{}"));

        page.run("gps on");
        assertNull(page.call("Evidence", "freshLocation", "{}"));
        // Sent as a bare message, so Page fills in the type and the callbackId; stopping
        // monitoring rejects the waiting call, and later calls then get the GPS message.
        assertRejected("Location monitoring stopped.", answer(page.run("{\"pluginId\":\"Evidence\",\"methodName\":\"stopLocation\"}"), "freshLocation"));
        assertRejected("Turn on device GPS to continue.", page.call("Evidence", "freshLocation", "{}"));
    }

    private void start() throws Exception {
        page.call("Evidence", "addListener", "{\"eventName\":\"location\"}");
        assertNull(page.call("Evidence", "startLocation", "{}"));
        // The answer comes only once the dialog is allowed; no "gps on" command is run here.
        assertTrue(answer(page.run("allow"), "startLocation").getBool("success"));
    }

    /**
     * Checks the shape of a refusal: success is false, and error.message holds the exact text.
     */
    static void assertRejected(String message, JSObject answer) throws Exception {
        assertFalse(answer.getBool("success"));
        assertEquals(message, answer.getJSObject("error").getString("message"));
    }
}
