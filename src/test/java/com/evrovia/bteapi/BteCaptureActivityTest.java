/*
 * Tests the barcode screen under Robolectric. A generated UPC-A frame fed to the camera preview
 * must be decoded, shown in a toast and saved to the library. Back must save an empty UPC and
 * finish the screen. setUp opens the library and enables the popup-on-scan options before building
 * the screen, because saving a UPC needs them.
 */
package com.evrovia.bteapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evrovia.allpointsrewards.zxing.client.android.camera.CameraManager;
import com.evrovia.bte.Host;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.UPCAWriter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Scans a generated UPC-A barcode through the camera preview, and presses Back.
 */
@RunWith(RobolectricTestRunner.class)
public class BteCaptureActivityTest {

    /**
     * A 12-digit UPC-A, the same product the other tests look up.
     */
    private static final String UPC = "036000291452";

    private IBteLibrary library;
    private IBteInternalLibrary internal;
    private ActivityController<BteCaptureActivity> controller;

    @Before
    public void setUp() {
        library = BteLibraryAccessor.getLibrary();
        assertTrue(library.open("ONI", "AllPoints", "Phone",
                "InternalBeacons,InternalDeals,InternalRules", "<demo-key>").isSuccess());
        internal = library.getInternalLibrary().getObjectValue();
        // saveScannedUpc keeps the upc only while a popup-on-scan option is enabled.
        IBteOptions options = library.getOptions().getObjectValue();
        options.allowScanUpcPopupDeal(true);
        options.enableScanUpcPopupDeal(true);
        controller = Robolectric.buildActivity(BteCaptureActivity.class).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Host.endProcess();
    }

    @Test
    public void previewFrameWithUpcIsDecodedSavedAndShown() throws Exception {
        BteCaptureActivity activity = controller.get();
        SurfaceView surfaceView = activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks cannot disturb the
        // loop. Once the surface exists, CameraManager.camera is read below.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }

        // Builds the frame at the camera's own preview size, so its dimensions match what the
        // decoder expects.
        Camera.Size size = CameraManager.camera.getParameters().getPreviewSize();
        shadowOf(CameraManager.camera).invokePreviewCallback(nv21Frame(UPC, size.width, size.height));
        // The decode thread answers through the main looper.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            // Polls up to 500 times at 10 ms, about 5 s, running main-looper work until the
            // activity finishes.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The decoded UPC is shown with a "UPC: " prefix, and saved for the service to collect.
        assertEquals("UPC: " + UPC, ShadowToast.getTextOfLatestToast());
        assertEquals(UPC, internal.getAndClearScannedUpc());
    }

    @Test
    public void backSavesEmptyUpc() {
        BteCaptureActivity activity = controller.get();
        // Back saves an empty UPC rather than none, and finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
        assertEquals("", internal.getAndClearScannedUpc());
    }

    /** An NV21 frame: the barcode drawn into the Y plane on white, neutral chroma. */
    private static byte[] nv21Frame(String upc, int width, int height) throws Exception {
        // NV21 is a Y plane of width*height bytes followed by interleaved chroma, half as many
        // bytes again. A 640x480 frame takes 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // White luma everywhere first.
        Arrays.fill(frame, (byte) 0xFF);
        // 0x80 is neutral chroma, so the picture is grey-scale.
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        // The barcode is half the frame's height.
        BitMatrix matrix = new UPCAWriter().encode(upc, BarcodeFormat.UPC_A, width, height / 2);
        // Starting a quarter of the way down centres it: with a height of 480, the bars cover rows
        // 120 to 359.
        int top = height / 4;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // A dark module sets its luma to 0; chroma stays neutral.
                    frame[(top + y) * width + x] = 0;
                }
            }
        }
        return frame;
    }
}
