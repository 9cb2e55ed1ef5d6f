/*
 * Emits one AntennaProperties parameter per antenna number from 1 through maxAntennas, marking the
 * first antennaCount as available, and returns the summed length of all of them.
 */
package com.fenraro.llrplib;

public class AntennaProperties {
	private static final int LLRP_AntennaParameters_Type = 221;
	private int maxAntennas;
	private int antennaCount;

	public AntennaProperties(int maxAntennas, int antennaCount) {
		this.maxAntennas = maxAntennas;
		this.antennaCount = antennaCount;
	}

	public int serialize(DataBuffer buf) {
		int totLength = 0;
		short antennaNumber = 1;
		// Each iteration writes a self-contained parameter with its own back-patched length; with
		// maxAntennas 0, nothing is written and 0 is returned.
		while (antennaNumber <= maxAntennas) {
			int startPos = buf.position();
			LLRPHeader.encodeType(LLRP_AntennaParameters_Type, buf);
			buf.movePosition(2);

			// IsAvailable, Bit7 = 0x80
			if (antennaNumber <= antennaCount)
				buf.put((byte) 0x80);
			else
				buf.put((byte) 0);
			buf.putShort(antennaNumber);

			// antenna gain left at 0
			buf.putShort((short) 0);
			int paramSize = buf.position() - startPos;
			LLRPHeader.setParamByteLength(startPos, paramSize, buf);
			totLength += paramSize;
			antennaNumber++;
		}
		return totLength;
	}

	/**
	 * @return the antennaCount
	 */
	public int getAntennaCount() {
		return antennaCount;
	}

	/**
	 * @param antennaCount
	 *            the antennaCount to set
	 */
	public void setAntennaCount(int antennaCount) {
		this.antennaCount = antennaCount;
	}

	/**
	 * @return the maxAntennas
	 */
	public int getMaxAntennas() {
		return maxAntennas;
	}

	/**
	 * @param maxAntennas
	 *            the maxAntennas to set
	 */
	public void setMaxAntennas(int maxAntennas) {
		this.maxAntennas = maxAntennas;
	}
}
