/*
 * Serializes one custom parameter holding a trigger kind and a short condition value, which
 * default to DwellTime and 400.
 */
package com.fenraro.llrplib;

public class MotoAntennaStopCondition {
    public static final int LLRP_Antenna_Dwell_Time = 100;
    private static final int Moto_AntennaStop_Type = 704;

    private int vendorId = 161;
    private int subtype = Moto_AntennaStop_Type;
    private AntennaStopTriggerType antennaStopTrigger = AntennaStopTriggerType.DwellTime;
    private short antennaStopCondition = 400;

    public MotoAntennaStopCondition() {
    }

    /**
     * Unlike the other parameters, the length is written as a literal rather than patched
     * afterwards: 2 + 2 + 4 + 4 + 1 + 2 = 15, matching both 0x000F and the return value. Adding a
     * field means updating both literals.
     */
    public int serialize(DataBuffer output) {
        LLRPHeader.encodeType(1023, output);
        output.putShort((short) 0x000F);
        output.putInt(vendorId);
        output.putInt(subtype);
        // The ordinal is the wire value, DwellTime 0 and InventoryCycles 1, so the enum order must
        // not change.
        output.put((byte) antennaStopTrigger.ordinal());
        output.putShort(antennaStopCondition);
        return 15;
    }

    public AntennaStopTriggerType getAntennaStopTrigger() {
        return antennaStopTrigger;
    }

    public void setAntennaStopTrigger(AntennaStopTriggerType antennaStopTrigger) {
        this.antennaStopTrigger = antennaStopTrigger;
    }

    public short getAntennaStopCondition() {
        return antennaStopCondition;
    }

    public void setAntennaStopCondition(short antennaStopCondition) {
        this.antennaStopCondition = antennaStopCondition;
    }

    public enum AntennaStopTriggerType {
        DwellTime,
        InventoryCycles,
    }
}
