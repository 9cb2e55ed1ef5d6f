/*
 * Parses the close-connection response, reading the header and then its status field.
 */
package com.fenraro.llrplib;

public class LLRPCloseConnectionResponse extends LLRPResponse {
    public static final int MSG_TYPE = 4;

    public LLRPCloseConnectionResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
    }
}
