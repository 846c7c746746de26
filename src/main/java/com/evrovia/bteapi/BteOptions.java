/*
 * Holds the API's feature option state and stores it in a SQLite table. Each feature is an Option
 * with allowed, editable and enabled flags; alongside them sit a service-enabled flag, an
 * initialized flag and a hover consumer ID string. Every read and write of this state happens
 * between acquireAccess and releaseAccess. Every real change raises both changeFlag and
 * needToSave, which callers poll and clear through getAndClearChangeFlag and getAndClearSaveFlag.
 * loadOptions and saveOptions move the state to and from the table that createOptionsTable and
 * dropOptionsTable manage; only enabled states, the two plain flags and the consumer ID are
 * stored, and enable has no effect on an option that is not allowed.
 */
package com.evrovia.bteapi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

// Class for managing BTE API options. 
public class BteOptions extends BteObject implements IBteOptions {

    // Debug logging tag. 
    private final String tag = "BteApi";
    
    // Options database table name and column information. 
    private final String TABLE_OPTIONS      = "options";
    /**
     * Column names shared by the CREATE TABLE text, the ContentValues keys in saveOption and the
     * log lines.
     */
    private final String COL_NAME_OPTION_NAME    = "option_name";
    private final String COL_NAME_OPTION_VALUE   = "option_value";
    /**
     * Cursor indexes used by loadOptions; they assume SELECT * returns columns in the order
     * createOptionsTable declares them, name first and value second.
     */
    private final int    COL_IDX_OPTION_NAME  = 0;
    private final int    COL_IDX_OPTION_VALUE = 1;
    
    // Option value state flags. 
    private boolean     initialized         = false;
    /**
     * Stays false until enableBteService(true) or a loaded "BteServiceEnabled" row sets it.
     */
    private boolean     bteServiceEnabled   = false;
    /**
     * Both flags start true, so the first getAndClearChangeFlag and getAndClearSaveFlag calls
     * after construction return true even if nothing was set.
     */
    private boolean     changeFlag          = true;
    private boolean     needToSave          = true;
    
    // Options. 
    private final Option beaconScanning     = new Option();
    /**
     * Every Option starts with allowed, editable and enabled all false, so a feature must be
     * allowed before edit or enable calls on it change anything.
     */
    private final Option beaconPopupWebPage = new Option();
    private final Option beaconPopupDeal    = new Option();
    private final Option scanUpcPopupWebPage     = new Option();
    private final Option scanUpcPopupDeal   = new Option();
    private final Option shakeToScan        = new Option();
    private final Option hoverToPrint       = new Option();
    private final Option hoverToInject      = new Option();
    private final Option hoverToIdentify    = new Option(); 
    private final Option configureWxS       = new Option();
    /**
     * Starts empty rather than null; setHoverConsumerID maps a null argument to empty before
     * comparing with contentEquals.
     */
    private String       hoverConsumerID    = "";

    // ********************************************************************************
    // Methods that return option state. 
    // 
    @Override
    public boolean  isInitialized() {
        // The read sits inside the access pair, as every state read in this class does, so it is
        // not interleaved with a setter running on another thread.
        acquireAccess();
        boolean r = this.initialized;
        releaseAccess();
        return r; 
    }   // isInitialized
    
    @Override
    public boolean  isBteServiceEnabled() {
        acquireAccess();
        boolean r = this.bteServiceEnabled;
        releaseAccess();
        return r; 
    }   // isBteServiceEnabled
    
    @Override
    public boolean  isAnythingEditable() {
        // Short-circuits at the first editable option among the ten. Each isEditable call takes
        // and releases access on its own, so the combined answer is not taken from one snapshot.
        return beaconScanning.isEditable()
                || beaconPopupWebPage.isEditable()
                || beaconPopupDeal.isEditable()
                || scanUpcPopupWebPage.isEditable()
                || scanUpcPopupDeal.isEditable()
                || shakeToScan.isEditable()
                || hoverToPrint.isEditable()
                || hoverToInject.isEditable()
                || hoverToIdentify.isEditable()
                || configureWxS.isEditable()
                ;
        
    }   // isAnythingEditable
    
