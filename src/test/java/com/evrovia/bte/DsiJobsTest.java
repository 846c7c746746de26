package com.evrovia.bte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.evrovia.bteapi.BteLibraryAccessor;
import com.evrovia.bteapi.IBteInternalBeacon;
import com.evrovia.bteapi.IBteInternalInjectionRule;
import com.evrovia.bteapi.IBteInternalLibrary;
import com.evrovia.bteapi.IBteOptions;
import com.evrovia.bteapi.OptionsActivity;
import com.evrovia.bteapi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import stubs.OniDevice;
import stubs.OniDsi;
import stubs.WxsServer;

/**
 * The DSI and dongle sessions on the device and WxS stand-ins: install a rule, check a
 * transaction, DSI versions and software update, and hover.
 */
@RunWith(RobolectricTestRunner.class)
public class DsiJobsTest {
    /** Starts the app without the options screen that a launcher start shows. */
    private static final String RELOAD = "onibte://reload";
    /**
     * The exact rule text the DSI must receive for deal 42: rule ID 7 of type INSTANT, with lines
     * joined by newlines and R.END last.
     */
    private static final String COFFEE_RULE = "R.BGN 7 INSTANT\nR.NAM Coffee Half Price\nR.VER 1.0\n"
            + "R.INS -75\nR.APP -65\nR.UPC 036000291452\nR.PCT 50\nR.END";
    private WxsServer wxs;
    private Host host;
    private OniDsi dsi;

