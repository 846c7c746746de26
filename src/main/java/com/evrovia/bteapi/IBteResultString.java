/*
 * Adds a String value to the status carried by IBteResult.
 */
package com.evrovia.bteapi;

public interface IBteResultString extends IBteResult {
    String getStringValue();
    void setStringValue(String valString);
}
