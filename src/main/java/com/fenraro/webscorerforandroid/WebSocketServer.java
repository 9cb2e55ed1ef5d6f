/*
 * Connects to the timing web service over a WebSocket and acts as the master end of a race. Each
 * incoming message is parsed for its request code: pings get a pong, and batches of timing or
 * status data are matched to racers, forwarded to the tap callback, and acknowledged with the
 * highest partial-result id seen. start attaches the receive, connect and disconnect listeners
 * before connecting. The connect listener registers the race, and an unexpected disconnect
 * recreates the socket and calls start again after two seconds unless stop has set the stopped
 * flag. Every outgoing message (race start, end, waves, single taps and statuses) begins from the
 * same JSON header built from the current race.
 */
package com.fenraro.webscorerforandroid;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketServer implements MessageServerInterface, MessageClientInterface {

    /**
     * Replaced by a new instance on each automatic reconnect, so listeners must be attached again
     * through start; closeSocket detaches them from the old instance before closing it.
     */
    private MessageWebSocket webSocket;
    /**
     * Set by stop and cleared by start; read both by the disconnect listener and inside the
     * delayed restart, so a stop issued during the two-second wait still cancels the reconnect.
     */
    private boolean stopped;
    /**
     * Supplies the GUID and master mode for every header and the racer lookup for incoming data;
     * parseTapData, parseStatusData and sendTag dereference it without a check, so setRace must be
     * called before such data arrives or a tag is sent.
     */
    private Race race;
    /**
     * Kept from start so the delayed restart can hand the same callback to start on the new
     * socket.
     */
    private TapReceiveFunction tapReceivedFunction;

    public WebSocketServer() {
        // The socket is only created here; it connects when start is called.
        webSocket = MessageWebSocket.createWithUrl(MessageWebSocket.urlToWSUrl(FenraroApplication.webServiceUrl));
    }

    @Override
    public boolean canDoBatch() {
        return false;
    }

    @Override
    public Object getDevice() {
        return null;
    }

    @Override
    public void start(Object device, TapReceiveFunction tapReceivedFunction) {}

    @Override
    public void start(final TapReceiveFunction fn) {
        stopped = false;
        this.tapReceivedFunction = fn;
        // Each message is first read only for its header; the handler for its code then parses the
        // full body again.
        webSocket.setReceiveListener(message -> {
            long now = System.currentTimeMillis();
            PartialRequestHeader prh = new JsonParser().parsePartialRequest(message);
            // Messages that do not yield a header are dropped without reply.
            if (prh == null) {
                return;
            }
            PartialRequestHeader.RequestCode rc = PartialRequestHeader.RequestCode.fromInteger(prh.requestCode);
            switch (rc) {
                case Ping:
                    String response = buildRequestHeader(PartialRequestHeader.RequestCode.Pong);
                    if (response != null) {
                        webSocket.trySend(response);
                    }
                    break;
                case RequestTimingData:
                    int lastTapData = parseTapData(message);
                    // Only a positive id is confirmed, so a batch that yields no entries (maximum
                    // stays 0) sends no ConfirmTimingData.
                    if (lastTapData > 0) {
                        confirmTapOrStatusData(PartialRequestHeader.RequestCode.ConfirmTimingData, lastTapData);
                    }
                    break;
                case RequestStatusData:
                    int lastStatusData = parseStatusData(message);
                    if (lastStatusData > 0) {
                        confirmTapOrStatusData(PartialRequestHeader.RequestCode.ConfirmStatusData, lastStatusData);
                    }
                    break;
                // These codes are recognised but need no reply here; any other code is only
                // logged.
                case ConfirmTimingData:
                case ConfirmStatusData:
                case PostTimingData:
                case PostStatusData:
                case RegisterRace:
                    break;
                default:
                    Log.d("WSC", String.format("Got message:%d", prh.requestCode));
                    break;
            }
        });
        // Runs on every successful connect, including after an automatic restart, so RegisterRace
        // is sent again each time.
        webSocket.setConnectListener(() -> {
            Log.d("WSS", "Connected");
            String response = buildRequestHeader(PartialRequestHeader.RequestCode.RegisterRace);
            if (response != null) {
                webSocket.trySend(response);
            }
        });
        webSocket.setDisconnectListener(statusCode -> {
            // The old socket is closed with its listeners detached before any restart is
            // scheduled, so later events from it no longer reach this object.
            closeSocket();
            if (!stopped) {
                //Restart in 2 seconds
                Handler handler = new Handler(Looper.getMainLooper());
                // The handler is bound to the main looper, so the recreation and the new start run
                // on the UI thread whichever thread reported the disconnect.
                handler.postDelayed(() -> {
                    // Checked again because stop may have been called during the two-second delay.
                    if (stopped) {
                        return;
                    }
                    // A fresh socket is needed because the old one was closed; start then attaches
                    // listeners to it and connects.
                    webSocket = MessageWebSocket.createWithUrl(MessageWebSocket.urlToWSUrl(FenraroApplication.webServiceUrl));
                    start(tapReceivedFunction);
                    }, 2000);
            }
        });
        // All three listeners are attached before connecting, so the first connect and any early
        // message reach them.
        webSocket.connect();
    }

    @Override
    public void stop(boolean force) {}

    @Override
    public void sendStart(long timeAdjustment) {
        if (webSocket != null) {
            // The time adjustment is sent as a one-element JSON array rather than a plain number.
            JSONObject json = initRequestHeader(PartialRequestHeader.RequestCode.StartRace);
            JSONArray ja = new JSONArray();
            ja.put(timeAdjustment);
            try {
                json.put("TimeAdjustment", ja);
                webSocket.send(json.toString());
            }
            catch (Exception ex) {

            }
        }

    }

    @Override
    public void sendEnd(int firstSequence) {
        if (webSocket != null) {
            JSONObject json = initRequestHeader(PartialRequestHeader.RequestCode.EndRace);
            try {
                json.put("FirstSequence", firstSequence);
                webSocket.send(json.toString());
            }
            catch (Exception ex) {

            }
        }
    }

    @Override
    public void sendStartWaves(ArrayList<Wave> waves, long timeAdjustment) {
        if (webSocket == null) {
            return;
        }
        // Waves go out by name only, in list order, alongside the same one-element time adjustment
        // array that sendStart uses.
        JSONObject json = initRequestHeader(PartialRequestHeader.RequestCode.StartWaves);
        JSONArray ja = new JSONArray();
        for (Wave w : waves) {
            ja.put(w.getName());
        }
        JSONArray ja2 = new JSONArray();
        ja2.put(timeAdjustment);
        try {
            json.put("Waves", ja);
            json.put("TimeAdjustment", ja2);
            webSocket.send(json.toString());
        }
        catch (Exception ex) {

        }
    }

    @Override
    public void stop() {
        Log.d("WSC", "Sopping");
        // The flag is set before closing so that a disconnect reported meanwhile does not schedule
        // a restart.
        stopped = true;
        if (webSocket != null) {
            closeSocket();
        }
    }

    @Override
    public void setRace(Race race) {
        this.race = race;
    }

    @Override
    public boolean sendTags(ArrayList<Tap> taps) {
        return false;
    }

    @Override
    public void registerRace() {
        // Sends the same header the connect listener sends, built from whatever race is set at
        // call time.
        String response = buildRequestHeader(PartialRequestHeader.RequestCode.RegisterRace);
        if (response != null) {
            webSocket.trySend(response);
        }
    }

    @Override
    public Enumeration<String> getClients() {
        // An empty enumeration: hasMoreElements is always false.
        return new Enumeration<String>() {
            @Override
            public boolean hasMoreElements() {
                return false;
            }

            @Override
            public String nextElement() {
                return null;
            }
        };
    }

    private void closeSocket() {
        if (webSocket == null) {
            return;
        }
        // Listeners are removed first, so any callback raised while or after this socket closes
        // finds nothing to call here.
        webSocket.setReceiveListener(null);
        webSocket.setConnectListener(null);
        webSocket.setDisconnectListener(null);
        webSocket.close();
    }

    /**
     * Returns the largest prId in the batch, or 0 when it is empty, whether or not entries are
     * forwarded; the caller confirms that id.
     */
    private int parseTapData(String message) {
        int maxPRId = 0;
        JsonParser jp = new JsonParser();
        ArrayList<PartialResult> tapList = jp.tapListFromJsonString(race, message);
        for (PartialResult pt : tapList) {
            maxPRId = Math.max(pt.prId, maxPRId);
            // When the race does not accept master data, entries still count toward the confirmed
            // id but are not forwarded.
            if (race.isMasterAcceptData()) {
                long raceTime = pt.raceTime;
                // Incoming raceTime is relative to the start, so it is made absolute: start
                // 1,000,000 plus raceTime 65,000 gives 1,065,000.
                long tapTime = race.getStartTime() + raceTime;
                StringBuilder builder = new StringBuilder();
                Racer racer = findRacer(race, pt, builder);
                // A tap is forwarded when the racer is unknown (the bib or name text in builder
                // goes along) or when the racer is still racing and the tap's lap is not behind
                // the current lap; with current lap 3, lap 2 is dropped, lap 3 passes, and lap -1
                // skips the lap check.
                if (racer == null || (!racer.finishedOrDnsDnfDsq() && !(pt.lap >= 0 && pt.lap < racer.getCurrentLap()))) {
                    tapReceivedFunction.tapReceived(builder.toString(), racer, tapTime, pt.lap, pt.helper);
                }
            }
        }
        return maxPRId;
    }

    private int parseStatusData(String message) {
        int maxPRId = 0;
        JsonParser jp = new JsonParser();
        // Status batches use the same list parser as taps.
        ArrayList<PartialResult> statusList = jp.tapListFromJsonString(race, message);
        for (PartialResult pt : statusList) {
            maxPRId = Math.max(pt.prId, maxPRId);
            if (race.isMasterAcceptData()) {
                StringBuilder builder = new StringBuilder();
                Racer racer = findRacer(race, pt, builder);
                // Status entries reach only known, still-racing racers with a positive raceTime;
                // unlike taps, raceTime is passed unchanged, with lap -1 and no bib text.
                if (racer != null && !racer.finishedOrDnsDnfDsq() && pt.raceTime > 0) {
                    tapReceivedFunction.tapReceived(null, racer, pt.raceTime, -1, pt.helper);
                }
            }
        }
        return maxPRId;
    }

    /**
     * Looks the racer up by alphanumeric bib text, numeric bib, or name, depending on the race
     * settings, and appends that same key to builder so callers can report the value even when the
     * result is null, which callers treat as no match.
     */
    public static Racer findRacer(Race race, PartialResult pt, StringBuilder builder) {
        Racer racer;
        if (race.useBibs()) {
            if (race.isAlphaNumBibs()) {
                builder.append(pt.bibText);
                racer = race.findRacerByBib(pt.bibText);
            }
            else {
                builder.append(pt.bib);
                racer = race.findRacerByBib(pt.bib);
            }
        }
        else {
            builder.append(pt.name);
            racer = race.findRacerByName(pt.name);
        }
        return racer;
    }

    /**
     * Acknowledges a batch by returning its highest prId under LastPRId with the confirm code that
     * matches the request.
     */
    private void confirmTapOrStatusData(PartialRequestHeader.RequestCode requestCode, int lastPrId) {
        JSONObject json = initRequestHeader(requestCode);
        try {
            json.put("LastPRId", lastPrId);
            webSocket.send(json.toString());
        } catch (JSONException ex) {

        }
    }

    /**
     * Header-only messages such as the pong and RegisterRace use this text form.
     */
    private String buildRequestHeader(PartialRequestHeader.RequestCode requestCode) {
        JSONObject json = initRequestHeader(requestCode);
        String text = json.toString();
        return text;
    }

    /**
     * Every outgoing message starts from this header: request code, Status 0, and Master 2 in auto
     * mode or 1 otherwise; the Guid is added only when a race is set, so headers sent before
     * setRace carry Master 1 and no Guid.
     */
    private JSONObject initRequestHeader(PartialRequestHeader.RequestCode requestCode) {
        JSONObject json = new JSONObject();
        try {
            json.put("RequestCode", requestCode.toInteger());
            json.put("Status", 0);
            if (race != null) {
                json.put("Master", race.isMasterAutoMode() ? 2 : 1);
                json.put("Guid", race.getGuid());
            } else {
                json.put("Master", 1);
            }
        } catch (JSONException ex) {

        }
        return json;
    }

    @Override
    public boolean isConnected() {
        return webSocket != null && webSocket.isConnected();
    }

    @Override
    public boolean sendTag(int bib, String bibText, long time, int lap) {
        // Outside master auto mode nothing is sent, yet true is returned, so callers treat the tag
        // as handled.
        if (!race.isMasterAutoMode()) {
            return true;
        }
        try {
            JSONObject json = WebSocketClient.createPostTimingDataRequest(race, 2, bib, bibText, time, lap);
            // True only when a request was built and sent without an exception; a null request or
            // any exception yields false.
            if (json != null) {
                webSocket.send(json.toString());
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    @Override
    public boolean sendStatus(String str, int status) {
        Log.d("WSS", "Send racer status");
        if (webSocket == null) {
            return false;
        }
        try {
            // Unlike sendTag, status posts go out whatever the master mode.
            JSONObject json = WebSocketClient.createPostStatusDataRequest(race, 2, str, status);
            if (json != null) {
                webSocket.send(json.toString());
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

}
