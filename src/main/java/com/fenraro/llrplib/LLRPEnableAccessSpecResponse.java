/*
 * Parses the enable-AccessSpec response, reading the header through the base class and then its
 * status.
 */
package com.fenraro.llrplib;

public class LLRPEnableAccessSpecResponse extends LLRPResponse {
    public static final int MSG_TYPE = 52;

    public LLRPEnableAccessSpecResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
    }
}
