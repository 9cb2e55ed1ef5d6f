/*
 * Drives an LLRP RFID reader over TCP as a client state machine. After the reader's
 * connection-attempt event it negotiates the protocol version and reads capabilities. It then
 * checks whether its own ROSpec is already active; if not, it clears access and RO specs, applies
 * reader config, then adds, enables and starts the ROSpec. Each outgoing request records its
 * message code in lastMessage, and onReceiveMessage advances the sequence by reply type, moving
 * state through Negotiating, Connected and Active. Tag reports, state changes and errors go to a
 * TagAggregator when one is set, otherwise to the overridable hooks at the end. A Timer watchdog
 * closes a silent socket, main-looper Handler callbacks cover unanswered requests and reconnects,
 * and syncObject guards the disconnect flags those paths share.
 */
package com.fenraro.llrplib;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LLRPEndpoint extends EndPoint
{
    /**
     * Used by run whenever the caller passes port 0.
     */
    public static final int LLRP_PORT = 5084;

    /**
     * Identifier of the one ROSpec this endpoint adds, enables, starts and stops, and the one it
     * looks for in a GET_ROSPECS reply to recognise a reader it already configured.
     */
    public static final int ROSPEC_ID = 2015;

    /**
     * Passed to getSupportedVersions after a successful connection attempt; if no reply arrives
     * within it while still Negotiating, the endpoint falls back to version 1.
     */
    private static final int RESPONSE_TIMEOUT = 1500; // ms

    /**
     * Null whenever no watchdog runs; cancelWatchDog clears it and startWatchDog replaces it.
     */
    private Timer watchDog;

    /**
     * Expirations since the watchdog was last started; reaching 3 closes the socket.
     */
    private int watchDogCounter;

    /**
     * Cleared before each GET_SUPPORTED_VERSIONS and set by its reply, so the delayed timeout
     * check can tell whether an answer came.
     */
    private boolean gotVersionResponse;

    /**
     * Cleared before each capabilities request and set by any capabilities reply, so the delayed
     * check does not call getROSpecs a second time.
     */
    private boolean gotReaderCapabilities;

    /**
     * Handed to every ROSpec that sendROSpec builds; fixed for the endpoint's life.
     */
    private final boolean pollReader;

    /**
     * Milliseconds added to a reader timestamp (after conversion to ms) to get local time;
     * recomputed on each successful connection attempt, 0 when the reader reports uptime.
     */
    private long timeDelta = 0;

    /**
     * When null, state changes and tags go to the local hooks instead, and errors and disconnects
     * are not reported at all.
     */
    private TagAggregator aggregator;

    /**
     * Set by MainLoopRun when a reconnect follows an unanswered version request; makes the next
     * connection attempt go straight to version 1.
     */
    private boolean skipVersionNegotiation;

    /**
     * Set by onDisconnected so a pending MainLoopRunDisconnect does nothing; cleared when such a
     * disconnect is scheduled.
     */
    private boolean disconnectCancelled;



    public interface TagAggregator
    {
        /**
         * Called for each RO_ACCESS_REPORT received; the endpoint is passed along so one receiver
         * can tell readers apart.
         */
        void onTagDetected(LLRPROAccessReport report, LLRPEndpoint endpoint);
        void onStateChange(EndpointState state, LLRPEndpoint endpoint);
        void onError(EndpointState state, String s, LLRPEndpoint endpoint);
        /**
         * Called on every socket close, before any reconnect is scheduled.
         */
        void onDisconnected(Connection connection, LLRPEndpoint endpoint);
    }

    /**
     * Set to AfterNTagOrEndOfROSpec by the constructor; this class only stores it for callers.
     */
    private ROReportSpec.ReportTrigger triggerMode;
    /**
     * The ROSpec last built by sendROSpec; the ENABLE_ROSPEC reply reads its start trigger to
     * decide whether START_ROSPEC is still needed.
     */
    private ROSpec roSpec;

    /**
     * GPO count from the last successful capabilities reply.
     */
    private int nGPOs = 0;

    /**
     * Status of the reader's last connection-attempt event; run resets it to Success and
     * onDisconnected uses it to pick a 2000 or 5000 ms reconnect delay.
     */
    private LLRPReaderEvent.ConnectionAttemptStatus openStatus;

    public SharedPreferences getSp()
    {
        return sp;
    }

    public void setSp(SharedPreferences sp)
    {
        this.sp = sp;
    }

    /**
     * Optional preferences store; when null the manufacturer is neither saved nor read.
     */
    private SharedPreferences sp;

    public ROReportSpec.ReportTrigger getTriggerMode()
    {
        return triggerMode;
    }

    public void setTriggerMode(ROReportSpec.ReportTrigger triggerMode)
    {
        this.triggerMode = triggerMode;
    }

    public TagAggregator getAggregator() {
        return aggregator;
    }

    public void setAggregator(TagAggregator aggregator) {
        this.aggregator = aggregator;
    }


    /**
     * sendROSpec caps this by the reader's maximum, and a capabilities reply reporting no antennas
     * resets it to 0.
     */
    public int getAntennaCount() {
        return antennaCount;
    }

    public void setAntennaCount(int antennaCount) {
        this.antennaCount = antennaCount;
    }

    public int getPowerLevel() {
        return powerLevel;
    }

    /**
     * A positive level makes the capabilities request ask for all capabilities.
     */
    public void setPowerLevel(int powerLevel) {
        this.powerLevel = powerLevel;
    }

    public int getDwellTime() {
        return dwellTime;
    }

    public void setDwellTime(int dwellTime) {
        this.dwellTime = dwellTime;
    }

    public boolean isPollReader() {
        return pollReader;
    }


    /**
     * Lock for the userDisconnect and disconnectCancelled checks, so a scheduled reconnect or
     * disconnect cannot act while stop, pause or onDisconnected is changing them.
     */
    private final Object syncObject = new Object();

    public LLRPEndpoint(boolean pollReader)
    {
        this.pollReader = pollReader;
        this.triggerMode = ROReportSpec.ReportTrigger.AfterNTagOrEndOfROSpec;
    }

    /**
     * Does nothing when no watchdog runs; Timer.cancel also drops the scheduled task, so it does
     * not fire again.
     */
    private void cancelWatchDog()
    {
        if(watchDog != null)
        {
            watchDog.cancel();
            watchDog = null;
        }
    }

    /**
     * Starts a fresh Timer that first fires after 60 s and then every 30 s, resetting the counter.
     * With no message in between, expirations at 60, 90 and 120 s bring the counter to 3 and close
     * the socket. onReceiveMessage cancels it on every message, so only the message types that
     * call this method keep it running.
     */
    private void startWatchDog()
    {
        watchDogCounter = 0;
        watchDog = new Timer();
        watchDog.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                watchDogCounter++;
                FileLog.d("watchDog" + id, String.format("watchDog timer expired %d", watchDogCounter));
                if(watchDogCounter >= 3)
                {
                    FileLog.d("watchDog" + id, "Closing socket");
                    connection.disconnect();
                    // The timer cancels itself once it has closed the socket, so the count stops.
                    cancelWatchDog();
                }
            }}, 60*1000, 30*1000);
    }

    /**
     * Resets the per-connection flags before the base class opens the connection; port 0 means the
     * LLRP default. MainLoopRun also calls this to reconnect.
     */
    @Override
    public void run(String hostAddress, int hostPort, Object context)
    {
        if(fileTrace)
        {
            FileLog.open("llrplog.txt", Log.DEBUG, 0);
        }
        FileLog.d("LLRPEndpoint", "run");
        closing = false;
        connectFailed = false;
        // Assume success until a reader event says otherwise, so the reconnect delay starts as the
        // short one.
        openStatus = LLRPReaderEvent.ConnectionAttemptStatus.Success;
        super.run(hostAddress, hostPort != 0 ? hostPort : LLRP_PORT, context);
    }


    /**
     * Tears down in steps that match the current state. In Active it deletes the ROSpecs, and the
     * DELETE_ROSPEC reply then moves to Connected and closes the connection. In Connected it
     * closes the connection directly, and in any other state the base class stops.
     */
    @Override
    public void stop()
    {
        FileLog.d("LLRPEndpoint", "stop");
        synchronized (syncObject)
        {
            // After a failed setup userDisconnect is left unchanged, so onDisconnected still
            // schedules a reconnect unless it was already set.
            if (!connectFailed)
                userDisconnect = true;
        }
        // When closing is set, the socket is disconnected directly rather than starting another
        // exchange.
        if (closing)
            connection.disconnect();
        else if (state == EndpointState.Active)
            deleteROSpecs();
        else if (state == EndpointState.Connected)
            closeConnection();
        else
            super.stop();
        // The file log is only closed on a user stop, so tracing continues across a failure-driven
        // reconnect.
        if(userDisconnect && fileTrace)
            FileLog.close();
    }


    /**
     * Unlike stop, it closes the connection without deleting the ROSpec, so the reader may still
     * hold it active and GET_ROSPECS on the next connection can resume straight into Active.
     * userDisconnect is always set, so no reconnect follows.
     */
    @Override
    public void pause()
    {
        synchronized (syncObject)
        {
            userDisconnect = true;
        }
        if(state == EndpointState.Disconnected || state == EndpointState.Stopped)
            super.pause();
        else
            closeConnection();
    }


    /**
     * Asks the reader for buffered tag data; the answers come back as RO_ACCESS_REPORT messages.
     * Sends without checking state.
     */
    public void getTags()
    {
        lastMessage = 60; // GET_REPORT
        LLRPGetReport getReport = new LLRPGetReport(version, getNextMsgId());
        DataBuffer buf = new DataBuffer(256);
        getReport.serialize(buf);
        connection.send(buf);
    }

    /**
     * With a positive timeout, a main-looper check runs after that delay and falls back to version
     * 1, with a 3000 ms capabilities timeout, if the endpoint is still Negotiating and no reply
     * has set gotVersionResponse.
     */
    private void getSupportedVersions(int timeout)
    {
        lastMessage = 46; // GET_SUPPORTED_VERSIONS
        LLRPGetSupportedVersions getVersions = new LLRPGetSupportedVersions(getNextMsgId());
        DataBuffer buf = new DataBuffer(256);
        getVersions.serialize(buf);
        gotVersionResponse = false;
        if(timeout > 0)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                    () -> {
                        if (state == EndpointState.Negotiating && !gotVersionResponse) {
                            FileLog.d("timeOut" + id, "Skip version negotiation");
                            useVersion1(3000);
                        }
                    }, timeout);
        }
        connection.send(buf);
    }

    /**
     * Its reply (type 57) completes negotiation and moves the endpoint to Connected.
     */
    private void setVersion(byte ver)
    {
        lastMessage = 47; // SET_VERSION
        LLRPSetVersion setVersion = new LLRPSetVersion(ver, getNextMsgId());
        DataBuffer buf = new DataBuffer(256);
        setVersion.serialize(buf);
        connection.send(buf);
    }

    /**
     * Only sends while Active and returns whether it did; the parameter named state shadows the
     * field, hence this.state.
     */
    @Override
    public boolean writeGPOData(int port, boolean state)
    {
        if(this.state == EndpointState.Active) {
            FileLog.d("writeGPOData", String.format("Port %d, state %d", port, state ? 1 : 0));
            lastMessage = 3;
            LLRPWriteGPOData gpoData = new LLRPWriteGPOData(version, getNextMsgId());
            gpoData.setPort((short) port);
            gpoData.setState(state);
            DataBuffer buf = new DataBuffer(256);
            gpoData.serialize(buf);
            connection.send(buf);
        }
        return this.state==EndpointState.Active;
    }

    /**
     * Clears maxTransmitPowerIndex, so it stays 0 unless a successful reply sets it. With a
     * positive timeout, a main-looper check finding the endpoint still Connected with no reply
     * skips ahead to GET_ROSPECS.
     */
    private void getReaderCapabilities(int timeout)
    {
        lastMessage = 1; // GET_READER_CAPABILITIES
        LLRPGetCapabilities getCapabilities = new LLRPGetCapabilities(version, getNextMsgId());
        maxTransmitPowerIndex = 0;
        if(powerLevel > 0) // make sure to fetch max power index
            getCapabilities.setAllCapabilities(true);
        DataBuffer buf = new DataBuffer(256);
        getCapabilities.serialize(buf);
        gotReaderCapabilities = false;
        if(timeout > 0)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                    () -> {
                        if (state == EndpointState.Connected && !gotReaderCapabilities) {
                            FileLog.d("timeOut" + id, "Skip get capabilities");
                            getROSpecs();
                        }
                    }, timeout);
        }
        connection.send(buf);
    }

    /**
     * Builds a fresh ROSpec each time. When antennaCount and maxAntennas are both positive and the
     * manufacturer differs from 43690, the antenna list becomes IDs 1 to min(maxAntennas,
     * antennaCount); for example maxAntennas 4 and antennaCount 2 give {1, 2}. Otherwise the
     * ROSpec keeps its own antenna setting. The IDs are set before serialize runs.
     */
    private void sendROSpec()
    {
        lastMessage = 20; // ADD_ROSPEC
        roSpec = new ROSpec(ROSPEC_ID, pollReader);
        LLRPAddROSpec addSpec = new LLRPAddROSpec(version, roSpec, getNextMsgId());
        if (antennaCount > 0 && maxAntennas > 0 && manufacturer != 43690) {
            int count = Math.min(maxAntennas, antennaCount);

            short[] ids = new short[count];
            for (int i = 0; i < count; i++)
                ids[i] = (short) (i + 1);
            roSpec.getAiSpec().setAntennaIDs(ids);
        }
        // Larger buffer than the other requests, since ADD_ROSPEC carries the whole ROSpec.
        DataBuffer buf = new DataBuffer(1024);
        addSpec.serialize(buf);
        connection.send(buf);
    }

    /**
     * Its reply decides between resuming an already active ROSpec and running the full setup.
     */
    private void getROSpecs()
    {
        lastMessage = 26; // GET_ROSPECS
        LLRPGetROSpecs getSpecs = new LLRPGetROSpecs(version, getNextMsgId());
        DataBuffer buf = new DataBuffer(256);
        getSpecs.serialize(buf);
        connection.send(buf);
    }

    /**
     * In Active its reply leads on to deleteROSpecs.
     */
    private void stopROSpecs()
    {
        lastMessage = 23; // STOP_ROSPEC
        LLRPStopROSpec stopROSpec = new LLRPStopROSpec(version, ROSPEC_ID, getNextMsgId());
        DataBuffer buf = new DataBuffer(256);
        stopROSpec.serialize(buf);
        connection.send(buf);
    }

    private void enableEvents()
    {
        lastMessage = 64; // ENABLE_EVENTS_AND_REPORTS
        LLRPEnableEventsAndReports enableEvents = new LLRPEnableEventsAndReports(version, getNextMsgId());
        DataBuffer buf = new DataBuffer(256);
        enableEvents.serialize(buf);
        connection.send(buf);
    }

    /**
     * Shared fallback when negotiation is skipped or times out. It forces version 1, enters
     * Connected and continues with capabilities, passing the timeout on so a silent reader still
     * reaches GET_ROSPECS.
     */
    private void useVersion1(int timeout)
    {
        version = 0x01;
        state = EndpointState.Connected;
        if(aggregator == null)
            onStateChange(state);
        else
            aggregator.onStateChange(state, this);
        getReaderCapabilities(timeout);
    }


    /**
     * Divides reader microseconds down to milliseconds and adds timeDelta; with timeDelta 600000,
     * reader time 401000000 gives 401000 + 600000 = 1001000 ms.
     */
    public long readerTimeToLocalTime(long readerTimeMicro)
    {
        return readerTimeMicro / 1000 + timeDelta;
    }

    /**
     * Inverse of readerTimeToLocalTime: with the same delta, (1001000 - 600000) * 1000 = 401000000
     * µs; sub-millisecond digits dropped on the way in do not come back.
     */
    public long localTimeToReaderTime(long localTime)
    {
        return (localTime - timeDelta) * 1000;
    }


    /**
     * Only logs; the LLRP exchange begins when the reader sends its connection-attempt
     * READER_EVENT.
     */
    @Override
    public void onConnected(Connection conn, Object context)
    {
        FileLog.d("onConnected", "TCP connection opened");
    }

    @Override
    public void onConnectFailed(Connection conn, Object context, IOException e)
    {
        FileLog.d("onConnectFailed", e.toString());
    }

    /**
     * Closes the socket after a failed connection-attempt event, unless onDisconnected has run in
     * the meantime and set disconnectCancelled; the check runs under syncObject, so the two cannot
     * interleave.
     */
    public class MainLoopRunDisconnect implements Runnable
    {
        @Override
        public void run()
        {
            synchronized (syncObject)
            {
                if(!disconnectCancelled)
                {
                    if (connection != null) {
                        FileLog.d("MainLoopRun-Disconnect" + id, "started");
                        connection.disconnect();
                    }
                }
            }
        }
    }

    /**
     * Resets per-connection protocol state and then either schedules a reconnect or, after a user
     * disconnect, settles in Stopped. Setting disconnectCancelled first keeps a pending
     * MainLoopRunDisconnect from closing the next connection.
     */
    @Override
    public void onDisconnected(Connection conn, Object context, Exception e)
    {
        FileLog.d("onDisconnected", String.format("TCP connection %s", userDisconnect?"closed":"lost"));
        if(!userDisconnect && e!= null)
            FileLog.d("onDisconnected", e.toString());

        synchronized (syncObject)
        {
            disconnectCancelled = true;
        }
        closing = false;
        if(state != EndpointState.Stopped)
            state = EndpointState.Disconnected;
        // Back to version 2 and message ID 1, so the next connection negotiates from scratch.
        version = 0x02;
        msgId.set(1);
        cancelWatchDog();
        if(aggregator != null)
            aggregator.onDisconnected(conn, this);
        if(!userDisconnect)
        {
            // A connection the reader refused is retried after 5000 ms, any other loss after 2000
            // ms.
            int timeout = openStatus == LLRPReaderEvent.ConnectionAttemptStatus.Success ? 2000 : 5000;

            FileLog.d("onDisconnected", String.format("Retrying in %d seconds", timeout));
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new MainLoopRun(), timeout);
        }
        else
            state = EndpointState.Stopped;
    }


    /**
     * Dispatches on reply type and advances the setup chain. A successful READER_EVENT leads to
     * supported versions (56), then SET_VERSION (57), capabilities (11) and GET_ROSPECS (36). Next
     * come DELETE_ACCESSSPEC (51), DELETE_ROSPEC (31), reader config (12 then 13), ADD (30),
     * ENABLE (34) and START (32), ending in Active. Failures in add, enable or start report an
     * error and close the connection.
     */
    @Override
    public void onReceiveMessage(Connection conn, Object context, Object messageObj)
    {
        // Any message stops the watchdog; the branches that call startWatchDog rearm it, and the
        // rest leave it off.
        cancelWatchDog();
        LLRPResponse response = (LLRPResponse)messageObj;
        int statusCode = response.getStatus();
        if(statusCode != 0)
            FileLog.d("onReceiveMessage"+id, String.format("%d: Error %d - %s", lastMessage, statusCode, response.errorDescription));
        switch(response.getMsgType())
        {
            case 30: // ADD_ROSPEC response
                if (statusCode == 0)
                {
                    FileLog.d("onReceiveMessage"+id, "ADD_ROSPEC succeeded");
                    enableROSpecs(ROSPEC_ID);
                }
                else
                {
                    FileLog.d("onReceiveMessage"+id, "ADD_ROSPEC failed");
                    LLRPAddROSpecResponse addRespose = (LLRPAddROSpecResponse)response;
                    if(aggregator != null)
                        aggregator.onError(state, String.format("Add ROSpec error: %s", addRespose.getErrorDescription()), this);
                    // Marks the failure, so a later stop leaves userDisconnect alone; the
                    // connection is then closed.
                    connectFailed = true;
                    closeConnection();
                }
                break;
            case 36: // GET_ROSPECS response
                LLRPGetROSpecsResponse getSpecResp = (LLRPGetROSpecsResponse)response;
                // Only this endpoint's ROSpec found Active counts as a resume; any other answer,
                // including an error, starts the full setup by clearing access specs.
                if(getSpecResp.getStatus() == 0 && getSpecResp.getROSPecId() == ROSPEC_ID &&
                        getSpecResp.getState() == ROSpec.ROSpecState.Active)
                {
                    // reconnect
                    FileLog.d("onReaderEvent"+id, "GET_ROSPECS (reconnect)");
                    state = EndpointState.Active;
                    if(aggregator == null)
                        onStateChange(state);
                    else
                        aggregator.onStateChange(state, this);
                    startWatchDog();
                }
                else
                {
                    FileLog.d("onReaderEvent"+id, "GET_ROSPECS (resend ROSPec)");
                    // new connection
                    deleteAccessSpecs();
                }
                break;
            case 31: // DELETE_ROSPEC response
                if(statusCode != 0)
                    FileLog.d("onReceiveMessage"+id, "DELETE_ROSPEC failed (ignored)");
                else
                    FileLog.d("onReceiveMessage"+id, "DELETE_ROSPEC completed");
                // DELETE_ROSPEC serves both teardown and setup. In Active it came from stop or a
                // STOP_ROSPEC reply, so the endpoint steps down to Connected and closes. In
                // Connected it is part of the setup chain and continues with reader config.
                if(state==EndpointState.Active)
                {
                    state = EndpointState.Connected;
                    if (aggregator == null)
                        onStateChange(state);
                    else
                        aggregator.onStateChange(state, this);
                    closeConnection();
                }
                else if(state==EndpointState.Connected)
                    getReaderConfig();
                break;
            case 33: // STOP_ROSPEC response
                if(statusCode != 0)
                    FileLog.d("onReceiveMessage"+id, "STOP_ROSPEC failed (ignored)");
                else
                    FileLog.d("onReceiveMessage"+id, "STOP_ROSPEC completed");
                if(state == EndpointState.Active)
                    deleteROSpecs();
                break;
            case 57: // SET_VERSION response
                // Statuses 0 and 112 keep the negotiated version, and any other error drops to
                // version 1. The chain then continues with capabilities, without a timeout.
                if(statusCode != 0 && statusCode != 112)
                    version = 1;
                FileLog.d("onReceiveMessage"+id, String.format("SET_VERSION:%d", version));
                state = EndpointState.Connected;
                if(aggregator == null)
                    onStateChange(state);
                else
                    aggregator.onStateChange(state, this);
                getReaderCapabilities(0);
                break;
            case 34: // ENABLE_ROSPEC response
                if (statusCode == 0)
                {
                    // A Null start trigger means the reader waits for START_ROSPEC; with any other
                    // trigger the reader starts it on its own.
                    if(roSpec != null && roSpec.getBoundarySpec().getStartTrigger().getType() == ROSpecStartTrigger.StartTriggerType.Null) {
                        // start immediate
                        FileLog.d("onReceiveMessage"+id, "ENABLE_ROSPEC succeeded (start)");
                        startROSpecs(ROSPEC_ID);
                    }
                    else
                    {
                        // started by the start trigger, we are done
                        FileLog.d("onReceiveMessage"+id, "ENABLE_ROSPEC succeeded (done)");
                        state = EndpointState.Active;
                        if (aggregator == null)
                            onStateChange(state);
                        else
                            aggregator.onStateChange(state, this);

                        startWatchDog();
                    }
                } else {
                    FileLog.d("onReceiveMessage"+id, "ENABLE_ROSPEC failed");
                    if(aggregator != null)
                        aggregator.onError(state, String.format("Enable ROSpec error: %s", response.getErrorDescription()), this);
                    connectFailed = true;
                    closeConnection();
                }
                break;
            case 62: // KEEP_ALIVE
                LLRPKeepAlive keepAlive = (LLRPKeepAlive)response;
                FileLog.d("onReceiveMessage", String.format("KEEP_ALIVE(%d), version %d", keepAlive.getVersion(), version));
                LLRPKeepAliveAck ack = new LLRPKeepAliveAck(version, keepAlive.getMsgId());
                // The ack echoes the reader's message ID and uses the lower of the two versions;
                // for example, endpoint 2 and keep-alive 1 give 1.
                ack.setVersion(version > keepAlive.getVersion() ? keepAlive.getVersion() : version);
                lastMessage = 72; // KEEP_ALIVE_ACK
                DataBuffer buf = new DataBuffer(256);
                ack.serialize(buf);
                conn.send(buf);
                startWatchDog();
                break;
            case 4: // CLOSE_CONNECTION
                FileLog.d("onReceiveMessage"+id, "CLOSE_CONNECTION");
                // Stepping to Disconnected first keeps stop() out of its Active and Connected
                // teardown branches.
                state = EndpointState.Disconnected;
                if(aggregator == null)
                    onStateChange(state);
                else
                    aggregator.onStateChange(state, this);
                stop();
                break;
            case 63: // READER_EVENT
                LLRPReaderEvent event = (LLRPReaderEvent)messageObj;
                if (event.isConnectionAttempt())
                {
                    // Stored for either outcome, so onDisconnected can choose the reconnect delay.
                    openStatus = event.getConnectionOpenStatus();
                    if (event.getConnectionOpenStatus() == LLRPReaderEvent.ConnectionAttemptStatus.Success) {
                        FileLog.d("onReaderEvent"+id, "Connection attempt");
                        state = EndpointState.Negotiating;
                        if(aggregator == null)
                            onStateChange(state);
                        else
                            aggregator.onStateChange(state, this);
                        localTime = event.getTimeStamp() / 1000l;
                        if (!event.isUpTime()) {
                            // A wall-clock timestamp gives the offset between local receive time
                            // and reader time; an uptime timestamp leaves the offset at 0.
                            timeDelta = conn.getReceiveTime() - event.getTimeStamp() / 1000;
                        }
                        else
                            timeDelta = 0;

                        if (!skipVersionNegotiation)
                            getSupportedVersions(RESPONSE_TIMEOUT);
                        else
                        {
                            FileLog.d("onReaderEvent"+id, "Skip version negotiation");
                            useVersion1(0);
                        }
                    }
                    else {
                        FileLog.d("onReaderEvent"+id, "Error:" + event.getConnectionOpenStatus().name());
                        if(aggregator != null) {
                            if (state == EndpointState.Disconnected)
                                aggregator.onError(state, String.format("Connection failed with error: %s", event.getConnectionOpenStatus().name()), this);
                            else
                                aggregator.onError(state, String.format("Reader event: %s", event.getConnectionOpenStatus().name()), this);
                        }
                        // While Active a failed attempt is only reported, and for
                        // OtherConnectionOpen the socket is left open. In every other case it is
                        // closed after 250 ms through MainLoopRunDisconnect, which onDisconnected
                        // can cancel meanwhile.
                        if (state != EndpointState.Active && event.getConnectionOpenStatus() != LLRPReaderEvent.ConnectionAttemptStatus.OtherConnectionOpen) {
                            disconnectCancelled = false;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new MainLoopRunDisconnect(), 250);
                        }
                    }
                }
                else {
                    FileLog.d("onReaderEvent"+id, String.format("event type %d", event.getParamType()));
                    // Any other reader event counts as a sign of life and rearms the watchdog.
                    startWatchDog();
                }
                break;
            case 32: // START_ROSPEC response
                // Status 101 is treated as success, like 0.
                if (statusCode == 0 || statusCode == 101)
                {
                    FileLog.d("onReceiveMessage"+id, "START_ROSPEC succeeded");
                    state = EndpointState.Active;
                    if(aggregator == null)
                        onStateChange(state);
                    else
                        aggregator.onStateChange(state, this);
                    startWatchDog();
                }
                else
                {
                    FileLog.d("onReceiveMessage"+id, "START_ROSPEC failed");
                    if(aggregator != null)
                        aggregator.onError(state, String.format("Start ROSpec error: %s", response.getErrorDescription()), this);
                    connectFailed = true;
                    closeConnection();
                }
                break;
            case 61: // RO_ACCESS_REPORT
                LLRPROAccessReport rorep= (LLRPROAccessReport)response;
                if(aggregator == null)
                    onTagDetected(rorep);
                else
                    aggregator.onTagDetected(rorep, this);
                startWatchDog();
                break;
            case 51: // DELETE_ACCESSSPEC response
                if(statusCode != 0)
                    FileLog.d("onReceiveMessage"+id, "DELETE_ACCESSSEPC failed (ignored)");
                else
                    FileLog.d("onReceiveMessage"+id, "DELETE_ACCESSSPEC completed");
                // Runs whether or not the delete succeeded, so a reader without access specs still
                // moves on.
                deleteROSpecs();
                break;
            case 56: // GET_SUPPORTED_VERSIONS response
                // A reply that arrives after the timeout fallback has already left Negotiating is
                // ignored.
                if(state == EndpointState.Negotiating) {
                    gotVersionResponse = true;
                    if (statusCode == 0) {
                        LLRPGetSupportedVersionsResponse versionsResponse = (LLRPGetSupportedVersionsResponse) response;
                        version = versionsResponse.getSupportedVersion();
                        if (version > 2) // accept 0x02 as max version
                            version = 0x02;
                        FileLog.d("onReceiveMessage"+id, String.format("GET_SUPPORTED_VERSIONS:%d", version));
                        setVersion(version);
                    } else if(LLRPResponse.isUnsupportedVersionError(statusCode) ) {
                        FileLog.d("onReceiveMessage"+id, "Version negotiation failed");
                        useVersion1(0);
                    } else {
                        FileLog.d("onReceiveMessage"+id, String.format("Get versions error: %s", response.getErrorDescription()));
                        if (aggregator != null)
                            aggregator.onError(state, String.format("Get versions error: %s", response.getErrorDescription()), this);
                    }
                }
                break;
            case 100: // ERROR_MESSAGE
                LLRPErrorResponse errorResponse = (LLRPErrorResponse) response;
                // In Negotiating, an unsupported-version status here falls back to version 1 just
                // as useVersion1 would, but without a capabilities timeout.
                if(state == EndpointState.Negotiating && LLRPResponse.isUnsupportedVersionError(errorResponse.getStatus()))
                {
                    FileLog.d("onErrorResponse", "Version negotiation failed, try version 1");
                    version = 0x01;
                    state = EndpointState.Connected;
                    if(aggregator == null)
                        onStateChange(state);
                    else
                        aggregator.onStateChange(state, this);
                    getReaderCapabilities(0);
                }
                else
                {
                    FileLog.d("onErrorResponse", String.format("Error(%d): %s", lastMessage, errorResponse.getErrorDescription()));
                    // errors answering a keep-alive ack are not reported
                    if(aggregator != null && lastMessage != 72)
                        aggregator.onError(state, String.format("Error: %s", errorResponse.getErrorDescription()), this);
                }
                // Rearmed after both branches.
                startWatchDog();
                break;
            case 11: // GET_READER_CAPABILITIES response
                FileLog.d("onReceiveMessage"+id, String.format("GET_READER_CAPABILITIES (%d)", statusCode));
                // Set even on failure, so the timeout check does not also call getROSpecs.
                gotReaderCapabilities = true;
                if(statusCode == 0 ) {
                    LLRPGetCapabilitiesResponse capValues = (LLRPGetCapabilitiesResponse) response;
                    manufacturer = capValues.getManufacturer();
                    maxAntennas = capValues.getMaxAntennas();
                    saveManufacturer(manufacturer);
                    nGPOs = capValues.getNumGPOs();
                    maxTransmitPowerIndex = capValues.getMaxTransmitPowerIndex();
                    minTransmitPowerIndex = capValues.getMinTransmitPowerIndex();
                    // With no antennas reported, antennaCount 0 makes sendROSpec leave the antenna
                    // list alone.
                    if(maxAntennas == 0)
                        antennaCount = 0;
                    FileLog.d("Capabilities", String.format("Manufacturer: %d, Max antennas: %d", manufacturer, maxAntennas));
                }
                // Continues regardless of status.
                getROSpecs();
                break;
            case 12: // GET_READER_CONFIG response
                FileLog.d("onReceiveMessage"+id, String.format("GET_READER_CONFIG (%d)", statusCode));
                // Defaults of 1 are sent back when the config read fails.
                short hopTable = 1;
                short channelIndex = 1;
                if(statusCode == 0) {
                    LLRPGetReaderConfigResponse configResponse = (LLRPGetReaderConfigResponse) response;
                    hopTable = configResponse.getHopTableId();
                    channelIndex = configResponse.getChannelIndex();
                }
                setReaderConfig(hopTable, channelIndex, false);
                break;
            case 13: // SET_READER_CONFIG response
                FileLog.d("onReceiveMessage"+id, String.format("SET_READER_CONFIG (%d)", statusCode));
                // Outside Active the setup continues with ADD_ROSPEC; in Active nothing follows.
                if(state != EndpointState.Active)
                    sendROSpec();
                break;
            default:
                FileLog.d("onReceiveMessage"+id, String.format("Unknown message %d",response.getMsgType()));
        }
    }

    /**
     * Stores the value under ReaderManufacturer with apply, which writes in the background.
     */
    private void saveManufacturer(int manufacturer)
    {
        if(sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("ReaderManufacturer", manufacturer);
            editor.apply();
        }
    }

    /**
     * Returns 0 when no store is set or nothing was saved.
     */
    private int getReaderManufacturer()
    {
        if(sp != null)
            return sp.getInt("ReaderManufacturer", 0);
        return 0;
    }

    /**
     * Posted by onDisconnected to reconnect after a delay. The lock and the userDisconnect check
     * let a stop or pause that lands during the delay cancel the retry.
     */
    public class MainLoopRun implements Runnable
    {
        @Override
        public void run()
        {
            synchronized (syncObject)
            {
                FileLog.d("MainLoopRun"+id, "started");
                if (!userDisconnect) {
                    // a reconnect after an unanswered version request skips the negotiation
                    if(lastMessage == 46)
                        skipVersionNegotiation = true;
                    // skipVersionNegotiation is not cleared anywhere in this class, so all later
                    // reconnects of this endpoint also use version 1.
                    LLRPEndpoint.this.run(hostAddress, hostPort, context);
                }
            }
        }
    }

    /**
     * Hook for subclasses, called instead of the aggregator when none is set; empty here.
     */
    public void onStateChange(EndpointState state)
    {

    }

    /**
     * Called for each RO_ACCESS_REPORT when no aggregator is set; empty here.
     */
    public void onTagDetected(LLRPROAccessReport rorep)
    {

    }



}
