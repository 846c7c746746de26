/*
 * Runs a camera barcode-scanning screen. onResume opens the camera as soon as a preview surface
 * exists, either directly or through surfaceCreated, and hands decoding to a
 * CaptureActivityHandler, which calls handleDecode with each result. A decoded code is beeped,
 * shown in a toast and passed to the internal library's saveScannedUpc, and then the activity
 * finishes; the back key instead saves an empty string. A flash button toggles the torch through
 * the static CameraManager.camera and holds a partial wake lock while the torch is on. A checkbox
 * mirrors the library's shake-to-scan option, and onPause tears down the handler, the torch and
 * the camera driver in that order.
 */
package com.evrovia.bteapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.evrovia.allpointsrewards.zxing.client.android.CaptureActivityHandler;
import com.evrovia.allpointsrewards.zxing.client.android.CaptureResultInterface;
import com.evrovia.allpointsrewards.zxing.client.android.FinishListener;
import com.evrovia.allpointsrewards.zxing.client.android.InactivityTimer;
import com.evrovia.allpointsrewards.zxing.client.android.ViewfinderView;
import com.evrovia.allpointsrewards.zxing.client.android.camera.CameraManager;
import com.evrovia.allpointsrewards.zxing.client.android.result.ResultHandler;
import com.evrovia.allpointsrewards.zxing.client.android.result.ResultHandlerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * This class handles taking a picture for scanning the upc.
 */
public final class BteCaptureActivity extends Activity implements SurfaceHolder.Callback, CaptureResultInterface {

    private static final String TAG = "BteCaptureActivity";
    IBteOptions options;  // Current options used in this library.
    /**
     * Set to this activity in initializeScreen().
     */
    protected Context context;
    // The following are for the flash light.
    protected boolean isFlashOn;
    private static final String WAKE_LOCK_TAG = "TORCH_WAKE_LOCK";
    /**
     * Created lazily on the first switch to torch mode and reused after that. It is acquired each
     * time turnFlashOn changes the mode to torch and released when turnFlashOff changes it to off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set by turnFlashOn whenever a camera is open, even if torch mode turns out to be
     * unsupported, and cleared by turnFlashOff, which does nothing while it is false. isFlashOn,
     * by contrast, only tracks the button's state.
     */
    private boolean lightOn;

