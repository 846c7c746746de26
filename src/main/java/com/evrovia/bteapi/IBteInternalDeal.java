package com.evrovia.bteapi;

// Internal deal APIs used by the BTE Library.
// Applications should use the IBteDeal APIs instead.
public interface IBteInternalDeal extends IBteDeal {

    // Sets the deal ID for this particular deal as maintained in your WxS system.
    void setDealID(int dealID);

    // Sets the deal name for this particular deal as maintained in your WxS system.
    void setName(String name);

    // Sets the injection rule ID for this particular deal as maintained in your WxS system.
    void setInjectionRuleID(int injectionRuleID);
}
