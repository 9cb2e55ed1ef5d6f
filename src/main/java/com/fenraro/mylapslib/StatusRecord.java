/*
 * Decodes a status record's field list into public fields using the same type/length layout as the
 * other record parsers. Unknown types are skipped by their length. Fields absent from the record
 * keep their default of zero. An exception is logged and ends parsing, leaving later fields at
 * zero.
 */
package com.fenraro.mylapslib;

import android.util.Log;

import com.fenraro.llrplib.DataBuffer;

public class StatusRecord extends P3Header {
	
	public short noise;
	public byte gps;
	public byte satellites;
	public byte loopTriggers;
	public short temperature;
	public byte inputVoltage;


	public StatusRecord(DataBuffer data) {
		super(data);
		try {
			while (data.hasRemaining()) {
				byte fieldType = data.get();

				// If there's padding at the end, bail out
				if (fieldType == (byte)0x8f && data.position() >= data.limit())
					return;

				int length;

				if (hasLongFields())
					length = data.getInt();
				else
					length = (int) data.get();

				// Known fields read a fixed width, 2 bytes or 1, regardless of the declared
				// length.
				switch (fieldType) {
					case 0x01:
						noise = data.getShort();
						break;

					case 0x06:
						gps = data.get();
						break;

					case 0x0a:
						satellites = data.get();
						break;

					case 0x0b:
						loopTriggers = data.get();
						break;

					case 0x07:
						temperature = data.getShort();
						break;

					case 0x0c:
						inputVoltage = data.get();
						break;

					default:
						data.movePosition(length);
						break;
				}
			}
		} catch (Exception e) {
			Log.d("SR", e.toString());
		}
	}
}
