/*
 * Tests the Evidence plugin's store of pending complaints: save, list, preview, uploadBytes, mark
 * and remove. A photo is either a real capture or a file written straight into the files
 * directory, with a matching size and a stub preview. complaint builds the JSON a page would send,
 * and the small helpers wrap each plugin call with staff and UUID fields. Every test starts from
 * the usable fix that setUp sets, and the tests pin down the sync states, ownership per staff,
 * validation rules and the points at which photo files are deleted.
 */
package com.dalmerix.cleanlinesstts;

import static com.dalmerix.cleanlinesstts.LocationTest.assertRejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComplaintTest {
    /**
     * Two fixed, well-formed UUIDs, so that saving the same one twice replaces the earlier
     * complaint.
     */
    private static final String UUID1 = "3f1c2a9e-5b7d-4c1e-9a2b-8d6e4f0a1b2c";
    private static final String UUID2 = "7a8b9c0d-1e2f-4a3b-8c4d-5e6f7a8b9c0d";
    private final Page page = new Page();
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Before
    public void setUp() throws Exception {
        usableFix(page);
    }

    /**
     * startLocation waits on the permission dialog, "allow" completes it, and an 8 m fix at 12.97,
     * 77.59 then gives capture and save a location to record.
     */
    static void usableFix(Page page) throws Exception {
        page.call("Evidence", "startLocation", "{}");
        page.run("allow");
        page.run("fix 12.97 77.59 8");
    }

    @Test
    public void savedComplaintIsListedPreviewedUploadedAndMarked() throws Exception {
        JSObject captured = CaptureTest.capture(page, CaptureTest.jpeg(800, 600, 1));
        JSObject second = photo("evidence_2.jpg", 20);
        assertTrue(save(1, complaint(1, UUID1, captured, second)).getBool("success"));

        // Listed complaints drop each photo's preview but keep the location taken when the
        // complaint was saved.
        JSObject listed = new JSObject(list(1).getJSONObject(0).toString());
        assertEquals("Pending", listed.getString("syncStatus"));
        assertFalse(listed.getJSObject("photo1").has("preview"));
        assertEquals(12.97, listed.getJSObject("location").getDouble("latitude"), 1e-9);
        File file = new File(files, captured.getString("path"));
        String bytes = Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
        // The preview is the whole file, base64-encoded on one line (NO_WRAP) behind the JPEG data
        // URL prefix; uploadBytes gives the same bytes without the prefix.
        assertEquals("data:image/jpeg;base64," + bytes, data(call("preview", "{\"staffId\":1,\"path\":\"" + file.getName() + "\"}")).getString("preview"));
        assertEquals(bytes, data(call("uploadBytes", "{\"staffId\":1,\"uuid\":\"" + UUID1 + "\",\"slot\":1}")).getString("base64"));

        // The states run Pending to Uploading to Uploaded. While a complaint is Uploading it can't
        // be removed, and Uploaded is refused unless a complaintId comes with it.
        assertTrue(mark(UUID1, "\"status\":\"Uploading\"").getBool("success"));
        assertRejected("Pending complaint unavailable.", call("remove", "{\"staffId\":1,\"uuid\":\"" + UUID1 + "\"}"));
        assertRejected("Invalid sync state.", mark(UUID1, "\"status\":\"Uploaded\""));
        assertTrue(mark(UUID1, "\"status\":\"Uploaded\",\"complaintId\":77").getBool("success"));
        // Once marked Uploaded, both photo files are deleted, uploadBytes is refused, and the
        // complaint can no longer be marked Failed.
        assertFalse(file.exists());
        assertFalse(new File(files, "evidence_2.jpg").exists());
        assertRejected("Evidence unavailable.", call("uploadBytes", "{\"staffId\":1,\"uuid\":\"" + UUID1 + "\",\"slot\":1}"));
        assertRejected("Complaint unavailable.", mark(UUID1, "\"status\":\"Failed\",\"errorCode\":\"E1\""));
        JSObject uploaded = new JSObject(list(1).getJSONObject(0).toString());
        assertEquals("Uploaded", uploaded.getString("syncStatus"));
        assertEquals(77, (int) uploaded.getInteger("complaintId"));
    }

    @Test
    public void saveRefusesEachBrokenRule() throws Exception {
        JSObject photo = photo("evidence_1.jpg", 10);
        // The staffId of the call must equal the complaint's own staffId.
        assertRejected("Staff ownership mismatch.", save(2, complaint(1, UUID1, photo, null)));
        String refused = "Could not save pending complaint.";
        assertRejected(refused, save(1, complaint(1, "not-a-uuid", photo, null)));
        assertRejected(refused, save(1, complaint(1, UUID1, photo, null).put("syncStatus", "Uploaded")));
        assertRejected(refused, save(1, complaint(1, UUID1, photo, null).put("remarks", "   ")));
        assertRejected(refused, save(1, complaint(1, UUID1, photo, null).put("remarks", "x".repeat(501))));
        // sizeBytes of 11 no longer matches the 10-byte file on disk, and that alone makes the
        // save fail.
        assertRejected(refused, save(1, complaint(1, UUID1, new JSObject(photo.toString()).put("sizeBytes", 11), null)));
        // Remarks may be at most 500 characters, with 501 refused above; blank remarks are refused
        // too.
        assertTrue(save(1, complaint(1, UUID1, photo, null).put("remarks", "x".repeat(500))).getBool("success"));
        // After 121 seconds with no new fix, even a fresh UUID is refused, so a save depends on
        // how recent the last fix is.
        page.run("wait 121");
        assertRejected(refused, save(1, complaint(1, UUID2, photo, null)));
    }

    @Test
    public void complaintsAreKeptPerStaffNewestFirstAndTheirPhotosFollowThem() throws Exception {
        JSObject old = photo("evidence_old.jpg", 10), replacement = photo("evidence_new.jpg", 10);
        save(1, complaint(1, UUID1, old, null));
        save(1, complaint(1, UUID2, photo("evidence_2.jpg", 10), null));
        save(2, complaint(2, "0b1c2d3e-4f5a-4b6c-8d7e-9f0a1b2c3d4e", photo("evidence_3.jpg", 10), null));
        // Saving UUID1 again with another photo replaces the complaint and deletes the photo it
        // used before.
        assertTrue(save(1, complaint(1, UUID1, replacement, null)).getBool("success"));
        assertFalse(new File(files, "evidence_old.jpg").exists());

        JSONArray mine = list(1);
        assertEquals(2, mine.length());
        // Newest first: UUID1 was saved last, so it heads the list ahead of UUID2.
        assertEquals(UUID1, mine.getJSONObject(0).getString("clientComplaintUUID"));
        assertEquals(UUID2, mine.getJSONObject(1).getString("clientComplaintUUID"));
        assertEquals(1, list(2).length());
        // Staff 2 can't preview staff 1's photo, a photo that a saved complaint uses can't be
        // discarded, and an empty slot 2 has no bytes.
        assertRejected("Photo unavailable.", call("preview", "{\"staffId\":2,\"path\":\"evidence_new.jpg\"}"));
        assertRejected("Photo cannot be removed.", call("discard", "{\"path\":\"evidence_new.jpg\"}"));
        assertRejected("Evidence unavailable.", call("uploadBytes", "{\"staffId\":1,\"uuid\":\"" + UUID1 + "\",\"slot\":2}"));

        // Removing a Pending complaint also deletes its photo.
        assertTrue(call("remove", "{\"staffId\":1,\"uuid\":\"" + UUID1 + "\"}").getBool("success"));
        assertFalse(new File(files, "evidence_new.jpg").exists());
        assertEquals(1, list(1).length());
    }

    /**
     * Writes size zero bytes, so the file's length matches the sizeBytes that the save checks.
     */
    private JSObject photo(String name, int size) throws Exception {
        Files.write(new File(files, name).toPath(), new byte[size]);
        return new JSObject().put("path", name).put("sizeBytes", size).put("preview", "data:image/jpeg;base64,AAAA");
    }

    private static JSObject complaint(int staff, String uuid, JSObject photo1, JSObject photo2) throws Exception {
        // A missing photo2 goes in as JSON null, so the key is present with no value.
        return new JSObject().put("staffId", staff).put("clientComplaintUUID", uuid).put("syncStatus", "Pending")
                .put("complaintId", JSONObject.NULL).put("areaId", 3).put("remarks", "Litter near gate")
                .put("photo1", photo1).put("photo2", photo2 == null ? JSONObject.NULL : photo2);
    }

    private JSObject save(int staff, JSObject complaint) throws Exception {
        // The complaint is embedded as its own JSON text inside the options.
        return call("save", "{\"staffId\":" + staff + ",\"complaint\":" + complaint + "}");
    }

    private JSObject mark(String uuid, String fields) throws Exception {
        return call("mark", "{\"staffId\":1,\"uuid\":\"" + uuid + "\"," + fields + "}");
    }

    private JSONArray list(int staff) throws Exception {
        return data(call("list", "{\"staffId\":" + staff + "}")).getJSONArray("complaints");
    }

    private JSObject call(String method, String options) throws Exception {
        return page.call("Evidence", method, options);
    }

    private static JSObject data(JSObject answer) throws Exception {
        return answer.getJSObject("data");
    }
}
