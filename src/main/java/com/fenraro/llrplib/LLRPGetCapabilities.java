/*
 * Builds a get-capabilities request: the 10-byte header plus one byte that selects what to return,
 * 11 bytes in all. The byte defaults to the general set.
 */
package com.fenraro.llrplib;

public class LLRPGetCapabilities extends LLRPHeader {
    public static final int MSG_TYPE = 1;
    private byte requestedData = LLRP_General_Capabilites;
    private static final byte LLRP_All_Capabilites = 0;
    private static final byte LLRP_General_Capabilites = 1;

    public LLRPGetCapabilities(byte version, int messageId) {
        super(version, MSG_TYPE, 11, messageId);
    }

    public boolean isAlCapabilities() {
        return requestedData == LLRP_All_Capabilites;
    }

    public void setAllCapabilities(boolean value) {
        // true writes 0 and false writes 1 into the request byte.
        requestedData = value ? LLRP_All_Capabilites : LLRP_General_Capabilites;
    }

    @Override
    public void serialize(DataBuffer data) {
        super.serialize(data);
        data.put(requestedData);
    }
}
