/*
 * Parses an error message, reading the header through the base class and then the status.
 */
package com.fenraro.llrplib;

public class LLRPErrorResponse extends LLRPResponse {
    public static final int MSG_TYPE = 100;

    public LLRPErrorResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
    }
}
