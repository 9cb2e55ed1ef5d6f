/*
 * Reads and writes ping records. The parsing constructor copies the payload of field 0x01 into
 * data, reads past 0x85 as an 8-byte value and skips any other field by its length. The no-arg
 * constructor builds an outgoing record of type 0x20 with a two-byte payload. serialize writes the
 * header, field 0x01, its length and payload, then a 0x8f terminator.
 */
package com.fenraro.mylapslib;

import android.util.Log;

import com.fenraro.llrplib.DataBuffer;

public class PingRecord extends P3Header {

	public byte[] data;
	
	
	public PingRecord(DataBuffer buffer)
	{
		super(buffer);
		try {
			while (buffer.hasRemaining()) {
			byte fieldType = buffer.get();

			// If there's padding at the end, bail out
			if (fieldType == (byte)0x8f && buffer.position() >= buffer.limit())
				return;

			int length;

			if (hasLongFields())
				length = buffer.getInt();
			else
				length = buffer.get();

			switch (fieldType) {
				case 0x01:
					data = new byte[length];
					buffer.get(data);
					break;
				case (byte)0x85:
					buffer.getLong();
					break;
				default:
					Log.d("PR",String.format("Unknown field %x",fieldType));
					buffer.movePosition(length);
					break;
				}
			}
		} catch (Exception e) {
			Log.d("PR", e.toString());
		}
	}
	
	public PingRecord() {
		this.type = 0x20;
		data = new byte[2];
		data[0] = (byte) 0xca;
		data[1] = (byte) 0xfe;
	}
	

	@Override
	public void serialize(DataBuffer buffer)
	{
		super.serialize(buffer);
		buffer.put((byte) 0x01);

		// The length width must match what the parsing side reads for the same hasLongFields()
		// setting.
		if (hasLongFields())
			buffer.putInt(data.length);
		else
			buffer.put((byte) data.length);

		buffer.put(data);
		buffer.put((byte) 0x8f);
		// The limit is trimmed to the bytes written, so the buffer ends right after the
		// terminator.
		buffer.limit(buffer.position());
	}
}
