/*
 * Shows a back-camera screen that takes one photo, shrinks it to a JPEG of at most 350,000 bytes,
 * lets the user review it, and returns its path, size and capture time as the activity result.
 * Every button path asks CameraCaptureFlow whether it may act, and the buttons and status text are
 * switched to match its state. CameraX is bound on the main thread. The raw shot is written to the
 * cache directory and compressed on a single worker thread before the result is posted back. Raw
 * files, rejected photos and stale captures are deleted along the way.
 */
package com.dalmerix.cleanlinesstts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EvidenceCameraActivity extends ComponentActivity {
    /**
     * Shared state machine; each button path checks it before acting, so a tap in the wrong state
     * does nothing.
     */
    private final CameraCaptureFlow captureFlow = new CameraCaptureFlow();
    private PreviewView preview;
    private ImageView still;
    private TextView status;
    private Button shutter;
    private Button retake;
    private Button use;
    private ImageCapture imageCapture;
    private ProcessCameraProvider cameraProvider;
    /**
     * One background thread runs the capture callbacks and compression, keeping decoding and JPEG
     * encoding off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Compressed photo awaiting review; it is deleted here unless accepted, after which the caller
     * holds the only reference to it.
     */
    private File candidate;
    private long capturedAt;
    /**
     * Set only when Use Photo returns a result, telling onDestroy to keep the candidate file.
     */
    private boolean accepted;
    /**
     * Incremented on every camera start and on destroy; a provider callback that sees a different
     * value knows it is stale and does nothing.
     */
    private int cameraGeneration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cleanupOldCaptures();
        FrameLayout root = new FrameLayout(this);
        preview = new PreviewView(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        still = new ImageView(this);
        still.setScaleType(ImageView.ScaleType.FIT_CENTER);
        still.setContentDescription("Captured evidence photo");
        still.setBackgroundColor(0xff102820);
        still.setVisibility(View.GONE);
        root.addView(still, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setPadding(18, 18, 18, 36);
        bottom.setBackgroundColor(0xcc153b32);
        bottom.setGravity(Gravity.CENTER);
        shutter = button("Capture");
        retake = button("Retake Photo");
        use = button("Use Photo");
        bottom.addView(shutter);
        bottom.addView(retake);
        bottom.addView(use);
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setBackgroundColor(0xbb153b32);
        status.setPadding(18, 18, 18, 18);
        status.setText("Take a clear evidence photo");
        root.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);

        shutter.setOnClickListener(v -> take());
        retake.setOnClickListener(v -> retakePhoto());
        use.setOnClickListener(v -> {
            // Refuses a tap before a photo is under review, for instance while a capture is still
            // being processed.
            if (candidate == null || !captureFlow.canReview()) return;
            Intent result = new Intent();
            result.putExtra("path", candidate.getAbsolutePath());
            // Size in bytes, read from the file on disk at the moment of the tap.
            result.putExtra("size", candidate.length());
            result.putExtra("capturedAt", capturedAt);
            // Set before finish so that onDestroy does not delete the file the result points at.
            accepted = true;
            setResult(RESULT_OK, result);
            finish();
        });
        // showCapture resets the state and disables the shutter; startCamera re-enables it once
        // the camera is bound.
        showCapture();
        startCamera();
    }

    private Button button(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setMinHeight(48);
        return b;
    }

    /**
     * Deletes capture_*.jpg files in the cache that are older than one hour (60 × 60 × 1000 =
     * 3,600,000 ms), which are raw captures an earlier run left behind; a null listing is skipped.
     */
    private void cleanupOldCaptures() {
        File[] old = getCacheDir().listFiles((dir, name) -> name.startsWith("capture_") && name.endsWith(".jpg"));
        if (old == null) return;
        long cutoff = System.currentTimeMillis() - 60 * 60 * 1000L;
        for (File file : old) if (file.isFile() && file.lastModified() < cutoff) file.delete();
    }

    private void showCapture() {
        // Returns to OPENING, so take() and Use Photo are refused until the camera reports ready.
        captureFlow.openCamera();
        // Stays null until the new binding supplies a fresh use case, so take() returns early in
        // the meantime.
        imageCapture = null;
        shutter.setEnabled(false);
        shutter.setVisibility(View.VISIBLE);
        retake.setVisibility(View.GONE);
        use.setVisibility(View.GONE);
        still.setImageDrawable(null);
        still.setVisibility(View.GONE);
        preview.setVisibility(View.VISIBLE);
        status.setText("Opening camera…");
    }

    private void retakePhoto() {
        // Only meaningful during review; with no candidate, a tap does nothing.
        if (candidate == null) return;
        // The rejected photo is removed from app storage before the camera is reopened.
        candidate.delete();
        candidate = null;
        capturedAt = 0;
        showCapture();
        startCamera();
    }

    private void startCamera() {
        // Captures this start's number; a later start or onDestroy bumps the counter, and this
        // listener then skips its work.
        int generation = ++cameraGeneration;
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so views and flow state are touched only from
        // the main thread.
        future.addListener(() -> {
            // The provider future can complete after the user has retaken again or left the
            // screen; binding then would clash with the newer start or a destroyed lifecycle.
            if (isFinishing() || isDestroyed() || generation != cameraGeneration) return;
            try {
                cameraProvider = future.get();
                Preview p = new Preview.Builder().build();
                p.setSurfaceProvider(preview.getSurfaceProvider());
                imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build();
                // Drops any earlier binding so that only this preview and this capture use case
                // are attached.
                cameraProvider.unbindAll();
                // Binding to the activity's lifecycle lets CameraX start and stop the camera along
                // with it.
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, p, imageCapture);
                captureFlow.cameraReady();
                shutter.setEnabled(captureFlow.canCapture());
                status.setText("Take a clear evidence photo");
            } catch (Exception e) {
                captureFlow.cameraFailed();
                imageCapture = null;
                status.setText("Camera unavailable. Check camera permission and try again.");
                shutter.setEnabled(false);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void stopCamera() {
        // Nulling this first means take() refuses any tap once the camera is being released.
        imageCapture = null;
        if (cameraProvider != null) cameraProvider.unbindAll();
    }

    private void take() {
        // beginCapture moves READY to CAPTURING, so a second tap before the result arrives is
        // ignored.
        if (imageCapture == null || !captureFlow.beginCapture()) return;
        // Recorded at the tap, so capturedAt reports when the shutter was pressed, not when
        // processing finished.
        long shutterAt = System.currentTimeMillis();
        shutter.setEnabled(false);
        status.setText("Processing photo…");
        final File raw;
        try {
            // Unique capture_*.jpg in the cache; this prefix is what cleanupOldCaptures looks for.
            raw = File.createTempFile("capture_", ".jpg", getCacheDir());
        } catch (Exception error) {
            // Moves CAPTURING back to READY so the user can try again.
            captureFlow.captureFailed();
            status.setText("Could not create private photo file.");
            shutter.setEnabled(captureFlow.canCapture());
            return;
        }
        // The callbacks run on the worker thread; every UI change below is posted back with
        // runOnUiThread.
        imageCapture.takePicture(new ImageCapture.OutputFileOptions.Builder(raw).build(), worker, new ImageCapture.OnImageSavedCallback() {
            public void onImageSaved(ImageCapture.OutputFileResults results) {
                try {
                    // Compression runs here on the worker, and the raw file is removed only
                    // afterwards.
                    File compressed = compress(raw);
                    raw.delete();
                    runOnUiThread(() -> {
                        // If the screen is closing, nothing will use the photo, so it is deleted
                        // rather than left in app storage.
                        if (isFinishing() || isDestroyed()) {
                            compressed.delete();
                            return;
                        }
                        // Decoded again on the main thread, both to confirm the saved JPEG is
                        // readable and to display it.
                        Bitmap bitmap = BitmapFactory.decodeFile(compressed.getAbsolutePath());
                        if (bitmap == null) {
                            compressed.delete();
                            captureFlow.captureFailed();
                            shutter.setEnabled(captureFlow.canCapture());
                            status.setText("Photo could not be displayed. Try again.");
                            return;
                        }
                        // Only a readable photo becomes the candidate, stamped with the time of
                        // the tap.
                        candidate = compressed;
                        capturedAt = shutterAt;
                        // Releases the camera during review; Retake Photo binds it again.
                        stopCamera();
                        captureFlow.reviewPhoto();
                        preview.setVisibility(View.GONE);
                        still.setImageBitmap(bitmap);
                        still.setVisibility(View.VISIBLE);
                        shutter.setVisibility(View.GONE);
                        retake.setVisibility(View.VISIBLE);
                        use.setVisibility(View.VISIBLE);
                        status.setText("Review captured photo");
                    });
                } catch (Exception error) {
                    raw.delete();
                    runOnUiThread(() -> {
                        captureFlow.captureFailed();
                        shutter.setEnabled(captureFlow.canCapture());
                        status.setText("Photo could not be prepared. Try again.");
                    });
                }
            }
            // A capture error likewise deletes the raw file and re-enables the shutter through the
            // state machine.
            public void onError(ImageCaptureException exception) {
                raw.delete();
                runOnUiThread(() -> {
                    captureFlow.captureFailed();
                    shutter.setEnabled(captureFlow.canCapture());
                    status.setText("Capture failed. Try again.");
                });
            }
        });
    }

    /**
     * Produces a JPEG in the files directory of at most 350,000 bytes, or throws. A bounds-only
     * decode gives the size, and inSampleSize brings the longer side near 2000: a 4000×3000
     * capture gives ceil(4000 / 2000) = 2 and decodes to about 2000×1500. The bitmap is then
     * turned upright from its EXIF tag and tried at each size cap, largest first.
     */
    private File compress(File input) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(input.getAbsolutePath(), bounds);
        // An unreadable file leaves outWidth and outHeight at -1, which yields a sample of 1; the
        // full decode below then returns null and throws.
        int sample = Math.max(1, (int) Math.ceil(Math.max(bounds.outWidth, bounds.outHeight) / 2000.0));
        BitmapFactory.Options read = new BitmapFactory.Options(); read.inSampleSize = sample;
        Bitmap scaled = BitmapFactory.decodeFile(input.getAbsolutePath(), read);
        if (scaled == null) throw new Exception();
        scaled = rotateAccordingToExif(scaled, input);
        byte[] best = null;
        // The caps and qualities form a grid: for each cap, the qualities step down until the
        // bytes fit.
        int[] dimensions = new int[]{2000, 1600, 1280, 1024, 800};
        int[] qualities = new int[]{86, 78, 68, 56, 44};
        for (int dimension : dimensions) {
            Bitmap resized = scale(scaled, dimension);
            byte[] current = null;
            for (int quality : qualities) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                resized.compress(Bitmap.CompressFormat.JPEG, quality, out);
                // Stops at the first quality that fits; if none does, current holds the quality-44
                // attempt and the next smaller cap is tried.
                current = out.toByteArray(); if (current.length <= 350_000) break;
            }
            // scale returns the same bitmap when no shrinking is needed, so recycling it then
            // would destroy the source still needed for later caps.
            if (resized != scaled) resized.recycle();
            // For example, a 2000×1500 photo whose quality-44 encoding is still over the limit
            // moves on to 1600×1200, starting again at quality 86.
            best = current; if (best != null && best.length <= 350_000) break;
        }
        scaled.recycle();
        // If even 800 pixels at quality 44 exceeds the limit, the capture fails instead of storing
        // an oversized file.
        if (best == null || best.length == 0 || best.length > 350_000) throw new Exception();
        // Unlike the raw capture, the result lives in the files directory, so the hour-old cache
        // cleanup never touches it.
        File out = File.createTempFile("evidence_", ".jpg", getFilesDir());
        // sync forces the bytes to disk before the path is handed out.
        try (FileOutputStream stream = new FileOutputStream(out)) { stream.write(best); stream.getFD().sync(); }
        return out;
    }

    private Bitmap scale(Bitmap source, int maxDimension) {
        int width = source.getWidth(), height = source.getHeight();
        // Never enlarges, because the factor is capped at 1. A 2000×1500 bitmap with a cap of 1600
        // gets a factor of 0.8 and becomes 1600×1200; with a cap of 2000 it is returned unchanged.
        double factor = Math.min(1.0, (double) maxDimension / Math.max(width, height));
        if (factor >= 1.0) return source;
        // The int casts truncate, so the new dimensions round down; true requests filtered
        // scaling.
        return Bitmap.createScaledBitmap(source, (int)(width * factor), (int)(height * factor), true);
    }

    /**
     * Reads the orientation tag from the raw file and bakes the matching rotation into the pixels,
     * because the re-encoded JPEG is written from the pixels alone. Mirrored and other
     * orientations are left unrotated.
     */
    private Bitmap rotateAccordingToExif(Bitmap source, File file) throws Exception {
        int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
        // With a missing or normal tag, the original bitmap is returned and not recycled.
        if (matrix.isIdentity()) return source;
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The source is recycled here, so callers must use only the returned bitmap.
        source.recycle(); return rotated;
    }

    @Override
    protected void onDestroy() {
        // Invalidates any pending provider listener so that it does not bind to a destroyed
        // activity.
        cameraGeneration++;
        stopCamera();
        // An unaccepted photo is deleted; an accepted one now belongs to the caller.
        if (!accepted && candidate != null) candidate.delete();
        // shutdown lets an in-flight compression finish; its UI callback then sees the activity
        // destroyed and deletes the result.
        worker.shutdown();
        super.onDestroy();
    }
}
