/*
 * Wraps a BteBeaconService so a client bound in the same process can get the instance directly.
 */
package com.evrovia.bteapi;

import android.os.Binder;

public class BteBeaconServiceBinder extends Binder {
	private BteBeaconService beaconService = null;

	public BteBeaconServiceBinder(BteBeaconService service) {
		super();
		beaconService = service;
	}


	public BteBeaconService getService() {
		return beaconService;
	}
}
