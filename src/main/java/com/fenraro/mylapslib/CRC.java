package com.fenraro.mylapslib;

import com.fenraro.llrplib.DataBuffer;

public class CRC {
	/**
	 * Lookup table for CRC16 with polynomial 0x1021, non-reflected, one entry per high byte.
	 */
	private final int[] CRC16Table = new int[256];
	
	public CRC() { initCRC16(); }
	
	
	private void initCRC16() {		
		
		for(int i = 0; i < CRC16Table.length; i++)
		{		
			// The byte goes into the high half. Each of the 8 shifts XORs in the polynomial when
			// bit 15 was set.
			int crc = (i << 8);  
			for (int j = 0; j < 8; j++) {  
				crc = (crc << 1) ^ ((crc & (1<<15)) != 0 ? 0x1021 : 0);
			}
			
			// Int shifts keep bits above 15, so they are masked off here.
			CRC16Table[i] = crc & 0xFFFF; 
		}
	}

    /**
     * Insert the CRC into the buffer. Buffer limit must be at end.
     * @param buffer
     */

    public void insertCRC(DataBuffer buffer) {
        // The CRC covers bytes 0 to limit of the backing array, not from position. The CRC field
        // must still be zero, as serialize writes it.
        int savePos = buffer.position();
        buffer.position(P3Header.CRC_OFFSET);
        buffer.putShort(calcCRC16(buffer.array(), buffer.limit()));
        buffer.position(savePos);
    }


    /**
     * Validate the CRC in the buffer
     * @param buffer buffer to validate
     * @return true if CRC is correct
     */
    public boolean validateCRC(DataBuffer buffer) {
        // Zeroes the CRC field in place, so the buffer is changed. This matches how insertCRC
        // computed it.
        short crcRecord = buffer.getShort(P3Header.CRC_OFFSET);
        buffer.putShort(P3Header.CRC_OFFSET, (short) 0);
        short wantCRC = calcCRC16(buffer.array(), buffer.limit());
        return (wantCRC == crcRecord);
    }


    /**
     * Calculate CRC16 of array
     * @param buffer
     * @return CRC16
     */
    public short calcCRC16(byte[] buffer) {
        return calcCRC16(buffer, buffer.length);
    }


	/**
	 * Calculate CRC16 checksum of the buffer. Buffer should contain
	 * blank checksum field.
	 * 
	 * @param buffer
	 * @param length the number of bytes to use in the calculation
	 * @return
	 */
	public short calcCRC16(byte[] buffer, int length) {
		// Starts at 0xFFFF and processes the most significant bit first.
		int crc = 0xFFFF;
		
		int i = 0;
		for (int count = 0; count < length; count++)
		{
			// Masked so negative bytes count as 0 to 255.
			short data = (short) (buffer[i++] & 0xff);
			crc = ((crc << 8) ^ CRC16Table[((crc >> 8) & 0xff)] ^ data) & 0xffff;			
		}		
		return (short) crc;
	}

}
