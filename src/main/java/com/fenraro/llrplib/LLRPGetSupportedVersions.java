/*
 * Builds the get-supported-versions request with the header version fixed at 2 and no body.
 */
package com.fenraro.llrplib;

public class LLRPGetSupportedVersions extends LLRPHeader {
    public static final int MSG_TYPE = 46;
    public LLRPGetSupportedVersions(int messageId) {
        super((byte) 2, MSG_TYPE, 10, messageId);
    }
}
