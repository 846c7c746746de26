package com.evrovia.bte;

import com.evrovia.bteapi.BteBeaconService;

/**
 * The app's own beacon service, as MainActivity binds and starts it.
 */
public class LocalBeaconService extends BteBeaconService {
}
