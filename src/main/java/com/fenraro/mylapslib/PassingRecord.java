/*
 * Decodes one passing record into a single TagData entry after the P3Header constructor has
 * consumed the header. Each field is a type byte and a length, then a value: the length is a
 * 4-byte int when hasLongFields() is true and a single byte otherwise. Known types fill TagData
 * members, and unknown types are skipped by their length. The entry is kept only if a tag-bytes
 * field (0x0a) was seen, so tags holds zero or one element.
 */
package com.fenraro.mylapslib;

import android.util.Log;

import com.fenraro.llrplib.DataBuffer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class PassingRecord extends P3Header {

	public static class TagData {
		public int number;
		public long utcFirstSeenTimeStamp;
		public long firstSeenTimeStamp;
		public long timeStamp;
		public int peakRSSI;
		public int tagSeenCount;
		public int antennaId;
		public String readerAddress;
		public byte voltage;
		public short tagFlags;
		public byte[] tag;
		public String hexTag;

		/**
		 * Bit 0 of tagFlags marks low battery, so flags 0x0003 give true and 0x0002 give false.
		 */
		public boolean lowBattery() {
			return (tagFlags & 0x1) != 0;
		}
	}

	private ArrayList<TagData> tags;

	public ArrayList<TagData> getTags() {
		return tags;
	}

	public void setTags(ArrayList<TagData> tags) {
		this.tags = tags;
	}

	public PassingRecord(DataBuffer data)
	{
		super(data);
        long timestamp = System.currentTimeMillis(); // Local receive time
		tags = new ArrayList<TagData>();
		try {
			TagData tag = new TagData();
			int length;
            tag.timeStamp = timestamp;

			while (data.hasRemaining()) {
				byte fieldType = data.get();

				// If there's padding at the end, bail out
				if (fieldType == (byte)0x8f && data.position() >= data.limit())
					break;

				// The length is always consumed, but known fixed-size fields read their own width
				// and ignore it; only 0x0a and the default branch use it.
				if (hasLongFields())
					length = data.getInt();
				else
					length = (int) data.get();

				switch (fieldType) {
					case 0x01:
						tag.number = data.getInt();
						break;

					case 0x10:
						// Integer division drops the last three digits, so 1234567 becomes 1234.
						tag.utcFirstSeenTimeStamp = data.getLong() / 1000;
						break;

					case 0x04:
						tag.firstSeenTimeStamp = data.getLong() / 1000;
						break;

					// Receive timestamp is skipped
					case (byte)0x85:
						data.getLong();
						break;

					case 0x05:
						tag.peakRSSI = data.getShort();
						break;

					case 0x06:
						tag.tagSeenCount = data.getShort();
						break;

					case (byte)0x81:
						tag.antennaId = data.getInt();
						break;

					case 0x30:
						tag.voltage = data.get();
						break;

					case 0x0a:
						// The array is sized from the declared length, and data.get fills it
						// exactly.
						tag.tag = new byte[length];
						data.get(tag.tag);
						try {
							// The bytes are decoded as UTF-8 text, not rendered as hex digits.
							tag.hexTag = new String(tag.tag, StandardCharsets.UTF_8);
						} catch (Exception hexe) {
							tag.hexTag = "";
						}
						break;

					case 0x08:
						tag.tagFlags = data.getShort();
						break;

					default:
						// Unknown fields are skipped by their declared length, which keeps the
						// reader aligned on the next type byte.
						data.movePosition(length);
						break;
				}
			}

			// Don't save empty tags
			if (tag.tag != null)
				tags.add(tag);
		} catch (Exception e) {
			// A read past the end stops parsing, and because the add happens inside the try, the
			// partly filled tag is not kept.
			Log.d("PASSING", e.toString());
		}
	}
}
