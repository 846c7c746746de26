/*
 * Adds a value read by getLongValue to IBteResult's status fields.
 */
package com.evrovia.bteapi;

public interface IBteResultLong extends IBteResult {
    int getLongValue();
    void setLongValue(int value);
}
