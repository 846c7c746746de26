package com.evrovia.allpointsrewards.zxing.client.android;

import android.graphics.Bitmap;

import com.google.zxing.Result;

/**
 * Receives the outcome of a successful decode. CaptureActivityHandler calls it on the UI thread.
 */
public interface CaptureResultInterface {

    /**
     * @param rawResult the decoded barcode.
     * @param barcode   an image of the barcode, or null when none was kept.
     */
    void handleDecode(Result rawResult, Bitmap barcode);
}
