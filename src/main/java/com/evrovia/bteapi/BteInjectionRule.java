/*
 * Holds one injection rule's ID, type, version, text, URLs, two minimum RSSI values and an active
 * flag. Every getter builds a fresh result wrapper, copies the field while holding the inherited
 * access guard and releases the guard before returning.
 */
package com.evrovia.bteapi;

class BteInjectionRule extends BteObject implements IBteInjectionRule {
    protected int ruleID;
    protected int ruleType;
    /**
     * The string fields default to empty, so their getters return an empty string, never null,
     * until a value is set.
     */
    protected String ruleVersion = "";
    protected String ruleText = "";
    protected String ruleURL = "";
    protected String postApplicationURL = "";
    protected int installationMinRSSI;
    protected int applicationMinRSSI;
    /**
     * Starts false; activate is the only method in this class that changes it, and nothing here
     * sets it back to false.
     */
    protected boolean active;

    @Override
    public IBteResultInt getRuleID() {
        IBteResultInt ret = new BteResultInt();
        acquireAccess();
        ret.setIntValue(ruleID);
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultInt getRuleType() {
        IBteResultInt ret = new BteResultInt();
        acquireAccess();
        ret.setIntValue(ruleType);
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultString getRuleVersion() {
        IBteResultString ret = new BteResultString();
        acquireAccess();
        ret.setStringValue(ruleVersion);
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultString getRuleText() {
        IBteResultString ret = new BteResultString();
        acquireAccess();
        ret.setStringValue(ruleText);
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultString getRuleURL() {
        IBteResultString ret = new BteResultString();
        acquireAccess();
        ret.setStringValue(ruleURL);
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultString getPostApplicationURL() {
        IBteResultString ret = new BteResultString();
        acquireAccess();
        ret.setStringValue(postApplicationURL);
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultInt getInstallationMinRSSI() {
        IBteResultInt ret = new BteResultInt();
        acquireAccess();
        ret.setIntValue(installationMinRSSI);
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultInt getApplicationMinRSSI() {
        IBteResultInt ret = new BteResultInt();
        acquireAccess();
        ret.setIntValue(applicationMinRSSI);
        releaseAccess();
        return ret;
    }

    /**
     * Sets the flag under the guard, so a concurrent isActive call sees either the old value or
     * true. The returned result carries no value beyond its default state.
     */
    @Override
    public IBteResult activate() {
        IBteResult ret = new BteResult();
        acquireAccess();
        active = true;
        releaseAccess();
        return ret;
    }

    @Override
    public IBteResultBoolean isActive() {
        IBteResultBoolean ret = new BteResultBoolean();
        acquireAccess();
        ret.setBooleanValue(active);
        releaseAccess();
        return ret;
    }
}
