/*
 * Keeps the list of known beacons, finding, adding and removing entries by beacon ID or by device
 * address, and saves and restores them through an SQLite table. Lookups strip colons from the
 * query and compare exactly. The add methods return an entry already found under either key and
 * otherwise ask the library to create one bound to the monitor. Code that touches the inherited
 * beacons list brackets that work with acquireAccess and releaseAccess, releasing on every return
 * path. loadBeacons merges stored rows into entries already in memory, while saveBeacons rewrites
 * the whole table; configuration times are stored as wall-clock milliseconds but kept in memory on
 * the elapsedRealtime clock.
 */
package com.evrovia.bteapi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class BteInternalBeacons extends BteBeacons implements IBteInternalBeacons
{
	/**
	 * Handed to each beacon that the add methods create through the library.
	 */
	IBteClassMonitor monitor = null;
	
	public BteInternalBeacons(IBteClassMonitor monitor)
	{
		super();
		
		this.monitor = monitor;
	}
	
	/**
	 * Returns the entry whose ID matches beaconID, or failing that the one whose address equals
	 * the same string, so a value first seen as an address is not added twice. Only when both
	 * lookups fail is a beacon created through the library. The result is null when the library
	 * result fails or createBeacon returns null, and then nothing is added.
	 */
	public IBteInternalBeacon addBeaconByID(String beaconID, int deviceType)
	{
		IBteInternalBeacon beacon = null;
		
		// Taken before the lookups and released exactly once, in whichever branch ends the call.
		acquireAccess();
		
		IBteResultObject<IBteBeacon> result = this.getBeaconByID(beaconID);
		if(result.isSuccess() == true)
		{
			beacon = (IBteInternalBeacon)result.getObjectValue();
			releaseAccess();
		}
		else
		{
			result = this.getBeaconByAddress(beaconID);
			if(result.isSuccess() == true)
			{
				beacon = (IBteInternalBeacon)result.getObjectValue();
				releaseAccess();
			}
			else
			{
				IBteResultObject<IBteInternalLibrary> libraryResult =
						BteLibrary.getInstance().getInternalLibrary();
				if(libraryResult.isSuccess() == true)
				{
			    	IBteInternalLibrary library = libraryResult.getObjectValue();
			    	
					beacon = library.createBeacon(monitor, deviceType);
					if(beacon != null)
					{
						beacon.setBeaconID(beaconID);
		    			
		    			beacons.add(beacon);					
					}
				}
				
				releaseAccess();
			}
		}
		
		return beacon;
	}
	
	/**
	 * Mirrors addBeaconByID with the keys swapped: address lookup first, then the same string as
	 * an ID, and a new beacon gets only its device address set.
	 */
	public IBteInternalBeacon addBeaconByAddress(String deviceAddress, int deviceType)
	{
		IBteInternalBeacon beacon = null;
		
		acquireAccess();
		
		IBteResultObject<IBteBeacon> result = this.getBeaconByAddress(deviceAddress);
		if(result.isSuccess() == true)
		{
			beacon = (IBteInternalBeacon)result.getObjectValue();
			releaseAccess();
		}
		else
		{
			result = this.getBeaconByID(deviceAddress);
			if(result.isSuccess() == true)
			{
				beacon = (IBteInternalBeacon)result.getObjectValue();
				releaseAccess();
			}
			else
			{
				IBteResultObject<IBteInternalLibrary> libraryResult =
						BteLibrary.getInstance().getInternalLibrary();
				if(libraryResult.isSuccess() == true)
				{
			    	IBteInternalLibrary library = libraryResult.getObjectValue();
			    	
					beacon = library.createBeacon(monitor, deviceType);
					if(beacon != null)
					{
						beacon.setDeviceAddress(deviceAddress);
		    			
		    			beacons.add(beacon);					
					}
				}
				
				releaseAccess();
			}
		}
		
		return beacon;
	}
	
	public void startDetection()
	{
		acquireAccess();
		
		// Forwards to each listed beacon in list order while access is held; stopDetection below
		// does the same.
		for(int i = 0; i < beacons.size(); i++)
		{
			beacons.get(i).startDetection();
		}
		
		releaseAccess();
	}

	public void stopDetection()
	{
		acquireAccess();
		
		for(int i = 0; i < beacons.size(); i++)
		{
			beacons.get(i).stopDetection();
		}
		
		releaseAccess();
	}
	
	public void cleanUp()
	{
		// Delete any beacons that are too old...
		acquireAccess();
		
		for(int i = 0; i < beacons.size(); i++)
		{
			IBteInternalBeacon beacon = beacons.get(i);
			if(beacon.isTooOld() == true)
			{
				beacons.remove(i);
				// Stepping back keeps i on the element that shifted into the removed slot. With
				// three entries and index 1 removed, i becomes 0, the loop raises it to 1, and the
				// former third entry is checked.
				i--;
			}
		}
		
		releaseAccess();
	}
	
	public IBteResultObject<IBteInternalBeacon> getInternalBeaconByIndex(int index)
	{
		IBteResultObject<IBteInternalBeacon> result = new BteResultObject<IBteInternalBeacon>();
		
		acquireAccess();
		
		// Out-of-range indexes, including any index when the list is empty, return
		// BTE_RESULT_INVALID_INDEX with no object set.
		if(index < 0 || index >= beacons.size())
		{
			result.setCode(IBteResult.BTE_RESULT_INVALID_INDEX);
		}
		else
		{
			result.setObjectValue(beacons.get(index));
		}

		releaseAccess();
		
		return result;
	}
	
	public IBteResultObject<IBteInternalBeacon> getInternalBeaconByID(String beaconID)
	{
		// Colons are stripped from the query only, so "AA:BB" matches a stored ID "AABB", but a
		// stored ID that still has colons never matches. The comparison is exact and
		// case-sensitive, and a null beaconID throws here, before access is taken.
		beaconID = beaconID.replace(":", "");
		IBteResultObject<IBteInternalBeacon> result = new BteResultObject<IBteInternalBeacon>();
		
		acquireAccess();
		
		for(IBteInternalBeacon beacon : beacons)
		{
			IBteResultString idResult = beacon.getBeaconID();
			if(idResult.isSuccess() == true &&
			   idResult.getStringValue().contentEquals(beaconID) == true)
			{
				// Access is released before this early return, and the first matching entry wins.
				result.setObjectValue(beacon);

				releaseAccess();
				
				return result;
			}
		}

		releaseAccess();
		
		result.setCode(IBteResult.BTE_RESULT_NOT_FOUND);
		return result;
	}
	
	public IBteResultObject<IBteInternalBeacon> getInternalBeaconByAddress(String deviceAddress)
	{
		// Same normalisation and exact match as getInternalBeaconByID, applied to device
		// addresses.
		deviceAddress = deviceAddress.replace(":", "");
		IBteResultObject<IBteInternalBeacon> result = new BteResultObject<IBteInternalBeacon>();
		
		acquireAccess();
		
		for(IBteInternalBeacon beacon : beacons)
		{
			IBteResultString addressResult = beacon.getDeviceAddress();
			if(addressResult.isSuccess() == true &&
			   addressResult.getStringValue().contentEquals(deviceAddress) == true)
			{
				result.setObjectValue(beacon);

				releaseAccess();
				
				return result;
			}
		}

		releaseAccess();
		
		result.setCode(IBteResult.BTE_RESULT_NOT_FOUND);
		return result;
	}
	
	public IBteResult removeBeaconByAddress(String deviceAddress)
	{
		deviceAddress = deviceAddress.replace(":", "");
		IBteResult result = new BteResult();
		
		acquireAccess();
		
		for(IBteInternalBeacon beacon : beacons)
		{
			IBteResultString addressResult = beacon.getDeviceAddress();
			if(addressResult.isSuccess() == true &&
			   addressResult.getStringValue().contentEquals(deviceAddress) == true)
			{
				// Removing inside the for-each works only because the method returns at once, so
				// the iterator never advances over a changed list; only the first match is
				// removed.
				beacons.remove(beacon);
				
				releaseAccess();
				
				// A match returns the freshly built result untouched; no match sets
				// BTE_RESULT_NOT_FOUND.
				return result;
			}
		}
		
		releaseAccess();
		
		result.setCode(IBteResult.BTE_RESULT_NOT_FOUND);
		return result;
	}
	
	public IBteResult removeBeaconByID(String beaconID)
	{
		beaconID = beaconID.replace(":", "");
		IBteResult result = new BteResult();
		
		acquireAccess();
		
		for(IBteInternalBeacon beacon : beacons)
		{
			IBteResultString idResult = beacon.getBeaconID();
			if(idResult.isSuccess() == true &&
			   idResult.getStringValue().contentEquals(beaconID) == true)
			{
				// As in removeBeaconByAddress, returning straight after the removal keeps the
				// for-each iterator from running on a changed list.
				beacons.remove(beacon);
				
				releaseAccess();
				
				return result;
			}
		}

		releaseAccess();
		
		result.setCode(IBteResult.BTE_RESULT_NOT_FOUND);
		return result;
	}
	
	private final String TABLE_BEACONS = "beacons";
	private final String COL_NAME_BEACON_ID = "beacon_id";
	private final String COL_NAME_DEVICE_ADDRESS = "device_address";
	private final String COL_NAME_NAME = "name";
	private final String COL_NAME_DEAL_ID = "deal_id";
	private final String COL_NAME_LATITUDE = "latitude";
	private final String COL_NAME_LONGITUDE = "longitude";
	private final String COL_NAME_DEVICE_TYPE = "device_type";
	private final String COL_NAME_POPUP_URL_MIN_RSSI = "popup_url_min_rssi";
	private final String COL_NAME_POPUP_DEAL_MIN_RSSI = "popup_deal_min_rssi";
	private final String COL_NAME_HOVER_MIN_RSSI = "hover_min_rssi";
	private final String COL_NAME_WEB_URL = "web_url";
	private final String COL_NAME_POPUP_URL_MIN_NEARNESS_TIME = "popup_url_min_nearness_time";
	private final String COL_NAME_POPUP_DEAL_MIN_NEARNESS_TIME = "popup_deal_min_nearness_time";
	private final String COL_NAME_POPUP_URL_DELAY_TIME = "popup_url_delay_time";
	private final String COL_NAME_POPUP_DEAL_DELAY_TIME = "popup_deal_delay_time";
	private final String COL_NAME_LAST_CONFIG_DTM_MS = "last_config_dtm_ms";

	/**
	 * Positions read by loadBeacons from SELECT *. They must follow the column order in
	 * createBeaconsTable, so adding or moving a column means updating both lists.
	 */
	private final int COL_IDX_BEACON_ID = 0;
	private final int COL_IDX_DEVICE_ADDRESS = 1;
	private final int COL_IDX_NAME = 2;
	private final int COL_IDX_DEAL_ID = 3;
	private final int COL_IDX_LATITUDE = 4;
	private final int COL_IDX_LONGITUDE = 5;
	private final int COL_IDX_DEVICE_TYPE = 6;
	private final int COL_IDX_POPUP_URL_MIN_RSSI = 7;
	private final int COL_IDX_POPUP_DEAL_MIN_RSSI = 8;
	private final int COL_IDX_HOVER_MIN_RSSI = 9;
	private final int COL_IDX_WEB_URL = 10;
	private final int COL_IDX_POPUP_URL_MIN_NEARNESS_TIME = 11;
	private final int COL_IDX_POPUP_DEAL_MIN_NEARNESS_TIME = 12;
	private final int COL_IDX_POPUP_URL_DELAY_TIME = 13;
	private final int COL_IDX_POPUP_DEAL_DELAY_TIME = 14;
	private final int COL_IDX_LAST_CONFIG_DTM_MS = 15;
	
	private final String tag = "BteApi";

	public void createBeaconsTable(SQLiteDatabase db)
	{
    	// beacon_id is the primary key, so the table holds at most one row per ID;
    	// last_config_dtm_ms receives the wall-clock milliseconds written by saveBeacons.
    	String sql = "CREATE TABLE " + TABLE_BEACONS + "(" + COL_NAME_BEACON_ID +
    			" TEXT PRIMARY KEY," + COL_NAME_DEVICE_ADDRESS + " TEXT," +
    			COL_NAME_NAME + " TEXT," + COL_NAME_DEAL_ID + " INTEGER," +
    			COL_NAME_LATITUDE + " REAL," + COL_NAME_LONGITUDE + " REAL," +
    			COL_NAME_DEVICE_TYPE + " INTEGER," + COL_NAME_POPUP_URL_MIN_RSSI +
    			" INTEGER," + COL_NAME_POPUP_DEAL_MIN_RSSI + " INTEGER," +
    			COL_NAME_HOVER_MIN_RSSI + " INTEGER," + COL_NAME_WEB_URL +
    			" TEXT," + COL_NAME_POPUP_URL_MIN_NEARNESS_TIME + " INTEGER," +
    			COL_NAME_POPUP_DEAL_MIN_NEARNESS_TIME + " INTEGER," +
    			COL_NAME_POPUP_URL_DELAY_TIME + " INTEGER," +
    			COL_NAME_POPUP_DEAL_DELAY_TIME + " INTEGER," +
    			COL_NAME_LAST_CONFIG_DTM_MS + " TEXT)";

    	db.execSQL(sql);
	}
	
	public void dropBeaconsTable(SQLiteDatabase db)
	{
		// IF EXISTS lets this run even when the table was never created.
		String sql = "DROP TABLE IF EXISTS " + TABLE_BEACONS;
		db.execSQL(sql);
	}

	/**
	 * Turns a time on the elapsedRealtime clock into epoch milliseconds by adding the boot offset,
	 * which is current wall time minus current elapsed time. With wall time 1,000,000, elapsed
	 * time 400,000 and timeTicks 350,000, the result is 600,000 + 350,000 = 950,000. Zero stays
	 * zero, so an unset time stays unset.
	 */
	long convertTimeTicksToDateTime(long timeTicks)
	{
		long result = 0;
		
		if(timeTicks != 0)
		{
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(new Date());
			long currentMsec = calendar.getTimeInMillis();
			long currentTicks = SystemClock.elapsedRealtime();
			result = (currentMsec - currentTicks) + timeTicks;
		}
		
		return result;		
	}

	/**
	 * Inverse of convertTimeTicksToDateTime: 950,000 − 1,000,000 + 400,000 gives back 350,000.
	 * Elapsed time restarts after a reboot, so a time stored before it maps to a negative tick
	 * value; for example, 950,000 with wall time 2,000,000 and elapsed time 100,000 gives
	 * −950,000. Zero stays zero.
	 */
	long convertDateTimeToTimeTicks(long storeTicks)
	{
		long result = 0;
		
		if(storeTicks != 0)
		{
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(new Date());
			long currentMsec = calendar.getTimeInMillis();
			long currentTicks = SystemClock.elapsedRealtime();
			result = storeTicks - currentMsec + currentTicks;
		}
		
		return result;		
	}
	
	public void loadBeacons(SQLiteDatabase db)
	{
		String sql = "SELECT * FROM " + TABLE_BEACONS;
		Cursor cursor = db.rawQuery(sql, null);
		
		if(cursor.moveToFirst() == true)
		{
			// Access is taken only when rows exist and is held across the whole loop. The lookups
			// and adds called inside take it again, so acquireAccess must let the holding thread
			// enter again.
			acquireAccess();
			
			do
			{
				String beaconID = cursor.getString(COL_IDX_BEACON_ID);
				String deviceAddress = cursor.getString(COL_IDX_DEVICE_ADDRESS);
				String name = cursor.getString(COL_IDX_NAME);
				int dealID = cursor.getInt(COL_IDX_DEAL_ID);
				double latitude = cursor.getDouble(COL_IDX_LATITUDE);
				double longitude = cursor.getDouble(COL_IDX_LONGITUDE);
				int deviceType = cursor.getInt(COL_IDX_DEVICE_TYPE);
				int popupUrlMinRSSI = cursor.getInt(COL_IDX_POPUP_URL_MIN_RSSI);
				int popupDealMinRSSI = cursor.getInt(COL_IDX_POPUP_DEAL_MIN_RSSI);
				int hoverMinRSSI = cursor.getInt(COL_IDX_HOVER_MIN_RSSI);
				String webURL = cursor.getString(COL_IDX_WEB_URL);
				int popupUrlMinNearnessTime = cursor.getInt(COL_IDX_POPUP_URL_MIN_NEARNESS_TIME);
				int popupDealMinNearnessTime = cursor.getInt(COL_IDX_POPUP_DEAL_MIN_NEARNESS_TIME);
				int popupUrlDelayTime = cursor.getInt(COL_IDX_POPUP_URL_DELAY_TIME);
				int popupDealDelayTime = cursor.getInt(COL_IDX_POPUP_DEAL_DELAY_TIME);
				long lastConfigDtmMs = cursor.getLong(COL_IDX_LAST_CONFIG_DTM_MS);
				// The stored wall-clock time is turned back into elapsedRealtime ticks before it
				// can reach markConfiguration.
				long lastConfigTicks = convertDateTimeToTimeTicks(lastConfigDtmMs);

				boolean mustCopyConfig = true;
				IBteInternalBeacon beacon = null;

				// Load the beacon's static data.
				
				IBteResultObject<IBteInternalBeacon> idResult =
						getInternalBeaconByID(beaconID);
				IBteResultObject<IBteInternalBeacon> addressResult =
						getInternalBeaconByAddress(deviceAddress);
				// The row is merged with memory in one of four cases: a match by ID, by address,
				// by both, or by neither. Only the ID-only case and the neither case copy the
				// stored configuration below.
				if(idResult.isSuccess() == true)
				{
					if(addressResult.isSuccess() == true)
					{
						// Both can be the same entry, as on a second load; it then stays listed.
						if(idResult.getObjectValue() != addressResult.getObjectValue())
							removeBeaconByID(beaconID);
						// The address entry survives. It takes the row's ID and name, but the
						// device type of the entry found by ID rather than the row's, and it keeps
						// its own configuration and configuration time.
						beacon = addressResult.getObjectValue();
						beacon.setBeaconID(beaconID);
						beacon.setDeviceType(idResult.getObjectValue().getDeviceType());
						beacon.setName(name);

						mustCopyConfig = false;
					}
					else
					{
						// Only the ID matched, so the row's address is set and the stored
						// configuration is copied below. The entry keeps its own device type and
						// configuration time.
						beacon = idResult.getObjectValue();
						beacon.setDeviceAddress(deviceAddress);
					}
				}
				else if(addressResult.isSuccess() == true)
				{
					// Only the address matched, so the row supplies the ID, device type and
					// configuration time, while the in-memory settings are kept.
					beacon = addressResult.getObjectValue();
					beacon.setBeaconID(beaconID);
					beacon.setDeviceType(deviceType);
					beacon.markConfiguration(lastConfigTicks);

					mustCopyConfig = false;
				}
				else
				{
					// Neither key is listed, so a new entry is made, keyed by address when the row
					// has one and otherwise by ID.
					if(deviceAddress.isEmpty() == false)
					{
						beacon = addBeaconByAddress(deviceAddress, deviceType);
						// In a do-while, continue jumps to the moveToNext test, so a beacon the
						// library could not create just skips this row.
						if(beacon == null)
							continue;
						beacon.setBeaconID(beaconID);
					}
					else
					{
						beacon = addBeaconByID(beaconID, deviceType);
						if(beacon == null)
							continue;
					}

					beacon.setDeviceType(deviceType);
					beacon.markConfiguration(lastConfigTicks);
				}

				if(mustCopyConfig == true)
				{
					beacon.setName(name);
					beacon.setDealID(dealID);
					beacon.setLatitude(latitude);
					beacon.setLongitude(longitude);
					beacon.setPopupUrlMinRSSI(popupUrlMinRSSI);
					beacon.setPopupDealMinRSSI(popupDealMinRSSI);
					beacon.setHoverMinRSSI(hoverMinRSSI);
					beacon.setWebURL(webURL);
					beacon.setPopupUrlMinNearnessTime(popupUrlMinNearnessTime);
					beacon.setPopupDealMinNearnessTime(popupDealMinNearnessTime);
					beacon.setPostPopupUrlDelayTime(popupUrlDelayTime);
					beacon.setPostPopupDealDelayTime(popupDealDelayTime);
				}
								
				Log.d(tag, "Loaded beacon " + beaconID + " from DB.");
			}
			while(cursor.moveToNext());
			
			releaseAccess();			
		}
		// The cursor is closed whether or not any rows were read.
		cursor.close();
	}
	
	public void saveBeacons(SQLiteDatabase db)
	{
		acquireAccess();
		
		boolean successful = true;
		db.beginTransaction();
		// The table is emptied and refilled inside one transaction, so a committed table reflects
		// a single pass over the list.
		db.delete(TABLE_BEACONS, null, null);
		
		for(IBteInternalBeacon beacon : beacons)
		{
			IBteResultString beaconIdResult = beacon.getBeaconID();
			IBteResultString deviceAddressResult = beacon.getDeviceAddress();
			IBteResultString nameResult = beacon.getName();
			IBteResultInt dealIdResult = beacon.getDealID();
			IBteResultDouble latitudeResult = beacon.getLatitude();
			IBteResultDouble longitudeResult = beacon.getLongitude();
			IBteResultString webUrlResult = beacon.getWebURL();
			IBteResultInt popupUrlNearnessResult = beacon.getPopupUrlMinNearnessTime();
			IBteResultInt popupDealNearnessResult = beacon.getPopupDealMinNearnessTime();
			int deviceType = beacon.getDeviceType();
			IBteResultInt popupUrlRssiResult = beacon.getPopupUrlMinRSSI();
			IBteResultInt popupDealRssiResult = beacon.getPopupDealMinRSSI();
			IBteResultInt hoverRssiResult = beacon.getHoverMinRSSI();
			IBteResultInt popupUrlDelayResult = beacon.getPostPopupUrlDelayTime();
			IBteResultInt popupDealDelayResult = beacon.getPostPopupDealDelayTime();
			
			// deviceType is a plain int and is not checked; any other getter that fails stops the
			// loop.
			if(beaconIdResult.isSuccess() == true &&
			   deviceAddressResult.isSuccess() == true &&
			   dealIdResult.isSuccess() == true &&
			   latitudeResult.isSuccess() == true &&
			   longitudeResult.isSuccess() == true &&
			   webUrlResult.isSuccess() == true &&
			   popupUrlNearnessResult.isSuccess() == true &&
			   popupDealNearnessResult.isSuccess() == true &&
			   popupUrlRssiResult.isSuccess() == true &&
			   popupDealRssiResult.isSuccess() == true &&
			   hoverRssiResult.isSuccess() == true &&
			   popupUrlDelayResult.isSuccess() == true &&
			   popupDealDelayResult.isSuccess() == true &&
			   nameResult.isSuccess() == true)
			{
				ContentValues values = new ContentValues();
				
				values.put(COL_NAME_BEACON_ID, beaconIdResult.getStringValue());
				values.put(COL_NAME_DEVICE_ADDRESS, deviceAddressResult.getStringValue());
				values.put(COL_NAME_NAME, nameResult.getStringValue());
				values.put(COL_NAME_DEAL_ID, dealIdResult.getIntValue());
				values.put(COL_NAME_LATITUDE, latitudeResult.getDoubleValue());
				values.put(COL_NAME_LONGITUDE, longitudeResult.getDoubleValue());
				values.put(COL_NAME_DEVICE_TYPE, deviceType);
				values.put(COL_NAME_POPUP_URL_MIN_RSSI,
						popupUrlRssiResult.getIntValue());
				values.put(COL_NAME_POPUP_DEAL_MIN_RSSI,
						popupDealRssiResult.getIntValue());
				values.put(COL_NAME_HOVER_MIN_RSSI,
						hoverRssiResult.getIntValue());
				values.put(COL_NAME_WEB_URL,
						webUrlResult.getStringValue());
				values.put(COL_NAME_POPUP_URL_MIN_NEARNESS_TIME,
						popupUrlNearnessResult.getIntValue());
				values.put(COL_NAME_POPUP_DEAL_MIN_NEARNESS_TIME,
						popupDealNearnessResult.getIntValue());
				values.put(COL_NAME_POPUP_URL_DELAY_TIME,
						popupUrlDelayResult.getIntValue());
				values.put(COL_NAME_POPUP_DEAL_DELAY_TIME,
						popupDealDelayResult.getIntValue());
				values.put(COL_NAME_LAST_CONFIG_DTM_MS,
						convertTimeTicksToDateTime(beacon.getLastConfigurationTicks()));

				db.insert(TABLE_BEACONS, null, values);
				
				Log.d(tag, "Saved beacon " + beaconIdResult.getStringValue() + " to DB.");
			}
			else
			{
				// Without setTransactionSuccessful, endTransaction rolls back the delete and every
				// insert so far, leaving the previously saved rows in place.
				successful = false;
				break;
			}
		}
		
		if(successful == true)
		{
			db.setTransactionSuccessful();
		}
		
		db.endTransaction();

		releaseAccess();
	}
}
