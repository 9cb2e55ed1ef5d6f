/*
 * Builds a GPO write message (type 3) carrying one parameter with a port number and an on/off
 * state; serialize writes the header and a zero byte, then the parameter, then fills in both
 * lengths.
 */
package com.fenraro.llrplib;

public class LLRPWriteGPOData extends LLRPHeader {

    public static final int MSG_TYPE = 3;

    private static final int LLRP_GPOWriteData_Type = 219;

    private short port;
    private boolean state;

    public LLRPWriteGPOData(byte version, int msgId) {
        super(version, MSG_TYPE, 10, msgId);
    }

    public short getPort() {
        return port;
    }

    public void setPort(short port) {
        this.port = port;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    @Override
    public void serialize(DataBuffer output) {
        super.serialize(output);
        output.put((byte) 0);
        int position = output.position();
        encodeType(LLRP_GPOWriteData_Type, output);
        // Reserves the parameter length, which setParamByteLength fills in once the size is known.
        output.movePosition(2);
        output.putShort(port);
        // true sets the top bit of the state byte, and false leaves it zero.
        byte b = state ? (byte) 0x80 : 0x00;
        output.put(b);
        int len = (output.position() - position);
        setParamByteLength(position, len, output);
        // The parameter is 2 + 2 + 2 + 1 = 7 bytes, so the total passed on is 11 + 7 = 18.
        setByteLength(11 + len, output);
    }
}
