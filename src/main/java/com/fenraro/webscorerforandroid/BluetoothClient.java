/*
 * Runs the client side of a Bluetooth timing link, exchanging newline-terminated,
 * semicolon-separated text lines through BluetoothManager. start connects and supplies a byte
 * callback that rebuilds whole lines and hands each one to processMessage. That method broadcasts
 * intents for START, END and WAVE lines, and it looks up racers in the race for timing and status
 * lines before passing them to the TapReceiveFunction. The nested handler stores the connected
 * thread and sends a TIME greeting when a connection opens, and it schedules reconnects when the
 * link drops, unless stop has been called. setRace must be called before timing or status lines
 * arrive.
 */
package com.fenraro.webscorerforandroid;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BluetoothClient implements MessageClientInterface {

    /**
     * Pattern for the local timestamp sent in the TIME greeting.
     */
    private static final String timeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    private final SimpleDateFormat grDateFormat = new SimpleDateFormat(timeFormat, Locale.US);
    private BluetoothDevice bluetoothDevice;
    private final BluetoothManager bluetoothManager;
    /**
     * Set by the handler when a connection opens and cleared after an error with arg1 of -2; every
     * outgoing write goes through it.
     */
    private BluetoothManager.ConnectedThread connectedThread;
    /**
     * Set by stop so that connection errors arriving afterwards are not treated as a lost link and
     * do not trigger a reconnect.
     */
    private boolean stopped;
    private boolean connected;
    private Race race;
    private TapReceiveFunction tapReceivedFunction;
    /**
     * Partial line carried over between received byte chunks until its newline arrives.
     */
    private String message;

    public BluetoothClient() {
        bluetoothManager = new BluetoothManager();
        // The server must advertise this same service UUID for connectTo to reach it.
        bluetoothManager.setServiceUUID("92B89439-68D7-4F98-844F-CF7559F8443F");
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public Object getDevice() {
        return bluetoothDevice;
    }

    @Override
    public void setRace(Race race) {
        this.race = race;
    }

    @Override
    public boolean canDoBatch() {
        // Batch sending is not supported, matching sendTags, which returns false.
        return false;
    }

    @Override
    public void start(Object device, TapReceiveFunction tapReceivedListener) {
        stopped = false;
        // Clearing the buffer keeps a partial line left from an earlier session from being
        // prepended to new data.
        message = "";
        this.tapReceivedFunction = tapReceivedListener;
        // Any other argument keeps the previously stored device; if there is none, start does
        // nothing beyond resetting state.
        if (device instanceof BluetoothDevice) {
            bluetoothDevice = (BluetoothDevice)device;
        }
        if (bluetoothDevice != null) {
            boolean success = bluetoothManager.connectTo(bluetoothDevice, new BluetoothClient.BluetoothManagerEventHandler(this),
                    (thread, buffer, bytes, offset, receivedTime) -> {
                try {
                    String s = new String(buffer, offset, bytes, StandardCharsets.UTF_8);
                    Log.d("BTCLI", "<" + s);
                    message += s;
                    // Example: chunks "STA" then "RT;5\nEN" leave the buffer "START;5\nEN"; the
                    // split gives "START;5", which is processed, and "EN", which is kept as the
                    // new buffer.
                    if (message.contains("\n")) {
                        String[] messages = message.split("\n");
                        for (int i = 0; i < messages.length; i++) {
                            if (i < messages.length - 1) {
                                processMessage(thread, messages[i], receivedTime);
                            } else {
                                // split drops trailing empty strings, so "A\nB\n" gives only "A"
                                // and "B"; the last piece is a complete line only when the buffer
                                // ended with a newline.
                                if (message.endsWith("\n")) {
                                    if (messages[i].length() > 0) {
                                        processMessage(thread, messages[i], receivedTime);
                                    }
                                    message = "";
                                } else {
                                    message = messages[i];
                                }
                            }
                        }
                    } else if (message.length() > 1024){
                        Log.e("BTCLI","Message length > 1024");
                        message = "";
                    }
                } catch (Exception e) {
                    // An exception while decoding or while handling any line, such as a bad number
                    // in a bib, clears the buffer and loses the partial line.
                    Log.d("BTCLI", e.toString());
                    message = "";
                }
            });
            Log.d("BTCLI", String.format("Bluetooth init status:%b", success));
        }

    }

    @Override
    public void stop(boolean notifyServer) {
        // Setting stopped and nulling the device before done() stops the handler from reconnecting
        // and makes any pending delayed reconnect skip its attempt.
        stopped = true;
        
        bluetoothDevice = null;
        // The CLOSE line is skipped when notifyServer is false, which processMessage passes when
        // the server itself sent CLOSE.
        if (connectedThread != null && notifyServer) {
            byte[] buffer = "CLOSE\n".getBytes(StandardCharsets.UTF_8);
            connectedThread.write(buffer, 0, buffer.length);
        }
        bluetoothManager.done();
        connected = false;
    }

    @Override
    public boolean sendTag(int lane, String epc, long time, int lap) {
        if (connectedThread == null || !connected) {
            return false;
        }

        // Example: lane 1, epc "E200", time 123456 and lap -1 give "#;1;E200;123456;\n"; a
        // negative lap leaves the last field empty.
        String msg = String.format("#;%d;%s;%d;%s\n", lane, epc, time, (lap >= 0 ? Integer.toString(lap) : ""));
        Log.d("BTCLI", ">" + msg);

        byte[] buffer = msg.getBytes(StandardCharsets.UTF_8);
        connectedThread.write(buffer, 0, buffer.length);
        return true;
    }

    @Override
    public boolean sendTags(ArrayList<Tap> tags) {
        return false;
    }

    @Override
    public boolean sendStatus(String epc, int lane) {
        if (connectedThread == null || !connected) {
            return false;
        }

        // Sends "STATUS;<epc>;<lane>" with a trailing newline, written only while a connected
        // thread exists.
        String msg = String.format("STATUS;%s;%d\n", epc, lane);
        Log.d("BTCLI", ">" + msg);

        byte[] buffer = msg.getBytes(StandardCharsets.UTF_8);
        connectedThread.write(buffer, 0, buffer.length);
        return true;
    }

    /**
     * Static, with an explicit client reference, so the handler does not capture an outer
     * instance; a new one is passed to every connectTo attempt.
     */
    static private class BluetoothManagerEventHandler extends Handler {
        private final BluetoothClient bluetoothClient;

        public BluetoothManagerEventHandler(BluetoothClient bluetoothClient){
            this.bluetoothClient = bluetoothClient;
        }

        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            switch (inputMessage.what) {
                case BluetoothManager.BTM_MSG_CONNECTED:
                    // connection created
                    Log.d("BTCLI", "Connected to server");
                    // The message object carries the connected thread; it is stored before the
                    // greeting so the write has a target.
                    bluetoothClient.connectedThread = (BluetoothManager.ConnectedThread)inputMessage.obj;
                    bluetoothClient.setConnected(true);
                    // The greeting reads "TIME;1.0;<timestamp>;<device name>".
                    byte[] buffer = ("TIME;1.0;" + bluetoothClient.grDateFormat.format(new Date()) + ";" + RaceUtils.deviceName() + "\n").getBytes(StandardCharsets.UTF_8);
                    bluetoothClient.connectedThread.write(buffer, 0, buffer.length);
                    // Every broadcast from this class uses the class name as its action, and the
                    // eventtype extra tells receivers which kind of event it is.
                    Intent intent = new Intent(BluetoothClient.class.getName());
                    intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_CLIENT_CONNECTED);
                    FenraroApplication.getInstance().sendBroadcast(intent);
                    break;
                case BluetoothManager.BTM_MSG_ERROR:
                    // connection lost
                    bluetoothClient.setConnected(false);

                    if (!bluetoothClient.stopped) {
                        Log.d("BTCLI", String.format("Connection lost, arg1=%d", inputMessage.arg1));
                        // Only an error with arg1 of -2 tears down the manager, drops the thread
                        // and broadcasts a disconnect; other errors go straight to the reconnect
                        // below.
                        if (inputMessage.arg1 == -2) {
                            bluetoothClient.bluetoothManager.done();
                            bluetoothClient.connectedThread = null;
                            intent = new Intent(BluetoothClient.class.getName());
                            intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_CLIENT_DISCONNECTED);
                            FenraroApplication.getInstance().sendBroadcast(intent);
                        }
                        if (bluetoothClient.bluetoothDevice != null) {
                            // The first reconnect runs after 2 seconds; if connectTo returns
                            // false, retryConnect keeps trying every 3 seconds until one succeeds
                            // or the device is cleared.
                            new android.os.Handler().postDelayed(() -> {
                                if (bluetoothClient.bluetoothDevice != null && !bluetoothClient.bluetoothManager.connectTo(bluetoothClient.bluetoothDevice, new BluetoothClient.BluetoothManagerEventHandler(bluetoothClient))) {
                                    retryConnect();
                                }
                            }, 2000);
                        }
                    }
                    break;
            }
        }

        private void retryConnect() {
            Log.d("BTCLI", "connectTo() failed, retry after 3s");
            new android.os.Handler().postDelayed(() -> {
                if (bluetoothClient.bluetoothDevice != null && !bluetoothClient.bluetoothManager.connectTo(bluetoothClient.bluetoothDevice, new BluetoothClient.BluetoothManagerEventHandler(bluetoothClient))) {
                    retryConnect();
                }
            }, 3000);
        }
    }

    private void processMessage(BluetoothManager.ConnectedThread thread, String message, long receivedTime) {
        // A TIME line from the server is only logged: field 1 is the version and field 3 the
        // server name.
        if (message.startsWith("TIME")) {
            String[] parts  = message.split(";");
            if (parts.length >= 2) {
                Log.d("BTCLI", String.format("Server version:%s", parts[1]));
                if (parts.length >= 4) {
                    Log.d("BTCLI", String.format("Server:%s", parts[3]));
                }
            }
        } else if (message.startsWith("START") || message.startsWith("END")) {
            int eventType;
            if (message.startsWith("START")) {
                // START broadcasts event type 3007 with an optional long adjustment; END
                // broadcasts 3009 with an optional int unfinishstate.
                eventType = 3007;
            } else {
                eventType = 3009;
            }
            Intent intent = new Intent(BluetoothClient.class.getName());
            intent.putExtra("eventtype", eventType);
            intent.putExtra("time", receivedTime);
            String[] parts = message.split(";");
            // A missing or malformed second field leaves that extra out, but the broadcast is
            // still sent with the arrival time.
            if (parts.length > 1) {
                try {
                    if (eventType == 3007) {
                        intent.putExtra("adjustment", Long.parseLong(parts[1]));
                    }  else {
                        intent.putExtra("unfinishstate", Integer.parseInt(parts[1]));
                    }
                } catch (Exception ex) {
                    // ignore malformed value
                }
            }
            FenraroApplication.getInstance().sendBroadcast(intent);
        } else if (message.startsWith("WAVE")) {
            startWaves(message, receivedTime);
        }  else if (message.startsWith("CLOSE")) {
            Log.d("BTCLI", "Connection closed by server");
            setConnected(false);
            // Calls stop with false so that no CLOSE is echoed back to the server.
            this.stop(false);
        } else if (message.startsWith("STATUS")) {
            Log.d("BTCLI", "Status data from master");
            processStatusData(message);
        } else if (message.startsWith("#")) {
            Log.d("BTCLI", "Timing data from master");
            processTimingData(message, receivedTime);
        }
    }

    private void startWaves(String message, long receivedTime) {
        // WAVE;<wave name>;<adjustment>;<wave name>;<adjustment>...
        String[] parts = message.split(";");
        // Example: "WAVE;A;10;B;20" adds waves A and B, and adjustment ends as 20, because each
        // parsed pair overwrites the previous value.
        if (parts.length > 1) {
            ArrayList<String> waves = new ArrayList<>(parts.length - 1);
            long adjustment = 0;
            // Fields are read in name/adjustment pairs, so a trailing name with no adjustment is
            // ignored; "WAVE;A" yields no waves and no broadcast.
            for (int i = 1; i < parts.length - 1; i += 2) {
                if (parts[i].length() > 0) {
                    waves.add(parts[i]);
                }
                try {
                    adjustment = Long.parseLong(parts[i + 1]);
                } catch (Exception ex) {
                    // ignore malformed value
                }
            }
            if (waves.size() > 0) {
                Intent intent = new Intent(BluetoothClient.class.getName());
                intent.putExtra("eventtype", RaceEvent.EVENT_TYPE_CLIENT_STARTWAVE);
                intent.putExtra("time", receivedTime);
                intent.putExtra("adjustment", adjustment);
                intent.putStringArrayListExtra("waves", waves);
                FenraroApplication.getInstance().sendBroadcast(intent);
            }
        }
    }

    private void processTimingData(String msg, long receivedTime) {
        long eventTime;
        int lane;

        // #;...;<bib or name>;<time offset>;<lap (optional)>
        String[] parts  = msg.split(";");
        // Lines need a race and at least four fields: marker, an unused field, bib or name, and
        // time offset.
        if (race == null || parts.length < 4) {
            return;
        }

        // The time field is an offset from the race start; an empty field uses the arrival time
        // instead.
        if (parts[3].length() > 0) {
            // we have time
            eventTime = parseTime(parts[3]);
        } else {
            eventTime = receivedTime;
        }

        Racer racer;
        // Numeric bibs go through Integer.parseInt, so a non-numeric bib in a numeric-bib race
        // throws, and the byte callback's catch handles it.
        if (race.useBibs()) {
            racer = race.findRacerByBib(race.isAlphaNumBibs() ? parts[2] : Integer.parseInt(parts[2]));
        } else {
            racer = race.findRacerByName(parts[2]);
        }
        // Example: "#;1;42;1500;2" looks up bib 42 and times it at start plus 1500; the fifth
        // field, held in lane, is 2, so the line is dropped if the racer has finished or is
        // already on lap 3.
        if (racer != null && parts.length >= 5 && parts[4].length() > 0) {
            lane = Integer.parseInt(parts[4]);
            if (racer.finishedOrDnsDnfDsq() || (lane >= 0 && lane < racer.getCurrentLap())) {
                // don't duplicate finishes or taps for previous laps
                return;
            }
        } else {
            lane = -1;
        }
        // The raw bib or name is passed even when racer is null, so the receiver can still handle
        // an unknown entry; -1 means no lap was given.
        tapReceivedFunction.tapReceived(parts[2], racer, eventTime, lane, null);
    }

    private void processStatusData(String msg) {
        int status;

        String[] parts  = msg.split(";");
        if (parts.length < 3) {
            return;
        }

        Racer racer;
        if (race.useBibs()) {
            racer = race.findRacerByBib(race.isAlphaNumBibs() ? parts[1] : Integer.parseInt(parts[1]));
        } else {
            racer = race.findRacerByName(parts[1]);
        }
        if (racer != null && !racer.finishedOrDnsDnfDsq()) {
            status = Integer.parseInt(parts[2]);
            // The status code travels in the time argument, with a null name and a lap of -1.
            tapReceivedFunction.tapReceived(null, racer, status, -1, null);
        }
    }

    /**
     * Example: with a race start of 1000, "250" gives 1250; a non-numeric offset falls back to the
     * race start itself.
     */
    private long parseTime(final String timeString) {
        try {
            long delta = Long.parseLong(timeString);
            return race.getStartTime() + delta;
        } catch (NumberFormatException ex) {
            return race.getStartTime();
        }
    }
}