    @Override
    public boolean  isBeaconScanningAllowed() {
        // These getters take no access themselves; the Option method they call does.
        return beaconScanning.isAllowed();
    }
    @Override
    public boolean  isBeaconScanningEditable() {
        return beaconScanning.isEditable();
    }
    @Override
    public boolean  isBeaconScanningEnabled() {
        return beaconScanning.isEnabled(); 
    }
    
    @Override
    public boolean  isBeaconPopupWebPageAllowed() {
        return beaconPopupWebPage.isAllowed();
    }
    @Override
    public boolean  isBeaconPopupWebPageEditable() {
        return beaconPopupWebPage.isEditable();
    }
    @Override
    public boolean  isBeaconPopupWebPageEnabled() {
        return beaconPopupWebPage.isEnabled(); 
    }

    @Override
    public boolean  isBeaconPopupDealAllowed() {
        return beaconPopupDeal.isAllowed();
    }
    @Override
    public boolean  isBeaconPopupDealEditable() {
        return beaconPopupDeal.isEditable();
    }
    @Override
    public boolean  isBeaconPopupDealEnabled() {
        return beaconPopupDeal.isEnabled(); 
    }
    
    @Override
    public boolean  isScanUpcPopupWebPageAllowed() {
        return scanUpcPopupWebPage.isAllowed();
    }
    @Override
    public boolean  isScanUpcPopupWebPageEditable() {
        return scanUpcPopupWebPage.isEditable();
    }
    @Override
    public boolean  isScanUpcPopupWebPageEnabled() {
        return scanUpcPopupWebPage.isEnabled(); 
    }

    @Override
    public boolean  isScanUpcPopupDealAllowed() {
        return scanUpcPopupDeal.isAllowed();
    }
    @Override
    public boolean  isScanUpcPopupDealEditable() {
        return scanUpcPopupDeal.isEditable();
    }
    @Override
    public boolean  isScanUpcPopupDealEnabled() {
        return scanUpcPopupDeal.isEnabled(); 
    }
    
    @Override
    public boolean  isShakeToScanAllowed() {
        return shakeToScan.isAllowed();
    }
    @Override
    public boolean  isShakeToScanEditable() {
        return shakeToScan.isEditable();
    }
    @Override
    public boolean  isShakeToScanEnabled() {
        return shakeToScan.isEnabled(); 
    }
    
    @Override
    public boolean  isHoverToPrintAllowed() {
        return hoverToPrint.isAllowed();
    }
    @Override
    public boolean  isHoverToPrintEditable() {
        return hoverToPrint.isEditable();
    }
    @Override
    public boolean  isHoverToPrintEnabled() {
        return hoverToPrint.isEnabled(); 
    }
    
    @Override
    public boolean  isHoverToInjectAllowed() {
        return hoverToInject.isAllowed();
    }
    @Override
    public boolean  isHoverToInjectEditable() {
        return hoverToInject.isEditable();
    }
    @Override
    public boolean  isHoverToInjectEnabled() {
        return hoverToInject.isEnabled(); 
    }
    
    @Override
    public boolean  isHoverToIdentifyAllowed() {
        return hoverToIdentify.isAllowed();
    }
    @Override
    public boolean  isHoverToIdentifyEditable() {
        return hoverToIdentify.isEditable();
    }
    @Override
    public boolean  isHoverToIdentifyEnabled() {
        return hoverToIdentify.isEnabled(); 
    }
    
    @Override
    public boolean  isConfigureWxsAllowed() {
        return configureWxS.isAllowed();
    }
    @Override
    public boolean  isConfigureWxsEditable() {
        return configureWxS.isEditable();
    }
    @Override
    public boolean  isConfigureWxsEnabled() {
        return configureWxS.isEnabled(); 
    }
    
    @Override
    public String   getHoverConsumerID() {
        acquireAccess();
        String s = null;
        // Hands back a new String built from the field, or null when the field holds null; the
        // check is needed because loadOptions assigns the column value as read.
        if (hoverConsumerID != null) 
            s = new String(hoverConsumerID);
        releaseAccess();
        return s;
    }
    
    // 
    // End of option state methods. 
    // ********************************************************************************

