package host;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's back camera, which Robolectric lacks: camera "0" with the characteristics CameraX needs, a
 * capture session that answers every request with a converged TotalCaptureResult, a preview SurfaceView with a valid
 * Surface, and still images whose one plane holds the JPEG the camera "sees" ({@link #photo}), stamped with the
 * still's timestamp.
 */
public final class HostCamera {
    /** The JPEG the camera sees. */
    public static byte[] photo;
    private static long frame;
    private static long stillTimestamp;

    private HostCamera() {}

    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = Shadow.extract(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        camera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AE_MODE_ON});
        camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        camera.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AWB_MODE_AUTO});
        camera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        // The stream map speaks the HAL's formats: 0x21 BLOB (JPEG), 0x22 IMPLEMENTATION_DEFINED (PRIVATE), 0x23 YUV.
        List<StreamConfiguration> streams = new ArrayList<>();
        List<StreamConfigurationDuration> durations = new ArrayList<>();
        int[][] sizes = {{4000, 3000}, {1920, 1080}, {1440, 1080}, {1280, 720}, {640, 480}};
        for (int format : new int[] {0x21, 0x22, 0x23}) {
            for (int[] size : sizes) {
                streams.add(new StreamConfiguration(format, size[0], size[1], false));
                durations.add(new StreamConfigurationDuration(format, size[0], size[1], 33_333_333L));
            }
        }
        StreamConfigurationDuration[] frameDurations = durations.toArray(new StreamConfigurationDuration[0]);
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                streams.toArray(new StreamConfiguration[0]), frameDurations, frameDurations, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, false));
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        manager.addCamera("0", characteristics);
    }

    /** The camera device's side of a capture session: each request is exposed at once and its result delivered. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSession session;
        private final Handler clock = new Handler(Looper.getMainLooper());
        private CaptureRequest repeating;
        private Executor repeatingExecutor;
        private CaptureCallback repeatingCallback;

        @Override @Implementation
        protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CaptureCallback callback) {
            stopRepeating();
            repeating = request;
            repeatingExecutor = executor;
            repeatingCallback = callback;
            stream();
            return (int) frame;
        }

        @Override @Implementation
        protected int captureSingleRequest(CaptureRequest request, Executor executor, CaptureCallback callback) {
            return expose(request, executor, callback);
        }

        @Implementation
        protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CaptureCallback callback) {
            int sequence = 0;
            for (CaptureRequest request : requests) sequence = expose(request, executor, callback);
            // An empty list returns 0 here, where the platform throws IllegalArgumentException;
            // each request also gets its own sequence id and sequence-completed call, where a real
            // burst shares one.
            return sequence;
        }

        @Implementation
        protected void stopRepeating() {
            repeating = null;
            clock.removeCallbacksAndMessages(this);
        }

        @Implementation
        protected void abortCaptures() {}

        @Override @Implementation
        protected void close() {
            stopRepeating();
            super.close();
        }

        /** The preview streams a frame every 33 ms on the app's clock while its repeating request stands. */
        private void stream() {
            if (repeating == null) return;
            expose(repeating, repeatingExecutor, repeatingCallback);
            clock.postAtTime(this::stream, this, SystemClock.uptimeMillis() + 33);
        }

        private int expose(CaptureRequest request, Executor executor, CaptureCallback callback) {
            long number = ++frame;
            // Timestamps follow the frame count, not a sensor clock: frame 3 gives 99,999,999 ns.
            long timestamp = number * 33_333_333L;
            // Every result reports AF locked and AE and AWB converged whatever the request asked,
            // unlike a real camera, whose states come from the hardware.
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                    .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                    .setSequenceId((int) number)
                    .build();
            ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
            ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", number);
            for (Surface target : request.getTargets()) {
                // Only an ImageReader's surface takes a still; the preview's is a plain Surface.
                if (target.getClass() != Surface.class && photo != null) {
                    stillTimestamp = timestamp;
                    Canvas canvas = target.lockCanvas(null);
                    target.unlockCanvasAndPost(canvas);
                }
            }
            executor.execute(() -> {
                callback.onCaptureStarted(session, request, timestamp, number);
                callback.onCaptureCompleted(session, request, result);
                // Sequence completion fires after every frame, repeating ones included, while the
                // platform signals a repeating request's sequence only once it stops.
                callback.onCaptureSequenceCompleted(session, (int) number, number);
            });
            return (int) number;
        }
    }

    /** A still from the camera: one plane holding the JPEG, with the timestamp of the capture that took it. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Still extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;
        private long timestamp = stillTimestamp;

        @Implementation
        protected long getTimestamp() { return timestamp; }

        @Implementation
        protected Image.Plane[] getPlanes() throws ClassNotFoundException {
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Image.Plane[] planes = (Image.Plane[]) java.lang.reflect.Array.newInstance(plane, 1);
            planes[0] = ReflectionHelpers.callConstructor((Class<Image.Plane>) plane,
                    ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(photo)));
            return planes;
        }
    }

    /** The preview's SurfaceView: a valid Surface, resized as soon as its size is fixed. */
    @Implements(SurfaceView.class)
    public static class Preview extends ShadowSurfaceView {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
            // Fires surfaceChanged at once in RGBA_8888, where a real SurfaceView reports the
            // change later, after layout.
            @Override public void setFixedSize(int width, int height) { emitSurfaceChanged(PixelFormat.RGBA_8888, width, height); }
        };

        @Override @Implementation
        protected SurfaceHolder getHolder() { return holder; }
    }
}
