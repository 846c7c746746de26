package com.evrovia.bteapi;

import android.database.sqlite.SQLiteDatabase;

// Public interface to APIs that the application can use.
public interface IBteOptions {

    //
    // Options APIs
    //
    // Persistence of the options in the SQLite options table.
    //

    // Initializes the options.
    void initialize();

    // Reads the SQLite database for persisted BTE options.
    void loadOptions(SQLiteDatabase db);

    // Writes to the SQLite database for persistable BTE options.
     void saveOptions(SQLiteDatabase db);

    // Creates the SQLite table for BTE options.
    void createOptionsTable(SQLiteDatabase db);

    // Drops the SQLite table for BTE options.
    void dropOptionsTable(SQLiteDatabase db);


    //
    // APIs supporting options for the BTE Service
    //

    // Enables or disables the BTE Service for this device.
    void enableBteService(boolean isEnabled);

    // Returns true if the BTE Service is enabled.
    boolean isBteServiceEnabled();


    //
    // APIs supporting options for beacon scanning
    //

    void enableBeaconScanning(boolean enabled);
    /**
     * Each feature below has three independent flags: enabled, allowed and editable. Each flag has
     * its own setter and getter.
     */
    void allowBeaconScanning(boolean allowed);
    /**
     * The editable flags are what isAnythingEditable() checks. It is true as soon as any one of
     * them is set.
     */
    void editBeaconScanning(boolean isEditable);

    boolean isBeaconScanningEnabled();
    boolean isBeaconScanningAllowed();
    boolean isBeaconScanningEditable();


    //
    // APIs supporting options for beacon deal popups
    //

    void enableBeaconPopupDeal(boolean enabled);
    void allowBeaconPopupDeal(boolean allowed);
    void editBeaconPopupDeal(boolean isEditable);

    boolean isBeaconPopupDealEnabled();
    boolean isBeaconPopupDealAllowed();
    boolean isBeaconPopupDealEditable();


    //
    // APIs supporting options for beacon web page popups
    //

    void enableBeaconPopupWebPage(boolean enabled);
    void allowBeaconPopupWebPage(boolean allowed);
    void editBeaconPopupWebPage(boolean isEditable);

    boolean isBeaconPopupWebPageEnabled();
    boolean isBeaconPopupWebPageAllowed();
    boolean isBeaconPopupWebPageEditable();


    //
    // APIs supporting options for shake to scan
    //

    void enableShakeToScan(boolean enabled);
    void allowShakeToScan(boolean allowed);
    void editShakeToScan(boolean isEditable);

    boolean isShakeToScanEnabled();
    boolean isShakeToScanAllowed();
    boolean isShakeToScanEditable();


    //
    // APIs supporting options for scanned UPC deal popups
    //

    void enableScanUpcPopupDeal(boolean enabled);
    void allowScanUpcPopupDeal(boolean allowed);
    void editScanUpcPopupDeal(boolean isEditable);

    boolean isScanUpcPopupDealEnabled();
    boolean isScanUpcPopupDealAllowed();
    boolean isScanUpcPopupDealEditable();


    //
    // APIs supporting options for scanned UPC web page popups
    //

    void enableScanUpcPopupWebPage(boolean enabled);
    void allowScanUpcPopupWebPage(boolean allowed);
    void editScanUpcPopupWebPage(boolean isEditable);

    boolean isScanUpcPopupWebPageEnabled();
    boolean isScanUpcPopupWebPageAllowed();
    boolean isScanUpcPopupWebPageEditable();


    //
    // APIs supporting options for hover to inject
    //

    void enableHoverToInject(boolean enabled);
    void allowHoverToInject(boolean allowed);
    void editHoverToInject(boolean isEditable);

    boolean isHoverToInjectEnabled();
    boolean isHoverToInjectAllowed();
    boolean isHoverToInjectEditable();
    /**
     * The hover consumer ID is the only string option. It is kept alongside the boolean flags of
     * hover-to-inject.
     */
    String getHoverConsumerID();
    void setHoverConsumerID(String consumerID);

    //
    // APIs supporting options for configuring the WxS
    //

    void enableConfigureWxS(boolean enabled);
    void allowConfigureWxS(boolean allowed);
    void editConfigureWxS(boolean isEditable);

    /**
     * The getters spell "Wxs" while the setters spell "WxS", so match the exact case when calling
     * them.
     */
    boolean isConfigureWxsEnabled();
    boolean isConfigureWxsAllowed();
    boolean isConfigureWxsEditable();


    //
    // APIs supporting options for hover to print
    //

    void enableHoverToPrint(boolean enabled);
    void allowHoverToPrint(boolean allowed);
    void editHoverToPrint(boolean isEditable);

    boolean isHoverToPrintEnabled();
    boolean isHoverToPrintAllowed();
    boolean isHoverToPrintEditable();

    //
    // APIs supporting options for hover to identify
    //

    void enableHoverToIdentify(boolean enabled);
    void allowHoverToIdentify(boolean allowed);
    void editHoverToIdentify(boolean isEditable);

    boolean isHoverToIdentifyEnabled();
    boolean isHoverToIdentifyAllowed();
    boolean isHoverToIdentifyEditable();


    //
    // APIs supporting options for the App
    //

    // Returns true if any option is editable.
    boolean isAnythingEditable();

    // Returns true if the options have been initialized.
    boolean isInitialized();


    //
    // APIs supporting internal options
    //

    // Returns whether the options have changed and clears that flag.
    boolean getAndClearChangeFlag();


    //
    // APIs supporting working memory against SQLite for BTE options
    //

    // Returns whether the options need to be saved and clears that flag.
    boolean getAndClearSaveFlag();
}
