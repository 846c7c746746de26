package com.evrovia.bteapi;

// A collection of deals known to the BTE Library.
public interface IBteDeals {

    // Returns the deal count, or 0 if there are no deals.
    IBteResultInt getCount();

    // Given a zero-based index, returns an IBteResultObject providing an IBteDeal.
    // If there is a problem, there will be an error code in the result object
    // as to why getting the requested deal did not succeed.
    IBteResultObject<IBteDeal> getDealByIndex(int index);

    // Given a deal ID, returns an IBteResultObject providing an IBteDeal.
    // If there is a problem, there will be an error code in the result object
    // as to why getting the requested deal did not succeed.
    IBteResultObject<IBteDeal> getDealByID(int dealID);
}
