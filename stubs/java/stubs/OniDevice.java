/*
 * The constructor hooks the Robolectric device, so each new GATT connection reaches
 * onNewGattConnection. placeInRange posts a self-reposting runnable on the main looper, so scans
 * see advertisements only while that looper runs. Each connection resets the scrambling state and
 * wraps the app's callback in Link, which swaps every written value for the scrambled reply before
 * the app's onCharacteristicWrite reads it. A connection's first well-framed six-byte payload is
 * the phone's key, answered by keyReply. The combined key is set only after that reply is
 * scrambled, so the reply uses the starting state and later frames use the combined key. Later
 * payloads go to answer.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A plain stand-in for the ONI Bluetooth LE devices (ONI-APB beacon, ONI-APD dongle, ONI-DSI MPI,
 * ONI-TP touchpoint), written from BteBeaconService's own code, not from any device firmware. It
 * advertises its name and RSSI to the LE scan callbacks registered on Robolectric's Bluetooth
 * adapter, and answers GATT on Robolectric's device object for its address: the serial stream
 * service with its bulk characteristic, the key handshake, and each scrambled {@code [len][payload]}
 * write answered by setting the characteristic to the scrambled reply before the service reads it.
 * A dongle keeps its 127 configuration bytes and takes GETCFG, PUTCFG and REBOOT.
 */
public class OniDevice {
    public static final UUID SERIAL_STREAM_SERVICE = UUID.fromString("c6cbf53f-58da-416e-8603-131f79e85a08");
    public static final UUID SERIAL_BULK_CHARACTERISTIC = UUID.fromString("ab4f6e6b-cf75-466c-a319-ff110c12210a");
    /** Time between advertisements while in range. */
    public static final long ADVERTISING_INTERVAL = 500;
    public static final int CONFIG_SIZE = 127;

    public final String name;
    public final String address;
    /** The signal strength the phone sees; may be changed while in range. */
    public volatile int rssi;
    /** Each command received after the key handshake, as text. */
    public final List<String> received = new ArrayList<>();
    /** A dongle's configuration bytes. */
    public final byte[] config = new byte[CONFIG_SIZE];
    public int reboots = 0;

