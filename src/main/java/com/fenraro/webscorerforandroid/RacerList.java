/*
 * Holds a list of RacerData records and a count that is stored on its own. Each RacerData keeps a
 * racer's ids, bib, name, completed laps, last-updated value and a completed status string. The
 * isDNS, isDSQ and isDNF checks match that string against the three constants, and isEqualState
 * compares it with a Racer's own state.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;

public class RacerList {
	
	private static final String DNS = "DNS";
	private static final String DSQ = "DSQ";
	private static final String DNF = "DNF";
	
	/**
	 * Set only through setCount; neither the constructor nor setRacers changes it to match
	 * racers.size().
	 */
	private int count;
	private ArrayList<RacerData> racers;
	
	public RacerList() {
		racers = new ArrayList<RacerData>();
	}
	
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public ArrayList<RacerData> getRacers() {
		return racers;
	}

	public void setRacers(ArrayList<RacerData> racers) {
		this.racers = racers;
	}

	public static class RacerData {
		private int wsRacerId;
		private int wsTeamId;
		private int bib;
		private String name;
		private String completed;
		private int completedLaps;
		private long lastUpdated;
		
		public int getWsRacerId() {
			return wsRacerId;
		}
		
		public void setWsRacerId(int wsRacerId) {
			this.wsRacerId = wsRacerId;
		}
		
		public int getWsTeamId() {
			return wsTeamId;
		}
		
		public void setWsTeamId(int wsTeamId) {
			this.wsTeamId = wsTeamId;
		}
		
		public int getBib() {
			return bib;
		}
		
		public void setBib(int bib) {
			this.bib = bib;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getCompleted() {
			return completed;
		}
		
		public void setCompleted(String completed) {
			this.completed = completed;
		}
		
		/**
		 * Matching ignores case, so "dns" and "DNS" both count.
		 */
		public boolean isDNS() {
			return completed.equalsIgnoreCase(RacerList.DNS);
		}
		
		public boolean isDSQ() {
			return completed.equalsIgnoreCase(RacerList.DSQ);
		}
		
		public boolean isDNF() {
			return completed.equalsIgnoreCase(RacerList.DNF);
		}
		
		/**
		 * True only when the Racer and this record share DNF, DNS or DSQ; two racers in none of
		 * these states give false.
		 */
		public boolean isEqualState(Racer racer) {
			return (racer.DNF() && isDNF()) || (racer.DNS() && isDNS()) || (racer.DSQ() && isDSQ());
		}
		
		public int getCompletedLaps() {
			return completedLaps;
		}
		
		public void setCompletedLaps(int completedLaps) {
			this.completedLaps = completedLaps;
		}
		
		public long getLastUpdated() {
			return lastUpdated;
		}
		
		public void setLastUpdated(long lastUpdated) {
			this.lastUpdated = lastUpdated;
		}
		
	}

}
