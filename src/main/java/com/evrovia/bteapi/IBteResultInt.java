/*
 * Adds an int value to the status carried by IBteResult.
 */
package com.evrovia.bteapi;

public interface IBteResultInt extends IBteResult {
    int getIntValue();
    void setIntValue(int value);
}