    /**
     * True between surfaceCreated and surfaceDestroyed. onResume uses it to decide whether to open
     * the camera at once or wait for the callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private CheckBox cbEnableShakeToScan;
    private Button flashButton;

    /**
     * Null whenever the camera is not running: onPause quits and clears it, and initCamera creates
     * a new one only when it is null.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * Reset to null in each onResume and passed as is to the new handler.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private String sourceUrl;
    private boolean copyToClipboard;
    private boolean previewOn;
    private String returnUrlTemplate;
    private View resultView;
    private Point displaySize;


    ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The window feature has to be requested before setContentView. setContentView in turn has
        // to come before initializeScreen, because initializeScreen looks up views by ID.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.bte_capture);

        handler = null;
        hasSurface = false;
        // Created here so that onResume, which always follows onCreate, can call its onResume.
        inactivityTimer = new InactivityTimer(this);
        initializeScreen();

        // Initialize the CameraManager.
        CameraManager.init(getApplication());

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setUseOrigDimensions(true); // Uses the original dimensions.
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Make sure the viewfinder view is available.
        resetScannerView();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // The character set comes from the launching intent's CHARACTER_SET extra only when the
        // intent carries an action; otherwise it is null.
        decodeFormats = null;
        Intent intent = getIntent();
        String action = (intent == null) ? null : intent.getAction();
        if (intent == null || action == null) {
            characterSet = null;
        } else {
            characterSet = intent.getStringExtra("CHARACTER_SET");
        }
        inactivityTimer.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // quitSynchronously runs before the camera driver is closed, so decoding stops while the
        // camera is still open. Clearing the field lets initCamera build a fresh handler on the
        // next resume.
        if (handler != null) 	{
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.onPause();
        // turnFlashOff reads and writes the parameters of CameraManager.camera, so it runs while
        // the driver is still open, before closeDriver.
        turnFlashOff();
        // The torch is off now, so the button shows it off too.
        isFlashOn = false;
        flashButton.setBackgroundResource(R.drawable.btn_flash_off);
        CameraManager.get().closeDriver();
        }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        turnFlashOff();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean handled = true;
        // finish() only schedules the end of the activity, so sendResults still runs afterwards.
        // The empty string is what gets saved as the scan result when the user backs out.
        if (keyCode == KeyEvent.KEYCODE_BACK)   { // User pressed the back button.  Turn off flash light and send empty response.
            viewfinderView.setVisibility(View.GONE);
            finish();
            sendResults("");
        }
        else if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA ) {
            // Handle these, but don't do anything -- we want to continue scanning.
        }else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void initializeScreen() {
        context = this;
        flashButton = (Button)findViewById(R.id.flashLight);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button image and isFlashOn change on every click, independent of whether
                // turnFlashOn actually manages to switch the torch on.
                if (! isFlashOn) {
                    isFlashOn = true;
                    flashButton.setBackgroundResource(R.drawable.btn_flash_on);
                    turnFlashOn();
                } else {
                    isFlashOn = false;
                    flashButton.setBackgroundResource(R.drawable.btn_flash_off);
                    turnFlashOff();
                }
            }

        });

        cbEnableShakeToScan =(CheckBox)findViewById(R.id.cb_enable_shake_to_scan);
        // If the library or its options are unavailable, options stays null. The checkbox then
        // keeps its layout default, and toggling it changes nothing.
        IBteInternalLibrary internalLibrary = getLibrary();
        if (internalLibrary != null) {
            IBteResultObject<IBteOptions> optionsResult = internalLibrary.getOptions();
            if (optionsResult.isSuccess()) {
                options = optionsResult.getObjectValue();
                cbEnableShakeToScan.setChecked(options.isShakeToScanEnabled());
            }
        }
        // The listener is installed after setChecked, so seeding the checkbox from the options
        // does not write the same value back into them.
        cbEnableShakeToScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (options != null) {
                    options.enableShakeToScan(isChecked);
                }
            }
        });

        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // API level 10 and below go through getDisplaySize, which catches a missing
        // Display.getSize; newer levels call getSize directly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) { // Gingerbread or older.
            displaySize = getDisplaySize(display);
        } else {
            displaySize = new Point();
            display.getSize(displaySize);
        }
    }

    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError ignore) { // Older device
            point.x = point.x;
            point.y = point.y;
        }
        return point;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against a second callback reopening the camera while it is already initialised
        // for this surface.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume installs the callback and waits for a new surface rather
        // than using this one.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    private IBteInternalLibrary getLibrary() {
        IBteLibrary library = BteLibraryAccessor.getLibrary();
        IBteResultObject<IBteInternalLibrary>  internalResult = library.getInternalLibrary();
        // Returns null when the library reports failure for the internal interface, so every
        // caller checks for null.
        return (internalResult.isSuccess()) ? internalResult.getObjectValue() : null;
    }

    /**
     * Calls  method saveScannedUpc to save the upc in the barcode injection rule.
     * @param upc  String containing the upc data to save in the barcode injection redemption rule.
     */
    private void sendResults(final String upc) {
        // Send results to the injection rules.
        IBteInternalLibrary internalLibrary = getLibrary();
        // When no internal library is available, the scanned value is dropped without any error.
        if (internalLibrary != null)  internalLibrary.saveScannedUpc(upc);
    }

    /**
     * Displays a toast message for debugging.
     * @param  message  String containing the message.
     */
    private void showSmallNotification(String message) {
        final Context context = getApplicationContext();
        final int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
        Log.d(TAG, message);
    }

    // Put up our own UI for how to handle the decoded contents.
    private void handleDecodeInternally(Result rawResult, ResultHandler resultHandler, Bitmap barcode) {

        // The saved text comes from the result handler's display contents, not from rawResult. For
        // example, a decoded 012345678905 is toasted as "UPC: 012345678905" and saved unchanged.
        viewfinderView.setVisibility(View.GONE);
        CharSequence displayContents = resultHandler.getDisplayContents();
        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
        String upc = displayContents.toString();
        showSmallNotification("UPC: " + upc);
        sendResults(upc);
        // The scan ends after the first decoded code; the handler and the camera are then released
        // in onPause.
        finish();

    }

