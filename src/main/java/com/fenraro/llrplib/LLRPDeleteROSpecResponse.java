/*
 * Parses the delete-ROSpec response header and then decodes its status.
 */
package com.fenraro.llrplib;

public class LLRPDeleteROSpecResponse extends LLRPResponse {
    public static final int MSG_TYPE = 31;
    public LLRPDeleteROSpecResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
    }
}