    protected final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            advertise();
            handler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };
    private boolean inRange = false;
    private boolean listedAsConnected = false;

    // The link state of the current connection, the mirror of the service's scrambling variables.
    private final byte[] scrambleKey = new byte[3];
    private final byte[] randomKey = new byte[6];
    private boolean haveCombinedKey;
    private byte scrambleValueTx;
    private int scrambleIndexTx;
    private byte scrambleValueRx;
    private int scrambleIndexRx;

    protected OniDevice(String name, String address, int rssi) {
        this.name = name;
        this.address = address.toUpperCase(Locale.ROOT);
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        if (name.equals("ONI-APD")) {
            factoryConfig();
        }
    }

    /** The one place that picks a device's kind by its name. */
    public static OniDevice create(String name, String address, int rssi) {
        return name.equals("ONI-DSI") ? new OniDsi(name, address, rssi) : new OniDevice(name, address, rssi);
    }

    /** Creates the devices listed in a file ("name address rssi" a line) and places them in range. */
    public static List<OniDevice> placeAll(File file) {
        List<OniDevice> devices = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 3 && !f[0].startsWith("#")) {
                    OniDevice device = create(f[0], f[1], Integer.parseInt(f[2]));
                    device.placeInRange();
                    devices.add(device);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("device list " + file + " unreadable", e);
        }
        return devices;
    }

    /** Starts advertising every ADVERTISING_INTERVAL on the main looper. */
    public void placeInRange() {
        if (!inRange) {
            inRange = true;
            handler.post(advertising);
        }
    }

    /** Hands one advertisement to each LE scan running on the phone's adapter. */
    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (inRange && adapter.isEnabled()) {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, rssi, scanRecord());
            }
        }
    }

    /** Flags, then the complete local name, as LE advertising data. */
    private byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + n.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (n.length + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        return record;
    }

    /** A dongle out of the box: DHCP on, 192.168.1.50/24, gateway and DNS 192.168.1.1. */
    private void factoryConfig() {
        config[9] = 1;
        put(10, 192, 168, 1, 50);
        put(14, 255, 255, 255, 0);
        put(18, 192, 168, 1, 10);
        put(24, 192, 168, 1, 1);
        put(36, 192, 168, 1, 1);
        config[50] = 1;
    }

    private void put(int offset, int... values) {
        for (int i = 0; i < values.length; i++) {
            config[offset + i] = (byte) values[i];
        }
    }

    // GATT

    private void onNewGattConnection(BluetoothGatt gatt) {
        if (!inRange) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERIAL_STREAM_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(SERIAL_BULK_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
        startLink();

        if (!listedAsConnected) {
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);
            listedAsConnected = true;
        }
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    /** Sits between the GATT and the service's callback: answers each write before passing it on. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] reply = onWrite(characteristic.getValue());
            characteristic.setValue(reply);
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }
    }

    /** A new connection: the same starting values the service's initScramblingVars sets. */
    private void startLink() {
        scrambleKey[0] = 0;
        scrambleKey[1] = 0;
        scrambleKey[2] = 0;
        scrambleValueTx = 'Z';
        scrambleIndexTx = 0;
        scrambleValueRx = -91;
        scrambleIndexRx = 0;
        haveCombinedKey = false;
        new SecureRandom().nextBytes(randomKey);
    }

    /** Descrambles a written frame and returns the scrambled framed reply (empty for none). */
    private byte[] onWrite(byte[] written) {
        byte[] plain = new byte[written == null ? 0 : written.length];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = getDescrambledValue(written[i]);
        }
        if (plain.length == 0 || (plain[0] & 0xFF) != plain.length - 1) {
            return new byte[0];
        }
        byte[] payload = new byte[plain.length - 1];
        System.arraycopy(plain, 1, payload, 0, payload.length);

        byte[] reply;
        byte[] phoneKey = null;
        if (!haveCombinedKey) {
            if (payload.length != 6) {
                return new byte[0];
            }
            phoneKey = payload;
            reply = keyReply(randomKey);
        } else {
            received.add(new String(payload, StandardCharsets.ISO_8859_1));
            reply = answer(payload);
        }
        byte[] framed = new byte[0];
        if (reply != null) {
            framed = new byte[reply.length + 1];
            framed[0] = getScrambledValue((byte) reply.length);
            for (int i = 0; i < reply.length; i++) {
                framed[i + 1] = getScrambledValue(reply[i]);
            }
        }
        if (phoneKey != null) {
            computeCombinedKey(phoneKey);
        }
        return framed;
    }

    /** The device's half of the key handshake: its random key. */
    protected byte[] keyReply(byte[] randomKey) {
        return randomKey;
    }

    private void computeCombinedKey(byte[] phoneKey) {
        scrambleKey[0] = (byte) (randomKey[5] ^ randomKey[2] ^ phoneKey[5] ^ phoneKey[2]);
        scrambleKey[1] = (byte) (randomKey[4] ^ randomKey[1] ^ phoneKey[4] ^ phoneKey[1]);
        scrambleKey[2] = (byte) (randomKey[3] ^ randomKey[0] ^ phoneKey[3] ^ phoneKey[0]);
        haveCombinedKey = true;
    }

    private byte getScrambledValue(byte value) {
        int index1 = (scrambleIndexTx + 1) % 3;
        int index2 = (index1 + 1) % 3;
        scrambleValueTx ^= ((scrambleKey[scrambleIndexTx] + value) ^ scrambleKey[index1]) - scrambleKey[index2];
        scrambleIndexTx = index1;
        return scrambleValueTx;
    }

    private byte getDescrambledValue(byte value) {
        int index1 = (scrambleIndexRx + 1) % 3;
        int index2 = (index1 + 1) % 3;
        byte tmpValue = (byte) (scrambleValueRx ^ value);
        byte retValue = (byte) (((tmpValue + scrambleKey[index2]) ^ scrambleKey[index1]) - scrambleKey[scrambleIndexRx]);
        scrambleValueRx = value;
        scrambleIndexRx = index1;
        return retValue;
    }

    // Commands

    /**
     * Answers one command: the descrambled payload in, the reply payload out (the link adds the
     * length byte and scrambles it), or null for no reply. A dongle takes GETCFG, PUTCFG and REBOOT.
     */
    protected byte[] answer(byte[] command) {
        String text = new String(command, StandardCharsets.ISO_8859_1);
        String[] f = text.split(" ");
        if (!name.equals("ONI-APD")) {
            return null;
        }
        if (f[0].equals("REBOOT")) {
            reboots++;
            return null;
        }
        if (f[0].equals("GETCFG") || f[0].equals("PUTCFG")) {
            try {
                int offset = Integer.parseInt(f[1]);
                int count = Integer.parseInt(f[2]);
                if (offset < 0 || count < 0 || offset + count > CONFIG_SIZE) {
                    return reply(f[0] + " ERR");
                }
                if (f[0].equals("GETCFG") && f.length == 3) {
                    StringBuilder hex = new StringBuilder();
                    for (int i = offset; i < offset + count; i++) {
                        hex.append(String.format("%02X", config[i] & 0xFF));
                    }
                    return reply("GETCFG " + offset + " " + count + " " + hex);
                }
                if (f[0].equals("PUTCFG") && f.length == 4 && f[3].length() == count * 2) {
                    byte[] values = new byte[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = (byte) Integer.parseInt(f[3].substring(i * 2, i * 2 + 2), 16);
                    }
                    System.arraycopy(values, 0, config, offset, count);
                    return reply("PUTCFG " + offset + " " + count);
                }
            } catch (RuntimeException e) {
                // malformed numbers: answered below
            }
            return reply(f[0] + " ERR");
        }
        return null;
    }

    /** A text reply as bytes. */
    protected static byte[] reply(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
