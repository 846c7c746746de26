package com.evrovia.bteapi;

// Receives notifications about dongles being read, written and detected.
public interface IBteWxsNotificationReceiver {
    /**
     * Registered through setWxsNotificationReceiver() on the internal library and removed through
     * clearWxsNotificationReceiver().
     */
    public void onReadConfiguration(IBteInternalDongle dongle);
    public void onWriteConfiguration(IBteInternalDongle dongle);
    public void onDetectDongle(IBteInternalDongle dongle, int correctedDetectionCount, int elapsedTimeInSeconds);
}
