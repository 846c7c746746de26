/*
 * Callbacks an application supplies to hear about configuring and detecting beacons, dongles and
 * DSI devices, deal detail requests, chosen notifications, scanned UPCs and club deal updates.
 * Each event callback answers with an NrReturnValue, and the last two methods expose the owning
 * activity and intent.
 */
package com.evrovia.bteapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface IBteNotificationReceiver {

    /**
     * Each answer either leaves one, this or all items to the service, or reports that the
     * receiver already handled this or all items.
     */
    public enum NrReturnValue {
        NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE,
        NR_HANDLE_THIS_ITEM_IN_SERVICE,
        NR_HANDLE_ALL_ITEMS_IN_SERVICE,
        NR_HANDLED_THIS_ITEM_IN_RECEIVER,
        NR_HANDLED_ALL_ITEMS_IN_RECEIVER
    }

    public NrReturnValue onShowDealDetails(Context context, int dealID);
    public NrReturnValue onConfigureDongle(IBteBeacon beacon);
    public NrReturnValue onConfigureBeacon(IBteBeacon beacon);
    public NrReturnValue onConfigureDSI(IBteBeacon beacon);
    public NrReturnValue onDetectBeacon(IBteBeacon beacon, int correctedDetectionCount, int elapsedTimeInSeconds);
    public NrReturnValue onDetectDongle(IBteBeacon beacon, int correctedDetectionCount, int elapsedTimeInSeconds);
    public NrReturnValue onDetectDSI(IBteBeacon beacon, int correctedDetectionCount, int elapsedTimeInSeconds);
    public NrReturnValue onNotificationChosen(String notificationID);
    public NrReturnValue onScanNotificationChosen(String upc);
    public NrReturnValue onUpdateClubDeal(String consumerID, int dealID, int ruleID);
    public Activity getOwnerActivity();
    public Intent getOwnerIntent();
}
