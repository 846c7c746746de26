/*
 * Adapts an activity to both dialog callbacks: a click on any button and a cancel end the same
 * activity, so the dialog never leaves it open behind.
 */
package com.evrovia.allpointsrewards.zxing.client.android;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the activity when its error dialog is confirmed or cancelled.
 */
public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activityToFinish;

    public FinishListener(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activityToFinish.finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activityToFinish.finish();
    }
}
