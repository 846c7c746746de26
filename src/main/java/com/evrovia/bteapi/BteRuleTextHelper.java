package com.evrovia.bteapi;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Parses rule text and rewrites the running totals on "R.REQ" lines. The goal tallies grow across
 * calls on one instance until clear resets them.
 */
class BteRuleTextHelper {
    private static final String tag = "BteBeaconService";

    private int timesGoalReached;
    private int timesGoalNotReached;
    private int timesCounterUpdated;

    public BteRuleTextHelper() {
        timesGoalReached = 0;
        timesGoalNotReached = 0;
        timesCounterUpdated = 0;
    }

    public int getTimesGoalReached() {
        return timesGoalReached;
    }

    public int getTimesGoalNotReached() {
        return timesGoalNotReached;
    }

    public int getTimesCounterUpdated() {
        return timesCounterUpdated;
    }

    public void clear() {
        timesGoalReached = 0;
        timesGoalNotReached = 0;
        timesCounterUpdated = 0;
    }

    private static void showSmallNotification(Context context, String text) {
        // Show a simple toast notification and write to logcat.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        Log.d(tag, text);
    }

    /**
     * Returns the rest of the first line starting with lineID, trimmed, or "" if no line does.
     * Runs of CR/LF count as one break, so blank lines are skipped. This is a prefix match, so an
     * ID that starts another ID also matches that longer one.
     */
    public static String extractLineFromRuleText(String ruleText, String lineID) {
        // Extract the data from the rule text lines.
        String[] ruleLines = ruleText.split("[\r\n]+");
        for (int i = 0; i < ruleLines.length; i++) {
            String ruleLine = ruleLines[i].trim();
            if (ruleLine.startsWith(lineID)) {
                return ruleLine.substring(lineID.length()).trim();
            }
        }
        return "";
    }

    /**
     * Tokens are split on single spaces, so a double space yields an empty token. An index past
     * the end gives "".
     */
    public static String extractStringFromRuleText(String ruleText, String lineID, int startAt) {
        // Get a string value from a rule text line.
        // The first argument that follows the ID is 0.
        // If startAt is negative, give the entire line.
        String ruleLine = extractLineFromRuleText(ruleText, lineID);
        if (startAt < 0) {
            return ruleLine;
        } else {
            String[] data = ruleLine.split(" ");
            if (startAt < data.length) {
                return data[startAt];
            } else {
                return "";
            }
        }
    }

