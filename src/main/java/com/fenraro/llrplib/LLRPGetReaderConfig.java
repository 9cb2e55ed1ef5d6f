/*
 * Builds a get-reader-config request: the header, antenna id 1, the request byte 3, and GPI and
 * GPO port numbers of 0, which gives the declared 17 bytes (10 + 2 + 1 + 2 + 2).
 */
package com.fenraro.llrplib;

public class LLRPGetReaderConfig extends LLRPHeader {
    public static final int MSG_TYPE = 2;
    private byte requestedData = LLRP_AntennaConfiguration;
    private short antennaId = 1;
    private short GPIPortNum = 0;
    private short GPOPortNum = 0;

    private static final byte LLRP_AntennaConfiguration = 3;

    public LLRPGetReaderConfig(byte version, int messageId) {
        super(version, MSG_TYPE, 17, messageId);
    }

    @Override
    public void serialize(DataBuffer data) {
        super.serialize(data);
        data.putShort(antennaId);
        data.put(requestedData);
        data.putShort(GPIPortNum);
        data.putShort(GPOPortNum);
    }
}
