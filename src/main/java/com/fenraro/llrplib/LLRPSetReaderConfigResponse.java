/*
 * Decodes the reply to a configuration message: its header, then its status parameter through
 * decodeStatus.
 */
package com.fenraro.llrplib;

public class LLRPSetReaderConfigResponse extends LLRPResponse {
    public static final int MSG_TYPE = 13;

    public LLRPSetReaderConfigResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
    }
}
