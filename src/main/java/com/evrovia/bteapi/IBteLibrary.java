package com.evrovia.bteapi;

// Public interface to APIs that the application can use.
public interface IBteLibrary {

    // Opens the BTE Library given credentials and your server URL.
    IBteResult open(String clientID, String clientSecret, String serverURL, String userName, String password);

    // Returns the IBteOptions object of the library.
    IBteResultObject<IBteOptions> getOptions();

    // Returns the in-process collection of beacons the library knows about.
    IBteResultObject<IBteBeacons> getBeacons();

    // Returns the in-process collection of deals the library knows about.
    IBteResultObject<IBteDeals> getDeals();

    // Returns the in-process collection of rules the library knows about.
    IBteResultObject<IBteInjectionRules> getRules();

    // Returns true if the library has been opened and can be used.
    IBteResultBoolean isOpen();

    // Returns a string for the version of the BTE API.
    IBteResultString getVersion();

    // Returns the internal library interface.
    IBteResultObject<IBteInternalLibrary> getInternalLibrary();

    // Returns true if it is OK to create additional objects, given a class monitor and a name.
    boolean isCreationAllowed(IBteClassMonitor libraryMonitor, String libraryName);

    // Closes the library.
    IBteResult close();
}
