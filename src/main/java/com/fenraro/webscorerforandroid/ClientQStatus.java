/*
 * Plain holder tying a record id to a racer id and an integer status code, with only getters and
 * setters and no logic of its own.
 */
package com.fenraro.webscorerforandroid;

public class ClientQStatus {
	private long id;
	private long racerId;
	private int status;
	
	public ClientQStatus() { }
	
	public ClientQStatus(long id, long racerId, int status) {
		this.id = id;
		this.racerId = racerId;
		this.status = status;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getRacerId() {
		return racerId;
	}
	
	public void setRacerId(long racerId) {
		this.racerId = racerId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	
}
