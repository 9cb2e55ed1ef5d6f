/*
 * Parses the enable-ROSpec response header and then decodes its status.
 */
package com.fenraro.llrplib;

public class LLRPEnableROSpecResponse extends LLRPResponse {
    public static final int MSG_TYPE = 34;

    public LLRPEnableROSpecResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
    }
}
