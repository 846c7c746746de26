/*
 * Checks the app's own behavior end to end through Host. Each test launches MainActivity with the
 * service bound and drives the main looper. It then reads back state through BteLibraryAccessor,
 * the options screen's views or the intents Host recorded. tearDown() destroys the activity and
 * resets the library singleton with Host.endProcess(), so the next test starts with no open
 * library.
 */
package com.evrovia.bte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evrovia.bteapi.BteCaptureActivity;
import com.evrovia.bteapi.BteLibraryAccessor;
import com.evrovia.bteapi.ConfigWxsActivity;
import com.evrovia.bteapi.IBteInternalLibrary;
import com.evrovia.bteapi.IBteOptions;
import com.evrovia.bteapi.OptionsActivity;
import com.evrovia.bteapi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's own jobs: launch, start on boot, the options screen and data kept across starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private Host host;

    @After
    public void tearDown() {
        // The activity is destroyed before the library singleton is replaced, the same order as
        // the restart in dataIsKeptAcrossStarts.
        host.main.pause().stop().destroy();
        Host.endProcess();
    }

    /**
     * Unwraps the result objects BteLibraryAccessor returns; getObjectValue is taken without
     * checking the result code, so these helpers need an open library.
     */
    private IBteInternalLibrary internalLibrary() {
        return BteLibraryAccessor.getLibrary().getInternalLibrary().getObjectValue();
    }

    private IBteOptions options() {
        return BteLibraryAccessor.getLibrary().getOptions().getObjectValue();
    }

    @Test
    public void launchOpensLibraryAndBindsService() {
        host = Host.launch(null);

        assertTrue(BteLibraryAccessor.getLibrary().isOpen().getBooleanValue());
        assertTrue(options().isInitialized());
        assertTrue(options().isBeaconScanningEnabled());
        assertFalse(options().isHoverToPrintAllowed());
        assertFalse(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        // MainActivity itself is the service's notification receiver, read from the service's
        // private field.
        assertSame(host.main.get(), ReflectionHelpers.getField(host.service.get(), "notificationReceiver"));

        // The launch hides the app; a link opened in it keeps it in front for what the link shows.
        assertTrue(shadowOf(host.main.get()).isTaskMovedToBack());
        host.open("onibte://notification/beacon");
        assertFalse(shadowOf(host.main.get()).isTaskMovedToBack());
    }

    @Test
    public void bootStartsMainActivityInNewTask() {
        host = Host.launch(null);
        // The receiver is invoked directly rather than by a broadcast; the activity it starts is
        // then read from the application's started-activity list.
        new MainActivity.BootUpReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * With a link, clears the record and opens the link, so only screens shown for it count. It
     * then runs 10 s and builds the last OptionsActivity intent seen, failing if none was opened.
     */
    private ActivityController<OptionsActivity> optionsScreen(String link) {
        if (link != null) {
            host.opened.clear();
            host.open(link);
        }
        host.run(10000);
        Intent shown = null;
        for (Intent intent : host.opened) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(OptionsActivity.class.getName())) {
                shown = intent;
            }
        }
        assertNotNull(shown);
        return Robolectric.buildActivity(OptionsActivity.class, shown).setup();
    }

    @Test
    public void optionsScreenShowsAllowedOptionsAndChecksConsumerId() {
        // The launcher's ACTION_MAIN reaches the service, which shows the options without WxS.
        host = Host.launch(null);
        OptionsActivity screen = optionsScreen(null).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cb_enable_beacon_scanning).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.cb_hover_to_print).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_configure_wxs).getVisibility());

        ((EditText) screen.findViewById(R.id.txt_hover_consumer_id)).setText("ABC");
        screen.findViewById(R.id.btn_ok).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.invalid_consumer_id), shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.txt_hover_consumer_id)).setText("A1B2");
        ((CheckBox) screen.findViewById(R.id.cb_enable_beacon_scanning)).setChecked(false);
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(options().isBeaconScanningEnabled());
        assertEquals("A1B2", options().getHoverConsumerID());

        // A notification link allows the WxS screen; Cancel leaves the options.
        host.run(6000);
        screen = optionsScreen("onibte://notification/beacon").get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_configure_wxs).getVisibility());
        ((CheckBox) screen.findViewById(R.id.cb_enable_beacon_scanning)).setChecked(true);
        screen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(screen.isFinishing());
        // Cancel discards the ticked box, so scanning stays off as saved earlier.
        assertFalse(options().isBeaconScanningEnabled());

        // The WxS button still starts ConfigWxsActivity on the finishing screen.
        screen.findViewById(R.id.btn_configure_wxs).performClick();
        assertEquals(ConfigWxsActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // With the library closed there are no options to show, and the screen closes.
        BteLibraryAccessor.getLibrary().close();
        assertTrue(Robolectric.buildActivity(OptionsActivity.class).setup().get().isFinishing());
    }

    @Test
    public void scanStartsFromNotificationLinkAndShake() {
        // The options shown at launch hold off the next screen for five seconds.
        host = Host.launch(null);
        // Clearing opened after the launch hold has passed leaves only the screens the link and
        // the shake produce.
        host.run(12000);
        host.opened.clear();
        host.open("onibte://notification/scan");
        host.run(6000);
        host.shake();
        host.run(0);
        // One capture screen comes from the scan link and one from the shake, both
        // BteCaptureActivity.
        assertEquals(2, host.opened.size());
        for (Intent scan : host.opened) {
            assertEquals(BteCaptureActivity.class.getName(), scan.getComponent().getClassName());
        }
    }

    @Test
    public void dataIsKeptAcrossStarts() {
        host = Host.launch(null);
        IBteInternalLibrary library = internalLibrary();
        // Configures deal 42 named Coffee with rule 7 and a beacon named Door, sets a consumer ID,
        // then writes all of it to the database.
        library.configureDealWithRule(42, "Coffee", 7, 1, "1", "R.BGN 7 INSTANT\nR.NAM Coffee\nR.END", -60, -50, "");
        library.configureBeacon("00:11:22:33:44:01", "Door", 1, -60, 0, "http://shop.example/door", 0,
                -60, 0, 0, 0.0, 0.0, -40, 42);
        options().setHoverConsumerID("A1B2");
        library.saveDataToDB(host.app);

        // The next start: the library is closed and opened again, and the stored data loaded.
        host.main.pause().stop().destroy();
        Host.endProcess();
        host = Host.launch(null);

        assertEquals("A1B2", options().getHoverConsumerID());
        assertEquals("Coffee", BteLibraryAccessor.getLibrary().getDeals().getObjectValue().getDealByID(42).getObjectValue().getName().getStringValue());
        assertEquals(7, BteLibraryAccessor.getLibrary().getRules().getObjectValue().getRuleByID(7).getObjectValue().getRuleID().getIntValue());
        assertEquals("Door", BteLibraryAccessor.getLibrary().getBeacons().getObjectValue().getBeaconByAddress("00:11:22:33:44:01").getObjectValue().getName().getStringValue());

        // Loading again finds the stored beacon already listed, and keeps it.
        internalLibrary().loadDataFromDB(host.app);
        assertEquals("Door", BteLibraryAccessor.getLibrary().getBeacons().getObjectValue().getBeaconByAddress("00:11:22:33:44:01").getObjectValue().getName().getStringValue());
    }
}
