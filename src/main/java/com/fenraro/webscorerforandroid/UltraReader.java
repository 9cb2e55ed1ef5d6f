/*
 * Connects to an Ultra RFID reader over a TCP socket on a daemon thread, turns the reader's text
 * lines into timed tag detections and passes them to one listener. The same start, stop and
 * listener calls can also go to secondary readers built from the remaining addresses. On each
 * connect the reader is sent the phone's clock. The first clock line it returns sets timeDelta,
 * and only then are the read commands sent. Tag times are reader milliseconds from local midnight
 * 1980 plus timeDelta. Repeat reads of a tag inside the race's shortest lap are dropped through a
 * tag cache shared with the secondaries.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Socket reader for Ultra RFID readers
 */
public class UltraReader extends RFIDReader implements DeviceStatus.DeviceStatusInterface {

    /**
     * Default port, used whenever a configured port is 0.
     */
    public static final int ULTRA_PORT = 23;
    private String readerAddress;
    private int readerPort;
    private String name;
    /**
     * Milliseconds added to reader clock times to turn them into phone time. It is set from the
     * reader's clock reply after each connect, and keeps its previous value if that reply cannot
     * be parsed.
     */
    private long timeDelta = 0;
    /**
     * Written only in getEpoch1980: whether the default time zone is in daylight time when a
     * reader thread is created.
     */
    private boolean inDaylightTime = false;
    /**
     * Non-null from start until the thread calls stopped(); isStarted tests only this, not the
     * connection.
     */
    private UltraReaderThread readerThread;
    private OnDetectedListener listener;
    /**
     * Created in initWithAddress, so connect and disconnect callbacks are posted to the looper of
     * the thread that built this reader. That thread must have a looper.
     */
    private Handler handler;
    /**
     * True only for the instance built from the full address list; only that instance registers
     * and unregisters the screen on/off receiver.
     */
    private boolean primary;

    /**
     * Builds a reader for a single address, with no secondaries of its own.
     */
    protected UltraReader(String readerAddress, int readerPort, Race race) {
        super(race);
        initWithAddress(readerAddress, readerPort);
    }

    /**
     * The first address drives this instance and the rest become secondary readers, so the array
     * must hold at least one entry.
     */
    public UltraReader(Race.IpAddress[] ipAddresses, Race race) {
        super(race);
        primary = true;
        initWithAddress(ipAddresses[0].address, ipAddresses[0].port);
        createSecondaryReaders(type, ipAddresses, sharedTagCache, false);
    }

    @Override
    public void setAddresses(Race.IpAddress[] ipAddresses) {
        // Addresses cannot change while this reader and all its secondaries are started; the call
        // is then ignored.
        if (isStarted(true))
            return;
        if (ipAddresses != null && ipAddresses.length > 0) {
            readerAddress = ipAddresses[0].address;
            readerPort = ipAddresses[0].port;
            if (readerPort == 0)
                readerPort = ULTRA_PORT;
            createSecondaryReaders(type, ipAddresses, sharedTagCache, false);
            // The secondaries are rebuilt, so the current listener is attached to each new one.
            for (RFIDReader r : readerList)
                r.addListener(listener, false);
        }
    }

    /**
     * Makes this instance's tag cache the shared one; the primary hands it to its secondaries so a
     * tag seen by any reader is lap-filtered by all.
     */
    private void initWithAddress(String readerAddress, int readerPort) {
        sharedTagCache = tagCache;
        this.readerAddress = readerAddress;
        this.readerPort = readerPort;
        if (readerPort == 0)
            this.readerPort = ULTRA_PORT;
        name = readerAddress;
        // id is the last dot-separated part of the address, e.g. an address ending ".45" gives
        // "45"; an address without dots gives the whole string.
        String[] addrParts = readerAddress.split("\\.");
        if (addrParts.length > 0)
            id = addrParts[addrParts.length - 1];
        handler = new Handler();
    }

    @Override
    public void addListener(OnDetectedListener listener, boolean first) {
        // Only one listener is kept, so a new call replaces the old one; the first flag is only
        // passed on to the secondaries.
        this.listener = listener;
        for (RFIDReader r : readerList)
            r.addListener(listener, first);
    }

