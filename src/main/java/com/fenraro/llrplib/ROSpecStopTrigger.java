/*
 * Models the stop trigger of a reader operation spec and writes it as a nine-byte parameter: the
 * trigger kind as its enum ordinal, then a four-byte duration.
 */
package com.fenraro.llrplib;

public class ROSpecStopTrigger {
    private static final int LLRP_StopTrigger_Type = 182;

    private StopTriggerType type;
    private int durationTriggerValue;

    public ROSpecStopTrigger() {
        this(StopTriggerType.Null);
    }

    public ROSpecStopTrigger(StopTriggerType type) {
        this.type = type;
        // Duration starts at 0 and is written whatever the trigger kind, so a Null or GPI trigger
        // still sends four zero bytes unless a value was set.
        this.durationTriggerValue = 0;
    }

    public int serialize(DataBuffer buffer) {
        LLRPHeader.encodeType(LLRP_StopTrigger_Type, buffer);
        buffer.putShort((short) 9);
        buffer.put(getTypeOrdinal());
        buffer.putInt(durationTriggerValue);
        return 9;
    }

    public StopTriggerType getType() {
        return type;
    }

    public void setType(StopTriggerType type) {
        this.type = type;
    }

    public byte getTypeOrdinal() {
        return (byte) this.type.ordinal();
    }

    public int getDurationTriggerValue() {
        return durationTriggerValue;
    }

    public void setDurationTriggerValue(int durationTriggerValue) {
        this.durationTriggerValue = durationTriggerValue;
    }

    public enum StopTriggerType {
        Null,
        Duration,
        GPI
    }
}
