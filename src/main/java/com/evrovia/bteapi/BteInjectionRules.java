/*
 * Keeps a list of injection rules and offers a count, a lookup by position and a lookup by rule
 * ID. Each method brackets its list access with acquireAccess/releaseAccess so threads don't
 * interleave. Failures are reported through the code of the returned result object rather than by
 * throwing.
 */
package com.evrovia.bteapi;

import java.util.ArrayList;

class BteInjectionRules extends BteObject implements IBteInjectionRules {

    // This code supports multi-threaded access to this object with an internal
    // access synchronization mechanism

    protected ArrayList<IBteInternalInjectionRule> rules;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    public BteInjectionRules() {
        rules = null;
        // With the list empty, getCount reports 0 and both lookups return error codes.
        rules = new ArrayList<IBteInternalInjectionRule>();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Methods to access the rule list
    //

    @Override
    public IBteResultInt getCount() {
        IBteResultInt result = new BteResultInt();
        acquireAccess();
        result.setIntValue(rules.size());
        releaseAccess();
        return result;
    }

    @Override
    public IBteResultObject<IBteInjectionRule> getRuleByIndex(int index) {
        IBteResultObject<IBteInjectionRule> result = new BteResultObject<IBteInjectionRule>();
        acquireAccess();
        // Checking bounds before get avoids an exception; with 3 rules, index 3 or -1 yields
        // BTE_RESULT_INVALID_INDEX.
        if(index >= 0 && index < rules.size()) {
            result.setObjectValue(rules.get(index));
        } else
            result.setCode(IBteResult.BTE_RESULT_INVALID_INDEX);        // Index out of range
        releaseAccess();
        return result;
    }

    @Override
    public IBteResultObject<IBteInjectionRule> getRuleByID(int ruleID) {
        IBteResultObject<IBteInjectionRule> result = new BteResultObject<IBteInjectionRule>();
        acquireAccess();
        for(IBteInternalInjectionRule d : rules) {
            IBteResultInt result2 = d.getRuleID();
            // Rules whose ID query fails are skipped, and the first match wins if IDs repeat.
            if (result2.isSuccess() && result2.getIntValue() == ruleID) {
                result.setObjectValue(d);
                // Access must be released before the early return, or later callers would stay
                // blocked.
                releaseAccess();
                return result;
            }
        }
        releaseAccess();
        result.setCode(IBteResult.BTE_RESULT_NOT_FOUND);            // Rule not found
        return result;
    }


}
