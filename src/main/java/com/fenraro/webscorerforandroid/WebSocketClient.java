/*
 * Connects to a timing server over a web socket whose URL is passed to start, and reconnects 2
 * seconds after each drop until stop is called. On each connection it registers the current race.
 * It then dispatches incoming messages by request code: pings get a pong, and wave, race-start and
 * race-end messages become broadcast intents. Timing or status data is matched to racers and
 * handed to the tap callback. Outgoing taps and racer status are sent as JSON carrying the race
 * Guid and a tag key chosen by the race's bib mode.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClient implements MessageClientInterface {
    private MessageWebSocket webSocket;
    private TapReceiveFunction tapReceivedFunction;
    /**
     * Supplies the Guid, the bib mode and the racer lookups; the tap and status message handlers
     * read it, so setRace must come before such data arrives.
     */
    private Race race;
    /**
     * connected is true only between the connect callback and the next disconnect and decides
     * whether a disconnect is broadcast; stopped, set by stop, halts the reconnect loop.
     */
    private boolean connected;
    private String hostUrl;
    private boolean stopped;

    public void start(Object device, TapReceiveFunction tapFunction) {
        Log.d("WSC", "Starting");
        stopped = false;
        tapReceivedFunction = tapFunction;
        // A String device is taken as the server URL and gets a fresh socket; hostUrl is kept so
        // that reconnects can call start again with it.
        if (device instanceof String) {
            hostUrl = (String) device;
            webSocket = MessageWebSocket.createWithUrl(hostUrl);
        }
        // When there is no socket, for example because createWithUrl returned null, no listeners
        // are set and nothing connects.
        if (webSocket == null)
            return;

        webSocket.setReceiveListener(message -> {
            // The arrival time is taken before parsing, so start and end events carry when the
            // message came in rather than when it was handled.
            long time = System.currentTimeMillis();
            PartialRequestHeader header = new JsonParser().parsePartialRequest(message);
            // Messages whose header cannot be parsed are dropped.
            if (header == null)
                return;

            switch (PartialRequestHeader.RequestCode.fromInteger(header.requestCode)) {
                case Ping:
                    // A Ping is answered with a bare Pong header that carries the race Guid when a
                    // race is set.
                    String pong = buildResponseHeader(PartialRequestHeader.RequestCode.Pong);
                    if (pong != null)
                        webSocket.trySend(pong);
                    break;
                case StartWaves:
                    startWaves(message, time);
                    break;
                case StartRace:
                    startRace(message, time);
                    break;
                case EndRace:
                    // The header's firstSequence field is passed on as the unfinish state.
                    endRace(time, header.firstSequence);
                    break;
                case RequestTimingData:
                    Log.d("WSC", "Timing data from server");
                    parseTapData(message);
                    break;
                case RequestStatusData:
                    Log.d("WSC", "Status data from server");
                    parseStatusData(message);
                    break;
                // These are the request codes this class sends itself, and they are ignored when
                // received.
                case RegisterRace:
                case PostTimingData:
                case PostStatusData:
                    break;
                default:
                    Log.d("WSC", String.format("Got message:%d", header.requestCode));
                    break;
            }
        });

        webSocket.setConnectListener(() -> {
            Log.d("WSC", "Connected, send register race");
            // On every connection, reconnects included, the race is registered and
            // EVENT_TYPE_CLIENT_CONNECTED is broadcast under the BluetoothClient class name, the
            // action used for every broadcast here.
            connected = true;
            String requestString = buildResponseHeader(PartialRequestHeader.RequestCode.RegisterRace);
            if (requestString != null)
                webSocket.trySend(requestString);
            Intent intent = new Intent(BluetoothClient.class.getName());
            intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_CLIENT_CONNECTED);
            FenraroApplication.getInstance().sendBroadcast(intent);
        });

        webSocket.setDisconnectListener(statusCode -> {
            Log.d("WSC", String.format("Lost connection, code %d, stopped %b", statusCode, stopped));
            // EVENT_TYPE_CLIENT_DISCONNECTED is sent only after a real connection. Failed attempts,
            // retried every 2 seconds, do not repeat it.
            if (connected) {
                Intent intent = new Intent(BluetoothClient.class.getName());
                intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_CLIENT_DISCONNECTED);
                FenraroApplication.getInstance().sendBroadcast(intent);
            }
            // The old socket is detached and closed before any retry, because start creates a new
            // one.
            connected = false;
            closeSocket();

            // try to reconnect in 2 seconds
            if (!stopped) {
                // The retry is posted on the main looper after 2000 ms and checks stopped again,
                // so a stop during the wait cancels it.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    if (!stopped)
                        start(hostUrl, tapReceivedFunction);
                }, 2 * 1000);
            }
        });
        webSocket.connect();
    }

    public void stop(boolean stopServer) {
        Log.d("WSC", "Sopping");
        // Setting stopped first keeps a later disconnect callback or pending retry from starting a
        // new connection.
        stopped = true;
        if (webSocket != null)
            closeSocket();
    }

    private void closeSocket() {
        if (webSocket == null)
            return;
        // Listeners are cleared before close so that no callback from this socket reaches this
        // client afterwards, including the disconnect listener with its reconnect.
        webSocket.setReceiveListener(null);
        webSocket.setConnectListener(null);
        webSocket.setDisconnectListener(null);
        webSocket.close();
    }

    public Object getDevice() {
        return webSocket;
    }

    public void setRace(Race race) {
        this.race = race;
    }

    public boolean isConnected() {
        // Asks the socket itself rather than the connected field.
        return webSocket != null && webSocket.isConnected();
    }

    public boolean sendTag(int sequence, String tag, long time, int lap) {
        // Sends one tap as a PostTimingData request with Master 0; it returns false when there is
        // no socket or no race, or when building or sending throws.
        Log.d("WSC", "Send 1 tap");
        if (webSocket == null)
            return false;
        boolean result = false;
        try {
            JSONObject request = createPostTimingDataRequest(race, 0, sequence, tag, time, lap);
            if (request != null) {
                webSocket.send(request.toString());
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public boolean sendTags(ArrayList<Tap> taps) {
        // Packs all taps into one PostTimingData message; taps without a racer are skipped and
        // Count is the number actually included, so three taps with one lacking a racer give Count
        // 2.
        Log.d("WSC", String.format("Send %d taps", taps.size()));
        if (webSocket == null)
            return false;
        boolean result = false;
        try {
            JSONObject baseRequest = initResponseHeader(PartialRequestHeader.RequestCode.PostTimingData);
            JSONArray partialData = new JSONArray();
            String helper = RaceUtils.deviceName();
            for (Tap tap : taps) {
                Racer racer = tap.getRacer();
                if (racer == null)
                    continue;
                JSONObject tap1 = new JSONObject();
                tap1.put("Sequence", tap.getSequenceNumber());
                tap1.put("RaceTime", (double) tap.getTapTime());
                tap1.put("Lap", tap.getLapNumber());
                tap1.put("Helper", helper);
                // The tag key follows the race's bib mode: BibText for alphanumeric bibs,
                // BibNumber as an integer for numeric bibs, and otherwise the racer's name.
                if (race.useBibs()) {
                    if (race.isAlphaNumBibs())
                        tap1.put("BibText", racer.getTextBib());
                    else
                        tap1.put("BibNumber", racer.getIntBib());
                } else
                    tap1.put("Name", racer.getName());
                partialData.put(tap1);
            }
            baseRequest.put("PartialData", partialData);
            baseRequest.put("Count", partialData.length());
            webSocket.send(baseRequest.toString());
            result = true;

        } catch (Exception ex) {
        }

        return result;
    }

    public boolean sendStatus(String tag, int time) {
        // Sends one racer status as PostStatusData with Master 0 and the time as an int; false
        // means nothing was sent.
        Log.d("WSC", "Send racer status");
        if (webSocket == null)
            return false;
        boolean result = false;
        try {
            JSONObject request = createPostStatusDataRequest(race, 0, tag, time);
            if (request != null) {
                webSocket.send(request.toString());
                result = true;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    private void startWaves(String requestData, long time) {
        JsonParser parser = new JsonParser();
        ArrayList<String> d = parser.wavesFromJsonString(requestData);
        // A StartWaves message naming no waves broadcasts nothing; otherwise only the first time
        // adjustment, if there is one, goes along.
        if (d.size() > 0) {
            Intent intent = new Intent(BluetoothClient.class.getName());
            intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_CLIENT_STARTWAVE);
            intent.putExtra("time", time);
            intent.putStringArrayListExtra("waves", d);
            ArrayList<Long> datalist = parser.timeAdjustmentFromJsonString(requestData);
            if (datalist.size() > 0) {
                intent.putExtra("adjustment", datalist.get(0));
            }
            FenraroApplication.getInstance().sendBroadcast(intent);
        }
    }

    private void startRace(String requestData, long time) {
        // Unlike waves, a race start is always broadcast; the adjustment is added only when the
        // message carries one.
        ArrayList<Long> datalist = new JsonParser().timeAdjustmentFromJsonString(requestData);
        Intent intent = new Intent(BluetoothClient.class.getName());
        intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_CLIENT_STARTRACE);
        intent.putExtra("time", time);
        if (datalist.size() > 0)
            intent.putExtra("adjustment", datalist.get(0));
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    private void endRace(long time, int unfinishState) {
        Intent intent = new Intent(BluetoothClient.class.getName());
        intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_CLIENT_ENDRACE);
        intent.putExtra("time", time);
        intent.putExtra("unfinishstate", unfinishState);
        FenraroApplication.getInstance().sendBroadcast(intent);
    }

    private void parseTapData(String requestData) {
        JsonParser parser = new JsonParser();
        ArrayList<PartialResult> list = parser.tapListFromJsonString(race, requestData);
        for (PartialResult t : list) {
            // Server race times are relative to the race start, so the start time is added:
            // raceTime 5000 with a start of 1000000 gives 1005000.
            long time = t.raceTime + race.getStartTime();
            StringBuilder device = new StringBuilder();
            Racer racer = WebSocketServer.findRacer(race, t, device);
            // findRacer also fills device. A tap is forwarded when its racer is unknown, or when
            // the racer is still racing and the lap is not an earlier one: with current lap 3, lap
            // 1 is dropped while lap 3 or lap -1 goes through.
            if (racer == null || !(racer.finishedOrDnsDnfDsq() ||
                    (t.lap >= 0 && t.lap < racer.getCurrentLap())))
                tapReceivedFunction.tapReceived(device.toString(), racer, time, t.lap, null);
        }
    }

    private void parseStatusData(String requestData) {
        JsonParser parser = new JsonParser();
        ArrayList<PartialResult> list = parser.tapListFromJsonString(race, requestData);
        for (PartialResult t : list) {
            StringBuilder device = new StringBuilder();
            Racer racer = WebSocketServer.findRacer(race, t, device);
            // Status entries go only to known racers still racing, with a positive time; the time
            // is passed unshifted, with lap -1 and no device.
            if (racer != null && !racer.finishedOrDnsDnfDsq() && t.raceTime > 0)
                tapReceivedFunction.tapReceived(null, racer, t.raceTime, -1, null);
        }
    }

    private String buildResponseHeader(PartialRequestHeader.RequestCode requestCode) {
        JSONObject jsonObject = initResponseHeader(requestCode);
        return jsonObject.toString();
    }

    /**
     * Status and Master are 0, and Guid is added only when a race is set; a JSONException leaves
     * the object partly filled instead of failing.
     */
    private JSONObject initResponseHeader(PartialRequestHeader.RequestCode requestCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("RequestCode", requestCode.toInteger());
            jsonObject.put("Status", 0);
            jsonObject.put("Master", 0);
            if (race != null)
                jsonObject.put("Guid", race.getGuid());
        } catch (JSONException ex) {
        }
        return jsonObject;
    }

    /**
     * Builds a one-tap PostTimingData request: sequence goes into Master and tapSequence into the
     * tap's Sequence. It returns null without a race or on a JSON error, and unlike sendTags it
     * writes no Count field.
     */
    public static JSONObject createPostTimingDataRequest(Race race, int sequence, int tapSequence, String tag, long time, int lap) {
        if (race == null)
            return null;

        JSONObject request = new JSONObject();
        JSONArray partialData = new JSONArray();
        JSONObject tap = new JSONObject();
        try {
            request.put("RequestCode", PartialRequestHeader.RequestCode.PostTimingData.toInteger());
            request.put("Status", 0);
            request.put("Master", sequence);
            request.put("Guid", race.getGuid());
            tap.put("Sequence", tapSequence);
            tap.put("RaceTime", (double) time);
            tap.put("Lap", lap);
            tap.put("Helper", RaceUtils.deviceName());
            setTag(race, tap, tag);
            partialData.put(tap);
            request.put("PartialData", partialData);
            return request;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same shape as the timing request, but the single entry holds only the int RaceTime and the
     * tag, with no Sequence, Lap or Helper.
     */
    public static JSONObject createPostStatusDataRequest(Race race, int sequence, String tag, int time) {
        if (race == null)
            return null;

        JSONObject request = new JSONObject();
        JSONArray partialData = new JSONArray();
        JSONObject tap = new JSONObject();
        try {
            request.put("RequestCode", PartialRequestHeader.RequestCode.PostStatusData.toInteger());
            request.put("Status", 0);
            request.put("Master", sequence);
            request.put("Guid", race.getGuid());
            tap.put("RaceTime", time);
            setTag(race, tap, tag);
            partialData.put(tap);
            request.put("PartialData", partialData);
            return request;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The tag string is stored as is under whichever key the bib mode selects, so BibNumber here
     * is a string, unlike the integer that sendTags writes.
     */
    private static void setTag(Race race, JSONObject tap, String tag) {
        try {
            if (race.useBibs()) {
                if (race.isAlphaNumBibs())
                    tap.put("BibText", tag);
                else
                    tap.put("BibNumber", tag);
            } else
                tap.put("Name", tag);
        } catch (JSONException e) {
        }
    }

    /**
     * Tells callers that sendTags can carry several taps in one message.
     */
    @Override
    public boolean canDoBatch() {
        return true;
    }
}
