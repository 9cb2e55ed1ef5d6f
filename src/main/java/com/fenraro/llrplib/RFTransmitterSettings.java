/*
 * Serializes a transmitter parameter (type 224) with hop table, channel and transmit power; the
 * power is set only through the constructor.
 */
package com.fenraro.llrplib;

public class RFTransmitterSettings  {
    static private int LLR_RFTransmitter_type = 224;
    /**
     * Both default to 1, and the setters allow the reader's own values to be sent instead.
     */
    private short hopTableId = 1;
    private short channelIndex = 1;
    private short transmitPower;

    public RFTransmitterSettings(short power) {
        transmitPower = power;
    }

    public short getHopTableId() {
        return hopTableId;
    }

    public void setHopTableId(short hopTableId) {
        this.hopTableId = hopTableId;
    }

    public short getChannelIndex() {
        return channelIndex;
    }

    public void setChannelIndex(short channelIndex) {
        this.channelIndex = channelIndex;
    }

    public int serialize(DataBuffer output) {
        int position = output.position();
        LLRPHeader.encodeType(LLR_RFTransmitter_type, output);
        output.movePosition(2);
        output.putShort(hopTableId);
        output.putShort(channelIndex);
        output.putShort(transmitPower);
        // The size is always 2 + 2 + 2 + 2 + 2 = 10 bytes.
        int len = (output.position() - position);
        LLRPHeader.setParamByteLength(position, len, output);
        return len;
    }
}
