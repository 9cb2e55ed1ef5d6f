/*
 * Builds the reader configuration message. Setters choose the antenna properties, transmit power,
 * keep-alive trigger and period, and whether events and reports are held. serialize writes the
 * header, a reserved byte, the optional antenna parts, a keep-alive parameter and a hold-events
 * parameter, then patches the message length. keepAliveTrigger must be set before serialize,
 * because its ordinal is written.
 */
package com.fenraro.llrplib;

public class LLRPSetReaderConfig extends LLRPHeader {
    public static final int MSG_TYPE = 3;

    private static final int LLRP_KeepAlive_Type = 220;
    private static final int LLRP_HoldEventsAndReports_Type = 226;

    private boolean holdEventsAndReports = false;
    private KeepAliveTrigger keepAliveTrigger;
    private int timePeriod;
    private final AntennaProperties antennaProperties;
    private boolean useAntennaProperties;
    private AntennaConfiguration antennaConfiguration;

    public LLRPSetReaderConfig(byte version, int msgId, short antennaCount) {
        // The length given here is a placeholder that serialize overwrites once the body size is
        // known.
        super(version, MSG_TYPE, HEADER_LENGTH, msgId);
        antennaProperties = new AntennaProperties((byte) 4, (byte) 4);
        if (antennaCount > 0) {
            // With no antennas no configuration is made here; setTransmitPower creates one when
            // needed.
            antennaConfiguration = new AntennaConfiguration(antennaCount);
        } else
            antennaConfiguration = null;
    }

    public int getAntennaCount() {
        return antennaProperties.getAntennaCount();
    }

    public void setAntennaCount(int antennaCount) {
        // Antenna properties are serialized only after this is called with a positive count.
        useAntennaProperties = antennaCount > 0;
        antennaProperties.setAntennaCount(antennaCount);
    }

    /**
     * Each call replaces the transmitter settings of the antenna configuration.
     */
    public void setTransmitPower(short txPower, short hoppingTable, short hopFreq) {
        if (antennaConfiguration == null)
            antennaConfiguration = new AntennaConfiguration();
        antennaConfiguration.setTransmitterSettings(new RFTransmitterSettings(txPower));
        antennaConfiguration.getTransmitterSettings().setHopTableId(hoppingTable);
        antennaConfiguration.getTransmitterSettings().setChannelIndex(hopFreq);

    }

    public int getMaxAntennas() {
        return antennaProperties.getMaxAntennas();
    }

    public void setMaxAntennas(int maxAntennas) {
        antennaProperties.setMaxAntennas(maxAntennas);
    }

    public KeepAliveTrigger getKeepAliveTrigger() {
        return keepAliveTrigger;
    }

    public void setKeepAliveTrigger(KeepAliveTrigger keepAliveTrigger) {
        this.keepAliveTrigger = keepAliveTrigger;
    }

    public int getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(int timePeriod) {
        this.timePeriod = timePeriod;
    }

    public boolean isHoldEventsAndReports() {
        return holdEventsAndReports;
    }

    public void setHoldEventsAndReports(boolean holdEventsAndReports) {
        this.holdEventsAndReports = holdEventsAndReports;
    }

    @Override
    public void serialize(DataBuffer buffer) {
        super.serialize(buffer);
        byte reserved = 0;
        buffer.put(reserved);

        // Body bytes are counted from after the reserved byte, which is added back in the final
        // length.
        int startPosition = buffer.position();
        if (useAntennaProperties)
            antennaProperties.serialize(buffer);

        if (antennaConfiguration != null)
            antennaConfiguration.serialize(buffer);
        int length = buffer.position() - startPosition;

        int len;
        startPosition = buffer.position();
        encodeType(LLRP_KeepAlive_Type, buffer);
        // length field, filled in below
        buffer.movePosition(2);
        // Keep-alive parameter: 4-byte header, 1 trigger byte and 4-byte period, 9 bytes in all.
        buffer.put((byte) keepAliveTrigger.ordinal());
        buffer.putInt(timePeriod);
        len = buffer.position() - startPosition;
        setParamByteLength(startPosition, len, buffer);
        length += len;

        startPosition = buffer.position();
        encodeType(LLRP_HoldEventsAndReports_Type, buffer);
        buffer.movePosition(2);
        // The flag is held in the top bit of the byte, and the parameter totals 5 bytes.
        buffer.put(holdEventsAndReports ? (byte) 0x80 : (byte) 0x00);
        len = buffer.position() - startPosition;
        setParamByteLength(startPosition, len, buffer);
        length += len;

        // E.g. with no antenna parts: 10 + 1 + 9 + 5 = 25 bytes.
        setByteLength(HEADER_LENGTH + 1 + length, buffer);
    }

    /**
     * The ordinal is the byte sent, so Null is 0 and Periodic is 1; keep this order.
     */
    public enum KeepAliveTrigger {
        Null, Periodic
    }
}
