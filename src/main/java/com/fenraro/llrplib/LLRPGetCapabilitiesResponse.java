/*
 * Decodes a get-capabilities response into fields that the getters return. A non-zero status stops
 * parsing right after the header. Otherwise the constructor walks the top-level parameters until
 * the message length is used up; each one starts with a type and a 16-bit length that counts its
 * own 4-byte header. General and GPIO capabilities fill reader fields, and the regulatory
 * parameter is walked one level down so that decodeUHFCapabilities can find the lowest and highest
 * transmit power index. Any other parameter is skipped by its length.
 */
package com.fenraro.llrplib;

import android.util.Log;

public class LLRPGetCapabilitiesResponse extends LLRPResponse {
    public static final int MSG_TYPE = 11;
    public static final int LLRP_GeneralCapabilities_Type = 137;
    public static final int LLRP_GPIOCapabilities_Type = 141;
    public static final int LLRP_ReceiveSensitivityTableEntry_Type = 139;
    public static final int LLRP_PerAntennaAirProtocol_Type = 140;
    public static final int LLRP_RegulatoryCapabilities_Type = 143;
    public static final int LLRP_UHFBandCapabilities_Type = 144;
    public static final int LLRP_TransmitPowerLevelTableEntry_Type = 145;
    public static final int LLRP_C1G2LLRPCapabilities_Type = 327;
    public static final int LLRP_MaximumReceiveSensitivity_Type = 363;
    public static final int LLRP_PerAntennaReceiveSensitivityRange_Type = 149;
    public static final int LLRP_CustomParameter_Type = 1023;

    private short maxAntennas;
    private int manufacturer;
    private int model;
    private String firmwareVersion;
    private short numGPIs, numGPOs;
    private short countryCode;
    private short commStandard;
    /**
     * Both indexes stay 0 unless a UHF band capabilities parameter is decoded.
     */
    private int maxIndex = 0;
    private int minIndex = 0;

    public LLRPGetCapabilitiesResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
        if (status != 0) {
            return;
        }
        // Bytes consumed since startPosition are compared with the total message length, so the
        // loop ends exactly at the end of the message.
        while(buffer.position() - startPosition < getMsgLength()) {
            int paramType = decodeParamType(buffer);
            // The length includes the type and length fields, which is why unknown parameters are
            // skipped by paramLength - 4.
            int paramLength = buffer.getShort();
            if (paramType == LLRP_GeneralCapabilities_Type) {
                maxAntennas = buffer.getShort();
                buffer.getShort(); // remove reserved fields 1
                manufacturer = buffer.getInt();
                model = buffer.getInt();
                // The firmware string is preceded by its 16-bit byte count.
                int length = buffer.getShort();
                firmwareVersion = buffer.getString(length);
                Log.d("GCR", String.format("Firmware version:%s", firmwareVersion));
            } else if (paramType == LLRP_GPIOCapabilities_Type) {
                numGPIs = buffer.getShort();
                numGPOs = buffer.getShort();
                Log.d("GCR", String.format("nGPIs:%d, nGPOs:%d", numGPIs, numGPOs));
            } else if (paramType == LLRP_ReceiveSensitivityTableEntry_Type) {
                buffer.movePosition(paramLength - 4);
            } else if (paramType == LLRP_RegulatoryCapabilities_Type) {
                try {
                    Log.d("GCR", String.format("Regulatory capabilities parameter, length %d", paramLength));
                    countryCode = buffer.getShort();
                    commStandard = buffer.getShort();
                    // 8 covers the 4-byte header plus country code and communication standard;
                    // with paramLength 60, 52 bytes of sub-parameters follow.
                    int bytesRemaining = paramLength - 8;
                    while(bytesRemaining > 0) {
                        paramType = decodeParamType(buffer);
                        paramLength = buffer.getShort();
                        if (paramType == LLRP_UHFBandCapabilities_Type) {
                            decodeUHFCapabilities(buffer, paramLength-4);
                        } else {
                            buffer.movePosition(paramLength - 4);
                        }
                        // The whole sub-parameter length, header included, is subtracted, matching
                        // the header plus body just consumed.
                        bytesRemaining = bytesRemaining - paramLength;
                    }
                } catch (Exception e) {
                    Log.d("GCR", e.toString());
                    // This break leaves the outer loop, so later parameters go unread, while
                    // fields already decoded keep their values.
                    break;
                }
            } else {
                buffer.movePosition(paramLength-4);
            }
        }
    }

    public short getMaxAntennas() {
        return maxAntennas;
    }

    public void setMaxAntennas(short maxAntennas) {
        this.maxAntennas = maxAntennas;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
    public short getNumGPOs() {
        return numGPOs;
    }

    public short getNumGPIs() {
        return numGPIs;
    }

    public int getMaxTransmitPowerIndex() {
        return maxIndex;
    }

    public int getMinTransmitPowerIndex() {
        return minIndex;
    }

    /**
     * Starts with max 0 and min 1000, then walks the sub-parameters while at least a 4-byte header
     * remains. Each power table entry gives its index; the power value is discarded. Entries with
     * indexes 1 to 91 give min 1 and max 91. With no entries, min stays 1000 and is then lowered
     * to the max of 0.
     */
    private void decodeUHFCapabilities(DataBuffer buffer, int bytesRemaining) {
        maxIndex = 0;
        minIndex = 1000;
        while (bytesRemaining >= 4) {
            int paramType = decodeParamType(buffer);
            int paramLength = buffer.getShort();
            // Subtracted before the body is read, so the count covers the header and the body
            // together.
            bytesRemaining -= paramLength;
            if (paramType == LLRP_TransmitPowerLevelTableEntry_Type) {
                int powerLevel = buffer.getShort();
                buffer.getShort(); // transmit power value
                maxIndex = Math.max(maxIndex, powerLevel);
                minIndex = Math.min(minIndex, powerLevel);
                // 8 is the 4-byte header plus the index and value already read.
                buffer.movePosition(paramLength - 8);
            } else {
                buffer.movePosition(paramLength - 4);
            }
        }
        Log.d("decodeUHF", String.format("Transmit power level index %d - %d", minIndex, maxIndex));
        if (minIndex > maxIndex) {
            minIndex = maxIndex;
        }
    }
}
