/*
 * Uses a JUnit test as an entry point. It loads the WxsServer data file and the OniDevice list,
 * launches the app through Host, runs the main looper for a set time, then prints everything shown
 * and the notifications left.
 */
package com.evrovia.bte;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.OniDevice;
import stubs.WxsServer;

/**
 * Starts the app on Robolectric's Android, with the WxS server and the ONI devices of stubs/
 * played by their stand-ins, and prints what a user would see. Run it with
 * {@code mvn test -Dtest=AppLauncher [-Dlink=onibte://br42] [-Dseconds=30] [-Dwxs.data=file]}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() {
        WxsServer.start(new File(System.getProperty("wxs.data", "stubs/wxs-data.json")));
        OniDevice.placeAll(new File("stubs/devices.txt"));
        Host host = Host.launch(System.getProperty("link"));
        System.out.println("MainActivity started, LocalBeaconService bound: "
                + !shadowOf(host.app).getBoundServiceConnections().isEmpty());
        // The seconds value becomes milliseconds: the default 20 gives host.run(20000), which is
        // 201 looper steps of 100 ms.
        host.run(Long.parseLong(System.getProperty("seconds", "20")) * 1000);
        for (String line : host.seen) {
            System.out.println(line);
        }
        for (String line : host.notifications()) {
            System.out.println("notification: " + line);
        }
    }
}
