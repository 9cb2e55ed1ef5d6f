/*
 * Holds one recorded tap with its times, bib and lap. The flags field packs booleans: bit 0x0001
 * marks an unknown entry and bit 0x0004 marks an invalid bib.
 */
package com.fenraro.webscorerforandroid;

public class PartialResult {
	public int prId;
	public long tapTime;
	public long raceTime;
	public String bibText;
	public int bib;
	public int lap;
	public int sequenceNumber;
	public int flags;
	public String name;
	public String helper;
	
	public boolean isUnknown() { return (flags & 0x0001) != 0; }
	public void setUnknown(boolean value) {
		if (value) {
			flags |= 0x0001;
		}
		else {
			flags &= ~0x0001;
		}
	}
	
	/**
	 * The sense is inverted here: a clear bit means valid, so a result with flags 0 has a valid
	 * bib.
	 */
	public boolean isBibValid() { return (flags & 0x0004) == 0; }
	public void setInvalidBib(boolean value) {
		if (value) {
			flags |= 0x0004;
		}
		else {
			flags &= ~0x0004;
		}
	}

}
