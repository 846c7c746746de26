/*
 * Adds a register whose rules and sales share one lock, since answer and ringUpSale are
 * synchronized. Rule intake gathers the lines from R.BGN to R.END in incoming, even across several
 * writes. It refuses with NAK a rule whose R.VER equals that of the rule already held. CHKTRN
 * gives the oldest sale's MATCH when its rule is held, then its TRANS record, which removes the
 * sale. An APPLY of that rule in between marks the sale, so TRANS lists the rule. Payloads
 * starting with DSI. read versions or take little-endian image chunks, which must arrive in order
 * from position 0.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A stand-in for the MPI/DSI device ("ONI-DSI"), written from BteBeaconService's own code (not
 * from any maker's firmware). It takes the rules the service installs ({@code SETDTM}, then the
 * rule lines joined by {@code \n}) and keeps them; rings up sales that the service's
 * {@code CHKTRN}/{@code APPLY} sequence finds ({@code MATCH}, {@code INJECT}, {@code TRANS});
 * reports its firmware and software versions in the binary {@code DSI.} layout the service checks
 * and takes a software image in chunks, after which it runs the version the image carries.
 */
public class OniDsi extends OniDevice {
    /** The marker the service's loader looks for in an app image; the version text starts there. */
    private static final String APP_MARKER = "DSIBT App";
    /** Source byte of this device's {@code DSI.@} replies (the service sends its requests as 8). */
    private static final byte SOURCE = 1;

    /** Firmware version, as reported to {@code DSI.@ R}. */
    public String firmware = "DSI FW 1.4";
    /** Software version, as reported to {@code DSI.@ S}; replaced by a complete update. */
    public String software = "DSIBT App 1.0";
    /** Rule types (the second word of {@code R.BGN}) this device takes; others it refuses. */
    public final Set<String> ruleTypes = new HashSet<>(Arrays.asList("INSTANT", "BASKET", "CLUB"));
    /** Installed rules by rule ID, their lines joined by {@code \n}. */
    public final Map<Integer, String> rules = new HashMap<>();

    private StringBuilder incoming;
    private final Deque<Sale> sales = new ArrayDeque<>();
    private byte[] image;
    private int imageReceived;

    /** A sale rung up at the register: its transaction, the rule it meets and its items. */
    private static class Sale {
        final int transactionID;
        final int ruleID;
        final String[] items;
        boolean matched;
        boolean applied;

        Sale(int transactionID, int ruleID, String[] items) {
            this.transactionID = transactionID;
            this.ruleID = ruleID;
            this.items = items;
        }
    }

    public OniDsi(String name, String address, int rssi) {
        super(name, address, rssi);
    }

    /** Rings up a sale of the given {@code upc:count} items that meets the given rule. */
    public synchronized void ringUpSale(int transactionID, int ruleID, String... items) {
        sales.add(new Sale(transactionID, ruleID, items));
    }

