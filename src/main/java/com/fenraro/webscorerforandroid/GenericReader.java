/*
 * Connects to a network timing reader over a line-based text protocol and turns its tag lines into
 * detection callbacks for one listener. Start spawns a daemon thread running GRReaderThread. On
 * connect it sends a TIME request, and only the TIME reply moves the state to Started, sets the
 * clock offset and lets the watchdog run. Tag lines are shifted into local time with that offset,
 * filtered for repeats against a tag cache shared with secondary readers, and passed to the
 * listener. Connection changes reach the listener through runnables posted to the handler and are
 * also broadcast as intents named after the RFIDReader class.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class GenericReader extends RFIDReader implements DeviceStatus.DeviceStatusInterface {

    /**
     * Default port used whenever an address carries port 0.
     */
    public final static int WTP_PORT        = 5000;

    private String readerAddress;

    private int readerPort;

    /**
     * Set true by both constructors shown here; it gates registering and unregistering the screen
     * on/off receiver in start and stop.
     */
    private final boolean primary;

    /**
     * Non-null from start until the thread calls stopped(), so it serves as the started flag for
     * isStarted and the guard against a second thread.
     */
    private GRReaderThread readerThread;

    private String name;
    
    private Handler handler;
    
    /**
     * Holds a single listener; a later addListener replaces it rather than adding another.
     */
    private OnDetectedListener listener;
    
    /**
     * Milliseconds to add to a reader timestamp to get local time; set by decodeTime and kept
     * across reconnects until the next TIME reply.
     */
    private long timeDelta = 0;

    protected GenericReader(String host, int port, Race race)
    {
        super(race);
        primary = true;
        initWithAddress(host, port);
    }

    /**
     * The first address becomes this reader; the whole array, with the shared cache, goes to
     * createSecondaryReaders.
     */
    public GenericReader(Race.IpAddress[] addresses, Race race)
    {
        super(race);
        primary = true;
        initWithAddress(addresses[0].address, addresses[0].port);
        createSecondaryReaders(type, addresses, sharedTagCache, false);
    }

    private void initWithAddress(String hostAddress, int port)
    {
        // The shared cache must point at this reader's own cache before secondaries are created,
        // since they are handed sharedTagCache.
        sharedTagCache = tagCache;
        this.readerAddress = hostAddress;
        readerPort = port == 0 ? WTP_PORT : port;
        name = hostAddress;
        String[] parts = name.split("\\.");
        if (parts.length > 0)
            id = parts[parts.length - 1];
        // Handler() binds to the calling thread's Looper, so the reader must be built on a thread
        // that has one; connect and disconnect callbacks run there.
        handler = new Handler();
    }
    
    public void setName(String name) {}

    public void setAddresses(Race.IpAddress[] addresses) {

        // Addresses cannot change while this reader runs; the call then returns without changing
        // anything.
        if (isStarted(true))
            return;

        if (addresses != null && addresses.length > 0) {
            readerAddress = addresses[0].address;
            readerPort = addresses[0].port;
            if (readerPort == 0)
                readerPort = WTP_PORT;
            createSecondaryReaders(type, addresses, sharedTagCache, false);
            // New secondaries get the stored listener again, without passing it on to their own
            // secondaries.
            for (RFIDReader r : readerList)
                r.addListener(listener, false);
        }
    }

    public String getName() {

        return name;
    }

    public void addListener(OnDetectedListener listener, boolean andSecondaries) {
    	
        // Replaces any earlier listener and hands the same one to every secondary.
        this.listener = listener;
        for (RFIDReader reader: readerList)
            reader.addListener(listener, andSecondaries);
    }

    public void clearListeners() {
        this.listener = null;
        for (RFIDReader reader: readerList)
            reader.clearListeners();
    }

    public HashMap<String, String> getManufacturers() {

        return new HashMap<>();
    }
    
    public boolean isClient() { return true; }

    public void start(long holdoffTime, boolean andSecondaries) {

        // A second start while the thread exists creates no new thread but still starts
        // secondaries when asked.
        if (readerThread == null) {
            if (primary)
                registerScreenOnOffReceiver();
            readerThread = new GRReaderThread(readerAddress, readerPort);
            Thread thread = new Thread(readerThread);
            thread.setName("GenericReader:" + name);
            // Daemon so a still-running reader thread does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }
        if (andSecondaries) {
            for (RFIDReader reader : readerList)
                reader.start(holdoffTime, andSecondaries);
        }
    }
    
    public void stop(boolean andSecondaries) {
    
        if (readerThread != null) {
            if (primary)
                unregisterScreenOnOffReceiver();
            // readerThread stays set until stopped() runs, so isStarted can still report true
            // right after this call.
            readerThread.stop();
            // Clearing the cache means the first read of each tag after a restart is not dropped
            // as a repeat.
            tagCache.clear();
        }
        if (andSecondaries) {
            for (RFIDReader reader : readerList)
                reader.stop(andSecondaries);
        }
    }
    
    public void suspend() {

        stop(true);
    }

    public void resume() {

        start(0, true);
    }

    public boolean isStarted(boolean andSecondaries)
    {
        if (readerThread == null)
            return false;

        if (andSecondaries) {
            for (RFIDReader r : readerList) {
                if (!r.isStarted(false))
                    return false;
            }
        }
        return true;
    }

    public boolean isConnected(boolean andSecondaries)
    {
        // Being connected is not enough: only the TIME reply moves the state to Started.
        if (readerThread == null || readerThread.state != ReaderThread.ReaderState.Started)
            return false;

        if (andSecondaries) {
            for (RFIDReader r : readerList) {
                if (!r.isConnected(false))
                    return false;
            }
        }
        return true;
    }

    public ArrayList<String> unconnectedReaders() {
        // One slot per secondary plus one for this reader.
        ArrayList<String> result = new ArrayList<String>(readerList.size() + 1);
        if (!isConnected(false))
            result.add(readerAddress);
        for (RFIDReader r : readerList) {
            // A secondary is listed if it or any of its own secondaries is unconnected, but only
            // its own address is added.
            if (!r.isConnected(true))
                result.add(((GenericReader) r).readerAddress);
        }
        return result;
    }

    public class OnConnectedRunnable implements Runnable {
        
        /**
         * The listener is read when the runnable runs on the handler's thread, so one cleared in
         * between gets no callback.
         */
        public void run() {
            if (listener != null)
                listener.onConnected(GenericReader.this, GenericReader.this.name);
        }
    }

    public class OnDisconnectedRunnable implements Runnable {
        
        public void run() {
            if (listener != null)
                listener.onDisconnected(GenericReader.this, GenericReader.this.name);
        }
    }
    
    public class GRReaderThread extends ReaderThread implements Runnable {

        /**
         * Protocol version sent in the TIME request.
         */
        private static final String ver = "1.0";
        /**
         * Used for outgoing TIME requests and incoming timestamps; SimpleDateFormat parses in the
         * device's default time zone.
         */
        private static final String timeFormat = "yyyy-MM-dd HH:mm:ss.SSS";

        private final SimpleDateFormat grDateFormat = new SimpleDateFormat(timeFormat, Locale.US);
        protected final FenraroApplication theApp = FenraroApplication.getInstance();
        protected final SoundPoolPlayer spp = theApp.getSpp();

        private double protocolVersion;
        /**
         * Set only by a TIME reply while Connected; the 2-second timeout in connected() and the
         * watchdog restart in decodeLine both depend on it.
         */
        private boolean gotTime;

        public GRReaderThread(String hostAddress, int port) {
            super(hostAddress, port);
        }

        protected void started() {

            if (debug) {
                Intent intent = new Intent(RFIDReader.class.getName());
                intent.putExtra("debug", "receive thread started");
                theApp.sendBroadcast(intent);
            }
        }

        /**
         * With timeDelta 300, reader time 1000800 becomes local time 1001100.
         */
        public long readerTimeToLocalTime(long timeReaderClock) {

            return (timeReaderClock + timeDelta);
        }

        protected void connected() {

            handler.post(new OnConnectedRunnable());

            Intent intent = new Intent(RFIDReader.class.getName());
            intent.putExtra("status", "connected");
            theApp.sendBroadcast(intent);

            // Reset before sending TIME so a flag left from an earlier connection cannot satisfy
            // the timeout.
            gotTime = false;
            // drop the connection if the reader does not answer the TIME request in time
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (state == ReaderState.Connected) {
                    if (!gotTime) {
                        try {
                            if (socket != null)
                                socket.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }, 2000);

            // Sent after the timeout is armed; the reply comes back through decodeLine as
            // TIME_MSG.
            sendMessage("TIME;" + ver + ";" + grDateFormat.format(new Date()));
        }

        protected void disconnected() {

            handler.post(new OnDisconnectedRunnable());
            
            Intent intent = new Intent(RFIDReader.class.getName());
            intent.putExtra("status", "disconnected");
            theApp.sendBroadcast(intent);
        }
        
        protected void stopped() {

            // Clearing this lets a later start create a fresh thread.
            readerThread = null;
            Intent intent = new Intent(RFIDReader.class.getName());
            intent.putExtra("status", "stopped");
            theApp.sendBroadcast(intent);
        }

        protected void decodeLine(String line, long now) {

            Log.d("GRReader", "<" + line);

            if (debug) {
                Intent intent = new Intent(RFIDReader.class.getName());
                intent.putExtra("debug", line);
                theApp.sendBroadcast(intent);
            }

            // Any incoming line counts as activity; the watchdog is re-armed at the end only once
            // the TIME handshake is done.
            cancelWatchDog();

            switch (decodeMsgType(line)) {

                case TAGV1_MSG:
                    decodeTag(line, now);
                    break;

                case TIME_MSG:
                    // A TIME line in any other state is ignored, so a repeated reply cannot move
                    // the offset while reading.
                    if (state == ReaderState.Connected) {
                        decodeTime(line, now);
                        gotTime = true;
                        state = ReaderState.Started;

                        Intent intent = new Intent(RFIDReader.class.getName());
                        intent.putExtra("status", "active");
                        theApp.sendBroadcast(intent);
                    }
                    break;

                case HELLO_MSG:
                    // HELLO answers sendKeepAlive; it resets the watchdog counter kept by
                    // ReaderThread.
                    watchDogCounter = 0;
                    break;

                case STOP_MSG:
                case ERROR_MSG:
                    // Dropping back to Connected makes the delayed close in stopReading skip its
                    // own close.
                    if (state == ReaderState.Started)
                        state = ReaderState.Connected;
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // ignore
                    }
                    // Returning skips the watchdog restart below for a connection that is closing.
                    return;

                default:
                    Log.d("GRReader", String.format("Unknown message: %s", line));

            }
            
            if (state != ReaderState.Disconnected && gotTime)
                startWatchDog();
        }
        
        protected void stopReading() {
            // If the reader does not answer STOP within one second and the state is still Started,
            // the socket is closed here.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (state == ReaderState.Started)
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // ignore
                    }
            }, 1000);
            sendMessage("STOP");
        }

        protected void sendKeepAlive() {

            sendMessage("HELLO");
        }

        private final static int UNKNOWN_MSG = 0;
        private final static int TAGV1_MSG = 1;
        private final static int TIME_MSG = 2;
        private final static int STOP_MSG = 3;
        private final static int HELLO_MSG = 4;
        private final static int ERROR_MSG = 5;

        /**
         * Checked by prefix in this order; any other line, including an empty one, is UNKNOWN_MSG.
         */
        private int decodeMsgType(String line) {

            if (line.startsWith("#"))
                return TAGV1_MSG;
            if (line.startsWith("TIME"))
                return TIME_MSG;
            if (line.startsWith("STOP"))
                return STOP_MSG;
            if (line.startsWith("HELLO"))
                return HELLO_MSG;
            if (line.startsWith("ERROR"))
                return ERROR_MSG;
            return UNKNOWN_MSG;
        }

        /**
         * The offset is local receive time minus the reader's clock: received at local 1000500
         * with reader time 1000200 gives 300. An unparseable time leaves it 0, so reader times are
         * then used unchanged.
         */
        private void decodeTime(String line, long bytesAvailableAt) {

            // TIME;1.0;2018-12-06 12:45:04.276;
            timeDelta = 0;
            try {
                String[] params = line.split(";");
                if (params.length >= 3 && params[2].length() > 0) {
                    long tsGR = parseTime(params[2]);
                    if (tsGR > 0)
                        timeDelta = bytesAvailableAt - tsGR;
                    Log.d("GRReader", String.format("timeDelta %d", timeDelta));
                }
            } catch (Exception e) {
                Log.d("decodeTime", e.toString());
            }
        }

        private void decodeTag(String line, long bytesAvailableAt) {

            // #08543932;00000102;1;E2000016;2018-12-06 12:45:18.773;
            try {
                String[] params = line.split(";");
                if (params.length >= 5) {
                    // With an empty timestamp field the local receive time passed in stands.
                    if (params[4].length() > 0)
                        bytesAvailableAt = readerTimeToLocalTime(parseTime(params[4]));
                    if (params[3].length() > 0) {

                        String tag = tagToKey(params[3]);
                        // The cache is shared with secondaries, so the same tag seen by two
                        // readers within the window counts once.
                        Long lastTagSeen = sharedTagCache.get(tag);
                        // getShortestLap is scaled by 1000 to milliseconds: with 30, a read at
                        // 120000 after one at 100000 (gap 20000 < 30000) is dropped and the cache
                        // keeps 100000.
                        if (lastTagSeen != null && (bytesAvailableAt - lastTagSeen) < (race.getShortestLap() * 1000L))
                            return;

                        // Only reads that pass the window update the cache, so the window runs
                        // from the last accepted read.
                        sharedTagCache.put(tag, bytesAvailableAt);
                        // The raw tag text, not the cache key, is used for the racer lookup and
                        // the callback.
                        Racer racer = race.findRacerByTag(params[3]);
                        if (isValidDetect(racer, tag, bytesAvailableAt, sharedTagCache)) {
                            listener.onTagDetected(GenericReader.this, params[3], bytesAvailableAt, racer, null, 0, 0, 0);
                        }
                    }
                    else
                        listener.onTagDetected(GenericReader.this, null, bytesAvailableAt, null, null, 0, 0, 0);
                }
            } catch (Exception e) {
                // Any exception while handling the line is logged and the line is dropped.
                Log.d("decodeTag", e.toString());
            }
        }

        private long parseTime(String time) {
            
            // A failed parse returns 0, which decodeTime treats as no time.
            long timeMsec = 0;
            try {
                Date t = grDateFormat.parse(time);
                if (t != null)
                    timeMsec = t.getTime();
            } catch (ParseException e) {
                // ignore
            }
            return timeMsec;
        }
    }

}
