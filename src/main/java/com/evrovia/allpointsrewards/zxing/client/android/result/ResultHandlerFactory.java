/*
 * Turns a raw decoded Result into a ResultHandler by parsing it with ResultParser.parseResult. The
 * class has no instances and a single static method, so callers go through makeResultHandler.
 */
package com.evrovia.allpointsrewards.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

/**
 * Builds the ResultHandler for a decoded barcode.
 */
public final class ResultHandlerFactory {

    private ResultHandlerFactory() {
    }

    /**
     * @param activity the calling activity; the plain display handler does not need it.
     */
    public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
        return new ResultHandler(ResultParser.parseResult(rawResult));
    }
}