    @Before
    public void setUp() {
        Host.endProcess();
        wxs = WxsServer.start(new File("stubs/wxs-data.json"));
        // The default DSI for the tests that do not replace it; the cast requires the factory to
        // return an OniDsi for this name.
        dsi = (OniDsi) OniDevice.create("ONI-DSI", "00:11:22:33:44:03", -48);
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.main.pause().stop().destroy();
        }
        wxs.stop();
        Host.endProcess();
    }

    private IBteInternalLibrary library() {
        return BteLibraryAccessor.getLibrary().getInternalLibrary().getObjectValue();
    }

    private IBteInternalInjectionRule rule(int ruleID) {
        // Looks up an internal rule by ID, unwrapping each result.
        return library().getInternalRules().getObjectValue().getInternalRuleByID(ruleID).getObjectValue();
    }

    /** Places the devices in range and starts the app; a scan later they are detected. */
    private void startWith(OniDevice... devices) {
        for (OniDevice device : devices) {
            device.placeInRange();
        }
        host = Host.launch(RELOAD);
        host.run(7000);
    }

    /** The rule's "active" column as the service last saved it to the database. */
    private int savedActive(int ruleID) {
        // Opens the app's BteApiDB file read-only, through a connection of its own.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("BteApiDB").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT active FROM injection_rules WHERE injection_rule_id = ?",
                new String[] {Integer.toString(ruleID)})) {
            // Fails the test if the rule has no saved row.
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        } finally {
            // The cursor is closed first, by try-with-resources, then the database here, even when
            // the assert fails.
            db.close();
        }
    }

    @Test
    public void claimedDealIsInstalledOnDsiInRange() {
        startWith(dsi);
        // Claiming deal 42 by link gives rule 7, which is then installed on the DSI in range.
        host.open("onibte://br42");
        host.run(8000);

        assertTrue(host.seen.contains("toast: Deal installed."));
        assertTrue(dsi.received.contains(COFFEE_RULE));
        // The DSI keeps the installed text under rule ID 7.
        assertEquals(COFFEE_RULE, dsi.rules.get(7));
        assertTrue(rule(7).isInstalled(dsi.address));
        assertEquals(0, savedActive(7)); // an installed rule is saved inactive

        // A second claim of the same deal is expected to report it as already installed.
        host.open("onibte://br42");
        host.run(8000);
        assertTrue(host.seen.contains("toast: Deal already installed."));
        assertTrue(rule(7).isInstalled(dsi.address));
    }

    @Test
    public void dsiWithAnInvalidKeyReplyGetsNoRule() {
        // A one-element array, so the anonymous subclass sees a flag the test can change later.
        boolean[] invalidKey = {false};
        dsi = new OniDsi("ONI-DSI", "00:11:22:33:44:03", -48) {
            @Override
            protected byte[] keyReply(byte[] randomKey) {
                // When the flag is set, the reply is cut to the key's first 5 bytes and no longer
                // matches it.
                return invalidKey[0] ? Arrays.copyOf(randomKey, 5) : randomKey;
            }
        };
        startWith(dsi);
        // Set only after startWith, so only replies after the scan are cut.
        invalidKey[0] = true;
        host.open("onibte://br42");
        host.run(8000);

        assertTrue(dsi.rules.isEmpty());
        assertFalse(rule(7).isInstalled(dsi.address));
    }

    @Test
    public void dsiRefusesRuleOfTypeItDoesNotTake() {
        // COFFEE_RULE opens with R.BGN 7 INSTANT, so this DSI now refuses it.
        dsi.ruleTypes.remove("INSTANT");
        startWith(dsi);
        host.open("onibte://br42");
        host.run(8000);

        assertTrue(host.seen.contains("toast: Deal NOT installed."));
        assertFalse(host.seen.contains("toast: Deal installed."));
        assertTrue(dsi.rules.isEmpty());
        assertTrue(rule(7).isInstalled(dsi.address)); // marked, so not offered again
    }

    @Test
    public void saleIsAppliedCountedForClubAndShowsPostApplicationPage() {
        startWith(dsi);
        // Installs a second rule first; the club count is later read from it as rule 8.
        host.open("onibte://br43");
        host.run(8000);
        host.open("onibte://br42");
        host.run(8000);
        assertEquals(2, dsi.rules.size());

        // The sale names rule 7 and holds one item of the coffee rule's UPC, 036000291452, and two
        // of 012345678905.
        dsi.ringUpSale(1001, 7, "036000291452:1", "012345678905:2");
        host.run(8000);

        assertTrue(host.seen.contains("toast: Deal applied."));
        // The two club items count toward a requirement of 5, and rule 8's text is expected to
        // carry the new count.
        assertTrue(host.seen.contains("toast: Juice Club: 2 of 5"));
        assertTrue(host.seen.contains("page: http://shop.example/thanks/42"));
        assertTrue(rule(8).getRuleText().getStringValue().contains("R.REQ 5 012345678905 012345678912 2"));
        assertTrue(dsi.received.contains("APPLY 7"));

        // The sequence has ended: no more CHKTRN.
        int seen = dsi.received.size();
        // Five more seconds with no new commands show the checks have stopped.
        host.run(5000);
        assertEquals(seen, dsi.received.size());
    }

    @Test
    public void matchThatDoesNotParseEndsTheSessionWithoutApplying() {
        dsi = new OniDsi("ONI-DSI", "00:11:22:33:44:03", -48) {
            @Override
            protected byte[] answer(byte[] command) {
                // Passes every reply through except a MATCH reply, which gets an x appended. A
                // null reply is read as empty text so startsWith works.
                byte[] reply = super.answer(command);
                String text = reply == null ? "" : new String(reply);
                return text.startsWith("MATCH") ? reply(text + "x") : reply;
            }
        };
        startWith(dsi);
        host.open("onibte://br42");
        host.run(8000);
        // A sale for rule 7; the check runs, but its MATCH reply fails to parse.
        dsi.ringUpSale(1001, 7, "036000291452:1");
        host.run(8000);

        assertTrue(dsi.received.contains("CHKTRN"));
        assertFalse(dsi.received.contains("APPLY 7"));
        assertFalse(host.seen.contains("toast: Deal applied."));
        assertFalse(host.seen.contains("page: http://shop.example/thanks/42"));
    }

    @Test
    public void updateSessionLostMidwayStartsAgain() {
        dsi = new OniDsi("ONI-DSI", "00:11:22:33:44:03", -48) {
            // Lets the link drop only once, so the restarted update can run to the end.
            private boolean dropped;

            @Override
            protected byte[] answer(byte[] command) {
                // Acts on the first command longer than 14 bytes whose fifth byte is 'S'.
                if (!dropped && command.length > 14 && command[4] == 'S') {
                    // The link drops on the first chunk of the app.
                    dropped = true;
                    BluetoothGatt session = shadowOf(device).getBluetoothGatts().get(0);
                    // Posting to the main looper lets this answer return before the disconnection
                    // is delivered.
                    new Handler(Looper.getMainLooper()).post(() -> shadowOf(session).notifyDisconnection(address));
                    // The dropped chunk gets no reply.
                    return null;
                }
                return super.answer(command);
            }
        };
        startWith(dsi);
        // Extra time after the scan for the update to start again and finish.
        host.run(3000);

        // The first GATT client, the one whose link dropped, must be closed.
        BluetoothGatt lost = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dsi.address))
                .getBluetoothGatts().get(0);
        assertTrue(shadowOf(lost).isClosed());
        // Two commands of the DSI.@…R form show that the update sequence started twice.
        assertEquals(2, dsi.received.stream().filter(c -> c.startsWith("DSI.@") && c.endsWith("R")).count());
        // Progress reaches 100% only once, on the second run.
        assertEquals(1, Collections.frequency(host.seen, "toast: MPI App update: 100%"));
        assertEquals(ReflectionHelpers.getField(host.service.get(), "dsiAppVersion"), dsi.software);
    }

    @Test
    public void dsiVersionsAreReadAndOlderSoftwareUpdated() {
        startWith(dsi);
        // The service's private app version, the one the DSI is updated to.
        String appVersion = ReflectionHelpers.getField(host.service.get(), "dsiAppVersion");
        IBteInternalBeacon beacon = library().getInternalBeacons().getObjectValue()
                .getInternalBeaconByAddress(dsi.address).getObjectValue();

        assertEquals("DSIBT App 2.0", appVersion);
        assertEquals("DSI FW 1.4", beacon.getFirmwareRevision().getStringValue());
        // A partial progress toast shows that the update went in steps before reaching 100%.
        assertTrue(host.seen.contains("toast: MPI App update: 29%"));
        assertTrue(host.seen.contains("toast: MPI App update: 100%"));
        // The version read after the update equals the file's, so the DSI is only marked updated.
        assertEquals(appVersion, dsi.software);
        assertEquals(appVersion, beacon.getSoftwareRevision().getStringValue());
        assertTrue(beacon.wasUpdatedRecently());
    }

    @Test
    public void hoverToIdentifySendsConsumerIdFromOptions() {
        OniDevice dongle = OniDevice.create("ONI-APD", "00:11:22:33:44:02", -45);
        startWith(dongle);
        // The dongle receives nothing until a consumer ID is set.
        assertTrue(dongle.received.isEmpty()); // no consumer ID yet

        // The options screen saves the consumer ID when OK is clicked.
        OptionsActivity screen = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.txt_hover_consumer_id)).setText("A1B2");
        screen.findViewById(R.id.btn_ok).performClick();
        host.run(6000);

        // The ID is sent as the argument of PRTRFID.
        assertTrue(dongle.received.contains("PRTRFID A1B2"));
    }

    @Test
    public void hoverToPrintAndInjectSendTheirCommands() {
        OniDevice dongle = OniDevice.create("ONI-APD", "00:11:22:33:44:02", -45);
        startWith(dongle);
        IBteOptions options = library().getOptions().getObjectValue();
        // Each hover feature needs both its allow and its enable option set.
        options.allowHoverToPrint(true);
        options.enableHoverToPrint(true);
        options.allowHoverToInject(true);
        options.enableHoverToInject(true);

        library().activateHoverToPrint();
        host.run(6000);
        // Activation sends H2P to the dongle in range and nothing else.
        assertEquals(Arrays.asList("H2P"), dongle.received);

        library().activateHoverToInject();
        host.run(6000);
        // H2I is added after H2P, with no other command in between.
        assertEquals(Arrays.asList("H2P", "H2I"), dongle.received);
    }
}
