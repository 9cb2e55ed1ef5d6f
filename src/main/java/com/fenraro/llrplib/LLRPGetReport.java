/*
 * Builds a get-report request, which is only the 10-byte header with message type 60.
 */
package com.fenraro.llrplib;

public class LLRPGetReport extends LLRPHeader {
    public static final int MSG_TYPE = 60;
    public LLRPGetReport(byte version, int messageId) {
        super(version, MSG_TYPE, 10, messageId);
    }

    @Override
    public void serialize(DataBuffer data) {
        super.serialize(data);

    }
}
