/*
 * Wraps a stop condition in a custom parameter (type 1023) tagged with a vendor id and subtype, so
 * that it can be appended to an inventory command.
 */
package com.fenraro.llrplib;

public class MotoAntennaConfig {
    private static final int Moto_Antenna_Config = 703;

    private int vendorId = 161;

    private int subtype = Moto_Antenna_Config;

    private MotoAntennaStopCondition antennaStopCondition;

    /**
     * The timeout replaces the stop condition's default value of 400.
     */
    public MotoAntennaConfig(short antennaStopTimeout) {
        antennaStopCondition = new MotoAntennaStopCondition();
        antennaStopCondition.setAntennaStopCondition(antennaStopTimeout);
    }

    public int serialize(DataBuffer output) {
        // Custom (vendor extension) parameter
        int position = output.position();
        LLRPHeader.encodeType(1023, output);
        // Leaves room for the length, which is patched once the nested stop condition has been
        // written.
        output.movePosition(2);
        output.putInt(vendorId);
        output.putInt(subtype);
        antennaStopCondition.serialize(output);
        // 2 type + 2 length + 4 vendor + 4 subtype + 15 nested = 27 bytes.
        int len = (output.position() - position);
        LLRPHeader.setParamByteLength(position, len, output);
        return len;
    }

    public MotoAntennaStopCondition getAntennaStopCondition() {
        return antennaStopCondition;
    }

    public void setAntennaStopCondition(MotoAntennaStopCondition antennaStopCondition) {
        this.antennaStopCondition = antennaStopCondition;
    }
}
