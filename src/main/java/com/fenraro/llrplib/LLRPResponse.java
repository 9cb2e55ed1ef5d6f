/*
 * Base for decoded reader replies. After the header is read, subclasses call decodeStatus to fill
 * status, errorDescription and the parameter or field error details, which the getters then
 * expose.
 */
package com.fenraro.llrplib;

import android.util.Log;

public class LLRPResponse extends LLRPHeader {
    public static final int LLRP_Success = 0;
    public static final int LLRP_ParameterError = 100;
    public static final int LLRP_FieldError = 101;
    public static final int LLRP_UnknownField = 108;
    public static final int LLRP_UnsupportedMessage = 109;
    public static final int LLRP_UnsupportedVersion = 110;
    public static final int LLRP_UnsupportedParameter = 111;
    public static final int LLRP_UnexpectedMessage = 112;

    public static final int LLRP_Status_Type = 287;
    public static final int LLRP_FieldError_Type = 288;
    public static final int LLRP_ParamError_Type = 289;

    protected int status;
    protected String errorDescription;
    protected int parameterType;
    protected int parameterErrorCode;
    protected int fieldNumber;
    protected int fieldErrorCode;

    public LLRPResponse(DataBuffer buffer) {
        super(buffer);
    }

    /**
     * Reads one TLV parameter. If it is not a status parameter, it is skipped and false is
     * returned; otherwise the code is stored and true is returned. On a non-success code it also
     * reads the description, then every nested parameter up to the buffer limit rather than just
     * to the end of the status parameter.
     */
    public boolean decodeStatus(DataBuffer buffer) {
        int type = decodeParamType(buffer);
        short paramLen = buffer.getShort();

        if (type == LLRP_Status_Type) {
            status = buffer.getShort();
            if (status == LLRP_Success) {
                // Skips what remains after the 4-byte header and the 2-byte code.
                buffer.movePosition(paramLen - (PARAM_HEADER_LENGTH + Short.SIZE / Byte.SIZE));
            } else {
                // The description is prefixed by its 16-bit byte count.
                errorDescription = buffer.getString(buffer.getShort());
                while (buffer.hasRemaining()) {
                    int paramStart = buffer.position();
                    type = decodeParamType(buffer);
                    paramLen = buffer.getShort();
                    // A length under 4 would make no progress, so the rest of the buffer is
                    // discarded to end the loop.
                    if (paramLen < PARAM_HEADER_LENGTH) {
                        buffer.position(buffer.limit());
                        Log.d("decodeStatus", "PROTOCOL ERROR!");
                        return true;
                    }
                    if (type == LLRP_ParamError_Type) {
                        parameterType = buffer.getShort();
                        parameterErrorCode = buffer.getShort();
                    } else if (type == LLRP_FieldError_Type) {
                        fieldNumber = buffer.getShort();
                        fieldErrorCode = buffer.getShort();
                    }

                    // Seeks from the recorded start rather than relying on the reads above, so
                    // unknown types and extra bytes are skipped alike.
                    buffer.position(paramStart + paramLen);
                }

                return true;
            }
        } else {
            buffer.movePosition(paramLen - PARAM_HEADER_LENGTH);
            return false;
        }

        return true;
    }

    /**
     * Joins the low two bits of the first byte with the second byte, e.g. 0x01 0x1F gives 287.
     */
    public int decodeParamType(DataBuffer buffer) {
        int type = buffer.getUnsignedByte();

        return ((type & 0x03) << 8) | buffer.getUnsignedByte();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    static public boolean isUnsupportedVersionError(int status) {
        return status != LLRP_Success;
    }
}
