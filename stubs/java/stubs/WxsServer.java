/*
 * Serves one connection at a time on a daemon thread bound to loopback. answer reads the request
 * line, skips the headers, reduces the target to its path and looks it up in the JSON read once at
 * construction. It logs each request with its status. Any method but GET, a path the data lacks,
 * or a JSON error gives 404 with an empty body. start takes a free port and sets http.proxyHost
 * and http.proxyPort. stop clears them only while they still name this server's port, so settings
 * made by a later server survive.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the web server that BteBeaconService asks at URL_PREFIX, written from the
 * service's own code. It answers {@code deals/<id>/rule} ({"rule", "url"}),
 * {@code beacons/<id>/android} ({"beacons": [...]}, the beacons whose macAddress without colons is
 * the ID) and {@code products/upc/<upc>} ({"url"}) from a JSON data file, and 404 for anything
 * the file does not hold. The app reaches it as its HTTP proxy, so requests may carry an absolute
 * URI. One thread, one request per connection.
 */
public class WxsServer {
    private final JSONObject data;
    private final ServerSocket socket;
    private final Thread thread;
    private final List<String> requests = new ArrayList<>();

    private WxsServer(File dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "WxsServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts a server on a free port and makes it the JVM's HTTP proxy. */
    public static WxsServer start(File dataFile) {
        try {
            WxsServer server = new WxsServer(dataFile, 0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(server.port()));
            return server;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("WxS stand-in could not start", e);
        }
    }

    /** Stops the server and clears the proxy settings that start made. */
    public void stop() {
        try {
            socket.close();
            thread.join(2000);
        } catch (IOException | InterruptedException e) {
            // closing anyway
        }
        if (Integer.toString(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private int port() {
        return socket.getLocalPort();
    }

    /** The request lines answered so far, with their status: "GET /deals/42/rule 200". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(5000);
                answer(client);
            } catch (IOException e) {
                // a closed server socket ends the loop; a broken client is dropped
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not needed
        }
        String[] parts = requestLine.split(" ");
        String path = parts.length > 1 ? pathOf(parts[1]) : "";
        JSONObject body;
        try {
            body = parts[0].equals("GET") ? lookUp(path) : null;
        } catch (JSONException e) {
            body = null;
        }
        int status = body == null ? 404 : 200;
        synchronized (this) {
            requests.add(parts[0] + " " + path + " " + status);
        }
        System.out.println("WxS: " + parts[0] + " " + path + " " + status);

        byte[] content = (body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + (status == 200 ? "200 OK" : "404 Not Found") + "\r\n"
                + "Content-Type: application/json; charset=UTF-8\r\n"
                + "Content-Length: " + content.length + "\r\n"
                + "Connection: close\r\n\r\n";
        byte[] headBytes = head.getBytes(StandardCharsets.ISO_8859_1);
        // One write: the service reads the body only as far as it is already available.
        byte[] all = new byte[headBytes.length + content.length];
        System.arraycopy(headBytes, 0, all, 0, headBytes.length);
        System.arraycopy(content, 0, all, headBytes.length, content.length);
        OutputStream out = client.getOutputStream();
        out.write(all);
        out.flush();
    }

    /** The path of a request target, absolute ("http://host/path") as a proxy gets it, or plain. */
    private static String pathOf(String target) {
        try {
            String path = URI.create(target).getPath();
            return path == null ? "" : path;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** The answer for a path, or null when the data does not hold it. */
    private JSONObject lookUp(String path) throws JSONException {
        String[] p = path.replaceAll("^/+", "").split("/");
        if (p.length == 3 && p[0].equals("deals") && p[2].equals("rule")) {
            JSONObject deals = data.optJSONObject("deals");
            JSONObject deal = deals == null ? null : deals.optJSONObject(p[1]);
            return deal == null ? null : new JSONObject().put("rule", deal.optString("rule")).put("url", deal.optString("url"));
        }
        if (p.length == 3 && p[0].equals("beacons") && p[2].equals("android")) {
            JSONArray found = new JSONArray();
            JSONArray all = data.optJSONArray("beacons");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject beacon = all.getJSONObject(i);
                if (beacon.optString("macAddress").replace(":", "").equalsIgnoreCase(p[1])) {
                    found.put(beacon);
                }
            }
            return found.length() == 0 ? null : new JSONObject().put("beacons", found);
        }
        if (p.length == 3 && p[0].equals("products") && p[1].equals("upc")) {
            JSONObject products = data.optJSONObject("products");
            String url = products == null ? "" : products.optString(p[2]);
            return url.isEmpty() ? null : new JSONObject().put("url", url);
        }
        return null;
    }

    /** Runs the stand-in alone: {@code [data file, default stubs/wxs-data.json] [port]}. */
    public static void main(String[] args) throws Exception {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/wxs-data.json");
        WxsServer server = new WxsServer(dataFile, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("WxS stand-in serving " + dataFile + " on 127.0.0.1:" + server.port());
        server.thread.join();
    }
}
