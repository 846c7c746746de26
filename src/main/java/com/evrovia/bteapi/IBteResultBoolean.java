/*
 * Adds a boolean value to the status carried by IBteResult.
 */
package com.evrovia.bteapi;

public interface IBteResultBoolean extends IBteResult {
    boolean getBooleanValue();
    void setBooleanValue(boolean value);
}
