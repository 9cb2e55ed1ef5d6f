/*
 * Parses the reply to an add-access-spec request along with its status.
 */
package com.fenraro.llrplib;

public class LLRPAddAccessSpecResponse extends LLRPResponse {
	public static final int MSG_TYPE = 50;

	public LLRPAddAccessSpecResponse(DataBuffer buffer) {
		super(buffer);
		decodeStatus(buffer);
	}
}
