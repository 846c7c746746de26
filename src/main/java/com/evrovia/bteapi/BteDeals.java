/*
 * Keeps a list of internal deals and exposes a count, lookup by position and lookup by deal ID.
 * Each method works under the inherited access guard and reports a failure through a result code.
 */
package com.evrovia.bteapi;

import java.util.ArrayList;

class BteDeals extends BteObject implements IBteDeals {
    protected ArrayList<IBteInternalDeal> deals = new ArrayList<>();

    public BteDeals() {
    }

    @Override
    public IBteResultInt getCount() {
        IBteResultInt ret = new BteResultInt();
        acquireAccess();
        ret.setIntValue(deals.size());
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultObject<IBteDeal> getDealByIndex(int index) {
        IBteResultObject<IBteDeal> ret = new BteResultObject<>();
        acquireAccess();
        // Bounds check example: with 3 deals, index 3 or -1 sets BTE_RESULT_INVALID_INDEX and
        // leaves no object in the result.
        if (index >= 0 && index < deals.size()) {
            ret.setObjectValue(deals.get(index));
        } else {
            ret.setCode(IBteResult.BTE_RESULT_INVALID_INDEX);
        }
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultObject<IBteDeal> getDealByID(int dealID) {
        IBteResultObject<IBteDeal> ret = new BteResultObject<>();
        acquireAccess();
        // Linear search where the first match wins if IDs repeat. A deal whose getDealID reports
        // failure is skipped.
        for (IBteInternalDeal deal : deals) {
            IBteResultInt getDealIDResult = deal.getDealID();
            if (getDealIDResult.isSuccess() && getDealIDResult.getIntValue() == dealID) {
                ret.setObjectValue(deal);
                // The guard is released before the early return, because skipping it would leave
                // the list locked.
                releaseAccess();
                return ret;
            }
        }
        releaseAccess();
        ret.setCode(IBteResult.BTE_RESULT_NOT_FOUND);
        return ret;
    }
}
