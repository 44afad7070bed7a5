/*
 * Drives an android.hardware.Camera for a vision detector. The Builder setters fill one
 * CameraSource, which build returns. start opens the first camera with the requested facing, lets
 * configure pick the nearest preview size and frame-rate range and work out the rotation, and then
 * routes each preview frame through detectIn into detector.receiveFrame. start, stop and detectIn
 * lock the same instance, so the camera field is consistent for each frame. stop can be followed
 * by another start, and release also frees the detector.
 */
package com.evnerel.connect.qr.QRScanner;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import logging.Logger;

/**
 * Runs the camera for a detector: opens the camera with the requested facing, preview size, frame
 * rate, focus and flash modes, shows its preview on a surface and hands each preview frame to the
 * detector.
 */
public class CameraSource {
    private static final String TAG = "CameraSource";

    private final Context context;
    private final Detector<?> detector;
    /**
     * The requested settings are read by findCamera and configure on each start.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    /**
     * Non-null exactly while the camera is open; start, stop and detectIn test it under the
     * instance lock.
     */
    private Camera camera;
    /**
     * Set by configure from the size the camera reports back, and read by detectIn to describe
     * each NV21 buffer.
     */
    private int previewWidth;
    private int previewHeight;
    private int rotation;
    /**
     * Counts from 0 and is not reset by stop, so frame ids keep rising across restarts.
     */
    private int frameId;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Builds a camera source for a detector.
     */
    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        /**
         * Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
         */
        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        /**
         * The camera's preview size nearest to this one is used.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * A Camera.Parameters focus mode; null leaves the camera's default.
         */
        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        /**
         * A Camera.Parameters flash mode; null leaves the camera's default.
         */
        public Builder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        /**
         * Returns the same instance the setters wrote to, so a setter called after build still
         * changes it.
         */
        public CameraSource build() {
            return cameraSource;
        }
    }

    /**
     * Opens the camera and starts its preview on the holder's surface. Does nothing while the
     * camera is already open.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        // A second start while the camera is open keeps the current camera and ignores the new
        // holder.
        if (camera != null) {
            return;
        }
        int cameraId = findCamera();
        Camera opened;
        try {
            // Camera.open signals failure with a RuntimeException; it is rewrapped with the camera
            // id so callers see only IOException.
            opened = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }
        try {
            configure(opened, cameraId);
            opened.setPreviewDisplay(holder);
            opened.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    detectIn(data);
                }
            });
            opened.startPreview();
        } catch (IOException | RuntimeException e) {
            // The camera is released before rethrowing, and the camera field stays null, so a
            // later start can try again.
            opened.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // Assigned last, so any failure above leaves the source closed.
        camera = opened;
    }

    /**
     * Stops the preview and closes the camera. The detector stays usable for a later start.
     */
    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        // The callback is cleared before the preview stops and the camera is released. A frame
        // callback already waiting on the lock then finds camera null and returns.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Closes the camera and releases the detector.
     */
    public void release() {
        synchronized (this) {
            stop();
        }
        // Runs after stop, so the closed camera no longer feeds frames when the detector is
        // released.
        detector.release();
    }

    private synchronized void detectIn(byte[] data) {
        if (camera == null) {
            return;
        }
        // Wraps the callback's buffer without copying it, and tags it with the preview size and
        // rotation that configure set.
        Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.wrap(data), previewWidth, previewHeight, ImageFormat.NV21)
                .setId(frameId++)
                .setTimestampMillis(System.currentTimeMillis())
                .setRotation(rotation)
                .build();
        detector.receiveFrame(frame);
    }

    private int findCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the lowest id with a matching facing. If no camera matches, including on a
        // device with no cameras, it throws IOException.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        throw new IOException("No camera with facing " + facing);
    }

    private void configure(Camera cam, int cameraId) {
        Camera.Parameters parameters = cam.getParameters();

        Camera.Size size = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size candidate : sizes) {
                // Nearest by the sum of the width and height differences; ties keep the earlier
                // size. For 1024x768, 960x720 (64+48=112) beats 1280x720 (256+48=304).
                if (size == null || distance(candidate) < distance(size)) {
                    size = candidate;
                }
            }
        }
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        // Read back so the frame size is right even when the camera offers no list of sizes.
        Camera.Size used = parameters.getPreviewSize();
        previewWidth = used.width;
        previewHeight = used.height;

        // Camera fps ranges count thousandths of a frame per second, so 30.0 becomes 30000.
        int fps = (int) (requestedFps * 1000.0f);
        int[] range = null;
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] candidate : ranges) {
                // The range whose two ends lie closest to the target in total wins. For 30000,
                // [30000,30000] scores 0 and beats [15000,30000], which scores 15000.
                if (range == null || fpsDistance(candidate, fps) < fpsDistance(range, fps)) {
                    range = candidate;
                }
            }
        }
        if (range != null) {
            parameters.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

        if (focusMode != null) {
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null && modes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            } else {
                // An unsupported mode is logged and the camera's default is kept, so start does
                // not fail.
                Logger.warn(TAG, "Focus mode " + focusMode + " is not supported by this camera.");
            }
        }
        if (flashMode != null) {
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null && modes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            } else {
                Logger.warn(TAG, "Flash mode " + flashMode + " is not supported by this camera.");
            }
        }

        // The preview is turned to match the screen; frames carry the same turn for the detector.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayRotationDegrees();
        int angle;
        int displayAngle;
        // For the front camera the display turns the other way. Front orientation 270 with the
        // screen at 0 gives angle 270 and displayAngle 90; back orientation 90 with the screen at
        // 90 gives angle 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Camera orientations are multiples of 90, so this gives 0 to 3 quarter turns.
        rotation = angle / 90;
        parameters.setRotation(angle);
        cam.setDisplayOrientation(displayAngle);
        cam.setParameters(parameters);
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    private static int fpsDistance(int[] range, int fps) {
        return Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    private int displayRotationDegrees() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Any rotation other than 90, 180 or 270 counts as 0 degrees.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
