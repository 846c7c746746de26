package com.evrovia.bteapi;

/**
 *
 * Standard result object for BteApi method calls,
 * that also returns a double value.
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
 * doubleValue = Result value for the method call.
 *
 */

public class BteResultDouble extends BteResult implements IBteResultDouble {

    /**
     * 0.0 until set. A new result also has code 0 and so reads as success.
     */
    protected double doubleValue;

    // A public method for returning the result double value.
    //
    @Override
    public double getDoubleValue() {
        return this.doubleValue;
    }

    // A public method for storing the result double value.
    //
    @Override
    public void setDoubleValue(double doubleValue) {
        this.doubleValue = doubleValue;
    }

}