    /**
     * A missing line or an index past the end gives 0. startAt must not be negative. A token that
     * is not a number throws NumberFormatException.
     */
    public static int extractIntFromRuleText(String ruleText, String lineID, int startAt) {
        // Get an integer value from a rule text line.
        // The first argument that follows the ID is 0.
        String ruleLine = extractLineFromRuleText(ruleText, lineID);
        if (! ruleLine.isEmpty()) {
            String[] data = ruleLine.split(" ");
            if (startAt < data.length) {
                return Integer.parseInt(data[startAt]);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Line form: "R.REQ <required> <code>... [<total>]". Returns the whole text joined with CRLF
     * if any line was rewritten, else "". The counters above change only on lines where a code
     * matched.
     */
    public String updateClubCounters(String ruleText, String mfgAndUpc, int numToAdd, IBteNotificationReceiver delegate, String name, Context context) {
        // Optionally return a modified rule text if update is found.
        boolean needToUpdate = false;
        String[] ruleLines = ruleText.split("[\r\n]+");
        for (int ix = 0; ix < ruleLines.length; ix++) {
            String[] data = ruleLines[ix].split(" ");
            if (data.length >= 3) {
                if (data[0].contentEquals("R.REQ")) {
                    // Have a REQ line, process it.
                    int totalDataCnt = data.length - 1;
                    boolean didNotExceed = false;
                    int required = 0;
                    int amt = 0;
                    // The last token counts as the total only if it is shorter than ten characters
                    // and is not "*". Otherwise the line has no total yet: the last token is
                    // scanned as a code and a total is appended when the line is rebuilt.
                    if ((data[totalDataCnt].length() < 10) && (! data[totalDataCnt].contentEquals("*"))) {
                        // Have a current total, save it.
                        amt = Integer.parseInt(data[totalDataCnt]);
                    } else {
                        // No total yet.
                        totalDataCnt += 1;
                        // A line without a total is always rewritten with one appended, even when
                        // no code matches.
                        didNotExceed = true;
                    }
                    boolean seenMatch = false;
                    // The required count must be non-zero, because a match divides by it below.
                    required = Integer.parseInt(data[1]);
                    for (int iy = 2; iy < totalDataCnt; iy++) {
                        String testMfgUpc = data[iy];
                        if (testMfgUpc.contentEquals(mfgAndUpc)) {
                            // Have a match, update the accumulated amount.
                            didNotExceed = true;
                            seenMatch = true;
                            // Adds once per matching token, so a code listed twice counts twice.
                            amt += numToAdd;
                        }
                    }
                    if (seenMatch) {
                        timesCounterUpdated += 1;
                        if (amt >= required) {
                            // Exceeded expected required, remove excess.
                            timesGoalReached += amt / required;
                            amt %= required;
                        } else {
                            timesGoalNotReached += 1;
                        }
                    }
                    if (didNotExceed) {
                        data[1] = Integer.toString(required);
                        // Can safely set the new amount.
                        String newLine = data[0];
                        for (int iy = 1; iy < totalDataCnt; iy++) {
                            newLine += " " + data[iy];
                        }
                        newLine += " " + Integer.toString(amt);
                        ruleLines[ix] = newLine;
                        needToUpdate = true;
                        if (delegate != null) {
                            // Notify the application via a delegate.
                            IBteNotificationReceiver.NrReturnValue returnVal = delegate.onUpdateClubDeal(name, required, amt);
                            // context may be null only when delegate is null too, as in
                            // copyClubCounters, so no toast is attempted then.
                            if (returnVal == IBteNotificationReceiver.NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE) {
                                // Try to display a small toast notification.
                                // We may or may not be in a UI context.
                                if (amt == 0) {
                                    showSmallNotification(context, name + ": " + Integer.toString(required) + " of " + Integer.toString(required));
                                } else {
                                    showSmallNotification(context, name + ": " + Integer.toString(amt) + " of " + Integer.toString(required));
                                }
                            }
                        }
                    }
                }
            }
        }
        String newRuleText = "";
        if (needToUpdate) {
            for (int ix = 0; ix < ruleLines.length; ix++) {
                if (ix > 0) {
                    newRuleText += "\r\n";
                }
                newRuleText += ruleLines[ix];
            }
        }
        return newRuleText;
    }

    /**
     * Calls updateClubCounters on this instance, so copying also moves the goal tallies.
     */
    public String copyClubCounters(String oldRuleText, String newRuleText, Context context) {
        // Look for accumulated amounts in oldRuleText.
        // If found, transfer to newRuleText.
        // Returns the modified newRuleText or an empty string.
        String testRuleText = newRuleText;
        boolean haveCopied = false;
        String[] oldRuleLines = oldRuleText.split("[\r\n]+");
        for (int ix = 0; ix < oldRuleLines.length; ix++) {
            String[] data = oldRuleLines[ix].split(" ");
            if (data.length >= 3) {
                if (data[0].contentEquals("R.REQ")) {
                    // Data contains a REQ line.
                    int totalDataCnt = data.length - 1;
                    int amt = 0;
                    if ((data[totalDataCnt].length() >= 10)  || data[totalDataCnt].contentEquals("*")) {
                        // No total yet.
                        totalDataCnt += 1;
                    } else {
                        // Have a current total, save it.
                        amt = Integer.parseInt(data[totalDataCnt]);
                    }
                    for (int iy = 2; iy < totalDataCnt; iy++) {
                        String mfgUpcToCopy = data[iy];
                        // With a null delegate there is no callback and no toast, so a null
                        // context is never used.
                        // A line without a total is rewritten even when no code matches, so only
                        // a counted match shows that the code was found.
                        int updatedBefore = timesCounterUpdated;
                        String copiedRuleText = updateClubCounters(testRuleText, mfgUpcToCopy, amt, null, "", null);
                        if (timesCounterUpdated > updatedBefore) {
                            // Copied OK.
                            testRuleText = copiedRuleText;
                            haveCopied = true;
                            // Stops at the first code that matched, so each old line's total is
                            // added at most once.
                            break;
                        }
                    }
                }
            }
        }
        if (! haveCopied) {
            // Nothing copied.
            testRuleText = "";
        }
        return testRuleText;
    }
}
