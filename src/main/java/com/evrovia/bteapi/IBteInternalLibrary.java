package com.evrovia.bteapi;

import android.content.Context;

// Interface to the functions that the BteService package of classes can use
// but that the application program shouldn't use directly.
public interface IBteInternalLibrary extends IBteLibrary {

    // Note: returns an object not a result.
    IBteInternalBeacon createBeacon(IBteClassMonitor instantiationKey, int deviceType);

    /**
     * Like the single-object factories, this needs the IBteClassMonitor that supplies the auth key
     * for creation. It returns the collection itself, not a result wrapper, so there is no error
     * code to check.
     */
    IBteInternalBeacons createBeacons(IBteClassMonitor instantiationKey);

    // Note: returns an object not a result.
    IBteInternalDeal createDeal(IBteClassMonitor instantiationKey);

    /**
     * Same contract as createBeacons(): it needs the class monitor and returns the object
     * directly.
     */
    IBteInternalDeals createDeals(IBteClassMonitor instantiationKey);

    // Note: returns an object not a result.
    IBteInternalInjectionRule createInjectionRule(IBteClassMonitor instantiationKey);

    /**
     * Same contract as createBeacons(): it needs the class monitor and returns the object
     * directly.
     */
    IBteInternalInjectionRules createInjectionRules(IBteClassMonitor instantiationKey);

    // Configures a beacon with the given values.
    IBteResult configureBeacon(String deviceAddress, String beaconID, int deviceType, int dealID, int hoverMinRSSI, String name,
                               int popupDealMinNearnessTime, int popupDealMinRSSI, int popupUrlMinNearnessTime, int popupUrlMinRSSI,
                               double latitude, double longitude, int postPopupDealDelayTime, int postPopupUrlDelayTime);

    // Configures a deal together with its injection rule.
    IBteResult configureDealWithRule(int dealID, String name, int injectionRuleID, int ruleType, String ruleURL, String ruleText, int installationMinRSSI,
                                     int applicationMinRSSI, String postApplicationURL);

    // Tells the library that it is being accessed.
    void acquireAccess();

    // Tells the library that it is no longer being accessed.
    void releaseAccess();

    // Activates the deal with the given deal ID.
    IBteResult activateDeal(int dealID);

    // Flags that hover-to-inject was activated.
    void activateHoverToInject();

    // Flags that hover-to-print was activated.
    void activateHoverToPrint();

    // Returns whether hover-to-inject was activated and then clears the flag.
    boolean getAndClearHoverToInjectActivated();

    // Returns whether hover-to-print was activated and then clears the flag.
    boolean getAndClearHoverToPrintActivated();

    // Sets the receiver of WxS notifications.
    void setWxsNotificationReceiver(IBteWxsNotificationReceiver service);

    // Returns the receiver of WxS notifications.
    IBteWxsNotificationReceiver getWxsNotificationReceiver();

    // Clears the given receiver of WxS notifications.
    void clearWxsNotificationReceiver(IBteWxsNotificationReceiver service);

    // The service calls saveScannedUpc() with a scanned upc.
    // When the scan notification is chosen, the app calls getAndClearScannedUpc()
    // to retrieve that upc.
    String getAndClearScannedUpc();
    /**
     * Only the service side calls this. The app reads the value through getAndClearScannedUpc(),
     * which also clears it, so a stored upc is handed out once.
     */
    void saveScannedUpc(String upc);

    // Returns the in-process collection of beacons the library knows about.
    IBteResultObject<IBteInternalBeacons> getInternalBeacons();

    // Returns the in-process collection of deals the library knows about.
    IBteResultObject<IBteInternalDeals> getInternalDeals();

    // Returns the in-process collection of rules the library knows about.
    IBteResultObject<IBteInternalInjectionRules> getInternalRules();

    // Loads the library's data from the database.
    void loadDataFromDB(Context context);

    // Saves the library's data to the database.
    void saveDataToDB(Context context);
}