    @Override
    public void clearListeners() {
        this.listener = null;
        for (RFIDReader r : readerList)
            r.clearListeners();
    }

    @Override
    public void start(long timeDelta, boolean includeSecondary) {
        // A repeated start while the thread exists opens no second connection, but secondaries are
        // still started when asked.
        if (readerThread == null) {
            if (primary) {
                registerScreenOnOffReceiver();
            }
            readerThread = new UltraReaderThread(readerAddress, readerPort);
            Thread thread = new Thread(readerThread);
            thread.setName("Ultra:" + name);
            // Daemon, so the socket thread does not keep the process alive on its own.
            thread.setDaemon(true);
            thread.start();
        }
        if (includeSecondary) {
            for (RFIDReader r : readerList)
                r.start(timeDelta, includeSecondary);
        }
    }

    @Override
    public void stop(boolean includeSecondary) {
        // readerThread is not nulled here but in stopped(). Emptying the tag cache means lap
        // filtering starts fresh on the next start.
        if (readerThread != null) {
            if (primary) {
                unregisterScreenOnOffReceiver();
            }
            readerThread.stop();
            tagCache.clear();  //remove all tags
        }
        if (includeSecondary) {
            for (RFIDReader r : readerList)
                r.stop(includeSecondary);
        }
    }

    @Override
    public void suspend() {
        stop(true);
    }

    @Override
    public void resume() {
        // Restarts everything after suspend, which stopped all readers including the secondaries.
        start(0, true);
    }

    @Override
    public boolean isStarted(boolean includeSecondary) {
        if (readerThread == null)
            return false;
        if (includeSecondary) {
            for (RFIDReader r : readerList)
                if (!r.isStarted(false))
                    return false;
        }
        return true;
    }

