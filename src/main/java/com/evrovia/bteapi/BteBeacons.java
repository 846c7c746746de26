/*
 * Keeps a list of internal beacons and answers queries against it: a total count, a count filtered
 * by device type and recent activity, and lookups by index, ID and device address. Each query
 * holds the access lock while it walks the list and reports a miss through a result code, not by
 * throwing. The class also starts and stops the library's beacon service through an explicit
 * intent aimed at this app's own package.
 */
package com.evrovia.bteapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;

class BteBeacons extends BteObject implements IBteBeacons {
	/**
	 * The list order defines the index used by getBeaconByIndex.
	 */
	protected ArrayList<IBteInternalBeacon> beacons = new ArrayList<IBteInternalBeacon>();


	public
	BteBeacons() {
	}

	@Override
	public
	IBteResultInt
	getCount() {
		IBteResultInt 	result = new BteResultInt();

		acquireAccess();
		result.setIntValue(beacons.size());
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultInt
	getCountByDeviceType(int deviceType, boolean configuredRecently, boolean detectedRecently) {
		// The lock is held for the whole walk; the result is built after it is released.
		acquireAccess();

		Iterator<IBteInternalBeacon>	iterator = beacons.iterator();
		int								count = 0;
		while (iterator.hasNext()) {
			IBteInternalBeacon	beacon = iterator.next();
			int					deviceTypeAttribute = beacon.getDeviceType();
			// A device type of 0 matches every beacon
			if ((deviceTypeAttribute == deviceType) || (deviceType == IBteInternalBeacon.DEVICE_TYPE_NONE)) {
				boolean configured = beacon.wasConfiguredRecently();
				boolean detected = beacon.wasDetectedRecently();
				// A flag set to true requires that property, while false ignores it; for example,
				// configuredRecently=true with detectedRecently=false counts beacons configured
				// recently, whether or not they were detected.
				if ((configured || !configuredRecently) && (detected || !detectedRecently)) {
					count++;
				}
			}
		}

		releaseAccess();

		IBteResultInt 	result = new BteResultInt();
		result.setIntValue(count);

		return result;
	}

	@Override
	public
	IBteResultObject<IBteBeacon>
	getBeaconByIndex(int index) {
		IBteResultObject<IBteBeacon>	result = new BteResultObject<IBteBeacon>();

		acquireAccess();

		// For example, with 3 beacons, indexes 0 to 2 succeed, and -1 or 3 give
		// BTE_RESULT_INVALID_INDEX with no object set.
		if((index >= 0) && (index < beacons.size())) {
			result.setObjectValue(beacons.get(index));
		}
		else {
			result.setCode(IBteResult.BTE_RESULT_INVALID_INDEX);
		}
		
		releaseAccess();

		return result;
	}

	@Override
	public
	IBteResultObject<IBteBeacon>
	getBeaconByID(String beaconID) {
		// Only the query has its colons removed, so "AA:BB" finds a stored "AABB". A null ID
		// throws NullPointerException before the lock is taken.
		String								bid = beaconID.replace(":", "");
		IBteResultObject<IBteBeacon>	result = new BteResultObject<IBteBeacon>();

		acquireAccess();

		Iterator<IBteInternalBeacon>	iterator = beacons.iterator();
		while (iterator.hasNext()) {
			IBteInternalBeacon		beacon = iterator.next();
			IBteResultString		beaconIDResult = beacon.getBeaconID();
			// A beacon whose ID read fails is skipped, and with duplicate IDs the first in list
			// order wins.
			if ((!beaconIDResult.isSuccess()) || (!beaconIDResult.getStringValue().contentEquals(bid))) {
				continue;
			}
			result.setObjectValue(beacon);
			// This early return skips the release at the end, so the lock must be released here as
			// well.
			releaseAccess();
			return result;
		}

		releaseAccess();

		result.setCode(IBteResult.BTE_RESULT_NOT_FOUND);

		return result;
	}

	@Override
	public
	IBteResultObject<IBteBeacon>
	getBeaconByAddress(String deviceAddress) {
		// Address matching follows the same rules as ID matching: colons are removed from the
		// query only, and the first match wins.
		String								address = deviceAddress.replace(":", "");
		IBteResultObject<IBteBeacon>	result = new BteResultObject<IBteBeacon>();

		acquireAccess();

		Iterator<IBteInternalBeacon>	iterator = beacons.iterator();
		while (iterator.hasNext()) {
			IBteInternalBeacon		beacon = iterator.next();
			IBteResultString		addressResult = beacon.getDeviceAddress();
			if ((!addressResult.isSuccess()) || (!addressResult.getStringValue().contentEquals(address))) {
				continue;
			}
			result.setObjectValue(beacon);
			releaseAccess();
			return result;
		}

		releaseAccess();

		result.setCode(IBteResult.BTE_RESULT_NOT_FOUND);

		return result;
	}

	// Get intent to use for service
	private Intent getServiceIntent(Context context) {
		// This intent targets the library's beacon service
		Intent intent = new Intent(context, BteBeaconService.class);
		intent.setPackage(context.getPackageName());
		ComponentName cn = new ComponentName(
			context.getPackageName(),
			BteBeaconService.class.getName()
		);
		// The component names the library's service in the app's own package, whose manifest
		// declares it, so start and stop target this named component.
		intent.setComponent(cn);
		return intent;
	}

	@Override
	public
	IBteResult
	startService(Context context) {
		IBteResult result = new BteResult();

		// Get intent
		Intent intent = getServiceIntent(context);

		// Start (continue) service
		if (context.startService(intent) == null) {
			// startService returns null when the component cannot be found; otherwise the result
			// keeps its default code.
			result.setCode(IBteResult.BTE_RESULT_FAILURE);
		}

		return result;
	}

	@Override
	public
	IBteResult
	stopService(Context context) {
		IBteResult result = new BteResult();

		// Get intent
		Intent intent = getServiceIntent(context);

		// Stop service
		if (!context.stopService(intent)) {
			result.setCode(IBteResult.BTE_RESULT_FAILURE);
		}

		return result;
	}
}
