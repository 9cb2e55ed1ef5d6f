/*
 * Keeps a TCP session with a timing decoder: connect, request the decoder time, turn passing
 * records into listener tag events, and reconnect when the link drops. Incoming bytes are cut into
 * frames between start and end markers and unescaped in decode, then dispatched by record type in
 * onReceiveMessage. Outgoing records get a CRC and are escaped before sending. The state goes
 * Disconnected on run, Connected on connect, and Active once the time reply sets the clock offset.
 * A watchdog restarted after each received record pings during silence and drops the link after
 * three quiet periods.
 */
package com.fenraro.mylapslib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenraro.llrplib.Connection;
import com.fenraro.llrplib.DataBuffer;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyLapsEndPoint implements Connection.ConnectionListener {
    public static final int MYLAPS_PORT = 5403;
    /**
     * Milliseconds: the first watchdog tick comes 30 s after the last received record, then one
     * every 30 s.
     */
    private static final int KEEP_ALIVE_PERIOD = 30000;
    private String hostAddress;
    private int hostPort;
    private EndpointState state = EndpointState.Stopped;
    private Connection connection;
    /**
     * Guards the watchdog field, which the timer's own thread also cancels.
     */
    private final Object syncObject = new Object();
    /**
     * Added to a reader time in milliseconds to give local time; 0 until the first time reply.
     */
    private long timeDelta = 0;  // Delta UTC time and device time
    private MyLapsListener listener;
    private Timer watchDog;
    private int watchDogCounter;

    private final CRC crc = new CRC();
    private Object context;
    private long localTime;

    public MyLapsEndPoint() {
    }

    public EndpointState getState() {
        return state;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public MyLapsListener getListener() {
        return listener;
    }

    public void setListener(MyLapsListener listener) {
        this.listener = listener;
    }

    public boolean isConnectionActive() {
        return (connection != null && connection.isRunning());
    }

    /**
     * Example: with timeDelta 600500, a reader time of 400000 becomes 1000500.
     */
    public long readerTimeToLocalTime (long readerTime) {
        return readerTime + timeDelta;
    }


    public void run(String hostAddress, int hostPort, Object context) {
        this.hostAddress = hostAddress;
        if (hostPort == 0)
            hostPort = MYLAPS_PORT;
        this.hostPort = hostPort;
        this.context = context;

        Log.d("MLENDP", String.format("Mylaps endpoint run %s:%d", hostAddress, hostPort));
        // The state stays Disconnected until onConnected. A fresh connection is made on every
        // call, reconnects included.
        state = EndpointState.Disconnected;
        connection = new Connection(this.hostAddress, this.hostPort, this);
        connection.connect();
        if (listener != null)
            listener.statusChanged(this, state);
    }

    public void stop() {
        Log.d("MLENDP","Mylaps stop");
        // Stopped is set before disconnecting so that onDisconnected sees it and schedules no
        // reconnect.
        state = EndpointState.Stopped;
        if (connection != null)
            connection.disconnect();

        if (listener != null)
            listener.statusChanged(this, state);
    }


    private void cancelWatchDog() {
        synchronized (syncObject) {
            if (watchDog != null) {
                Log.d("MLENDP","Cancel watch dog");
                watchDog.cancel();
                watchDog = null;
            }
        }
    }

    private void startWatchDog() {
        synchronized (syncObject) {
            watchDogCounter = 0;
            watchDog = new Timer();
            watchDog.schedule(new TimerTask() {
                @Override
                public void run() {
                    watchDogCounter++;
                    // With no traffic, the first two ticks send a PING and the third, 90 s after
                    // the last record, closes the link; onDisconnected then retries unless
                    // stopped.
                    if (watchDogCounter >= 3) {
                        connection.disconnect();
                        cancelWatchDog();
                    } else {
                        ping();
                    }
                }
            }, KEEP_ALIVE_PERIOD, KEEP_ALIVE_PERIOD);
        }
    }

    @Override
    public void onConnectFailed(Connection connection, Object context, IOException exception) {
        Log.d("MLENDP",  String.format("Connect failed:%s", exception.toString()));
    }

    @Override
    public void onConnected(Connection connection, Object context) {
        Log.d("MLENDP","Connected to " + hostAddress);
        state = EndpointState.Connected;
        // Passings are not forwarded until the reply to this request moves the state to Active.
        getTime();
        if (listener != null)
            listener.statusChanged(this, state);
    }

    @Override
    public void onDisconnected(Connection connection, Object context, Exception exception) {
        cancelWatchDog();
        if (state != EndpointState.Stopped) {
            Log.d("MLENDP", "Connection lost, retry in 2s");
            state = EndpointState.Disconnected;
            // The retry runs on the main looper after 2 s and rechecks the state, so a stop within
            // that delay cancels it; it passes a null context, replacing the stored one.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (state != EndpointState.Stopped)
                    run(hostAddress, hostPort, null);
            }, 2000);
            if (listener != null)
                listener.statusChanged(this, state);
        }
    }

    @Override
    public void decode(Connection endpoint, Object context, DataBuffer buffer, List<Object> frames) {
        if (buffer.limit() < 10)  // Header is 10 bytes
            return;
        buffer.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        int pos = buffer.position();
        if (buffer.get(pos) == P3Header.SOR) {
            // A frame runs from SOR to the first EOR inclusive: SOR at 0 and EOR at 24 give 25
            // bytes, and the read moves the position past them. Without an EOR nothing is taken.
            int endOfFrame = buffer.find(P3Header.EOR, pos, buffer.limit());
            if (endOfFrame > 0) {
                byte[] frameBytes = new byte[endOfFrame - pos + 1];
                buffer.get(frameBytes);
                frames.add(unescape(new DataBuffer(frameBytes)));
            }
        } else {
            Log.d("MLENDP", "Data does not start with SOR, ignore");
            // Bytes that do not begin with SOR are dropped by moving the position to the limit.
            buffer.position(buffer.limit());
        }
    }

    @Override
    public void onReceiveMessage(Connection connection, Object context, Object message) {
        DataBuffer buffer = (DataBuffer)message;
        buffer.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        // The watchdog is stopped here and restarted at the end, so any received record, a PING
        // reply included, resets the silence count.
        cancelWatchDog();
        short type = P3Header.peekRecordType(buffer);
        switch (type) {
            case P3Header.PASSING:
                if (state == EndpointState.Active) {
                    PassingRecord passingRecord = new PassingRecord(buffer);
                    if (listener != null) {
                        for (PassingRecord.TagData tagData : passingRecord.getTags()) {
                            Log.d("MLENDP", String.format("<PASSING %s, Flags %x", tagData.hexTag, tagData.tagFlags));
                            tagData.readerAddress = hostAddress;
                            listener.tagDetected(this, tagData);
                        }
                    }
                } else if (state == EndpointState.Connected) {
                    Log.d("MLENDP", "Passing received before GETTIME response");
                }
                break;

            case P3Header.STATUS:
                StatusRecord statusRecord = new StatusRecord(buffer);
                Log.d("MLENDP", String.format("<STATUS noise %d, temp %d, gps %d, satellites %d", statusRecord.noise,
                        statusRecord.temperature, statusRecord.gps, statusRecord.satellites));
                break;
            case P3Header.GET_TIME:
                GetTimeRecord getTimeRecord = new GetTimeRecord(buffer);
                // Microseconds divided by 1000 give milliseconds. Example: a receive time of
                // 1000500 and a decoder time of 400000000 give a delta of 600500.
                timeDelta = connection.getReceiveTime() - (getTimeRecord.time / 1000);
                state = EndpointState.Active;
                if (listener != null) {
                    listener.statusChanged(this, state);
                }
                Log.d("MLENDP", String.format("<GETTIME delta %d", timeDelta));
                break;
            case P3Header.PING:
                Log.d("MLENDP", "<PING");
                break;
            case P3Header.ERROR:
                // ERROR reply
                ErrorRecord errorRecord = new ErrorRecord(buffer);
                Log.d("MLENDP", String.format("<ERROR:%d - %s", errorRecord.code, errorRecord.message));

                break;
        }


        if (this.state != EndpointState.Stopped)
            startWatchDog();
    }

    private void ping() {
        Log.d("MLENDP", ">PING");
        PingRecord pingRecord = new PingRecord();

        DataBuffer buffer = new DataBuffer(256);
        buffer.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        pingRecord.serialize(buffer);
        // The CRC is inserted after serialize sets the limit to the record end, and escaping comes
        // afterwards, so the CRC covers the unescaped bytes.
        crc.insertCRC(buffer);
        sendMessage (buffer);
    }

    private void getTime() {
        Log.d("MLENDP", ">GETTIME");
        GetTimeRecord getTimeRecord = new GetTimeRecord();

        DataBuffer buffer = new DataBuffer(256);
        buffer.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        getTimeRecord.serialize(buffer);
        crc.insertCRC(buffer);
        sendMessage (buffer);
    }

    private void sendMessage(DataBuffer message) {
        if (connection != null)
            connection.send(escape(message));
    }

    private DataBuffer escape(DataBuffer buffer) {
        int limit = buffer.limit();
        // The search skips the leading SOR and the trailing EOR, which must stay literal. The
        // record starts at 0; serialize leaves the position at its end.
        int start = 1;
        int end = limit - 1;
        int found = buffer.findAny(P3Header.SOREORESC, start, end);
        if (found < 0)
            return buffer;

        int pos = 0;
        byte[] bytes = buffer.array();

        DataBuffer escBuffer = new DataBuffer(buffer.limit() + 10);
        escBuffer.setByteOrder(ByteOrder.LITTLE_ENDIAN);

        while (found >= 0 && pos < end) {
            // Write up to but not including the special byte
            escBuffer.put(bytes, pos, found - pos);

            escBuffer.put(P3Header.ESC);
            // Each SOR, EOR or ESC inside the record becomes ESC followed by the byte plus 0x20;
            // for example, 0x8E becomes 0x8D 0xAE.
            escBuffer.put((byte)(bytes[found] + (byte)0x20));

            pos = found + 1;

            if (pos < end) {
                found = buffer.findAny(P3Header.SOREORESC, pos, end);
            }
        }

        // The remainder, closing EOR included, is copied literally.
        if (pos < limit)
            escBuffer.put(bytes, pos, limit - pos);

        // Connection.send writes up to the position, as for the unescaped buffer.
        escBuffer.limit(escBuffer.position());
        return escBuffer;
    }

    private com.fenraro.llrplib.DataBuffer unescape(com.fenraro.llrplib.DataBuffer buffer) {
        int limit = buffer.limit();
        // The search starts after the leading SOR and stops before the final EOR, which are left
        // as they are.
        int start = buffer.position() + 1;
        int end = limit - 1;
        int found = buffer.find(P3Header.ESC, start, end);

        if (found < 0)
            return buffer;

        int pos = 0;

        byte[] bytes = buffer.array();

        DataBuffer escBuffer = new DataBuffer(buffer.limit());
        escBuffer.setByteOrder(ByteOrder.LITTLE_ENDIAN);

        while (found >= 0) {
            // Write up to but not including ESC
            escBuffer.put(bytes, pos, found - pos);
            // Reverses escape: the byte after ESC, minus 0x20, is the original, so 0x8D 0xAF
            // becomes 0x8F, and both bytes are consumed.
            escBuffer.put((byte) (bytes[found + 1] - 0x20));
            pos = found + 2;

            if (pos < end)
                found = buffer.find(P3Header.ESC, pos, end);
            else
                found = -1;
        }
        if (pos < limit)
            escBuffer.put(bytes, pos, limit - pos);

        escBuffer.limit(escBuffer.position());
        // Position 0 and a limit at the content end let the record parsers read the frame from its
        // SOR.
        escBuffer.position(0);

        return escBuffer;
    }

    public enum EndpointState {
        Stopped,
        Disconnected,
        Connected,
        Active,
        ;
    }

    /**
     * statusChanged follows each state change made by run, stop, connect, a lost link and the time
     * reply. tagDetected fires once per tag in a passing while Active, with readerAddress set to
     * the host.
     */
    public interface MyLapsListener {
        void statusChanged(MyLapsEndPoint mylapsEndPoint, EndpointState state);
        void tagDetected(MyLapsEndPoint mylapsEndPoint, PassingRecord.TagData tagData);
    }
}
