package com.evrovia.bteapi;

import android.database.sqlite.SQLiteDatabase;

// Internal injection rule collection APIs used by the BTE Library.
// Applications should use the IBteInjectionRules APIs instead.
public interface IBteInternalInjectionRules extends IBteInjectionRules {

    // Adds an injection rule to the internal collection and returns it.
    IBteInternalInjectionRule addRule(int ruleID);

    /**
     * Removes by the WxS rule ID that addRule() takes. A failure is reported through the result
     * code.
     */
    IBteResult removeRule(int ruleID);

    /**
     * Internal-typed version of getRuleByIndex(). It exposes the setters and the per-device
     * installation tracking.
     */
    IBteResultObject<IBteInternalInjectionRule> getInternalRuleByIndex(int index);

    /**
     * Internal-typed version of getRuleByID().
     */
    IBteResultObject<IBteInternalInjectionRule> getInternalRuleByID(int ruleID);

    // Reads the set of injection rules from the database.
    void loadInjectionRules(SQLiteDatabase database);

    // Writes the set of injection rules to the database.
    void saveInjectionRules(SQLiteDatabase database);

    // Creates the SQLite table for storing injection rules.
    void createInjectionRulesTable(SQLiteDatabase database);

    // Drops the SQLite table for storing injection rules.
    void dropInjectionRulesTable(SQLiteDatabase database);
}