    @Override
    protected synchronized byte[] answer(byte[] command) {
        if (command.length >= 5 && new String(command, 0, 4, StandardCharsets.ISO_8859_1).equals("DSI.")) {
            return answerDsi(command);
        }
        String text = new String(command, StandardCharsets.ISO_8859_1);
        String reply;
        if (text.startsWith("SETDTM ")) {
            reply = "ACK";
        } else if (text.equals("CHKTRN")) {
            reply = checkTransaction();
        } else if (text.startsWith("APPLY ")) {
            reply = apply(text.substring(6).trim());
        } else {
            reply = takeRuleLines(text);
        }
        return reply.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Takes lines of a rule; {@code R.INST} once its {@code R.END} has come, else ACK. */
    private String takeRuleLines(String text) {
        for (String line : text.split("\n")) {
            String[] words = line.trim().split(" ");
            if (words[0].equals("R.BGN")) {
                if (words.length < 3 || !ruleTypes.contains(words[2].toUpperCase())) {
                    incoming = null;
                    return "END";
                }
                incoming = new StringBuilder();
            } else if (incoming == null) {
                return "END";
            }
            incoming.append(incoming.length() > 0 ? "\n" : "").append(line.trim());
            if (words[0].equals("R.END")) {
                String rule = incoming.toString();
                incoming = null;
                int ruleID = Integer.parseInt(rule.split("[ \n]")[1]);
                String held = rules.get(ruleID);
                if (held != null && version(held).equals(version(rule))) {
                    return "NAK";
                }
                rules.put(ruleID, rule);
                return "R.INST " + ruleID;
            }
        }
        return "ACK";
    }

    private static String version(String rule) {
        for (String line : rule.split("\n")) {
            if (line.startsWith("R.VER")) {
                return line.substring(5).trim();
            }
        }
        return "";
    }

    /** The oldest pending sale: first its match with a held rule, then its record. */
    private String checkTransaction() {
        Sale sale = sales.peek();
        if (sale == null) {
            return "NONE";
        }
        if (!sale.matched && rules.containsKey(sale.ruleID)) {
            sale.matched = true;
            return "MATCH " + sale.transactionID + " " + sale.ruleID;
        }
        sales.poll();
        StringBuilder trans = new StringBuilder("TRANS " + sale.transactionID);
        for (String item : sale.items) {
            trans.append(' ').append(item);
        }
        if (sale.applied) {
            trans.append(' ').append(sale.ruleID);
        }
        return trans.toString();
    }

    private String apply(String ruleID) {
        Sale sale = sales.peek();
        if (sale != null && sale.matched && Integer.toString(sale.ruleID).equals(ruleID)) {
            sale.applied = true;
            return "INJECT";
        }
        return "NONE";
    }

    /** The binary requests: {@code @} reads a version, {@code S} writes a chunk of an app image. */
    private byte[] answerDsi(byte[] c) {
        if (c[4] == '@' && c.length >= 8) {
            String text = c[7] == 'R' ? firmware : c[7] == 'S' ? software : null;
            if (text == null) {
                return null;
            }
            byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
            byte[] reply = Arrays.copyOf("DSI.@".getBytes(StandardCharsets.ISO_8859_1), 8 + data.length);
            reply[5] = SOURCE;
            reply[6] = (byte) (1 + data.length);
            reply[7] = c[7];
            System.arraycopy(data, 0, reply, 8, data.length);
            return reply;
        }
        if (c[4] == 'S' && c.length >= 14) {
            int total = intAt(c, 5);
            int position = intAt(c, 9);
            int length = c[13] & 0xff;
            int result = takeChunk(c, total, position, length);
            byte[] reply = Arrays.copyOf("DSI.s".getBytes(StandardCharsets.ISO_8859_1), 15);
            putInt(reply, 5, total);
            putInt(reply, 9, position);
            reply[13] = (byte) length;
            reply[14] = (byte) result;
            return reply;
        }
        return null;
    }

    /** Stores a chunk that continues the image; 0 when taken, 1 when out of place. */
    private int takeChunk(byte[] c, int total, int position, int length) {
        if (position == 0) {
            image = new byte[total];
            imageReceived = 0;
        }
        if (image == null || total != image.length || position != imageReceived
                || position + length > total || 14 + length > c.length) {
            return 1;
        }
        System.arraycopy(c, 14, image, position, length);
        imageReceived += length;
        if (imageReceived == total && total > 0) {
            String version = imageVersion(image);
            if (!version.isEmpty()) {
                software = version;
            }
            image = null;
        }
        return 0;
    }

    /** The version text at the image's marker, up to the first byte outside 32..122. */
    private static String imageVersion(byte[] image) {
        String all = new String(image, StandardCharsets.ISO_8859_1);
        int at = all.indexOf(APP_MARKER);
        if (at < 0) {
            return "";
        }
        StringBuilder version = new StringBuilder();
        for (int i = at; i < image.length && version.length() < 50 && image[i] >= 32 && image[i] <= 122; i++) {
            version.append((char) image[i]);
        }
        return version.toString();
    }

    private static int intAt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
