/*
 * Drives the app under Robolectric against stub Bluetooth devices and a stub WxS server, then
 * checks what the library, the status-bar notifications, the server's request log and the devices'
 * command logs show. Each test places devices in range, launches Host (with RELOAD when the
 * service's loop must keep running) and advances it with host.run before asserting. Both setUp and
 * tearDown call Host.endProcess, so each test begins without an earlier test's process. tearDown
 * destroys any screen a test built, then stops the server.
 */
package com.evrovia.bte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.evrovia.bteapi.BteLibraryAccessor;
import com.evrovia.bteapi.ConfigWxsActivity;
import com.evrovia.bteapi.IBteInternalBeacon;
import com.evrovia.bteapi.IBteInternalLibrary;
import com.evrovia.bteapi.IBteNotificationReceiver;
import com.evrovia.bteapi.IBteOptions;
import com.evrovia.bteapi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.OniDevice;
import stubs.WxsServer;

/**
 * The device jobs on the device and WxS stand-ins: detect devices, configure a beacon from the
 * WxS, proximity popups and the WxS dongle screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /** Starts the app without the options screen that a launcher start shows. */
    private static final String RELOAD = "onibte://reload";
    /**
     * Started afresh in every setUp from stubs/wxs-data.json. Tests read its request log, whose
     * lines are method, path and status.
     */
    private WxsServer wxs;
    /**
     * Set only by tests that launch the app, so tearDown checks for null before destroying its
     * main activity.
     */
    private Host host;
    /**
     * Built only by the dongle-screen tests, so tearDown destroys it only when it is set.
     */
    private ActivityController<ConfigWxsActivity> wxsScreen;

    @Before
    public void setUp() {
        // Ending any earlier process before the server starts means the assertions see only what
        // this test set up.
        Host.endProcess();
        wxs = WxsServer.start(new File("stubs/wxs-data.json"));
    }

    @After
    public void tearDown() {
        if (wxsScreen != null) {
            wxsScreen.pause().stop().destroy();
        }
        if (host != null) {
            host.main.pause().stop().destroy();
        }
        wxs.stop();
        Host.endProcess();
    }

    private IBteInternalLibrary library() {
        // Reaches the internal library through the public accessor, unwrapping the result with
        // getObjectValue.
        return BteLibraryAccessor.getLibrary().getInternalLibrary().getObjectValue();
    }

    private IBteInternalBeacon beacon(String address) {
        // Looks up a detected beacon by its colon-separated address, the form the devices were
        // placed with.
        return library().getInternalBeacons().getObjectValue().getInternalBeaconByAddress(address).getObjectValue();
    }

    /** The lines of the status-bar notification with the given title. */
    private List<String> notificationLines(String title) {
        // Reads the posted notifications through Robolectric's shadow of the app's
        // NotificationManager.
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> lines = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Every notification with a matching title adds its lines, so two notifications with
            // one title would give one combined list.
            if (title.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                // The summary text comes first, then each expanded line. A notification with text
                // only has no line array, hence the null check.
                lines.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                CharSequence[] more = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                for (int i = 0; more != null && i < more.length; i++) {
                    lines.add(more[i].toString());
                }
            }
        }
        return lines;
    }

    @Test
    public void devicesInRangeAreDetectedAndListed() {
        // Places every device listed in the stub file. The asserts expect three of them, at
        // addresses ending in 01, 02 and 03.
        OniDevice.placeAll(new File("stubs/devices.txt"));
        // Launched without a link, as from the launcher.
        host = Host.launch(null);
        host.run(7000);

        // Type 1 is listed under the Beacon notification, and types 2 and 3 under the MPI/Dongle
        // one, as the notification asserts below show.
        assertEquals(1, beacon("00:11:22:33:44:01").getDeviceType());
        assertEquals(-50, beacon("00:11:22:33:44:01").getRSSI());
        assertEquals(2, beacon("00:11:22:33:44:02").getDeviceType());
        assertEquals(-45, beacon("00:11:22:33:44:02").getRSSI());
        assertEquals(3, beacon("00:11:22:33:44:03").getDeviceType());
        assertEquals(-48, beacon("00:11:22:33:44:03").getRSSI());
        // Each device line is its address without colons plus its RSSI. For example,
        // 00:11:22:33:44:01 at -50 gives " (001122334401, -50)". The lines sit between the expand
        // hint and the options hint.
        assertEquals(Arrays.asList("Expand to see list. Touch for options.", " (001122334401, -50)",
                "Touch for options."), notificationLines("BTE Beacon Activity"));
        assertEquals(Arrays.asList("Expand to see list. Touch for options.", " (001122334402, -45)",
                " (001122334403, -48)", "Touch for options."), notificationLines("BTE MPI/Dongle Activity"));
    }

    @Test
    public void unknownDeviceIsIgnoredAndNothingDetected() {
        // A name the app does not recognise, even in range and strong, is expected to add no
        // beacon.
        OniDevice.create("ONI-XYZ", "00:11:22:33:44:09", -40).placeInRange();
        host = Host.launch(null);
        host.run(7000);

        assertEquals(0, library().getInternalBeacons().getObjectValue().getCount().getIntValue());
        // With nothing found, each notification has a single line and no expand hint.
        assertEquals(Arrays.asList("Nothing detected. Touch for options."), notificationLines("BTE Beacon Activity"));
        assertEquals(Arrays.asList("Nothing detected. Touch for options."), notificationLines("BTE MPI/Dongle Activity"));
    }

    @Test
    public void newBeaconIsConfiguredFromWxs() {
        OniDevice.create("ONI-APB", "00:11:22:33:44:01", -50).placeInRange();
        // RELOAD keeps the service's loop running, which the WxS fetch needs.
        host = Host.launch(RELOAD);
        // Two seconds more than a plain scan, leaving time for both WxS requests.
        host.run(9000);

        IBteInternalBeacon beacon = beacon("00:11:22:33:44:01");
        // The name, deal ID, page URL, popup thresholds, nearness times and delays are all set
        // from the WxS replies.
        assertEquals("Entrance Beacon", beacon.getName().getStringValue());
        assertEquals(42, beacon.getDealID().getIntValue());
        assertEquals("http://shop.example/welcome", beacon.getWebURL().getStringValue());
        assertEquals(-70, beacon.getPopupUrlMinRSSI().getIntValue());
        assertEquals(2000, beacon.getPopupUrlMinNearnessTime().getIntValue());
        assertEquals(60000, beacon.getPostPopupUrlDelayTime().getIntValue());
        assertEquals(-65, beacon.getPopupDealMinRSSI().getIntValue());
        assertEquals(3000, beacon.getPopupDealMinNearnessTime().getIntValue());
        assertEquals(120000, beacon.getPostPopupDealDelayTime().getIntValue());
        assertEquals(-45, beacon.getHoverMinRSSI().getIntValue());
        // The beacon is fetched by its address without colons. Its deal's rule is then fetched by
        // the deal ID the first reply gave, 42.
        assertTrue(wxs.requests().contains("GET /beacons/001122334401/android 200"));
        assertTrue(wxs.requests().contains("GET /deals/42/rule 200"));
        // Fetching the rule also registers deal 42 by name in the public deals list.
        assertEquals("Coffee Half Price",
                BteLibraryAccessor.getLibrary().getDeals().getObjectValue().getDealByID(42).getObjectValue()
                        .getName().getStringValue());
    }

    @Test
    public void beaconWithinReachPopsUpItsPageThenDealDetailsAfterTheDelay() {
        // Within the page's reach (-70 dB) but not the deal's (-65 dB).
        OniDevice device = OniDevice.create("ONI-APB", "00:11:22:33:44:01", -68);
        device.placeInRange();
        host = Host.launch(RELOAD);
        // Records the deal ID of each onShowDealDetails call, in order.
        List<Integer> dealsAsked = new ArrayList<>();
        MainActivity main = host.main.get();
        // Swaps in a dynamic proxy as the service's receiver. It records deal requests and
        // forwards every call unchanged to the main activity, so the activity still handles each
        // popup.
        host.service.get().setNotificationReceiver((IBteNotificationReceiver) Proxy.newProxyInstance(
                IBteNotificationReceiver.class.getClassLoader(), new Class<?>[] {IBteNotificationReceiver.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onShowDealDetails")) {
                        // The deal ID is the call's second argument.
                        dealsAsked.add((Integer) args[1]);
                    }
                    return method.invoke(main, args);
                }));
        // At -68 the beacon is above the page's -70 threshold for well over the 2 s nearness time,
        // so only the page pops up in this window.
        host.run(25000);
        assertEquals(Arrays.asList("page: http://shop.example/welcome"), pages());

        // MainActivity enables web popups only; deal popups wait for the page's 60 s delay.
        IBteOptions options = BteLibraryAccessor.getLibrary().getOptions().getObjectValue();
        options.allowBeaconPopupDeal(true);
        options.enableBeaconPopupDeal(true);
        // At -50 the beacon clears both -70 and -65, so only a post-popup delay can hold back the
        // deal.
        device.rssi = -50;
        host.run(30000);
        // At 55 s after launch the page's 60 s delay is still running. The page could not pop
        // before the 2 s nearness time, so the delay lasts until at least 62 s.
        assertTrue(dealsAsked.isEmpty());
        host.run(40000);
        // By 95 s the page's delay has ended, at latest 25 + 60 = 85 s, and the deal's 3 s
        // nearness has passed. So deal 42 has been asked for exactly once.
        assertEquals(Arrays.asList(42), dealsAsked);
        // Asked once: the deal's 120 s delay holds after the deal details.
        host.run(90000);
        // Still a single page after 185 s in all.
        assertEquals(1, pages().size());
        assertEquals(Arrays.asList(42), dealsAsked);
    }

    private List<String> pages() {
        // Keeps the popped-up pages from every line the host has seen, in order.
        List<String> pages = new ArrayList<>();
        for (String s : host.seen) {
            if (s.startsWith("page: ")) {
                pages.add(s);
            }
        }
        return pages;
    }

    private String text(ConfigWxsActivity screen, int id) {
        // Returns the text of an edit field on the WxS screen, found by view ID.
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void wxsDongleIsLoadedSavedAndRebooted() {
        OniDevice dongle = OniDevice.create("ONI-APD", "00:11:22:33:44:02", -45);
        dongle.placeInRange();
        host = Host.launch(RELOAD);
        host.run(7000);
        // Opened after the first scan, so the dongle is already detected when the screen lists it.
        wxsScreen = Robolectric.buildActivity(ConfigWxsActivity.class).setup();
        ConfigWxsActivity screen = wxsScreen.get();
        // Load with no dongle chosen only asks for a choice.
        screen.findViewById(R.id.btn_load_config).performClick();
        host.run(2000);
        assertTrue(host.seen.contains("toast: Please choose a WxS!"));

        ListView list = (ListView) screen.findViewById(R.id.list_dongles);
        assertEquals(1, list.getAdapter().getCount());
        // The list shows each dongle by its address without colons.
        assertEquals("001122334402", list.getAdapter().getItem(0));
        // Chooses the dongle by clicking its row, as a user would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Nothing loaded for the chosen dongle: there is nothing to save.
        screen.findViewById(R.id.btn_save_config).performClick();
        host.run(0);
        assertTrue(host.seen.contains("toast: No data changes!"));
        // Clears the seen lines so the toasts checked next come from the load.
        host.seen.clear();
        screen.findViewById(R.id.btn_load_config).performClick();
        host.run(9000);
        assertTrue(host.seen.contains("toast: WxS Configuration Loaded"));
        // The load is expected to use exactly these two GETCFG commands and send nothing else.
        assertEquals(Arrays.asList("GETCFG 0 64", "GETCFG 64 63"), dongle.received);
        // The loaded values fill the screen: the first and last address fields, and the DHCP box.
        assertEquals("192", text(screen, R.id.txt_unit_ip_address_1));
        assertEquals("50", text(screen, R.id.txt_unit_ip_address_4));
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_use_dhcp)).isChecked());

        // Saving straight after a load, with nothing edited, finds no change and does not report a
        // save.
        screen.findViewById(R.id.btn_save_config).performClick();
        host.run(0);
        assertTrue(host.seen.contains("toast: No data changes!"));

        ((EditText) screen.findViewById(R.id.txt_unit_ip_address_4)).setText("77");
        ((CheckBox) screen.findViewById(R.id.cb_use_dhcp)).setChecked(false);
        screen.findViewById(R.id.btn_save_config).performClick();
        host.run(9000);
        assertTrue(host.seen.contains("toast: WxS Configuration Saved"));
        // The edited last address field lands in config[13] and the cleared DHCP box in config[9].
        // config[10], the unedited first address field, keeps 192, which is -64 as a signed byte,
        // hence the cast.
        assertEquals(77, dongle.config[13]);
        assertEquals(0, dongle.config[9]);
        assertEquals((byte) 192, dongle.config[10]);

        // Choosing the dongle again drops the loaded configuration: Save sends nothing.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screen.findViewById(R.id.btn_save_config).performClick();
        host.run(9000);
        assertEquals(77, dongle.config[13]);

        // Reboot works on the chosen dongle even though its loaded configuration was dropped.
        screen.findViewById(R.id.btn_reboot_wxs).performClick();
        host.run(9000);
        assertEquals(1, dongle.reboots);
        // REBOOT is the last command the dongle received.
        assertEquals("REBOOT", dongle.received.get(dongle.received.size() - 1));
    }

    @Test
    public void dongleReplyThatDoesNotParseClosesTheSession() {
        OniDevice dongle = new OniDevice("ONI-APD", "00:11:22:33:44:02", -45) {
            // Answers every command with the same fixed text, whatever was asked.
            @Override
            protected byte[] answer(byte[] command) {
                return "GETCFG 0 64 0A0B".getBytes();
            }
        };
        dongle.placeInRange();
        host = Host.launch(RELOAD);
        host.run(7000);
        wxsScreen = Robolectric.buildActivity(ConfigWxsActivity.class).setup();
        ConfigWxsActivity screen = wxsScreen.get();
        host.run(1000);
        ListView list = (ListView) screen.findViewById(R.id.list_dongles);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screen.findViewById(R.id.btn_load_config).performClick();
        host.run(9000);

        // The first command is the one that failed.
        assertEquals("GETCFG 0 64", dongle.received.get(0));
        // The first GATT client opened to the dongle's address is the session under test.
        BluetoothGatt session = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dongle.address))
                .getBluetoothGatts().get(0);
        assertTrue(shadowOf(session).isClosed());
        assertFalse(host.seen.contains("toast: WxS Configuration Loaded"));
        // The failed load leaves the address fields empty.
        assertEquals("", text(screen, R.id.txt_unit_ip_address_1));
    }
}
