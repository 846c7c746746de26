/*
 * Holds one beacon's identity, location, signal thresholds, timings and revisions, with read-only
 * access. Each getter creates a new result object and copies its one field into it between
 * acquireAccess and releaseAccess. Callers get a snapshot of the value at the time of the call,
 * not a live view. Subclasses in the package fill the protected fields directly.
 */
package com.evrovia.bteapi;

class BteBeacon extends BteObject implements IBteBeacon {
	/**
	 * The string fields start empty rather than null, so comparisons on them (such as BteBeacons
	 * matching IDs) work before they are set.
	 */
	protected String	beaconID = "";
	protected String	deviceAddress = "";
	protected String	name = "";
	/**
	 * The numeric fields default to zero until they are assigned.
	 */
	protected int		dealID;
	protected double	latitude;
	protected double	longitude;
	protected String	webURL = "";
	protected int		popupUrlMinRSSI;
	protected int		popupDealMinRSSI;
	protected int		hoverMinRSSI;
	protected int		popupUrlMinNearnessTime;
	protected int		popupDealMinNearnessTime;
	protected int		postPopupUrlDelayTime;
	protected int		postPopupDealDelayTime;
	/**
	 * The two revision fields have no initializer, so they stay null until set, and their getters
	 * can return a null string value.
	 */
	protected String	firmwareRevision;
	protected String	softwareRevision;


	/**
	 * Leaves every field at its default; values are assigned later through the protected fields.
	 */
	public
	BteBeacon() {
	}

	@Override
	public
	IBteResultString
	getBeaconID() {
		// The access lock is held only while the field is read, not while the result is created or
		// returned.
		IBteResultString	result = new BteResultString();

		acquireAccess();
		result.setStringValue(beaconID);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultString
	getDeviceAddress() {
		IBteResultString	result = new BteResultString();

		acquireAccess();
		result.setStringValue(deviceAddress);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultString
	getName() {
		IBteResultString	result = new BteResultString();

		acquireAccess();
		result.setStringValue(name);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultInt
	getDealID() {
		// The int result wraps dealID, which is 0 for a beacon never assigned a deal.
		IBteResultInt	result = new BteResultInt();

		acquireAccess();
		result.setIntValue(dealID);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultDouble
	getLatitude() {
		// Latitude and longitude are 0.0 until set, which a caller cannot tell apart from a real
		// coordinate at 0.0.
		IBteResultDouble	result = new BteResultDouble();

		acquireAccess();
		result.setDoubleValue(latitude);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultDouble
	getLongitude() {
		IBteResultDouble	result = new BteResultDouble();

		acquireAccess();
		result.setDoubleValue(longitude);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultString
	getWebURL() {
		IBteResultString	result = new BteResultString();

		acquireAccess();
		result.setStringValue(webURL);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultInt
	getPopupUrlMinRSSI() {
		// The RSSI thresholds are returned exactly as stored; this class does not check their
		// range.
		IBteResultInt	result = new BteResultInt();

		acquireAccess();
		result.setIntValue(popupUrlMinRSSI);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultInt
	getPopupDealMinRSSI() {
		IBteResultInt	result = new BteResultInt();

		acquireAccess();
		result.setIntValue(popupDealMinRSSI);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultInt
	getHoverMinRSSI() {
		IBteResultInt	result = new BteResultInt();

		acquireAccess();
		result.setIntValue(hoverMinRSSI);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultInt
	getPopupUrlMinNearnessTime() {
		IBteResultInt	result = new BteResultInt();

		acquireAccess();
		result.setIntValue(popupUrlMinNearnessTime);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultInt
	getPopupDealMinNearnessTime() {
		IBteResultInt	result = new BteResultInt();

		acquireAccess();
		result.setIntValue(popupDealMinNearnessTime);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultInt
	getPostPopupUrlDelayTime() {
		IBteResultInt	result = new BteResultInt();

		acquireAccess();
		result.setIntValue(postPopupUrlDelayTime);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultInt
	getPostPopupDealDelayTime() {
		IBteResultInt	result = new BteResultInt();

		acquireAccess();
		result.setIntValue(postPopupDealDelayTime);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultString
	getFirmwareRevision() {
		IBteResultString	result = new BteResultString();

		acquireAccess();
		// The value may be null here, unlike the other string getters.
		result.setStringValue(firmwareRevision);
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultString
	getSoftwareRevision() {
		IBteResultString	result = new BteResultString();

		acquireAccess();
		result.setStringValue(softwareRevision);
		releaseAccess();

		return result;
	}
}
