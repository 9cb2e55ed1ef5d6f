/*
 * Builds the close-connection request, which is only the 10-byte header with message type 14.
 */
package com.fenraro.llrplib;

public class LLRPCloseConnection extends LLRPHeader {
    public static final int MSG_TYPE = 14;

    public LLRPCloseConnection(byte version, int messageId) {
        super(version, MSG_TYPE, 10, messageId);
    }

    @Override
    public void serialize(DataBuffer data) {
        super.serialize(data);

    }
}
