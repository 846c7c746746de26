package com.evrovia.bteapi;

// An object of this type is required for creation of an object of a number of API types.
public interface IBteClassMonitor {

    // Returns the current authKey to allow object creation.
    long getAuthKey();
}
