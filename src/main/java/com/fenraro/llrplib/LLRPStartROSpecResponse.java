/*
 * Decodes the reply to the start message, reading its header and then its status parameter.
 */
package com.fenraro.llrplib;

public class LLRPStartROSpecResponse extends LLRPResponse {
    public static final int MSG_TYPE = 32;

    public LLRPStartROSpecResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
    }
}
