package com.evrovia.bte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrovia.bteapi.BteLibraryAccessor;
import com.evrovia.bteapi.IBteDeal;
import com.evrovia.bteapi.IBteInternalLibrary;
import com.evrovia.bteapi.IBteLibrary;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WxsServer;

/**
 * Claims deals by link and looks up scanned UPCs through the app, with the WxS stand-in serving.
 */
@RunWith(RobolectricTestRunner.class)
public class WxsJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The rule-text test restarts this with its own data file; tearDown stops whichever instance
     * is current.
     */
    private WxsServer server;

    @Before
    public void setUp() {
        Host.endProcess();
        server = WxsServer.start(new File("stubs/wxs-data.json"));
    }

    @After
    public void tearDown() {
        // stop() also clears the proxy settings that start() made.
        server.stop();
        Host.endProcess();
    }

    /** Runs the app until the given line is seen, for at most 20 s of real time. */
    private static void runUntil(Host host, String line) {
        // Checks after each 200 ms step, so a test goes on as soon as its line appears. If the
        // line never comes, the test fails in its asserts rather than here.
        long end = System.currentTimeMillis() + 20000;
        while (!host.seen.contains(line) && System.currentTimeMillis() < end) {
            host.run(200);
        }
    }

    private static IBteInternalLibrary internalLibrary() {
        return BteLibraryAccessor.getLibrary().getInternalLibrary().getObjectValue();
    }

    @Test
    public void linkClaimsDealWithRuleFromServer() {
        Host host = Host.launch("onibte://br42");
        runUntil(host, "toast: Coffee Half Price claimed.");

        // The message lists every line seen, to show what came instead if the line is missing.
        assertTrue(host.seen.toString(), host.seen.contains("toast: Coffee Half Price claimed."));
        IBteLibrary library = BteLibraryAccessor.getLibrary();
        IBteDeal deal = library.getDeals().getObjectValue().getDealByID(42).getObjectValue();
        // The claimed deal carries rule ID 7 from the server's rule text, and that rule is active.
        assertEquals(7, deal.getInjectionRuleID().getIntValue());
        assertTrue(library.getRules().getObjectValue().getRuleByID(7).getObjectValue().isActive().getBooleanValue());
    }

    @Test
    public void dealServerDoesNotHoldIsAnError() {
        // Deal 99 is not in the server's data.
        Host host = Host.launch("onibte://br99");
        runUntil(host, "toast: Error in obtaining rule.");

        assertTrue(host.seen.toString(), host.seen.contains("toast: Error in obtaining rule."));
        // The server answered the rule request with 404.
        assertTrue(server.requests().contains("GET /deals/99/rule 404"));
    }

    @Test
    public void ruleTextNotOpeningWithItsBgnLineIsNotConfigured() throws Exception {
        // configureDealWithRule takes only a text that starts with "R.BGN <id>".
        File data = folder.newFile("wxs.json");
        // The JSON \r\n escapes give CRLF line breaks, and R.NAM comes before R.BGN 9.
        Files.write(data.toPath(), ("{\"deals\": {\"44\": {\"rule\":"
                + " \"R.NAM Tea Deal\\r\\nR.BGN 9 INSTANT\\r\\nR.VER 1.0\\r\\nR.END\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        // Restarted on the temporary file, so only deal 44 is served.
        server.stop();
        server = WxsServer.start(data);
        Host host = Host.launch("onibte://br44");
        runUntil(host, "toast: Could not configure rule.");

        assertTrue(host.seen.toString(), host.seen.contains("toast: Could not configure rule."));
        assertTrue(BteLibraryAccessor.getLibrary().getDeals().getObjectValue().getDealByID(44).isFailure());
    }

    @Test
    public void scannedUpcOpensProductPage() {
        // A reload link starts the service's loop; a launcher start halts it at the options screen.
        Host host = Host.launch("onibte://reload");
        // As BteCaptureActivity does after a decode.
        internalLibrary().saveScannedUpc("036000291452");
        // Waits for the service's loop to take the UPC and open its product page.
        runUntil(host, "page: http://shop.example/products/036000291452");

        assertTrue(host.seen.toString(), host.seen.contains("page: http://shop.example/products/036000291452"));
    }

    @Test
    public void emptyUpcLooksNothingUp() {
        Host host = Host.launch("onibte://reload");
        // As BteCaptureActivity does when Back is pressed.
        internalLibrary().saveScannedUpc("");
        // A fixed wait, since no line is expected to appear.
        host.run(10000);

        // The service's loop took the empty UPC and asked nothing.
        assertNull(internalLibrary().getAndClearScannedUpc());
        // No logged request asked for a product.
        for (String request : server.requests()) {
            assertFalse(request, request.contains("/products/"));
        }
    }
}
