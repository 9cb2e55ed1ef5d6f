/*
 * Holds the header of a request message about taps, timing data, status data or race control,
 * along with optional waves, time adjustments and a list of partial results. The RequestCode enum
 * pairs each request kind with a fixed integer and can map back from it. The fields are public and
 * carry no logic.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PartialRequestHeader {
	public enum RequestCode
	{
		SyncTaps(1), RequestTaps(2), ConfirmTaps(3),
		PostTimingData(4), RequestTimingData(5), ConfirmTimingData(6),
		PostStatusData(7), RequestStatusData(8), ConfirmStatusData(9),
		RegisterRace(100), StartRace(101), StartWaves(102), Ping(103),
		Pong(104), EndRace(105);
		
		private final int value;
		/**
		 * Reverse lookup filled once when the enum class loads. fromInteger returns null for any
		 * integer not listed above, such as 10.
		 */
		private static final Map<Integer, RequestCode> intToEnum = new HashMap<Integer, RequestCode>();
	    static { // Initialize map from integer value to enum constant
	        for (RequestCode s : values()) intToEnum.put(s.toInteger(), s);
	    }
		
		private RequestCode(int value){
			this.value = value;
		}
		
		public int toInteger() {
			return value;
		}
		
		public static RequestCode fromInteger(int x) {
		    return intToEnum.get(x);
		}
	}
	
	/**
	 * Kept as a raw int. Convert it with RequestCode.fromInteger, which gives null for unknown
	 * values.
	 */
	public int requestCode;
	public int version;
	public String guid;
	public int count;
	public int length;
	public int master;
	public int firstSequence;
	public int lastSequence;
	public int status;
	public boolean startList;
	public int lastPrId;
	
	public ArrayList<String> waves;
	public ArrayList<Long> timeAdjustment;
	
	public ArrayList<PartialResult> partialData;
}
