/*
 * Sets up the BTE library on first creation and keeps a beacon service bound and started while the
 * activity lives. onCreate opens the library and writes the option set once per launch, choosing a
 * reduced profile when the package name contains "upcscan". Each onPostResume hands the pending
 * intent's data, "uri" extra and action to LocalBeaconService through startBeaconService. That
 * method binds and starts the service, or only restarts it if it is already bound. The activity
 * then serves as the service's notification receiver, and onDestroy unbinds.
 */
package com.evrovia.bte;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.evrovia.bteapi.BteBeaconService;
import com.evrovia.bteapi.BteBeaconServiceBinder;
import com.evrovia.bteapi.BteLibraryAccessor;
import com.evrovia.bteapi.IBteBeacon;
import com.evrovia.bteapi.IBteInternalLibrary;
import com.evrovia.bteapi.IBteLibrary;
import com.evrovia.bteapi.IBteNotificationReceiver;
import com.evrovia.bteapi.IBteOptions;
import com.evrovia.bteapi.IBteResult;
import com.evrovia.bteapi.IBteResultObject;
import com.evrovia.bteapi.IBteResultString;

public class MainActivity extends Activity implements IBteNotificationReceiver {
	private final String tag = "BteApi Demo";
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so any use must check for
	 * null.
	 */
	private BteBeaconService beaconService;
	/**
	 * Set true only in onServiceConnected and false on disconnect or in stopBeaconService; it
	 * picks between binding and a plain restart.
	 */
	private boolean beaconServiceBound;
	/**
	 * Created lazily once and kept so that unbindService gets the same object bindService
	 * registered.
	 */
	private ServiceConnection beaconServiceConnection;
	private IBteLibrary library;
	/**
	 * Holds an intent from onNewIntent until startBeaconService consumes it; a second intent
	 * arriving before that replaces the first.
	 */
	private Intent newIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the library and log its version
		library = BteLibraryAccessor.getLibrary();
		// A failed version lookup is skipped silently, and opening still goes ahead.
		IBteResultString versionResult = library.getVersion();
		if (versionResult.isSuccess()) {
			Log.d(tag, "Using BTE API Library version " + versionResult.getStringValue());
		}

