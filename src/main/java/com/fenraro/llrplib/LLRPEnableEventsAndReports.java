/*
 * Builds the enable-events-and-reports request, which is only the 10-byte header with message type
 * 64.
 */
package com.fenraro.llrplib;

public class LLRPEnableEventsAndReports extends LLRPHeader {
    public static final int MSG_TYPE = 64;

    public LLRPEnableEventsAndReports(byte version, int messageId) {
        super(version, MSG_TYPE, 10, messageId);
    }

    @Override
    public void serialize(DataBuffer data) {
        super.serialize(data);

    }
}
