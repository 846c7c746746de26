/*
 * Extends BteResult with one int field behind the getter and setter that IBteResultInt declares,
 * so a caller reads getIntValue() alongside the result code.
 */
package com.evrovia.bteapi;

/**
 *
 *
 * Standard result object for BteApi method calls,
 * that also returns an int value.
 * Default results define the following data:
 *
 * code = Available standard result codes include:
 *          INVALID_PARAMETER (0x80000001)
 *          ALREADY_OPEN (0x80000002)
 *          NOT_OPEN (0x80000003)
 *          NOT_AUTHORIZED (0x80000004)
 *          INVALID_INDEX (0x80000005)
 *          NOT_FOUND (0x80000006)
 *          ALREADY_ACTIVE (0x80000007)
 *          CANT_CREATE (0x80000008)
 *          SUCCESS (0)
 *
 * name        = Nickname for the results allowing easy recognition.
 *                  Default names are defined for the standard result codes.
 *
 * description = Longer explanation for the results.
 *                  Optional but highly suggested.
 *
 * details     = More technical details associated with the results,
 *                  including the contents of a generated exception.
 *                  Optional.
 *
 * intValue    = Result value for the method call.
 *
 */

public class BteResultInt extends BteResult implements IBteResultInt {

    /**
     * Holds 0 until setIntValue is called; protected, so subclasses can also set it directly.
     */
    protected int intValue;

    // A public method for returning the result int value.
    //
    @Override
    public int getIntValue() {
        return this.intValue;
    }

    // A public method for storing the result int value.
    //
    @Override
    public void setIntValue(int intValue) {
        // Stores any int as given, negative values included, with no check against the result
        // code.
        this.intValue = intValue;
    }

}
