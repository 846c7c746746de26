/*
 * Keeps a list of injection rules in memory and mirrors it to an SQLite table. The list is the
 * inherited `rules`, and each access to it is wrapped in acquireAccess/releaseAccess. Lookup by
 * index or rule ID, and removal, walk that list under the lock. addRule returns the existing rule
 * for an ID or creates a new one through the internal library. loadInjectionRules turns each table
 * row into a rule, reusing one already in memory. saveInjectionRules wipes the table and rewrites
 * every rule in one transaction. The table must have been created with createInjectionRulesTable
 * before loading or saving.
 */
package com.evrovia.bteapi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

class BteInternalInjectionRules extends BteInjectionRules
        implements IBteInternalInjectionRules
{

    /**
     * Returns the rule that already carries ruleID, so repeated calls with the same ID add no
     * duplicate. Otherwise it asks the internal library for a new rule bound to this object's
     * monitor, stamps the ID on it and appends it. Returns null when the library lookup fails or
     * creation yields null, and the list is then unchanged.
     */
    @Override
    public IBteInternalInjectionRule addRule (int ruleID)
    {
        IBteInternalInjectionRule     r = null;
        IBteResultObject<IBteInjectionRule>  rruleobj;

        acquireAccess();

        rruleobj = getRuleByID(ruleID);
        if (rruleobj.isSuccess())
        {
            r = (IBteInternalInjectionRule)rruleobj.getObjectValue();
        }
        else
        {
            IBteResultObject<IBteInternalLibrary>     robj;

            robj = BteLibrary.getInstance().getInternalLibrary();
            if (robj.isSuccess())
            {
                IBteInternalLibrary iil = robj.getObjectValue();

                r = iil.createInjectionRule(monitor);
                if (r != null)
                {
                    r.setRuleID(ruleID);
                    rules.add(r);
                }
            }
        }

        releaseAccess();

        return r;
    }

    /**
     * Checks index against the current list size under the lock. An out-of-range value, including
     * a negative one, gives BTE_RESULT_INVALID_INDEX with no object set.
     */
    @Override
    public IBteResultObject<IBteInternalInjectionRule> getInternalRuleByIndex (
            int index)
    {
        IBteResultObject<IBteInternalInjectionRule> robj;

        robj = new BteResultObject<>();

        acquireAccess();

        if ((index >= 0) && (index < rules.size()))
            robj.setObjectValue(rules.get(index));
        else
            robj.setCode(IBteResult.BTE_RESULT_INVALID_INDEX);

        releaseAccess();

        return robj;
    }

    /**
     * Linear search that returns the first match. A rule whose getRuleID reports failure cannot
     * match and is skipped.
     */
    @Override
    public IBteResultObject<IBteInternalInjectionRule> getInternalRuleByID (
            int ruleID)
    {
        IBteResultObject<IBteInternalInjectionRule> robj;

        robj = new BteResultObject<>();

        acquireAccess();

        for (IBteInternalInjectionRule iir : rules)
        {
            IBteResultInt    ridobj = iir.getRuleID();

            if (ridobj.isSuccess())
            {
                if (ridobj.getIntValue() == ruleID)
                {
                    robj.setObjectValue(iir);
                    // Access is released on this early-return path as well as after the loop, so
                    // each exit leaves the lock balanced.
                    releaseAccess();
                    return robj;
                }
            }
        }

        releaseAccess();

        robj.setCode(IBteResult.BTE_RESULT_NOT_FOUND);
        return robj;
    }

    /**
     * Removes the first rule whose ID reads successfully and equals ruleID. If none does, the
     * result carries BTE_RESULT_NOT_FOUND and the list is unchanged.
     */
    @Override
    public IBteResult removeRule (int ruleID)
    {
        IBteResult r;

        r = new BteResult();

        acquireAccess();

        for (IBteInternalInjectionRule iir : rules)
        {
            IBteResultInt   ridobj = iir.getRuleID();

            if (ridobj.isSuccess())
            {
                if (ridobj.getIntValue() == ruleID)
                {
                    // Returning right after removing from the list being iterated keeps the
                    // for-each loop from advancing over a modified list, which would throw
                    // ConcurrentModificationException.
                    rules.remove(iir);
                    releaseAccess();
                    return r;
                }
            }
        }

        releaseAccess();

        r.setCode(IBteResult.BTE_RESULT_NOT_FOUND);
        return r;
    }



    /**
     * The monitor is handed to every rule that addRule creates.
     */
    public BteInternalInjectionRules(IBteClassMonitor monitor)
    {
        this.monitor = monitor;
    }



    @Override
    public void createInjectionRulesTable (SQLiteDatabase db)
    {
        String  sql;

        // Column order here must match the COL_IDX constants, because loadInjectionRules reads
        // with SELECT * by fixed position. For example, rule_type is the second column, read at
        // index 1.
        sql = "CREATE TABLE " + TABLE_INJECTION_RULES + "(" +
                COL_NAME_INJECTION_RULE_ID + " INTEGER PRIMARY KEY," +
                COL_NAME_RULE_TYPE + " INTEGER," +
                COL_NAME_RULE_VERSION + " TEXT," +
                COL_NAME_RULE_TEXT + " TEXT," +
                COL_NAME_RULE_URL + " TEXT," +
                COL_NAME_POST_APPLICATION_URL + " TEXT," +
                COL_NAME_ACTIVE + " INTEGER," +
                COL_NAME_INSTALLATION_MIN_RSSI + " INTEGER," +
                COL_NAME_APPLICATION_MIN_RSSI + " INTEGER)";

        db.execSQL(sql);
    }

    @Override
    public void dropInjectionRulesTable (SQLiteDatabase db)
    {
        String  sql;

        // IF EXISTS lets this run before the table has ever been created.
        sql = "DROP TABLE IF EXISTS " + TABLE_INJECTION_RULES;

        db.execSQL(sql);
    }



    @Override
    public void loadInjectionRules (SQLiteDatabase db)
    {
        String      sql;
        Cursor      cursor;

        sql = "SELECT * FROM " + TABLE_INJECTION_RULES;
        cursor = db.rawQuery(sql, null);

        // An empty table returns before the lock is taken, closing the cursor first.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        acquireAccess();

        do
        {
            int             ruleid = cursor.getInt(COL_IDX_INJECTION_RULE_ID);
            int             ruletype = cursor.getInt(COL_IDX_RULE_TYPE);
            String          ruleversion = cursor.getString(COL_IDX_RULE_VERSION);
            String          ruletext = cursor.getString(COL_IDX_RULE_TEXT);
            String          ruleurl = cursor.getString(COL_IDX_RULE_URL);
            String          postappurl = cursor.getString(COL_IDX_POST_APPLICATION_URL);
            // Any nonzero stored integer counts as active.
            boolean         active = (cursor.getInt(COL_IDX_ACTIVE) != 0);
            int             instminrssi = cursor.getInt(COL_IDX_INSTALLATION_MIN_RSSI);
            int             appminrssi = cursor.getInt(COL_IDX_APPLICATION_MIN_RSSI);
            IBteResultObject<IBteInternalInjectionRule>     robj;
            IBteInternalInjectionRule                       r;

            // A row whose ID already matches a rule in memory only affects that rule's activation.
            // Its stored type, version, text, URLs and RSSI values are not copied over.
            robj = getInternalRuleByID(ruleid);
            if (robj.isSuccess())
            {
                r = robj.getObjectValue();
            }
            else
            {
                r = addRule(ruleid);
                // continue inside a do-while jumps to the moveToNext condition. A row whose rule
                // could not be created is therefore skipped without logging, and loading goes on
                // with the next row.
                if (r == null)
                    continue;

                r.setRuleType(ruletype);
                r.setRuleVersion(ruleversion);
                r.setRuleText(ruletext);
                r.setRuleURL(ruleurl);
                r.setPostApplicationURL(postappurl);
                r.setInstallationMinRSSI(instminrssi);
                r.setApplicationMinRSSI(appminrssi);
            }

            // An inactive row triggers no deactivation, so a rule already active in memory stays
            // active.
            if (active)
                r.activate();

            Log.d(tag, "Loaded rule " + Integer.toString(ruleid) + " from DB.");
        } while (cursor.moveToNext());

        releaseAccess();
        cursor.close();
    }

    @Override
    public void saveInjectionRules (SQLiteDatabase db)
    {
        // Cleared when any rule fails to yield its values, which leaves the transaction unmarked.
        boolean     successful = true;

        acquireAccess();

        db.beginTransaction();
        // Deleting every row first means the table ends up holding exactly the rules written
        // below. Because this runs inside the transaction, an unmarked transaction rolls the
        // delete back along with any inserts, and the previous contents remain.
        db.delete(TABLE_INJECTION_RULES, null, null);

        for (IBteInternalInjectionRule r : rules)
        {
            IBteResultInt       ruleid = r.getRuleID();
            IBteResultInt       ruletype = r.getRuleType();
            IBteResultString    ruleversion = r.getRuleVersion();
            IBteResultString    ruletext = r.getRuleText();
            IBteResultString    ruleurl = r.getRuleURL();
            IBteResultString    postappurl = r.getPostApplicationURL();
            IBteResultBoolean   active = r.isActive();
            IBteResultInt       instminrssi = r.getInstallationMinRSSI();
            IBteResultInt       appminrssi = r.getApplicationMinRSSI();
            boolean             activebool = active.getBooleanValue();

            // Installed rules are stored as inactive, except club rules
            if (r.isInstalled())
            {
                if (ruletype.getIntValue() != IBteInjectionRule.RULE_TYPE_CLUB)
                    activebool = false;
            }

            // All nine reads must succeed before a row is written. A single failure stops the loop
            // instead of skipping that rule.
            if (ruleid.isSuccess() && ruleversion.isSuccess() &&
                ruletext.isSuccess() && ruleurl.isSuccess() && active.isSuccess() &&
                instminrssi.isSuccess() && appminrssi.isSuccess() && ruletype.isSuccess() &&
                postappurl.isSuccess())
            {
                ContentValues values = new ContentValues();

                values.put(COL_NAME_INJECTION_RULE_ID, ruleid.getIntValue());
                values.put(COL_NAME_RULE_TYPE, ruletype.getIntValue());
                values.put(COL_NAME_RULE_VERSION, ruleversion.getStringValue());
                values.put(COL_NAME_RULE_TEXT, ruletext.getStringValue());
                values.put(COL_NAME_RULE_URL, ruleurl.getStringValue());
                values.put(COL_NAME_POST_APPLICATION_URL, postappurl.getStringValue());
                values.put(COL_NAME_ACTIVE, activebool);
                values.put(COL_NAME_INSTALLATION_MIN_RSSI, instminrssi.getIntValue());
                values.put(COL_NAME_APPLICATION_MIN_RSSI, appminrssi.getIntValue());
                db.insert(TABLE_INJECTION_RULES, null, values);

                Log.d(tag, "Saved rule " + Integer.toString(ruleid.getIntValue()) + " to DB.");
            }
            else
            {
                successful = false;
                break;
            }
        }

        // The transaction commits only if every rule was written. Otherwise endTransaction rolls
        // everything back.
        if (successful)
            db.setTransactionSuccessful();

        db.endTransaction();

        releaseAccess();
    }



    /**
     * Table and column names shared by create, drop, load and save.
     */
    private final String    TABLE_INJECTION_RULES = "injection_rules";
    private final String    COL_NAME_INJECTION_RULE_ID = "injection_rule_id";
    private final String    COL_NAME_RULE_TYPE = "rule_type";
    private final String    COL_NAME_RULE_VERSION = "rule_version";
    private final String    COL_NAME_RULE_TEXT = "rule_text";
    private final String    COL_NAME_RULE_URL = "rule_url";
    private final String    COL_NAME_POST_APPLICATION_URL = "post_application_url";
    private final String    COL_NAME_ACTIVE = "active";
    private final String    COL_NAME_INSTALLATION_MIN_RSSI = "installation_min_rssi";
    private final String    COL_NAME_APPLICATION_MIN_RSSI = "application_min_rssi";
    /**
     * Zero-based positions of the columns, in CREATE TABLE order, used for cursor reads.
     */
    private final int       COL_IDX_INJECTION_RULE_ID = 0;
    private final int       COL_IDX_RULE_TYPE = 1;
    private final int       COL_IDX_RULE_VERSION = 2;
    private final int       COL_IDX_RULE_TEXT = 3;
    private final int       COL_IDX_RULE_URL = 4;
    private final int       COL_IDX_POST_APPLICATION_URL = 5;
    private final int       COL_IDX_ACTIVE = 6;
    private final int       COL_IDX_INSTALLATION_MIN_RSSI = 7;
    private final int       COL_IDX_APPLICATION_MIN_RSSI = 8;

    private final String    tag = "BteApi";

    /**
     * Monitor passed to the internal library when creating each rule, set by the constructor.
     */
    IBteClassMonitor   monitor;
}
