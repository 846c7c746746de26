/*
 * Adds a value of generic type T to IBteResult's status.
 */
package com.evrovia.bteapi;

public interface IBteResultObject<T> extends IBteResult {
    T getObjectValue();
    void setObjectValue(T instance);
}
