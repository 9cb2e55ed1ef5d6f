/*
 * Encodes a C1G2 write that puts the given EPC bytes into memory bank 1 starting at word 2, using
 * op spec ID 1111 and a zero access password.
 */
package com.fenraro.llrplib;

public class C1G2Write {
	private static final int LLRP_C1G2Write_Type = 342;
	private final int accessPassword;
	private final short opSpecID;
	private final byte memoryBank;
	private final short wordPtr;
	private final short wordCount;
	private byte[] epc96;

	public C1G2Write(byte[] epc96) {
		accessPassword = 0x0;
		opSpecID = 1111;
		memoryBank = 1;
		wordPtr = 2;
		// The word count is the byte length divided by two and is fixed at construction; a 12-byte
		// EPC gives 6.
		wordCount = (short) (epc96.length / 2);
		this.epc96 = epc96;
	}

	public byte[] getEpc96() {
		return epc96;
	}

	public void setEpc96(byte[] epc96) {
		this.epc96 = epc96;
	}

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		LLRPHeader.encodeType(LLRP_C1G2Write_Type, buf);
		buf.movePosition(2);
		buf.putShort(opSpecID);
		buf.putInt(accessPassword);
		// The memory bank goes in the top two bits, giving 0x40 for bank 1.
		buf.put((byte) (memoryBank << 6));
		buf.putShort(wordPtr);
		buf.putShort(wordCount);
		buf.put(epc96);
		int paramSize = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramSize, buf);
		return paramSize;
	}
}
