package com.evrovia.bteapi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class manages the Bte database tables.
 */
class BteDatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 7;
    // Database Name
    private static final String DATABASE_NAME = "BteApiDB";

    /**
     * Null when the library's internal result fails. onCreate() and onUpgrade() then do nothing,
     * and every other method here requires it to be non-null.
     */
    private IBteInternalLibrary internalLibrary;
    /**
     * Field initializers run before the constructor body, so this is set by the time the
     * constructor uses it.
     */
    private IBteLibrary library = BteLibraryAccessor.getLibrary();


    public BteDatabaseHandler(Context context) {
        // Raising DATABASE_VERSION makes the next open call onUpgrade().
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        IBteResultObject<IBteInternalLibrary>  internalResult = library.getInternalLibrary();
        if (internalResult.isSuccess()) {
            internalLibrary = internalResult.getObjectValue();
        }
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // If internalLibrary is null, the database is still created and its version recorded, so
        // onCreate() will not run again for it.
        if (internalLibrary != null) createAllTables(db);

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade, from any old version, drops every table and recreates it empty, so all
        // stored data is lost.
        if (internalLibrary != null) {
            // Drop older table if existed
            dropAllTables(db);

            // Create tables again
            createAllTables(db);
        }
    }

      /**
     * Method that creates the options table
     * @param db  SQLiteDatabase
     */
    public void createOptions(SQLiteDatabase db) {
        IBteResultObject<IBteOptions> optionsResult = internalLibrary.getOptions();
        if (optionsResult.isSuccess()) {
            IBteOptions options = optionsResult.getObjectValue();
            options.createOptionsTable(db);
        }
    }

    /**
     * Method that creates the beacons table
     * @param db SQLiteDatabase
     */
    public void createBeacons(SQLiteDatabase db) {
        IBteResultObject<IBteInternalBeacons> internalBeaconsResult = internalLibrary.getInternalBeacons();
        if (internalBeaconsResult.isSuccess()){
            IBteInternalBeacons internalBeacons = internalBeaconsResult.getObjectValue();
            internalBeacons.createBeaconsTable(db);
        }
    }

    /**
     * Method that creates the deals table
     * @param db  SQLiteDatabase
     */
    public void createDeals(SQLiteDatabase db) {
        IBteResultObject<IBteInternalDeals> internalDealsResult = internalLibrary.getInternalDeals();
        if (internalDealsResult.isSuccess()) {
            IBteInternalDeals internalDeals = internalDealsResult.getObjectValue();
            internalDeals.createDealsTable(db);
        }
    }

    /**
     * Method that creates the injectionRules table
     * @param db SQLiteDatabase
     */
    public void createInjectionRules(SQLiteDatabase db) {
        IBteResultObject<IBteInternalInjectionRules> internalRulesResult = internalLibrary.getInternalRules();
        if (internalRulesResult.isSuccess()){
            IBteInternalInjectionRules internalInjectionRules = internalRulesResult.getObjectValue();
            internalInjectionRules.createInjectionRulesTable(db);
        }
    }


    /**
     * Method that creates the database tables.
     * @param db SQLiteDatabase
     */
    public void createAllTables(SQLiteDatabase db) {
        // Create the database tables if needed.
        createOptions(db);
        // Tables are created in the order options, beacons, deals, injection rules. Each is
        // skipped when its component result fails.
        createBeacons(db);
        createDeals(db);
        createInjectionRules(db);
    }

    /**
     * Method that drops the options table if it exists.
     * @param db  SQLiteDatabase
     */
    public void dropOptions(SQLiteDatabase db) {
        IBteResultObject<IBteOptions> optionsResult = internalLibrary.getOptions();
        if (optionsResult.isSuccess()) {
            IBteOptions options = optionsResult.getObjectValue();
            options.dropOptionsTable(db);
        }
    }

    /**
     * Method that drops the beacons table if it exists.
     * @param db  SQLiteDatabase
     */
    public void dropBeacons(SQLiteDatabase db) {
        IBteResultObject<IBteInternalBeacons> internalBeaconsResult = internalLibrary.getInternalBeacons();
        if (internalBeaconsResult.isSuccess()){
            IBteInternalBeacons internalBeacons = internalBeaconsResult.getObjectValue();
            internalBeacons.dropBeaconsTable(db);
        }
    }

    /**
     * Method that drops the deals table if it exists.
     * @param db  SQLiteDatabase
     */
    public void dropDeals(SQLiteDatabase db) {
        IBteResultObject<IBteInternalDeals> internalDealsResult = internalLibrary.getInternalDeals();
        if (internalDealsResult.isSuccess()) {
            IBteInternalDeals internalDeals = internalDealsResult.getObjectValue();
            internalDeals.dropDealsTable(db);
        }
    }

    /**
     * Method that drops the injection rules table if it exists.
     * @param db SQLiteDatabase
     */
    public void dropInjectionRules(SQLiteDatabase db) {
        IBteResultObject<IBteInternalInjectionRules> internalRulesResult = internalLibrary.getInternalRules();
        if (internalRulesResult.isSuccess()){
            IBteInternalInjectionRules internalInjectionRules = internalRulesResult.getObjectValue();
            internalInjectionRules.dropInjectionRulesTable(db);
        }
    }


    /**
     * Method that drops all the database tables.
     * @param db  SQLiteDatabase
     */
    public void dropAllTables(SQLiteDatabase db) {
        // Drops the database tables if they exist.
        dropOptions(db);
        // Drops in the same order as createAllTables(), with the same silent skip on failure.
        dropBeacons(db);
        dropDeals(db);
        dropInjectionRules(db);
    }

    /**
     * Method that loads the options
     * @param db  SQLiteDatabase
     */
    public void loadOptions(SQLiteDatabase db) {
        IBteResultObject<IBteOptions> optionsResult = internalLibrary.getOptions();
        if (optionsResult.isSuccess()) {
            IBteOptions options = optionsResult.getObjectValue();
            options.loadOptions(db);
        }
    }

    /**
     * Method that loads the beacons.
     * @param db SQLiteDatabase
     */
    public void loadBeacons(SQLiteDatabase db) {
        IBteResultObject<IBteInternalBeacons> internalBeaconsResult = internalLibrary.getInternalBeacons();
        if (internalBeaconsResult.isSuccess()){
            IBteInternalBeacons internalBeacons = internalBeaconsResult.getObjectValue();
            internalBeacons.loadBeacons(db);
        }
    }

    /**
     * Method that loads the deals.
     * @param db SQLiteDatabase
     */
    public void loadDeals(SQLiteDatabase db) {
        IBteResultObject<IBteInternalDeals> internalDealsResult = internalLibrary.getInternalDeals();
        if (internalDealsResult.isSuccess()) {
            IBteInternalDeals internalDeals = internalDealsResult.getObjectValue();
            internalDeals.loadDeals(db);
        }
    }

    /**
     * Method that loads the injection rules.
     * @param db SQLiteDatabase
     */
    public void loadInjectionRules(SQLiteDatabase db) {
        IBteResultObject<IBteInternalInjectionRules> internalRulesResult = internalLibrary.getInternalRules();
        if (internalRulesResult.isSuccess()){
            IBteInternalInjectionRules internalInjectionRules = internalRulesResult.getObjectValue();
            internalInjectionRules.loadInjectionRules(db);
        }
    }


    /**
     * Method that loads all the database tables
     */
    public void loadAllTables() {
        // Opening the database may itself run onCreate() or onUpgrade() first.
        SQLiteDatabase db = this.getReadableDatabase(); // Readout the database.
        // Loads each table.
        loadOptions(db);
        loadBeacons(db);
        loadDeals(db);
        loadInjectionRules(db);
    }


    /**
     * Saves the options through the options object; skipped when the options result fails.
     */
    public void saveOptions(SQLiteDatabase db) {
        IBteResultObject<IBteOptions> optionsResult = internalLibrary.getOptions();
        if (optionsResult.isSuccess()) {
            IBteOptions options = optionsResult.getObjectValue();
            options.saveOptions(db);
        }
    }

    /**
     * Method that saves the current beacons.
     * @param db  SQLiteDatabase
     */
    public void saveBeacons(SQLiteDatabase db) {
        // Update the rows.
        IBteResultObject<IBteInternalBeacons> internalBeaconsResult = internalLibrary.getInternalBeacons();
        if (internalBeaconsResult.isSuccess()) {
            IBteInternalBeacons internalBeacons = internalBeaconsResult.getObjectValue();
            internalBeacons.saveBeacons(db);
        }
    }

    /**
     * Method that saves the current deals.
     * @param db  SQLiteDatabase
     */
    public void saveDeals(SQLiteDatabase db) {
        // Update the rows.
        IBteResultObject<IBteInternalDeals> internalDealsResult = internalLibrary.getInternalDeals();
        if (internalDealsResult.isSuccess()) {
            IBteInternalDeals internalDeals = internalDealsResult.getObjectValue();
            internalDeals.saveDeals(db);
        }
    }

    /**
     * Method that saves the current injection rules.
     * @param db  SQLiteDatabase
     */
    public void saveInjectionRules(SQLiteDatabase db) {
        // Update the rows.
        IBteResultObject<IBteInternalInjectionRules> internalRulesResult = internalLibrary.getInternalRules();
        if (internalRulesResult.isSuccess()) {
            IBteInternalInjectionRules internalInjectionRules = internalRulesResult.getObjectValue();
            internalInjectionRules.saveInjectionRules(db);
        }
    }


    /**
     * Method that saves all the database tables
     */
    public void saveAllTables() {
        // No transaction spans the four saves, so a failure partway leaves the earlier tables
        // saved.
        SQLiteDatabase db = this.getWritableDatabase(); // Needs to be writable in order to update rows.
        saveOptions(db);
        saveBeacons(db);
        saveDeals(db);
        saveInjectionRules(db);
    }
}
