package com.evrovia.bteapi;

import android.os.SystemClock;

/**
 * Times are SystemClock.elapsedRealtime() milliseconds, which keep counting through device sleep;
 * a tick value of 0 means the event was never marked.
 */
class BteInternalBeacon extends BteBeacon implements IBteInternalBeacon {

    // This code supports multi-threaded access to this object with an internal
    // access synchronization mechanism

    // Fixed internal variables used to control detection timeouts
    private final int RECENT_DETECTION_TIMEOUT  = 30 * 1000;     // 30 sec
    private final int RECENT_CONFIG_TIMEOUT     = 600 * 1000;    // 10 min
    private final int RECENT_UPDATE_TIMEOUT     = 600 * 1000;    // 10 min
    private final int DELETION_AGE_TIMEOUT      = 1200 * 1000;   // 20 min

    // Type of device
    private int deviceType = DEVICE_TYPE_NONE;                  // 0 = unknown, 1 = APB, 2 = APD, 3 = DSI, 4 = TP

    // Internal variables used to track timers and counts
    private long firstDetectionTicksForPopup    = 0;            // Used to control pop-up notifications
    private long lastDetectionTicksForPopup     = 0;            // Used to control pop-up notifications
    private long lastDetectionTicks             = 0;
    private long lastUpdateTicks                = 0;
    private long lastConfigTicks                = 0;
    private boolean justConfigured              = false;
    private boolean justDetected                = true;
    private int detectionCount                  = 0;
    private int totalRSSI                       = 0;
    private int averageRSSI                     = 0;

    /**
     * Values are in dBm, where higher (less negative) means a stronger signal. An APB uses
     * the beacon pair and every other type uses the device pair.
     */
    private static final int RSSI_VALUE_AT_BEACON       = -50;      // Average RSSI range for APB
    private static final int RSSI_VALUE_NEAR_BEACON     = -70;
    private static final int RSSI_VALUE_AT_DEVICE       = -58;      // Average RSSI range for other devices
    private static final int RSSI_VALUE_NEAR_DEVICE     = -75;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //

    public BteInternalBeacon() {
        // Set defaults as needed
        popupUrlMinRSSI  = MIN_RSSI_DEVICE_UNKNOWN;
        // MIN_RSSI_DEVICE_UNKNOWN is a sentinel, not a real RSSI: it selects the default at/near
        // thresholds and keeps markDetection from tracking popup timing.
        popupDealMinRSSI = MIN_RSSI_DEVICE_UNKNOWN;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Public methods that can be used to add dynamic data to the beacon object
    //

    @Override
    public void setBeaconID(String beaconID) {
        acquireAccess();
        if(beaconID == null)
            this.beaconID = "";
        else {
            // Colons are stripped, so "AA:BB:CC" is stored as "AABBCC".
            String bid = beaconID.replace(":", "");
            this.beaconID = bid;
        }
        releaseAccess();
    }

    @Override
    public void setDeviceAddress(String deviceAddress) {
        acquireAccess();
        if(deviceAddress == null)
            this.deviceAddress = "";
        else{
            String da = deviceAddress.replace(":", "");
            this.deviceAddress = da;
        }
        releaseAccess();
    }

    @Override
    public void setName(String name) {
        acquireAccess();
        if(name == null)
            this.name = "";
        else
            this.name = name;
        releaseAccess();
    }

    @Override
    public void setDealID(int dealID) {
        acquireAccess();
        this.dealID = dealID;
        releaseAccess();
    }

    @Override
    public void setLatitude(double latitude) {
        acquireAccess();
        this.latitude = latitude;
        releaseAccess();
    }

    @Override
    public void setLongitude(double longitude) {
        acquireAccess();
        this.longitude = longitude;
        releaseAccess();
    }

    @Override
    public void setDeviceType(int deviceType) {
        acquireAccess();
        this.deviceType = deviceType;
        releaseAccess();
    }

    @Override
    public int getDeviceType() {
        acquireAccess();
        int dt = deviceType;
        releaseAccess();
        return dt;
    }

    @Override
    public String getDeviceName() {
        // Any deviceType outside 1 to 4 maps to "UNKNOWN".
        String name = new String();
        acquireAccess();
        if(deviceType == DEVICE_TYPE_ONI_APB)
            name = "ONI-APB";
        else if(deviceType == DEVICE_TYPE_ONI_APD)
            name = "ONI-APD";
        else if(deviceType == DEVICE_TYPE_ONI_DSI)
            name = "ONI-DSI";
        else if(deviceType == DEVICE_TYPE_ONI_TP)
            name = "ONI-TP";
        else
            name = "UNKNOWN";
        releaseAccess();
        return name;

    }

    @Override
    public void setPopupUrlMinRSSI(int rssi) {
        acquireAccess();
        popupUrlMinRSSI = rssi;
        releaseAccess();
    }

    @Override
    public void setPopupDealMinRSSI(int rssi) {
        acquireAccess();
        popupDealMinRSSI = rssi;
        releaseAccess();
    }

    @Override
    public void setHoverMinRSSI(int rssi) {
        acquireAccess();
        hoverMinRSSI = rssi;
        releaseAccess();
    }

    @Override
    public void setPostPopupUrlDelayTime(int postPopupDelayTime) {
        acquireAccess();
        postPopupUrlDelayTime = postPopupDelayTime;
        releaseAccess();
    }

    @Override
    public void setPostPopupDealDelayTime(int postPopupDelayTime) {
        acquireAccess();
        postPopupDealDelayTime = postPopupDelayTime;
        releaseAccess();
    }

    @Override
    public void setWebURL(String webURL) {
        acquireAccess();
        if(webURL.isEmpty())
            this.webURL = "";
        else
            this.webURL = webURL;
        releaseAccess();
    }

    @Override
    public void setPopupUrlMinNearnessTime(int minNearnessTime) {
        acquireAccess();
        popupUrlMinNearnessTime = minNearnessTime;
        releaseAccess();
    }

    @Override
    public void setPopupDealMinNearnessTime(int minNearnessTime) {
        acquireAccess();
        popupDealMinNearnessTime = minNearnessTime;
        releaseAccess();
    }

    @Override
    public void setFirmwareRevision(String firmwareRevision) {
        acquireAccess();
        if(firmwareRevision.isEmpty())
            this.firmwareRevision = "";
        else
            this.firmwareRevision = firmwareRevision;
        releaseAccess();
    }

    @Override
    public void setSoftwareRevision(String softwareRevision) {
        acquireAccess();
        if(softwareRevision.isEmpty())
            this.softwareRevision = "";
        else
            this.softwareRevision = softwareRevision;
        releaseAccess();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Methods used to manage data dynamically associated with detections
    //

    @Override
    public void markDetection(int rssi) {
        acquireAccess();
        // Establish assessment time
        lastDetectionTicks = SystemClock.elapsedRealtime();
        // Track popup timings
        if((popupUrlMinRSSI != MIN_RSSI_DEVICE_UNKNOWN && rssi >= popupUrlMinRSSI) || (popupDealMinRSSI != MIN_RSSI_DEVICE_UNKNOWN && rssi >= popupDealMinRSSI)) {
            if (firstDetectionTicksForPopup == 0)
                firstDetectionTicksForPopup = lastDetectionTicks;
            lastDetectionTicksForPopup = lastDetectionTicks;
        }
        // Update counts
        detectionCount++;
        // averageRSSI stays 0 from startDetection until stopDetection divides this total.
        totalRSSI += rssi;
        releaseAccess();
    }

    @Override
    public int getDetectionCount() {
        acquireAccess();
        int dc = detectionCount;
        releaseAccess();
        return dc;
    }

    @Override
    public int getRSSI() {
        acquireAccess();
        int rssi = averageRSSI;
        releaseAccess();
        return rssi;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Methods used to mark important transient times
    //

    @Override
    public void markConfiguration() {
        acquireAccess();
        lastConfigTicks = SystemClock.elapsedRealtime();
        justConfigured = true;
        releaseAccess();
    }

    @Override
    public void markConfiguration(long lastConfigTicks) {
        acquireAccess();
        // Records the given configuration time; nonzero sets the flag and zero clears it.
        this.lastConfigTicks = lastConfigTicks;
        justConfigured = (lastConfigTicks != 0);
        releaseAccess();
    }
    @Override
    public void markUpdate() {
        acquireAccess();
        lastUpdateTicks = SystemClock.elapsedRealtime();
        releaseAccess();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Methods used to query states relative to important times
    //

    @Override
    public boolean wasJustConfigured() {
        acquireAccess();
        boolean jc = justConfigured;
        justConfigured = false;         // Consume the state in one call
        releaseAccess();
        return jc;
    }

    @Override
    public boolean wasJustDetected() {
        acquireAccess();
        // justDetected starts true and nothing here sets it again, so only the first call returns
        // true.
        boolean jd = justDetected;
        justDetected = false;           // Consume the state in one call
        releaseAccess();
        return jd;
    }

    /**
     * Zero ticks count as neither recent nor expired. Example with a 30 000 ms timeout: ticks 10
     * 000 is recent at now 39 999 and expired at now 40 000.
     */
    private boolean isRecent(long ticks, long timeout) {
        if(ticks != 0) {
            long now = SystemClock.elapsedRealtime();
            if (now - ticks < timeout)
                return true;
        }
        return false;
    }

    private boolean isExpired(long ticks, long timeout) {
        if(ticks != 0) {
            long now = SystemClock.elapsedRealtime();
            if (now - ticks >= timeout)
                return true;
        }
        return false;
    }

    @Override
    public boolean wasDetectedRecently() {
        acquireAccess();
        boolean wdr = isRecent(lastDetectionTicks, RECENT_DETECTION_TIMEOUT);
        releaseAccess();
        return wdr;
    }

    @Override
    public boolean wasConfiguredRecently() {
        acquireAccess();
        boolean wcr = isRecent(lastConfigTicks, RECENT_CONFIG_TIMEOUT);
        releaseAccess();
        return wcr;
    }

    @Override
    public boolean wasUpdatedRecently() {
        acquireAccess();
        boolean wur = isRecent(lastUpdateTicks, RECENT_UPDATE_TIMEOUT);
        releaseAccess();
        return wur;
    }

    @Override
    public boolean isReadyForUrlPopup() {
        acquireAccess();
        // Standard detection recency timeout applies
        boolean ready = (wasDetectedRecently() &&
                // Must have non-zero first/last detection ticks and difference must be met
                firstDetectionTicksForPopup != 0 && lastDetectionTicksForPopup != 0 &&
                lastDetectionTicksForPopup - firstDetectionTicksForPopup >= popupUrlMinNearnessTime);
        releaseAccess();
        return ready;
    }

    @Override
    public boolean isReadyForDealPopup() {
        acquireAccess();
        // Standard detection recency timeout applies
        boolean ready = (wasDetectedRecently() &&
                // Must have non-zero first/last detection ticks and difference must be met
                firstDetectionTicksForPopup != 0 && lastDetectionTicksForPopup != 0 &&
                lastDetectionTicksForPopup - firstDetectionTicksForPopup >= popupDealMinNearnessTime);
        releaseAccess();
        return ready;
    }

    @Override
    public boolean isTooOld() {
        acquireAccess();
        boolean ito = isExpired(lastDetectionTicks, DELETION_AGE_TIMEOUT);
        releaseAccess();
        return ito;
    }

    @Override
    public void startDetection() {
        acquireAccess();
        detectionCount  = 0;
        totalRSSI       = 0;
        averageRSSI     = 0;
        // Clear timers and counters if a reset is allowed
        if(lastDetectionTicksForPopup == 0 || isExpired(lastDetectionTicksForPopup, RECENT_DETECTION_TIMEOUT)) {
            firstDetectionTicksForPopup = 0;
            lastDetectionTicksForPopup = 0;
        }
        releaseAccess();
    }

    @Override
    public void stopDetection() {
        acquireAccess();
        // Integer division truncates toward zero, so readings -60 and -71 give -131 / 2 = -65.
        // With no readings the average stays 0, which reads as unknown proximity.
        if(detectionCount != 0)
            averageRSSI = totalRSSI / detectionCount;
        releaseAccess();
    }

    private int getAtRssiValue() {
        return deviceType == DEVICE_TYPE_ONI_APB ? RSSI_VALUE_AT_BEACON : RSSI_VALUE_AT_DEVICE;
    }

    private int getNearRssiValue() {
        return deviceType == DEVICE_TYPE_ONI_APB ? RSSI_VALUE_NEAR_BEACON : RSSI_VALUE_NEAR_DEVICE;
    }

    /**
     * Returns 0 for unknown. For the default sentinel target it returns 1 to 3 (far, near, at);
     * for a specific target it returns 4 to 6 (outside, nearing, within). An average of exactly 0
     * is treated as no detections.
     */
    private int computeProximityState(int targetRSSI) {
        int ps = PROXIMITY_STATE_IGNORE_DEVICE;    // Unknown
        acquireAccess();
        if(averageRSSI == 0)        // aka no detections were made
            ps = PROXIMITY_STATE_IGNORE_DEVICE;    // Unknown
        else {
            // Requires specific target values
            if (targetRSSI == MIN_RSSI_DEVICE_UNKNOWN) {       // A default was selected
                // Example: a type 2 device averaging -60 misses -58 but meets -75, giving 2
                // (near).
                if (averageRSSI >= getAtRssiValue())
                    ps = PROXIMITY_STATE_AT_UNCONFIGURED_DEVICE;    // At
                else  if (averageRSSI >= getNearRssiValue())
                    ps = PROXIMITY_STATE_NEAR_UNCONFIGURED_DEVICE;    // Near
                else
                    ps = PROXIMITY_STATE_DETECT_UNCONFIGURED_DEVICE;    // Far
            }
            else {                          // A specific norm was selected
                // A target of 0 means no specific norm, so only the built-in "at" threshold can
                // yield Within. Example: type 1 with target -60 gives 6 for an average of -55, and
                // 5 for an average of -65 because it still meets -70.
                if ((targetRSSI != MIN_RSSI_NOT_PROVIDED && averageRSSI >= targetRSSI) ||
                        // Non zero setting and RSSI is "at or better", or "at" RSSI is met anyway
                        (averageRSSI >= getAtRssiValue()))
                    ps = PROXIMITY_STATE_AT_CONFIGURED_DEVICE;    // Within
                else 
                if (averageRSSI >= getNearRssiValue())
                    ps = PROXIMITY_STATE_NEAR_CONFIGURED_DEVICE;    // Nearing
                else
                    ps = PROXIMITY_STATE_DETECT_CONFIGURED_DEVICE;    // Outside
            }
        }
        releaseAccess();
        return ps;
    }

    @Override
    public int computePopupUrlProximityState() {
        return computeProximityState(popupUrlMinRSSI);
    }

    @Override
    public int computePopupDealProximityState() {
        return computeProximityState(popupDealMinRSSI);
    }

    @Override
    public int computeHoverProximityState() {
        return computeProximityState(hoverMinRSSI);
    }

    @Override
    public long getLastConfigurationTicks() {
        acquireAccess();
        long ticks =  lastConfigTicks;
        releaseAccess();
        return ticks;
    }

}