    private void initCamera(SurfaceHolder surfaceHolder) 	{
        try 	{
            // openDriver needs the surface holder, so this runs only once a surface exists: from
            // onResume when hasSurface is true, or from surfaceCreated.
            CameraManager.get().openDriver(surfaceHolder);
            // Creating the handler starts the preview, which can also throw a RuntimeException.
            CameraManager.camera.getParameters();

            viewfinderView.setVisibility(View.VISIBLE);
            drawViewfinder();
            // Only one handler is created per resume cycle, because onPause sets the field back to
            // null.
            if (handler == null) {
                handler = new CaptureActivityHandler(this, decodeFormats, characterSet, getViewfinderView(), this);
            }
        }  catch (IOException ioe)  {
            Log.w(TAG, ioe);
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) 	{
            // Barcode Scanner has seen crashes in the wild of this variety:
            // java.?lang.?RuntimeException: Fail to connect to camera service
            Log.w(TAG, "Unexpected error initializing camera", e);
            displayFrameworkBugMessageAndExit();
        }
    }

    /**
     * Both camera failure paths end here. OK and cancel both close the dialog through a
     * FinishListener.
     */
    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.setPositiveButton(R.string.button_ok, new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }

    /**
     * Makes the viewfinder visible again, because a decode or a back press hides it before the
     * activity finishes.
     */
    private void resetScannerView() {
        viewfinderView.setVisibility(View.VISIBLE);
        }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    protected void turnFlashOn()	{

        // CameraManager.camera is static and is null when no camera is open. In that case a toast
        // reports it and lightOn stays unchanged.
        if (CameraManager.camera == null) {
            Toast.makeText(BteCaptureActivity.this, "Camera not found", Toast.LENGTH_LONG).show();
        } else {
        // lightOn is set before torch support is checked, so a later turnFlashOff still runs its
        // checks even if torch mode was never applied.
        lightOn = true;
        Camera.Parameters parameters = CameraManager.camera.getParameters();
        if (parameters == null) return;
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Check if camera flash exists
        if (flashModes != null) {
            // Turn on the flash
            String flashMode = parameters.getFlashMode();
            Log.i(TAG, "Flash mode: " + flashMode);
            Log.i(TAG, "Flash modes: " + flashModes);
            // If the camera is already in torch mode there is nothing to do, and the wake lock is
            // not acquired again. Example: with mode off and supported modes [off, torch], this
            // sets torch, applies the parameters and acquires the wake lock.
            if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    CameraManager.camera.setParameters(parameters);
                    startWakeLock();
                } else {
                    Toast.makeText(BteCaptureActivity.this, "Flash mode (torch) not supported", Toast.LENGTH_LONG).show();
                    Log.e(TAG, "FLASH_MODE_TORCH not supported");
                }

            }
        }
     }
   }

    protected void turnFlashOff()  {
        // Clearing lightOn first makes repeated calls, such as onPause followed by onDestroy, do
        // nothing after the first one.
        if (lightOn) {
            lightOn = false;

            if (CameraManager.camera != null) {
            Camera.Parameters parameters = CameraManager.camera.getParameters();
            if (parameters == null) {
                return;
            }
                List<String> flashModes = parameters.getSupportedFlashModes();
                String flashMode = parameters.getFlashMode();
                // Check if camera flash exists
                if (flashModes != null) {
                    // Turn off the flash
                    Log.i(TAG, "Flash mode: " + flashMode);
                    Log.i(TAG, "Flash modes: " + flashModes);
                    // The wake lock is released only when this call actually changes the mode to
                    // off.
                    if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            CameraManager.camera.setParameters(parameters);
                            stopWakeLock();
                        } else {
                            Log.e(TAG, "FLASH_MODE_OFF not supported");
                         }

                     }
                }
            }
        }

    }

        /**
         * Wake locks are reference-counted by default, so each acquire here needs its own release
         * in stopWakeLock. The lock object is created once and then reused.
         */
        private void startWakeLock() {
            if (wakeLock == null) {
                Log.d(TAG, "wakeLock is null, getting a new WakeLock");
                PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                Log.d(TAG, "PowerManager acquired");
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
                Log.d(TAG, "WakeLock set");
            }
            wakeLock.acquire();
            Log.d(TAG, "WakeLock acquired");
        }

        private void stopWakeLock() {
            // Does nothing if the torch was never switched on, because the lock is created only by
            // startWakeLock.
            if (wakeLock != null) {
                wakeLock.release();
                Log.d(TAG, "WakeLock released");
            }
        }

        /**
         * Called by the CaptureActivityHandler after decoding a bar code
         */
        @Override
        public void handleDecode(Result rawResult, Bitmap barcode) {
            // Reports the decode to the inactivity timer before the result is handled and the
            // activity finishes.
            inactivityTimer.onActivity();
            // The factory picks a handler for the decoded result; afterwards only its display
            // contents are used.
            ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
            handleDecodeInternally(rawResult, resultHandler, barcode);
        }
}
