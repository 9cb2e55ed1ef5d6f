/*
 * Pulls the hop table id and channel index from a get-reader-config response. Sub-parameters of
 * each antenna configuration are searched for an RF transmitter entry, and only the first one
 * found in the whole message is used. Everything else is skipped by length, and both values stay 1
 * if the status is non-zero or no entry appears.
 */
package com.fenraro.llrplib;

import android.util.Log;

public class LLRPGetReaderConfigResponse extends LLRPResponse {
    public static final int MSG_TYPE = 12;
    private short hopTableId = 1;
    private short channelIndex = 1;
    private static int LLRP_AntennaConfiguration_type = 222;
    private static int LLRP_RFTransmitter_type = 224;

    public LLRPGetReaderConfigResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
        if (status != 0) {
            return;
        }
        boolean freqOnly = false;
        while(buffer.position() - startPosition < getMsgLength()) {
            int paramType = decodeParamType(buffer);
            int paramLength = buffer.getShort();
            if (paramType == LLRP_AntennaConfiguration_type) {
                buffer.getShort(); // antenna id

                // 6 is the 4-byte header plus the 2-byte antenna id just read.
                int bytesRemaining = paramLength - 6;
                while(bytesRemaining > 0) {
                    paramType = decodeParamType(buffer);
                    paramLength = buffer.getShort();
                    // freqOnly makes later antennas' transmitter entries get skipped, so the first
                    // antenna's settings win.
                    if ((paramType  == LLRP_RFTransmitter_type) && !freqOnly) {
                        hopTableId = buffer.getShort();
                        channelIndex = buffer.getShort();
                        // The transmit power is only logged, not stored.
                        int txPower = buffer.getShort();
                        freqOnly = true;
                        Log.d("GetConfig", String.format("HopTable %d, ChannelIndex %d, TransmitPower %d",
                                hopTableId, channelIndex, txPower));
                    } else {
                        buffer.movePosition(paramLength - 4);
                    }
                    // The full sub-parameter length, header included, is subtracted from what
                    // remains.
                    bytesRemaining -= paramLength;
                }
            } else {
                buffer.movePosition(paramLength-4);
            }
        }
    }

    public short getHopTableId() {
        return hopTableId;
    }

    public short getChannelIndex() {
        return channelIndex;
    }
}
