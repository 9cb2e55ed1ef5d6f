/*
 * Serializes a boundary parameter (type 178) that nests a start trigger and a stop trigger,
 * written in that order after a reserved length field.
 */
package com.fenraro.llrplib;

public class ROBoundarySpec {
    private static final int LLRP_BoundarySpec_Type = 178;
    /**
     * The start trigger defaults to Immediate, and the stop trigger to whatever its no-argument
     * constructor sets.
     */
    private ROSpecStartTrigger startTrigger = new ROSpecStartTrigger(ROSpecStartTrigger.StartTriggerType.Immediate);
    private ROSpecStopTrigger stopTrigger = new ROSpecStopTrigger();

    public ROBoundarySpec()
    {
    }

    public int serialize(DataBuffer output) {
        int position = output.position();
        LLRPHeader.encodeType(LLRP_BoundarySpec_Type, output);
        output.movePosition(2);
        startTrigger.serialize(output);
        stopTrigger.serialize(output);

        // The length covers this parameter's own 4 header bytes plus both nested triggers.
        int len = (output.position() - position);
        LLRPHeader.setParamByteLength(position, len, output);
        return len;
    }

    public ROSpecStartTrigger getStartTrigger() {
        return startTrigger;
    }

    public void setStartTrigger(ROSpecStartTrigger startTrigger) {
        this.startTrigger = startTrigger;
    }

    public ROSpecStopTrigger getStopTrigger() {
        return stopTrigger;
    }

    public void setStopTrigger(ROSpecStopTrigger stopTrigger) {
        this.stopTrigger = stopTrigger;
    }
}