    @Override
    public boolean isConnected(boolean includeSecondary) {
        // Copied to a local because stopped() can null the field from the reader thread between
        // the null check and the state read.
        UltraReaderThread thread = readerThread;
        if (thread == null || thread.state != ReaderThread.ReaderState.Started)
            return false;
        if (includeSecondary) {
            for (RFIDReader r : readerList)
                if (!r.isConnected(false))
                    return false;
        }
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public HashMap<String, String> getManufacturers() {
        return new HashMap<>();
    }

    @Override
    public ArrayList<String> unconnectedReaders() {
        // Lists the addresses of readers that are not connected: this one first, then each
        // secondary. Every secondary must be an UltraReader for the cast below.
        ArrayList<String> unconnected = new ArrayList<>(readerList.size() + 1);
        if (!isConnected(false))
            unconnected.add(readerAddress);
        for (RFIDReader r : readerList) {
            if (!r.isConnected(true))
                unconnected.add(((UltraReader)r).readerAddress);
        }
        return unconnected;
    }

    @Override
    public boolean isClient() {
        return true;
    }

    /**
     * decodes lines received from the reader and outputs tags to listeners
     */
    public class UltraReaderThread extends ReaderThread implements Runnable {

        protected final FenraroApplication theApp;
        protected final SoundPoolPlayer spp;
        private final long epoch;              //epoch of reader clock as milliseconds since start of 1970
        private final SimpleDateFormat ultraDateFormat;
        /**
         * Used both to send the phone clock and to parse the reader's reply; Locale.US keeps
         * digits and layout the same on every device.
         */
        private final static String timeFormat = "HH:mm:ss' 'dd-MM-yyyy";
        /**
         * Set once the clock reply has been handled and the read commands sent; reset by each
         * connect so every new connection resynchronises.
         */
        private boolean sentStart = false;
        protected final long msAtMidnight;

        public UltraReaderThread(String readerAddress, int readerPort) {
            super(readerAddress, readerPort);
            // Sets the carriage return used by the base class for line handling. The 1980 epoch is
            // taken once per thread, so a time zone change only applies after a restart.
            cr = "\r";
            theApp = FenraroApplication.getInstance();
            spp = theApp.getSpp();
            epoch = getEpoch1980();
            Log.d("UltraRdr", String.format("Epoc 1/1/1980 = %d", this.epoch));
            msAtMidnight = RaceUtils.milliSecondsAtMidnight(System.currentTimeMillis());
            ultraDateFormat = new SimpleDateFormat(timeFormat, Locale.US);
        }

        /**
         * Returns the instant of 1 Jan 1980 00:00 in the default time zone; reader seconds in tag
         * lines count from it. As a side effect it records inDaylightTime.
         */
        public long getEpoch1980() {
            TimeZone tz = TimeZone.getDefault();
            inDaylightTime = tz.inDaylightTime(new java.util.Date());
            Log.d("UltraRdr", String.format("inDaylightTime:%b",inDaylightTime));
            Calendar calendar = new GregorianCalendar();
            calendar.set(1980, 0, 1, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        }

        /**
         * Adds the default zone's offset at that instant, e.g. with a +2 h offset an input of 0
         * returns 7,200,000.
         */
        public long gmtToLocalTime(long gmtTime) {
            String tz = Calendar.getInstance().getTimeZone().getID();
            Date atime = new Date(gmtTime + TimeZone.getTimeZone(tz).getOffset(gmtTime));
            return atime.getTime();
        }

        public long readerTimeToLocalTime(long time) {
            //shift reader clock time by the measured offset to phone time
            return time + timeDelta;
        }

        @Override
        protected void started() {
            if (debug) {
                Intent debugIntent = new Intent(RFIDReader.class.getName());
                debugIntent.putExtra("debug", "receive thread started");
                FenraroApplication.getInstance().sendBroadcast(debugIntent);
            }
        }

        @Override
        protected void connected() {
            // The Started state makes isConnected true. The listener hears about it on the
            // handler's thread, not on this socket thread.
            state = ReaderState.Started;
            sentStart = false;
            handler.post(new OnConnectedRunnable());
            Intent statusIntent = new Intent(RFIDReader.class.getName());
            statusIntent.putExtra("status", "connected");
            FenraroApplication.getInstance().sendBroadcast(statusIntent);
        }

        @Override
        protected void disconnected() {
            state = ReaderState.Disconnected;
            handler.post(new OnDisconnectedRunnable());
            Intent statusIntent = new Intent(RFIDReader.class.getName());
            statusIntent.putExtra("status", "disconnected");
            FenraroApplication.getInstance().sendBroadcast(statusIntent);
        }

        @Override
        protected void stopped() {
            // Clearing the outer field makes isStarted false, so the next start builds a new
            // thread.
            readerThread = null;
            Intent statusIntent = new Intent(RFIDReader.class.getName());
            statusIntent.putExtra("status", "stopped");
            FenraroApplication.getInstance().sendBroadcast(statusIntent);
        }

        @Override
        protected void stopReading() {
            // "S" is sent before the socket closes. The stop flag keeps decodeLine from re-arming
            // the watchdog afterwards.
            sendMessage("S"); // stop reading
            state = ReaderState.Stopped;
            stop = true;
            try {
                socket.close();
            } catch (Exception ex) {
                Log.d("UltraRdr", ex.toString());
            }
        }

        @Override
        protected void sendKeepAlive() {
            // The reply comes back as a non-tag line; once sentStart is set, decodeLine only
            // re-arms the watchdog for it.
            sendMessage("?"); // device status
        }

        @Override
        protected void decodeLine(String input, long receiveTime) {
            Log.d("UltraRdr", "<" + input);
            // The watchdog is cancelled on every line and re-armed at the end, or at the early
            // return, so it fires only when lines stop arriving.
            cancelWatchDog();
            if (debug) {
                Intent debugIntent = new Intent(RFIDReader.class.getName());
                debugIntent.putExtra("debug", "receive thread started");
                FenraroApplication.getInstance().sendBroadcast(debugIntent);
            }
            if (input.startsWith("0,")) {
                //0,<tag>,<sec>,<msec>,<antonna>,<sig>,...
                try {
                    // Any parse error or exception for a tag line drops that line silently; fewer
                    // than four fields are also ignored.
                    String[] tagParts = input.split(",");
                    if (tagParts.length > 3) {
                        long sec = Long.parseLong(tagParts[2]);
                        long msec = Long.parseLong(tagParts[3]);
                        // Example: sec 100 and msec 250 give 100,250 ms after the 1980 epoch, to
                        // which timeDelta is then added.
                        long ms = sec * 1000 + msec;
                        long time = readerTimeToLocalTime(ms + epoch);
                        // Antenna and signal are optional; a missing or non-numeric value gives 0.
                        int antonna = 0;
                        int signal = 0;
                        if (tagParts.length > 4) {
                            antonna = tryParseInt(tagParts[4]);
                            if (tagParts.length > 5) {
                                signal = tryParseInt(tagParts[5]);
                            }
                        }
                        //filter out tag reads that are shorter than minimum lap time
                        String tagCode = tagToKey(tagParts[1]);
                        Long lastRead = sharedTagCache.get(tagCode);
                        // Example: with a shortest lap of 30 s, a read 10,000 ms after the cached
                        // one is dropped because 10000 < 30000. The cache keeps the older time, so
                        // the window counts from the first read.
                        if (lastRead != null && time - lastRead < race.getShortestLap() * 1000L) {
                            if (!stop)
                                startWatchDog();
                            return;
                        }
                        // The cache is keyed by the tagToKey form, while the racer lookup and the
                        // listener get the raw tag text.
                        sharedTagCache.put(tagCode, time);
                        Racer racer = race.findRacerByTag(tagParts[1]);
                        if (isValidDetect(racer, tagCode, time, sharedTagCache))
                            listener.onTagDetected(UltraReader.this, tagParts[1], time,
                                    racer, name, antonna, signal, 0);
                    }
                } catch (Exception ex) {
                }
            } else {
                // message
                if (input.startsWith("Connected")) {
                    // The reader's greeting triggers sending it the phone clock; its reply is
                    // handled below.
                    setTime();
                } else if (!input.startsWith("S=") && !input.startsWith("V=")) {
                    // After a connect, the first line that is not a tag, greeting, or S=/V= reply
                    // is taken as the reader's clock.
                    if (!sentStart) {
                        long atime = parseTime(input);
                        if (atime > 0) {
                            // Example: a reader clock 500 ms behind the phone gives timeDelta =
                            // +500.
                            timeDelta = receiveTime - atime;
                        }
                        Log.d("UltraRdr", String.format("Delta %d", timeDelta));
                        // Reading starts even when the clock line could not be parsed, in which
                        // case the old timeDelta stays.
                        startReading();
                        sentStart = true;
                    }
                }
            }
            if (!stop)
                startWatchDog();
        }

        /**
         * Returns 0 for text that is not an integer instead of throwing.
         */
        private int tryParseInt(String tagPart) {
            int part = 0;
            try {
                part = Integer.parseInt(tagPart);
            } catch (Exception e){}
            return part;
        }

        private void setTime() {
            // Sends "t " followed by the phone's current time, formatted in the default time zone.
            String tsInput = ultraDateFormat.format(new Date());
            String timeStr = String.format("t %s", tsInput);
            sendMessage(timeStr);
        }

        private void startReading() {
            sendMessage("R"); //start reading
            sendMessage("7000"); //make sure RFID is running
        }

        /**
         * Text after a matching time is ignored by SimpleDateFormat.parse. Returns 0 when the line
         * does not start with a time, and callers treat 0 as no time.
         */
        private long parseTime(String input) {
            Date reportedDt;
            try {
                reportedDt = ultraDateFormat.parse(input);
                if (reportedDt != null) {
                    return reportedDt.getTime();
                }
            } catch (ParseException e) {
            }
            return 0;
        }
    }

    /**
     * Runs on the handler's thread; does nothing if no listener is attached.
     */
    public class OnConnectedRunnable implements Runnable {
        @Override
        public void run() {
            if (listener != null)
                listener.onConnected(UltraReader.this, name);
        }
    }

    public class OnDisconnectedRunnable implements Runnable {
        @Override
        public void run() {
            if (listener != null)
                listener.onDisconnected(UltraReader.this, name);
        }
    }

}
