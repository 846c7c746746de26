/*
 * Runs an Android service that repeats a Bluetooth LE scan for a fixed set of advertised device
 * names, records each sighting in the shared library's beacon store, and opens GATT connections to
 * those devices to install rules, poll transactions, read or push the DSI app version, run hover
 * commands, and load or save dongle configurations. Bluetooth callbacks, timers and worker threads
 * all post numbered events to one handler on the main looper, so every state change happens on the
 * main thread in arrival order. communicationState decides which events are acted on. A periodic
 * check picks one job and sets connectionReason and the installation fields, and a write-then-read
 * exchange over one scrambled characteristic then carries that job forward until
 * disconnectFromGatt; onTransferFinished then restarts the periodic loop. Host lookups over HTTP
 * run on separate threads and feed configuration back into the library.
 */
package com.evrovia.bteapi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.evrovia.bteapi.IBteNotificationReceiver.NrReturnValue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides being a bound service, the class is its own accelerometer listener, so shake-to-scan
 * registration and the sensor callbacks below share the service's debounce fields with the
 * notification dialogs.
 */
public class BteBeaconService extends Service implements SensorEventListener
{
    // Serial Stream service UUID.
    private static final UUID serialStreamServiceUUID = UUID.fromString("c6cbf53f-58da-416e-8603-131f79e85a08");
    // Serial Bulk characteristic UUID.
    private static final UUID serialBulkCharacteristicUUID = UUID.fromString("ab4f6e6b-cf75-466c-a319-ff110c12210a");

    private final String tag = "BteBeaconService";

    /**
     * Static nested handler that holds the service only through a WeakReference, so a delayed
     * message still sitting in the queue cannot keep a destroyed service alive; once the service
     * is collected, queued events are simply dropped.
     */
    private static class BeaconHandler extends Handler {
        private final WeakReference<BteBeaconService> wrBeaconService;

        public BeaconHandler(BteBeaconService beaconService, Context context) {
            // Binding to the main looper makes every event handler below run on the main thread.
            // Bluetooth callbacks and worker threads therefore never touch the state machine
            // directly; they only post here.
            super(context.getMainLooper());
            wrBeaconService = new WeakReference<BteBeaconService>(beaconService);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the service object has been collected, in which case the message is
            // ignored without logging.
            BteBeaconService beaconService = wrBeaconService.get();
            if (beaconService != null) {
                // Every dispatched event is logged together with the state it arrived in, which is
                // the main trail for following a connection sequence in the log.
                beaconService.logStatusText("State " + beaconService.getStateName(beaconService.communicationState)
                        + ", OnEvent " + beaconService.getEventName(msg.what));
                // msg.obj depends on the event: a BluetoothDevice for DEVICE_FOUND, a
                // BluetoothGatt for connection and service events (null when posted after a failed
                // connect), a characteristic for read and write results, and a String for the
                // toast and dialog events. Codes not listed here fall through without any action.
                if (msg.what == EVT_RESUME) // 0
                    beaconService.onResumeEvent();
                else if (msg.what == EVT_IDLE_TIMEOUT) // 1
                    beaconService.onIdleTimeout();
                else if (msg.what == EVT_SCAN_TIMEOUT) // 2
                    beaconService.onScanTimeout();
                else if (msg.what == EVT_DEVICE_FOUND) // 3
                    beaconService.onDeviceFound((BluetoothDevice) msg.obj);
                else if (msg.what == EVT_CONNECTED) // 4
                    beaconService.onGattConnected((BluetoothGatt) msg.obj);
                else if (msg.what == EVT_DISCONNECTED) // 5
                    beaconService.onGattDisconnected((BluetoothGatt) msg.obj);
                else if (msg.what == EVT_SERVICES_DISCOVERED) // 6
                    beaconService.onGattServicesDiscovered((BluetoothGatt) msg.obj);
                else if (msg.what == EVT_SERVICES_LOST) // 7
                    beaconService.onGattServicesLost((BluetoothGatt) msg.obj);
                else if (msg.what == EVT_CHARACTERISTIC_READ) // 8
                    beaconService.onGattCharacteristicRead((BluetoothGattCharacteristic) msg.obj);
                else if (msg.what == EVT_CHARACTERISTIC_READ_FAILED) // 9
                    beaconService.onGattCharacteristicReadFailed((BluetoothGattCharacteristic) msg.obj);
                else if (msg.what == EVT_CHARACTERISTIC_WRITTEN) // 10
                    beaconService.onGattCharacteristicWritten((BluetoothGattCharacteristic) msg.obj);
                else if (msg.what == EVT_CHARACTERISTIC_WRITE_FAILED) // 11
                    beaconService.onGattCharacteristicWriteFailed((BluetoothGattCharacteristic) msg.obj);
                else if (msg.what == EVT_FINISHED) // 12
                    beaconService.onTransferFinished();
                else if (msg.what == EVT_CHECK_PERIODICS) // 13
                    beaconService.onCheckPeriodics();
                else if (msg.what == EVT_SHOW_TOAST_MSG) // 14
                    beaconService.showSmallNotification((String) msg.obj);
                else if (msg.what == EVT_DISCOVERY_STUCK) // 15
                    beaconService.onDiscoveryStuck();
                else if (msg.what == EVT_SHOW_OPTIONS_DLG) // 16
                    beaconService.onShowOptionsDlg((String) msg.obj);
                else if (msg.what == EVT_SHOW_SCAN_ACTIVITY) // 17
                    beaconService.onShowScanActivity((String) msg.obj);
            }
        }
    }
    /**
     * Created in onCreate; postLocalEvent, clearRunnables and the Runnables all dereference it, so
     * none of them may run before onCreate.
     */
    private BeaconHandler beaconHandler = null;
    /**
     * Built at construction with a reference to this service and returned from every onBind call.
     */
    private BteBeaconServiceBinder beaconBinder = new BteBeaconServiceBinder(this);
    /**
     * Device addresses (colon form) still to be polled with CHKTRN after an installation.
     * checkForTransactionActivity takes the head and appends it back, so several addresses are
     * polled in turn. The queue does not reject duplicates, so an address added twice is polled
     * twice per round.
     */
    private Queue<String> checkTransactionQueue;
    private SensorManager sensorManager;

    //
    // Service constants
    //
    private static final String URL_PREFIX = "http://api.beacons.example/";

    /**
     * Length of the whole post-installation polling window, measured from lastInstallationTicks;
     * polling ends once it has elapsed.
     */
    private final static int CHECK_TRANS_OVERALL_TIMEOUT = 120000;
    /**
     * Replaces the overall window after a TRANS reply updates a club counter, so polling stops 20
     * s after installation instead of 120 s.
     */
    private final static int CHECK_TRANS_REDUCED_TIMEOUT = 20000;
    /**
     * Minimum time since lastCheckTransTicks before checkForTransactionActivity starts another
     * poll.
     */
    private final static int CHECK_TRANS_INCREMENTAL_TIMEOUT = 2 * 1000;
    /**
     * Default popup spacing used by onDetectBeacon when the last popup recorded no delay of its
     * own (lastPopupDelay is 0).
     */
    private final static int MIN_TIME_BETWEEN_POPUPS = 120 * 1000;
    /**
     * Shared debounce for the options dialog, the scan activity and shake-to-scan; all of them
     * read and write lastChosenNotificationTicks.
     */
    private final static int MIN_TIME_BETWEEN_OPTIONS_DLGS = 5 * 1000;
    /**
     * Serves both as the retry period for EVT_RESUME and as the length of one idle-loop tick, so a
     * loop count of 60 spaces scans about a minute apart.
     */
    private final static int RESUME_DELAY = 1 * 1000;
    private final static int PERIODIC_DELAY = 1 * 1000;
    /**
     * How long each LE scan runs before stopRunnable posts EVT_SCAN_TIMEOUT.
     */
    private final static int SCAN_TIME_WINDOW = 5 * 1000;
    /**
     * Gap between scans while something has been detected in the last five minutes;
     * checkLastNotification also uses it as the refresh period of the empty notifications.
     */
    private final static int RESCAN_DELAY = 3 * 1000;
    private final static int FINISH_DELAY = 1 * 1000;
    /**
     * Watchdog for service discovery; if no discovery result arrives within this time,
     * onDiscoveryStuck abandons the connection.
     */
    private final static int DISCOVERY_TIMEOUT = 10 * 1000;
    /**
     * How long a hover-to-print or hover-to-inject request stays armed after the library reports
     * it, before checkForDoingHover drops it.
     */
    private final static int HOVER_TO_PRINT_TIMEOUT = 60 * 1000;
    private final static int HOVER_TO_INJECT_TIMEOUT = 60 * 1000;
    /**
     * Idle ticks used by getIdleLoopCount when nothing has been detected lately.
     */
    private final static int BATTERY_SAVER_LOOP_COUNT = 60;
    /**
     * The notification IDs also serve as PendingIntent request codes, which keeps the three
     * content intents apart.
     */
    private final static int STAT_NOTIFY_ID_BCN = 1;
    private final static int STAT_NOTIFY_ID_MPI = 2;
    private final static int NOTIFY_ID_SCAN = 3;
    private final static int TRIGGERS_REQ_TIMEOUT = 60 * 1000;
    /**
     * Compared with the squared acceleration in units of g squared, so 3.0 means a magnitude of
     * about 1.73 g.
     */
    private final static float MIN_SENSOR_ACCELERATION = 3.0F;
    /**
     * Minimum spacing in milliseconds between two accepted shakes.
     */
    private final static int MIN_SENSOR_IDLE_TIME = 500;

    /**
     * Event codes sent as Message.what; the dispatcher chain in BeaconHandler and getEventName
     * must both be kept in step with these values.
     */
    private final static int EVT_RESUME = 0;
    private final static int EVT_IDLE_TIMEOUT = 1;
    private final static int EVT_SCAN_TIMEOUT = 2;
    private final static int EVT_DEVICE_FOUND = 3;
    private final static int EVT_CONNECTED = 4;
    private final static int EVT_DISCONNECTED = 5;
    private final static int EVT_SERVICES_DISCOVERED = 6;
    private final static int EVT_SERVICES_LOST = 7;
    private final static int EVT_CHARACTERISTIC_READ = 8;
    private final static int EVT_CHARACTERISTIC_READ_FAILED = 9;
    private final static int EVT_CHARACTERISTIC_WRITTEN = 10;
    private final static int EVT_CHARACTERISTIC_WRITE_FAILED = 11;
    private final static int EVT_FINISHED = 12;
    private final static int EVT_CHECK_PERIODICS = 13;
    private final static int EVT_SHOW_TOAST_MSG = 14;
    private final static int EVT_DISCOVERY_STUCK = 15;
    private final static int EVT_SHOW_OPTIONS_DLG = 16;
    private final static int EVT_SHOW_SCAN_ACTIVITY = 17;

    /**
     * Fetched again on every onResumeEvent and set to null whenever Bluetooth is switched off for
     * recovery, so code outside that path sees whatever the last resume found.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * The single live connection. It is null between connections, and clearGattVars drops it
     * before a disconnect completes; writeCharacteristic and readCharacteristic do nothing while
     * it is null.
     */
    private BluetoothGatt bluetoothGatt = null;
    /**
     * Both callbacks are created only on API 18 and above; on older platforms they stay null and
     * onResumeEvent never starts the Bluetooth path.
     */
    private LocalLeScanCallback localLeScanCallback = null;
    private BluetoothGattCallback gattCallback = null;
    /**
     * Both flags are reloaded from the options whenever their change flag is set
     * (checkForSavingDB), and scanning is forced off while the service is disabled.
     */
    private boolean serviceEnabled = false;
    private boolean scanningEnabled = false;
    /**
     * Time the last status-bar notification was posted; checkLastNotification uses it to refresh
     * the empty icons.
     */
    private long lastNotificationTicks;
    /**
     * Passed to OptionsActivity as an extra; onStartCommand sets it back to true on every start
     * and clears it only for a launcher start.
     */
    private boolean allowConfigWxS;

    /**
     * Values for communicationState. Each GATT event handler accepts its event only in one
     * matching state, which is how stale callbacks from an earlier connection are ignored.
     */
    private final static int STATE_DISABLED = 0;
    private final static int STATE_IDLE = 1;
    private final static int STATE_SCANNING = 2;
    private final static int STATE_EXAMINING = 3;
    private final static int STATE_CONNECTING = 4;
    private final static int STATE_DISCOVERING = 5;
    private final static int STATE_WRITING = 6;
    private final static int STATE_READING = 7;
    private final static int STATE_STOPPING = 8;
    private final static int STATE_DISCONNECTING = 9;
    private final static int STATE_DISCONNECTED = 10;

    /**
     * Owned by the main thread. The LE scan callback reads it from the Bluetooth thread only to
     * decide whether to record a sighting.
     */
    private int communicationState = STATE_IDLE;
    /**
     * Time of the last scan start or scan end. checkForDoingScan treats 0 as "rescan already
     * requested" and waits until a new scan stamps it again.
     */
    private long lastAttemptedScanTicks = 0;
    /**
     * Time of the previous checkForConfiguringBeacons call, used to decide when to call cleanUp on
     * the beacon store.
     */
    private long lastTriggersRequestTicks = 0;
    /**
     * Shared stamp for the options dialog, the scan activity, shake-to-scan and UPC popups; 0
     * means nothing has been shown yet, so the first request always passes.
     */
    private long lastChosenNotificationTicks = 0;

    /**
     * Selects the first command sent after the handshake and how replies are parsed in
     * onGattCharacteristicRead. It is not cleared on disconnect; each check method overwrites it
     * before starting a connection.
     */
    private final static int CONN_REASON_NONE = 0;
    private final static int CONN_REASON_INSTALL_RULE = 1;
    private final static int CONN_REASON_CHECK_TRANS = 2;
    private final static int CONN_REASON_PERFORM_HOVER = 3;
    private final static int CONN_REASON_READ_FIRMWARE_VERSION = 4;
    private final static int CONN_REASON_READ_SOFTWARE_VERSION = 5;
    private final static int CONN_REASON_UPDATE_SOFTWARE = 6;
    private final static int CONN_REASON_LOAD_CONFIG = 7;
    private final static int CONN_REASON_SAVE_CONFIG  = 8;
    private final static int CONN_REASON_REBOOT_WXS   = 9;

    /**
     * Selective mode drops log lines that contain scan-related markers; verbose mode logs
     * everything.
     */
    private final static int DEBUG_LOG_MODE_SELECTIVE = 1; // skip scan-related messages
    private final static int DEBUG_LOG_MODE_VERBOSE = 2;

    private int debugLogMode = DEBUG_LOG_MODE_VERBOSE;

    // Per-transaction "installation" variables
    private IBteInternalBeacon installationBeacon = null;
    /**
     * The installation fields describe the job of the current connection and are all reset by
     * clearInstallationVars on every disconnect.
     */
    private IBteInternalInjectionRule installationRule = null;
    private IBteInternalDongle installationDongle = null;
    /**
     * Dongle configuration bytes. A load builds it from two GETCFG replies, and a save sends
     * indexes 0 to 63 and then 64 to 126, so a save needs at least 127 entries.
     */
    private ArrayList<Byte> configData = null;
    /**
     * Two uses: the next command index into installationCmds during rule installation, and the
     * byte offset into dsiAppFile during an app update.
     */
    private int installationIndex = 0;
    private int installationPercent = 0;
    /**
     * Colon-separated form of the target address, for example AA:BB:CC:DD:EE:FF built from the
     * stored AABBCCDDEEFF.
     */
    private String installationDeviceAddress = "";
    /**
     * Rule text packed into commands of at most 240 characters, sent one per reply after SETDTM.
     */
    private String[] installationCmds = null;

    /**
     * Set through setNotificationReceiver. While it is null the status notifications are cancelled
     * and the detection, configuration and dialog paths that consult it are skipped.
     */
    private IBteNotificationReceiver notificationReceiver = null;

    // Hover states
    private long hoverToPrintTicks = 0;
    /**
     * Non-zero means that hover mode is armed since that time; the value is cleared after the
     * command write is confirmed or after the timeout.
     */
    private long hoverToInjectTicks = 0;

    /**
     * Millisecond stamp of the last accepted shake; onSensorChanged compares it with the sensor
     * event time.
     */
    private long lastSensorTicks = 0;

    /**
     * Escalation used when the Bluetooth stack misbehaves. A first scan failure moves NORMAL to
     * ERROR; a second failure, or any failed connection, switches the adapter off and moves to
     * AWAIT_DISABLE. onResumeEvent then turns it back on (AWAIT_ENABLE), and a working adapter or
     * scan returns to NORMAL. Rescans, hover and rule installation wait for NORMAL.
     */
    private int bleRecoveryState = BLE_RECOVERY_STATE_NORMAL;
    private final static int BLE_RECOVERY_STATE_NORMAL = 0;
    private final static int BLE_RECOVERY_STATE_ERROR = 1;
    private final static int BLE_RECOVERY_STATE_AWAIT_DISABLE = 2;
    private final static int BLE_RECOVERY_STATE_AWAIT_ENABLE = 3;

    /**
     * Set whenever a connection step fails; onTransferFinished consumes it and switches the
     * adapter off for recovery.
     */
    private boolean justHadFailure = false;

    // Note: Library/internal lib/beacons are saved using library's DB save functions.
    private boolean needToSaveDB = false;

    /**
     * Set by a launcher start; the first idle periodic check consumes it and posts the options
     * dialog event instead of doing its normal work.
     */
    private boolean needToShowOptions;

    /**
     * Persists after the connection ends; only the next check method that starts a connection
     * changes it.
     */
    private int connectionReason = CONN_REASON_NONE;

    /**
     * Start of the post-installation polling window; 0 means no window is open, which disables
     * checkForTransactionActivity.
     */
    private long lastInstallationTicks = 0;
    /**
     * Set only when a polling sequence starts or ends, so the incremental delay counts from the
     * start of the sequence.
     */
    private long lastCheckTransTicks = 0;
    /**
     * Current window length, 120 s at the start and 20 s after a counter update;
     * checkForTransactionActivity subtracts it from the time elapsed since installation.
     */
    private long checkTransTimeout;
    /**
     * Must be non-empty for polling to go on; set after a successful installation and before each
     * CHKTRN connection.
     */
    private String lastInstallationDeviceAddress = "";
    /**
     * Transaction number taken from the last MATCH reply. A TRANS reply carrying the same number
     * ends polling. clearInstallationVars resets it to 0 on every disconnect.
     */
    private int currentTransactionID = 0;

    /**
     * Time of the last sighting; 0 means nothing was seen in the last five minutes, which switches
     * getIdleLoopCount and getRescanDelay to their battery-saving values.
     */
    private long lastDetectionTicks = 0;
    /**
     * Time of the last popup, either a deal popup or a web page; 0 disables the popup spacing
     * check.
     */
    private long lastPopupTicks = 0;
    /**
     * Delay requested by the beacon that produced the last popup; 0 falls back to
     * MIN_TIME_BETWEEN_POPUPS.
     */
    private long lastPopupDelay = 0;

    private final static int DETECTION_SHUTDOWN_TIMEOUT = 5 * 60 * 1000; // 5 min

    // Scrambling handshake data.
    private byte[] scrambleKey = new byte[3];
    /**
     * The phone's six key bytes, sent as the first frame of each connection; the device's six
     * bytes arrive in the first reply and computeCombinedKey mixes both into scrambleKey.
     */
    private byte[] phoneRandomKey = new byte[6];
    private byte[] mpiRandomKey = new byte[6];
    /**
     * False from connect until the handshake reply has been processed; while false, the next read
     * reply is parsed as the handshake and not as a command reply.
     */
    private boolean haveCombinedKey = false;

    /**
     * Loaded once in onCreate. An app update is started only when the file is present and its
     * version string differs from what the device reports.
     */
    private byte[] dsiAppFile = null;
    private String dsiAppVersion = "";

    /**
     * Running chain state for each direction. Every byte depends on the previous output byte and
     * on a rotating key index, so both ends must process every byte in the same order;
     * initScramblingVars resets all four at each connection.
     */
    private byte scrambleValueTx;
    private int scrambleIndexTx;
    private byte scrambleValueRx;
    private int scrambleIndexRx;

    /**
     * Idle ticks left before the next scan starts; onIdleTimeout counts it down.
     */
    private int idleLoopCount = 0;

    public BteBeaconService() {
    }

    /**
     * Clients bind to get the same binder object for the whole service lifetime.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return beaconBinder;
    }

    /**
     * The order matters: the handler must exist before anything posts, and both Bluetooth
     * callbacks are built before any scan starts. The detection stamp starts at now, so the first
     * cycles use the short rescan delay, and the app file is read from assets on the main thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();
        // Built from the application context so the handler is tied to the main looper and not to
        // a short-lived context.
        beaconHandler = new BeaconHandler(this, context);
        checkTransactionQueue = new LinkedList<String>();

        setupScanCallback();
        setupGattCallback();

        // Starting at now instead of 0 keeps the service out of battery-saving spacing for the
        // first five minutes.
        lastDetectionTicks = SystemClock.elapsedRealtime();
        lastSensorTicks = SystemClock.elapsedRealtime();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        loadDsiAppFile();
    }

    /**
     * Reads the whole asset into memory, then looks for the nine-byte marker "DSIBT App". The
     * version string is the printable run of bytes starting at the marker itself, so the marker is
     * part of the stored version. For example, the bytes "DSIBT App 2.1" followed by a zero byte
     * give the version "DSIBT App 2.1". Any exception leaves the file null and the version empty.
     */
    private void loadDsiAppFile() {
        dsiAppFile = null;
        dsiAppVersion = "";

        try {
            InputStream is = getApplicationContext().getAssets().open("DSIBTDldApp.bin");

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int count;
            // read returns -1 at end of stream; the loop also stops on a zero-length read.
            while ((count = is.read(data, 0, data.length)) > 0) {
                bos.write(data, 0, count);
            }
            is.close();
            bos.flush();

            byte[] appFileData = bos.toByteArray();
            // count is reused here as the total file length.
            count = appFileData.length;

            // Stopping 50 bytes before the end lets the version copy below read up to 50 bytes
            // from the marker without running past the array.
            for (int i = 0; i < count - 50; i++) {
                if (appFileData[i + 0] == 'D' && appFileData[i + 1] == 'S'
                        && appFileData[i + 2] == 'I' && appFileData[i + 3] == 'B'
                        && appFileData[i + 4] == 'T' && appFileData[i + 5] == ' '
                        && appFileData[i + 6] == 'A' && appFileData[i + 7] == 'p'
                        && appFileData[i + 8] == 'p') {

                    String version = "";
                    // Both j and i advance, so i ends past the copied text; the outer loop is left
                    // right after by the break below.
                    for (int j = 0; j < 50; j++, i++) {
                        // Copying stops at a control byte or any value above 122; Java bytes are
                        // signed, so values of 128 and above are negative and also stop the copy.
                        if (appFileData[i] < 32 || appFileData[i] > 122)
                            break;
                        version += (char) appFileData[i];
                    }

                    // The file is kept only when the marker was found; without it dsiAppFile stays
                    // null and updates are never attempted.
                    dsiAppFile = appFileData;
                    dsiAppVersion = version;

                    logStatusText("Loaded DSI app version: " + version);
                    break;
                }
            }

        } catch (Exception ex) {

        }

        if (dsiAppFile == null) {
            logStatusText("Could not load DSI app file!");
        }
    }

    /**
     * Each check method that walks the library calls this first and releaseAccess on its return
     * paths; both do nothing when the library is unavailable.
     */
    private void acquireAccess() {
        IBteInternalLibrary library = getLibrary();
        if (library != null)
            library.acquireAccess();
    }

    private void releaseAccess() {
        IBteInternalLibrary library = getLibrary();
        if (library != null)
            library.releaseAccess();
    }

