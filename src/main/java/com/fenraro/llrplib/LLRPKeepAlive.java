/*
 * Decodes a keep-alive message, which carries only the header.
 */
package com.fenraro.llrplib;

public class LLRPKeepAlive extends LLRPResponse {
    public static final int MSG_TYPE = 62;

    public LLRPKeepAlive(DataBuffer buffer) {
        super(buffer);
    }
}
