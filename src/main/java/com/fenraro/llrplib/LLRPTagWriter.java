/*
 * Drives an RFID reader over LLRP so that it reports the tags it sees and can write a new EPC onto
 * a chosen tag, with progress sent to a TagWriterDelegate. start connects to the reader, and the
 * reader's connection event sets off a chain in which each reply handled in onReceiveMessage sends
 * the next request: capabilities, delete access specs, delete ROSpecs, then get reader config,
 * which leaves the state Connected and reports "Ready". read() or write() then sends the reader
 * config. Its reply adds the ROSpec, in write mode adds and enables an AccessSpec carrying the new
 * EPC, and enables the ROSpec, which makes the state Active. stop() and stopOperation() run the
 * delete chain back to Connected, and stop() then closes the connection, while a disconnect that
 * was not asked for schedules a reconnect. The fields writeTag, stop and the inherited state are
 * shared by the public calls and the reply handler, and they decide which request follows each
 * reply.
 */
package com.fenraro.llrplib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class LLRPTagWriter extends EndPoint {
    /**
     * Callbacks are invoked from onReceiveMessage and onDisconnected, and every call site checks
     * that the delegate is non-null first.
     */
    public interface TagWriterDelegate {
        void statusChanged(String message);
        void tagDetected(String epc);
        void writeCompleted(String epc, int result, String errorText);
    }

    private final static int LLRP_PORT = 5084;
    /**
     * The same ROSPEC_ID is used to add and enable the ROSpec, so both steps refer to one spec;
     * ACCESSSPEC_ID is paired the same way for the AccessSpec.
     */
    private final static int ROSPEC_ID = 82022;
    private final static int ACCESSSPEC_ID = 1782022;
    /**
     * Set by start() and stop(); on a disconnect it decides whether to reconnect, and on the
     * reader-config reply whether to close the connection.
     */
    private boolean stop;
    private TagWriterDelegate delegate;
    private String lastTag = null;
    /**
     * Must be non-null for write() to proceed, and is passed to addAccessSpec together with epc96;
     * read() clears it.
     */
    private String tagToWrite = null;
    /**
     * The new EPC as bytes, converted from the hex string in write() and sent in the AccessSpec.
     */
    private byte[] epc96;
    /**
     * Hop table and channel start at 1, are replaced by the reader's values on a successful
     * GET_READER_CONFIG reply, and are sent back in every setReaderConfig call.
     */
    private short hopTable = 1;
    private short channelIndex = 1;
    private String address;
    /**
     * Chooses the write path after ADD_ROSPEC and makes access reports deliver writeCompleted;
     * read(), stop(), stopOperation() and a lost connection reset it.
     */
    private boolean writeTag;
    private boolean connected;
    /**
     * Serializes start(), stop(), the state reset on a lost connection and super.stop() after a
     * failed connection attempt.
     */
    private final Object lockObject = new Object();

    public LLRPTagWriter(TagWriterDelegate delegate) {
        super();
        // Protocol version stamped on outgoing messages such as the capability request and
        // keepalive ack.
        version = 1;
        this.delegate = delegate;
    }

    public int getPowerLevel() {
        return powerLevel;
    }

    public void setPowerLevel(int powerLevel) {
        this.powerLevel = powerLevel;
    }

    public TagWriterDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(TagWriterDelegate delegate) {
        this.delegate = delegate;
    }

    public String getLastTag() {
        return lastTag;
    }

    public void setLastTag(String lastTag) {
        this.lastTag = lastTag;
    }

    public String getTagToWrite() {
        return tagToWrite;
    }

    public void setTagToWrite(String tagToWrite) {
        this.tagToWrite = tagToWrite;
    }

    /**
     * Reports false as soon as stop() is called, even while the socket is still closing.
     */
    public boolean isConnected() {
        return !stop && connected;
    }

    /**
     * The address is kept so that the delayed reconnect in onDisconnected can call start again
     * with it.
     */
    public void start(String address) {
        stop = false;
        synchronized (lockObject) {
            this.address = address;
            run(address, LLRP_PORT, null);
        }
    }

    /**
     * Stop the current operation and close the connection
     */
    @Override
    public void stop() {
        // The way the connection is torn down depends on the state: when Active, the specs are
        // deleted first and the config reply then closes the connection because stop is set;
        // during setup it closes at once; otherwise only the base endpoint is stopped.
        synchronized (lockObject) {
            stop = true;
            writeTag = false;
            if (state == EndpointState.Active) {
                deleteAccessSpecs();
            } else if (state == EndpointState.Connected || state == EndpointState.Negotiating) {
                closeConnection();
            } else {
                super.stop();
            }
        }
    }

    /**
     * Switches to read-only mode, and forgets the last tag so that the next report fires
     * tagDetected again.
     */
    public void read() {
        writeTag = false;
        lastTag = null;
        tagToWrite = null;
        Log.d("TagWriter", String.format("Read power level %d%%", this.powerLevel));
        // Config is sent only in the Connected state; while Active, stopOperation must run and
        // "Ready" arrive before a new read or write takes effect.
        if (state == EndpointState.Connected) {
            setReaderConfig(hopTable, channelIndex, writeTag);
        }
    }

    /**
     * Returns false, and sends nothing, when no target tag is set, epc is null, or the hex
     * conversion yields null; otherwise it arms write mode and, if Connected, starts the setup
     * chain.
     */
    public boolean write(String epc) {
        if (this.tagToWrite == null || epc == null) return false;
        writeTag = true;
        epc96 = LLRPUtils.hexStringToBytes(epc);
        if (epc96 == null) {
            Log.d("TagWriter", String.format("New tag %s is not a valid EPC string", epc));
            return false;
        }
        Log.d("TagWriter", String.format("Write power level %d%%", writeTag ? 100 : powerLevel));
        if (state == EndpointState.Connected) {
            setReaderConfig(hopTable, channelIndex, writeTag);
        }
        return true;
    }

    /**
     * Deletes the specs but keeps the connection; because stop stays false, the chain ends at
     * "Ready" without closing.
     */
    public void stopOperation() {
        if (state == EndpointState.Active) {
            deleteAccessSpecs();
            writeTag = false;
        }
    }

    @Override
    public void onConnectFailed(Connection c, Object param, IOException ex) {
        connected = false;
    }

    @Override
    public void onConnected(Connection c, Object param) {
        connected = true;
        Log.d("LLRPTW", "Connected");
    }

    /**
     * After an unexpected loss, the state is forced to Disconnected and a reconnect is posted to
     * the main looper one second later; after stop() nothing happens.
     */
    @Override
    public void onDisconnected(Connection c, Object param, Exception ex) {
        connected = false;
        if (!stop) {
            Log.d("LLRPTW", "Connection lost");
            synchronized (lockObject) {
                writeTag = false;
                state = EndpointState.Disconnected;
            }
            if (delegate != null) {
                delegate.statusChanged("Disconnected");
            }
            // Reconnect in 1 sec
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Checked again when the timer fires, so a stop() during the one-second wait
                // cancels the reconnect.
                if (!stop) {
                    Log.d("LLRTPTW", "Trying to reconnect");
                    start(address);
                }
            }, 1000);
        }
    }

    /**
     * lastMessage records which request is outstanding, for the error logs; maxTransmitPowerIndex
     * is zeroed until the reply supplies the real value.
     */
    private void getReaderCapabilities() {
        lastMessage = 1;
        LLRPGetCapabilities cap = new LLRPGetCapabilities(version, getNextMsgId());
        maxTransmitPowerIndex = 0;
        // All capabilities are requested only when a positive power level is set.
        if (powerLevel > 0) {
            cap.setAllCapabilities(true);
        }
        DataBuffer request = new DataBuffer(256);
        cap.serialize(request);
        connection.send(request);
    }

    @Override
    public void onReceiveMessage(Connection c, Object param, final Object m) {
        LLRPResponse response = (LLRPResponse) m;
        int status = response.getStatus();
        // A non-zero status is logged here for every type, before the branch-specific handling.
        if (status != 0) {
            FileLog.d("onReceiveMessage" + id, String.format(Locale.getDefault(), "%d: Error %d - %s", lastMessage, status, response.errorDescription));
        }
        switch (response.getMsgType()) {
            case 11:
                if (status == 0) {
                    FileLog.d("onReceiveMessage" + id, "GET_READER_CAPABILITIES completed");
                    LLRPGetCapabilitiesResponse capResponse = (LLRPGetCapabilitiesResponse) response;
                    manufacturer = capResponse.getManufacturer();
                    maxAntennas = capResponse.getMaxAntennas();
                    maxTransmitPowerIndex = capResponse.getMaxTransmitPowerIndex();
                    minTransmitPowerIndex = capResponse.getMinTransmitPowerIndex();
                    if (maxAntennas == 0) {
                        antennaCount = 0;
                    }
                    FileLog.d("Capabilities", String.format("Manufacturer: %d, Max antennas: %d", manufacturer, maxAntennas));
                } else {
                    FileLog.d("onReceiveMessage" + id, String.format("GET_READER_CAPABILITIES failed:%d", status));
                }
                // The chain continues whether or not the capabilities reply succeeded, clearing
                // access specs first and then ROSpecs.
                deleteAccessSpecs();
                break;

            // End of both the setup and the teardown chain: "Ready" is reported even on failure,
            // in which case the previous hop table and channel are kept.
            case 12:
                if (status == 0) {
                    FileLog.d("onReceiveMessage" + id, "GET_READER_CONFIG completed (ready)");
                    LLRPGetReaderConfigResponse resp = (LLRPGetReaderConfigResponse) response;
                    hopTable = resp.getHopTableId();
                    channelIndex = resp.getChannelIndex();
                } else {
                    FileLog.d("onReceiveMessage" + id, String.format("GET_READER_CONFIG failed:%d", status));
                }
                if (delegate != null) {
                    delegate.statusChanged("Ready");
                }
                // A pending stop() completes here, once the specs are gone.
                if (stop) {
                    closeConnection();
                }
                break;

            // Reply to the close request: the final step of stop(), which releases the base
            // endpoint.
            case 4:
                FileLog.d("onReceiveMessage" + id, "CLOSE_CONNECTION");
                state = EndpointState.Disconnected;
                if (delegate != null) {
                    delegate.statusChanged("Disconnected");
                }
                super.stop();
                break;

            case 13:
                if (status == 0) {
                    FileLog.d("onReceiveMessage" + id, "SET_READER_CONFIG completed");
                } else {
                    FileLog.d("onReceiveMessage" + id, String.format("SET_READER_CONFIG failed:%d", status));
                }
                // The ROSpec is added even if the config failed, and writeTag picks its mode.
                addROSpecOneAntenna(ROSPEC_ID, writeTag);
                break;

            case 30:
                if (status == 0) {
                    FileLog.d("onReceiveMessage" + id, "ADD_ROSPEC succeeded");
                    // Write path: the AccessSpec must be added and enabled before the ROSpec is
                    // enabled, via the replies of type 50 and 52; the read path enables the ROSpec
                    // at once.
                    if (writeTag) {
                        addAccessSpec(ACCESSSPEC_ID, tagToWrite, epc96);
                    } else {
                        enableROSpecs(ROSPEC_ID);
                    }
                } else {
                    // On failure the chain stops here and the reader's error text is shown as the
                    // status.
                    FileLog.d("onReceiveMessage" + id, "ADD_ROSPEC failed");
                    LLRPAddROSpecResponse response1 = (LLRPAddROSpecResponse) response;
                    if (delegate != null) {
                        delegate.statusChanged(response1.getErrorDescription());
                    }
                }
                break;

            case 34:
                if (status == 0) {
                    FileLog.d("onReceiveMessage" + id, "ENABLE_ROSPEC succeeded");
                    // Only a successful enable reaches Active, the state in which stop() and
                    // stopOperation() delete the specs.
                    state = EndpointState.Active;
                } else {
                    FileLog.d("onReceiveMessage" + id, "ENABLE_ROSPEC failed");
                }
                break;

            case 31:
                if (status != 0) {
                    FileLog.d("onReceiveMessage" + id, "DELETE_ROSPEC failed");
                } else {
                    FileLog.d("onReceiveMessage" + id, "DELETE_ROSPEC completed");
                }
                // Reached at the end of the delete chain whatever the status, so the endpoint
                // always returns to Connected and refreshes the config.
                state = EndpointState.Connected;
                getReaderConfig();
                break;

            case 50:
                if (status == 0) {
                    FileLog.d("onReceiveMessage" + id, "ADD_ACCESSSPEC succeeded");
                    enableAccessSpec(ACCESSSPEC_ID);
                } else {
                    FileLog.d("onReceiveMessage" + id, "ADD_ACCESSSPEC failed");
                }
                break;

            case 52:
                if (status == 0) {
                    FileLog.d("onReceiveMessage" + id, "ENABLE_ACCESSSPEC succeeded");
                    enableROSpecs(ROSPEC_ID);
                } else {
                    FileLog.d("onReceiveMessage" + id, "ENABLE_ACCESSSPEC failed");
                }
                break;

            case 51:
                if (status != 0) {
                    FileLog.d("onReceiveMessage" + id, "DELETE_ACCESSSEPC failed");
                } else {
                    FileLog.d("onReceiveMessage" + id, "DELETE_ACCESSSPEC completed");
                }
                // Access specs are deleted before ROSpecs: type 51 leads to 31, which leads to the
                // config request.
                deleteROSpecs();
                break;

            case 61:
                // Only the first tag in a report is used; an empty or missing list is ignored.
                ArrayList<LLRPROAccessReport.TagData> tags = ((LLRPROAccessReport) response).getTags();
                if (tags != null && tags.size() > 0) {
                    String tag = LLRPUtils.bytesToHexString(tags.get(0).getTag());
                    Log.d("AccessReport", String.format("Tag:%s", tag));
                    // Each report that carries a write result produces one writeCompleted, with
                    // result 0 and null error text on success.
                    if (writeTag) {
                        C1G2WriteOpSpecResult opSpecResult = tags.get(0).getWriteOpSpecResult();
                        if (opSpecResult != null) {
                            try {
                                if (opSpecResult.getResult() == 0) {
                                    if (delegate != null) {
                                        delegate.statusChanged(String.format(Locale.getDefault(), "Wrote %d words successfully", opSpecResult.getWordCount()));
                                        delegate.writeCompleted(tag, 0, null);
                                    }
                                } else {
                                    if (delegate != null) {
                                        delegate.statusChanged(opSpecResult.getError());
                                        delegate.writeCompleted(tag, opSpecResult.getResult(), opSpecResult.getError());
                                    }
                                }
                            } catch (Exception e) {
                                Log.d("AccessReport", e.toString());
                            }
                        }
                    }
                    if (tag != null && !tag.isEmpty()) {
                        // tagDetected fires only when the EPC differs from the previous one:
                        // reports A, A, B give callbacks for A and B only.
                        if (lastTag == null || !lastTag.equals(tag)) {
                            // New tag
                            if (delegate != null) delegate.tagDetected(tag);
                        }
                        lastTag = tag;
                    }
                }
                break;

            case 62:
                LLRPKeepAlive keepAlive = (LLRPKeepAlive) response;
                FileLog.d("onReceiveMessage", String.format("KEEP_ALIVE(%d)", keepAlive.getVersion()));
                // The ack echoes the keepalive's message id, so the reader can match it.
                LLRPKeepAliveAck ack = new LLRPKeepAliveAck(version, keepAlive.getMsgId());
                lastMessage = 72;
                DataBuffer request = new DataBuffer(256);
                ack.serialize(request);
                connection.send(request);
                break;

            case 63:
                LLRPReaderEvent evt = (LLRPReaderEvent) m;
                // A successful connection attempt starts the setup chain by moving to Negotiating
                // and asking for capabilities; a failed one stops the base endpoint under the
                // lock.
                if (evt.isConnectionAttempt()) {
                    if (evt.getConnectionOpenStatus() == LLRPReaderEvent.ConnectionAttemptStatus.Success) {
                        FileLog.d("onReaderEvent" + id, "Connection attempt");
                        state = EndpointState.Negotiating;
                        if (delegate != null) {
                            delegate.statusChanged("Connected");
                        }
                        getReaderCapabilities();
                    } else {
                        FileLog.d("onReaderEvent" + id, "Error:" + evt.getConnectionOpenStatus().name());
                        synchronized (lockObject) {
                            super.stop();
                        }
                    }
                } else {
                    // Other reader events are only logged and shown by their parameter type.
                    FileLog.d("onReaderEvent" + id, String.format(Locale.getDefault(), "event type %d", evt.getParamType()));
                    if (delegate != null) {
                        delegate.statusChanged(String.format(Locale.getDefault(), "Reader event %d", evt.getParamType()));
                    }
                }
                break;

            case 100:
                LLRPErrorResponse error = (LLRPErrorResponse) response;
                // lastMessage shows which request this error most likely answers.
                FileLog.d("onErrorResponse", String.format(Locale.getDefault(), "Error(%d): %s", lastMessage, error.getErrorDescription()));
                if (delegate != null) {
                    delegate.statusChanged(error.getErrorDescription());
                }
                break;

            default:
                FileLog.d("onReceiveMessage" + id, String.format(Locale.getDefault(), "Unknown message %d", response.getMsgType()));
                break;
        }
    }
}
