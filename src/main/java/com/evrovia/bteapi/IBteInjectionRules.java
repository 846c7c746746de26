package com.evrovia.bteapi;

// A collection of injection rules known to the BTE Library.
public interface IBteInjectionRules {

    // Returns the injection rule count, or 0 if there are no injection rules.
    IBteResultInt getCount();

    // Given a zero-based index, returns an IBteResultObject providing an IBteInjectionRule.
    // If there is a problem, there will be an error code in the result object
    // as to why getting the requested injection rule did not succeed.
    IBteResultObject<IBteInjectionRule> getRuleByIndex(int index);

    // Given a WxS rule ID, returns an IBteResultObject providing an IBteInjectionRule.
    // If there is a problem, there will be an error code in the result object
    // as to why getting the requested injection rule did not succeed.
    IBteResultObject<IBteInjectionRule> getRuleByID(int ruleID);
}
