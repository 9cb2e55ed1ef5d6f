/*
 * Decodes a C1G2 write result body (result byte, op spec ID, word count) and maps nonzero result
 * codes 1 through 7 to an error message.
 */
package com.fenraro.llrplib;

public class C1G2WriteOpSpecResult {
	public static final int LLRP_WriteOpSpecResult_type = 350;

	public int getResult() {
		return result;
	}

	public String getError() {
		return error;
	}

	private final int result;
	private String error;

	public int getOpSpecId() {
		return opSpecId;
	}

	private final int opSpecId;

	public int getWordCount() {
		return wordCount;
	}

	private final int wordCount;

	public C1G2WriteOpSpecResult(DataBuffer buf) {
		// Fields are read in wire order, so the buffer must already be positioned past this
		// parameter's header.
		result = buf.get();
		opSpecId = buf.getShort();
		wordCount = buf.getShort();
		// A result of 0, or a code outside 1 through 7, leaves error null.
		if (result != 0) {
			switch (result) {
			case 1:
				error = "Tag memory overrun error";
				break;
			case 2:
				error = "Tag memory locked error";
				break;
			case 3:
				error = "Insufficient power to perform memory-write operation";
				break;
			case 4:
				error = "Non-specific tag error";
				break;
			case 5:
				error = "No response from tag";
				break;
			case 6:
				error = "Non-specific reader error";
				break;
			case 7:
				error = "Incorrect password error";
				break;
			}
		}
	}
}