    /**
     * Shows a Toast, so it must run on a looper thread; worker threads go through
     * postSmallNotification instead.
     */
    private void showSmallNotification(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        Log.d(tag, text);
    }

    /**
     * Routes the text through EVT_SHOW_TOAST_MSG so the Toast is shown from the main looper,
     * whatever thread called this.
     */
    private void postSmallNotification(String text) {
        postLocalEvent(EVT_SHOW_TOAST_MSG, text);
    }

    private void showOneMoment() {
        postSmallNotification("One moment please...");
    }

    /**
     * Blocking HTTP GET, called only from the worker threads (StartCmdThread, ConfigRequestThread
     * and UpcLookupRequestThread). It returns an empty string for any exception or any status of
     * 400 or more, and shows a "one moment" toast before the request and an error toast on an
     * empty result when showErrors is set.
     */
    private String getUriResponse(String uri, boolean showErrors) {
        if (showErrors)
            showOneMoment();

        String response = "";
        try {
            URL url = new URL(uri);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                int responseCode = urlConnection.getResponseCode();
                String responseMessage = urlConnection.getResponseMessage();
                Log.d(tag, "Response " + Integer.toString(responseCode) + " - " + responseMessage);
                // Any status below 400 has its body read; for 400 and above the result stays
                // empty, and so does the error path.
                if (responseCode < 400) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    byte[] data = new byte[256];
                    int n;
                    // Each byte is widened to one char without charset decoding, so only
                    // single-byte text comes through unchanged.
                    while ((n = in.read(data)) > 0) {
                        for (int i = 0; i < n; i++) {
                            response += (char) data[i];
                        }
                    }
                    in.close();
                }
            } catch (Exception e) {
                Log.d(tag, e.toString());
            } finally {
                // Runs on success and on failure, so the connection is always released.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
        }

        // An empty body is treated the same as a failure for the error toast.
        if (response.isEmpty() && showErrors) {
            postSmallNotification("Could not obtain host response!");
        }