    // Returns the most recent value of the change flag. 
    // Clears the change flag on exit. 
    // 
    // Returns: Most recent change flag value. 
    // 
    @Override
    public boolean  getAndClearChangeFlag() {
        // Reading and clearing inside one access pair means a change made by another thread cannot
        // land between the read and the clear and be lost. For example, right after construction
        // the first call returns true and a second returns false, unless some setter made a real
        // change in between.
        acquireAccess();
        boolean f = this.changeFlag; 
        this.changeFlag = false; 
        releaseAccess();
        return f; 
    }   // getAndClearChangeFlag

    // Returns the most recent value of the save flag. 
    // Clears the save flag on exit. 
    // 
    // Returns: Most recent save flag value. 
    // 
    @Override
    public boolean  getAndClearSaveFlag() {
        // Works like getAndClearChangeFlag but on needToSave, which saveOptions also clears after
        // writing the table.
        acquireAccess();
        boolean f = this.needToSave; 
        this.needToSave = false; 
        releaseAccess();
        return f; 
    }   // getAndClearSaveFlag

    // Initialize the object. 
    // Also sets the change and needToSave flags to indicate the options have changed. 
    // 
    @Override
    public void     initialize() {
        // Raises both flags even when the object is already initialized, so a repeated call still
        // triggers one more change report and save.
        acquireAccess();
        this.initialized = true;
        this.changeFlag = true;
        this.needToSave = true;
        releaseAccess();
    }   // initialize
    
    // Set the BTE Service Enabled option. 
    // 
    @Override
    public void     enableBteService(boolean enable) {
        acquireAccess();
        // Flags are raised only on a real change; calling enableBteService(true) twice marks the
        // options changed once.
        if (this.bteServiceEnabled != enable) {
            this.bteServiceEnabled = enable;
            this.changeFlag = true;
            this.needToSave = true;
        }
        releaseAccess();
    }   // enableBteService
    
    // ********************************************************************************
    // Methods for setting options. 
    // 
    
    @Override
    public void     allowBeaconScanning(boolean allow) {
        // All allow, edit and enable setters below delegate to the matching Option, where the
        // rules on allowed state and the flag updates live.
        beaconScanning.allow(allow);
    }
    
    @Override
    public void     editBeaconScanning(boolean edit) {
        beaconScanning.edit(edit);
    }
    
    @Override
    public void     enableBeaconScanning(boolean enable) {
        beaconScanning.enable(enable);
    }

    @Override
    public void     allowBeaconPopupWebPage(boolean allow) {
        beaconPopupWebPage.allow(allow);
    }
    
    @Override
    public void     editBeaconPopupWebPage(boolean edit) {
        beaconPopupWebPage.edit(edit);
    }
    
    @Override
    public void     enableBeaconPopupWebPage(boolean enable) {
        beaconPopupWebPage.enable(enable);
    }
    
    @Override
    public void     allowBeaconPopupDeal(boolean allow) {
        beaconPopupDeal.allow(allow);
    }
    
    @Override
    public void     editBeaconPopupDeal(boolean edit) {
        beaconPopupDeal.edit(edit);
    }
    
    @Override
    public void     enableBeaconPopupDeal(boolean enable) {
        beaconPopupDeal.enable(enable);
    }
    
    @Override
    public void     allowScanUpcPopupWebPage(boolean allow) {
        scanUpcPopupWebPage.allow(allow);
    }
    
    @Override
    public void     editScanUpcPopupWebPage(boolean edit) {
        scanUpcPopupWebPage.edit(edit);
    }
    
    @Override
    public void     enableScanUpcPopupWebPage(boolean enable) {
        scanUpcPopupWebPage.enable(enable);
    }
    
    @Override
    public void     allowScanUpcPopupDeal(boolean allow) {
        scanUpcPopupDeal.allow(allow);
    }
    
    @Override
    public void     editScanUpcPopupDeal(boolean edit) {
        scanUpcPopupDeal.edit(edit);
    }
    
    @Override
    public void     enableScanUpcPopupDeal(boolean enable) {
        scanUpcPopupDeal.enable(enable);
    }
    
    @Override
    public void     allowShakeToScan(boolean allow) {
        shakeToScan.allow(allow);
    }
    
    @Override
    public void     editShakeToScan(boolean edit) {
        shakeToScan.edit(edit);
    }
    
    @Override
    public void     enableShakeToScan(boolean enable) {
        shakeToScan.enable(enable);
    }
    
