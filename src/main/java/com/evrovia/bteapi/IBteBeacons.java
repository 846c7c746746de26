package com.evrovia.bteapi;

import android.content.Context;

// A collection of beacons known to the BTE Library.
public interface IBteBeacons {

    // Returns the beacon count, or 0 if there are no beacons.
     IBteResultInt getCount();

    // Given a zero-based index, returns an IBteResultObject providing an IBteBeacon.
    // If there is a problem, there will be an error code in the result object
    // as to why getting the requested beacon did not succeed.
    IBteResultObject<IBteBeacon> getBeaconByIndex(int index);

    // Given a BLE device address, returns an IBteResultObject providing an IBteBeacon.
    // If there is a problem, there will be an error code in the result object
    // as to why getting the requested beacon did not succeed.
    IBteResultObject<IBteBeacon> getBeaconByAddress(String deviceAddress);

    // Given a BLE beacon ID, returns an IBteResultObject providing an IBteBeacon.
    // If there is a problem, there will be an error code in the result object
    // as to why getting the requested beacon did not succeed.
    IBteResultObject<IBteBeacon> getBeaconByID(String beaconID);

    // Returns a count of how many beacons there are of a given device type,
    // optionally restricting the count to only those configured beacons or
    // only those beacons that are currently detected.
    IBteResultInt getCountByDeviceType(int BeaconType, boolean onlyConfigured, boolean onlyDetected);

    // Starts the beacon service.
    IBteResult startService(Context context);

    // Stops the beacon service.
    IBteResult stopService(Context context);
}
