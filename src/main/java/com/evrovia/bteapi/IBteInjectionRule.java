package com.evrovia.bteapi;

/**
 * A deal refers to its rule through getInjectionRuleID(). Each rule has separate RSSI thresholds
 * for installation and for application.
 */
public interface IBteInjectionRule {
    // Possible values returned by getRuleType().
    public static final int RULE_TYPE_UNKNOWN = 0;
    /**
     * getRuleType() returns one of the values 1 to 3. If the type is not one of these, it returns
     * 0.
     */
    public static final int RULE_TYPE_INSTANT = 1;
    public static final int RULE_TYPE_BASKET = 2;
    public static final int RULE_TYPE_CLUB = 3;

    // Returns the ID of the injection rule as maintained in the WxS.
    IBteResultInt getRuleID();

    // Returns the type of injection rule as maintained in the WxS.
    IBteResultInt getRuleType();

    // Returns the URL of the rule.
    IBteResultString getRuleURL();

    // Returns the text of the rule.
    IBteResultString getRuleText();

    // Returns the version of the rule.
    IBteResultString getRuleVersion();

    // Returns the minimum RSSI that must be seen before the rule is installed.
    IBteResultInt getInstallationMinRSSI();

    // Activates this rule.
    IBteResult activate();

    // Returns true if the rule is active.
    IBteResultBoolean isActive();

    // Returns the minimum RSSI value for when the application of the rule may begin.
    IBteResultInt getApplicationMinRSSI();

    // Returns the URL for where to report the results of the application of the rule.
    IBteResultString getPostApplicationURL();
}
