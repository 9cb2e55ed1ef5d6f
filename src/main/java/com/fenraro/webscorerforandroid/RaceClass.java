/*
 * Abstract class of racers in a race that keeps its racer list in memory and leaves loading,
 * removal and saving to subclasses. getRacers loads lazily whenever the list is empty, while
 * _getRacers, findRacer and the range checks read the list as it is.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;

public abstract class RaceClass extends RaceObject {
	
	protected ArrayList<Racer> racers = null;

	public RaceClass(Race race, String name) {
		super(0L, name);
		raceId = race.getId();
		this.race = race;
		racers = new ArrayList<Racer>();
	}
	
	public void inflate(Race race) {
		this.race = race;
	}
	
	public void deflate() {
	}

	public abstract void loadRacers();
	public abstract void remove(Racer racer);
	public abstract void removeAll();
	public abstract void save();
	
	public void add(Racer racer) {
		// Synchronized on the instance so concurrent adds cannot insert the same racer twice;
		// duplicates are found with equals.
		synchronized (this) {
			if (!racers.contains(racer))
				racers.add(racer);
		}
	}

	public ArrayList<Racer> _getRacers() {
		return racers;
	}
	public ArrayList<Racer> getRacers() {
		if (racers.isEmpty())
			loadRacers();
		return racers;
	}
	public ArrayList<Racer> getRacers(boolean all) {
		if (racers.isEmpty())
			loadRacers();
		if (all)
			return racers;
		// With all=false a new list is built without DNS racers; all=true returns the live list
		// itself.
		ArrayList<Racer> result = new ArrayList<Racer>(racers.size());
		for (Racer racer : racers) {
			if (racer.DNS())
				continue;
			result.add(racer);
		}
		return result;
	}
	public void setRacers(ArrayList<Racer> racers) {
		this.racers = racers;
	}

	public Racer findRacer(long id) {
		for (Racer racer : racers)
			if (racer.getId() == id)
				return racer;
		return null;
	}
	
	/**
	 * Returns the first bib only if bibs rise by one in list order. 101, 102, 103 gives 101; 101,
	 * 103 gives -1; an empty list gives -1.
	 */
	public int getBibRange() {
		if (racers.size() == 0)
			return -1;
		int min = racers.get(0).getIntBib();
		for (int i = 1; i < racers.size(); i++)
			if (racers.get(i).getIntBib() != min + i)
				return -1;
		return min;
	}
	
	public int getIntervalRange() {
		if (racers.size() == 0)
			return -1;
		int min = racers.get(0).getInterval();
		for (int i = 1; i < racers.size(); i++)
			if (racers.get(i).getInterval() != min + i)
				return -1;
		return min;
	}
	
	public boolean started() {
		for (Racer racer : racers) {
			if (racer.started())
				return true;
		}
		return false;
	}
}
