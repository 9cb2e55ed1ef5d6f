/*
 * Decodes the reply to a version request, reading its header and then its status parameter.
 */
package com.fenraro.llrplib;

public class LLRPSetVersionResponse extends LLRPResponse {
    public static final int MSG_TYPE = 57;

    public LLRPSetVersionResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
    }
}
