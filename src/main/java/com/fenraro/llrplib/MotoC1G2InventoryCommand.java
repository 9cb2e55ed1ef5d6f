/*
 * Inventory command that switches off singulation control and appends a custom antenna config
 * after the base command's content.
 */
package com.fenraro.llrplib;

public class MotoC1G2InventoryCommand extends C1G2InventoryCommand {
    private MotoAntennaConfig motoAntennaConfig;

    public MotoC1G2InventoryCommand(short antennaStopTimeout) {
        super();
        useSingulationControl = false;
        motoAntennaConfig = new MotoAntennaConfig(antennaStopTimeout);
    }

    /**
     * The length is rewritten at the start position so that it also covers the appended config.
     */
    public int serialize(DataBuffer output) {
        int position = output.position();
        super._serialize(output);
        motoAntennaConfig.serialize(output);
        int len = (output.position() - position);
        LLRPHeader.setParamByteLength(position, len, output);
        return len;
    }
}