    @Override
    public void     allowHoverToPrint(boolean allow) {
        hoverToPrint.allow(allow);
    }
    
    @Override
    public void     editHoverToPrint(boolean edit) {
        hoverToPrint.edit(edit);
    }
    
    @Override
    public void     enableHoverToPrint(boolean enable) {
        hoverToPrint.enable(enable);
    }
    
    @Override
    public void     allowHoverToInject(boolean allow) {
        hoverToInject.allow(allow);
    }
    
    @Override
    public void     editHoverToInject(boolean edit) {
        hoverToInject.edit(edit);
    }
    
    @Override
    public void     enableHoverToInject(boolean enable) {
        hoverToInject.enable(enable);
    }
    
    @Override
    public void     allowHoverToIdentify(boolean allow) {
        hoverToIdentify.allow(allow);
    }
    
    @Override
    public void     editHoverToIdentify(boolean edit) {
        hoverToIdentify.edit(edit);
    }
    
    @Override
    public void     enableHoverToIdentify(boolean enable) {
        hoverToIdentify.enable(enable);
    }
    
    @Override
    public void     allowConfigureWxS(boolean allow) {
        configureWxS.allow(allow);
    }
    
    @Override
    public void     editConfigureWxS(boolean edit) {
        configureWxS.edit(edit);
    }
    
    @Override
    public void     enableConfigureWxS(boolean enable) {
        configureWxS.enable(enable);
    }
    
    @Override
    public void     setHoverConsumerID(String consumerID) {
        acquireAccess();
        String s = consumerID;
        // Null is stored as empty so the field never receives null from this setter and the
        // contentEquals call below has a non-null receiver.
        if (s == null) s = "";
        // contentEquals compares characters, so setting an ID with the same text as the current
        // one raises no flags.
        if ( !hoverConsumerID.contentEquals(s) ) {
            hoverConsumerID = s;
            this.changeFlag = true;
            this.needToSave = true;
        }
        releaseAccess();
    }
    
    // Nested class for managing common option state. 
    // 
    private class Option {

        /**
         * Option is a non-static inner class, so its methods use the outer object's acquireAccess,
         * releaseAccess, changeFlag and needToSave; one access pair covers all options and the
         * outer flags.
         */
        private boolean   allowed;
        private boolean   editable;
        private boolean   enabled;
        
        public Option() {
            this.allowed = false;
            this.editable = false;
            this.enabled = false;
        }
        
        public boolean  isAllowed() { 
            acquireAccess();
            boolean r = this.allowed;
            releaseAccess();
            return r; 
        }
        public boolean  isEditable() { 
            acquireAccess();
            boolean r = this.editable;
            releaseAccess();
            return r; 
        }
        public boolean  isEnabled() { 
            acquireAccess();
            boolean r = this.enabled;
            releaseAccess();
            return r; 
        }
        
        public void     allow(boolean allow) { 
            acquireAccess();
            // Revoking permission also clears editable and enabled. For example, an allowed,
            // enabled option given allow(false) ends with all three flags false and raises
            // changeFlag and needToSave once; a later allow(true) leaves editable and enabled
            // false.
            if (this.allowed != allow) {
                this.allowed = allow;
                if (!this.allowed) {
                    this.editable = false;
                    this.enabled = false;
                }
                changeFlag = true;
                needToSave = true;
            }
            releaseAccess();
        }
        public void     edit(boolean edit) { 
            acquireAccess();
            // Ignored while the option is not allowed, and ignored when the value is unchanged, so
            // flags are raised only when editable really flips.
            if (allowed && (this.editable != edit)) {
                this.editable = edit;
                changeFlag = true;
                needToSave = true;
            }
            releaseAccess();
        }
        public void     enable(boolean enable) { 
            acquireAccess();
            // Same rule as edit: a disallowed option keeps enabled false. This applies to
            // loadOptions as well, so a stored "true" only takes effect for options already
            // allowed when loading runs.
            if (allowed && (this.enabled != enable)) {
                this.enabled = enable;
                changeFlag = true;
                needToSave = true;
            }
            releaseAccess();
        }
    }
    