		// Open the library
		IBteResult openResult = library.open(
				"ONI",
				"AllPoints",
				"Phone",
				"InternalBeacons,InternalDeals,InternalRules",
				"<demo-key>");
		// If open fails, nothing else in onCreate runs: the options are not set and no data is
		// loaded from the database.
		if (openResult.isSuccess()) {
			Log.d(tag, "Opened Library");

			IBteResultObject<IBteInternalLibrary> internalLibraryResult = library.getInternalLibrary();
			if (internalLibraryResult.isSuccess()) {
				IBteInternalLibrary internalLibrary = internalLibraryResult.getObjectValue();

				// Get and then configure options
				IBteResultObject<IBteOptions> optionsResult = internalLibrary.getOptions();
				if (optionsResult.isSuccess()) {
					IBteOptions options = optionsResult.getObjectValue();

					// The allow and edit flags are rewritten on every launch, while the enable
					// calls below run only before the options are initialized, so a user's later
					// choice survives restarts.
					options.enableBteService(true);
					options.allowScanUpcPopupWebPage(true);
					options.enableScanUpcPopupWebPage(true);
					options.allowShakeToScan(true);
					options.editShakeToScan(true);
					if (!options.isInitialized()) {
						options.enableShakeToScan(true);
					}

					// Configuration depends on which demo app package this is
					options.allowBeaconPopupDeal(false);
					options.allowHoverToInject(false);
					options.allowHoverToPrint(false);
					options.allowScanUpcPopupDeal(false);
					// UPC scan only project
					if (getPackageName().contains("upcscan")) {
						options.allowBeaconScanning(false);
						options.allowBeaconPopupWebPage(false);
						options.allowHoverToIdentify(false);
						options.allowConfigureWxS(false);
						options.editScanUpcPopupWebPage(false);
					} else { // Default behavior ONI BTE service
						options.allowBeaconScanning(true);
						options.editBeaconScanning(true);
						options.allowBeaconPopupWebPage(true);
						options.editBeaconPopupWebPage(true);
						options.allowHoverToIdentify(true);
						options.editHoverToIdentify(true);
						options.allowConfigureWxS(true);
						// WxS configuration is allowed and enabled on every launch but not
						// editable, so the user cannot turn it off.
						options.editConfigureWxS(false);
						options.enableConfigureWxS(true);
						options.editScanUpcPopupWebPage(true);
						if (!options.isInitialized()) {
							options.enableBeaconScanning(true);
							options.enableBeaconPopupWebPage(true);
							options.enableHoverToIdentify(true);
						}
					}
					// Finally mark this initialized
					if (!options.isInitialized()) {
						options.initialize();
					}
				}

				// Load stored data from the database
				internalLibrary.loadDataFromDB(this);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

    private void showSmallNotification(String message) {
		// Create notification to alert the user
		int toastType = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(getApplicationContext(), message, toastType);

		// show notification to user
		toast.show();
        Log.d(tag, message);
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs on every return to the foreground, so each pending intent is forwarded to the
		// service. startBeaconService clears newIntent, so whether one came is noted first.
		boolean hadNewIntent = (newIntent != null);
		startBeaconService();
		// Hide/minimize app so it is out of the way
		if (!hadNewIntent) {
			// On a first launch newIntent is null, so the task goes to the back even when the
			// launch intent carried data; startBeaconService still forwards that data.
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinding before super.onDestroy keeps the connection from outliving the activity.
		stopBeaconService();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Get new intent
		super.onNewIntent(intent);
		// With the activity already running, onNewIntent comes before onResume, so onPostResume
		// sees this value.
		newIntent = intent;
	}

	// Static simple receiver class to run beacon service when phone boots up
	public static class BootUpReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Intent i = new Intent(context, MainActivity.class);
			// Starting an activity from a receiver's non-activity context requires
			// FLAG_ACTIVITY_NEW_TASK.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	// Get intent to use for service
	private Intent getServiceIntent(Context context) {
		// This intent connects to the local service
		Intent intent = new Intent(context, LocalBeaconService.class);
		return intent;
	}

	private void startBeaconService() {
		// Create service connection
		if (beaconServiceConnection == null) {
			beaconServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName componentName, IBinder binder) {
					beaconServiceBound = true;

					// Get beacon service from binder
					BteBeaconServiceBinder beaconServiceBinder = (BteBeaconServiceBinder) binder;
					// The cast requires the service to return a BteBeaconServiceBinder from
					// onBind; any other binder throws ClassCastException here.
					beaconService = beaconServiceBinder.getService();
					// This activity receives the service's notifications
					beaconService.setNotificationReceiver(MainActivity.this);
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					// Called when the service's process goes away, not on an explicit unbind.
					beaconServiceBound = false;
					beaconService = null;
				}
			};
		}

		// Get intent
		Intent intent = getServiceIntent(this);

		// Get new intent if it exists and clear it
		Intent appIntent = newIntent;
		// Cleared before use so each intent is forwarded once only.
		newIntent = null;
		if (appIntent == null) {
			appIntent = getIntent();
		}
		// Replacing the launch intent with an empty one means later resumes that lack a new intent
		// send a service intent with no data, extra or action.
		setIntent(new Intent());
		if (appIntent != null) {
			Uri data = appIntent.getData();
			if (data != null) {
				intent.setData(data);
			}

			String uri = appIntent.getStringExtra("uri");
			if (uri != null) {
				intent.putExtra("uri", uri);
			}

			String action = appIntent.getAction();
			if (action != null) {
				intent.setAction(action);
			}
		}

		// Bind and start service if not yet bound
		if (!beaconServiceBound) {
			// Binding with BIND_AUTO_CREATE creates the service, and the startService that follows
			// gives it a started state. That keeps it running after unbinding and delivers the
			// intent's data.
			if (bindService(intent, beaconServiceConnection, Context.BIND_AUTO_CREATE)) {
				Log.d(tag, "Beacon Service bound");

				// startService returns null when the service component cannot be found.
				if (startService(intent) == null) {
					Log.d(tag, "Beacon Service NOT starting");
				} else {
					Log.d(tag, "Beacon Service starting");
				}
			} else {
				Log.d(tag, "Beacon Service NOT bound");
			}
		}
		else {
			// Begin starting service even if bound
			if (startService(intent) == null) {
				// When already bound, only startService runs, which hands this intent's data to
				// the running service.
				Log.d(tag, "Beacon Service NOT continuing");
			} else {
				Log.d(tag, "Beacon Service continuing");
			}
		}
	}

	private void stopBeaconService() {
		// The connection stays registered from bindService on, even before it connects.
		if (beaconServiceConnection != null) {
			// Unbind service
			Log.d(tag, "Unbinding Beacon Service");
			try {
				unbindService(beaconServiceConnection);
			} catch (Exception e) {
				Log.d(tag, "Beacon Service unbind failed");
			}
			// Reset by hand because onServiceDisconnected is not called for an explicit unbind.
			beaconServiceBound = false;
		}
		// Cleared so the next startBeaconService builds a fresh connection; the service itself was
		// started and is not stopped here.
		beaconServiceConnection = null;		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public NrReturnValue onDetectBeacon(IBteBeacon beacon, int rssi, int proximityState) {
		return NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE;
	}

	@Override
	public NrReturnValue onDetectDSI(IBteBeacon dsi, int rssi, int proximityState) {
		// DSI and dongle detections forward to onDetectBeacon, so changing that one method changes
		// the answer for all three.
		return onDetectBeacon(dsi, rssi, proximityState);
	}

	@Override
	public NrReturnValue onDetectDongle(IBteBeacon dongle, int rssi, int proximityState) {
		return onDetectBeacon(dongle, rssi, proximityState);
	}

	@Override
	public NrReturnValue onConfigureBeacon(IBteBeacon beacon) {
		return NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE;
	}

	@Override
	public NrReturnValue onConfigureDSI(IBteBeacon dsi) {
		// Shares onConfigureBeacon's answer, as does onConfigureDongle.
		return onConfigureBeacon(dsi);
	}

	@Override
	public NrReturnValue onConfigureDongle(IBteBeacon dongle) {
		return onConfigureBeacon(dongle);
	}

	@Override
	public NrReturnValue onUpdateClubDeal(String dealName, int goal, int current) {
		return NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE;
	}

	@Override
	public NrReturnValue onScanNotificationChosen(String url) {
		return NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE;
	}

	@Override
	public NrReturnValue onNotificationChosen(String url) {
		return NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE;
	}

	@Override
	public NrReturnValue onShowDealDetails(Context context, int dealID) {
		// Unlike the other callbacks, this returns NR_HANDLED_ALL_ITEMS_IN_RECEIVER.
		return NrReturnValue.NR_HANDLED_ALL_ITEMS_IN_RECEIVER;
	}

	@Override
	public Activity getOwnerActivity() {
		return this;
	}

	@Override
	public Intent getOwnerIntent() {
		// A new intent on each call, aimed at this activity.
		return new Intent(this, MainActivity.class);
	}
}
