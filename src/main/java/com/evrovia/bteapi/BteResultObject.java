package com.evrovia.bteapi;

/**
 *
 * Standard result object for BteApi method calls,
 * that also returns an object value.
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
 * objectValue = Result value for the method call.
 *
 */

public class BteResultObject<T> extends BteResult implements IBteResultObject<T> {

    /**
     * Null until set. The setter stores the reference as given, null included.
     */
    protected T objectValue;

    // A public method for returning the result object value.
    //
    @Override
    public T getObjectValue() {
        return this.objectValue;
    }

    // A public method for storing the result object value.
    //
    @Override
    public void setObjectValue(T objectValue) {
        this.objectValue = objectValue;
    }

}
