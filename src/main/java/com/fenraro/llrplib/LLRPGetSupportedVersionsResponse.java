/*
 * Parses a get-supported-versions response. The current and supported version bytes are read
 * straight after the header and before the status, which is the reverse of the other responses,
 * which decode the status first. Setters let callers overwrite both values.
 */
package com.fenraro.llrplib;

public class LLRPGetSupportedVersionsResponse extends LLRPResponse {
    public static final int MSG_TYPE = 56;
    private byte currentVersion, supportedVersion;

    public LLRPGetSupportedVersionsResponse(DataBuffer buffer) {
        super(buffer);
        currentVersion = buffer.get();
        supportedVersion = buffer.get();
        decodeStatus(buffer);
    }

    public byte getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(byte currentVersion) {
        this.currentVersion = currentVersion;
    }

    public byte getSupportedVersion() {
        return supportedVersion;
    }

    public void setSupportedVersion(byte supportedVersion) {
        this.supportedVersion = supportedVersion;
    }
}
