package com.evrovia.bteapi;

/**
 * Every getter wraps its value in a result object, so check the result code before using the
 * value.
 */
public interface IBteBeacon {

    // Values returned by the compute...ProximityState() APIs.
    public static final int PROXIMITY_STATE_IGNORE_DEVICE = 0;
    /**
     * States 1 to 3 are for unconfigured devices. States 4 to 6 repeat the same detect, near and
     * at steps for configured devices.
     */
    public static final int PROXIMITY_STATE_DETECT_UNCONFIGURED_DEVICE = 1;
    public static final int PROXIMITY_STATE_NEAR_UNCONFIGURED_DEVICE = 2;
    public static final int PROXIMITY_STATE_AT_UNCONFIGURED_DEVICE = 3;
    /**
     * Each configured state is the matching unconfigured state plus 3. For example,
     * NEAR_UNCONFIGURED is 2 and NEAR_CONFIGURED is 5. State 0 means the device is ignored.
     */
    public static final int PROXIMITY_STATE_DETECT_CONFIGURED_DEVICE = 4;
    public static final int PROXIMITY_STATE_NEAR_CONFIGURED_DEVICE = 5;
    public static final int PROXIMITY_STATE_AT_CONFIGURED_DEVICE = 6;

    // Returns the device address of the Bluetooth LE device, if any, of this beacon.
    IBteResultString getDeviceAddress();

    // Returns the beacon ID of the Bluetooth LE device, if any, of this beacon.
    IBteResultString getBeaconID();

    // Returns the name configured for this beacon.
    IBteResultString getName();

    // Returns the deal ID that should be used if your customer hovers their phone over this beacon.
    IBteResultInt getDealID();

    // Returns the web URL that should be shown in a web view when your customer is "at" this beacon.
    IBteResultString getWebURL();

    // Returns the firmware version of this beacon.
    IBteResultString getFirmwareRevision();

    // Returns the software version of this beacon.
    IBteResultString getSoftwareRevision();

    // Returns the minimum RSSI value for when the deal ID should be used if your customer
    // hovers their phone over this beacon.
    IBteResultInt getHoverMinRSSI();

    // Returns the minimum RSSI value for when a deal popup should be shown to your customer.
    IBteResultInt getPopupDealMinRSSI();

    // Returns the minimum nearness time for when a deal popup should be shown to your customer.
    IBteResultInt getPopupDealMinNearnessTime();

    // Returns the time to wait after showing your customer a deal popup before you are allowed
    // to show them another one.
    IBteResultInt getPostPopupDealDelayTime();

    // Returns the minimum RSSI value for when your customer should be shown a web page.
    IBteResultInt getPopupUrlMinRSSI();

    // Returns the minimum nearness time for when your customer should be shown a web page.
    IBteResultInt getPopupUrlMinNearnessTime();

    // Returns the time to wait after showing your customer a web page before you are allowed
    // to show them another one.
    IBteResultInt getPostPopupUrlDelayTime();

    // Returns the latitude configured for this beacon.
    IBteResultDouble getLatitude();

    // Returns the longitude configured for this beacon.
    IBteResultDouble getLongitude();
}
