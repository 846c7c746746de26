/*
 * Keeps one shared camera and the state of a single pending frame request. openDriver() opens the
 * camera and attaches the surface, and startPreview() records the preview size and starts frames.
 * Each requestPreviewFrame() arms a one-shot callback that forwards the next frame to the stored
 * handler and then forgets it. stopPreview() and closeDriver() disarm the callback and drop the
 * handler, so an earlier request gets no frame.
 */
package com.evrovia.allpointsrewards.zxing.client.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Singleton around the (old API) camera. It shows the preview on a surface and hands single
 * preview frames (NV21 bytes) to a handler on request. Use it from the UI thread only.
 */
public final class CameraManager {

    /** The open camera, or null while the driver is closed. */
    public static Camera camera;

    private static CameraManager cameraManager;

    private boolean previewing;
    /**
     * Captured when the preview starts and sent as arg1 and arg2, so the receiver can read the
     * frame bytes with the right dimensions.
     */
    private int previewWidth;
    private int previewHeight;
    private Handler previewHandler;
    private int previewMessage;

    /**
     * Sends the frame to the handler that asked for it. The message carries the frame bytes as
     * obj and the preview width and height as arg1 and arg2.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera unused) {
            // Reading and clearing the handler first makes each request deliver at most one frame,
            // even if the camera calls back again.
            Handler handler = previewHandler;
            previewHandler = null;
            if (handler != null) {
                handler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
            }
        }
    };

    /**
     * Creates the singleton on the first call. The context is not needed by the old camera API.
     */
    public static void init(Context context) {
        // Later calls keep the first instance; get() returns null until init() has run.
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager() {
    }

    /**
     * Opens the camera, if not open yet, and sets the surface that shows its preview.
     * @throws IOException when the camera is missing or the surface can not be used.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // An already open camera is reused, so a second call only swaps the preview surface.
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back-facing camera");
            }
        }
        camera.setPreviewDisplay(holder);
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
        // Cleared even when nothing was previewing, so a pending request is forgotten in every
        // case.
        previewHandler = null;
    }

    /**
     * Asks for the next preview frame, to be sent to handler as message.
     */
    public void requestPreviewFrame(Handler handler, int message) {
        // With no camera or no running preview the request is silently ignored, and the caller
        // never gets a reply.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }
}
