/*
 * Keeps a connection to a reader at host and port that speaks a semicolon-terminated text
 * protocol, and reports state changes and detected tags to a FeibotListener. run opens the
 * Connection, and decode cuts the incoming bytes into ASCII messages at each ';'. onReceiveMessage
 * takes the first message's leading four characters as the id that prefixes every command, sends
 * the date and time, and switches from Connected to Active on a later @machineTime while recording
 * the offset between the reader's clock and the local clock. A watchdog timer is restarted after
 * each message; it pings while the link is silent and disconnects after three periods.
 * onDisconnected then schedules run again unless stop was called.
 */
package com.fenraro.feibotlib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenraro.llrplib.Connection;
import com.fenraro.llrplib.DataBuffer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FeibotEndPoint implements Connection.ConnectionListener
{
    public enum EndpointState
    {
        Stopped,
        Disconnected,
        Connected,
        Active
    }

    public interface FeibotListener
    {
        void statusChanged(FeibotEndPoint sender, FeibotEndPoint.EndpointState newState);
        void tagDetected(FeibotEndPoint sender, FeibotEndPoint.TagData tagData);
    }

    public static class TagData
    {
        public String readerAddress;
        public String hexTag;
        public long timeStamp;
        public long detectTime;
        public int batteryLevel;

        public TagData(String hexTag, long time, long timeStamp, int batteryLevel)
        {
            this.hexTag = hexTag;
            this.detectTime = time;
            this.timeStamp = timeStamp;
            this.batteryLevel = batteryLevel;
        }
    }

    /**
     * Used by run when it is given port 0.
     */
    public static final int FEIBOT_PORT = 3333;
    /**
     * Watchdog period in milliseconds: the first tick comes 2000 ms after the last message and the
     * rest follow every 2000 ms, so the third tick, about 6000 ms after the last message,
     * disconnects.
     */
    private static final int KEEP_ALIVE_PERIOD = 2000;
    /**
     * Full reader timestamp pattern; parseTime puts today's yyyy-MM-dd in front of values that
     * start with "_", so "_12:30:05.250" gets a date prefix.
     */
    private static final String timeFormat = "yyyy-MM-dd_HH:mm:ss.SSS";

    private FeibotListener listener;
    private EndpointState state = EndpointState.Stopped;
    private long timeDelta = 0;
    private String hostAddress;
    private int hostPort;
    /**
     * First four characters of the first message in a session, sent in front of every command; an
     * empty value means the next message sets it and starts the handshake.
     */
    private String fid = "";
    private int batteryLevel = 100;
    private Timer watchDog;
    private int watchDogCounter;
    private Connection connection;
    /**
     * Command sequence number, sent as four digits and wrapping from 999 to 0.
     */
    private int sequence;
    private boolean timeSet;
    /**
     * Guards watchDog between the timer thread and the connection callbacks.
     */
    private final Object syncObject = new Object();

    private final SimpleDateFormat feibotDateFormat =
            new SimpleDateFormat(timeFormat, Locale.US);

    public FeibotListener getListener()
    {
        return listener;
    }

    public void setListener(FeibotListener listener)
    {
        this.listener = listener;
    }

    public EndpointState getState()
    {
        return state;
    }

    public String getHostAddress()
    {
        return hostAddress;
    }

    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    public boolean isConnectionActive()
    {
        return connection != null && connection.isRunning();
    }

    /**
     * For example, reader time 9700 with a delta of 300 gives local time 10000.
     */
    public long readerTimeToLocalTime(long readerTime)
    {
        return readerTime + timeDelta;
    }

    /**
     * Resets all per-session state, so the handshake runs again after each reconnect; onConnected
     * later moves the state to Connected.
     */
    public void run(String host, int port)
    {
        hostAddress = host;
        if (port == 0)
            port = FEIBOT_PORT;
        hostPort = port;
        Log.d("FBENDP", String.format("Feibot endpoint run %s:%d", host, port));

        sequence = 0;
        fid = "";
        timeSet = false;
        state = EndpointState.Disconnected;
        connection = new Connection(hostAddress, hostPort, this);
        connection.connect();
        if (listener != null)
            listener.statusChanged(this, state);
    }

    public void stop()
    {
        Log.d("FBENDP", "Feibot endpoint stop");
        // Stopped is set before disconnecting, so onDisconnected, when the disconnect triggers it,
        // schedules no reconnect.
        state = EndpointState.Stopped;
        if (connection != null)
            connection.disconnect();
        if (listener != null)
            listener.statusChanged(this, state);
    }

    private void cancelWatchDog()
    {
        synchronized (syncObject)
        {
            if (watchDog != null)
            {
                Log.d("MLENDP", "Cancel watch dog");

                watchDog.cancel();
                watchDog = null;
            }
        }
    }

    /**
     * Expects no timer to be running: onReceiveMessage cancels the timer on entry before it
     * restarts here.
     */
    private void startWatchDog()
    {
        synchronized (syncObject)
        {
            watchDogCounter = 0;
            watchDog = new Timer();
            watchDog.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The counter resets only when a new timer starts, which happens after a
                    // message; ticks 1 and 2 send a setDate ping, and tick 3 drops the connection.
                    watchDogCounter++;
                    Log.d("FBENDP", String.format("Whatchdog expired:%d", watchDogCounter));
                    if (watchDogCounter >= 3)
                    {
                        connection.disconnect();
                        cancelWatchDog();
                    }
                    else
                        ping();
                }
            }, KEEP_ALIVE_PERIOD, KEEP_ALIVE_PERIOD);
        }
    }

    @Override
    public void onConnectFailed(Connection connection, Object userData, IOException error)
    {
        // Only logs; no state changes and no retry is scheduled here.
        Log.d("FBENDP", String.format("Connect failed:%s", error.toString()));
    }

    @Override
    public void onConnected(Connection connection, Object userData)
    {
        Log.d("FBENDP", "Connected to " + hostAddress);
        state = EndpointState.Connected;
        if (listener != null)
            listener.statusChanged(this, state);
    }

    @Override
    public void onDisconnected(Connection connection, Object userData, Exception error)
    {
        // Stops pings on a link that is already gone.
        cancelWatchDog();

        if (state != EndpointState.Stopped)
        {
            Log.d("FBENDP", "Connection lost, retry in 2s");
            state = EndpointState.Disconnected;
            // Cleared so that the first message after reconnecting sets the id and runs the
            // handshake again.
            fid = "";
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                // Checked again because stop may be called during the 2000 ms delay.
                if (state != EndpointState.Stopped)
                    run(hostAddress, hostPort);
            },2000);
            if (listener != null)
                listener.statusChanged(this, state);
        }
    }

    @Override
    public void decode(Connection connection, Object userData, DataBuffer buffer, List<Object> messages)
    {
        try
        {
            // Takes at most one message per call: when a ';' is found, the bytes from the current
            // position up to it become one US-ASCII string, and then the ';' is consumed; a
            // negative result reads nothing.
            int start = buffer.position();
            int end = buffer.find((byte)';', start, buffer.limit());
            if (end > 0)
            {
                byte[] msgBuffer = new byte[end - start];
                buffer.get(msgBuffer);
                String msg = new String(msgBuffer, StandardCharsets.US_ASCII);
                messages.add(msg);
            }
            if (end >= 0)
                buffer.get();
        }
        catch (Exception ex)
        {
            Log.d("FBENDP", String.format("Decode error:%s", ex.getMessage()));
            // Drops the rest of the buffer, so the same bad bytes are not decoded again.
            buffer.position(buffer.limit());
        }
    }

    @Override
    public void onReceiveMessage(Connection connection, Object userData, Object message)
    {
        // Any message counts as a sign of life; the watchdog restarts at the end of this method.
        cancelWatchDog();

        String msg = (String)message;
        // A session's first message of at least four characters sets the id; while Connected it
        // also sends setDate and setTime. If that message is itself @machineTime, it is skipped
        // because it predates the time just sent, and the next one completes the handshake.
        if (fid.isEmpty() && msg.length() >= 4)
        {
            fid = msg.substring(0, 4);
            Log.d("FBENDP", String.format("<%s", msg));
            Log.d("FBENDP", String.format("Feibot ID:%s", fid));

            if (state == EndpointState.Connected)
            {
                setTime(false);
                timeSet = true;    //Wait for next @machineTime before signaling connection ready

                if (msg.contains("@machineTime"))
                {
                    startWatchDog();
                    Log.d("FBENDP", "Wait for next @machineTime");
                    return;
                }
            }
        }
        if (msg.contains("@machineTime"))
        {
            if (state == EndpointState.Connected && timeSet)
            {
                Log.d("FBENDP", String.format("<%s", msg));

                String[] params = msg.split("@");
                if (params.length >= 4)
                {
                    // The fourth '@' field gets a "_" prefix so that today's date is added; for
                    // example, a message received at 10000 with reader time 9700 gives a delta of
                    // 300. A result of 0 keeps the old delta.
                    long readerTime = parseTime("_" + params[3]);
                    if (readerTime > 0)
                        timeDelta = connection.getReceiveTime() - readerTime;
                    Log.d("FBENDP", String.format("Time delta %d", timeDelta));
                }
                // Active
                state = EndpointState.Active;
                if (listener != null)
                    listener.statusChanged(this, state);
            }
        }
        else if (msg.contains("@machineDate"))
        {
        }
        else if (msg.contains("@epc"))
        {
            Log.d("FBENDP", String.format("<%s", msg));
            // Tags that arrive before Active are logged but not reported.
            if (state == EndpointState.Active)
            {
                String[] params = msg.split("@");
                if (params.length >= 4)
                {
                    TagData tagData = parseTagData(params[3], connection.getReceiveTime());
                    if (tagData != null && listener != null)
                        listener.tagDetected(this, tagData);
                }
            }
        }
        else if (msg.contains("@activeSystemState"))
        {
        }
        else if (msg.contains("@machineState"))
        {
            // The first comma item of the fourth field is read as key=value, and its value is the
            // battery level; a value that is not a number becomes -1 and is ignored, and only
            // changed values are stored.
            String[] params = msg.split("@");
            if (params.length >= 4)
            {
                params = params[3].split(",");
                if (params.length >= 1)
                {
                    String[] kv = params[0].split("=");
                    if (kv.length >= 2)
                    {
                        int value;
                        try
                        {
                            value = Integer.parseInt(kv[1]);
                        }
                        catch (Exception ex)
                        {
                            value = -1;
                        }
                        if (value >= 0 && value != batteryLevel)
                        {
                            Log.d("FBENDP", String.format("<%s", msg));
                            Log.d("FBENDP", String.format("Battery level:%d", value));

                            batteryLevel = value;
                        }
                    }
                }
            }
        }
        else if (msg.contains("@heartBeat"))
        {
        }

        // Restarts the keep-alive timer for the next silent period.
        if (state != EndpointState.Stopped)
            startWatchDog();
    }

    private void ping()
    {
        // A keep-alive sends setDate only, which costs one sequence number.
        setTime(true);
    }

    /**
     * Both commands use the same instant, and each takes its own sequence number; for example,
     * sequence 999 sends setDate 0999 and then setTime 0000.
     */
    private void setTime(boolean setTimeOnly)
    {
        long now = System.currentTimeMillis();
        sendMessage(String.format(Locale.US, "%s@setDate@%04d@%s;", fid, sequence, toStringDate(now)));
        sequence = (sequence + 1) % 1000;

        if (!setTimeOnly)
        {
            sendMessage(String.format(Locale.US, "%s@setTime@%04d@%s;", fid, sequence, toStringTime(now)));
            sequence = (sequence + 1) % 1000;
        }
    }

    private void enableLoop(int id)
    {
        sendMessage(String.format(Locale.US, "%s@loopEnable@%04d@%d;", fid, sequence, id));
        sequence = (sequence + 1) % 1000;
    }

    private void disableLoop(int id)
    {
        sendMessage(String.format(Locale.US, "%s@loopDisable@%04d@%d;", fid, sequence, id));
        sequence = (sequence + 1) % 1000;
    }

    private void setPowerLevel(int power)
    {
        sendMessage(String.format(Locale.US, "%s@setActivePower@%04d@%d;", fid, sequence, power));
        sequence = (sequence + 1) % 1000;
    }

    /**
     * Returns false without a connection, and otherwise returns the result of Connection.send;
     * callers already end the message with ';'.
     */
    private boolean sendMessage(String message)
    {
        if (connection == null)
            return false;

        Log.d("FBENDP", String.format(">%s", message));

        byte[] bodyBytes = message.getBytes(StandardCharsets.UTF_8);
        DataBuffer buffer = new DataBuffer(bodyBytes.length+1);
        buffer.put(bodyBytes);
        return connection.send(buffer);
    }

    /**
     * Comma tokens: 0 is the detect time and 1 is the tag. The optional token 2 loses its last
     * character and is scaled by 100, so 0.87 plus one trailing character gives 87, and 0 if it
     * does not parse. It returns null when there are fewer than two tokens or the time does not
     * parse.
     */
    private TagData parseTagData(String tagData, long receiveTime)
    {
        String[] tagTokens = tagData.split(",");
        if (tagTokens.length < 2)
            return null;
        long detectTime = parseTime(tagTokens[0]);
        if (detectTime <= 0)
            return null;
        int batteryLevel = 0;
        if (tagTokens.length >= 3 && tagTokens[2].length() > 1)
        {
            double readerBattery;
            try
            {
                String readerBatteryToken = tagTokens[2];
                readerBattery = Double.parseDouble(readerBatteryToken.substring(0, readerBatteryToken.length() - 1));
            }
            catch (Exception ex)
            {
                readerBattery = 0;
            }
            batteryLevel = (int)(readerBattery*100.0);
        }
        return new TagData(tagTokens[1], detectTime, receiveTime, batteryLevel);
    }

    /**
     * Returns the epoch milliseconds, or 0 on a parse failure, which callers treat as invalid;
     * without a leading "_" the input must carry its own date.
     */
    private long parseTime(String readerTime)
    {
        if (readerTime.startsWith("_"))
        {
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String date = dateFormat.format(new Date());
            readerTime = date + readerTime;
        }
        try
        {
            Date readerDate = feibotDateFormat.parse(readerTime);
            if (readerDate != null)
                return readerDate.getTime();
        }
        catch (ParseException ignored)
        {
        }
        return 0;
    }

    /**
     * Field layout of the setDate argument, for example year,month,day.
     */
    private static String toStringDate(long time)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy,MM,dd", Locale.US);
        return dateFormat.format(new Date(time));
    }

    /**
     * Field layout of the setTime argument: hours, minutes, seconds and the SS millisecond field.
     */
    private static String toStringTime(long time)
    {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH,mm,ss,SS", Locale.US);
        return timeFormat.format(new Date(time));
    }
}
