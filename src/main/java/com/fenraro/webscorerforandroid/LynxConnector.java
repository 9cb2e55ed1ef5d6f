/*
 * Connects to a Lynx timing host through an llrplib Connection and sends it time-sync and
 * split-time packets. Call setEpochTime before start so that a sync goes out once the connection
 * is up; in Internal mode start also schedules a sync every 30 seconds. sendElapsedTime forwards a
 * split for a transponder and needs start to have created the connection. Unless stop was called,
 * a lost connection stops the timer and calls start again after one second. Incoming data is read
 * and discarded.
 */
package com.fenraro.webscorerforandroid;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenraro.llrplib.Connection;
import com.fenraro.llrplib.DataBuffer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LynxConnector implements Connection.ConnectionListener {

    public enum LynxSyncType {

        /**
         * The int codes are how callers pass the sync mode to the constructor; fromInteger maps
         * them back.
         */
        External(0), Internal(1), None(2);

        private final int intValue;
        private static final Map<Integer, LynxSyncType> intToEnum = new HashMap<>();

        LynxSyncType(int value) {
            intValue = value;
        }

        static {
            for (LynxSyncType type : LynxSyncType.values()) {
                intToEnum.put(type.toInteger(), type);
            }
        }

        public int toInteger() {
            return intValue;
        }

        /**
         * Returns null for any value other than 0, 1 or 2.
         */
        public static LynxSyncType fromInteger(int value) {
            return intToEnum.get(value);
        }
    }

    private Connection connection;
    private String lynxAddress;
    private int lynxPort;
    private LynxSyncType lynxSyncType;
    private final Object syncObject;
    private Timer syncTimer;
    /**
     * Time sent in the sync on connect in External mode; a value of 0 or less means no sync is
     * sent on connect in either mode.
     */
    private long epochTime;
    /**
     * Set before disconnecting in stop, so the onDisconnected callback that follows does not
     * schedule a reconnect.
     */
    private boolean stopped;

    /**
     * First byte of every outgoing packet: 1 marks a time sync and 2 a split; the log lines show
     * them as >01 and >02.
     */
    private static final byte LynxSyncOk = 1;
    private static final byte LynxNoSync = 2;
    private static final String LynxSplitTime = "S";
    private static final String LynxInternalSync = "T";
    private static final String LynxExternalSync = "Z";

    public long getEpochTime() {
        return epochTime;
    }

    public void setEpochTime(long epochTime) {
        this.epochTime = epochTime;
    }

    /**
     * Only stores the settings; nothing connects until start.
     */
    public LynxConnector(String address, int port, int lynxSyncType) {
        lynxAddress = address;
        lynxPort = port;
        this.lynxSyncType = LynxSyncType.fromInteger(lynxSyncType);
        syncObject = new Object();
    }

    public void start() {
        Log.d("LYNX", String.format("Start Lynx connection %s:%d,%s",
                lynxAddress, lynxPort, lynxSyncType.toString()));
        // Clears the stopped flag so that a later disconnect reconnects again; reconnects also
        // come back through this method.
        stopped = false;
        connection = new Connection(lynxAddress, lynxPort, this);
        connection.connect();
        // Only Internal mode sends periodic syncs; External sends one sync with the stored epoch
        // time when it connects.
        if (lynxSyncType == LynxSyncType.Internal) {
            startTimer();
        }
    }

    public void stop() {
        Log.d("LYNX", "Stop Lynx connection");
        stopped = true;
        if (connection != null) {
            connection.disconnect();
        }
        stopTimer();
    }

    private void startTimer() {
        // The lock guards the timer field, which start, stop and onDisconnected all change; an
        // existing timer is kept rather than scheduled twice.
        synchronized (syncObject) {
            if (syncTimer == null) {
                Log.d("LYNX", "Start sync timer");
                syncTimer = new Timer();
                // The first run comes 30 seconds after scheduling and then every 30 seconds; the
                // immediate sync comes from onConnected instead.
                syncTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendTimeSync(System.currentTimeMillis(), LynxInternalSync);
                    }
                }, 30000, 30000);
            }
        }
    }

    private void stopTimer() {
        synchronized (syncObject) {
            if (syncTimer != null) {
                Log.d("LYNX", "Stop sync timer");
                syncTimer.cancel();
                syncTimer = null;
            }
        }
    }

    private void sendTimeSync(long timeMS, String tag) {
        // A sync packet is the status byte followed by UTF-8 text "tag,time\r", for example T for
        // an internal sync.
        String message = String.format("%s,%s\r", tag, Dates.toTimeStringWithMS(timeMS));
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        // The buffer length is one prefix byte plus the encoded byte count, which can exceed the
        // character count.
        DataBuffer packet = new DataBuffer(1 + bytes.length);
        packet.put(LynxSyncOk);
        packet.put(bytes);
        Log.d("LYNX", String.format(">01%s", message));
        connection.send(packet);
    }

    /**
     * Sends byte 2 followed by "S,time,transponderID\r"; for example transponder 123 gives
     * ">02S,<time>,123" in the log.
     */
    public void sendElapsedTime(long timeMS, String transponderID) {
        String message = String.format("%s,%s,%s\r",
                LynxSplitTime, Dates.toTimeStringWithMS(timeMS), transponderID);
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        DataBuffer packet = new DataBuffer(1 + bytes.length);
        packet.put(LynxNoSync);
        packet.put(bytes);
        Log.d("LYNX", String.format(">02%s", message));
        connection.send(packet);
    }

    @Override
    public void onReceiveMessage(Connection connection, Object owner, Object message) {

    }

    @Override
    public void onConnectFailed(Connection connection, Object owner, IOException e) {
        Log.d("LYNX", String.format("Connect to Lynx failed:%s", e.toString()));
    }

    @Override
    public void onConnected(Connection connection, Object owner) {
        Log.d("LYNX", "Connected to Lynx");
        if (lynxSyncType != LynxSyncType.None) {
            // With no epoch time set, nothing is sent on connect and Internal mode waits for its
            // first timer run.
            if (epochTime > 0) {
                // The send is posted to the main looper instead of running on the thread that
                // delivered the callback.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (lynxSyncType == LynxSyncType.External) {
                        sendTimeSync(epochTime, LynxExternalSync);
                    } else {
                        sendTimeSync(System.currentTimeMillis(), LynxInternalSync);
                    }
                });
            }
        }
    }

    @Override
    public void onDisconnected(Connection connection, Object owner, Exception e) {
        // A disconnect after stop is ignored; otherwise the timer is cancelled, and start creates
        // it again in Internal mode.
        if (!stopped) {
            stopTimer();
            Log.d("LYNX", String.format("Lost Lynx connection:%s", (e != null ? e.toString() : "")));
            // Reconnect after a short delay unless stopped in the meantime
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!stopped) {
                    start();
                }
            }, 1000);
        }
    }

    /**
     * Because every byte is consumed and nothing is added to messages, onReceiveMessage has
     * nothing to handle.
     */
    @Override
    public void decode(Connection connection, Object owner, DataBuffer packet, List<Object> messages) {
        // Incoming data is not used; consume it all
        packet.position(packet.limit());
    }
}
