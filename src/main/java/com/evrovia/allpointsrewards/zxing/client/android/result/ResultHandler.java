/*
 * Wraps one ParsedResult and exposes only its display text; instances come from
 * ResultHandlerFactory, since the constructor is package-private.
 */
package com.evrovia.allpointsrewards.zxing.client.android.result;

import com.google.zxing.client.result.ParsedResult;

/**
 * Holds a parsed barcode result and gives the text to show for it.
 */
public final class ResultHandler {

    private final ParsedResult result;

    ResultHandler(ParsedResult result) {
        this.result = result;
    }

    public CharSequence getDisplayContents() {
        return result.getDisplayResult();
    }
}
