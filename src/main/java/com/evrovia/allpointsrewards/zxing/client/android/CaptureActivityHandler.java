/*
 * Runs barcode scanning across two threads, one frame at a time. The UI-thread handler asks
 * CameraManager for a single preview frame, addressed to a DecodeHandler on its own HandlerThread.
 * That handler decodes the frame with a MultiFormatReader and replies with decode_succeeded or
 * decode_failed. A failure triggers the next frame request, so at most one frame is in flight. A
 * success ends the loop and passes the Result to the CaptureResultInterface. quitSynchronously()
 * stops the loop by clearing the shared decoding flag, stopping the preview and joining the decode
 * thread.
 */
package com.evrovia.allpointsrewards.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.evrovia.allpoints.zxing.R;
import com.evrovia.allpointsrewards.zxing.client.android.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan on the UI thread: it starts the camera preview and passes preview frames, one at
 * a time, to a decode thread. A hit goes to the CaptureResultInterface; a miss asks for the next
 * frame. The message codes are the id values of com.evrovia.allpoints.zxing.R.
 */
public final class CaptureActivityHandler extends Handler {

    private final CaptureResultInterface resultInterface;
    private final ViewfinderView viewfinderView;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    // True from the start until a hit or quitSynchronously(); misses ask for frames only while set.
    private boolean decoding;

    /**
     * Starts the decode thread and the preview, and asks for the first frame. The camera driver
     * must already be open.
     * @param decodeFormats formats to look for, or null for all.
     * @param characterSet  character set hint, or null.
     */
    public CaptureActivityHandler(Activity activity, Vector<BarcodeFormat> decodeFormats,
                                  String characterSet, ViewfinderView viewfinderView,
                                  CaptureResultInterface resultInterface) {
        // Bound to the main looper, so handleMessage, the decoding flag and the resultInterface
        // calls all run on the UI thread; decodeHandler posts its replies back here from the
        // decode thread.
        super(activity.getMainLooper());
        this.resultInterface = resultInterface;
        this.viewfinderView = viewfinderView;

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        decodeThread = new HandlerThread("DecodeThread");
        decodeThread.start();
        // HandlerThread.getLooper() blocks until the started thread has prepared its looper, so
        // DecodeHandler is always built on a live looper.
        decodeHandler = new DecodeHandler(decodeThread.getLooper(), this, hints);

        // The preview must be running first, because requestPreviewFrame ignores requests while
        // nothing is previewing; reversing these calls would leave the loop with no first frame.
        CameraManager.get().startPreview();
        decoding = true;
        CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
        viewfinderView.drawViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode_succeeded) {
            decoding = false;
            resultInterface.handleDecode((Result) message.obj, null);
        } else if (message.what == R.id.decode_failed && decoding) {
            CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
        }
    }

    /**
     * Stops the preview, waits for the decode thread to end, and drops the results it left.
     */
    public void quitSynchronously() {
        decoding = false;
        CameraManager.get().stopPreview();
        // The quit message queues behind any decode message already waiting, so that frame
        // finishes and posts its reply before the looper stops and join() returns.
        Message.obtain(decodeHandler, R.id.quit).sendToTarget();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Replies posted before the decode thread ended would otherwise reach handleMessage later;
        // removing them keeps a late decode_succeeded from calling resultInterface after the quit.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    /**
     * Runs on the decode thread. Decodes NV21 frames (obj, with width arg1 and height arg2) and
     * answers the UI handler with decode_succeeded (obj = Result) or decode_failed.
     */
    private static final class DecodeHandler extends Handler {

        private final Handler uiHandler;
        /**
         * Used only on the decode thread. decodeWithState reuses the hints set in the constructor,
         * and reset() in the finally block clears per-frame state after every frame, hit or miss.
         */
        private final MultiFormatReader reader = new MultiFormatReader();

        DecodeHandler(Looper looper, Handler uiHandler, Map<DecodeHintType, Object> hints) {
            super(looper);
            this.uiHandler = uiHandler;
            reader.setHints(hints);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == R.id.decode) {
                decode((byte[]) message.obj, message.arg1, message.arg2);
            } else if (message.what == R.id.quit) {
                getLooper().quit();
            }
        }

        private void decode(byte[] data, int width, int height) {
            Result result = null;
            // The crop covers the whole frame (offset 0,0, full width and height, no horizontal
            // flip); data must hold at least width*height luminance bytes, which NV21 stores
            // first.
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // No barcode in this frame.
            } finally {
                reader.reset();
            }
            if (result != null) {
                Message.obtain(uiHandler, R.id.decode_succeeded, result).sendToTarget();
            } else {
                Message.obtain(uiHandler, R.id.decode_failed).sendToTarget();
            }
        }
    }
}
