/*
 * Holds one deal's ID, the ID of its injection rule and its name. Each value is returned in a
 * fresh result wrapper, read while holding the inherited BteObject access guard.
 */
package com.evrovia.bteapi;

class BteDeal extends BteObject implements IBteDeal {
    protected int dealID;
    protected int injectionRuleID;
    /**
     * Defaults to empty, so getName returns an empty string rather than null until a name is
     * assigned.
     */
    protected String name = "";

    public BteDeal() {
    }

    @Override
    public IBteResultInt getDealID() {
        IBteResultInt ret = new BteResultInt();
        acquireAccess();
        ret.setIntValue(dealID);
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultInt getInjectionRuleID() {
        IBteResultInt ret = new BteResultInt();
        acquireAccess();
        ret.setIntValue(injectionRuleID);
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultString getName() {
        IBteResultString ret = new BteResultString();
        acquireAccess();
        ret.setStringValue(name);
        releaseAccess();
        return ret;
    }
}
