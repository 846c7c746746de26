package com.evrovia.bteapi;

import android.database.sqlite.SQLiteDatabase;

// Internal deal collection APIs used by the BTE Library.
// Applications should use the IBteDeals APIs instead.
public interface IBteInternalDeals extends IBteDeals {

    // Adds a deal to the internal list.
    IBteInternalDeal addDeal(int dealID);

    /**
     * Removes by the same deal ID that addDeal() takes. Failure is reported in the result code.
     */
    IBteResult removeDeal(int dealID);

    /**
     * Internal-typed version of getDealByIndex(). It exposes the deal setters.
     */
    IBteResultObject<IBteInternalDeal> getInternalDealByIndex(int index);

    /**
     * Internal-typed version of getDealByID().
     */
    IBteResultObject<IBteInternalDeal> getInternalDealByID(int dealID);

    // Reads the set of deals from the database.
    void loadDeals(SQLiteDatabase database);

    // Writes the set of deals to the database.
    void saveDeals(SQLiteDatabase database);

    // Creates the SQLite table for storing deals.
    void createDealsTable(SQLiteDatabase database);

    // Drops the SQLite table for storing deals.
    void dropDealsTable(SQLiteDatabase database);
}
