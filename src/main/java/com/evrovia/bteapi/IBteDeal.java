package com.evrovia.bteapi;

/**
 * Every value comes back inside a result object, so check its code before use.
 */
public interface IBteDeal {

    // Returns the ID of the deal as maintained in the WxS.
    IBteResultInt getDealID();

    // Returns the name of the deal.
    IBteResultString getName();

    // Returns the ID of the injection rule that governs the interaction with this deal.
    IBteResultInt getInjectionRuleID();
}
