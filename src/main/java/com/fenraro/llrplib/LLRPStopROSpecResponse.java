/*
 * Decodes the reply to the stop message, reading its header and then its status parameter.
 */
package com.fenraro.llrplib;

public class LLRPStopROSpecResponse extends LLRPResponse {
    public static final int MSG_TYPE = 33;

    public LLRPStopROSpecResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
    }
}