    // Create the Options database table. 
    // 
    @Override
    public void     createOptionsTable(SQLiteDatabase db) {
        // Builds "CREATE TABLE options(option_name TEXT PRIMARY KEY,option_value TEXT)". The
        // primary key allows one row per option name. Without IF NOT EXISTS, execSQL throws if the
        // table is already there.
        String sql = "";
        
        sql += "CREATE TABLE ";
        sql += TABLE_OPTIONS;
        sql += "(";
        sql += COL_NAME_OPTION_NAME;
        sql += " TEXT PRIMARY KEY,";
        sql += COL_NAME_OPTION_VALUE;
        sql += " TEXT";
        sql += ")";
        
        db.execSQL(sql);
    }   // createOptionsTable
    
    // Drop the Options database table. 
    // 
    @Override
    public void     dropOptionsTable(SQLiteDatabase db) {

        String sql = "";
        
        // IF EXISTS lets this run on a database that has no options table without raising an
        // error.
        sql += "DROP TABLE IF EXISTS ";
        sql += TABLE_OPTIONS;
        
        db.execSQL(sql);
        
    }   // dropOptionsTable

    // Load options from the Options database table. 
    // Assumes the database is already open. 
    // This object's thread's access lock is gained during the loading process. 
    // 
    @Override
    public void     loadOptions(SQLiteDatabase db) {

        String sql = "";
        sql += "SELECT * FROM ";
        sql += TABLE_OPTIONS;
        
        // On an empty table moveToFirst returns false, so no access is taken, no state or flags
        // change, and only the cursor close runs.
        Cursor cursor = db.rawQuery(sql, null);
        
        if (cursor.moveToFirst()) {

            // Access is held across the whole loop so the state is not seen half-loaded; the
            // Option.enable calls inside the loop acquire access again while it is held here.
            acquireAccess();
            
            do {
                String optionName = cursor.getString(COL_IDX_OPTION_NAME);
                String optionValue = cursor.getString(COL_IDX_OPTION_VALUE);
                                
                // Names are matched ignoring case, and a row with an unknown name changes nothing
                // but is still logged. Boolean.parseBoolean yields true only for "true" in any
                // case, so null or any other text loads as false.
                if (optionName.compareToIgnoreCase("Initialized") == 0) {
                    this.initialized = Boolean.parseBoolean(optionValue);
                }
                else if (optionName.compareToIgnoreCase("BteServiceEnabled") == 0) {
                    this.bteServiceEnabled = Boolean.parseBoolean(optionValue);
                }
                else if (optionName.compareToIgnoreCase("BeaconPopupWebPageEnabled") == 0) {
                    beaconPopupWebPage.enable(Boolean.parseBoolean(optionValue));
                }
                else if (optionName.compareToIgnoreCase("BeaconScanningEnabled") == 0) {
                    beaconScanning.enable(Boolean.parseBoolean(optionValue));
                }
                else if (optionName.compareToIgnoreCase("BeaconPopupDealEnabled") == 0) {
                    beaconPopupDeal.enable(Boolean.parseBoolean(optionValue));
                }
                else if (optionName.compareToIgnoreCase("ScanUpcPopupWebPageEnabled") == 0) {
                    scanUpcPopupWebPage.enable(Boolean.parseBoolean(optionValue));
                }
                else if (optionName.compareToIgnoreCase("ScanUpcPopupDealEnabled") == 0) {
                    scanUpcPopupDeal.enable(Boolean.parseBoolean(optionValue));
                }
                else if (optionName.compareToIgnoreCase("ShakeToScanEnabled") == 0) {
                    shakeToScan.enable(Boolean.parseBoolean(optionValue));
                }
                else if (optionName.compareToIgnoreCase("HoverToPrintEnabled") == 0) {
                    hoverToPrint.enable(Boolean.parseBoolean(optionValue));
                }
                else if (optionName.compareToIgnoreCase("HoverToInjectEnabled") == 0) {
                    hoverToInject.enable(Boolean.parseBoolean(optionValue));
                }
                else if (optionName.compareToIgnoreCase("HoverToIdentifyEnabled") == 0) {
                    hoverToIdentify.enable(Boolean.parseBoolean(optionValue));
                }
                else if (optionName.compareToIgnoreCase("ConfigureWxSEnabled") == 0) {
                    configureWxS.enable(Boolean.parseBoolean(optionValue));
                }
                else if (optionName.compareToIgnoreCase("HoverConsumerID") == 0) {
                    // The value is assigned as read, without the null-to-empty mapping that
                    // setHoverConsumerID applies.
                    this.hoverConsumerID = optionValue;
                }
                
                Log.d(tag, "Loaded option: " + optionName + " =" + optionValue);
                
            } while (cursor.moveToNext());
            
            // After a load, changeFlag tells pollers to refresh. needToSave is cleared because the
            // state now matches the table, which also clears any save request raised by the enable
            // calls inside the loop.
            this.changeFlag = true;
            this.needToSave = false;
            
            releaseAccess();
        }   // Found first row in cursor
        // Closed on both the empty and non-empty paths.
        cursor.close();
        
    }   // loadOptions

