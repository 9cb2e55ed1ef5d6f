/*
 * Holds the id, name and owning race that subclasses share. raceId is kept apart from the race
 * object, so the link stays while race is null. inflate and deflate are hooks for subclasses to
 * extend; here inflate only sets race and deflate does nothing.
 */
package com.fenraro.webscorerforandroid;

/**
 * Base of the objects that belong to a race. An id of 0 means the object has not been stored yet.
 * The race itself is not stored: deflate prepares an object for storage, and inflate links it back
 * to its race after loading.
 */
public class RaceObject {

	protected long id;
	protected long raceId;
	protected Race race;
	protected String name;

	public RaceObject(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public void inflate(Race race) {
		this.race = race;
	}

	public void deflate() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Race getRace() {
		return race;
	}

	public void setRace(Race race) {
		this.race = race;
	}

	public long getRaceId() {
		return raceId;
	}

	public void setRaceId(long raceId) {
		this.raceId = raceId;
	}
}