        return response;
    }

    /**
     * Debounced by MIN_TIME_BETWEEN_OPTIONS_DLGS. The receiver is asked first, and the service
     * opens OptionsActivity only when it answers with one of the three HANDLE_*_IN_SERVICE values.
     */
    private void onShowOptionsDlg(String totalURI)
    {
        // 0 means no dialog has been shown yet; otherwise at least 5 s must have passed. For
        // example, a second request 3 s after the first is dropped.
        if (lastChosenNotificationTicks == 0 || (SystemClock.elapsedRealtime() - lastChosenNotificationTicks) >= MIN_TIME_BETWEEN_OPTIONS_DLGS) {
            if (notificationReceiver != null) {
                // The stamp is taken before the receiver answers, so a declined request still
                // starts a new 5 s gap.
                lastChosenNotificationTicks = SystemClock.elapsedRealtime();
                NrReturnValue rv = notificationReceiver.onNotificationChosen(totalURI);
                // Any other answer means the receiver handled the item itself, and no activity is
                // started.
                if (rv == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                    rv == NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE ||
                    rv == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE)
                {
                    try {
                        Intent intent = new Intent(this, OptionsActivity.class);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory("showOptions");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("allowConfigWxS", allowConfigWxS);

                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.d(tag, "Can't show options!");
                        Log.d(tag, ex.toString());
                    }
                }
            }
        }
    }

    /**
     * Stamps lastChosenNotificationTicks itself, so a shake right after a dialog, or the reverse,
     * is held back by the same 5 s gap.
     */
    private void invokeScanActivity() {
        try {
            // Taken before startActivity, so even a failed launch counts for the debounce.
            lastChosenNotificationTicks = SystemClock.elapsedRealtime();

            Intent intent = new Intent(this, BteCaptureActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory("scanUpc");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Extras passed to BteCaptureActivity.
            intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            intent.putExtra("SAVE_HISTORY", false);

            startActivity(intent);
        } catch (Exception ex) {
            Log.d(tag, "Can't scan!");
            Log.d(tag, ex.toString());
        }
    }

    /**
     * Same debounce and receiver check as onShowOptionsDlg, but the receiver is asked through
     * onScanNotificationChosen and the capture activity is opened.
     */
    private void onShowScanActivity(String totalURI)
    {
        if (lastChosenNotificationTicks == 0 || (SystemClock.elapsedRealtime() - lastChosenNotificationTicks) >= MIN_TIME_BETWEEN_OPTIONS_DLGS) {
            if (notificationReceiver != null) {
                lastChosenNotificationTicks = SystemClock.elapsedRealtime();
                NrReturnValue rv = notificationReceiver.onScanNotificationChosen(totalURI);
                if (rv == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                    rv == NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE ||
                    rv == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE)
                {
                    invokeScanActivity();
                }
            }
        }
    }

    /**
     * The defaults describe a failed lookup; lookupRuleAtHost returns a fresh default instance on
     * every failure path.
     */
    private class LookupResult {
        boolean succeeded = false;
        int dealID = 0;
        int ruleID = 0;
        String dealName = "";
    }

    //
    // Looks up the rule of a deal at the host and configures the deal with it.
    //
    private LookupResult lookupRuleAtHost(int dealID, boolean forLookup) {
        // The request path is built from the deal ID. The labelled blocks below send failures to
        // two places: a parse or network exception leaves obtainFailed and shows "Error in
        // obtaining rule", while an unknown rule type or a configure failure leaves configFailed
        // and skips that toast. Every failure returns a default LookupResult, and forLookup set to
        // true suppresses all toasts for background configuration.
        String webURL = URL_PREFIX + "deals/" + Integer.toString(dealID) + "/rule";
        logStatusText(webURL);

        LookupResult result = null;
        // break configFailed jumps past the "Error in obtaining rule" toast straight to the
        // failure return.
        configFailed:
        {
            obtainFailed:
            {
                try {
                    // With forLookup false the lookup was requested by the user, so the progress
                    // and error toasts are shown.
                    String response = getUriResponse(webURL, !forLookup);
                    logStatusText(response);

                    // An empty or non-JSON response throws here and is caught below as
                    // obtainFailed.
                    JSONObject jsonObject = new JSONObject(response);
                    String ruleText = getJsonString(jsonObject, "rule");

                    // The rule text carries its own fields: the name under R.NAM, the rule ID and
                    // type name as items 0 and 1 of R.BGN, the version under R.VER, and the
                    // installation and application RSSI under R.INS and R.APP.
                    String dealName = BteRuleTextHelper.extractStringFromRuleText(ruleText, "R.NAM", -1);
                    int ruleID = BteRuleTextHelper.extractIntFromRuleText(ruleText, "R.BGN", 0);
                    // Upper-cased so "instant", "Instant" and "INSTANT" all match.
                    String ruleTypeName = BteRuleTextHelper.extractStringFromRuleText(ruleText, "R.BGN", 1).toUpperCase();
                    int ruleType = IBteInjectionRule.RULE_TYPE_UNKNOWN;
                    if (ruleTypeName.contentEquals("INSTANT"))
                        ruleType = IBteInjectionRule.RULE_TYPE_INSTANT;
                    else if (ruleTypeName.contentEquals("BASKET"))
                        ruleType = IBteInjectionRule.RULE_TYPE_BASKET;
                    else if (ruleTypeName.contentEquals("CLUB"))
                        ruleType = IBteInjectionRule.RULE_TYPE_CLUB;
                    else
                        break configFailed;

                    String ruleVersion = BteRuleTextHelper.extractStringFromRuleText(ruleText, "R.VER", -1);
                    int installationRSSI = BteRuleTextHelper.extractIntFromRuleText(ruleText, "R.INS", 0);
                    int applicationRSSI = BteRuleTextHelper.extractIntFromRuleText(ruleText, "R.APP", 0);
                    String postApplicationURL = getJsonString(jsonObject, "url");

                    IBteInternalLibrary library = getLibrary();
                    // Any exception in this call, including one from a missing library, also lands
                    // in obtainFailed.
                    IBteResult result2 = library.configureDealWithRule(
                            dealID, dealName, ruleID, ruleType, ruleVersion, ruleText,
                            installationRSSI, applicationRSSI, postApplicationURL);
                    // Set before the result is checked, so the database is saved on the next flush
                    // even when configuration fails.
                    needToSaveDB = true;

                    if (result2.isSuccess()) {
                        result = new LookupResult();
                        result.succeeded = true;
                        result.dealID = dealID;
                        result.ruleID = ruleID;
                        result.dealName = dealName;
                        return result;
                    }
                    else {
                        if (!forLookup)
                            postSmallNotification("Could not configure rule.");
                        break configFailed;
                    }

                } catch (Exception ex) {
                    // The break leaves obtainFailed, so the "Error in obtaining rule" toast below
                    // is reached.
                    break obtainFailed;
                }
            }

            // Reached only through obtainFailed; the configFailed breaks skip this line.
            if (!forLookup)
                postSmallNotification("Error in obtaining rule.");
        }

        // Shared failure return for both labelled paths.
        result = new LookupResult();
        return result;
    }

    /**
     * Runs on StartCmdThread. Matching uses a lower-cased copy, while the original URI is passed
     * on to the dialog events.
     */
    private void onProcessURL(String totalURI) {
        Log.d(tag, "** onProcessURL **" + totalURI);

        // Only the prefixes are compared case-insensitively; the dialogs receive totalURI
        // unchanged.
        String lc = totalURI.toLowerCase();
        // Reload needs no work here, since onStartCommand has already resumed the scan loop for
        // any URI that is not a notification.
        if (lc.startsWith("onibte://reload")) {
            // Nothing to do for reload.
        } else if (lc.startsWith("onibte://notification/scan")) {
            // Tested before the plain notification prefix, because that prefix would also match a
            // scan notification URI.
            postLocalEvent(EVT_SHOW_SCAN_ACTIVITY, totalURI);
        } else if (lc.startsWith("onibte://notification")) {
            postLocalEvent(EVT_SHOW_OPTIONS_DLG, totalURI);
        } else if (lc.startsWith("onibte://br")) {
            int dealID = Integer.parseInt(lc.substring(11));
            LookupResult lr = lookupRuleAtHost(dealID, false);
            // The deal is activated only after its rule was fetched and configured; a failed
            // lookup has already shown its own toast.
            if (lr.succeeded) {
                IBteInternalLibrary library = getLibrary();
                IBteResult result2 = library.activateDeal(dealID);
                if (result2.isSuccess()) {
                    postSmallNotification(lr.dealName + " claimed.");
                }
                else {
                    postSmallNotification(lr.dealName + " NOT claimed.");
                }
            }
        }
    }

    /**
     * The URI comes from the intent data or, failing that, from the "uri" extra. An empty URI with
     * ACTION_MAIN means a launcher start: options are shown on the first idle tick and WxS
     * configuration is not allowed. Notification URIs do not resume scanning, so tapping a
     * notification only opens the dialog. URI processing may do network I/O and therefore runs on
     * its own thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "** onStartCommand: f=" + Integer.toString(flags) + ", id=" + Integer.toString(startId));

        // Holds the URI text as given; the name is reused for the value that is later lower-cased
        // in onProcessURL.
        String lc = "";
        Uri uriData = intent.getData();
        if (uriData != null)
            lc = uriData.toString();

        // The extra is checked only when the data URI was missing or empty; a missing extra also
        // leaves an empty string.
        if (lc.isEmpty()) {
            lc = intent.getStringExtra("uri"); // Alternate method ...
            if (lc == null)
                lc = "";
        }

        // Reset on every start, so only the launcher path below turns WxS configuration off.
        allowConfigWxS = true;

        // Called from Android startup process?
        if (lc.isEmpty()) {
            // A start from the system carries no URI; only ACTION_MAIN changes anything.
            String action = intent.getAction();
            if (action != null) {
                Log.d(tag, "Startup action: " + action);
                // Startup from icon (on phone/tablet)?
                if (action.contentEquals(Intent.ACTION_MAIN)) {
                    // Consumed by the first idle periodic check, which posts the options dialog
                    // event.
                    needToShowOptions = true;
                    allowConfigWxS = false;
                    showOneMoment();
                }
            }
        }

        // Notification URIs skip the resume so a tap only shows the dialog; all other starts,
        // including reload and deal-claim URIs, restart or continue the scan loop.
        if (lc.isEmpty() ||
                !lc.startsWith("onibte://notification")) {
            resumeOperation();
        }

        // Process the URI in a separate thread ...
        if (!lc.isEmpty()) {
            // Processing starts only after the resume above has posted its event.
            logStatusText("Invoked with: " + lc);
            // The thread calls onProcessURL, which may block on lookupRuleAtHost.
            new StartCmdThread(lc).start();
        }

        // Both are refreshed on every start so the scan notification and the accelerometer
        // listener match the current options.
        checkScanOption();
        checkShakeToScanOption();

        // Don't restart after being killed
        return START_NOT_STICKY;
    }

    /**
     * pauseOperation only posts the pause work to the handler; the notifications are cancelled at
     * once.
     */
    @Override
    public void onDestroy() {
        pauseOperation();
        cancelNotifications();

        super.onDestroy();
    }

    /**
     * Null whenever the library singleton cannot supply its internal interface; callers that check
     * for null skip their work in that case.
     */
    private IBteInternalLibrary getLibrary() {
        IBteResultObject<IBteInternalLibrary> result = BteLibrary.getInstance()
                .getInternalLibrary();
        if (result.isSuccess()) {
            return result.getObjectValue();
        } else {
            return null;
        }
    }

    /**
     * Null when the library reports failure for its beacon store.
     */
    private IBteInternalBeacons getBeacons() {
        IBteInternalLibrary library = getLibrary();
        IBteResultObject<IBteInternalBeacons> result = library.getInternalBeacons();
        if (result.isSuccess()) {
            return result.getObjectValue();
        }

        return null;
    }

    /**
     * In selective mode any line containing one of the four markers is dropped, which hides the
     * per-scan and per-sighting chatter.
     */
    private void logStatusText(String text) {
        if (debugLogMode == DEBUG_LOG_MODE_VERBOSE)
            Log.d(tag, text);
        else if (debugLogMode == DEBUG_LOG_MODE_SELECTIVE) {
            // Any debugLogMode other than the two known values logs nothing.
            if (text.contains("SCAN") ||
                    text.contains("EXAM") ||
                    text.contains("OnLE") ||
                    text.contains("ONI-"))
                return;
            Log.d(tag, text);
        }
    }

    /**
     * Used only for log text; unknown values print as UNKNOWN.
     */
    private String getStateName(int state) {
        return state == STATE_DISABLED ? "DISABLED" :
                state == STATE_IDLE ? "IDLE" :
                        state == STATE_SCANNING ? "SCANNING" :
                                state == STATE_EXAMINING ? "EXAMINING" :
                                        state == STATE_CONNECTING ? "CONNECTING" :
                                                state == STATE_DISCOVERING ? "DISCOVERING" :
                                                        state == STATE_WRITING ? "WRITING" :
                                                                state == STATE_READING ? "READING" :
                                                                        state == STATE_STOPPING ? "STOPPING" :
                                                                                state == STATE_DISCONNECTING ? "DISCONNECTING" :
                                                                                        state == STATE_DISCONNECTED ? "DISCONNECTED" :
                                                                                                "UNKNOWN"
                ;
    }

    /**
     * Logs only real changes, with the time, the recovery state and the connection reason.
     * resumeOperation and disconnectFromGatt assign communicationState directly, so those changes
     * are not logged.
     */
    private void setCommunicationState(int state) {
        if (communicationState != state) {
            communicationState = state;

            String txt = "[" + Long.toString(SystemClock.elapsedRealtime()) + "] State: ";
            txt += getStateName(state);
            txt += ", rs=" + Integer.toString(bleRecoveryState);
            txt += ", cr=" + Integer.toString(connectionReason);
            logStatusText(txt);
        }
    }

    /**
     * The one entry point for work from other threads: the message joins the main-looper queue and
     * runs after everything already queued.
     */
    private void postLocalEvent(int event, Object obj) {
        beaconHandler.sendMessage(beaconHandler.obtainMessage(event, obj));
    }

    /**
     * Used for timed retries such as the one-second EVT_RESUME; clearRunnables does not cancel
     * these messages, only the Runnables.
     */
    private void postLocalEventDelayed(int event, Object obj, long delay) {
        beaconHandler.sendMessageDelayed(beaconHandler.obtainMessage(event, obj), delay);
    }

    /**
     * Runs on the handler, so it is ordered after any events already queued. With an adapter it
     * stops the scan and leaves the state at STOPPING; with none it settles on DISABLED or IDLE.
     * Because pauseOperation has already cancelled the timers, no further tick restarts the loop
     * until resumeOperation.
     */
    private Runnable pauseRunnable = new Runnable() {
        @Override
        public void run() {
            // The connection is closed directly, without waiting for a disconnect callback.
            if (bluetoothGatt != null)
                bluetoothGatt.close();
            clearGattVars("1");

            // STOPPING is not IDLE, so any periodic event still queued does nothing.
            if (bluetoothAdapter != null) {
                setCommunicationState(STATE_STOPPING);

                // stopLeScan exists only from API 18, the same level the callback was created for.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    bluetoothAdapter.stopLeScan(localLeScanCallback);
                }
            } else {
                // Without an adapter the state goes back to IDLE while the service is enabled, so
                // a later resume can restart from there.
                if (!serviceEnabled)
                    setCommunicationState(STATE_DISABLED);
                else
                    setCommunicationState(STATE_IDLE);
            }
        } // run()
    }; // pauseRunnable

    /**
     * Each of these Runnables only posts its event, so a pending timer can be cancelled by object
     * identity with removeCallbacks, while the real work still goes through the dispatcher and its
     * logging.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            postLocalEvent(EVT_SCAN_TIMEOUT, null);
        }
    };

    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            postLocalEvent(EVT_IDLE_TIMEOUT, null);
        }
    };

    private Runnable periodicRunnable = new Runnable() {
        @Override
        public void run() {
            postLocalEvent(EVT_CHECK_PERIODICS, null);
        }
    };

    private Runnable discoveryRunnable = new Runnable() {
        @Override
        public void run() {
            postLocalEvent(EVT_DISCOVERY_STUCK, null);
        }
    };

    /**
     * Public restart entry point. It first flushes options so the enable flags are current. A
     * disabled service is turned on and resumed; an idle one has its timers cancelled and is
     * resumed; a busy one is left alone, because the running sequence returns to idle and restarts
     * the loop itself.
     */
    public void resumeOperation() {
        // Check for saving library DB or other library activity ...
        checkForSavingDB();
        // A service flagged enabled can still sit in STATE_DISABLED after onResumeEvent or
        // onIdleTimeout, so both conditions lead to a fresh start.
        if (!serviceEnabled || communicationState == STATE_DISABLED) {
            serviceEnabled = true;
            IBteOptions options = getOptions();
            options.enableBteService(true);

            communicationState = STATE_IDLE;
            postLocalEvent(EVT_RESUME, null);
        } else if (communicationState == STATE_IDLE) {
            // Cancels the pending tick and periodic timers so the restart does not run a second
            // loop alongside the old one.
            clearRunnables();
            postLocalEvent(EVT_RESUME, null);
        } else {
            // communicationState == SCANNING, CONNECTING or DISCONNECTING
        }
    }

    /**
     * Removes only the Runnables posted with postDelayed; events already sent as Messages stay
     * queued.
     */
    private void clearRunnables() {
        // Since stop/start executes postdelayed runnables, make sure they are
        // all canceled before a restart!
        beaconHandler.removeCallbacks(stopRunnable);
        beaconHandler.removeCallbacks(startRunnable);
        beaconHandler.removeCallbacks(periodicRunnable);
        beaconHandler.removeCallbacks(discoveryRunnable);
    }

    /**
     * Called on every disconnect and every DISCONNECTED event, so no installation or configuration
     * job outlives its connection.
     */
    private void clearInstallationVars() {
        installationBeacon = null;
        installationDongle = null;
        configData = null;
        installationRule = null;
        installationIndex = 0;
        installationPercent = 0;
        installationDeviceAddress = "";
        installationCmds = null;
        // Resetting the transaction ID here means a TRANS reply in a later polling connection is
        // compared with 0 unless a new MATCH arrives first.
        currentTransactionID = 0;
    }

    /**
     * Only drops the reference; closing the connection is left to pauseRunnable and
     * onGattDisconnected. The reason tag identifies the caller in the log.
     */
    private void clearGattVars(String reason) {
        logStatusText("clearGattVars [" + reason + "]");

        // Once this is null, writeCharacteristic and readCharacteristic do nothing, so late calls
        // on a finished connection have no effect.
        bluetoothGatt = null;
    }

    /**
     * Timers are cancelled at once; the Bluetooth shutdown itself runs later on the handler.
     */
    public void pauseOperation() {
        clearRunnables();
        beaconHandler.post(pauseRunnable);

        // Shake detection stops even when the option is on; checkShakeToScanOption registers the
        // listener again.
        sensorManager.unregisterListener(this);
    }

    /**
     * Removes all three status-bar items, including the scan shortcut.
     */
    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(STAT_NOTIFY_ID_BCN);
        notificationManager.cancel(STAT_NOTIFY_ID_MPI);
        notificationManager.cancel(NOTIFY_ID_SCAN);
    }

    /**
     * Acts only while scanning or examining and leaves the state at STOPPING; callers set IDLE
     * afterwards. All timers are cancelled too, including the pending stopRunnable.
     */
    private void stopScan() {
        // In any other state the scan is not running under this loop, so nothing is stopped.
        if (communicationState == STATE_SCANNING || communicationState == STATE_EXAMINING) {
            logStatusText("Stopped scan");
            setCommunicationState(STATE_STOPPING);

            // Cancels the stopRunnable of the current scan so no second scan-timeout event fires.
            clearRunnables();

            if (bluetoothAdapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    bluetoothAdapter.stopLeScan(localLeScanCallback);
                }
            }
        }
        else {
            logStatusText("Ignore: stop scan");
        }
    }

    /**
     * One tick of RESUME_DELAY while something has been seen in the last five minutes; otherwise
     * 60 ticks, about a minute.
     */
    private int getIdleLoopCount() {
        // if battery-saving-mode, wait a minute between scans
        return ((lastDetectionTicks != 0) ? 1 : BATTERY_SAVER_LOOP_COUNT);
    }

    /**
     * 3 s between scans while something has been seen lately; otherwise 60 s.
     */
    private long getRescanDelay() {
        // if battery-saving-mode, wait a minute between scans
        return ((lastDetectionTicks != 0) ? RESCAN_DELAY : 60 * 1000);
    }

    /**
     * After five minutes without a sighting, the service switches to battery-saving spacing and
     * clears the status icons; the next sighting in the scan callback sets lastDetectionTicks
     * again.
     */
    private void checkDetectionTimeout() {
        // 0 already means battery-saving mode, so the check runs only once per quiet period.
        if (lastDetectionTicks != 0 && (SystemClock.elapsedRealtime() - lastDetectionTicks) >= DETECTION_SHUTDOWN_TIMEOUT) {
            logStatusText("Nothing detected lately");
            lastDetectionTicks = 0;
            cancelNotifications();
        }
    }

    /**
     * Entry to the scan loop after a resume, a recovery step or a failure. The adapter is fetched
     * fresh each time. Each branch either schedules another resume in a second, starts the idle
     * countdown, or hands over to the periodic checks when scanning is off. Below API 18, or
     * without BLE hardware, nothing is scheduled and the loop stops.
     */
    private void onResumeEvent() {
        // Any pending tick, scan or discovery timer from the previous round is cancelled before a
        // new one is planned.
        clearRunnables();
        clearGattVars("2");
        // Cleared so a stale adapter from before a recovery switch-off is never reused.
        bluetoothAdapter = null;

        // Done on every resume, so a quiet period is noticed even when no scan runs.
        checkDetectionTimeout();

        // Leaves the loop stopped until resumeOperation enables the service.
        if (!serviceEnabled) {
            setCommunicationState(STATE_DISABLED);
        } else if (!scanningEnabled) {
            // If loop idle, this will make sure library gets filled ...
            postLocalEvent(EVT_CHECK_PERIODICS, null);
        } else {
            // Everything below needs the API 18 BluetoothManager and LE scan calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Context context = getApplicationContext();
                BluetoothManager manager = (BluetoothManager) context
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = manager.getAdapter();
                // The adapter can be missing, for example on a device without Bluetooth; the
                // service retries every second while staying IDLE.
                if (bluetoothAdapter == null) {
                    setCommunicationState(STATE_IDLE); // idle version, so this is checked again in a sec ...
                    postLocalEventDelayed(EVT_RESUME, null, RESUME_DELAY);
                } else if (bleRecoveryState == BLE_RECOVERY_STATE_AWAIT_DISABLE) {
                    // Bluetooth is switched on only once the earlier disable has taken effect;
                    // until then the service checks again every second.
                    if (!bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.enable();
                        bleRecoveryState = BLE_RECOVERY_STATE_AWAIT_ENABLE;
                    }

                    setCommunicationState(STATE_IDLE); // idle version, so this is checked again in a sec ...
                    postLocalEventDelayed(EVT_RESUME, null, RESUME_DELAY);
                } else if (!bluetoothAdapter.isEnabled()) {
                    // Bluetooth is off outside recovery; the resume is retried every second until
                    // it comes back.
                    setCommunicationState(STATE_IDLE);
                    // This value is replaced before use, since the retry comes back through
                    // onResumeEvent.
                    idleLoopCount = getIdleLoopCount();
                    postLocalEventDelayed(EVT_RESUME, null, RESUME_DELAY);
                } else {
                    // A working adapter after AWAIT_ENABLE ends the recovery; from ERROR the state
                    // stays until the next scan succeeds.
                    if (bleRecoveryState == BLE_RECOVERY_STATE_AWAIT_ENABLE) {
                        bleRecoveryState = BLE_RECOVERY_STATE_NORMAL;
                        logStatusText("Bluetooth re-enabled during recovery.");
                    }

                    // Without the LE feature no tick is scheduled, so the loop stops at IDLE.
                    PackageManager pm = context.getPackageManager();
                    if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        setCommunicationState(STATE_IDLE);
                        idleLoopCount = getIdleLoopCount();
                        // The first idle tick comes after one second; onIdleTimeout then counts
                        // down the rest of the loop.
                        beaconHandler.postDelayed(startRunnable, RESUME_DELAY);
                    }
                }
            }
        }
    }

    /**
     * Each call uses up one tick. At zero it starts a scan for SCAN_TIME_WINDOW. For example, a
     * count of 60 reposts itself 59 times and scans on the sixtieth call, about a minute later,
     * while a count of 1 scans on the first call. A failed scan start escalates bleRecoveryState
     * and resumes.
     */
    private void onIdleTimeout() {
        // Counting down first means a count of 1 scans at once; checkForDoingScan uses that to
        // trigger an immediate scan.
        --idleLoopCount;
        // The next tick is scheduled the same way as in onResumeEvent, one RESUME_DELAY later.
        if (idleLoopCount > 0) {
            beaconHandler.postDelayed(startRunnable, RESUME_DELAY);
        } else {
            if (!serviceEnabled) {
                setCommunicationState(STATE_DISABLED);
            } else if (!scanningEnabled) {
                // If loop idle, this will make sure library gets filled ...
                postLocalEvent(EVT_CHECK_PERIODICS, null);
            } else {
                // Checked before each scan so a long quiet period is noticed even while the loop
                // keeps running.
                checkDetectionTimeout();

                setCommunicationState(STATE_SCANNING);
                // Stamped at scan start and again at scan end; checkForDoingScan measures the
                // rescan delay from the later stamp.
                lastAttemptedScanTicks = SystemClock.elapsedRealtime();

                // cause beacons to "age" ...
                stopBeaconDetections();

                // The scan starts only when every condition holds; startLeScan returning false
                // counts as a failure below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        && bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                        && bluetoothAdapter.startLeScan(localLeScanCallback)) {
                    // A scan that starts successfully ends any recovery state.
                    if (bleRecoveryState != BLE_RECOVERY_STATE_NORMAL) {
                        bleRecoveryState = BLE_RECOVERY_STATE_NORMAL;
                        logStatusText("Bluetooth re-enabled during recovery.");
                    }

                    // Detection is started again after the successful start, matching the
                    // stopBeaconDetections call just above.
                    startBeaconDetections();

                    logStatusText("Started BLE scan");
                    // Ends the scan through EVT_SCAN_TIMEOUT after five seconds.
                    beaconHandler.postDelayed(stopRunnable, SCAN_TIME_WINDOW);
                }
                else {
                    logStatusText("Can't start BLE scan!");
                    // The state is still SCANNING here, so stopScan moves it to STOPPING and
                    // cancels all timers.
                    stopScan();

                    // The first failure only marks ERROR and retries; a second failure in a row
                    // switches Bluetooth off below.
                    if (bleRecoveryState == BLE_RECOVERY_STATE_NORMAL)
                        bleRecoveryState = BLE_RECOVERY_STATE_ERROR;
                    else if (bleRecoveryState == BLE_RECOVERY_STATE_ERROR) {
                        // Switching Bluetooth off hands control to the AWAIT_DISABLE branch of
                        // onResumeEvent, which turns it back on.
                        bluetoothAdapter.disable();
                        bluetoothAdapter = null;
                        bleRecoveryState = BLE_RECOVERY_STATE_AWAIT_DISABLE;
                        logStatusText("Bluetooth disabled for recovery (scan failure).");
                    }

                    // IDLE plus an immediate resume retries without waiting for the idle
                    // countdown.
                    setCommunicationState(STATE_IDLE);
                    postLocalEvent(EVT_RESUME, null);
                }
            }
        }
    }

    /**
     * Starts a connection with the shared callback. Each connection gets new random key bytes and
     * a reset scrambler, so the handshake always begins from the same initial chain state. A null
     * result posts DISCONNECTED with a null gatt, which finishes the round and triggers recovery.
     */
    private void connectToGatt(BluetoothDevice device) {
        clearGattVars("3");

        setCommunicationState(STATE_CONNECTING);
        Context context = getApplicationContext();
        // autoConnect false asks for a direct connection attempt instead of waiting in the
        // background for the device.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        // The null gatt in the posted event is allowed: onGattDisconnected closes only a non-null
        // gatt.
        if (bluetoothGatt == null) {
            logStatusText("Can't connect to GATT server!");
            justHadFailure = true;
            postLocalEvent(EVT_DISCONNECTED, null);
        } else {
            // Reset only after a connection object exists, because the handshake in
            // onGattServicesDiscovered sends phoneRandomKey.
            initScramblingVars();

            logStatusText("Connecting to GATT server");
        }
    }

    /**
     * Ends the current job before the link is gone. The callers pass bluetoothGatt, which is read
     * before clearGattVars empties the field, so the live connection still receives disconnect.
     * The DISCONNECTED callback that follows closes it and posts FINISHED. The state is set
     * directly, so the change is not logged.
     */
    private void disconnectFromGatt(String reason, BluetoothGatt gatt) {
        logStatusText("Disconnect: reason = " + reason);

        // With the field cleared, any write or read helper called later on this connection does
        // nothing.
        clearGattVars("4");
        clearInstallationVars();

        // DISCONNECTING matches none of the read, write or discovery states, so late callbacks
        // from this connection are ignored.
        communicationState = STATE_DISCONNECTING;

        // A null gatt means there is nothing to disconnect; the caller must then finish the round
        // some other way.
        if (gatt != null)
            gatt.disconnect();
    }

    /**
     * Arms a ten-second watchdog before the request, so a callback that never comes still ends in
     * onDiscoveryStuck; onGattServicesDiscovered cancels it.
     */
    private void discoverGattServices(BluetoothGatt gatt) {
        setCommunicationState(STATE_DISCOVERING);
        // clearRunnables also removes this watchdog, so a resume or a new job cancels it.
        beaconHandler.postDelayed(discoveryRunnable, DISCOVERY_TIMEOUT);
        gatt.discoverServices();
    }

    /**
     * Both calls do nothing when the beacon store is unavailable.
     */
    private void startBeaconDetections() {
        IBteInternalBeacons beacons = getBeacons();
        if (beacons != null) {
            beacons.startDetection();
        }
    }

    /**
     * Paired with startBeaconDetections around each scan, so the library can age out beacons that
     * were not seen in the last scan.
     */
    private void stopBeaconDetections() {
        IBteInternalBeacons beacons = getBeacons();
        if (beacons != null) {
            beacons.stopDetection();
        }
    }

    /**
     * Walks the beacon store under the access lock and builds two display lists from recently seen
     * devices: APB devices in the beacon list and DSI or APD devices in the MPI list. Each entry
     * is "name (ID, RSSI)" followed by the non-empty firmware and software revisions on extra
     * lines. Every recent device is also logged, and the lists then replace the two status
     * notifications.
     */
    private void logCachedBeacons() {
        // The lock is taken before the store is fetched, because the walk reads many beacon fields
        // one call at a time.
        acquireAccess();
        IBteInternalBeacons beacons = getBeacons();
        if (beacons != null) {
            int nBeacons = 0;
            int nMPIs = 0;

            ArrayList<String> beaconList = new ArrayList<String>();
            ArrayList<String> mpiList = new ArrayList<String>();

            int b, cnt;
            IBteResultInt result = beacons.getCount();
            if (result.isSuccess()) {
                cnt = result.getIntValue();
                for (b = 0; b < cnt; b++) {
                    IBteResultObject<IBteInternalBeacon> result2 = beacons.getInternalBeaconByIndex(b);
                    if (result2.isSuccess()) {
                        IBteInternalBeacon beacon = result2.getObjectValue();

                        // Only recent sightings are counted, so devices out of range drop off the
                        // notification after the library ages them.
                        if (beacon.wasDetectedRecently()) {

                            IBteResultString result3 = beacon.getBeaconID();
                            IBteResultString result6 = beacon.getName();
                            IBteResultString result7 = beacon.getFirmwareRevision();
                            IBteResultString result8 = beacon.getSoftwareRevision();
                            int rssi = beacon.getRSSI();
                            int deviceType = beacon.getDeviceType();

                            // TP devices are logged below but appear in neither list.
                            if (deviceType == IBteInternalBeacon.DEVICE_TYPE_ONI_APB) {
                                ++nBeacons;
                                beaconList.add(result6.getStringValue() + " (" + result3.getStringValue() + ", " + Integer.toString(rssi) + ")");
                                if (result7.isSuccess()) {
                                    String revision = result7.getStringValue();
                                    if (!revision.isEmpty())
                                        beaconList.add(revision);
                                }
                                if (result8.isSuccess()) {
                                    String revision = result8.getStringValue();
                                    if (!revision.isEmpty())
                                        beaconList.add(revision);
                                }
                            } else if (deviceType == IBteInternalBeacon.DEVICE_TYPE_ONI_DSI ||
                                    deviceType == IBteInternalBeacon.DEVICE_TYPE_ONI_APD) {
                                // DSI and APD devices share the MPI/Dongle notification.
                                ++nMPIs;
                                mpiList.add(result6.getStringValue() + " (" + result3.getStringValue() + ", " + Integer.toString(rssi) + ")");
                                if (result7.isSuccess()) {
                                    String revision = result7.getStringValue();
                                    if (!revision.isEmpty())
                                        mpiList.add(revision);
                                }
                                if (result8.isSuccess()) {
                                    String revision = result8.getStringValue();
                                    if (!revision.isEmpty())
                                        mpiList.add(revision);
                                }
                            }

                            IBteResultInt result4 = beacon.getDealID();
                            IBteResultString result5 = beacon.getDeviceAddress();
                            String deviceName = beacon.getDeviceName();
                            int dc = beacon.getDetectionCount();

                            logStatusText(deviceName +
                                    " " + result5.getStringValue() + "/" + result3.getStringValue() +
                                    ", " + Integer.toString(rssi) + " (" + Integer.toString(dc) + ")" +
                                    ", deal " + Integer.toString(result4.getIntValue()));
                        }
                    }
                }
            }

            // Released before the notifications are built, since the notification code does not
            // read the store.
            releaseAccess();

            // A disabled service shows the empty "detection disabled" notifications instead of
            // stale lists.
            if (serviceEnabled) {
                showBCNNotificationBarIcon(beaconList);
                showMPINotificationBarIcon(mpiList);
            } else {
                showEmptyBeaconMpiNotifications();
            }
        }
    }

    /**
     * Ends one scan window. A timeout that arrives after the state has moved on, for example after
     * a connection started, is ignored. Otherwise it stops scanning and detection, refreshes the
     * notifications, stamps the end time for checkForDoingScan and hands over to the periodic
     * checks, which decide on a connection or the next scan.
     */
    private void onScanTimeout() {
        // Stale timeouts are expected, since the scan can be ended early by other paths.
        if (communicationState != STATE_SCANNING) {
            logStatusText("Ignoring scan timeout");
            return; // ****
        }

        // stopScan moves to STOPPING and cancels the timers, and IDLE is set right after so the
        // periodic checks will run.
        stopScan();
        stopBeaconDetections();

        setCommunicationState(STATE_IDLE);

        // Notifications are refreshed while the sightings are still fresh.
        logCachedBeacons();
        // Measured from the scan end, so a 3 s rescan delay means 3 s of gap after the scan and
        // not after its start.
        lastAttemptedScanTicks = SystemClock.elapsedRealtime();

        // Periodic checks run once at once; they reschedule themselves unless a check starts a
        // connection or a rescan.
        postLocalEvent(EVT_CHECK_PERIODICS, null);
    }

    /**
     * A new ToneGenerator is created for each sound on the notification stream at full volume.
     */
    private void playBeep() {
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tg.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    private void playDoubleBeep() {
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tg.startTone(ToneGenerator.TONE_PROP_ACK);
    }

    private void playErrorTone() {
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tg.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY_ONE_SHOT);
    }

    /**
     * Only the check methods post this event, and they set EXAMINING just before, so any other
     * state means another connection or scan has taken over.
     */
    private void onDeviceFound(BluetoothDevice device) {
        // Every connection in this class starts here, whatever its connectionReason.
        if (communicationState == STATE_EXAMINING) {
            connectToGatt(device);
        } else {
            // Parallel GATT stuff is running ...
            logStatusText("Ignore: device found");
        }
    }

    /**
     * Confirms the connection through BluetoothManager before discovery. An empty connected list
     * is treated as a failed connection: DISCONNECTED is posted with a null gatt and recovery
     * follows. The list covers any connected GATT device, not only the one just connected.
     */
    private void onGattConnected(BluetoothGatt gatt) {
        if (communicationState == STATE_CONNECTING) {
            Context context = getApplicationContext();
            BluetoothManager manager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            // Asks the system for its current connected GATT list, independently of the callback
            // that posted this event.
            List<BluetoothDevice> connList = manager
                    .getConnectedDevices(BluetoothProfile.GATT_SERVER);
            // The posted event finishes the round, and justHadFailure switches Bluetooth off in
            // onTransferFinished.
            if (connList.isEmpty()) {
                justHadFailure = true;
                postLocalEvent(EVT_DISCONNECTED, null);
            } else {
                logStatusText("GATT connected");
                discoverGattServices(gatt);
            }
        } else {
            // Parallel GATT stuff is running ...
            logStatusText("Ignore: gatt connected");
        }
    }

    /**
     * Accepted in every state, since a drop can happen at any step. The installation job is
     * cleared, the gatt is closed when present, and FINISHED takes the loop back to IDLE.
     */
    private void onGattDisconnected(BluetoothGatt gatt) {
        logStatusText("GATT disconnected");
        setCommunicationState(STATE_DISCONNECTED);

        // Clears the job even when disconnectFromGatt has already done so, which covers drops the
        // service did not ask for.
        clearInstallationVars();

        // Null when the event was posted for a failed connect.
        if (gatt != null)
            gatt.close();

        // Posted and not called directly, so the FINISHED step runs after anything already queued
        // for this connection.
        postLocalEvent(EVT_FINISHED, null);
    }

    // success == true if written variable is filled in ...
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, ArrayList<Byte> value) {
        // Frames value as one length byte followed by the payload, scrambling every byte in order;
        // the length is cast to a byte, so its low eight bits are sent (132 goes out as 0x84). It
        // returns false only when there is no connection or nothing to send, and then the
        // scrambler does not advance. A rejected write request still returns true; that failure
        // arrives later as EVT_CHARACTERISTIC_WRITE_FAILED.
        boolean success = false;
        // An empty payload is refused, so every frame carries at least one data byte.
        if (bluetoothGatt != null && value.size() > 0) {
            success = true;
            // WRITING is set before the request so the write callback passes the state check in
            // onGattCharacteristicWritten.
            setCommunicationState(STATE_WRITING);
            // One extra byte for the length prefix.
            byte[] cval = new byte[value.size() + 1];

            // The first byte carries the length of the command
            cval[0] = getScrambledValue((byte) value.size());
            // The payload bytes follow the length byte in the chain, so both ends stay in step
            // only if every frame is scrambled exactly as sent.
            for (int i = 0; i < value.size(); i++) {
                cval[i + 1] = getScrambledValue(value.get(i));
            }

            characteristic.setValue(cval);

            // On success the result arrives through onCharacteristicWrite and
            // EVT_CHARACTERISTIC_WRITTEN.
            if (bluetoothGatt.writeCharacteristic(characteristic)) {
                logStatusText("Writing characteristic");
            } else {
                // Posted instead of handled inline, so failure handling runs in the same order as
                // a callback failure.
                postLocalEvent(EVT_CHARACTERISTIC_WRITE_FAILED, characteristic);
            }
        }

        // true means a write was attempted; success or failure of the transfer arrives as a later
        // event.
        return success;
    }

    /**
     * Returns false only when no connection exists. A rejected read request becomes
     * EVT_CHARACTERISTIC_READ_FAILED, which the READING state set here lets through.
     */
    private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean success = false;
        if (bluetoothGatt != null) {
            success = true;
            // Set before the request so the read callback passes the state check in
            // onGattCharacteristicRead.
            setCommunicationState(STATE_READING);
            // The value arrives later in onGattCharacteristicRead through EVT_CHARACTERISTIC_READ.
            if (bluetoothGatt.readCharacteristic(characteristic)) {
                logStatusText("Reading characteristic...");
            } else {
                postLocalEvent(EVT_CHARACTERISTIC_READ_FAILED, characteristic);
            }
        }

        return success;
    }

    /**
     * Builds the clock command sent before the rule commands: "SETDTM YYYY MM DD hh mm ss mmm d L
     * N", with zero-padded fields, a day of week in Calendar numbering (1 is Sunday, 7 is
     * Saturday), and two leap-year flags for this year and next.
     */
    private String getSetDateTimeCmd() {
        Calendar c = GregorianCalendar.getInstance();

        // Every field is read before the calendar is moved forward below.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int millisecond = c.get(Calendar.MILLISECOND);
        int dow = c.get(Calendar.DAY_OF_WEEK);

        // A year is treated as a leap year when its day-of-year maximum is 366.
        boolean leapYear = (c.getActualMaximum(Calendar.DAY_OF_YEAR) == 366);
        // Moves the calendar a year ahead only to test next year; the fields above were already
        // taken.
        c.add(Calendar.YEAR, 1);
        boolean nextYearIsLeapYear = (c.getActualMaximum(Calendar.DAY_OF_YEAR) == 366);

        String s_year = String.format("%04d ", year);
        String s_month = String.format("%02d ", month);
        String s_day = String.format("%02d ", day);
        String s_hour = String.format("%02d ", hour);
        String s_minute = String.format("%02d ", minute);
        String s_second = String.format("%02d ", second);
        String s_millisecond = String.format("%03d ", millisecond);
        String s_dow = String.format("%d ", dow);
        String s_leapYear = (leapYear ? "1 " : "0 ");
        String s_nextYearIsLeapYear = (nextYearIsLeapYear ? "1" : "0");

        // The single spaces come from the format strings, and the last flag has no trailing space.
        return "SETDTM " + s_year + s_month + s_day +
                s_hour + s_minute + s_second +
                s_millisecond + s_dow + s_leapYear + s_nextYearIsLeapYear;
    }

    //
    // Random handshake setup for the scrambled serial link
    //
    private void initScramblingVars() {
        // Initial key bytes used on the very first send (placeholder values).
        scrambleKey[0] = 0x00;
        // A fixed starting key is used for the handshake frame and its reply; computeCombinedKey
        // replaces it once the device's key bytes arrive.
        scrambleKey[1] = 0x00;
        scrambleKey[2] = 0x00;
        // Both chain seeds and index positions start from fixed values on every connection, and
        // the device must start from the same values to read the first frame.
        scrambleValueTx = -91;
        scrambleIndexTx = 0;
        scrambleValueRx = 'Z';
        scrambleIndexRx = 0;

        // False until the handshake reply arrives; until then onGattCharacteristicRead parses the
        // next reply as the handshake.
        haveCombinedKey = false;

        // Seed an array of random bytes for this side ...
        SecureRandom rand = new SecureRandom();
        // Each 32-bit random value is sign-extended into a long and XORed with the nanosecond
        // clock.
        long key0 = rand.nextInt();
        long now = SystemClock.elapsedRealtimeNanos();
        // Mixing in the clock changes the value further on every connection.
        key0 ^= now;

        long key1 = rand.nextInt();
        now = SystemClock.elapsedRealtimeNanos();
        key1 ^= now;

        // Bytes 0 and 1 of the value are taken directly.
        phoneRandomKey[0] = (byte)(key0 >> 0);
        phoneRandomKey[1] = (byte)(key0 >> 8);
        // Shifts bind tighter than XOR, so this is (key0 >> 16) ^ (key0 >> 24): the third key byte
        // folds bytes 2 and 3 of the value together.
        phoneRandomKey[2] = (byte)(key0 >> 16 ^ key0 >> 24);

        // The second value fills key bytes 3 to 5 in the same way.
        phoneRandomKey[3] = (byte)(key1 >> 0);
        phoneRandomKey[4] = (byte)(key1 >> 8);
        phoneRandomKey[5] = (byte)(key1 >> 16 ^ key1 >> 24);
    }

    /**
     * Each of the three key bytes is the XOR of two device bytes and two phone bytes, pairing
     * index 5 with 2, 4 with 1 and 3 with 0. For example, device bytes 0x0F and 0xF0 with phone
     * bytes 0x01 and 0x02 give scrambleKey[0] = 0xFF ^ 0x03 = 0xFC.
     */
    private void computeCombinedKey() {
        // XOR pairs of the MPI key bytes ...
        scrambleKey[0] = (byte)(mpiRandomKey[5] ^ mpiRandomKey[2]);
        // XOR is order-free, so the device can build the same key from the same twelve bytes.
        scrambleKey[1] = (byte)(mpiRandomKey[4] ^ mpiRandomKey[1]);
        scrambleKey[2] = (byte)(mpiRandomKey[3] ^ mpiRandomKey[0]);

        // ... then XOR in pairs of the phone key bytes to get the
        // final key used for scrambling.
        scrambleKey[0] ^= (byte)(phoneRandomKey[5] ^ phoneRandomKey[2]);
        // The phone pairs use the same index pattern as the device pairs.
        scrambleKey[1] ^= (byte)(phoneRandomKey[4] ^ phoneRandomKey[1]);
        scrambleKey[2] ^= (byte)(phoneRandomKey[3] ^ phoneRandomKey[0]);

        // From now on replies are parsed as command replies, and hover completion may be detected
        // in onGattCharacteristicWritten.
        haveCombinedKey = true;
    }

    /**
     * Scrambles one outgoing byte: out = prev XOR (((key[i] + value) XOR key[i+1]) - key[i+2]),
     * with i rotating 0, 1, 2, 0. The output becomes prev for the next byte. Example with key
     * 0x10, 0x20, 0x30, prev 0x05 and value 0x41 at index 0: 0x10 + 0x41 = 0x51, XOR 0x20 gives
     * 0x71, minus 0x30 gives 0x41, and 0x05 XOR 0x41 = 0x44 is sent.
     */
    private byte getScrambledValue(byte value) {
        // The two following positions wrap modulo 3, so at index 2 they are 0 and 1.
        int index1 = (scrambleIndexTx + 1) % 3;
        int index2 = (index1 + 1) % 3;

        // The arithmetic is done in int, and the compound assignment narrows the result back to a
        // byte, so only the low eight bits count.
        scrambleValueTx ^= ((scrambleKey[scrambleIndexTx] + value) ^ scrambleKey[index1]) - scrambleKey[index2];

        // Every call advances the index, so skipping or repeating a call puts the two sides out of
        // step for the rest of the connection.
        scrambleIndexTx = index1;
        return scrambleValueTx;
    }

    /**
     * Undoes getScrambledValue for the receive chain: XOR with the previous received byte, then
     * add key[i+2], XOR key[i+1] and subtract key[i]. Continuing the example: 0x05 XOR 0x44 =
     * 0x41, plus 0x30 gives 0x71, XOR 0x20 gives 0x51, minus 0x10 gives 0x41 back.
     */
    private byte getDescrambledValue(byte value) {
        int index1 = (scrambleIndexRx + 1) % 3;
        int index2 = (index1 + 1) % 3;

        // The chain uses the raw received byte, just as the sender chains on its own output.
        byte tmpValue = (byte)(scrambleValueRx ^ value);
        // The steps run in reverse order with the same three key positions, which makes this the
        // exact inverse modulo 256.
        byte retValue = (byte)(((tmpValue + scrambleKey[index2]) ^ scrambleKey[index1]) - scrambleKey[scrambleIndexRx]);

        // The received byte itself becomes the next chain value; every byte of a reply must pass
        // through here in order, the length byte included.
        scrambleValueRx = value;
        scrambleIndexRx = index1;

        return retValue;
    }

    /**
     * Acts only while discovery is still pending. It marks a failure, cuts the link, and calls
     * onGattDisconnected directly, so FINISHED is posted without waiting for a disconnect
     * callback.
     */
    private void onDiscoveryStuck() {
        if (communicationState != STATE_DISCOVERING) {
            logStatusText("Ignore: discovery stuck");
        } else {
            // Makes onTransferFinished switch Bluetooth off for recovery.
            justHadFailure = true;
            disconnectFromGatt("discovery stuck", bluetoothGatt);
            // disconnectFromGatt has just cleared the field, so this call receives null and closes
            // nothing; it still sets DISCONNECTED and posts FINISHED.
            onGattDisconnected(bluetoothGatt);
        }
    }

    /**
     * Cancels the watchdog, then finds the serial service and its bulk characteristic by their
     * fixed UUIDs and sends the phone's six key bytes as the first frame; the reply is read after
     * the write is confirmed. A missing service or characteristic, or a refused write, counts as a
     * failure.
     */
    private void onGattServicesDiscovered(BluetoothGatt gatt) {
        if (communicationState != STATE_DISCOVERING) {
            logStatusText("Ignore: services discovered");
        } else {
            // Stops the discovery watchdog before anything else, so it cannot fire during the
            // handshake.
            beaconHandler.removeCallbacks(discoveryRunnable);

            logStatusText("GATT services discovered");
            // The field is used here, not the gatt passed with the event; they are the same
            // connection while this state holds.
            BluetoothGattService service = bluetoothGatt.getService(serialStreamServiceUUID);
            // Should never happen, but...
            if (service == null) {
                logStatusText("Can't locate Serial Stream service");
            } else {
                logStatusText("Located Serial Stream service");

                // Every later exchange uses this one characteristic in both directions.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(serialBulkCharacteristicUUID);
                if (characteristic == null) {
                    logStatusText("Can't locate Serial Bulk characteristic");
                } else {
                    logStatusText("Located Serial Bulk characteristic");

                    // Start the scrambling handshake by sending this side's random key.
                    ArrayList<Byte> cmd = new ArrayList<Byte>();
                    // Six bytes, sent as a seven-byte frame with the length prefix.
                    for (int i = 0; i < phoneRandomKey.length; i++)
                    {
                        cmd.add(phoneRandomKey[i]);
                    }

                    // On success the flow continues in onGattCharacteristicWritten, which starts
                    // the read of the handshake reply.
                    if (writeCharacteristic(characteristic, cmd))
                        return; // ***
                }
            }

            // Reached when the service or characteristic is missing or nothing could be sent.
            justHadFailure = true;
            disconnectFromGatt("missing service/charac", gatt);
        }
    }

    /**
     * A failed discovery status ends the connection as a failure; in other states the event is
     * stale and ignored.
     */
    private void onGattServicesLost(BluetoothGatt gatt) {
        if (communicationState != STATE_DISCOVERING) {
            logStatusText("Ignore: services lost");
        } else {
            logStatusText("GATT services lost");

            justHadFailure = true;
            disconnectFromGatt("services lost", gatt);
        }
    }

    /**
     * Linear search of the deal list for the first deal whose injection rule ID matches; "Unknown"
     * is returned when nothing matches or any lookup fails.
     */
    private String getDealNameForRule(int ruleID) {
        String dealName = "Unknown";
        IBteInternalLibrary library = getLibrary();
        if (library != null) {
            IBteResultObject<IBteInternalDeals> result = library.getInternalDeals();
            if (result.isSuccess()) {
                IBteInternalDeals deals = result.getObjectValue();
                IBteResultInt result2 = deals.getCount();
                if (result2.isSuccess()) {
                    int i, cnt = result2.getIntValue();
                    for (i = 0; i < cnt; i++) {
                        IBteResultObject<IBteInternalDeal> result3 = deals.getInternalDealByIndex(i);
                        if (result3.isSuccess()) {
                            IBteInternalDeal deal = result3.getObjectValue();
                            IBteResultInt result4 = deal.getInjectionRuleID();
                            // The first match wins, so with two deals on one rule only the earlier
                            // deal's name is used.
                            if (result4.isSuccess() && result4.getIntValue() == ruleID) {
                                IBteResultString result5 = deal.getName();
                                if (result5.isSuccess()) {
                                    return result5.getStringValue();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Also the result when the library is unavailable.
        return dealName;
    }

    /**
     * Opens the post-application page of a rule by its ID; showWebPage ignores null or empty URLs,
     * so a rule without a page does nothing.
     */
    private void checkForPostApplicationURL(int ruleID) {
        IBteInternalLibrary library = getLibrary();
        if (library != null) {
            IBteResultObject<IBteInternalInjectionRules> result = library.getInternalRules();
            if (result.isSuccess()) {
                IBteInternalInjectionRules rules = result.getObjectValue();
                IBteResultObject<IBteInternalInjectionRule> result2 = rules.getInternalRuleByID(ruleID);
                if (result2.isSuccess()) {
                    IBteInternalInjectionRule rule = result2.getObjectValue();
                    IBteResultString result3 = rule.getPostApplicationURL();
                    if (result3.isSuccess()) {
                        String postApplicationURL = result3.getStringValue();
                        // Also starts the popup spacing through lastPopupTicks.
                        showWebPage(postApplicationURL);
                    }
                }
            }
        }
    }

    /**
     * For every CLUB rule, runs each "upc:count" part of a TRANS reply through the helper, which
     * returns new rule text or an empty string. Updates build on each other, and the rule is saved
     * once at the end. Example: for "TRANS 17 012345:2 9", transData is ["17", "012345:2", "9"];
     * "012345:2" updates counters for 012345 with a count of 2, and "9" is skipped here.
     */
    private void updateClubCounters(String[] transData, BteRuleTextHelper ruleTextHelper) {
        IBteInternalLibrary library = getLibrary();
        if (library != null) {
            IBteResultObject<IBteInternalInjectionRules> result = library.getInternalRules();
            if (result.isSuccess()) {
                IBteInternalInjectionRules rules = result.getObjectValue();
                IBteResultInt result2 = rules.getCount();
                if (result2.isSuccess()) {
                    int r, nRules = result2.getIntValue();
                    for (r = 0; r < nRules; r++) {
                        IBteResultObject<IBteInternalInjectionRule> result3 = rules.getInternalRuleByIndex(r);
                        if (result3.isSuccess()) {
                            IBteInternalInjectionRule rule = result3.getObjectValue();
                            IBteResultString result4 = rule.getRuleText();
                            IBteResultInt result5 = rule.getRuleID();
                            IBteResultInt result6 = rule.getRuleType();
                            // Rules with any failed field read are skipped, as are all rule types
                            // other than CLUB.
                            if (result4.isSuccess() && result5.isSuccess() && result6.isSuccess() &&
                                    result6.getIntValue() == IBteInjectionRule.RULE_TYPE_CLUB) {
                                String ruleText = result4.getStringValue();
                                int ruleID = result5.getIntValue();
                                String dealName = getDealNameForRule(ruleID);
                                boolean update = false;
                                // Index 0 is the transaction ID and is skipped.
                                for (int t = 1; t < transData.length; t++) {
                                    // Parts without exactly one colon, such as bare rule IDs, give
                                    // a length other than 2 and are skipped.
                                    String[] upcParts = transData[t].split(":");
                                    if (upcParts.length == 2) {
                                        String upc = upcParts[0];
                                        // A non-numeric count throws NumberFormatException, which
                                        // the TRANS handler in onGattCharacteristicRead catches.
                                        int seen = Integer.parseInt(upcParts[1]);
                                        // The helper also counts updates and reached goals, which
                                        // the caller reads afterwards to choose a beep.
                                        String newRuleText = ruleTextHelper.updateClubCounters(ruleText, upc, seen, notificationReceiver, dealName, this);
                                        if (!newRuleText.isEmpty()) {
                                            update = true;
                                            ruleText = newRuleText;
                                        }
                                    }
                                }

                                // The rule text and the database are written only when at least
                                // one part changed something.
                                if (update) {
                                    rule.setRuleText(ruleText);
                                    needToSaveDB = true;
                                    logStatusText("Updating " + dealName + " rule:");
                                    logStatusText(ruleText);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues the address and opens a full 120 s polling window from now. An address that is
     * already queued gets a second entry.
     */
    private void startCheckTransSequence(String deviceAddress) {
        // Adding to a non-empty queue keeps the older addresses in the rotation.
        checkTransactionQueue.add(deviceAddress);
        lastInstallationTicks = SystemClock.elapsedRealtime();
        lastCheckTransTicks = lastInstallationTicks;
        // Each new installation restores the full window even after an earlier reduction.
        checkTransTimeout = CHECK_TRANS_OVERALL_TIMEOUT;
        logStatusText("Starting CHKTRN sequence for " + deviceAddress);
    }

    /**
     * Clears the whole queue, so every device being polled stops together.
     */
    private void endCheckTransSequence() {
        logStatusText("Ending CHKTRN sequence");
        checkTransactionQueue.clear();
        lastInstallationTicks = 0;
        lastCheckTransTicks = 0;
    }

    /**
     * Little-endian assembly; the masks drop the sign extension of each byte. Example: 0x10, 0x27,
     * 0x00, 0x00 gives 10000.
     */
    private int getIntFromBytes(byte b0, byte b1, byte b2, byte b3) {
        return  (b0 & 0xff) | ((b1 << 8) & 0xff00) | ((b2 << 16) & 0xff0000) | ((b3 << 24) & 0xff000000);
    }

    /**
     * Together with getByte1 to getByte3 this writes integers low byte first, the order
     * getIntFromBytes reads.
     */
    private byte getByte0(int value) {
        return (byte)(value & 0xff);
    }

    private byte getByte1(int value) {
        return (byte)((value >> 8) & 0xff);
    }

    private byte getByte2(int value) {
        return (byte)((value >> 16) & 0xff);
    }

    private byte getByte3(int value) {
        return (byte)((value >> 24) & 0xff);
    }

    /**
     * Turns the low four bits into one upper-case hex digit, for example 0x0A to 'A' and 7 to '7'.
     */
    private byte getNibble(byte val) {
        // The mask also cleans up the sign-extended high bits when callers pass a byte shifted
        // right by four, for example 0xF3 shifted right gives 0x0F.
        int n = (val & 0xf);
        return (byte)((n < 10) ? (n + '0') : (n + 'A' - 10));
    }

    /**
     * Sends one "DSI.S" frame: total length and offset as four little-endian bytes each, a chunk
     * size byte, then the data. A query sends a zero-length chunk to open the update; after that
     * each 's' reply sets the offset and calls here again. At the end of the file the service asks
     * for the software version instead, so the newly installed version gets recorded.
     */
    private void sendDsiAppFileChunk(BluetoothGattCharacteristic characteristic, boolean query) {
        // 118 data bytes plus 14 header bytes make a 132-byte payload.
        int chunkSize = (query ? 0 : 118);
        if (!query) {
            // Example: a 1000-byte file at offset 944 leaves 56 bytes, so the last chunk is 56
            // bytes.
            int rem = dsiAppFile.length - installationIndex;
            // The offset comes from the device's last reply, so it can equal the file length but
            // not pass it.
            if (rem <= 0) {
                // Done updating DSI app, so read its version now ...
                connectionReason = CONN_REASON_READ_SOFTWARE_VERSION;
                // The frame below is the same software-version request used after the firmware
                // read.
                logStatusText("SOFTWARE");

                ArrayList<Byte> cmd = new ArrayList<Byte>();

                cmd.add((byte) 'D');
                cmd.add((byte) 'S');
                cmd.add((byte) 'I');
                cmd.add((byte) '.');
                cmd.add((byte) '@'); // To DSI
                cmd.add((byte) 8);
                cmd.add((byte) 1);
                cmd.add((byte) 'S');

                // The reply is handled by the software-version branch, which sees a matching
                // version this time and marks the beacon as updated.
                if (writeCharacteristic(characteristic, cmd))
                    return;

                // A refused write ends the update as a failure with Bluetooth recovery.
                justHadFailure = true;
                disconnectFromGatt("can't read software version", bluetoothGatt);
                return;
            } else if (chunkSize > rem)
                chunkSize = rem;
        }

        // A query also reaches this frame, with a chunk size of 0 and no data bytes.
        ArrayList<Byte> cmd = new ArrayList<Byte>();

        cmd.add((byte) 'D');
        cmd.add((byte) 'S');
        cmd.add((byte) 'I');
        cmd.add((byte) '.');
        cmd.add((byte) 'S');

        // The device gets the full file length with each chunk and checks it against its own copy.
        int totalLength = dsiAppFile.length;
        cmd.add(getByte0(totalLength));
        cmd.add(getByte1(totalLength));
        cmd.add(getByte2(totalLength));
        cmd.add(getByte3(totalLength));

        // The offset is written before the data loop moves installationIndex forward.
        cmd.add(getByte0(installationIndex));
        cmd.add(getByte1(installationIndex));
        cmd.add(getByte2(installationIndex));
        cmd.add(getByte3(installationIndex));

        // Sizes up to 118 fit a signed byte unchanged.
        cmd.add((byte)chunkSize);

        int i;
        // The index moves forward here, but the next 's' reply replaces it with the device's
        // reported position.
        for (i = 0; i < chunkSize; i++)
            cmd.add(dsiAppFile[installationIndex++]);

        // Refused writes end the update as a failure.
        if (!writeCharacteristic(characteristic, cmd)) {
            justHadFailure = true;
            disconnectFromGatt("can't send DSI app chunk", bluetoothGatt);
        }
    }

    /**
     * Protocol parser for every reply. Before the combined key exists, the reply must be the
     * device's key, and the first command for connectionReason is then sent. Firmware, software
     * and update jobs then read binary "DSI." frames, and every other job reads length-prefixed
     * text matched by prefix. Each branch either writes the next command, whose confirmed write
     * leads to another read, or disconnects.
     */
    private void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // Only a read requested by readCharacteristic is accepted; late reads from a torn-down
        // exchange are ignored.
        if (communicationState != STATE_READING) {
            logStatusText("Ignore: charac read (not reading)");
        } else {
            // Every received byte must pass through the descrambler in order, the length byte
            // included, or the receive chain falls out of step.
            byte[] byteVal = characteristic.getValue();
            byte[] descrambledVal = null;

            // A null value leaves descrambledVal null, which every branch below treats as an
            // invalid reply.
            if (byteVal != null) {
                descrambledVal = new byte[byteVal.length];
                for (int b = 0; b < byteVal.length; b++)
                    descrambledVal[b] = getDescrambledValue(byteVal[b]);
            }

            UUID uuid = characteristic.getUuid();
            // A different UUID ends the connection without marking it as a failure.
            if (!uuid.equals(serialBulkCharacteristicUUID)) {
                // Should never happen, but ...
                disconnectFromGatt("wrong characteristic", bluetoothGatt);
            }
            else if (!haveCombinedKey) {
                // A valid handshake reply descrambles to seven bytes whose first byte, the length,
                // is 6.
                if (descrambledVal != null && descrambledVal.length == 7 && descrambledVal[0] == 6) {
                    // The six device key bytes follow the length byte.
                    for (int i = 1; i < descrambledVal.length; i++)
                        mpiRandomKey[i - 1] = descrambledVal[i];

                    // The chains go on from their current state; only the key changes.
                    computeCombinedKey();
                }
                else {
                    justHadFailure = true;
                    disconnectFromGatt("Invalid response", bluetoothGatt);
                    return;
                }

                // Each branch below sends the first command for its job; all fall through to the
                // failure disconnect at the end when a write cannot be started.
                if (connectionReason == CONN_REASON_CHECK_TRANS) {
                    logStatusText("- CHKTRN 1 -");
                    ArrayList<Byte> cmd = new ArrayList<Byte>();
                    cmd.add((byte) 'C');
                    cmd.add((byte) 'H');
                    cmd.add((byte) 'K');
                    cmd.add((byte) 'T');
                    cmd.add((byte) 'R');
                    cmd.add((byte) 'N');
                    // Reached only when the write was started; the reply then arrives through the
                    // text branch.
                    if (writeCharacteristic(characteristic, cmd))
                        return; // ***
                } else if (connectionReason == CONN_REASON_READ_FIRMWARE_VERSION) {
                    // Asks the DSI for its firmware version with a binary "DSI.@" frame ending in
                    // 'R'; the same frame ending in 'S' asks for the software version.
                    logStatusText("FIRMWARE");
                    ArrayList<Byte> cmd = new ArrayList<Byte>();

                    cmd.add((byte) 'D');
                    cmd.add((byte) 'S');
                    cmd.add((byte) 'I');
                    cmd.add((byte) '.');
                    cmd.add((byte) '@'); // To DSI
                    // The two numeric bytes are sent as they stand; the version reply comes back
                    // as an '@' frame handled further down.
                    cmd.add((byte) 8);
                    cmd.add((byte) 1);
                    cmd.add((byte) 'R');

                    if (writeCharacteristic(characteristic, cmd))
                        return;
                } else if (connectionReason == CONN_REASON_PERFORM_HOVER) {
                    // A print request is served before an inject request; with neither armed, the
                    // hover becomes an identify command that carries the consumer ID.
                    if (hoverToPrintTicks != 0) {
                        logStatusText("- H2P -");
                        ArrayList<Byte> cmd = new ArrayList<Byte>();
                        cmd.add((byte) 'H');
                        cmd.add((byte) '2');
                        cmd.add((byte) 'P');
                        if (writeCharacteristic(characteristic, cmd))
                            return;
                    } else if (hoverToInjectTicks != 0) {
                        logStatusText("- H2I -");
                        ArrayList<Byte> cmd = new ArrayList<Byte>();
                        cmd.add((byte) 'H');
                        cmd.add((byte) '2');
                        cmd.add((byte) 'I');
                        if (writeCharacteristic(characteristic, cmd))
                            return;
                    } else {
                        // A null options object sends nothing and falls through to the failure
                        // disconnect below.
                        IBteOptions options = getOptions();
                        if (options != null) {
                            String consumerID = options.getHoverConsumerID();

                            // Without a consumer ID there is nothing to send, so the connection
                            // ends here.
                            if (consumerID.isEmpty()) {
                                disconnectFromGatt("No consumer ID", bluetoothGatt);
                            } else {
                                logStatusText("- PRTRFID -");
                                ArrayList<Byte> cmd = new ArrayList<Byte>();
                                cmd.add((byte) 'P');
                                cmd.add((byte) 'R');
                                cmd.add((byte) 'T');
                                cmd.add((byte) 'R');
                                cmd.add((byte) 'F');
                                cmd.add((byte) 'I');
                                cmd.add((byte) 'D');
                                cmd.add((byte) ' ');

                                // Each character is cast to a byte, so only single-byte characters
                                // come through unchanged.
                                for (int i = 0; i < consumerID.length(); i++) {
                                    cmd.add((byte) consumerID.charAt(i));
                                }

                                if (writeCharacteristic(characteristic, cmd))
                                    return;
                            }
                        }
                    }
                } else if (connectionReason == CONN_REASON_LOAD_CONFIG) {
                    // Reads the first 64 configuration bytes; the reply handler asks for the next
                    // 63 from offset 64.
                    logStatusText("- GETCFG -");
                    ArrayList<Byte> cmd = new ArrayList<Byte>();
                    cmd.add((byte) 'G');
                    cmd.add((byte) 'E');
                    cmd.add((byte) 'T');
                    cmd.add((byte) 'C');
                    cmd.add((byte) 'F');
                    cmd.add((byte) 'G');
                    cmd.add((byte) ' ');
                    // Offset and count are sent as decimal text.
                    cmd.add((byte) '0');
                    cmd.add((byte) ' ');
                    cmd.add((byte) '6');
                    cmd.add((byte) '4');
                    if (writeCharacteristic(characteristic, cmd))
                        return;
                } else if (connectionReason == CONN_REASON_SAVE_CONFIG) {
                    // Sends configuration bytes 0 to 63 as 128 hex digits after "PUTCFG 0 64 ";
                    // the rest follows after the reply.
                    logStatusText("- PUTCFG -");
                    ArrayList<Byte> cmd = new ArrayList<Byte>();
                    cmd.add((byte) 'P');
                    cmd.add((byte) 'U');
                    cmd.add((byte) 'T');
                    cmd.add((byte) 'C');
                    cmd.add((byte) 'F');
                    cmd.add((byte) 'G');
                    cmd.add((byte) ' ');
                    cmd.add((byte) '0');
                    cmd.add((byte) ' ');
                    cmd.add((byte) '6');
                    cmd.add((byte) '4');
                    cmd.add((byte) ' ');
                    // configData must hold at least 64 entries here, and 127 for the second part.
                    for (int i = 0; i < 64; i++) {
                        cmd.add(getNibble((byte)(configData.get(i) >> 4)));
                        cmd.add(getNibble((byte)(configData.get(i))));
                    }
                    if (writeCharacteristic(characteristic, cmd))
                        return;
                } else if (connectionReason == CONN_REASON_REBOOT_WXS) {
                    // Sends only the reboot command; the text branch then disconnects on the next
                    // reply.
                    logStatusText("- REBOOT WXS -");
                    ArrayList<Byte> cmd = new ArrayList<Byte>();
                    cmd.add((byte) 'R');
                    cmd.add((byte) 'E');
                    cmd.add((byte) 'B');
                    cmd.add((byte) 'O');
                    cmd.add((byte) 'O');
                    cmd.add((byte) 'T');
                    if (writeCharacteristic(characteristic, cmd))
                        return;
                } else {
                    // Any other reason is a rule installation: the rule text is split into lines,
                    // packed into commands, and SETDTM is sent first; the commands follow one per
                    // reply.
                    IBteResultString result = installationRule.getRuleText();
                    // Runs of CR and LF count as a single break, so blank lines are dropped.
                    installationCmds = result.getStringValue().split("[\r\n]+");

                    // Combine the rule lines into commands of at most 240
                    // characters, joined with \n; "~^~" marks a split
                    // between commands.
                    int i, len = 0;
                    // Example: three 100-character lines give 100, then 100 + 1 + 100 = 201, then
                    // 201 + 1 + 100 = 302, which is over 240, so the third line starts a second
                    // command and two commands of 201 and 100 characters result.
                    String combinedCmds = "";
                    for (i = 0; i < installationCmds.length; i++) {
                        // The len > 0 guard keeps a single line longer than 240 characters as one
                        // command rather than producing an empty one.
                        if (len > 0 &&
                                len + 1 + installationCmds[i].length() > 240) {
                            // Mark a split in the command string before
                            // adding next line to create new command.
                            combinedCmds += "~^~";
                            len = 0;
                        }
                        // The newline counts toward the 240-character limit.
                        if (len > 0) {
                            combinedCmds += '\n';
                            ++len;
                        }
                        combinedCmds += installationCmds[i];
                        len += installationCmds[i].length();
                    }
                    // The caret is escaped because split takes a regular expression.
                    installationCmds = combinedCmds.split("~\\^~");

                    // An empty rule text still yields one empty command, so SETDTM is sent for any
                    // installation that reaches here.
                    if (installationCmds.length > 0) {
                        // The clock command goes first; its reply falls through to the command
                        // sender in the text branch, which starts at index 0.
                        String strCmd = getSetDateTimeCmd();

                        logStatusText("- " + strCmd + " -");
                        ArrayList<Byte> cmd = new ArrayList<Byte>();

                        for (i = 0; i < strCmd.length(); i++)
                            cmd.add((byte) strCmd.charAt(i));

                        if (writeCharacteristic(characteristic, cmd))
                            return; // ***
                    }
                }

                // Reached when no first command could be started, which counts as a failure with
                // Bluetooth recovery.
                justHadFailure = true;
                disconnectFromGatt("Can't write first command", bluetoothGatt);
            } else if (connectionReason == CONN_REASON_READ_FIRMWARE_VERSION ||
                    connectionReason == CONN_REASON_READ_SOFTWARE_VERSION ||
                    connectionReason == CONN_REASON_UPDATE_SOFTWARE) {
                // A valid frame has a length byte equal to the array length minus one and of at
                // least 8, then "DSI." in bytes 1 to 4 and the message type in byte 5; anything
                // else is dropped without a reply or disconnect.
                if (descrambledVal != null && descrambledVal.length > 0) {
                    // A byte, so the length comparison works for frames up to 127 bytes.
                    byte len = descrambledVal[0];
                    if (len == (byte) descrambledVal.length - 1 && len >= 8 &&
                            descrambledVal[1] == 'D' && descrambledVal[2] == 'S' && descrambledVal[3] == 'I' &&
                            descrambledVal[4] == '.') {
                        // 's' acknowledges a chunk during an update; '@' carries a version
                        // response.
                        byte msgType = descrambledVal[5];
                        if (connectionReason == CONN_REASON_UPDATE_SOFTWARE) {
                            // Bytes 6 to 9 hold the total size, 10 to 13 the position, 14 the data
                            // length and 15 the result. The frame needs at least 16 bytes.
                            if (msgType == 's' && descrambledVal.length >= 16) { // 's' command (acknowledge write)
                                // Both integers are little-endian, matching the values
                                // sendDsiAppFileChunk wrote.
                                int totalSize = getIntFromBytes(descrambledVal[6], descrambledVal[7], descrambledVal[8], descrambledVal[9]);
                                int position = getIntFromBytes(descrambledVal[10], descrambledVal[11], descrambledVal[12], descrambledVal[13]);
                                int dataLen = descrambledVal[14];
                                int result = descrambledVal[15];
                                // The chunk is accepted only when the device reports the same file
                                // size, result 0 or 3, and a position plus length within the file.
                                if (totalSize == dsiAppFile.length && (result == 0 || result == 3) &&
                                        position >= 0 && dataLen >= 0 && position <= totalSize - dataLen) {
                                    // The device's position decides the next offset, so a chunk it
                                    // did not store is sent again.
                                    installationIndex = position + dataLen;
                                    // Example: a total of 10000 with position 944 and length 118
                                    // gives index 1062 and 1062 * 100 / 10000 = 10 percent.
                                    int percent = (installationIndex * 100) / totalSize;
                                    // A toast is shown at each step of at least 2 percent and at
                                    // 100, which keeps the messages few during a long transfer.
                                    if (percent >= installationPercent + 2 || percent == 100) {
                                        installationPercent = percent;
                                        showSmallNotification("MPI App update: " + Integer.toString(percent) + "%");
                                    }
                                    // The next chunk, or the final version read, goes out from
                                    // here.
                                    sendDsiAppFileChunk(characteristic, false);
                                    return;
                                }
                            }

                            // Any other message type or failed check during an update ends the
                            // connection.
                            disconnectFromGatt("invalid DSI response", bluetoothGatt);
                        }
                        else if (msgType == '@') { // Response
                            // Byte 6 is the source, byte 7 the unsigned data length including the
                            // sub-type byte, byte 8 the sub-type, and the data starts at byte 9.
                            byte source = descrambledVal[6];
                            // Masked so a length of 128 or more is not read as negative.
                            int dataLen = descrambledVal[7] & 0xff;
                            byte subType = descrambledVal[8];

                            // Data fills bytes 8 to 7 + dataLen, so the frame must be at least 8 +
                            // dataLen long.
                            if (dataLen + 8 > descrambledVal.length) {
                                disconnectFromGatt("invalid DSI response", bluetoothGatt);
                            } else if (dataLen >= 1) {
                                // Removes the sub-type byte from the count, leaving only the
                                // version text.
                                --dataLen;
                                int i;
                                // Example: a 14-byte frame with dataLen 5 and sub-type 'R' yields
                                // four version characters from bytes 9 to 12.
                                byte[] dsiData = new byte[dataLen];
                                for (i = 0; i < dataLen; i++)
                                    dsiData[i] = descrambledVal[i + 9];

                                // Firmware is read first, then software; each reply must carry the
                                // sub-type that was asked for.
                                if (connectionReason == CONN_REASON_READ_FIRMWARE_VERSION) {
                                    if (subType == 'R') {
                                        String version = "";
                                        for (i = 0; i < dataLen; i++)
                                            version += (char)dsiData[i];

                                        // Stored on the beacon picked by checkForUpdatingSoftware.
                                        installationBeacon.setFirmwareRevision(version);

                                        logStatusText("FIRMWARE: " + version);

                                        // The same connection moves on to the software version;
                                        // the reason changes before the write so the reply is
                                        // parsed as a software reply.
                                        connectionReason = CONN_REASON_READ_SOFTWARE_VERSION;
                                        logStatusText("SOFTWARE");

                                        ArrayList<Byte> cmd = new ArrayList<Byte>();

                                        cmd.add((byte) 'D');
                                        cmd.add((byte) 'S');
                                        cmd.add((byte) 'I');
                                        cmd.add((byte) '.');
                                        cmd.add((byte) '@'); // To DSI
                                        cmd.add((byte) 8);
                                        cmd.add((byte) 1);
                                        cmd.add((byte) 'S');

                                        // Success waits for the software reply; a refused write
                                        // ends the connection as a failure.
                                        if (writeCharacteristic(characteristic, cmd))
                                            return;

                                        justHadFailure = true;
                                        disconnectFromGatt("can't read software version", bluetoothGatt);
                                    } else {
                                        disconnectFromGatt("invalid DSI response", bluetoothGatt);
                                    }
                                } else {
                                    if (subType == 'S') {
                                        String version = "";
                                        for (i = 0; i < dataLen; i++)
                                            version += (char)dsiData[i];

                                        // The reported version is stored before it is compared, so
                                        // the beacon shows the old version until the update
                                        // finishes and this branch runs again.
                                        installationBeacon.setSoftwareRevision(version);

                                        logStatusText("SOFTWARE: " + version);

                                        // An update runs only with a loaded file and a known
                                        // version that differs from the device's; the match is
                                        // exact and case-sensitive.
                                        if (dsiAppFile != null &&
                                                !dsiAppVersion.isEmpty() &&
                                                !version.contentEquals(dsiAppVersion)) {
                                            connectionReason = CONN_REASON_UPDATE_SOFTWARE;

                                            // A query chunk opens the transfer; the device's 's'
                                            // reply drives all later chunks.
                                            sendDsiAppFileChunk(characteristic, true);
                                        }
                                        else {
                                            // Marking the beacon as updated keeps
                                            // checkForUpdatingSoftware from picking it again right
                                            // away.
                                            installationBeacon.markUpdate();

                                            disconnectFromGatt("versions read", bluetoothGatt);
                                        }
                                    } else
                                        disconnectFromGatt("invalid DSI response", bluetoothGatt);
                                } // if firmware else software
                            } // if (dataLen >= 1)
                        } // if ( '@' )
                        else {
                            // An unknown message type ends the connection.
                            disconnectFromGatt("invalid DSI response", bluetoothGatt);
                        }
                    }
                }
            } else {
                // Text replies count only when the length byte matches the array; otherwise val
                // stays empty and the reply is handled by the final fallback as if nothing was
                // said.
                String val = "";
                if (descrambledVal != null && descrambledVal.length > 0) {
                    byte len = descrambledVal[0];
                    // Each byte is widened to a char without charset decoding.
                    if (len == (byte) descrambledVal.length - 1) {
                        for (int i = 1; i < descrambledVal.length; i++) {
                            val += (char) descrambledVal[i];
                        }
                    }
                }

                logStatusText("Characteristic read:" + val);

                // The device refused the installation; the attempt is still recorded, so the rule
                // is not queued again for this address right away.
                if (val.contentEquals("END")) {
                    if (installationRule != null) {
                        // Recorded only when a rule job is active; other jobs simply disconnect on
                        // END.
                        installationRule.markInstallationTime(installationDeviceAddress);
                        needToSaveDB = true;
                        postSmallNotification("Deal NOT installed.");
                        playErrorTone();
                    }
                    disconnectFromGatt("saw END", bluetoothGatt);
                } else if (val.startsWith("R.INST")) {
                    // The installation time is recorded first, so the rule state for this address
                    // reflects the install on the next check.
                    installationRule.markInstallationTime(installationDeviceAddress);

                    int ruleType = IBteInjectionRule.RULE_TYPE_UNKNOWN;
                    IBteResultInt result = installationRule.getRuleType();
                    if (result.isSuccess())
                        ruleType = result.getIntValue();

                    needToSaveDB = true;
                    postSmallNotification("Deal installed.");
                    playDoubleBeep();
                    // The polling sequence below uses the address after disconnectFromGatt clears
                    // installationDeviceAddress.
                    lastInstallationDeviceAddress = installationDeviceAddress;

                    IBteResultString result2 = installationRule.getPostApplicationURL();
                    boolean hasURL = (result2.isSuccess() && !result2.getStringValue().isEmpty());

                    // The connection closes before polling starts; polling opens new connections
                    // later through checkForTransactionActivity.
                    disconnectFromGatt("saw R.INST", bluetoothGatt);

                    // Polling is needed only for club rules, which count purchases, or for rules
                    // with a page to show after a sale.
                    if ((ruleType == IBteInjectionRule.RULE_TYPE_CLUB) || hasURL) {
                        startCheckTransSequence(lastInstallationDeviceAddress);
                    } else if (checkTransactionQueue.isEmpty()) {
                        // Without a polling job, a stale window would keep
                        // checkForTransactionActivity looking at old timing.
                        lastInstallationTicks = 0;
                        lastCheckTransTicks = 0;
                    }
                } else if (val.startsWith("MATCH")) {
                    // Example: "MATCH 17 5" stores transaction 17 and answers "APPLY 5".
                    String ids = val.substring(5).trim();
                    String[] id = ids.split(" ");
                    // Exactly two numbers are required; anything else ends the connection.
                    if (id.length != 2)
                        disconnectFromGatt("invalid response", bluetoothGatt);
                    else {
                        int ruleID;
                        try {
                            // Stored for the TRANS reply that ends polling; a parse failure ends
                            // the connection without a failure mark.
                            currentTransactionID = Integer.parseInt(id[0]);
                            ruleID = Integer.parseInt(id[1]);
                        } catch (NumberFormatException ex) {
                            disconnectFromGatt("invalid response", bluetoothGatt);
                            return;
                        }
                        int i;

                        // The reply goes through the text branch again, usually as INJECT.
                        String strCmd = "APPLY " + Integer.toString(ruleID);
                        logStatusText("- " + strCmd + " -");
                        ArrayList<Byte> cmd = new ArrayList<Byte>();

                        for (i = 0; i < strCmd.length(); i++)
                            cmd.add((byte) strCmd.charAt(i));

                        if (!writeCharacteristic(characteristic, cmd)) {
                            justHadFailure = true;
                            disconnectFromGatt("can't write", bluetoothGatt);
                        }
                    }
                } else if (val.startsWith("TRANS")) {
                    // Index 0 is the transaction ID; the other parts are rule IDs or "upc:count"
                    // pairs.
                    String[] transData = val.substring(5).trim().split(" ");
                    int transID;
                    boolean anyUpdated;

                    try {
                        // Parts without ':' are rule IDs; show their post-application pages.
                        for (int i = transData.length - 1; i > 0; i--) {
                            String part = transData[i];
                            // Walked from the last part down to index 1, so pages open in reverse
                            // order; a non-numeric rule ID throws and ends the connection below.
                            if (!part.contains(":")) {
                                int ruleID = Integer.parseInt(part);
                                checkForPostApplicationURL(ruleID);
                            }
                        }

                        // A new helper per reply, so its update and goal counts describe only this
                        // reply.
                        BteRuleTextHelper ruleTextHelper = new BteRuleTextHelper();
                        updateClubCounters(transData, ruleTextHelper);
                        // Any updated counter also shortens the polling window below.
                        anyUpdated = (ruleTextHelper.getTimesCounterUpdated() > 0);

                        // Beep when a counter was updated but no goal was reached
                        if (anyUpdated && ruleTextHelper.getTimesGoalReached() == 0)
                            playBeep();

                        // Parsed last, so pages and counters are already handled when a bad ID
                        // ends the connection.
                        transID = Integer.parseInt(transData[0]);
                    } catch (NumberFormatException ex) {
                        disconnectFromGatt("invalid response", bluetoothGatt);
                        return;
                    }

                    // Polling ends when the device reports the transaction from MATCH, or when
                    // nothing changed and no transaction is known.
                    if (transID == currentTransactionID ||
                            (!anyUpdated && currentTransactionID == 0)) {
                        endCheckTransSequence();
                        disconnectFromGatt("Transaction finished", bluetoothGatt);
                    } else {
                        // Any other reply keeps polling on the same connection with another
                        // CHKTRN.
                        if (anyUpdated) {
                            checkTransTimeout = CHECK_TRANS_REDUCED_TIMEOUT;
                        }

                        logStatusText("- CHKTRN 3 -");

                        ArrayList<Byte> cmd = new ArrayList<Byte>();
                        cmd.add((byte) 'C');
                        cmd.add((byte) 'H');
                        cmd.add((byte) 'K');
                        cmd.add((byte) 'T');
                        cmd.add((byte) 'R');
                        cmd.add((byte) 'N');
                        if (!writeCharacteristic(characteristic, cmd)) {
                            disconnectFromGatt("Can't write!", bluetoothGatt);
                        }
                    }
                } else if (val.startsWith("INJECT")) {
                    // The tone is a different sound from the beeps used for installation.
                    postSmallNotification("Deal applied.");
                    ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                    tg.startTone(ToneGenerator.TONE_CDMA_ABBR_INTERCEPT);

                    logStatusText("- CHKTRN 4 -");

                    ArrayList<Byte> cmd = new ArrayList<Byte>();
                    cmd.add((byte) 'C');
                    cmd.add((byte) 'H');
                    cmd.add((byte) 'K');
                    cmd.add((byte) 'T');
                    cmd.add((byte) 'R');
                    cmd.add((byte) 'N');
                    if (!writeCharacteristic(characteristic, cmd)) {
                        disconnectFromGatt("Can't write!", bluetoothGatt);
                    }
                } else if (val.contentEquals("NAK")) {
                    // The device already had the rule; the install time is recorded so the queue
                    // does not keep retrying it.
                    postSmallNotification("Deal already installed.");
                    playDoubleBeep();
                    installationRule.markInstallationTime(installationDeviceAddress);
                    needToSaveDB = true;
                    disconnectFromGatt("saw NAK", bluetoothGatt);
                } else if (val.startsWith("GETCFG")) {
                    // Expected form: "GETCFG <offset> <count> <hex>", exactly four space-separated
                    // parts.
                    String[] parts = val.split(" ");
                    if (parts.length == 4) {
                        int offset = -1;
                        int count = -1;
                        String hexData = parts[3];
                        ArrayList<Byte> values = new ArrayList<Byte>();
                        try {
                            offset = Integer.parseInt(parts[1]);
                            count = Integer.parseInt(parts[2]);
                            // Two hex digits per byte; a wrong length adds nothing. Example:
                            // "GETCFG 0 2 1AFF" gives 0x1A and 0xFF.
                            if (count >= 0 && hexData.length() == count * 2) {
                                for (int i = 0; i < count; i++) {
                                    String hexVal = hexData.substring(i * 2, (i + 1) * 2);
                                    // Values up to 255 are narrowed to bytes, so FF becomes -1.
                                    values.add((byte)Integer.parseInt(hexVal, 16));
                                }
                            }
                        } catch (NumberFormatException ex) {
                            count = -1;
                        }

                        // The same test as inside the try, repeated so a parse failure (count
                        // reset to -1) reaches the invalid-response disconnect.
                        if (count >= 0 && hexData.length() == count * 2) {
                            // Parts are appended in arrival order, so the offset-0 reply must come
                            // first.
                            configData.addAll(values);

                            // A non-zero offset marks the second part, so the configuration is now
                            // complete.
                            if (offset != 0) {
                                // The whole configuration is handed over first, then the load
                                // request is cleared, so checkForLoadingConfiguration will not
                                // pick this dongle again.
                                installationDongle.initLoadedConfiguration(configData);
                                installationDongle.clearLoadFlag();

                                IBteWxsNotificationReceiver receiver = getLibrary().getWxsNotificationReceiver();
                                if (receiver != null) {
                                    receiver.onReadConfiguration(installationDongle);
                                }

                                disconnectFromGatt("configuration read", bluetoothGatt);
                            } else {
                                // The second request asks for 63 bytes from offset 64, which makes
                                // 127 in total.
                                logStatusText("- GETCFG 2 -");

                                ArrayList<Byte> cmd = new ArrayList<Byte>();
                                cmd.add((byte) 'G');
                                cmd.add((byte) 'E');
                                cmd.add((byte) 'T');
                                cmd.add((byte) 'C');
                                cmd.add((byte) 'F');
                                cmd.add((byte) 'G');
                                cmd.add((byte) ' ');
                                cmd.add((byte) '6');
                                cmd.add((byte) '4');
                                cmd.add((byte) ' ');
                                cmd.add((byte) '6');
                                cmd.add((byte) '3');
                                if (writeCharacteristic(characteristic, cmd))
                                    return; // ***
                            }
                        }
                    }

                    // Reached on a malformed reply or when the second request could not be
                    // started.
                    disconnectFromGatt("Invalid dongle response!", bluetoothGatt);
                } else if (val.startsWith("PUTCFG")) {
                    // Expected form has exactly three parts; only the second is parsed.
                    String[] parts = val.split(" ");
                    boolean validResult = false;
                    int result = 0;
                    // Any other part count leaves validResult false and ends the connection.
                    if (parts.length == 3) {
                        try {
                            result = Integer.parseInt(parts[1]);
                            validResult = true;
                        } catch (NumberFormatException ex) {
                            validResult = false;
                        }
                    }
                    if (validResult) {
                        // A non-zero value ends the save and clears the flag; zero sends the
                        // second part.
                        if (result != 0) {
                            // The save request is cleared only here, so an unanswered save is
                            // tried again on a later pass.
                            installationDongle.clearSaveFlag();

                            IBteWxsNotificationReceiver receiver = getLibrary().getWxsNotificationReceiver();
                            if (receiver != null) {
                                receiver.onWriteConfiguration(installationDongle);
                            }

                            disconnectFromGatt("configuration written", bluetoothGatt);
                        } else {
                            // The same log label as the first part; the offset in the command
                            // tells them apart.
                            logStatusText("- PUTCFG -");

                            ArrayList<Byte> cmd = new ArrayList<Byte>();
                            cmd.add((byte) 'P');
                            cmd.add((byte) 'U');
                            cmd.add((byte) 'T');
                            cmd.add((byte) 'C');
                            cmd.add((byte) 'F');
                            cmd.add((byte) 'G');
                            cmd.add((byte) ' ');
                            cmd.add((byte) '6');
                            cmd.add((byte) '4');
                            cmd.add((byte) ' ');
                            cmd.add((byte) '6');
                            cmd.add((byte) '3');
                            cmd.add((byte) ' ');
                            // Bytes 64 to 126, 63 in all, sent as 126 hex digits.
                            for (int i = 64; i < 127; i++) {
                                cmd.add(getNibble((byte)(configData.get(i) >> 4)));
                                cmd.add(getNibble((byte)(configData.get(i))));
                            }
                            if (writeCharacteristic(characteristic, cmd))
                                return; // ***
                        }
                    }

                    // Reached on an unreadable reply or when the second part could not be started.
                    disconnectFromGatt("Invalid dongle response!", bluetoothGatt);
                } else {
                    // Any other reply, including an empty or malformed one, means the job has
                    // nothing more to ask: polling, reboot and hover jobs end here.
                    if (connectionReason == CONN_REASON_CHECK_TRANS) {
                        disconnectFromGatt("no transactions", bluetoothGatt);
                    } else if (connectionReason == CONN_REASON_REBOOT_WXS) {
                        disconnectFromGatt("WxS rebooted", bluetoothGatt);
                    } else if (connectionReason == CONN_REASON_PERFORM_HOVER) {
                        disconnectFromGatt("hover done", bluetoothGatt);
                    } else if (installationIndex >= installationCmds.length) {
                        // Installation ends once every packed command has been sent.
                        disconnectFromGatt("no command", bluetoothGatt);
                    } else {
                        // The command after SETDTM is at index 0, since the handshake branch set
                        // up the list and left the index at 0.
                        String strCmd = installationCmds[installationIndex++];

                        logStatusText("- " + strCmd + " -");
                        ArrayList<Byte> cmd = new ArrayList<Byte>();

                        for (int i = 0; i < strCmd.length(); i++)
                            cmd.add((byte) strCmd.charAt(i));

                        if (!writeCharacteristic(characteristic, cmd)) {
                            justHadFailure = true;
                            disconnectFromGatt("can't write", bluetoothGatt);
                        }
                    }
                }
            }
        }
    }

    /**
     * A failed read in READING state counts as a failure with recovery; in other states it is
     * ignored as stale.
     */
    private void onGattCharacteristicReadFailed(BluetoothGattCharacteristic characteristic) {
        if (communicationState != STATE_READING) {
            logStatusText("Ignore: read failed");
        } else {
            logStatusText("Characteristic lost:" + characteristic.getUuid());
            justHadFailure = true;
            disconnectFromGatt("characteristic lost", bluetoothGatt);
        }
    }

    /**
     * Each confirmed write leads to a read of the device's reply. Hover print and inject end as
     * soon as their command write is confirmed, without reading a reply; haveCombinedKey keeps the
     * handshake write from ending them early.
     */
    private void onGattCharacteristicWritten(BluetoothGattCharacteristic characteristic) {
        if (communicationState != STATE_WRITING) {
            logStatusText("Ignore: charac written");
        } else {
            logStatusText("Characteristic written");

            // The armed flag is cleared here, so a finished print request is not repeated on the
            // next hover.
            if (haveCombinedKey && hoverToPrintTicks != 0) {
                hoverToPrintTicks = 0;
                playDoubleBeep();
                disconnectFromGatt("hover-to-print done", bluetoothGatt);
            } else if (haveCombinedKey && hoverToInjectTicks != 0) {
                hoverToInjectTicks = 0;
                playDoubleBeep();
                disconnectFromGatt("hover-to-inject done", bluetoothGatt);
            } else if (!readCharacteristic(characteristic)) {
                justHadFailure = true;
                disconnectFromGatt("can't read", bluetoothGatt);
            }
        }
    }

    /**
     * A failed write in WRITING state counts as a failure with recovery; in other states it is
     * ignored.
     */
    private void onGattCharacteristicWriteFailed(BluetoothGattCharacteristic characteristic) {
        if (communicationState != STATE_WRITING) {
            logStatusText("Ignore: write failed");
        } else {
            logStatusText("Characteristic write failed:" + characteristic.getUuid());
            justHadFailure = true;
            disconnectFromGatt("write failed", bluetoothGatt);
        }
    }

    /**
     * Runs after every connection, whether it succeeded or failed. The state goes back to IDLE;
     * after a failure Bluetooth is switched off and onResumeEvent turns it back on, otherwise the
     * periodic checks resume one second later.
     */
    private void onTransferFinished() {
        // The reference is cleared again in case the connection ended without disconnectFromGatt.
        clearGattVars("5");

        setCommunicationState(STATE_IDLE);
        // The flag is consumed here, so one failure causes one recovery cycle.
        if (justHadFailure) {
            justHadFailure = false;
            if (bluetoothAdapter != null) {
                // Switching the adapter off starts the AWAIT_DISABLE path in onResumeEvent.
                bluetoothAdapter.disable();
                bluetoothAdapter = null;
                bleRecoveryState = BLE_RECOVERY_STATE_AWAIT_DISABLE;
                logStatusText("Bluetooth disabled for recovery (comm failure).");
            }
            // With no adapter, the resume fetches a new one and goes on normally.
            postLocalEvent(EVT_RESUME, null);
        } else {
            // The periodic loop restarts, which may start the next connection at once.
            beaconHandler.postDelayed(periodicRunnable, PERIODIC_DELAY);
        }
    }

    /**
     * Used only for log text; unknown codes print as UNKNOWN.
     */
    private String getEventName(int event) {
        return event == EVT_RESUME ? "RESUME" :
                event == EVT_IDLE_TIMEOUT ? "IDLE TIMEOUT" :
                        event == EVT_SCAN_TIMEOUT ? "SCAN TIMEOUT" :
                                event == EVT_DEVICE_FOUND ? "DEVICE FOUND" :
                                        event == EVT_CONNECTED ? "CONNECTED" :
                                                event == EVT_DISCONNECTED ? "DISCONNECTED" :
                                                        event == EVT_SERVICES_DISCOVERED ? "SERVICES DISCOVERED" :
                                                                event == EVT_SERVICES_LOST ? "SERVICES LOST" :
                                                                        event == EVT_CHARACTERISTIC_READ ? "CHARACTERISTIC READ" :
                                                                                event == EVT_CHARACTERISTIC_READ_FAILED ? "CHARACTERISTIC READ FAILED" :
                                                                                        event == EVT_CHARACTERISTIC_WRITTEN ? "CHARACTERISTIC WRITTEN" :
                                                                                                event == EVT_CHARACTERISTIC_WRITE_FAILED ? "CHARACTERISTIC WRITE FAILED" :
                                                                                                        event == EVT_FINISHED ? "FINISHED" :
                                                                                                                event == EVT_CHECK_PERIODICS ? "CHECK PERIODICS" :
                                                                                                                        event == EVT_SHOW_TOAST_MSG ? "SHOW TOAST MSG" :
                                                                                                                                event == EVT_DISCOVERY_STUCK ? "DISCOVERY STUCK" :
                                                                                                                                        event == EVT_SHOW_OPTIONS_DLG ? "SHOW OPTIONS DLG" :
                                                                                                                                                event == EVT_SHOW_SCAN_ACTIVITY ? "SHOW SCAN ACTIVITY" :
                                                                                                                                                        "UNKNOWN"
                ;
    }

    /**
     * On older platforms the callback stays null and onResumeEvent never starts a scan.
     */
    private void setupScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            localLeScanCallback = new LocalLeScanCallback();
        }
    }

    /**
     * Every callback arrives on a Bluetooth thread and only posts an event, so all handling
     * happens on the main thread in order. Only GATT_SUCCESS counts as success, and any other
     * status becomes the matching failure event.
     */
    private void setupGattCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // One callback object serves every connection; the state checks in the handlers
            // separate old connections from the current one.
            gattCallback = new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt,
                                                    int status, int newState) {
                    // The status argument is not checked, and connecting or disconnecting states
                    // post nothing.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        postLocalEvent(EVT_CONNECTED, gatt);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        postLocalEvent(EVT_DISCONNECTED, gatt);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt,
                                                 int status) {
                    // A failed discovery posts SERVICES_LOST, which ends the connection as a
                    // failure.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        postLocalEvent(EVT_SERVICES_DISCOVERED, gatt);
                    } else {
                        postLocalEvent(EVT_SERVICES_LOST, gatt);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        postLocalEvent(EVT_CHARACTERISTIC_READ, characteristic);
                    } else {
                        postLocalEvent(EVT_CHARACTERISTIC_READ_FAILED, characteristic);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        postLocalEvent(EVT_CHARACTERISTIC_WRITTEN, characteristic);
                    } else {
                        postLocalEvent(EVT_CHARACTERISTIC_WRITE_FAILED, characteristic);
                    }
                }
            };
        }
    }

    /**
     * Returns an empty string for a missing key or any lookup error, never null.
     */
    private static String getJsonString(JSONObject jsonObject, String itemName) {
        String s = "";
        try {
            s = jsonObject.getString(itemName);
        } catch (Exception e) {}
        return s;
    }

    /**
     * Returns 0 for a missing or unreadable value, which callers treat as "not set".
     */
    private static int getJsonInt(JSONObject jsonObject, String itemName) {
        int i = 0;
        try {
            i = jsonObject.getInt(itemName);
        } catch (Exception e) {}
        return i;
    }

    /**
     * Returns null for a missing or non-object value; callers check for null before reading units.
     */
    private static JSONObject getJsonObject(JSONObject jsonObject, String itemName) {
        JSONObject object = null;
        try {
            object = jsonObject.getJSONObject(itemName);
        } catch (Exception e) {}
        return object;
    }

    /**
     * Opens a URL in a browser from a new task and records the popup time for onDetectBeacon's
     * spacing. Null and empty URLs are ignored.
     */
    private void showWebPage(String url) {
        if (url != null && !url.isEmpty()) {
            if (!url.contains("//")) {
                url = "http://" + url;
            }

            Log.d(tag, "Web URL: " + url);
            Uri webPage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            // Stamped after the launch, so both beacon pages and post-sale pages hold back further
            // popups.
            lastPopupTicks = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Worker thread that asks the host for a beacon's configuration and applies it to the library.
     * For each entry of the "beacons" array it builds a fallback name, maps the type code,
     * converts the popup and hover settings, and configures the beacon; when a deal is attached,
     * its rule is fetched quietly too. Any exception ends the whole run silently.
     */
    private class ConfigRequestThread extends Thread {
        private final IBteBeacon beacon;
        public ConfigRequestThread(IBteBeacon beacon) {
            this.beacon = beacon;
        }
        @Override
        public void run() {
            Looper.prepare();
            // Only a beacon whose ID can be read is looked up.
            IBteResultString result = beacon.getBeaconID();
            if (!result.isFailure()) {
                String beaconID = result.getStringValue();
                // The scan callback stores the colon-form address as the ID; the host path uses it
                // without colons.
                beaconID = beaconID.replace(":", "");
                // The request path is built from the stripped ID.
                String url = URL_PREFIX + "beacons/" + beaconID + "/android";
                String response = getUriResponse(url, true);
                try {
                    Log.d("BteHost", response);

                    IBteInternalLibrary library = getLibrary();
                    if (library != null) {
                        // Need to parse returned JSON and configure beacon ourselves
                        JSONObject joResponse = new JSONObject(response);

                        // A missing array throws and ends the run.
                        JSONArray jaBeacon = joResponse.getJSONArray("beacons");
                        int b;
                        for (b = 0; b < jaBeacon.length(); b++) {
                            JSONObject joBeacon = jaBeacon.getJSONObject(b);
                            String macAddress;
                            String itemTypeCode, locationTypeCode;
                            double latitude, longitude;
                            int sequenceNumber;
                            String serialNumber, friendlyName;
                            String popupURL;
                            int deviceType;
                            int popupUrlMinRSSI, popupDealMinRSSI;
                            int popupUrlMinTime, popupDealMinTime;
                            int popupUrlPostDelayTime, popupDealPostDelayTime;
                            int hoverMinRSSI;
                            int dealID;
                            JSONObject joUrlPopupTimeAt, joDealPopupTimeAt, joUrlPopupDelay;
                            JSONObject joDealPopupDelay, joUrlPopupDistance, joDealPopupDistance, joHoverDistance;

                            // Missing fields come back as empty strings or 0 from the helpers.
                            macAddress = getJsonString(joBeacon, "macAddress");
                            itemTypeCode = getJsonString(joBeacon, "itemTypeCode");
                            latitude = 0.0f;
                            longitude = 0.0f;

                            // The host's entityId is used as the deal ID; 0 means no deal.
                            dealID = getJsonInt(joBeacon, "entityId");
                            locationTypeCode = getJsonString(joBeacon, "locationTypeCode");
                            sequenceNumber = getJsonInt(joBeacon, "sequenceNumber");
                            serialNumber = getJsonString(joBeacon, "serialNumber");

                            friendlyName = getJsonString(joBeacon, "friendlyName");

                            popupURL = getJsonString(joBeacon, "urlPopup");

                            // Fallbacks: a location code with sequence 3 gives "<location> #3";
                            // without a location, a serial number S1 gives "Beacon #S1"; with
                            // neither, the name is "Beacon #<sequence>".
                            if (friendlyName == null || friendlyName.isEmpty()) {
                                if (locationTypeCode == null || locationTypeCode.isEmpty()) {
                                    if (serialNumber == null || serialNumber.isEmpty()) {
                                        friendlyName = "Beacon #" + Integer.toString(sequenceNumber);
                                    } else {
                                        friendlyName = "Beacon #" + serialNumber;
                                    }
                                } else {
                                    friendlyName = locationTypeCode + " #" + Integer.toString(sequenceNumber);
                                }
                            }

                            // Matching is case-insensitive, and TOUCHPOINT and TP give the same
                            // type.
                            deviceType = IBteInternalBeacon.DEVICE_TYPE_NONE;
                            // getJsonString never returns null, so an empty type code goes into
                            // the chain, matches nothing, and the entry is skipped.
                            if (itemTypeCode != null) {
                                if (itemTypeCode.compareToIgnoreCase("BEACON") == 0)
                                    deviceType = IBteInternalBeacon.DEVICE_TYPE_ONI_APB;
                                else if (itemTypeCode.compareToIgnoreCase("DSI") == 0)
                                    deviceType = IBteInternalBeacon.DEVICE_TYPE_ONI_DSI;
                                else if (itemTypeCode.compareToIgnoreCase("DONGLE") == 0)
                                    deviceType = IBteInternalBeacon.DEVICE_TYPE_ONI_APD;
                                else if (itemTypeCode.compareToIgnoreCase("TOUCHPOINT") == 0)
                                    deviceType = IBteInternalBeacon.DEVICE_TYPE_ONI_TP;
                                else if (itemTypeCode.compareToIgnoreCase("TP") == 0)
                                    deviceType = IBteInternalBeacon.DEVICE_TYPE_ONI_TP;
                                else
                                    continue; // Ignore unknown types of hardware items!
                            }

                            // Each setting stays 0 unless the host gives it in the expected unit.
                            popupUrlMinRSSI = popupUrlMinTime = popupUrlPostDelayTime = 0;
                            popupDealMinRSSI = popupDealMinTime = popupDealPostDelayTime = 0;
                            hoverMinRSSI = 0;

                            // Times are accepted only in seconds and stored in milliseconds; for
                            // example {"unitOfMeasure": "s", "value": 5} gives 5000.
                            joUrlPopupTimeAt = getJsonObject(joBeacon, "urlPopupTimeAt");
                            if (joUrlPopupTimeAt != null) {
                                // optString returns an empty string for a missing unit, so the
                                // value is ignored.
                                if (joUrlPopupTimeAt.optString("unitOfMeasure").equalsIgnoreCase("s"))
                                    popupUrlMinTime = getJsonInt(joUrlPopupTimeAt, "value") * 1000;
                            }

                            joUrlPopupDelay = getJsonObject(joBeacon, "urlPopupDelay");
                            if (joUrlPopupDelay != null) {
                                if (joUrlPopupDelay.optString("unitOfMeasure").equalsIgnoreCase("s"))
                                    popupUrlPostDelayTime = getJsonInt(joUrlPopupDelay, "value") * 1000;
                            }

                            // Distances are accepted only in dB and stored as they stand, as an
                            // RSSI threshold.
                            joUrlPopupDistance = getJsonObject(joBeacon, "urlPopupDistance");
                            if (joUrlPopupDistance != null) {
                                if (joUrlPopupDistance.optString("unitOfMeasure").equalsIgnoreCase("dB"))
                                    popupUrlMinRSSI = getJsonInt(joUrlPopupDistance, "value");
                            }

                            joDealPopupTimeAt = getJsonObject(joBeacon, "entityPopupTimeAt");
                            if (joDealPopupTimeAt != null) {
                                if (joDealPopupTimeAt.optString("unitOfMeasure").equalsIgnoreCase("s"))
                                    popupDealMinTime = getJsonInt(joDealPopupTimeAt, "value") * 1000;
                            }

                            joDealPopupDelay = getJsonObject(joBeacon, "entityPopupDelay");
                            if (joDealPopupDelay != null) {
                                if (joDealPopupDelay.optString("unitOfMeasure").equalsIgnoreCase("s"))
                                    popupDealPostDelayTime = getJsonInt(joDealPopupDelay, "value") * 1000;
                            }

                            joDealPopupDistance = getJsonObject(joBeacon, "entityPopupDistance");
                            if (joDealPopupDistance != null) {
                                if (joDealPopupDistance.optString("unitOfMeasure").equalsIgnoreCase("dB"))
                                    popupDealMinRSSI = getJsonInt(joDealPopupDistance, "value");
                            }

                            joHoverDistance = getJsonObject(joBeacon, "hoverDistance");
                            if (joHoverDistance != null) {
                                if (joHoverDistance.optString("unitOfMeasure").equalsIgnoreCase("dB"))
                                    hoverMinRSSI = getJsonInt(joHoverDistance, "value");
                            }

                            // Position is not provided by the host here, so latitude and longitude
                            // stay 0.
                            IBteResult result2 = library.configureBeacon(
                                    macAddress, friendlyName, deviceType,
                                    popupUrlMinRSSI, popupUrlMinTime, popupURL, popupUrlPostDelayTime,
                                    popupDealMinRSSI, popupDealMinTime, popupDealPostDelayTime,
                                    latitude, longitude, hoverMinRSSI, dealID);
                            if (result2.isSuccess()) {
                                // forLookup true keeps toasts away from this background path.
                                if (dealID != 0) {
                                    lookupRuleAtHost(dealID, true);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Decides whether this detection shows a popup, returning true when a deal or a web page was
     * shown. Popups are spaced by the last popup's own delay, or by 120 s when that is 0; with
     * both popup options off the spacing is reset. The deal popup is tried first and needs the
     * receiver to report it handled; otherwise the web page is tried.
     */
    private boolean onDetectBeacon(IBteInternalBeacon beacon, int rssi, int proximityState) {
        boolean claimed = false;

        IBteOptions options = getOptions();
        boolean webEnabled = options.isBeaconPopupWebPageEnabled();
        boolean dealEnabled = options.isBeaconPopupDealEnabled();

        // Turning both options off also forgets the last popup, so the first popup after turning
        // them on is not delayed.
        if (!webEnabled && !dealEnabled) {
            lastPopupDelay = lastPopupTicks = 0;
        } else {
            // Example: with no stored delay and a popup 90 s ago, 90 s is under 120 s and nothing
            // is shown.
            if (lastPopupTicks != 0) {
                // The stored delay comes from the beacon whose popup was shown last.
                long l = (lastPopupDelay == 0) ? MIN_TIME_BETWEEN_POPUPS : lastPopupDelay;
                if ((SystemClock.elapsedRealtime() - lastPopupTicks) < l)
                    return false; // ****
            }

            // The deal popup uses the deal proximity computed here, while the web page uses the
            // URL proximity passed in by the caller.
            if (beacon.computePopupDealProximityState() == IBteBeacon.PROXIMITY_STATE_AT_CONFIGURED_DEVICE &&
                    dealEnabled &&
                    beacon.isReadyForDealPopup()) {
                // Let the notification receiver show the deal details
                IBteResultInt result4 = beacon.getDealID();
                if (result4.isSuccess()) {
                    int dealID = result4.getIntValue();
                    // A deal popup needs both a deal ID and a receiver to show it.
                    if (dealID != 0 && notificationReceiver != null) {
                        NrReturnValue rtn = notificationReceiver.onShowDealDetails(getApplicationContext(), dealID);
                        // Only an answer saying the receiver handled the item counts as shown; any
                        // other answer lets the web page be tried.
                        if (rtn == NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER ||
                                rtn == NrReturnValue.NR_HANDLED_ALL_ITEMS_IN_RECEIVER) {
                            claimed = true;
                            // Stamped here because the receiver shows the deal, so showWebPage
                            // never runs for it.
                            lastPopupTicks = SystemClock.elapsedRealtime();
                            IBteResultInt result2 = beacon.getPostPopupDealDelayTime();
                            if (result2.isSuccess()) {
                                // Only a successful read replaces the stored delay; a failed read
                                // keeps the earlier one.
                                lastPopupDelay = result2.getIntValue();
                            }
                        }
                    }
                }
            }

            // The web page is tried only when no deal popup was shown.
            if (!claimed) {
                // The page is shown only at a configured device with the web option on and the
                // beacon ready.
                if (proximityState == IBteBeacon.PROXIMITY_STATE_AT_CONFIGURED_DEVICE &&
                        webEnabled &&
                        beacon.isReadyForUrlPopup()) {
                    // Show the beacon's web page ...
                    IBteResultString result = beacon.getWebURL();
                    if (result.isSuccess()) {
                        String webURL = result.getStringValue();
                        // Also stamps lastPopupTicks for the spacing check.
                        showWebPage(webURL);
                        claimed = true;
                        IBteResultInt result2 = beacon.getPostPopupUrlDelayTime();
                        if (result2.isSuccess()) {
                            lastPopupDelay = result2.getIntValue();
                        }
                    }
                }
            }
        }

        // false also covers the early return when spacing blocks a popup.
        return claimed;
    }

    /**
     * Offers each recently seen device to the receiver, with each device class (beacon, DSI,
     * dongle) tracking the receiver's last answer. HANDLE_ALL lets the service handle the rest of
     * that class without asking; HANDLED_ALL_ITEMS_IN_RECEIVER, or HANDLE_ONLY_ONE after a shown
     * popup, stops that class for this pass. Dongles are also reported to the WxS receiver. It
     * always returns false, so the periodic pass goes on.
     */
    private boolean checkForCloseBeacon() {

        // Without a receiver nothing is offered and no lock is taken.
        if (notificationReceiver != null) {
            acquireAccess();
            IBteInternalLibrary library = getLibrary();
            if (library != null) {
                IBteResultObject<IBteInternalBeacons> result2 = library.getInternalBeacons();
                if (result2.isSuccess()) {
                    IBteInternalBeacons beacons = result2.getObjectValue();

                    int b, cnt;
                    IBteResultInt result3 = beacons.getCount();
                    if (result3.isSuccess()) {
                        cnt = result3.getIntValue();

                        // Starting at HANDLED_THIS_ITEM_IN_RECEIVER makes the first device of each
                        // class go to the receiver.
                        NrReturnValue rvBeacon = NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER;
                        NrReturnValue rvDSI = NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER;
                        NrReturnValue rvDongle = NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER;

                        for (b = 0; b < cnt; b++) {
                            IBteResultObject<IBteInternalBeacon> result4 = beacons.getInternalBeaconByIndex(b);
                            if (result4.isSuccess()) {
                                IBteInternalBeacon beacon = result4.getObjectValue();

                                int rssi = beacon.getRSSI();
                                // A non-negative RSSI is treated as no real reading, and the
                                // device is skipped.
                                if (rssi < 0 && beacon.wasDetectedRecently()) {
                                    int deviceType = beacon.getDeviceType();
                                    // The URL proximity is passed along; onDetectBeacon computes
                                    // the deal proximity itself.
                                    int proximityState = beacon.computePopupUrlProximityState();
                                    if (deviceType == IBteInternalBeacon.DEVICE_TYPE_ONI_APB) {
                                        // The receiver is not asked again for the rest of this
                                        // class in this pass.
                                        if (rvBeacon == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                            onDetectBeacon(beacon, rssi, proximityState);
                                        } else if (rvBeacon == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                                rvBeacon == NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER) {
                                            // The answer is kept for the next device of the same
                                            // class.
                                            rvBeacon = notificationReceiver.onDetectBeacon(beacon, rssi, proximityState);
                                            // Any of the three service answers asks the service to
                                            // try a popup now.
                                            if (rvBeacon == NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE ||
                                                    rvBeacon == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                                    rvBeacon == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                                if (!onDetectBeacon(beacon, rssi, proximityState)) {
                                                    // "Only one" that did not show a popup is
                                                    // downgraded, so the next device of this class is
                                                    // offered to the receiver again.
                                                    if (rvBeacon == NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE) {
                                                        rvBeacon = NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (deviceType == IBteInternalBeacon.DEVICE_TYPE_ONI_DSI) {
                                        if (rvDSI == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                            onDetectBeacon(beacon, rssi, proximityState);
                                        } else if (rvDSI == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                                rvDSI == NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER) {
                                            rvDSI = notificationReceiver.onDetectDSI(beacon, rssi, proximityState);
                                            if (rvDSI == NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE ||
                                                    rvDSI == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                                    rvDSI == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                                if (!onDetectBeacon(beacon, rssi, proximityState)) {
                                                    if (rvDSI == NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE) {
                                                        rvDSI = NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (deviceType == IBteInternalBeacon.DEVICE_TYPE_ONI_APD) {
                                        if (rvDongle == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                            onDetectBeacon(beacon, rssi, proximityState);
                                        } else if (rvDongle == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                                rvDongle == NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER) {
                                            rvDongle = notificationReceiver.onDetectDongle(beacon, rssi, proximityState);
                                            if (rvDongle == NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE ||
                                                    rvDongle == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                                    rvDongle == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                                if (!onDetectBeacon(beacon, rssi, proximityState)) {
                                                    if (rvDongle == NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE) {
                                                        rvDongle = NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE;
                                                    }
                                                }
                                            }
                                        }

                                        // Every recently seen dongle goes to the WxS receiver,
                                        // whatever the notification receiver answered.
                                        IBteWxsNotificationReceiver receiver = library.getWxsNotificationReceiver();
                                        if (receiver != null)
                                            receiver.onDetectDongle((IBteInternalDongle)beacon, rssi, proximityState);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            releaseAccess();
        }

        // Returning false lets onCheckPeriodics go on to the later checks.
        return false;
    }

    /**
     * Offers recently seen devices that were not configured recently to the receiver, using the
     * same per-class answer handling as checkForCloseBeacon; the service's own configuration runs
     * on a ConfigRequestThread. TP devices are never offered here. It always returns false.
     */
    private boolean checkForConfiguringBeacons() {
        // The stamp is refreshed on every call, so cleanUp runs only when more than 60 s have
        // passed since the previous call of this method.
        if (lastTriggersRequestTicks != 0) {
            if ((SystemClock.elapsedRealtime() - lastTriggersRequestTicks) > TRIGGERS_REQ_TIMEOUT) {
                lastTriggersRequestTicks = 0;
                getBeacons().cleanUp();
            }
        }
        // Set whether or not cleanUp ran.
        lastTriggersRequestTicks = SystemClock.elapsedRealtime();

        if (notificationReceiver != null) {
            acquireAccess();
            IBteInternalBeacons beacons = getBeacons();

            int b, cnt;
            IBteResultInt result3 = beacons.getCount();
            if (result3.isSuccess()) {
                cnt = result3.getIntValue();

                NrReturnValue rvBeacon = NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER;
                NrReturnValue rvDSI = NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER;
                NrReturnValue rvDongle = NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER;

                for (b = 0; b < cnt; b++) {
                    IBteResultObject<IBteInternalBeacon> result4 = beacons.getInternalBeaconByIndex(b);
                    if (result4.isSuccess()) {
                        IBteInternalBeacon beacon = result4.getObjectValue();

                        // wasConfiguredRecently keeps a device from being offered on every
                        // periodic pass.
                        if (beacon.wasDetectedRecently() && !beacon.wasConfiguredRecently()) {
                            int deviceType = beacon.getDeviceType();

                            // Note: We mark the configuration for a beacon *before* giving any
                            // delegate the option to configure it, otherwise the
                            // configuration would be requested repeatedly for that beacon.
                            if (deviceType == IBteInternalBeacon.DEVICE_TYPE_ONI_APB) {
                                // Marked before anyone is asked, as the note above says; a
                                // receiver that declines still starts the quiet period.
                                beacon.markConfiguration();
                                if (rvBeacon == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                    onConfigureBeacon(beacon);
                                } else if (rvBeacon == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                        rvBeacon == NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER) {
                                    rvBeacon = notificationReceiver.onConfigureBeacon(beacon);
                                    if (rvBeacon == NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE ||
                                            rvBeacon == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                            rvBeacon == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                        onConfigureBeacon(beacon);
                                    }
                                }
                            } else if (deviceType == IBteInternalBeacon.DEVICE_TYPE_ONI_DSI) {
                                beacon.markConfiguration();
                                if (rvDSI == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                    onConfigureBeacon(beacon);
                                } else if (rvDSI == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                        rvDSI == NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER) {
                                    rvDSI = notificationReceiver.onConfigureDSI(beacon);
                                    if (rvDSI == NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE ||
                                            rvDSI == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                            rvDSI == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                        onConfigureBeacon(beacon);
                                    }
                                }
                            } else if (deviceType == IBteInternalBeacon.DEVICE_TYPE_ONI_APD) {
                                beacon.markConfiguration();
                                if (rvDongle == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                    onConfigureBeacon(beacon);
                                } else if (rvDongle == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                        rvDongle == NrReturnValue.NR_HANDLED_THIS_ITEM_IN_RECEIVER) {
                                    rvDongle = notificationReceiver.onConfigureDongle(beacon);
                                    if (rvDongle == NrReturnValue.NR_HANDLE_ONLY_ONE_ITEM_IN_SERVICE ||
                                            rvDongle == NrReturnValue.NR_HANDLE_THIS_ITEM_IN_SERVICE ||
                                            rvDongle == NrReturnValue.NR_HANDLE_ALL_ITEMS_IN_SERVICE) {
                                        onConfigureBeacon(beacon);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            releaseAccess();
        }

        // The network work runs on its own threads, so the periodic pass goes on.
        return false;
    }

    /**
     * Picks the first DSI device that was seen recently, has not been updated recently, and is at
     * or near any device by URL proximity. It starts a connection that first reads the firmware
     * version. It returns true when a connection was started, so the periodic pass stops; the lock
     * is released on every path.
     */
    private boolean checkForUpdatingSoftware() {
        acquireAccess();
        IBteInternalBeacons beacons = getBeacons();

        int b, cnt;
        IBteResultInt result2 = beacons.getCount();
        if (result2.isSuccess()) {
            cnt = result2.getIntValue();

            for (b = 0; b < cnt; b++) {
                IBteResultObject<IBteInternalBeacon> result3 = beacons.getInternalBeaconByIndex(b);
                if (result3.isSuccess()) {
                    IBteInternalBeacon beacon = result3.getObjectValue();

                    // wasUpdatedRecently is set through markUpdate after the versions were
                    // compared, which keeps a device from being checked on every pass.
                    if (beacon.getDeviceType() == IBteInternalBeacon.DEVICE_TYPE_ONI_DSI &&
                            beacon.wasDetectedRecently() &&
                            !beacon.wasUpdatedRecently()) {
                        IBteResultString result4 = beacon.getDeviceAddress();
                        if (result4.isSuccess()) {
                            int proximity = beacon.computePopupUrlProximityState();
                            String deviceAddress = result4.getStringValue();
                            // The stored address must have at least 12 hex characters for the
                            // split below.
                            if (!deviceAddress.isEmpty() &&
                                    (proximity == IBteBeacon.PROXIMITY_STATE_AT_UNCONFIGURED_DEVICE ||
                                            proximity == IBteBeacon.PROXIMITY_STATE_NEAR_UNCONFIGURED_DEVICE ||
                                            proximity == IBteBeacon.PROXIMITY_STATE_AT_CONFIGURED_DEVICE ||
                                            proximity == IBteBeacon.PROXIMITY_STATE_NEAR_CONFIGURED_DEVICE)) {
                                // Kept for storing the versions read in onGattCharacteristicRead.
                                installationBeacon = beacon;

                                installationIndex = 0;
                                // Turns AABBCCDDEEFF into AA:BB:CC:DD:EE:FF, the form
                                // getRemoteDevice needs.
                                String da = deviceAddress.substring(0, 2) + ":"
                                        + deviceAddress.substring(2, 4) + ":"
                                        + deviceAddress.substring(4, 6) + ":"
                                        + deviceAddress.substring(6, 8) + ":"
                                        + deviceAddress.substring(8, 10) + ":"
                                        + deviceAddress.substring(10, 12);
                                installationDeviceAddress = da;

                                // A device is returned for any well-formed address; the connection
                                // attempt shows whether it answers.
                                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(da);
                                if (device != null) {
                                    // Released before the posting below, because the connection
                                    // runs outside this walk.
                                    releaseAccess();

                                    setCommunicationState(STATE_EXAMINING);

                                    // The reason must be set before DEVICE_FOUND is handled, since
                                    // the handshake reply uses it to pick the first command.
                                    connectionReason = CONN_REASON_READ_FIRMWARE_VERSION;

                                    clearRunnables();
                                    postLocalEvent(EVT_DEVICE_FOUND, device);
                                    // true stops onCheckPeriodics without rescheduling; the
                                    // connection's FINISHED event restarts the loop.
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when no DSI qualifies.
        releaseAccess();
        return false;
    }

    /**
     * Starts an immediate scan once the rescan delay has passed since the last scan ended, but
     * only with no recovery in progress. Returning true stops the periodic pass, since the scan's
     * own timeout posts the periodic check again.
     */
    private boolean checkForDoingScan() {
        boolean scanned = false;
        // 0 means a rescan is already pending, so this check cannot fire twice for the same scan.
        if (bleRecoveryState == BLE_RECOVERY_STATE_NORMAL &&
                lastAttemptedScanTicks != 0 &&
                (SystemClock.elapsedRealtime() - lastAttemptedScanTicks) > getRescanDelay()) {
            // Cleared so the trigger fires once; onIdleTimeout stamps it again when the scan
            // starts.
            lastAttemptedScanTicks = 0;
            // A count of 1 lets onIdleTimeout scan on this very event instead of counting down.
            idleLoopCount = 1;
            postLocalEvent(EVT_IDLE_TIMEOUT, null);
            scanned = true;
        }
        return scanned;
    }

    /**
     * The host request blocks, so it runs on a new thread for each call.
     */
    private void onConfigureBeacon(IBteInternalBeacon beacon) {
        // Fire off a separate thread to configure the beacon ...
        new ConfigRequestThread(beacon).start();
    }

    /**
     * Worker thread that looks up a scanned UPC at the host and opens the returned "url" page; any
     * failure is dropped silently.
     */
    private class UpcLookupRequestThread extends Thread {
        private final String upc;
        public UpcLookupRequestThread(String upc) {
            this.upc = upc;
        }
        @Override
        public void run() {
            Looper.prepare();
            // The request path is built from the scanned code.
            String url = URL_PREFIX + "products/upc/" + upc;
            String response = getUriResponse(url, true);

            try {
                Log.d("BteHost", response);

                JSONObject jsonObject = new JSONObject(response);
                String popupURL = getJsonString(jsonObject, "url");

                // showWebPage ignores an empty value, so a reply without a URL shows nothing.
                showWebPage(popupURL);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Each scanned UPC is handled once, because the library clears it when it is read; null means
     * no scan is waiting. The debounce stamp is updated even for an empty code. It always returns
     * false.
     */
    private boolean checkForDoingUpcPopup() {
        IBteInternalLibrary library = getLibrary();
        if (library != null) {
            // Reading and clearing happen in one call, so a UPC can never be looked up twice.
            String upc = library.getAndClearScannedUpc();
            if (upc != null) {
                // The stamp holds back shake-to-scan and dialogs for 5 s after a scan result.
                lastChosenNotificationTicks = SystemClock.elapsedRealtime();

                // An empty code is consumed without a lookup.
                if (!upc.isEmpty()) {
                    // Fire off separate thread to lookup this UPC
                    new UpcLookupRequestThread(upc).start();
                }

            }
        }

        return false;
    }

    /**
     * Queues rule installations for DSI devices. A rule is queued for a DSI when the device's RSSI
     * meets the rule's installation minimum (0 means no minimum), the rule state for that address
     * is unknown, outdated or activated, and the rule is installable. Example: a minimum of -70
     * with an RSSI of -65 qualifies, and -80 does not. Recent detection is not checked here;
     * checkForInstallingRule checks it before connecting.
     */
    private boolean checkForNewDSIs() {
        boolean foundRule = false;

        acquireAccess();
        IBteInternalLibrary library = getLibrary();

        IBteResultObject<IBteInternalBeacons> result2 = library.getInternalBeacons();
        IBteResultObject<IBteInternalInjectionRules> result3 = library.getInternalRules();
        if (result2.isSuccess() && result3.isSuccess()) {
            IBteInternalBeacons beacons = result2.getObjectValue();
            IBteInternalInjectionRules rules = result3.getObjectValue();

            IBteResultInt result4 = beacons.getCount();
            IBteResultInt result5 = rules.getCount();

            if (result4.isSuccess() && result5.isSuccess()) {
                int bcnt = result4.getIntValue();
                int rcnt = result5.getIntValue();

                int b, r;
                for (b = 0; b < bcnt; b++) {
                    IBteResultObject<IBteInternalBeacon> result6 = beacons.getInternalBeaconByIndex(b);
                    if (result6.isSuccess()) {
                        IBteInternalBeacon beacon = result6.getObjectValue();

                        IBteResultString result7 = beacon.getDeviceAddress();
                        // Only DSI devices with a readable address take rule installations.
                        if (beacon.getDeviceType() == IBteInternalBeacon.DEVICE_TYPE_ONI_DSI &&
                                result7.isSuccess()) {
                            String deviceAddress = result7.getStringValue();
                            int beaconRSSI = beacon.getRSSI();

                            for (r = 0; r < rcnt; r++) {
                                IBteResultObject<IBteInternalInjectionRule> result8 = rules.getInternalRuleByIndex(r);
                                if (result8.isSuccess()) {
                                    IBteInternalInjectionRule rule = result8.getObjectValue();

                                    // The state is kept per address, so each DSI tracks its own
                                    // installation of the same rule.
                                    int state = rule.getInstallationState(deviceAddress);

                                    IBteResultInt result9 = rule.getInstallationMinRSSI();
                                    if (result9.isSuccess()) {
                                        int installationRSSI = result9.getIntValue();

                                        // RSSI values are negative, so "greater or equal" means at
                                        // least as close as the limit.
                                        if ((installationRSSI == 0 || beaconRSSI >= installationRSSI) &&
                                                (state == IBteInternalInjectionRule.RULE_STATE_UNKNOWN ||
                                                        state == IBteInternalInjectionRule.RULE_STATE_OUTDATED ||
                                                        state == IBteInternalInjectionRule.RULE_STATE_ACTIVATED) &&
                                                rule.isInstallable()) {
                                            foundRule = true;
                                            // Queuing is left to the rule; checkForInstallingRule
                                            // reads the queue on later passes.
                                            rule.queueInstallation(deviceAddress);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        releaseAccess();

        // onCheckPeriodics does not use this result.
        return foundRule;
    }

    /**
     * Ready means an adapter object exists, it is on, and no recovery is running.
     */
    private boolean isBleReady() {
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bleRecoveryState == BLE_RECOVERY_STATE_NORMAL);
    }

    /**
     * Starts one installation: the first active rule with a queued device that was seen recently.
     * The address is converted to colon form, the connection reason is set, and DEVICE_FOUND is
     * posted; true stops the periodic pass.
     */
    private boolean checkForInstallingRule() {
        // Without a ready adapter nothing is started, and the queue waits for a later pass.
        if (!isBleReady())
            return false;

        boolean foundRule = false;

        acquireAccess();
        IBteInternalLibrary library = getLibrary();

        IBteResultObject<IBteInternalInjectionRules> result3 = library.getInternalRules();
        if (result3.isSuccess()) {
            IBteInternalInjectionRules rules = result3.getObjectValue();

            IBteResultInt result5 = rules.getCount();

            if (result5.isSuccess()) {
                int rcnt = result5.getIntValue();
                int r;

                for (r = 0; r < rcnt; r++) {
                    IBteResultObject<IBteInternalInjectionRule> result8 = rules.getInternalRuleByIndex(r);
                    if (result8.isSuccess()) {
                        IBteInternalInjectionRule rule = result8.getObjectValue();
                        // Inactive rules or a failed read leave their queued devices waiting.
                        IBteResultBoolean result7 = rule.isActive();
                        if (result7.isSuccess()) {
                            boolean active = result7.getBooleanValue();
                            if (active) {
                                ArrayList<String> devices = rule.getQueuedDevices();
                                for (String deviceAddress: devices) {
                                    // Out-of-range devices are skipped, and the next queued
                                    // address is tried.
                                    if (wasDetectedRecently(deviceAddress)) {
                                        installationRule = rule;
                                        installationIndex = 0;
                                        String da = deviceAddress.substring(0, 2) + ":"
                                                + deviceAddress.substring(2, 4) + ":"
                                                + deviceAddress.substring(4, 6) + ":"
                                                + deviceAddress.substring(6, 8) + ":"
                                                + deviceAddress.substring(8, 10) + ":"
                                                + deviceAddress.substring(10, 12);

                                        installationDeviceAddress = da;

                                        // The rule and index are set above before this point,
                                        // because the handshake reply reads installationRule to
                                        // build the commands.
                                        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(da);
                                        if (device != null) {
                                            releaseAccess();

                                            setCommunicationState(STATE_EXAMINING);

                                            connectionReason = CONN_REASON_INSTALL_RULE;

                                            clearRunnables();
                                            postLocalEvent(EVT_DEVICE_FOUND, device);
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        releaseAccess();

        return foundRule;
    }

    /**
     * Runs onProcessURL off the main thread, because a deal claim fetches the rule over the
     * network.
     */
    class StartCmdThread extends Thread {
        private final String uri;
        public StartCmdThread(String uri) {
            this.uri = uri;
        }
        @Override
        public void run() {
            // Gives the thread a looper before the URL is processed.
            Looper.prepare();
            onProcessURL(uri);
        }
    }

    /**
     * Runs on a Bluetooth thread for each advertisement received. Only while the state is
     * SCANNING, and only for devices whose name matches one of four fixed names exactly, it adds
     * or updates the beacon by address, sets the ID and type, and records the RSSI; it also ends
     * battery-saving mode.
     */
    private class LocalLeScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Advertisements that arrive after stopScan changed the state are dropped.
            if (communicationState == STATE_SCANNING) {
                int deviceType = IBteInternalBeacon.DEVICE_TYPE_NONE;
                // Devices without a name or with any other name leave the type at NONE and are not
                // recorded.
                String name = device.getName();
                if (name == null) {
                    // Unnamed devices are not ours
                } else if (name.contentEquals("ONI-APB"))
                    deviceType = IBteInternalBeacon.DEVICE_TYPE_ONI_APB;
                else if (name.contentEquals("ONI-APD"))
                    deviceType = IBteInternalBeacon.DEVICE_TYPE_ONI_APD;
                else if (name.contentEquals("ONI-DSI"))
                    deviceType = IBteInternalBeacon.DEVICE_TYPE_ONI_DSI;
                else if (name.contentEquals("ONI-TP"))
                    deviceType = IBteInternalBeacon.DEVICE_TYPE_ONI_TP;

                if (deviceType != IBteInternalBeacon.DEVICE_TYPE_NONE) {
                    String address = device.getAddress();

                    IBteInternalBeacons beacons = getBeacons();
                    // Called from the Bluetooth thread without the access lock; the store returns
                    // the existing entry or a new one for the address.
                    IBteInternalBeacon beacon = beacons.addBeaconByAddress(address, deviceType);
                    // The ID is the colon-form address, which ConfigRequestThread strips for its
                    // request path.
                    beacon.setBeaconID(address);
                    beacon.setDeviceType(deviceType);
                    // Each sighting refreshes the RSSI and the detection time the library uses for
                    // wasDetectedRecently.
                    beacon.markDetection(rssi);

                    // Any sighting moves the service back to the short rescan spacing.
                    lastDetectionTicks = SystemClock.elapsedRealtime();
                }
            }
        }
    }

    /**
     * Public setter, also reachable through the binder. With scanning off, the notifications are
     * redrawn at once (shown empty, or cancelled when the receiver is null).
     */
    public void setNotificationReceiver(IBteNotificationReceiver notificationReceiver) {
        this.notificationReceiver = notificationReceiver;
        // With scanning on, the next scan's logCachedBeacons updates the notifications.
        if (!scanningEnabled) {
            showEmptyBeaconMpiNotifications();
        }
    }

    /**
     * Empty lists make both notifications show the zero icon and the "nothing detected" or
     * "detection disabled" text.
     */
    private void showEmptyBeaconMpiNotifications() {
        ArrayList<String> beaconList = new ArrayList<String>();
        showBCNNotificationBarIcon(beaconList);

        ArrayList<String> mpiList = new ArrayList<String>();
        showMPINotificationBarIcon(mpiList);
    }

    /**
     * Shows the beacon status notification with an icon for the list length, clamped to 0 to 7.
     * The count covers list lines, which include revision lines, so one beacon with both revisions
     * gives 3. With no receiver the notification is cancelled.
     */
    private void showBCNNotificationBarIcon(ArrayList<String> beaconList) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The content intent comes from the receiver, so without one nothing is shown.
            if (notificationReceiver == null) {
                notificationManager.cancel(STAT_NOTIFY_ID_BCN);
            } else {
                // A list size is never negative; only the upper clamp has an effect.
                int nBeacons = beaconList.size();

                int iconID;
                if (nBeacons < 0)
                    nBeacons = 0;
                else if (nBeacons > 7)
                    nBeacons = 7;

                // The zero icon is the default for the switch below.
                iconID = R.drawable.icon_stat_notify_bcn_0;
                switch (nBeacons) {
                    case 1:
                        iconID = R.drawable.icon_stat_notify_bcn_1;
                        break;
                    case 2:
                        iconID = R.drawable.icon_stat_notify_bcn_2;
                        break;
                    case 3:
                        iconID = R.drawable.icon_stat_notify_bcn_3;
                        break;
                    case 4:
                        iconID = R.drawable.icon_stat_notify_bcn_4;
                        break;
                    case 5:
                        iconID = R.drawable.icon_stat_notify_bcn_5;
                        break;
                    case 6:
                        iconID = R.drawable.icon_stat_notify_bcn_6;
                        break;
                    case 7:
                        iconID = R.drawable.icon_stat_notify_bcn_7;
                        break;
                }

                Intent notifyIntent = null;
                if (notificationReceiver != null) {
                    // The receiver's own intent gets flags and a notification URI extra of the
                    // kind onStartCommand routes to the options dialog.
                    notifyIntent = notificationReceiver.getOwnerIntent();
                    notifyIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    notifyIntent.putExtra("uri", "onibte://notification/beacon");
                }

                Notification.Builder builder = new Notification.Builder(getApplicationContext())
                        .setContentTitle("BTE Beacon Activity")
                        .setSmallIcon(iconID)
                        .setAutoCancel(false);

                if (notifyIntent != null) {
                    // The notification ID is used as the request code, and FLAG_UPDATE_CURRENT
                    // replaces the extras of an earlier pending intent with the same code.
                    PendingIntent pendingIntent = PendingIntent.getActivity(notificationReceiver.getOwnerActivity(), STAT_NOTIFY_ID_BCN, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);
                }

                // The text tells apart an empty result while scanning from scanning being off.
                if (nBeacons == 0) {
                    if (scanningEnabled)
                        builder.setContentText("Nothing detected. Touch for options.");
                    else
                        builder.setContentText("Detection is disabled. Touch for options.");
                } else {
                    builder.setContentText("Expand to see list. Touch for options.");
                    Notification.InboxStyle style = new Notification.InboxStyle();
                    for (String s : beaconList)
                        style.addLine(s);
                    style.addLine("Touch for options.");
                    builder.setStyle(style);
                }

                Notification notification = builder.build();

                notificationManager.notify(STAT_NOTIFY_ID_BCN, notification);

                lastNotificationTicks = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Same layout as the beacon notification, for DSI and dongle devices under its own ID and URI
     * extra.
     */
    private void showMPINotificationBarIcon(ArrayList<String> mpiList) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (notificationReceiver == null) {
                notificationManager.cancel(STAT_NOTIFY_ID_MPI);
            } else {
                // Counts lines, revision lines included, the same way as the beacon notification.
                int nMPIs = mpiList.size();

                int iconID;
                if (nMPIs < 0)
                    nMPIs = 0;
                else if (nMPIs > 7)
                    nMPIs = 7;

                iconID = R.drawable.icon_stat_notify_mpi_0;
                switch (nMPIs) {
                    case 1:
                        iconID = R.drawable.icon_stat_notify_mpi_1;
                        break;
                    case 2:
                        iconID = R.drawable.icon_stat_notify_mpi_2;
                        break;
                    case 3:
                        iconID = R.drawable.icon_stat_notify_mpi_3;
                        break;
                    case 4:
                        iconID = R.drawable.icon_stat_notify_mpi_4;
                        break;
                    case 5:
                        iconID = R.drawable.icon_stat_notify_mpi_5;
                        break;
                    case 6:
                        iconID = R.drawable.icon_stat_notify_mpi_6;
                        break;
                    case 7:
                        iconID = R.drawable.icon_stat_notify_mpi_7;
                        break;
                }

                Intent notifyIntent = null;
                if (notificationReceiver != null) {
                    notifyIntent = notificationReceiver.getOwnerIntent();
                    notifyIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    notifyIntent.putExtra("uri", "onibte://notification/mpi");
                }

                Notification.Builder builder = new Notification.Builder(getApplicationContext())
                        .setContentTitle("BTE MPI/Dongle Activity")
                        .setSmallIcon(iconID)
                        .setAutoCancel(false);

                if (notifyIntent != null) {
                    PendingIntent pendingIntent = PendingIntent.getActivity(notificationReceiver.getOwnerActivity(), STAT_NOTIFY_ID_MPI, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);
                }

                if (nMPIs == 0) {
                    if (scanningEnabled)
                        builder.setContentText("Nothing detected. Touch for options.");
                    else
                        builder.setContentText("Detection is disabled. Touch for options.");
                } else {
                    builder.setContentText("Expand to see list. Touch for options.");
                    Notification.InboxStyle style = new Notification.InboxStyle();
                    for (String s : mpiList)
                        style.addLine(s);
                    style.addLine("Touch for options.");
                    builder.setStyle(style);
                }

                Notification notification = builder.build();

                notificationManager.notify(STAT_NOTIFY_ID_MPI, notification);

                lastNotificationTicks = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Shows or removes the "scan a UPC" shortcut; its intent carries the scan notification URI,
     * which leads to the scan activity instead of the options dialog.
     */
    private void showScanNotificationBarIcon(boolean show) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A hidden shortcut, a missing manager or a missing receiver all lead to cancel.
        if (!show || notificationManager == null || notificationReceiver == null) {
            notificationManager.cancel(NOTIFY_ID_SCAN);
        } else {
            int iconID = R.drawable.icon_notify_scan;
            Intent notifyIntent = notificationReceiver.getOwnerIntent();
            notifyIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // The scan URI matches the notification/scan prefix that onProcessURL checks first.
            notifyIntent.putExtra("uri", "onibte://notification/scan");

            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle("BTE Scan UPC")
                    .setContentText("Touch to scan a UPC.")
                    .setSmallIcon(iconID)
                    .setAutoCancel(false);

            PendingIntent pendingIntent = PendingIntent.getActivity(notificationReceiver.getOwnerActivity(), NOTIFY_ID_SCAN, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();

            notificationManager.notify(NOTIFY_ID_SCAN, notification);

            lastNotificationTicks = SystemClock.elapsedRealtime();
        }
    }

    /**
     * While scanning is off, redraws the empty notifications once at least RESCAN_DELAY has passed
     * since the last one; showing them stamps lastNotificationTicks again, so this repeats about
     * every 3 s.
     */
    private void checkLastNotification() {
        // 0 means no notification was ever shown, so nothing is refreshed.
        if (!scanningEnabled && lastNotificationTicks != 0 &&
                (SystemClock.elapsedRealtime() - lastNotificationTicks) >= RESCAN_DELAY) {
            // Reset the notification icons to their empty state
            checkScanOption();
            showEmptyBeaconMpiNotifications();
        }
    }

    /**
     * Null when the library or its options are unavailable.
     */
    private IBteOptions getOptions() {
        IBteInternalLibrary library = getLibrary();
        if (library != null) {
            IBteResultObject<IBteOptions> result = library.getOptions();
            if (result.isSuccess()) {
                return result.getObjectValue();
            }
        }

        return null;
    }

    /**
     * The shortcut is shown when either UPC popup option, the web page or the deal, is on.
     */
    private void checkScanOption() {

        IBteOptions options = getOptions();
        // getOptions is dereferenced without a null check, so this needs the library to be
        // available.
        if (!options.isScanUpcPopupWebPageEnabled() &&
                !options.isScanUpcPopupDealEnabled()) {
            showScanNotificationBarIcon(false);
        } else {
            showScanNotificationBarIcon(true);
        }
    }

    // Note: Library/internal lib/beacons are saved using library's DB save functions.
    private void checkForSavingDB()
    {
        // Applies option changes and flushes the database. A set change flag reloads the enable
        // flags (scanning forced off while the service is off), the notifications and shake
        // registration; a set save flag, or any earlier needToSaveDB, saves the library data and
        // clears the request.
        IBteOptions options = getOptions();

        // The flag is read and cleared in one call, so each change is applied once.
        if (options.getAndClearChangeFlag()) {
            scanningEnabled = options.isBeaconScanningEnabled();
            serviceEnabled = options.isBteServiceEnabled();
            // A disabled service always means no scanning, whatever the scanning option says.
            if (!serviceEnabled) {
                scanningEnabled = false;
            }
            if (!scanningEnabled) {
                showEmptyBeaconMpiNotifications();
            }

            checkScanOption();
            checkShakeToScanOption();
        }

        // Another way to request a save, from whoever changed the options.
        if (options.getAndClearSaveFlag())
            needToSaveDB = true;

        // Cleared before saving, so a change made during the save is flushed next time.
        if (needToSaveDB) {
            needToSaveDB = false;

            IBteInternalLibrary library = getLibrary();
            library.saveDataToDB(getApplicationContext());
        }
    }

    /**
     * Looks up by the stored address form without colons; false when the library, the store or the
     * beacon cannot be found.
     */
    private boolean wasDetectedRecently(String deviceAddress) {
        boolean onSite = false;
        IBteInternalLibrary library = getLibrary();
        if (library != null) {
            IBteResultObject<IBteInternalBeacons> result1 = library.getInternalBeacons();
            if (!result1.isFailure()) {
                IBteInternalBeacons beacons = result1.getObjectValue();
                IBteResultObject<IBteInternalBeacon> result2 = beacons.getInternalBeaconByAddress(deviceAddress);
                if (!result2.isFailure()) {
                    IBteInternalBeacon beacon = result2.getObjectValue();
                    onSite = beacon.wasDetectedRecently();
                }
            }
        }
        return onSite;
    }

    /**
     * Polls a device for its sale after an installation. Polling needs a queued address, an open
     * window, at least 2 s since the sequence started, an adapter, a window not yet over, and a
     * known last address. The head address is moved to the tail each time, so devices take turns.
     * It returns true when a connection was started.
     */
    private boolean checkForTransactionActivity() {
        // An empty queue or a closed window means no polling job.
        if (!checkTransactionQueue.isEmpty() && lastInstallationTicks != 0) {
            // Measured from the sequence start; the stamp is not moved on later polls.
            if ((SystemClock.elapsedRealtime() - lastCheckTransTicks) >= CHECK_TRANS_INCREMENTAL_TIMEOUT) {
                if (bluetoothAdapter != null) {
                    // Negative while inside the window. Example: 30 s after installation with the
                    // 120 s window gives 30000 - 120000 = -90000 ms.
                    long rem = (SystemClock.elapsedRealtime() - lastInstallationTicks) - checkTransTimeout;
                    if (rem < 0 && !lastInstallationDeviceAddress.isEmpty()) {
                        // The countdown toast is shown only during the full window; with -90000 ms
                        // it shows "90 seconds left".
                        if (checkTransTimeout == CHECK_TRANS_OVERALL_TIMEOUT) {
                            rem /= 1000;
                            if (rem < 0) {
                                showSmallNotification("Awaiting sale (" + Long.toString(-rem) + " seconds left)");
                            }
                        }

                        // The queue was checked as non-empty above, so an address is returned
                        // here.
                        String deviceAddress = checkTransactionQueue.poll();
                        if (deviceAddress == null)
                            endCheckTransSequence();
                        else {
                            // Put back at the tail before the recent-detection check, so a device
                            // out of range stays in the rotation.
                            checkTransactionQueue.add(deviceAddress);
                            // Devices not seen lately are skipped this pass, and the method
                            // returns false.
                            if (wasDetectedRecently(deviceAddress)) {
                                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                                if (device != null) {
                                    setCommunicationState(STATE_EXAMINING);

                                    connectionReason = CONN_REASON_CHECK_TRANS;
                                    clearRunnables();
                                    lastInstallationDeviceAddress = deviceAddress;
                                    postLocalEvent(EVT_DEVICE_FOUND, device);
                                    return true;
                                }
                            }
                        }
                    } else {
                        // Once the window has passed, or no last address is known, the whole queue
                        // is dropped.
                        endCheckTransSequence();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Starts a configuration load for the first recently seen dongle whose load flag is set; the
     * flag is cleared only after the load completes, so an interrupted load is retried later. It
     * returns true when a connection was started.
     */
    private boolean checkForLoadingConfiguration() {
        acquireAccess();
        IBteInternalLibrary library = getLibrary();

        IBteResultObject<IBteInternalBeacons> result2 = library.getInternalBeacons();
        if (result2.isSuccess()) {
            IBteInternalBeacons beacons = result2.getObjectValue();

            IBteResultInt result4 = beacons.getCount();
            if (result4.isSuccess()) {
                int bcnt = result4.getIntValue();

                int b;
                for (b = 0; b < bcnt; b++) {
                    IBteResultObject<IBteInternalBeacon> result6 = beacons.getInternalBeaconByIndex(b);
                    if (result6.isSuccess()) {
                        IBteInternalBeacon beacon = result6.getObjectValue();

                        IBteResultString result7 = beacon.getDeviceAddress();
                        if (beacon.getDeviceType() == IBteInternalBeacon.DEVICE_TYPE_ONI_APD &&
                                beacon.wasDetectedRecently() && result7.isSuccess()) {
                            String deviceAddress = result7.getStringValue();

                            IBteInternalDongle dongle = (IBteInternalDongle)beacon;

                            // The flag stays set until the GETCFG reply handler clears it.
                            if (dongle.getLoadFlag()) {
                                installationDongle = dongle;
                                // A new empty list, because the reply handler appends both parts
                                // to it.
                                configData = new ArrayList<Byte>();
                                installationIndex = 0;
                                String da = deviceAddress.substring(0, 2) + ":"
                                        + deviceAddress.substring(2, 4) + ":"
                                        + deviceAddress.substring(4, 6) + ":"
                                        + deviceAddress.substring(6, 8) + ":"
                                        + deviceAddress.substring(8, 10) + ":"
                                        + deviceAddress.substring(10, 12);

                                installationDeviceAddress = da;

                                // The cast to a dongle type above assumes APD beacons from the
                                // store implement IBteInternalDongle.
                                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(da);
                                if (device != null) {
                                    releaseAccess();

                                    setCommunicationState(STATE_EXAMINING);

                                    connectionReason = CONN_REASON_LOAD_CONFIG;
                                    clearRunnables();
                                    postLocalEvent(EVT_DEVICE_FOUND, device);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        releaseAccess();

        return false;
    }

    /**
     * Starts a configuration save for the first recently seen dongle whose save flag is set,
     * sending the bytes the dongle object holds. The flag is cleared only when the PUTCFG reply
     * ends the save.
     */
    private boolean checkForSavingConfiguration() {
        acquireAccess();
        IBteInternalLibrary library = getLibrary();

        IBteResultObject<IBteInternalBeacons> result2 = library.getInternalBeacons();
        if (result2.isSuccess()) {
            IBteInternalBeacons beacons = result2.getObjectValue();

            IBteResultInt result4 = beacons.getCount();
            if (result4.isSuccess()) {
                int bcnt = result4.getIntValue();

                int b;
                for (b = 0; b < bcnt; b++) {
                    IBteResultObject<IBteInternalBeacon> result6 = beacons.getInternalBeaconByIndex(b);
                    if (result6.isSuccess()) {
                        IBteInternalBeacon beacon = result6.getObjectValue();

                        IBteResultString result7 = beacon.getDeviceAddress();
                        if (beacon.getDeviceType() == IBteInternalBeacon.DEVICE_TYPE_ONI_APD &&
                                beacon.wasDetectedRecently() && result7.isSuccess()) {
                            String deviceAddress = result7.getStringValue();

                            IBteInternalDongle dongle = (IBteInternalDongle)beacon;

                            // Not cleared here, so the save is retried until a reply ends it.
                            if (dongle.getSaveFlag()) {
                                installationDongle = dongle;
                                // The dongle's own configuration list is sent directly; PUTCFG
                                // reads indexes 0 to 126 from it.
                                configData = dongle.getConfiguration();
                                installationIndex = 0;
                                String da = deviceAddress.substring(0, 2) + ":"
                                        + deviceAddress.substring(2, 4) + ":"
                                        + deviceAddress.substring(4, 6) + ":"
                                        + deviceAddress.substring(6, 8) + ":"
                                        + deviceAddress.substring(8, 10) + ":"
                                        + deviceAddress.substring(10, 12);

                                installationDeviceAddress = da;

                                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(da);
                                if (device != null) {
                                    releaseAccess();

                                    setCommunicationState(STATE_EXAMINING);

                                    connectionReason = CONN_REASON_SAVE_CONFIG;
                                    clearRunnables();
                                    postLocalEvent(EVT_DEVICE_FOUND, device);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        releaseAccess();

        return false;
    }

    /**
     * Starts a reboot for the first recently seen dongle whose reboot flag is set. Unlike load and
     * save, the flag is cleared when the dongle is picked, so a failed reboot is not retried.
     */
    private boolean checkForRebootingWxS() {
        acquireAccess();
        IBteInternalLibrary library = getLibrary();

        IBteResultObject<IBteInternalBeacons> result2 = library.getInternalBeacons();
        if (result2.isSuccess()) {
            IBteInternalBeacons beacons = result2.getObjectValue();

            IBteResultInt result4 = beacons.getCount();
            if (result4.isSuccess()) {
                int bcnt = result4.getIntValue();

                int b;
                for (b = 0; b < bcnt; b++) {
                    IBteResultObject<IBteInternalBeacon> result6 = beacons.getInternalBeaconByIndex(b);
                    if (result6.isSuccess()) {
                        IBteInternalBeacon beacon = result6.getObjectValue();

                        IBteResultString result7 = beacon.getDeviceAddress();
                        if (beacon.getDeviceType() == IBteInternalBeacon.DEVICE_TYPE_ONI_APD &&
                                beacon.wasDetectedRecently() && result7.isSuccess()) {
                            String deviceAddress = result7.getStringValue();

                            IBteInternalDongle dongle = (IBteInternalDongle)beacon;

                            // Read-and-clear happens before the connection is tried.
                            if (dongle.getAndClearRebootFlag()) {
                                installationDongle = dongle;
                                String da = deviceAddress.substring(0, 2) + ":"
                                        + deviceAddress.substring(2, 4) + ":"
                                        + deviceAddress.substring(4, 6) + ":"
                                        + deviceAddress.substring(6, 8) + ":"
                                        + deviceAddress.substring(8, 10) + ":"
                                        + deviceAddress.substring(10, 12);

                                installationDeviceAddress = da;

                                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(da);
                                if (device != null) {
                                    releaseAccess();

                                    setCommunicationState(STATE_EXAMINING);

                                    connectionReason = CONN_REASON_REBOOT_WXS;
                                    clearRunnables();
                                    postLocalEvent(EVT_DEVICE_FOUND, device);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        releaseAccess();

        return false;
    }

    /**
     * One pass of the periodic loop, run only in IDLE. Checks run in a fixed priority order:
     * options dialog, software update, rule installation, transaction polling, option and database
     * flush, rescan, popups, hover, UPC lookup, device configuration, DSI rule queuing, dongle
     * load, save and reboot. A check that starts a connection or a scan returns at once without
     * rescheduling, because that job posts the next periodic check when it finishes.
     */
    private void onCheckPeriodics() {
        // Any other state means a scan or connection owns the loop, and this event is dropped.
        if (communicationState == STATE_IDLE) {
            // Shown once per launcher start, before any other work.
            if (needToShowOptions) {
                needToShowOptions = false;
                // Posted with a null URI; onShowOptionsDlg passes it to the receiver as is.
                postLocalEvent(EVT_SHOW_OPTIONS_DLG, null);
                return; // ****
            }

            // Device jobs come before the options flush and only run while scanning is on.
            if (scanningEnabled) {
                if (checkForUpdatingSoftware()) {
                    logStatusText("halt periodic: update software");
                    return;
                } else if (checkForInstallingRule()) {
                    logStatusText("halt periodic: rule");
                    return;
                } else if (checkForTransactionActivity())
                    return; // ***
            } // if scanningEnabled

            // Runs on every pass that reaches this point, so option changes take effect within
            // about a second.
            checkForSavingDB();

            if (scanningEnabled) {
                // A rescan ends the pass; the scan timeout posts the next periodic check.
                if (checkForDoingScan()) {
                    logStatusText("halt periodic: scan");
                    return;
                } else if (checkForCloseBeacon())
                    logStatusText("halt periodic: beacon");

                // Hover connections come after popups so the popups of this pass are shown first.
                if (checkForDoingHover()) {
                    logStatusText("halt periodic: hover");
                    return;
                }
            }

            // Checked even with scanning off, since UPC scans do not depend on Bluetooth
            // detection.
            if (checkForDoingUpcPopup()) {
                logStatusText("halt periodic: upc");
                return;
            }

            // Both results are unused; these checks only start threads or queue work, and the pass
            // goes on.
            if (scanningEnabled) {
                if (checkForConfiguringBeacons())
                {
                }

                if (checkForNewDSIs())
                {
                }
            }

            // Load and save checks also run with scanning off, as long as a dongle was seen
            // recently.
            if (checkForLoadingConfiguration())
                return; // ***

            if (checkForSavingConfiguration())
                return; // ***

            // Reboot needs scanning on; with scanning off, the empty notifications are refreshed
            // instead.
            if (scanningEnabled) {
                if (checkForRebootingWxS())
                    return; // ***
            } else {
                // Check if any positive beacon counts were recently displayed.
                // If so, reset the display to zero ...
                checkLastNotification();
            }

            // Only a full pass reschedules itself, one second later.
            beaconHandler.postDelayed(periodicRunnable, PERIODIC_DELAY);
        }
    }

    /**
     * Registers the accelerometer listener when shake-to-scan is on and removes it otherwise;
     * registering again only refreshes the listener.
     */
    private void checkShakeToScanOption() {
        boolean shakeToScan = false;
        // getLibrary is dereferenced directly, so this needs the library to be available.
        IBteResultObject<IBteOptions> result = getLibrary().getOptions();
        if (result.isSuccess()) {
            IBteOptions options = result.getObjectValue();
            if (options.isShakeToScanEnabled())
                shakeToScan = true;
        }

        // The stamp is reset at registration, so the check in onSensorChanged counts from now.
        if (shakeToScan) {
            lastSensorTicks = SystemClock.elapsedRealtime();
            sensorManager.registerListener(this, sensorManager
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * A shake is a squared acceleration of at least three times g squared, at least 500 ms after
     * the last accepted shake and outside the 5 s dialog debounce; it opens the scan activity.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Dividing by g squared gives a value of about 1 at rest. Example: x = y = z = 10 m/s²
            // gives 300 / 96.17, about 3.12, which counts as a shake.
            float accelerationSquared = (x * x + y * y + z * z)
                    / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
            // The sensor timestamp is in nanoseconds; dividing by one million gives milliseconds
            // for the 500 ms check.
            long actualTime = event.timestamp / 1000000;
            // Weaker motion is ignored without touching the stamp.
            if (accelerationSquared >= MIN_SENSOR_ACCELERATION) {
                // The stamp is updated even when the dialog debounce below blocks the activity.
                if (actualTime - lastSensorTicks >= MIN_SENSOR_IDLE_TIME) {
                    lastSensorTicks = actualTime;
                    // The same debounce as the notification dialogs, so a shake right after a
                    // dialog is ignored.
                    if (lastChosenNotificationTicks == 0 ||
                            (SystemClock.elapsedRealtime() - lastChosenNotificationTicks) >= MIN_TIME_BETWEEN_OPTIONS_DLGS) {
                        invokeScanActivity();
                    }
                }
            }
        }
    }

    /**
     * Accuracy changes play no part in shake detection.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Starts a hover connection. Print and inject requests from the library stay armed for 60 s;
     * with neither armed, the hover is an identify command, which needs a consumer ID and the
     * identify option. The first APD dongle that was seen recently and is at hover distance is
     * connected with PERFORM_HOVER. It returns false when nothing was started; hovered is never
     * set to true.
     */
    private boolean checkForDoingHover() {
        if (!isBleReady())
            return false;

        boolean hovered = false;

        acquireAccess();
        IBteInternalLibrary library = getLibrary();

        // A request is armed only when none is armed, and an armed one lapses after 60 s without a
        // hover.
        if (hoverToPrintTicks == 0) {
            if (library.getAndClearHoverToPrintActivated()) {
                hoverToPrintTicks = SystemClock.elapsedRealtime();
            }
        } else if ((SystemClock.elapsedRealtime() - hoverToPrintTicks) >= HOVER_TO_PRINT_TIMEOUT) {
            hoverToPrintTicks = 0;
        }

        // Inject is tracked separately from print, but when both are armed the handshake branch
        // sends print first.
        if (hoverToInjectTicks == 0) {
            if (library.getAndClearHoverToInjectActivated()) {
                hoverToInjectTicks = SystemClock.elapsedRealtime();
            }
        } else if ((SystemClock.elapsedRealtime() - hoverToInjectTicks) >= HOVER_TO_INJECT_TIMEOUT) {
            hoverToInjectTicks = 0;
        }

        // With nothing armed, a hover still runs as identify when a consumer ID exists and the
        // option is on.
        if (hoverToPrintTicks == 0 && hoverToInjectTicks == 0) {
            boolean hoverToIdentify = false;
            IBteOptions options = getOptions();
            if (options != null) {
                String consumerID = options.getHoverConsumerID();
                if (!consumerID.isEmpty() && options.isHoverToIdentifyEnabled())
                    hoverToIdentify = true;
            }

            if (!hoverToIdentify) {
                releaseAccess();
                return false; // ***
            }
        }

        // Devices are walked in store order, and the first match is used.
        IBteResultObject<IBteInternalBeacons> result2 = library.getInternalBeacons();
        if (result2.isSuccess()) {
            IBteInternalBeacons beacons = result2.getObjectValue();

            IBteResultInt result4 = beacons.getCount();
            if (result4.isSuccess()) {
                int bcnt = result4.getIntValue();

                int b;
                for (b = 0; b < bcnt; b++) {
                    IBteResultObject<IBteInternalBeacon> result6 = beacons.getInternalBeaconByIndex(b);
                    if (result6.isSuccess()) {
                        IBteInternalBeacon beacon = result6.getObjectValue();

                        IBteResultString result7 = beacon.getDeviceAddress();
                        // Only the hover proximity is used here; "at" a configured or unconfigured
                        // device qualifies, and "near" does not.
                        int proximityState = beacon.computeHoverProximityState();
                        // Only dongles take hover commands.
                        if (beacon.getDeviceType() == IBteInternalBeacon.DEVICE_TYPE_ONI_APD &&
                                beacon.wasDetectedRecently() &&
                                (proximityState == IBteBeacon.PROXIMITY_STATE_AT_CONFIGURED_DEVICE ||
                                        proximityState == IBteBeacon.PROXIMITY_STATE_AT_UNCONFIGURED_DEVICE) &&
                                result7.isSuccess()) {
                            String deviceAddress = result7.getStringValue();
                            String da = deviceAddress.substring(0, 2) + ":"
                                    + deviceAddress.substring(2, 4) + ":"
                                    + deviceAddress.substring(4, 6) + ":"
                                    + deviceAddress.substring(6, 8) + ":"
                                    + deviceAddress.substring(8, 10) + ":"
                                    + deviceAddress.substring(10, 12);

                            // The address is converted to colon form above, the same way the other
                            // check methods do.
                            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(da);
                            if (device != null) {
                                releaseAccess();

                                setCommunicationState(STATE_EXAMINING);

                                connectionReason = CONN_REASON_PERFORM_HOVER;
                                clearRunnables();
                                postLocalEvent(EVT_DEVICE_FOUND, device);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        releaseAccess();

        // Reached when no dongle qualifies; the lock was released just above.
        return hovered;
    }
}
