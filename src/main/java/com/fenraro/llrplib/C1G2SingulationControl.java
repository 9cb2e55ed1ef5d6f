package com.fenraro.llrplib;

public class C1G2SingulationControl {
	private static final int LLRP_SingulationControl_Type = 336;
	private byte sessionId = 1; // 0-3
	private short tagPopulation = 4;
	private int tagTransitTime = 0; // disabled ms

	public int serialize(DataBuffer buf) {
		int startPos = buf.position();
		LLRPHeader.encodeType(LLRP_SingulationControl_Type, buf);
		buf.movePosition(2);
		// The session goes in the top two bits, so session 1 gives 0x40 and session 3 gives 0xC0.
		// Values above 3 lose bits (4 gives 0).
		buf.put((byte) (sessionId << 6));
		// The default expected tag population is 4.
		buf.putShort(tagPopulation);
		buf.putInt(tagTransitTime);

		int paramSize = buf.position() - startPos;
		LLRPHeader.setParamByteLength(startPos, paramSize, buf);
		return paramSize;
	}

	/**
	 * @return the sessionId
	 */
	public byte getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId
	 *            the sessionId to set
	 */
	public void setSessionId(byte sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the tagPopulation
	 */
	public short getTagPopulation() {
		return tagPopulation;
	}

	/**
	 * @param tagPopulation
	 *            the tagPopulation to set
	 */
	public void setTagPopulation(short tagPopulation) {
		this.tagPopulation = tagPopulation;
	}

	/**
	 * @return the tagtransitTime
	 */
	public int getTagtransitTime() {
		return tagTransitTime;
	}

	/**
	 * @param tagtransitTime
	 *            the tagtransitTime to set
	 */
	public void setTagtransitTime(int tagtransitTime) {
		this.tagTransitTime = tagtransitTime;
	}
}
