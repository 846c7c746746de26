package com.evrovia.bteapi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Keeps the in-memory deal list in step with the "deals" table. Every method takes the access lock
 * and releases it on each return path. loadDeals calls addDeal and getInternalDealByID while
 * already holding it, so the same thread takes the lock again.
 */
class BteInternalDeals extends BteDeals implements IBteInternalDeals
{
    private final String tag = "BteApi";

    IBteClassMonitor        monitor;

    private final String    TABLE_DEALS              = "deals";
    private final String    COL_NAME_DEAL_ID         = "deal_id";
    private final String    COL_NAME_INJECTION_RULE_ID = "injection_rule_id";
    private final String    COL_NAME_DEAL_NAME       = "deal_name";

    /**
     * These positions follow the column order in createDealsTable, and loadDeals reads them from
     * SELECT *. Adding or reordering columns means updating both.
     */
    private final int        COL_IDX_DEAL_ID         = 0;
    private final int        COL_IDX_INJECTION_RULE_ID = 1;
    private final int        COL_IDX_DEAL_NAME       = 2;

    public BteInternalDeals(IBteClassMonitor init)
    {
        this.monitor = init;
    }

    // Search for and add a deal by ID.
    // Return the added/fetched deal (null if unsuccessful).
    // Use this when adding a deal that already exists, or should exist
    @Override
    public IBteInternalDeal addDeal(int dealID) {
        IBteResultObject<IBteDeal>  dealRes;
        IBteResultObject<IBteInternalLibrary>  libraryRes;
        IBteInternalLibrary                    libraryObj;
        IBteInternalDeal                       deal;

        acquireAccess();

        dealRes = getDealByID(dealID);
        if ( dealRes.isSuccess() ) {
            deal = (IBteInternalDeal) dealRes.getObjectValue();
            releaseAccess();
            return deal;
        } else {
            libraryRes = BteLibrary.getInstance().getInternalLibrary();
            if ( libraryRes.isSuccess() ) {
                libraryObj = libraryRes.getObjectValue();
                // A deal the library cannot create is not added to the list, and the caller gets
                // null.
                deal = libraryObj.createDeal(monitor);
                if ( deal != null ) {
                    deal.setDealID(dealID);
                    deals.add(deal);
                    releaseAccess();
                    return deal;
                }
            }

            releaseAccess();
            return null;
        }
    }

    // Search for and remove a deal by ID.
    // Return an error code IAW BteResult.
    // Use this when removing a deal that already does not exist, or should not exist
    @Override
    public IBteResult removeDeal(int dealID) {
        IBteResult                      result;
        IBteResultInt                   spRes;

        acquireAccess();

        result = new BteResult();


        // Deals whose ID cannot be read are skipped. The method returns right after the remove, so
        // the for-each never advances over the changed list.
        for (IBteInternalDeal dl : deals) {
            spRes = dl.getDealID();
            if ( !spRes.isSuccess() ) { continue; }
            if ( spRes.getIntValue() == dealID ) {
                deals.remove(dl);
                releaseAccess();
                return result;
            }
        }

        releaseAccess();
        // When the ID is not found, the list is unchanged and this returns the same not-found code
        // as getInternalDealByID.
        result.setCode(IBteResult.BTE_RESULT_NOT_FOUND);
        return result;
    }

    // Return the deal object at the list index when iteration over the deals
    // Returns an error code if the index is out of range that can be used to
    // determine when the iteration has reached the end of the deals list
    @Override
    public IBteResultObject<IBteInternalDeal> getInternalDealByIndex(int index)
    {
        IBteResultObject<IBteInternalDeal>  result;

        result = new BteResultObject<IBteInternalDeal>();

        acquireAccess();

        // Indexes 0 to size-1 succeed and anything else returns the end-of-list code, so a loop
        // counting up from 0 stops at the first failure.
        if ( (index >= 0) && (index < deals.size()) ) {
            result.setObjectValue(deals.get(index));
        } else {
            result.setCode(IBteResult.BTE_RESULT_INVALID_INDEX);
        }

        releaseAccess();

        return result;
    }

