/*
 * Reads only the first parameter of a get-ROSpecs response and, if it is a ROSpec, keeps its id
 * and state. The id stays 0 and the state stays Disabled when the status is non-zero, when no
 * parameter follows, or when the first parameter is of another type.
 */
package com.fenraro.llrplib;

public class LLRPGetROSpecsResponse extends LLRPResponse {
    public static final int MSG_TYPE = 36;
    private int ROSPecId;
    private ROSpec.ROSpecState state;
    public LLRPGetROSpecsResponse(DataBuffer buffer) {
        super(buffer);
        decodeStatus(buffer);
        ROSPecId = 0;
        state = ROSpec.ROSpecState.Disabled;
        if ((status == 0) && (buffer.position() - startPosition < getMsgLength())) {
            int paramType = decodeParamType(buffer);
            int paramLength = buffer.getShort();
            // ROSpec parameter
            if (paramType == 177) {
                ROSPecId = buffer.getInt();
                // Skips the one byte between the id and the state byte.
                buffer.movePosition(1);
                int byteState = buffer.get();
                // A state byte outside the ROSpecState ordinals falls back to Disabled instead of
                // indexing out of range.
                if ((byteState < 0) || (byteState >= ROSpec.ROSpecState.values().length)) {
                    state = ROSpec.ROSpecState.Disabled;
                } else {
                    state = ROSpec.ROSpecState.values()[byteState];
                }
                // 10 is the 4-byte header, the 4-byte id and the two single bytes already
                // consumed.
                buffer.movePosition(paramLength-10);
            } else {
                buffer.movePosition(paramLength-4);
            }
        }
    }

    public int getROSPecId() {
        return ROSPecId;
    }

    public ROSpec.ROSpecState getState() {
        return state;
    }
}
