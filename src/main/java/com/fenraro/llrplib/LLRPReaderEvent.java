/*
 * Decodes a reader event notification. After the header it expects an event data parameter and
 * reads its leading timestamp with decodeTimeStamp. It then scans the sub-parameters up to the
 * message end, recording whether a connection attempt, with its status, or a connection close was
 * reported.
 */
package com.fenraro.llrplib;

public class LLRPReaderEvent extends LLRPResponse {
    public static final int MSG_TYPE = 63;

    public static final int LLRP_ReaderEvent_Type = 246;
    public static final int LLRP_UTCTimeStamp_Type = 128;
    public static final int LLRP_UptimeTimeStamp_Type = 129;
    public static final int LLRP_ConnectionAttempt_Type = 256;
    public static final int LLRP_ConnectionClose_Type = 257;

    private final int type;
    private int paramLen;
    private int paramType;
    private boolean connectionAttempt;
    private ConnectionAttemptStatus connectionOpenStatus;
    private boolean connectionClosed;
    private long timeStamp;
    private boolean upTime = false;

    public LLRPReaderEvent(DataBuffer buffer) {
        super(buffer);
        status = LLRP_Success;

        type = decodeParamType(buffer);
        if (type == LLRP_ReaderEvent_Type) {
            paramLen = buffer.getShort();

            decodeTimeStamp(buffer);
            while (((buffer.position() - startPosition)) < getMsgLength()) {
                paramType = decodeParamType(buffer);

                // A length below the 4-byte header cannot be skipped by, so parsing jumps to the
                // message end.
                int subParamLen = buffer.getShort();
                if (subParamLen < PARAM_HEADER_LENGTH) {
                    buffer.position(startPosition + getMsgLength());
                    break;
                }
                if (paramType == LLRP_ConnectionAttempt_Type) {
                    connectionAttempt = true;
                    short status = buffer.getShort();
                    // The code is used as the enum ordinal, so 1 gives ReaderConnectionOpen;
                    // negative or out-of-range codes map to Failed.
                    if (status >= 0 && status < ConnectionAttemptStatus.values().length) {
                        connectionOpenStatus = ConnectionAttemptStatus.values()[status];
                    } else {
                        connectionOpenStatus = ConnectionAttemptStatus.Failed;
                    }
                } else if (paramType == LLRP_ConnectionClose_Type)
                    connectionClosed = true;
                else
                    buffer.movePosition(subParamLen - PARAM_HEADER_LENGTH);
            }
        } else {
            buffer.movePosition(getMsgLength() - HEADER_LENGTH);
        }
    }

    /**
     * Expects a UTC (128) or uptime (129) timestamp, reads its 8-byte value and sets upTime for
     * the latter; any other parameter is skipped by its length minus 4.
     */
    public void decodeTimeStamp(DataBuffer buffer) {
        int paramType = decodeParamType(buffer);
        int timeStampLen = buffer.getShort();
        if (paramType == LLRP_UTCTimeStamp_Type || paramType == LLRP_UptimeTimeStamp_Type) {
            upTime = paramType == LLRP_UptimeTimeStamp_Type;
            timeStamp = buffer.getLong();
        } else {
            buffer.movePosition(timeStampLen - PARAM_HEADER_LENGTH);
        }
    }

    public boolean isConnectionAttempt() {
        return connectionAttempt;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getParamType() {
        return paramType;
    }

    public ConnectionAttemptStatus getConnectionOpenStatus() {
        return connectionOpenStatus;
    }

    public boolean isConnectionClosed() {
        return connectionClosed;
    }

    public boolean isUpTime() {
        return upTime;
    }

    /**
     * Order matters, because values are picked by ordinal from the received status code.
     */
    public enum ConnectionAttemptStatus {
        Success, ReaderConnectionOpen, ClientConnectionOpen, Failed, OtherConnectionOpen
    }
}
