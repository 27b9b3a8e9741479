/*
 * Drives the Evidence plugin's photo capture end to end through Page. A JPEG is written to disk
 * and handed to the host camera, the permission dialog is answered, buttons on the camera screen
 * are tapped, and the answer to capture is picked out of the bridge's messages. The tests check
 * the stored file and the fields reported for it, the refusals for a bad slot, a denied camera and
 * a back press, EXIF rotation, and the CameraCaptureFlow gate on its own. capture and jpeg are
 * shared with ComplaintTest, which needs a really captured photo.
 */
package com.dalmerix.cleanlinesstts;

import static com.dalmerix.cleanlinesstts.LocationTest.assertRejected;
import static com.dalmerix.cleanlinesstts.Page.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import com.getcapacitor.JSObject;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Page and its own
     * MainActivity.
     */
    private final Page page = new Page();
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void takenPhotoComesBackAndCanBeDiscarded() throws Exception {
        // A usable fix must exist first, because the returned locationAtCapture carries the 12.97
        // latitude from it.
        ComplaintTest.usableFix(page);
        page.run("photo " + jpeg(4000, 3000, ExifInterface.ORIENTATION_NORMAL));
        // capture gives no answer while the camera permission dialog is open, so call returns null
        // until "allow" is run.
        assertNull(page.call("Evidence", "capture", "{\"sequence\":1}"));
        page.run("allow");
        assertEquals("Review captured photo", page.run("tap Capture").get(0));
        JSObject photo = answer(page.run("tap Use Photo"), "capture").getJSObject("data");

        File file = new File(files, photo.getString("path"));
        assertTrue(photo.getString("path").matches("evidence_\\w+\\.jpg"));
        assertEquals(file.length(), (long) photo.getLong("sizeBytes"));
        // The stored photo is bounded by 350,000 bytes, even though the source here is 4000 by
        // 3000.
        assertTrue(file.length() > 0 && file.length() <= 350_000);
        assertTrue(photo.getString("preview").startsWith("data:image/jpeg;base64,/9j/"));
        assertTrue(photo.getLong("capturedAt") > 0);
        assertEquals(1, (int) photo.getInteger("sequence"));
        assertEquals(12.97, photo.getJSObject("locationAtCapture").getDouble("latitude"), 1e-9);

        // A path that climbs out of the files directory is refused with the same message as any
        // photo that may not be removed.
        assertRejected("Photo cannot be removed.", page.call("Evidence", "discard", "{\"path\":\"../shared_prefs/x.jpg\"}"));
        assertTrue(page.call("Evidence", "discard", "{\"path\":\"" + file.getName() + "\"}").getBool("success"));
        assertFalse(file.exists());
    }

    @Test
    public void captureRefusesABadSlotADeniedCameraAndABackedOutScreen() throws Exception {
        // Only sequences 1 and 2 are accepted: 3 is refused at once, while 2 waits on the
        // permission dialog.
        assertRejected("Invalid photo sequence.", page.call("Evidence", "capture", "{\"sequence\":3}"));
        assertNull(page.call("Evidence", "capture", "{\"sequence\":2}"));
        assertRejected("Camera permission is required.", answer(page.run("deny"), "capture"));

        page.run("photo " + jpeg(800, 600, ExifInterface.ORIENTATION_NORMAL));
        assertNull(page.call("Evidence", "capture", "{\"sequence\":2}"));
        page.run("allow");
        page.run("tap Capture");
        // Capture has already written one evidence_ file before the photo is used or retaken.
        File[] first = evidence();
        assertEquals(1, first.length);
        // Retake deletes that pending file and puts the screen back to its first status text.
        assertEquals("Take a clear evidence photo", page.run("tap Retake Photo").get(0));
        assertFalse(first[0].exists());
        page.run("tap Capture");
        // Backing out of the camera screen cancels the call and leaves no evidence file behind.
        assertRejected("Capture cancelled.", answer(page.run("back"), "capture"));
        assertEquals(0, evidence().length);
    }

    @Test
    public void exifRotatedPhotoComesBackWithItsSidesSwapped() throws Exception {
        // An 800 by 600 image tagged ROTATE_90 must be stored 600 wide and 800 tall, so the
        // rotation is applied to the pixels themselves.
        JSObject photo = capture(page, jpeg(800, 600, ExifInterface.ORIENTATION_ROTATE_90));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the width and height are read and no bitmap is built.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(files, photo.getString("path")).getPath(), bounds);
        assertEquals(600, bounds.outWidth);
        assertEquals(800, bounds.outHeight);
    }

    /**
     * Traces the gate step by step. The shutter stays shut until the camera is ready. reviewPhoto
     * before any capture does not allow review. beginCapture succeeds once and then refuses while
     * that capture is in flight. captureFailed reopens the shutter, but after a review has started
     * a failure keeps review allowed. openCamera, and cameraFailed after the camera was ready,
     * both shut the shutter.
     */
    @Test
    public void captureFlowGatesTheShutter() {
        CameraCaptureFlow flow = new CameraCaptureFlow();
        assertFalse(flow.beginCapture());
        flow.cameraReady();
        flow.reviewPhoto();
        assertFalse(flow.canReview());
        assertTrue(flow.beginCapture());
        assertFalse(flow.beginCapture());
        flow.captureFailed();
        assertTrue(flow.canCapture());
        flow.beginCapture();
        flow.reviewPhoto();
        assertTrue(flow.canReview());
        flow.captureFailed();
        assertTrue(flow.canReview());
        flow.openCamera();
        assertFalse(flow.canCapture());
        flow.cameraReady();
        flow.cameraFailed();
        assertFalse(flow.canCapture());
    }

    private File[] evidence() {
        // Matches by name prefix only, so any evidence_ file in the files directory counts.
        return files.listFiles((dir, name) -> name.startsWith("evidence_"));
    }

    /** The camera sees that photo, the app's first capture is allowed and the photo taken and used. */
    static JSObject capture(Page page, String photo) throws Exception {
        page.run("photo " + photo);
        page.call("Evidence", "capture", "{\"sequence\":1}");
        page.run("allow");
        page.run("tap Capture");
        return answer(page.run("tap Use Photo"), "capture").getJSObject("data");
    }

    /**
     * Builds a real JPEG with an EXIF orientation and returns its temp path, ready for a "photo"
     * page command.
     */
    static String jpeg(int width, int height, int orientation) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A gradient with red rising across the width and green down the height; for example x=400
        // of 800 gives red 127.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(image, "jpg", file);
        // The orientation is written after ImageIO saves the file, because saveAttributes rewrites
        // the tag into the existing JPEG.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file.getPath();
    }
}
