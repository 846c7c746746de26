package com.evrovia.bteapi;

// Internal beacon APIs used by the BTE Library.
// Applications should use the IBteBeacon APIs instead.
public interface IBteInternalBeacon extends IBteBeacon {
    // Possible values for the internal device type.
    public static final int DEVICE_TYPE_NONE = 0;
    /**
     * Codes 1 to 4 are the device kinds accepted as deviceType by createBeacon(),
     * addBeaconByAddress() and addBeaconByID(). 0 means the beacon has no type.
     */
    public static final int DEVICE_TYPE_ONI_APB = 1;
    public static final int DEVICE_TYPE_ONI_APD = 2;
    public static final int DEVICE_TYPE_ONI_DSI = 3;
    public static final int DEVICE_TYPE_ONI_TP = 4;

    // Possible values for the internal minimum RSSI.
    public static final int MIN_RSSI_NOT_PROVIDED = 0;
    /**
     * These two codes mark a minimum RSSI that was never given or that belongs to an unknown
     * device. BLE RSSI readings are usually negative dBm values, so 0 and 1 do not collide with a
     * real threshold.
     */
    public static final int MIN_RSSI_DEVICE_UNKNOWN = 1;

    // Sets the device type.
    void setDeviceType(int deviceType);

    // Sets the device address.
    void setDeviceAddress(String deviceAddress);

    // Sets the beacon ID as maintained on the beacon.
    void setBeaconID(String beaconID);

    // Sets the device name as configured on the beacon.
    void setName(String name);

    // Sets the latitude as configured on the beacon.
    void setLatitude(double latitude);

    // Sets the longitude as configured on the beacon.
    void setLongitude(double longitude);

    // Sets the deal ID as configured on the beacon.
    void setDealID(int dealID);

    // Sets the minimum RSSI for hovering as configured on the beacon.
    void setHoverMinRSSI(int minRSSI);

    // Sets the web URL as configured on the beacon.
    void setWebURL(String webURL);

    // Sets the software version as configured on the beacon.
    void setSoftwareRevision(String softwareRevision);

    // Sets the firmware version as configured on the beacon.
    void setFirmwareRevision(String firmwareRevision);

    // Sets the minimum RSSI for the deal popup as configured on the beacon.
    void setPopupDealMinRSSI(int minRSSI);

    // Sets the minimum nearness time for popping up the deal as configured on the beacon.
    void setPopupDealMinNearnessTime(int nearnessTime);

    // Sets the delay for when no other popup of a deal should be displayed as configured on the beacon.
    void setPostPopupDealDelayTime(int delayTime);

    // Sets the minimum RSSI for the web URL popup as configured on the beacon.
    void setPopupUrlMinRSSI(int minRSSI);

    // Sets the minimum nearness time for popping up the web URL as configured on the beacon.
    void setPopupUrlMinNearnessTime(int nearnessTime);

    // Sets the delay for when no other popup of the web URL should be displayed as configured on the beacon.
    void setPostPopupUrlDelayTime(int delayTime);

    // Returns true if the data of this beacon is too old.
    boolean isTooOld();

    // Returns the device type.
    int getDeviceType();

    // Returns the device name.
    String getDeviceName();

    // Updates the update timestamp for this beacon.
    void markUpdate();

    // Starts beacon detection.
    void startDetection();

    // Stops beacon detection.
    void stopDetection();

    // Records a detection of this beacon with the given RSSI.
    void markDetection(int rssi);

    // Returns true if this beacon was detected recently.
    boolean wasDetectedRecently();

    // Returns true if this beacon was just detected.
    boolean wasJustDetected();

    // Records that this beacon was configured now.
    void markConfiguration();

    // Records that this beacon was configured at the given ticks.
    void markConfiguration(long configurationTicks);

    // Returns true if this beacon was configured recently.
    boolean wasConfiguredRecently();

    // Returns true if this beacon was just configured.
    boolean wasJustConfigured();

    // Returns true if this beacon was updated recently.
    boolean wasUpdatedRecently();

    // Returns the ticks timestamp for when this beacon was last configured.
    long getLastConfigurationTicks();

    // Returns the RSSI associated with this beacon.
    int getRSSI();

    // Returns the number of times this beacon has been detected.
    int getDetectionCount();

    // Returns true if the conditions are right for showing the popup deal.
    boolean isReadyForDealPopup();

    // Returns true if the conditions are right for showing the popup URL.
    boolean isReadyForUrlPopup();

    // Returns a proximity state describing the relationship of this beacon to when the deal may be popped up.
    int computePopupDealProximityState();

    // Returns a proximity state describing the relationship of this beacon to when the web URL may be popped up.
    int computePopupUrlProximityState();

    // Returns a proximity state describing the relationship of this beacon to when the deal may be hovered over.
    int computeHoverProximityState();
}
