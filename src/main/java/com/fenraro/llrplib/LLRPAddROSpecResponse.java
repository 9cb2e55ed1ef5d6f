/*
 * Parses the reply to an add-ROSpec request along with its status.
 */
package com.fenraro.llrplib;

public class LLRPAddROSpecResponse extends LLRPResponse {
	public static final int MSG_TYPE = 30;

	public LLRPAddROSpecResponse(DataBuffer buffer) {
		super(buffer);
		decodeStatus(buffer);
	}
}
