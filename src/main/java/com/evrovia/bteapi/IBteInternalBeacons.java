package com.evrovia.bteapi;

import android.database.sqlite.SQLiteDatabase;

// Internal beacon collection APIs used by the BTE Library.
// Applications should use the IBteBeacons APIs instead.
public interface IBteInternalBeacons extends IBteBeacons {

    /**
     * A beacon can be removed by either key, matching the two add methods. If the removal fails,
     * the result code says why.
     */
    IBteResult removeBeaconByAddress(String deviceAddress);
    IBteResult removeBeaconByID(String beaconID);

    /**
     * These do the same lookups as the public getBeaconBy...() methods. They return
     * IBteInternalBeacon, which exposes the setters and the detection state.
     */
    IBteResultObject<IBteInternalBeacon> getInternalBeaconByIndex(int index);
    IBteResultObject<IBteInternalBeacon> getInternalBeaconByAddress(String deviceAddress);
    IBteResultObject<IBteInternalBeacon> getInternalBeaconByID(String beaconID);

    // Adds a new beacon with the given device address to the internal collection and returns it.
    IBteInternalBeacon addBeaconByAddress(String deviceAddress, int deviceType);

    // Adds a new beacon with the given beacon ID to the internal collection and returns it.
    IBteInternalBeacon addBeaconByID(String beaconID, int deviceType);

    // Reads the set of beacons from the database.
    void loadBeacons(SQLiteDatabase database);

    // Writes the set of beacons to the database.
    void saveBeacons(SQLiteDatabase database);

    // Creates the SQLite table for storing beacons.
    void createBeaconsTable(SQLiteDatabase database);

    // Drops the SQLite table for storing beacons.
    void dropBeaconsTable(SQLiteDatabase database);

    // Cleans up the set of beacons.
    void cleanUp();

    // Starts beacon detection.
    void startDetection();

    // Stops beacon detection.
    void stopDetection();
}
