/*
 * Models the start trigger of a reader operation spec and writes it as a five-byte parameter whose
 * single value byte is the trigger kind.
 */
package com.fenraro.llrplib;

public class ROSpecStartTrigger {
    private static final int LLRP_StartTrigger_Type = 179;
    private StartTriggerType type;
    private Object periodicTriggerValue;
    private Object GPITriggerValue;

    public ROSpecStartTrigger() {
        this( StartTriggerType.Null);
    }

    public ROSpecStartTrigger(StartTriggerType type) {
        this.type = type;
    }

    public int serialize(DataBuffer buffer) {
        LLRPHeader.encodeType(LLRP_StartTrigger_Type, buffer);
        buffer.putShort((short) 5);
        buffer.put(getTypeOrdinal());
        return 5;
    }

    public StartTriggerType getType() {
        return type;
    }

    public void setType(StartTriggerType type) {
        this.type = type;
    }

    /**
     * The wire value is the enum ordinal, so Null is 0 and GPI is 3; reordering the constants
     * changes what is sent.
     */
    public byte getTypeOrdinal() {
        return (byte) this.type.ordinal();
    }

    public enum StartTriggerType {
        Null,
        Immediate,
        Periodic,
        GPI
    }
}
