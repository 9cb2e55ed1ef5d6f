/*
 * Stand-in for the web service's WebSocket relay of multi-device timing. Devices register for a
 * race by its Guid (RequestCode 100, Master 0 helper, 1 master, 2 master in auto mode). Timing
 * and status data they post (4, 7) goes to the other devices of the same race as 5 and 8, each
 * PartialData entry numbered with a PRId, and the poster gets 6 or 9 with the LastPRId. Start (101),
 * start waves (102) and end (105) go to the others as they are, completed with the header keys the
 * app reads in order. The relay pings (103) every 30 s and answers pings with 104. Every message
 * ends in "\n\n", as the app's own do.
 */
package standin.web;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TimingRelay extends WebSocketServer {
    private static final long PING_INTERVAL = 30000;

    private static final class Device {
        String guid = "";
        int master;
    }

    private final Map<WebSocket, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Integer> lastPRIds = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Timer pinger = new Timer("timing relay ping", true);

    /**
     * Listens on a free loopback port; WebServiceStandIn hands it the WebSocket connections
     * after TLS.
     */
    TimingRelay() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
    }

    int startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("timing relay did not start");
        }
        return getPort();
    }

    void shutdown() throws InterruptedException {
        pinger.cancel();
        stop(1000);
    }

    @Override
    public void onStart() {
        pinger.schedule(new TimerTask() {
            @Override
            public void run() {
                ping();
            }
        }, PING_INTERVAL, PING_INTERVAL);
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        devices.put(conn, new Device());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        devices.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("timing relay: " + ex);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        Device device = devices.get(conn);
        if (device == null || message.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject request = new JSONObject(message.trim());
            int code = request.optInt("RequestCode");
            String guid = request.optString("Guid", device.guid).toLowerCase(Locale.ROOT);
            switch (code) {
                case 100:
                    device.guid = guid;
                    device.master = request.optInt("Master");
                    break;
                case 4:
                case 7:
                    post(conn, guid, request, code + 1, code + 2);
                    break;
                case 6:
                case 9:
                    // a receiver confirming relayed data up to LastPRId: nothing to answer
                    break;
                case 101:
                case 102:
                case 105:
                    request.put("Status", request.optInt("Status"));
                    request.put("Master", request.optInt("Master", device.master));
                    request.put("Guid", guid);
                    request.put("LastPRId", lastPRId(guid));
                    request.put("FirstSequence", request.optInt("FirstSequence"));
                    relay(conn, guid, request);
                    break;
                case 103:
                    send(conn, header(104, guid, device.master));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            System.err.println("timing relay: unreadable message " + e.getMessage());
        }
    }

    private void post(WebSocket from, String guid, JSONObject request, int relayCode, int confirmCode) throws JSONException {
        JSONArray posted = request.optJSONArray("PartialData");
        JSONArray entries = new JSONArray();
        int prId = lastPRId(guid);
        for (int i = 0; posted != null && i < posted.length(); i++) {
            entries.put(WebServiceStore.partialEntry(posted.getJSONObject(i), ++prId));
        }
        lastPRIds.put(guid, prId);
        JSONObject relayed = header(relayCode, guid, request.optInt("Master"));
        relayed.put("LastPRId", prId);
        relayed.put("FirstSequence", 0);
        relayed.put("Count", entries.length());
        relayed.put("PartialData", entries);
        relay(from, guid, relayed);
        JSONObject confirm = header(confirmCode, guid, 0);
        confirm.put("LastPRId", prId);
        send(from, confirm);
    }

    private int lastPRId(String guid) {
        return lastPRIds.getOrDefault(guid, 0);
    }

    private static JSONObject header(int code, String guid, int master) throws JSONException {
        JSONObject header = new JSONObject();
        header.put("RequestCode", code);
        header.put("Status", 0);
        header.put("Master", master);
        header.put("Guid", guid);
        return header;
    }

    private void relay(WebSocket from, String guid, JSONObject message) {
        for (Map.Entry<WebSocket, Device> entry : devices.entrySet()) {
            if (entry.getKey() != from && entry.getValue().guid.equals(guid)) {
                send(entry.getKey(), message);
            }
        }
    }

    private void send(WebSocket conn, JSONObject message) {
        if (conn.isOpen()) {
            conn.send(message.toString() + "\n\n");
        }
    }

    private synchronized void ping() {
        for (Map.Entry<WebSocket, Device> entry : devices.entrySet()) {
            try {
                send(entry.getKey(), header(103, entry.getValue().guid, entry.getValue().master));
            } catch (JSONException e) {
                // header() puts only plain values
            }
        }
    }
}
