/*
 * Adds a double value to the status carried by IBteResult.
 */
package com.evrovia.bteapi;

public interface IBteResultDouble extends IBteResult {
    double getDoubleValue();
    void setDoubleValue(double value);
}