    // This provides the processing required for saving a boolean option state. 
    // 
    private void    saveOption(SQLiteDatabase db, String optionName, boolean optionValue) {

        // The value is stored as "true" or "false", the text Boolean.parseBoolean reads back in
        // loadOptions. SQLiteDatabase.insert returns -1 instead of throwing on a constraint
        // conflict; saveOptions deletes all rows first, so each name is new.
        ContentValues values = new ContentValues();
        values.put(COL_NAME_OPTION_NAME, optionName);
        values.put(COL_NAME_OPTION_VALUE, Boolean.toString(optionValue));
        
        db.insert(TABLE_OPTIONS, null, values);

        Log.d(tag, "Saved option: " + optionName + " = " + Boolean.toString(optionValue));
        
    }   // saveOption

    // This provides the processing required for saving a String option state. 
    // 
    private void    saveOption(SQLiteDatabase db, String optionName, String optionValue) {

        // Same row layout as the boolean form, with the string stored as given.
        ContentValues values = new ContentValues();
        values.put(COL_NAME_OPTION_NAME, optionName);
        values.put(COL_NAME_OPTION_VALUE, optionValue);

        db.insert(TABLE_OPTIONS, null, values);

        Log.d(tag, "Saved option: " + optionName + " = " + optionValue);

    }   // saveOption

    // Save options in the Options database table. 
    // Assumes the database is already open. 
    // This object's thread's access lock is gained during the saving process. 
    // 
    @Override
    public void     saveOptions(SQLiteDatabase db) {
        
        // Holds access for the whole write so the stored rows come from one consistent state.
        acquireAccess();

        db.beginTransaction();
        
        // Every row is deleted before the thirteen inserts below, so names no longer written do
        // not linger. The delete and the inserts are committed together when
        // setTransactionSuccessful is followed by endTransaction.
        db.delete(TABLE_OPTIONS, null, null);

        // Allowed and editable states are not written; they must be set again by callers before
        // loadOptions for the stored enabled values to apply.
        saveOption(db, "Initialized", this.initialized);
        saveOption(db, "BteServiceEnabled", this.bteServiceEnabled);
        saveOption(db, "BeaconScanningEnabled", this.beaconScanning.isEnabled());
        saveOption(db, "BeaconPopupWebPageEnabled", this.beaconPopupWebPage.isEnabled());
        saveOption(db, "BeaconPopupDealEnabled", this.beaconPopupDeal.isEnabled());
        saveOption(db, "ScanUpcPopupWebPageEnabled", this.scanUpcPopupWebPage.isEnabled());
        saveOption(db, "ScanUpcPopupDealEnabled", this.scanUpcPopupDeal.isEnabled());
        saveOption(db, "ShakeToScanEnabled", this.shakeToScan.isEnabled());
        saveOption(db, "HoverToPrintEnabled", this.hoverToPrint.isEnabled());
        saveOption(db, "HoverToInjectEnabled", this.hoverToInject.isEnabled());
        saveOption(db, "HoverToIdentifyEnabled", this.hoverToIdentify.isEnabled());
        saveOption(db, "ConfigureWxSEnabled", this.configureWxS.isEnabled());
        saveOption(db, "HoverConsumerID", this.hoverConsumerID);
        
        db.setTransactionSuccessful();
        db.endTransaction();
        
        // Only the save flag is cleared; changeFlag keeps any pending change report for pollers.
        this.needToSave = false;
        
        releaseAccess();
        
    }   // saveOptions

}   // class BteOptions
