/*
 * Wraps a heap ByteBuffer and lets writes grow it: every put first checks for room and calls
 * reallocBuffer, which doubles the array, keeps the bytes before the position and keeps the byte
 * order. Reads pass straight to the ByteBuffer and keep its underflow behaviour. String helpers
 * read and write zero-terminated text, fixed-size zero-ended fields, int-length-prefixed strings,
 * and UTF-8 text truncated on a character boundary. Connection uses position, limit, compact,
 * array and reallocBuffer directly to manage its receive buffer.
 */
package com.fenraro.llrplib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class DataBuffer {

	/**
	 * Replaced on each growth, so a ByteBuffer or array obtained earlier through getBuffer or
	 * array no longer sees new writes.
	 */
	private ByteBuffer byteBuffer;

	public ByteOrder getByteOrder() {
		return byteBuffer.order();
	}

	public void setByteOrder(ByteOrder byteOrder) {
		byteBuffer.order(byteOrder);
	}

	public byte get() {
		return byteBuffer.get();
	}

	public byte get(int offset) {
		return byteBuffer.get(offset);
	}

	public void put(byte b) {
		// Room is measured against limit, not capacity; a regrown buffer's limit becomes the new
		// capacity.
		while (byteBuffer.position() + 1 > byteBuffer.limit()) {
			reallocBuffer();
		}
		byteBuffer.put(b);
	}

	public int getUnsignedByte() {
		return byteBuffer.get() & 0xFF;
	}

	/**
	 * Scans the backing array from start up to but excluding end, independent of the current
	 * position; returns -1 if start is negative, not below end, or not below limit.
	 */
	public int find(byte b, int start, int end) {
		byte[] bytes = array();
		if (start >= 0 && start < end && start < limit()) {
			for (int i = start; i < end; i++) {
				if (bytes[i] == b) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Same scan as find, but it stops at the first byte equal to any byte in bs.
	 */
	public int findAny(byte[] bs, int start, int end) {
		byte[] bytes = array();
		if (start >= 0 && start < end && start < limit()) {
			for (int i = start; i < end; i++) {
				for (byte b : bs) {
					if (bytes[i] == b) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	public int getInt() {
		return byteBuffer.getInt();
	}

	public void putInt(int v) {
		while (byteBuffer.position() + 4 > byteBuffer.limit()) {
			reallocBuffer();
		}
		byteBuffer.putInt(v);
	}

	public short getShort() {
		return byteBuffer.getShort();
	}

	public short getShort(int offset) {
		return byteBuffer.getShort(offset);
	}

	public void putShort(short v) {
		while (byteBuffer.position() + 2 > byteBuffer.limit()) {
			reallocBuffer();
		}
		byteBuffer.putShort(v);
	}

	public int getInt(int offset) {
		return byteBuffer.getInt(offset);
	}

	/**
	 * Absolute write: grows until offset + 4 fits within the limit and leaves position unchanged.
	 */
	public void putInt(int offset, int v) {
		while (offset + 4 > byteBuffer.limit()) {
			reallocBuffer();
		}
		byteBuffer.putInt(offset, v);
	}

	public long getLong() {
		return byteBuffer.getLong();
	}

	public void putLong(long v) {
		while (byteBuffer.position() + 8 > byteBuffer.limit()) {
			reallocBuffer();
		}
		byteBuffer.putLong(v);
	}

	public long getLong(int offset) {
		return byteBuffer.getLong(offset);
	}

	public void putLong(int offset, long v) {
		while (offset + 8 > byteBuffer.capacity()) {
			reallocBuffer();
		}
		byteBuffer.putLong(offset, v);
	}

	public void putShort(int offset, short v) {
		while (offset + 2 > byteBuffer.capacity()) {
			reallocBuffer();
		}
		byteBuffer.putShort(offset, v);
	}

	public float getFloat() {
		return byteBuffer.getFloat();
	}

	public void putFloat(float v) {
		while (byteBuffer.position() + 4 > byteBuffer.limit()) {
			reallocBuffer();
		}
		byteBuffer.putFloat(v);
	}

	public double getDouble() {
		return byteBuffer.getDouble();
	}

	public void putDouble(double v) {
		while (byteBuffer.position() + 8 > byteBuffer.limit()) {
			reallocBuffer();
		}
		byteBuffer.putDouble(v);
	}

	public void get(byte[] data) {
		byteBuffer.get(data);
	}

	public void put(byte[] data) {
		put(data, 0, data.length);
	}

	public void get(byte[] data, int offset, int length) {
		byteBuffer.get(data, offset, length);
	}

	public void put(byte[] data, int offset, int length) {
		while (byteBuffer.position() + length > byteBuffer.limit()) {
			reallocBuffer();
		}
		byteBuffer.put(data, offset, length);
	}

	/**
	 * Reads byte by byte and stops after consuming a zero byte, so for length 5 and bytes
	 * 'a','b',0 it advances position by 3 and returns "ab"; with no zero it consumes all length
	 * bytes.
	 */
	public String getCString(int length) {
		byte[] bytes = new byte[length + 1];
		int i = 0;
		for (; i < length && (bytes[i] = get()) != 0; ++i)
			;
		bytes[length] = (byte) 0;
		return new String(bytes, 0, i, StandardCharsets.UTF_8);
	}

	public String getString(int length) {
		return getString(new byte[length]);
	}

	/**
	 * Always consumes bytes.length bytes but keeps only those before the first zero; a field of 8
	 * holding "abc" and zeros gives "abc" and advances position by 8.
	 */
	public String getString(byte[] bytes) {
		get(bytes);
		int i = 0;
		for (; i < bytes.length && bytes[i] != 0; ++i)
			;
		if (i < bytes.length) {
			byte[] copy = new byte[i];
			System.arraycopy(bytes, 0, copy, 0, i);
			return new String(copy, StandardCharsets.UTF_8);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a 4-byte length in the current byte order; a zero or negative length returns "" after
	 * consuming only those 4 bytes.
	 */
	public String getLengthString(int maxLength) {
		int length = getInt();
		if (length > 0) {
			length = Math.min(maxLength, length);
			String s = getCString(length);
			return s;
		} else {
			return "";
		}
	}

	/**
	 * Writes a field of exactly length bytes: at most length - 1 text bytes, a zero, then a skip
	 * over the padding without writing it. For "abc" and length 8 that is 3 bytes, a zero and a
	 * 4-byte skip; null gives a zero and a skip of length - 1.
	 */
	public void putString(String s, int length) {
		if (s == null) {
			put((byte) 0);
			position(byteBuffer.position() + length - 1);
		} else {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			put(bytes, 0, Math.min(length - 1, bytes.length));
			put((byte) 0);
			movePosition(Math.max((length - 1) - bytes.length, 0));
		}
	}

	/**
	 * Same field layout as putString(String, int), but over-long text is cut on a character
	 * boundary. For example, "abé" is 61 62 C3 A9 with length 4: C3 would be split, so it is
	 * zeroed, and 61 62 00 00 is written.
	 */
	public void putUTF8String(String s, int length) {
		if (s == null) {
			putString(null, length);
		} else {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			if (bytes.length > (length - 1)) {
				truncateUTF8Data(bytes, (length - 1));
			}
			put(bytes, 0, Math.min(length - 1, bytes.length));
			put((byte) 0);
			movePosition(Math.max((length - 1) - bytes.length, 0));
		}
	}

	/**
	 * Zero-terminated with no length limit; null writes only the terminator.
	 */
	public void putString(String s) {
		if (s == null) {
			put((byte) 0);
		} else {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			put(bytes, 0, bytes.length);
			put((byte) 0);
		}
	}

	/**
	 * Reserves 4 bytes, writes the zero-terminated string, then back-fills the reserved int with
	 * the string's byte count including the terminator. "ab" stores 3 and returns 7.
	 */
	public int putLengthString(String s) {
		int start = position();
		// length
		movePosition(4);
		putString(s);
		putInt(start, position() - (start + 4));

		return position() - start;
	}

	public void put(DataBuffer writeBuffer) {
		put(writeBuffer.getBuffer().array(), 0, writeBuffer.position());
	}

	public DataBuffer(int capacity) {
		byteBuffer = ByteBuffer.wrap(new byte[capacity]);
	}

	public DataBuffer(byte[] b) {
		byteBuffer = ByteBuffer.wrap(b);
	}

	/**
	 * Moves this buffer's position to start + length and returns a separate buffer holding a copy
	 * of those bytes.
	 */
	public DataBuffer createDataBuffer(int start, int length) {
		byte[] bytes = new byte[length];
		((Buffer) byteBuffer).position(start);

		get(bytes, 0, length);
		DataBuffer data = new DataBuffer(bytes);
		return data;
	}

	public int capacity() {
		return byteBuffer.capacity();
	}

	public int limit() {
		return byteBuffer.limit();
	}

	public void limit(int newLimit) {
		((Buffer) byteBuffer).limit(Math.min(newLimit, byteBuffer.capacity()));
	}

	public int position() {
		return byteBuffer.position();
	}

	/**
	 * Moving past the limit grows the buffer instead of throwing, which lets putString skip
	 * padding beyond the written data.
	 */
	public void position(int newPosition) {
		while (newPosition > byteBuffer.limit()) {
			reallocBuffer();
		}
		((Buffer) byteBuffer).position(newPosition);
	}

	public void movePosition(int offset) {
		position(byteBuffer.position() + offset);
	}

	public boolean hasRemaining() {
		return byteBuffer.hasRemaining();
	}

	public int remaining() {
		return byteBuffer.remaining();
	}

	public ByteBuffer getBuffer() {
		return byteBuffer;
	}

	public byte[] array() {
		return byteBuffer.array();
	}

	/**
	 * Moves the bytes between position and limit to the front, sets position to their count and
	 * limit to capacity.
	 */
	public void compact() {
		byteBuffer.compact();
	}

	/**
	 * Only the bytes before position are copied; anything between position and the old limit is
	 * not carried over, so callers compact first to keep unread data.
	 */
	public void reallocBuffer() {
		int position = byteBuffer.position();
		ByteBuffer oldBuffer = byteBuffer;
		byte[] newbytes = new byte[byteBuffer.capacity() * 2];
		byteBuffer = ByteBuffer.wrap(newbytes);
		// keep the byte order of the old buffer
		byteBuffer.order(oldBuffer.order());
		byteBuffer.put(oldBuffer.array(), 0, position);
		((Buffer) byteBuffer).position(position);
	}

	/**
	 * Lowers maxLength one byte at a time, zeroing each dropped byte, until charLength accepts the
	 * first maxLength bytes as whole characters.
	 */
	private void truncateUTF8Data(byte[] b, int maxLength) {
		boolean found = false;
		while (maxLength > 0 && !found) {
			int n = charLength(b, maxLength);
			found = n != -1;
			if (!found) {
				maxLength--;
				b[maxLength] = 0;
			}
		}
	}

	/**
	 * Counts characters in the first length bytes; returns -1 for a lead byte that fits none of
	 * the patterns, a continuation byte without the 10 top bits, or a sequence cut off by length.
	 */
	private int charLength(byte[] s, int length) {
		if (length > s.length)
			length = s.length;

		int count = 0;
		for (int i = 0; i < length; i++) {
			count++;
			if ((s[i] & 0x80) == 0) {
				// One byte - OK
			} else if ((s[i] & 0xE0) == 0xC0) {
				// Two byte characters: 110xxxxx 10xxxxxx
				int n = 2;
				while (--n > 0) {
					// Each ++i steps onto the next continuation byte; reaching length here means
					// the last character is split.
					if (++i >= length) {
						return -1;
					} else if ((s[i] & 0xC0) != 0x80) {
						return -1;
					}
				}
			} else if ((s[i] & 0xF0) == 0xE0) {
				// Three byte characters: 1110xxxx 10xxxxxx 10xxxxxx
				int n = 3;
				while (--n > 0) {
					if (++i >= length) {
						return -1;
					} else if ((s[i] & 0xC0) != 0x80) {
						return -1;
					}
				}
			} else if ((s[i] & 0xF8) == 0xF0) {
				// Four byte characters: 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
				int n = 4;
				while (--n > 0) {
					if (++i >= length) {
						return -1;
					} else if ((s[i] & 0xC0) != 0x80) {
						return -1;
					}
				}
			} else if ((s[i] & 0xFC) == 0xF8) {
				// Five byte characters: 111110xx 10xxxxxx 10xxxxxx 10xxxxxx
				// 10xxxxxx
				int n = 5;
				while (--n > 0) {
					if (++i >= length) {
						return -1;
					} else if ((s[i] & 0xC0) != 0x80) {
						return -1;
					}
				}
			} else if ((s[i] & 0xFE) == 0xFC) {
				// Six byte characters: 1111110x 10xxxxxx 10xxxxxx 10xxxxxx
				// 10xxxxxx 10xxxxxx
				int n = 6;
				while (--n > 0) {
					if (++i >= length) {
						return -1;
					} else if ((s[i] & 0xC0) != 0x80) {
						return -1;
					}
				}
			} else {
				return -1;
			}
		}
		return count;
	}

}
