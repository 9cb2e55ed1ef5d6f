/*
 * Encodes a C1G2 RF control parameter that carries a mode index and a tari value, with tari fixed
 * at 0.
 */
package com.fenraro.llrplib;

public class C1G2RFControl {
	/**
	 * Mode index values that callers can pass to setModeIndex; the default field value equals
	 * Impinj_ModeIndex.
	 */
	public static final short Impinj_ModeIndex = 0;
	public static final short Motorola_ModeIndex = 1; // actually model specific
	
	private static final int LLRP_RFControl_Type = 335;
	private short modeIndex = 0; //Impinj
	private final short tari;

	public C1G2RFControl() {
		tari = 0; // dont care
	}

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		LLRPHeader.encodeType(LLRP_RFControl_Type, buf);
		buf.movePosition(2);
		// The body is two 16-bit fields: the mode index, then tari.
		buf.putShort(modeIndex);
		buf.putShort(tari);
		int paramSize = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramSize, buf);
		return paramSize;
	}

	/**
	 * @return the modeIndex
	 */
	public short getModeIndex() {
		return modeIndex;
	}

	/**
	 * @param modeIndex
	 *            the modeIndex to set
	 */
	public void setModeIndex(short modeIndex) {
		this.modeIndex = modeIndex;
	}
}