    // Find and return the internal deal object with ID dealID
    // returns an error code if the deal has not gone through addDeal
    @Override
    public IBteResultObject<IBteInternalDeal> getInternalDealByID(int dealID)
    {
        IBteResultObject<IBteInternalDeal>      result;
        IBteResultInt                           spRes;

        result = new BteResultObject<IBteInternalDeal>();

        acquireAccess();

        for (IBteInternalDeal dl : deals) {
            spRes = dl.getDealID();
            if ( !spRes.isSuccess() ) { continue; }
            if (  spRes.getIntValue() == dealID )  {
                result.setObjectValue(dl);
                releaseAccess();
                return result;
            }
        }

        releaseAccess();

        result.setCode(IBteResult.BTE_RESULT_NOT_FOUND);
        return result;
    }

    @Override
    public void createDealsTable(SQLiteDatabase db)
    {
        String  sql;

        // Create the deals table
        sql = "CREATE TABLE " + TABLE_DEALS + "(";
        // deal_id is the primary key, so two deals with the same ID cannot both be stored.
        sql = sql + COL_NAME_DEAL_ID + " INTEGER PRIMARY KEY,";
        sql = sql + COL_NAME_INJECTION_RULE_ID + " INTEGER,";
        sql = sql + COL_NAME_DEAL_NAME + " TEXT)";

        db.execSQL(sql);
    }

    @Override
    public void dropDealsTable(SQLiteDatabase db)
    {
        String sql;

        sql = "DROP TABLE IF EXISTS " + TABLE_DEALS;
        db.execSQL(sql);
    }

    @Override
    public void loadDeals(SQLiteDatabase db)
    {
        String                          sql;
        Cursor                          cursor;
        IBteResultObject<IBteInternalDeal>      dRes;
        IBteInternalDeal                        deal;
        int                             dealID;
        int                             injectionRuleID;
        String                          dealName;

        // Select all the deals, for loading
        sql = "SELECT * FROM " + TABLE_DEALS;

        cursor = db.rawQuery(sql, null);

        // An empty table leaves the list untouched and never takes the lock.
        if ( cursor.moveToFirst() ) {
            acquireAccess();
            do {
                dealID          = cursor.getInt(COL_IDX_DEAL_ID);
                injectionRuleID = cursor.getInt(COL_IDX_INJECTION_RULE_ID);
                dealName        = cursor.getString(COL_IDX_DEAL_NAME);

                // Highly unlikely that a deal is being created in the library at this
                // late of a point, but check anyway to avoid deals with the same ID
                dRes = getInternalDealByID(dealID);
                if ( !dRes.isSuccess() ) {
                    deal = addDeal(dealID);
                    if ( deal == null )
                        continue;
                    deal.setInjectionRuleID(injectionRuleID);
                    deal.setName(dealName);
                    Log.d(tag, "Loaded deal "+dealName+" ("+Integer.toString(dealID)+") from DB.");
                }
            } while ( cursor.moveToNext() );

            releaseAccess();
        }
        cursor.close();
    }

    // Save all the deals to the deals table. We are not moving any single
    // deal to the DB, so delete all the records, and write the entire list
    @Override
    public void saveDeals(SQLiteDatabase db)
    {
        IBteResultInt       idRes;
        IBteResultInt       ruleRes;
        IBteResultString    nameRes;
        boolean             successful;
        ContentValues       values;

        successful = true;

        acquireAccess();

        // The delete and the inserts share one transaction. If any deal's ID, rule or name cannot
        // be read, the loop stops and the transaction is not marked successful. endTransaction
        // then rolls back the delete too, and the table keeps its previous rows.
        db.beginTransaction();

        // Delete all the deal records
        db.delete(TABLE_DEALS,null,null);

        for (IBteInternalDeal d : deals) {
            idRes = d.getDealID();
            ruleRes = d.getInjectionRuleID();
            nameRes = d.getName();
            if ( !idRes.isSuccess() || !ruleRes.isSuccess() || !nameRes.isSuccess() ) { successful = false; break; }
            values = new ContentValues();
            values.put(COL_NAME_DEAL_ID,idRes.getIntValue());
            values.put(COL_NAME_INJECTION_RULE_ID,ruleRes.getIntValue());
            values.put(COL_NAME_DEAL_NAME,nameRes.getStringValue());
            db.insert(TABLE_DEALS,null,values);
            Log.d(tag, "Saved deal "+nameRes.getStringValue()+" ("+Integer.toString(idRes.getIntValue())+") to DB.");
        }

        if ( successful ) { db.setTransactionSuccessful(); }

        db.endTransaction();

        releaseAccess();
    }
}
