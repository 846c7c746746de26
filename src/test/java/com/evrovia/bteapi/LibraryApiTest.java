/*
 * Exercises the library's public interface under Robolectric, so the service intent can be checked
 * against the app's manifest. Each test opens through openWithKey and reads outcomes as IBteResult
 * codes and typed values. Setup goes through the IBteInternalLibrary that getInternalLibrary
 * returns, and the public deal, rule and beacon collections then show it. tearDown closes after
 * every test, so no test depends on the state another one left.
 */
package com.evrovia.bteapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's API for an app: open and close, lookups by index, ID and address, counts, and
 * the start and stop of its service.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryApiTest {
    private final IBteLibrary library = BteLibraryAccessor.getLibrary();

    /**
     * This runs even when a test fails, and its result is ignored. A close on an already closed
     * library (BTE_RESULT_NOT_OPEN) does no harm, and a library left open is not carried into the
     * next test.
     */
    @After
    public void tearDown() {
        library.close();
    }

    /**
     * Every call passes these same four leading arguments, so only the key decides whether open is
     * authorized.
     */
    private IBteResult openWithKey(String key) {
        return library.open("ONI", "AllPoints", "Phone", "InternalBeacons,InternalDeals,InternalRules", key);
    }

    @Test
    public void openRefusesWrongCredentialsAndOpensOnce() {
        assertEquals(IBteResult.BTE_RESULT_NOT_AUTHORIZED, openWithKey("wrong").getCode());
        // A refused open leaves the library closed. A call that needs it open then reports
        // BTE_RESULT_NOT_AUTHORIZED rather than BTE_RESULT_NOT_OPEN.
        assertFalse(library.isOpen().getBooleanValue());
        assertEquals(IBteResult.BTE_RESULT_NOT_AUTHORIZED, library.getBeacons().getCode());

        assertTrue(openWithKey("<demo-key>").isSuccess());
        // A second open while the library is open is refused with BTE_RESULT_ALREADY_OPEN instead
        // of reopening it.
        assertEquals(IBteResult.BTE_RESULT_ALREADY_OPEN, openWithKey("<demo-key>").getCode());
        assertEquals("2.9", library.getVersion().getStringValue());
        assertTrue(library.close().isSuccess());
        // Closing twice does not give success twice: the second close reports BTE_RESULT_NOT_OPEN.
        assertEquals(IBteResult.BTE_RESULT_NOT_OPEN, library.close().getCode());
        // Reopened so this test, like the others, ends with the library open before tearDown
        // closes it.
        openWithKey("<demo-key>");
    }

    @Test
    public void openWithANullParameterLeavesTheLibraryFreeForOtherThreads() throws Exception {
        // open must let the NullPointerException out; reaching fail means it was swallowed.
        try {
            library.open(null, "AllPoints", "Phone", "InternalBeacons", "<demo-key>");
            fail();
        } catch (NullPointerException expected) {
        }
        // If the failed open had left the library held, this thread would block, the five-second
        // join would time out and isOpen would still be false. Marking the thread as a daemon
        // keeps such a stuck thread from holding the JVM open.
        Thread other = new Thread(() -> openWithKey("<demo-key>"));
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertTrue(library.isOpen().getBooleanValue());
    }

    @Test
    public void reconfiguredClubRuleKeepsTheCounterOfACodeItStillLists() {
        openWithKey("<demo-key>");
        IBteInternalLibrary internal = library.getInternalLibrary().getObjectValue();
        internal.configureDealWithRule(43, "Club", 8, 3, "1",
                "R.BGN 8 CLUB\r\nR.REQ 5 012345678905 012345678912 2\r\nR.END", -60, -50, "");
        // The new text drops the first code and has no total yet.
        internal.configureDealWithRule(43, "Club", 8, 3, "2",
                "R.BGN 8 CLUB\r\nR.REQ 5 012345678912\r\nR.END", -60, -50, "");
        // The expected text is the second one with the " 2" from the first text's R.REQ line
        // carried over, because 012345678912 appears in both texts.
        assertEquals("R.BGN 8 CLUB\r\nR.REQ 5 012345678912 2\r\nR.END",
                library.getRules().getObjectValue().getRuleByID(8).getObjectValue().getRuleText().getStringValue());
    }

    @Test
    public void lookupsByIndexIdAndAddressAndCounts() {
        openWithKey("<demo-key>");
        IBteInternalLibrary internal = library.getInternalLibrary().getObjectValue();
        // Deal 42 carries rule 7 of type 1, and the deal and rule lookups below read these values
        // back.
        internal.configureDealWithRule(42, "Coffee", 7, 1, "1", "R.BGN 7 INSTANT\nR.END", -60, -50, "");
        internal.configureBeacon("00:11:22:33:44:01", "Door", 1, -60, 0, "", 0, -60, 0, 0, 0.0, 0.0, -40, 42);
        internal.configureBeacon("00:11:22:33:44:03", "Till", 3, -60, 0, "", 0, -60, 0, 0, 0.0, 0.0, -40, 0);

        IBteDeals deals = library.getDeals().getObjectValue();
        assertEquals(1, deals.getCount().getIntValue());
        assertEquals(7, deals.getDealByIndex(0).getObjectValue().getInjectionRuleID().getIntValue());
        // Only deal 42 exists, so ID 43 gives BTE_RESULT_NOT_FOUND. An index past the end, as for
        // rules below, gives BTE_RESULT_INVALID_INDEX instead.
        assertEquals(IBteResult.BTE_RESULT_NOT_FOUND, deals.getDealByID(43).getCode());
        IBteInjectionRules rules = library.getRules().getObjectValue();
        assertEquals(1, rules.getRuleByID(7).getObjectValue().getRuleType().getIntValue());
        assertEquals(IBteResult.BTE_RESULT_INVALID_INDEX, rules.getRuleByIndex(1).getCode());

        IBteBeacons beacons = library.getBeacons().getObjectValue();
        // Lookup by address and lookup by ID both take the colon-separated address as it was
        // configured.
        assertEquals("Till", beacons.getBeaconByAddress("00:11:22:33:44:03").getObjectValue().getName().getStringValue());
        assertEquals("Door", beacons.getBeaconByID("00:11:22:33:44:01").getObjectValue().getName().getStringValue());
        // Door's third configureBeacon argument is 1 and Till's is 3. Type 0 counts both beacons
        // (2), and type 3 counts only Till (1).
        assertEquals(2, beacons.getCountByDeviceType(0, true, false).getIntValue());
        assertEquals(1, beacons.getCountByDeviceType(3, true, false).getIntValue());
        // None was detected, so asking for detected ones counts none.
        assertEquals(0, beacons.getCountByDeviceType(0, true, true).getIntValue());
    }

    @Test
    public void startAndStopServiceSendTheServiceIntent() {
        openWithKey("<demo-key>");
        Application app = RuntimeEnvironment.getApplication();
        IBteBeacons beacons = library.getBeacons().getObjectValue();

        assertTrue(beacons.startService(app).isSuccess());
        // peekNextStartedService returns the intent that startService sent without removing it
        // from the shadow's queue.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(BteBeaconService.class.getName(), started.getComponent().getClassName());
        // resolveService finds the intent only if the service is declared in the manifest that
        // Robolectric loaded, so this checks the declaration as well as the intent.
        assertNotNull(app.getPackageManager().resolveService(started, 0));

        assertTrue(beacons.stopService(app).isSuccess());
    }
}
