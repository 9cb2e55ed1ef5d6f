/*
 * Parses the delete-AccessSpec response, reading the header through the base class and then its
 * status.
 */
package com.fenraro.llrplib;

public class LLRPDeleteAccessSpecResponse extends LLRPResponse {
    public static final int MSG_TYPE = 51;

    public LLRPDeleteAccessSpecResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
    }
}
