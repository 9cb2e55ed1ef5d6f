/*
 * Connects to one or more LLRP RFID readers and turns their tag reports into race detections for
 * the app's listener. The first address drives this reader's own LLRPEndpoint, and the full
 * address array goes to createSecondaryReaders, whose readers sit in readerList. Lifecycle calls
 * (start, stop, suspend, resume) act on this endpoint first and then on each secondary reader. Tag
 * reports come in through the inner Aggregator, which maps reader time to local time and filters
 * repeats against sharedTagCache under its lock. Only after that does it call the listener.
 * Connection and state changes are sent out as app broadcasts.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.util.Log;

import com.fenraro.llrplib.Connection;
import com.fenraro.llrplib.EndPoint;
import com.fenraro.llrplib.LLRPAggregator;
import com.fenraro.llrplib.LLRPEndpoint;
import com.fenraro.llrplib.LLRPROAccessReport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LLRPReader extends RFIDReader implements  DeviceStatus.DeviceStatusInterface{

    /**
     * Best makes onTagReceived use the best-seen timestamp, gives the aggregator the race's
     * aggregate period and turns on best detect; any other mode uses the first-seen timestamp and
     * an interval of 500.
     */
    public enum DetectMode {
        First,
        Best,
        Last
    }

    private String name;
    private OnDetectedListener listener;
    private Aggregator tagAggregator;
    private LLRPEndpoint endPoint;
    private String readerAddress;
    private int readerPort;
    /**
     * Set to true only by the public array constructor; only the primary reader registers and
     * unregisters the screen on/off receiver.
     */
    private boolean primary;
    private DetectMode detectMode;

    /**
     * Builds a reader for a single address with primary left false and no secondary readers of its
     * own.
     */
    protected LLRPReader(Race.IpAddress address, boolean timing, Race race) {
        super(race);
        initWithAddress(address.address, address.port, address.antennaCount, address.antennaPower, timing);
    }

    public LLRPReader(Race.IpAddress[] addresses, boolean timing, Race race) {
        super(race);
        this.primary = true;
        // With a null or empty array nothing is initialised, so endPoint and tagAggregator stay
        // null.
        if (addresses != null && addresses.length > 0) {
            initWithAddress(addresses[0].address, addresses[0].port, addresses[0].antennaCount, addresses[0].antennaPower, timing);
            createSecondaryReaders(this.type, addresses, this.sharedTagCache, timing);
        }
    }

    /**
     * Reuses the aggregator and endpoint built by initWithAddress, so a reader built from an empty
     * array must not be given addresses here.
     */
    public void setAddresses(Race.IpAddress[] addresses){
        // Only change addresses, when the reader is not running
        if(isStarted(true)) return;

        if(addresses != null && addresses.length > 0 ) {
            readerAddress = addresses[0].address;
            readerPort = addresses[0].port;

            // Detect mode is read again from the race, so a changed best-detect setting takes
            // effect on the next start.
            detectMode = race.isBestDetect() ? DetectMode.Best : DetectMode.First;
            tagAggregator.setInterval(detectMode == DetectMode.Best ? race.getAggregatePeriod() : 500);
            tagAggregator.setBestDetect(detectMode == DetectMode.Best ? true : false);

            // The endpoint's poll-reader flag is passed as the timing flag for the new secondary
            // readers.
            createSecondaryReaders(this.type, addresses, this.sharedTagCache, this.endPoint.isPollReader());

            // add the listener to child readers
            for (RFIDReader reader: this.readerList) {
                // Secondary readers get the stored listener with forSharedCache false.
                reader.addListener(listener, false);
            }

            if (endPoint != null){
                endPoint.setAntennaCount(addresses[0].antennaCount);
                endPoint.setPowerLevel(addresses[0].antennaPower);
            }
        }
    }

    /**
     * The reader's own tagCache becomes the shared cache, so by default this reader filters
     * repeats against its own history. The id is the text after the last dot of the address, or
     * the whole string when it has no dot.
     */
    private void initWithAddress(String readerAddress, int readerPort, int antennaCount, int antennaPower, boolean isTiming) {
        this.sharedTagCache = this.tagCache;

        this.readerAddress = readerAddress;
        this.readerPort = readerPort;
        name = readerAddress;
        String[] ipSegments = readerAddress.split("\\.");
        if (ipSegments.length > 0) {
            this.id = ipSegments[ipSegments.length - 1];
        }

        detectMode = race.isBestDetect() ? DetectMode.Best : DetectMode.First;
        endPoint = new LLRPEndpoint(isTiming);
         tagAggregator = new Aggregator(isTiming);
        tagAggregator.setInterval(detectMode == DetectMode.Best ? race.getAggregatePeriod() : 500);
        tagAggregator.setBestDetect(detectMode == DetectMode.Best ? true : false);
        // The aggregator must be attached before the endpoint runs, since it is the object that
        // gets tag, state and error callbacks.
        endPoint.setAggregator(tagAggregator);
        endPoint.setAntennaCount(antennaCount);
        endPoint.setPowerLevel(antennaPower);
        endPoint.setSp(FenraroApplication.getInstance().getPreferences());
    }


    /**
     * Only one listener is kept; a second call replaces the first here and in every secondary
     * reader.
     */
    public void addListener(OnDetectedListener listener, boolean forSharedCache) {
        this.listener = listener;
        for ( RFIDReader reader: this.readerList) {
            reader.addListener(listener, forSharedCache);
        }
    }

    public void clearListeners(){
        this.listener = null;
        for ( RFIDReader reader: this.readerList) {
            reader.clearListeners();
        }
    }

    /**
     * The endpoint is run only when it is disconnected, stopped or has no active connection, so
     * calling start on a running reader leaves its connection alone. Secondary readers are started
     * only when startSecondary is true.
     */
    public void start(long pollInterval, boolean startSecondary){
        // Trace settings are applied on every start, so toggling the race's trace option takes
        // effect on the next start.
        this.endPoint.setFileTrace(race.isLLRPTrace());
        if ( this.endPoint.getState() == EndPoint.EndpointState.Disconnected ||
            this.endPoint.getState() == EndPoint.EndpointState.Stopped || !endPoint.isConnectionActive())
        {
            if (primary)
                registerScreenOnOffReceiver();

            this.endPoint.run(readerAddress, readerPort, null);
        }
        if(startSecondary){
            for (RFIDReader reader: this.readerList){
                reader.start(pollInterval, startSecondary);
            }
        }
    }

    /**
     * A failure in endpoint.stop is only logged, so the tag cache is still cleared and secondary
     * readers are still stopped.
     */
    public void stop(boolean stopSecondary){
        if (this.endPoint != null){
            if (primary)
                unregisterScreenOnOffReceiver();

            try {
                this.endPoint.stop();
            }
            catch (Exception e) {
                Log.d("LLRPReader", String.format("stop:%s", e.getMessage()));
            }
            this.tagCache.clear();
        }
        if (stopSecondary) {
            for (RFIDReader reader : this.readerList) {
                reader.stop(stopSecondary);
            }
        }

        if(race.isLLRPTrace()){
            // Runs after all readers have stopped, so the trace file is complete when it is
            // scanned.
            FileUtils.scanLogFile("llrplog.txt");
        }
    }

    // Suspend pauses the endpoint
    public  void suspend(){
        // The suspended flag is set only when there is an endpoint, but secondary readers are
        // suspended either way.
        if (this.endPoint != null) {
            if (primary)
                unregisterScreenOnOffReceiver();

            endPoint.pause();
            suspended = true;
        }

        for (RFIDReader reader : readerList)
            reader.suspend();
    }

    // Resume restarts the endpoint by connecting again to the LLRP reader
    public void resume(){
        // Reconnects only from the Disconnected or Stopped state, and suspended is cleared only on
        // that path.
        if (this.endPoint.getState() == EndPoint.EndpointState.Disconnected ||
            this.endPoint.getState() == EndPoint.EndpointState.Stopped){
            suspended = false;

            this.endPoint.run(readerAddress, readerPort, null);
        }
        for (RFIDReader reader: readerList)
            reader.resume();
    }

    /**
     * Counts as started unless the state is Stopped or the connection is inactive. Each secondary
     * reader is cast to LLRPReader, so readerList must hold only LLRPReaders.
     */
    public boolean isStarted(boolean includeSecondary){
        if ( this.endPoint.getState() == EndPoint.EndpointState.Stopped ||
            !endPoint.isConnectionActive())
        {
            return false;
        }
        if (includeSecondary) {
            for (RFIDReader reader : readerList) {
                LLRPEndpoint endPoint = ((LLRPReader) reader).getEndPoint();
                if (endPoint.getState() == EndPoint.EndpointState.Stopped ||
                    !endPoint.isConnectionActive()){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stricter than isStarted: each endpoint checked must be in the Active state.
     */
    public boolean isConnected(boolean includeSecondary){
        if ( this.endPoint.getState() != EndPoint.EndpointState.Active)
            return false;

        if (includeSecondary){
            for (RFIDReader reader: readerList){
                LLRPEndpoint endPoint = ((LLRPReader) reader).getEndPoint();
                if (endPoint.getState() != EndPoint.EndpointState.Active)
                    return false;
            }
        }
        return true;
    }

    /**
     * Maps each known host address to a manufacturer name. A reader with the same host address as
     * an earlier one overwrites its entry, and the map is empty when this reader has no endpoint.
     */
    public HashMap<String,String> getManufacturers(){
        HashMap<String,String> list = new HashMap<String, String>();
        if (this.endPoint != null){
            if ( this.endPoint.getHostAddress() != null) {
                list.put(this.endPoint.getHostAddress(), EndPoint.ManufacturerNameFromCode(this.endPoint.getManufacturer()));
            }
            for (RFIDReader reader: readerList){
                LLRPReader llrpReader = (LLRPReader) reader;
                if (llrpReader.getEndPoint() != null && llrpReader.getEndPoint().getHostAddress() != null){
                    list.put(llrpReader.getEndPoint().getHostAddress(), EndPoint.ManufacturerNameFromCode(llrpReader.getEndPoint().getManufacturer()));
                }
            }
        }
        return list;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Ignored, so getName always returns the address set by initWithAddress.
     */
    @Override
    public void setName(String name) {
        // do nothing
    }

    @Override
    public ArrayList<String> unconnectedReaders() {
        // Capacity covers this reader plus each secondary reader. Addresses are added for every
        // endpoint that is not Active, primary first.
        ArrayList<String> notConnected = new ArrayList<String>(this.readerList.size() + 1);

        if (this.endPoint.getState() != EndPoint.EndpointState.Active)
            notConnected.add(this.readerAddress);
        for (RFIDReader reader: readerList){
            LLRPReader llrpReader = (LLRPReader) reader;
            if (llrpReader.getEndPoint().getState() != EndPoint.EndpointState.Active)
                notConnected.add(llrpReader.readerAddress);
        }
        return notConnected;
    }
    public LLRPEndpoint getEndPoint() {
        return endPoint;
    }

    @Override
    public void setGPOPortState(int port, boolean state){
        this.endPoint.writeGPOData(port, state);
    }

    @Override
    public long getTime() {
        // Returns 0 when no endpoint was created.
        return  endPoint != null ? endPoint.getLocalTime() : 0;
    }

    @Override
    public boolean isClient() {
        return true;
    }

    /**
     * Non-static so callbacks can read the outer reader's endpoint, detect mode, listener, race
     * and shared cache.
     */
    public class Aggregator extends LLRPAggregator {
        public Aggregator(boolean timing) {
            super(timing);
        }

        @Override
        public void onTagReceived(LLRPROAccessReport.TagData tagData) {
            Log.d("onTagReceived" + id, formatTagData(tagData));
            if(debug){
                Intent intent = new Intent(RFIDReader.class.getName());
                intent.putExtra("debug", formatTagData(tagData));
                FenraroApplication app = FenraroApplication.getInstance();
                app.sendBroadcast(intent);
            }

            String tag = tagData.getHexTag();

            // Falls back to hex-encoding the raw tag bytes when the report has no hex form.
            if (tag == null)
                tag = RaceUtils.bytesToHexString(tagData.getTag());

            // Convert from reader time to local time
            long detectTime = endPoint.readerTimeToLocalTime(detectMode == DetectMode.Best ? tagData.getBestSeenTimeStamp() : tagData.getFirstSeenTimeStamp());

            // Validate the tag to prevent double detection
            String key = tagToKey(tag);
            Racer racer = null;

            // Validation, racer lookup and the cache put happen under one lock, so readers sharing
            // the cache cannot both accept the same key inside the window. The shortest lap is
            // multiplied as a long, e.g. 30 gives 30000, which keeps large values from overflowing
            // int.
            synchronized (sharedTagCache.getLock()){
                if (!sharedTagCache._validate(key, detectTime, race.getShortestLap() * 1000L, false))
                    return;
                racer = race.findRacerByTag(tag);
                if (!_isValidDetect(racer, key, detectTime, sharedTagCache))
                    return;
                // Only accepted detections are stored, so rejected repeats do not move the cached
                // time forward.
                sharedTagCache._put(key, detectTime);
            }
            try {
                // Called outside the lock. A listener exception is only logged, so later reports
                // are still handled.
                if ( listener != null) listener.onTagDetected(LLRPReader.this, tag, detectTime, racer, tagData.getReaderAddress(), tagData.getAntennaId(), tagData.getPeakRSSI(), 0);
            }
            catch (Exception e) {
                Log.d("onTagReceived", e.toString());
            }
        }

        @Override
        public void onDisconnected(Connection connection, LLRPEndpoint endpoint) {
            // The base class handles the disconnect first; the "disconnected" status broadcast
            // goes out whether or not debug is on.
            super.onDisconnected(connection, endpoint);
            Intent intent = new Intent(RFIDReader.class.getName());
            intent.putExtra("status", "disconnected");
            FenraroApplication app = FenraroApplication.getInstance();
            app.sendBroadcast(intent);

            if(debug){
                intent = new Intent(RFIDReader.class.getName());
                intent.putExtra("debug", "LLRP connection disconnected");
                app = FenraroApplication.getInstance();
                app.sendBroadcast(intent);
            }
        }

        @Override
        public void onStateChange(EndPoint.EndpointState state, LLRPEndpoint endpoint) {
            super.onStateChange(state, endpoint);
            Log.d("OnStateChange" + id, String.format("EndPoint state:%s", state.name()));
            // Only the Active state sends a status broadcast; Negotiating produces a message only
            // in debug mode, and other states are just logged.
            if(state == EndPoint.EndpointState.Active){

                Intent intent = new Intent(RFIDReader.class.getName());
                intent.putExtra("status", "active");
                FenraroApplication app = FenraroApplication.getInstance();
                app.sendBroadcast(intent);

                if(debug){
                    intent = new Intent(RFIDReader.class.getName());
                    intent.putExtra("debug", "LLRP connection active");
                    app = FenraroApplication.getInstance();
                    app.sendBroadcast(intent);
                }
            }
            else if(debug && state == EndPoint.EndpointState.Negotiating){
                Intent intent = new Intent(RFIDReader.class.getName());
                intent.putExtra("debug", "LLRP connection accepted");
                FenraroApplication app = FenraroApplication.getInstance();
                app.sendBroadcast(intent);
            }
        }

        @Override
        public void onError(EndPoint.EndpointState state, String message, LLRPEndpoint endpoint) {
            // Errors are broadcast only in debug mode; otherwise nothing is done with them.
            if(debug) {
                Intent intent = new Intent(RFIDReader.class.getName());
                intent.putExtra("debug", message);
                FenraroApplication app = FenraroApplication.getInstance();
                app.sendBroadcast(intent);
            }
        }

        /**
         * Builds "tagHex firstSeen lastSeen count" with both times converted to local time. A new
         * SimpleDateFormat is made on each call because that class is not thread-safe.
         */
        private String formatTagData(LLRPROAccessReport.TagData tagData){
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
            Date firstSeen = new Date(endPoint.readerTimeToLocalTime(tagData.getFirstSeenTimeStamp()));
            Date lastSeen = new Date(endPoint.readerTimeToLocalTime(tagData.getLastSeenTimeStamp()));
            return  String.format("%s %s %s %d", RaceUtils.bytesToHexString(tagData.getTag()),
                    dateFormat.format(firstSeen),
                    dateFormat.format(lastSeen),
                    tagData.getTagSeenCount());
        }
    }
}
