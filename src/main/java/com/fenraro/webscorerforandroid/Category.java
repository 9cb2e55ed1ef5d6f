/*
 * Stores a race category as a RaceClass: save inserts or updates it in the database, loadRacers
 * rebuilds its racer list from stored racer ids, and the removal methods clear each racer's
 * category id.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;

public class Category extends RaceClass {

	public static final int MAX_CATEGORY_LENGTH_V12 = 25;
	public static final int MAX_CATEGORY_LENGTH = 40;

	public Category(Race r, String n) {
		super(r, n);
	}

	public boolean isGenderCategory() {
		return this instanceof GenderCategory;
	}

	@Override
	public void save() {
		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
		// An id of 0 means the category has never been stored.
		if (id == 0)
			database.insertCategory(this);
		else
			database.updateCategory(this);
	}

	@Override
	public void loadRacers() {
        // Ids whose racer is not in the race are skipped.
        ArrayList<Long> racerIds = FenraroApplication.getInstance().getDatabase().getRacersForCategory(id);
		if (race == null) {
			race = FenraroApplication.getInstance().getCurrentRace();
		}
		for (Long racerId: racerIds) {
			Racer racer = race.findRacer(racerId);
			if (racer != null) {
				racers.add(racer);
			}
		}
	}

	@Override
	public void remove(Racer r) {
		synchronized (this) {
			racers.remove(r);
			r.setCategoryId(0L);
		}
	}

	@Override
	public void removeAll() {
		// Each racer is saved detached before the list is cleared.
		for (Racer r : racers) {
			r.setCategory(null);
			r.setCategoryId(0);
			r.save(false);
		}
		synchronized (this) {
			racers.clear();
		}
	}

	public void addRacersFromArray(ArrayList<Racer> racerArray) {
		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        // Racer changes and the category save commit together; an exception skips
        // setTransactionSuccessful, so endTransaction rolls everything back.
        database.beginTransaction();
		try {
			for (Racer r : racerArray) {
				r.addToCategory(this);
			}
			save();
            database.setTransactionSuccessful();
		} finally {
            database.endTransaction();
        }
	}

	public String displayName() {
		return getName();
	}

}
