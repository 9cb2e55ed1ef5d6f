/*
 * Builds the header-only, 10-byte acknowledgement for a keep-alive, using the message id the
 * caller supplies.
 */
package com.fenraro.llrplib;

public class LLRPKeepAliveAck extends LLRPHeader {
    public static final int MSG_TYPE = 72;

    public LLRPKeepAliveAck(byte version, int msgId) {
        super(version, MSG_TYPE, HEADER_LENGTH, msgId);
    }

    @Override
    public void serialize(DataBuffer buffer) {
        super.serialize(buffer);
    }
}
