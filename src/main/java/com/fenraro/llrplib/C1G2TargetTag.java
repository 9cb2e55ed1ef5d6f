/*
 * Encodes a C1G2 target tag filter: a flags byte, a bit pointer of 32, then the mask and the data,
 * each preceded by its length in bits. The constructor masks every bit of the given EPC.
 */
package com.fenraro.llrplib;

import java.util.Arrays;

public class C1G2TargetTag {
	private static final int LLRP_C1G2TargetTag_Type = 339;
	private final byte memoryBank;
	private byte match;
	private final short pointer;
	private byte[] maskBits;
	private byte[] dataBits;

	public byte[] getMaskBits() {
		return maskBits;
	}

	public void setMaskBits(byte[] maskBits) {
		this.maskBits = maskBits;
	}

	public byte[] getDataBits() {
		return dataBits;
	}

	public void setDataBits(byte[] dataBits) {
		this.dataBits = dataBits;
	}

	{
		memoryBank = 1;
		match = 1;
		pointer = 32;
	}

	public C1G2TargetTag(byte[] epc96) {
		super();
		this.maskBits = new byte[epc96.length];
		Arrays.fill(maskBits, (byte) 0xFF);
		this.dataBits = epc96;
	}

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		LLRPHeader.encodeType(LLRP_C1G2TargetTag_Type, buf);
		buf.movePosition(2);
		// The memory bank takes the top two bits and match the next bit; bank 1 with match 1 gives
		// 0x40 | 0x20 = 0x60.
		buf.put((byte) ((memoryBank << 6) | (match << 5)));
		buf.putShort(pointer);
		// Bit counts are the byte length times eight, so a 12-byte EPC gives 96.
		buf.putShort((short) (maskBits.length * 8));
		buf.put(maskBits);
		buf.putShort((short) (dataBits.length * 8));
		buf.put(dataBits);
		int paramSize = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramSize, buf);
		return paramSize;
	}
}
