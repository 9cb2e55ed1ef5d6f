/*
 * Holds one distance's settings, its racers and its lap rules, and translates between lap
 * numberings. Settings sit in plain fields and a flags bitmask. Every lap query first asks whether
 * excluded or skipped laps apply at all, which also depends on the race's settings, so race must
 * be set before any of them is called. Racers come from the database through loadRacers and are
 * moved in or out by the remove and add methods.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A course length within a race, with its laps, length, penalties and handicap table.
 *
 * Lap numbers: a distance lap is the racer's own lap number. With skipped laps on, each distance
 * leaves out some race laps (timing points, 0 being the start), and distance lap k is the k-th race
 * lap, counted from 0, that the distance does not skip. With excluded laps on, only the timed laps
 * count towards a racer's time: for a lap-counted distance these are stored as the list of timed
 * laps (empty means every lap), for a time-limited distance every other lap is timed (1, 3, 5 ...).
 *
 * The timed and skipped laps are stored as ";"-separated text: deflate writes the text from the
 * lists, inflate reads the lists back from it.
 */
public class Distance extends RaceClass {

	public static final String DEFAULT_NAME = "Default";

	// Bits of flags. 1, 2 and 4 are also the distance flags sent to the web service and peers.
	private static final long FLAG_TIME_LIMITED = 0x01L;
	private static final long FLAG_EXCLUDED_LAPS = 0x02L;
	private static final long FLAG_RECORD_START = 0x04L;
	/**
	 * Completed is race state, not a setting, so clone leaves this bit alone.
	 */
	private static final long FLAG_COMPLETED = 0x08L;

	private int lapCount;
	private int lastLap;
	private double length;
	private double lapLength;
	private int penaltyCount;
	private int penaltyTime;
	private int eventId;
	private long flags;
	private long duration;
	private String _timedLaps;
	/**
	 * These text forms match the lists only right after inflate or deflate.
	 */
	private String _skippedLaps;
	/**
	 * null or empty means every lap is timed.
	 */
	private ArrayList<Integer> timedLaps;
	/**
	 * null or empty means no lap is skipped; addSkippedLap keeps the list sorted.
	 */
	private ArrayList<Integer> skippedLaps;
	private int leaderLap;
	/**
	 * Cached factor: 0 means not read yet, and a new event id resets it.
	 */
	private double genderHandicap;

	public Distance(Race race, String name) {
		super(race, name);
		// One lap and one penalty entry, as a race without laps is reset to. Integer.MIN_VALUE
		// marks a penalty time that is not set yet.
		lapCount = 1;
		penaltyCount = 1;
		penaltyTime = Integer.MIN_VALUE;
	}

	public static Distance createDefault(Race race) {
		return new Distance(race, DEFAULT_NAME);
	}

	/**
	 * Names are compared ignoring case, as Race.findDistance does.
	 */
	public static boolean isDefaultClass(String name) {
		return name != null && name.compareToIgnoreCase(DEFAULT_NAME) == 0;
	}

	public boolean isDefault() {
		return isDefaultClass(name);
	}

	@Override
	public void inflate(Race race) {
		super.inflate(race);
		// Must run after the stored text is set and before any lap query reads the lists.
		timedLaps = RaceUtils.intArrayFromString(_timedLaps);
		skippedLaps = RaceUtils.intArrayFromString(_skippedLaps);
	}

	@Override
	public void deflate() {
		// Must run before storing, or the stored text lags behind the lists.
		_timedLaps = RaceUtils.intArrayToString(timedLaps);
		_skippedLaps = RaceUtils.intArrayToString(skippedLaps);
	}

	@Override
	public void save() {
		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
		// An id of 0 means the distance has not been stored yet, so it is inserted; otherwise it
		// is updated.
		if (id == 0)
			database.insertDistance(this);
		else
			database.updateDistance(this);
	}

	@Override
	public void loadRacers() {
		// Racers are appended to the list as it stands; the list is not cleared first.
		ArrayList<Long> racerIds = FenraroApplication.getInstance().getDatabase().getRacersForDistance(id);
		// The race falls back to the current race. Stored racer ids with no matching racer in that
		// race are skipped.
		if (race == null) {
			race = FenraroApplication.getInstance().getCurrentRace();
		}
		for (Long racerId : racerIds) {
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
			// Only the id is cleared and nothing is saved, whereas removeAll also clears each
			// racer's distance and saves the racer.
			r.setDistanceId(0L);
		}
	}

	@Override
	public void removeAll() {
		// Each racer is detached and saved first; then the list is emptied under the lock.
		for (Racer r : racers) {
			r.setDistance(null);
			r.setDistanceId(0);
			r.save(false);
		}
		synchronized (this) {
			racers.clear();
		}
	}

	public void addRacersFromArray(ArrayList<Racer> racerArray) {
		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
		// All racer moves and the distance save commit together.
		database.beginTransaction();
		try {
			for (Racer r : racerArray) {
				r.addToDistance(this);
			}
			save();
			// If a move or the save throws, this is skipped and endTransaction runs without it.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Copies the settings of this distance to another one: laps, lengths, penalties, handicap
	 * table, duration and the time-limited, excluded-laps and record-start flags. The name, the
	 * racers and the race state (completed, last lap) are not copied, and nothing is saved.
	 */
	public void clone(Distance distance) {
		distance.lapCount = lapCount;
		distance.length = length;
		distance.lapLength = lapLength;
		distance.penaltyCount = penaltyCount;
		distance.penaltyTime = penaltyTime;
		distance.eventId = eventId;
		// Reset so the target reads the factor for the copied event when next asked.
		distance.genderHandicap = 0;
		distance.duration = duration;
		// The lists are copied, so changing one distance's laps leaves the other's alone.
		distance.timedLaps = (timedLaps != null) ? new ArrayList<Integer>(timedLaps) : null;
		distance.skippedLaps = (skippedLaps != null) ? new ArrayList<Integer>(skippedLaps) : null;
		long settings = FLAG_TIME_LIMITED | FLAG_EXCLUDED_LAPS | FLAG_RECORD_START;
		// Keeps the target's other bits and takes the three setting bits from this one: this 0x05
		// onto a target of 0x0A gives 0x08 | 0x05 = 0x0D.
		distance.flags = (distance.flags & ~settings) | (flags & settings);
	}

	/**
	 * Undoes what finishing the race did: a completed time-limited distance goes back to an open
	 * lap count (lap count 1 and, with one penalty per lap, penalty count TIMELIMITED_LAPS, as
	 * when a finished distance is reopened). Saves the distance.
	 */
	public void restart() {
		// Only a completed time-limited distance had its lap count set from the leader, so only it
		// goes back to the open count.
		if (isTimeLimited() && isCompleted()) {
			lapCount = 1;
			// Otherwise the stored penalty count is left as it was.
			if (race.lapPenalties())
				penaltyCount = Race.TIMELIMITED_LAPS;
		}
		// For every distance, the completed flag, last lap and leader lap are cleared, then the
		// distance is stored.
		setCompleted(false);
		lastLap = 0;
		leaderLap = 0;
		save();
	}

	// LAP COUNTS

	/**
	 * The stored lap count. For skipped laps this is the race's lap count; for a time-limited
	 * distance it is 1 until the distance is completed, then the leader's lap.
	 */
	public int _getLapCount() {
		return lapCount;
	}

	/**
	 * The number of laps of this distance: TIMELIMITED_LAPS for a time-limited distance that is
	 * not completed yet; with skipped laps, the race's laps less the ones this distance skips.
	 * Example: 10 laps with laps 3 and 4 skipped give 8.
	 */
	public int getLapCount() {
		// Both the distance and the race must be time-limited, so a time-limited distance in a
		// race without that setting uses its stored count.
		if (isTimeLimited() && race.timeLimited() && !isCompleted())
			return Race.TIMELIMITED_LAPS;
		if (race.skippedLaps())
			return lapCount - skippedLapCount();
		return lapCount;
	}

	public void setLapCount(int lapCount) {
		this.lapCount = lapCount;
	}

	/**
	 * The lap count that applies now: for a running time-limited distance whose last lap has been
	 * set, that last lap; otherwise getLapCount().
	 */
	public int getEffectiveLapCount() {
		// lastLap 0 means no last lap yet, so the open count applies.
		if (isTimeLimited() && race.timeLimited() && !isCompleted() && lastLap > 0)
			return lastLap;
		return getLapCount();
	}

	/**
	 * The lap after which racers finish, set while a time-limited distance runs. 0 means none.
	 */
	public int getLastLap() {
		return lastLap;
	}

	public void setLastLap(int lastLap) {
		this.lastLap = lastLap;
	}

	/**
	 * True when a last lap is set and the given completed lap has reached it.
	 */
	public boolean isLastLap(int lap) {
		// With last lap 5, lap 5 or 6 gives true and lap 4 gives false.
		return lastLap > 0 && lap >= lastLap;
	}

	// LEADERS

	/**
	 * The racer on the highest lap; on the same lap the one with the lower current time. Racers
	 * who did not start are left out. Null when there is none.
	 */
	public Racer getLeader() {
		Racer leader = null;
		for (Racer racer : getRacers()) {
			if (racer.DNS())
				continue;
			// On equal lap and equal time, the racer that comes earlier in getRacers stays leader.
			if (leader == null || racer.getCurrentLap() > leader.getCurrentLap() ||
					(racer.getCurrentLap() == leader.getCurrentLap() && racer.getCurrentTime() < leader.getCurrentTime()))
				leader = racer;
		}
		return leader;
	}

	/**
	 * The highest number of completed laps of any racer of this distance (current lap - 1), or 0.
	 */
	public int getLeaderLap() {
		int best = 0;
		for (Racer racer : getRacers()) {
			// A racer on lap 1 has completed 0 laps; the max with 0 also covers an empty list.
			best = Math.max(best, racer.getCurrentLap() - 1);
		}
		return best;
	}

	/**
	 * The highest current lap of any racer of this distance, or 0. Past the lap count it means the
	 * leader has finished.
	 */
	public int getLeaderCurrentLap() {
		int best = 0;
		for (Racer racer : getRacers()) {
			best = Math.max(best, racer.getCurrentLap());
		}
		return best;
	}

	/**
	 * The leader lap kept by the timer while it finishes a wave; not stored.
	 */
	public int _getLeaderLap() {
		return leaderLap;
	}

	public void _setLeaderLap(int leaderLap) {
		this.leaderLap = leaderLap;
	}

	/**
	 * Sets every racer's laps behind the given lap: with lap 10, a racer who completed 7 laps is 3
	 * behind. A negative lap stores that value in every racer, which counts as not behind.
	 */
	public void setLapsBehind(int lap) {
		for (Racer racer : getRacers()) {
			racer.setLapsBehind(lap < 0 ? lap : lap - (racer.getCurrentLap() - 1));
		}
	}

	/**
	 * True when every racer of this distance has finished or failed (DNF, DNS, DSQ).
	 */
	public boolean allCompleted() {
		// A distance with no racers counts as all completed.
		for (Racer racer : getRacers()) {
			if (!racer.done())
				return false;
		}
		return true;
	}

	/**
	 * The first n finishers in result order. Failed racers are left out.
	 */
	public ArrayList<Racer> topNFinishers(int n) {
		ArrayList<Racer> finishers = new ArrayList<Racer>();
		for (Racer racer : getRacers()) {
			if (racer.failed())
				continue;
			// With lap order a completed racer counts; otherwise only a finished one does.
			if (race.lapOrder() ? racer.completed() : racer.finished())
				finishers.add(racer);
		}
		Collections.sort(finishers, new RacerTimeComparator());
		// Trimmed from the end after sorting; n of 0 or less gives an empty list.
		while (finishers.size() > Math.max(n, 0))
			finishers.remove(finishers.size() - 1);
		return finishers;
	}

	/**
	 * The categories of the racers of this distance, sorted by name.
	 */
	public ArrayList<Category> getCategories() {
		ArrayList<Category> categories = new ArrayList<Category>();
		for (Racer racer : getRacers()) {
			Category category = racer.getCategory();
			// contains keeps each category object once, so the list holds no repeats.
			if (category != null && !categories.contains(category))
				categories.add(category);
		}
		Collections.sort(categories, new CategoryNameComparator());
		return categories;
	}

	/**
	 * Does this distance have a racer of this gender in this category? Gender.None matches every
	 * gender and a null category every category.
	 */
	public boolean hasGender(Category category, Racer.Gender gender) {
		for (Racer racer : getRacers()) {
			// Categories are matched by id, not by object.
			if ((gender == Racer.Gender.None || racer.getGender() == gender) &&
				(category == null || racer.getCategoryId() == category.getId()))
				return true;
		}
		return false;
	}

	// EXCLUDED (UNTIMED) LAPS

	public boolean hasExcludedLaps() {
		return (flags & FLAG_EXCLUDED_LAPS) != 0;
	}

	public void setExcludedLaps(boolean excluded) {
		if (excluded)
			flags |= FLAG_EXCLUDED_LAPS;
		else
			flags &= ~FLAG_EXCLUDED_LAPS;
	}

	/**
	 * The laps, 1 to the lap count, that are not timed. Empty when every lap is timed.
	 */
	public ArrayList<Integer> getExcludedLaps() {
		ArrayList<Integer> excluded = new ArrayList<Integer>();
		// Time-limited distances keep no list, because their untimed laps follow from parity, so
		// none are listed here.
		if (timedLaps == null || timedLaps.isEmpty() || isTimeLimited())
			return excluded;
		// getLapCount counts distance laps, so with skipped laps these are distance lap numbers.
		int laps = getLapCount();
		for (int lap = 1; lap <= laps; lap++) {
			if (!timedLaps.contains(lap))
				excluded.add(lap);
		}
		return excluded;
	}

	/**
	 * Stores the laps to exclude as the timed laps of the current lap count, so set the lap count
	 * first. Null or an empty list times every lap again. A non-empty list also turns excluded
	 * laps on for this distance. Example: 5 laps excluding 2 and 4 leaves 1, 3 and 5 timed.
	 */
	public void setExcludedLaps(ArrayList<Integer> excludedLaps) {
		// Clearing leaves the excluded-laps flag as it was; only a non-empty list sets it.
		if (excludedLaps == null || excludedLaps.isEmpty() || isTimeLimited()) {
			timedLaps = null;
			return;
		}
		ArrayList<Integer> timed = new ArrayList<Integer>();
		int laps = getLapCount();
		for (int lap = 1; lap <= laps; lap++) {
			if (!excludedLaps.contains(lap))
				timed.add(lap);
		}
		timedLaps = timed;
		setExcludedLaps(true);
	}

	public ArrayList<Integer> getTimedLaps() {
		return timedLaps;
	}

	public void setTimedLaps(ArrayList<Integer> timedLaps) {
		this.timedLaps = timedLaps;
	}

	public String _getTimedLaps() {
		return _timedLaps;
	}

	public void _setTimedLaps(String timedLaps) {
		_timedLaps = timedLaps;
	}

	public void timedLapsBitVector(byte[] bits) {
		RaceUtils.intArrayToBitVector(timedLaps, bits);
	}

	public void setTimedLapsFromBitVector(byte[] bits) {
		timedLaps = RaceUtils.intArrayFromBitVector(bits);
	}

	/**
	 * True when excluded laps do not apply, so no lap is left out.
	 */
	private boolean allLapsTimed() {
		// A time-limited distance with the flag on never counts as all timed, even without a list.
		return !race.excludedLaps() || !hasExcludedLaps() ||
				(!isTimeLimited() && (timedLaps == null || timedLaps.isEmpty()));
	}

	/**
	 * True when this distance leaves no lap untimed, whatever the race setting.
	 */
	public boolean _timeAllLaps() {
		// Unlike allLapsTimed, this ignores whether the race has excluded laps turned on.
		return !hasExcludedLaps() || (!isTimeLimited() && (timedLaps == null || timedLaps.isEmpty()));
	}

	public boolean isTimedLap(int lap) {
		if (allLapsTimed())
			return true;
		// For a time-limited distance, the odd laps 1, 3, 5 ... are timed.
		if (isTimeLimited())
			return (lap % 2) == 1;
		return timedLaps.contains(lap);
	}

	public boolean isTimedLap(Lap lap) {
		return isTimedLap(lap.getNumber());
	}

	/**
	 * The number of timed laps within the lap count that applies now.
	 */
	public int timedLapCount() {
		// Uses the effective count, so a running time-limited distance with a last lap set counts
		// only up to that lap.
		int laps = getEffectiveLapCount();
		if (allLapsTimed())
			return laps;
		// Counts the odd laps up to the count: 7 laps give 4, and 6 laps give 3.
		if (isTimeLimited())
			return (laps + 1) / 2;
		int count = 0;
		for (int lap : timedLaps) {
			// Laps in the list beyond the count in force are not counted.
			if (lap <= laps)
				count++;
		}
		return count;
	}

	/**
	 * How many timed laps there are from lap 1 to the given lap. Example: with laps 1, 3 and 5
	 * timed, lap 4 gives 2.
	 */
	public int lapNumberToTimedLap(int lap) {
		if (allLapsTimed())
			return lap;
		// Lap 4 gives 2 (laps 1 and 3); negative laps give 0.
		if (isTimeLimited())
			return (Math.max(lap, 0) + 1) / 2;
		int count = 0;
		for (int timed : timedLaps) {
			if (timed <= lap)
				count++;
		}
		return count;
	}

	/**
	 * The lap number of the n-th timed lap. Example: with laps 1, 3 and 5 timed, 2 gives 3. Past
	 * the last timed lap, n is returned as it is.
	 */
	public int timedLapToLapNumber(int timedLap) {
		if (allLapsTimed())
			return timedLap;
		// The n-th odd lap: 3 gives 5.
		if (isTimeLimited())
			return timedLap * 2 - 1;
		// A sorted copy is used, since setTimedLaps accepts the list in any order.
		ArrayList<Integer> sorted = new ArrayList<Integer>(timedLaps);
		Collections.sort(sorted);
		// Out of range, including 0 or negative, comes back unchanged.
		if (timedLap >= 1 && timedLap <= sorted.size())
			return sorted.get(timedLap - 1);
		return timedLap;
	}

	public int firstTimedLap() {
		return nextTimedLap(0);
	}

	/**
	 * The first timed lap after the given lap. With a list of timed laps and none after it, this
	 * wraps to the first timed lap.
	 */
	public int nextTimedLap(int lap) {
		if (allLapsTimed())
			return lap + 1;
		// Lap 0 gives 1; lap 1 or 2 gives 3.
		if (isTimeLimited())
			return (lap % 2 == 0) ? lap + 1 : lap + 2;
		// Only reached with a non-empty list, since a null or empty list means all laps are timed.
		int next = 0;
		int first = 0;
		for (int timed : timedLaps) {
			if (first == 0 || timed < first)
				first = timed;
			if (timed > lap && (next == 0 || timed < next))
				next = timed;
		}
		// With laps 2, 4 and 6 timed, lap 4 gives 6 and lap 6 wraps to 2.
		return next != 0 ? next : first;
	}

	/**
	 * The last timed lap before the given lap, or 0 when there is none.
	 */
	public int previousTimedLap(int lap) {
		if (allLapsTimed())
			return Math.max(lap - 1, 0);
		if (isTimeLimited()) {
			int prev = lap - 1;
			// Steps back past an even lap: lap 5 gives 3, and lap 1 gives -1, which is raised to
			// 0.
			if (prev % 2 == 0)
				prev--;
			return Math.max(prev, 0);
		}
		int prev = 0;
		for (int timed : timedLaps) {
			if (timed < lap && timed > prev)
				prev = timed;
		}
		return prev;
	}

	/**
	 * The options for the lap picker that selects laps to exclude: one row per lap, named after
	 * the custom lap name when the race has them, with the excluded laps checked.
	 */
	public HashMap<String, Object> initExcludedHashMap() {
		HashMap<String, Object> options = new HashMap<String, Object>();
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> checked = new ArrayList<String>();
		ArrayList<Integer> excluded = getExcludedLaps();
		// A time-limited distance offers no laps to exclude.
		int laps = isTimeLimited() ? 0 : getLapCount();
		for (int lap = 1; lap <= laps; lap++) {
			// The name comes from the race lap; the fallback number comes from the distance lap.
			String item = lapLabel(distanceLapToRaceLap(lap), lap);
			items.add(item);
			if (excluded.contains(lap))
				checked.add(item);
		}
		options.put("Extras", items);
		options.put("First", 1);
		options.put("Last", 0);
		options.put("Checked", checked);
		return options;
	}

	// SKIPPED LAPS

	public ArrayList<Integer> getSkippedLaps() {
		return skippedLaps;
	}

	public void setSkippedLaps(ArrayList<Integer> skippedLaps) {
		this.skippedLaps = skippedLaps;
	}

	public void resetSkippedLaps() {
		skippedLaps = null;
	}

	public void addSkippedLap(int lap) {
		if (skippedLaps == null)
			skippedLaps = new ArrayList<Integer>();
		// Duplicates are ignored and the list stays sorted.
		if (!skippedLaps.contains(lap)) {
			skippedLaps.add(lap);
			Collections.sort(skippedLaps);
		}
	}

	public String _getSkippedLaps() {
		return _skippedLaps;
	}

	public void _setSkippedLaps(String skippedLaps) {
		_skippedLaps = skippedLaps;
	}

	/**
	 * Lap 0, the start, has no bit; it is sent apart.
	 */
	public void skippedLapsBitVector(byte[] bits) {
		RaceUtils.intArrayToBitVector(skippedLaps, bits);
	}

	public void setSkippedLapsFromBitVector(byte[] bits) {
		skippedLaps = RaceUtils.intArrayFromBitVector(bits);
	}

	public int skippedLapCount() {
		return skippedLaps == null ? 0 : skippedLaps.size();
	}

	/**
	 * Is this race lap (0 being the start) one this distance skips?
	 */
	public boolean isSkippedLap(int lap) {
		return skippedLaps != null && skippedLaps.contains(lap);
	}

	/**
	 * True when the race skips laps and this distance skips some.
	 */
	private boolean skipsLaps() {
		return race.skippedLaps() && skippedLapCount() > 0;
	}

	/**
	 * The first race lap, counting the start as 0, that this distance does not skip.
	 */
	public int firstNonSkippedLap() {
		int lap = 0;
		// Skipping laps 0 and 1 gives 2.
		while (isSkippedLap(lap))
			lap++;
		return lap;
	}

	/**
	 * The race lap of a distance lap. Example: skipping race laps 0 and 1, distance lap 0 (its
	 * start) is race lap 2 and distance lap 1 is race lap 3.
	 */
	public int distanceLapToRaceLap(int lap) {
		// Negative laps, and laps of distances that skip nothing, map to the same number.
		if (!skipsLaps() || lap < 0)
			return lap;
		int raceLap = -1;
		int count = -1;
		// Walks the race laps, counting only those not skipped, until the count reaches lap.
		// Skipping 0 and 1, lap 1: race laps 0 and 1 are passed, lap 2 counts as 0 and lap 3 as 1,
		// so the result is 3.
		while (count < lap) {
			raceLap++;
			if (!isSkippedLap(raceLap))
				count++;
		}
		return raceLap;
	}

	/**
	 * The distance lap of a race lap, or -1 when this distance skips that race lap.
	 */
	public int raceLapToDistanceLap(int lap) {
		if (!skipsLaps())
			return lap;
		if (isSkippedLap(lap))
			return -1;
		int skipped = 0;
		// Subtracts the skipped laps below it: skipping 0 and 1, race lap 3 gives 1.
		for (int skippedLap : skippedLaps) {
			if (skippedLap < lap)
				skipped++;
		}
		return lap - skipped;
	}

	/**
	 * The distance lap of the first race lap after the given one that this distance does not
	 * skip.
	 */
	public int nextValidLap(int lap) {
		int next = lap + 1;
		// Skipping race laps 2 and 3, lap 1 moves on to race lap 4, which is distance lap 2.
		while (isSkippedLap(next))
			next++;
		return raceLapToDistanceLap(next);
	}

	/**
	 * The distance lap of the last race lap before the given one that this distance does not
	 * skip, or 0.
	 */
	public int previousValidLap(int lap) {
		int prev = lap - 1;
		// Stops at 0 without checking it; if 0 is skipped, its -1 is raised to 0.
		while (prev > 0 && isSkippedLap(prev))
			prev--;
		return Math.max(raceLapToDistanceLap(prev), 0);
	}

	/**
	 * Does a recorded timing point of the race fall on a lap of this distance? Always true when
	 * the race is not split timed.
	 */
	public boolean anyTimingPoints() {
		if (!race.isSplitTime())
			return true;
		// Split timing with no recorded laps has no timing points.
		ArrayList<Integer> recorded = race.getRecordedLaps();
		if (recorded == null)
			return false;
		for (int lap : recorded) {
			// The start, lap 0, does not count, and the bound is the stored lap count, not
			// getLapCount.
			if (lap > 0 && lap <= lapCount && !isSkippedLap(lap))
				return true;
		}
		return false;
	}

	/**
	 * The options for the lap picker that selects race laps to skip: for individual starts the
	 * start (lap 0) and then every lap, otherwise every lap, each named after its lap name, with
	 * the skipped laps checked.
	 */
	public HashMap<String, Object> initSkippedHashMap() {
		HashMap<String, Object> options = new HashMap<String, Object>();
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> checked = new ArrayList<String>();
		// Individual starts can also skip the start itself, lap 0.
		for (int lap = race.isIndividualStart() ? 0 : 1; lap <= lapCount; lap++) {
			String item = lapLabel(lap, lap);
			items.add(item);
			if (isSkippedLap(lap))
				checked.add(item);
		}
		options.put("Extras", items);
		options.put("First", 1);
		options.put("Last", 0);
		options.put("Checked", checked);
		return options;
	}

	/**
	 * The custom name of a race lap, or the given number when it has none.
	 */
	private String lapLabel(int raceLap, int number) {
		// Looked up by race lap, so custom names follow the race's timing points.
		LapName lapName = race.getLapNameForLap(raceLap);
		if (lapName != null && lapName.getName() != null && !lapName.getName().isEmpty())
			return lapName.getName();
		return Integer.toString(number);
	}

	// FLAGS

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public boolean isTimeLimited() {
		return (flags & FLAG_TIME_LIMITED) != 0;
	}

	public void setTimeLimited(boolean timeLimited) {
		if (timeLimited)
			flags |= FLAG_TIME_LIMITED;
		else
			flags &= ~FLAG_TIME_LIMITED;
	}

	/**
	 * Whether the start of this distance is recorded (split timing with skipped laps).
	 */
	public boolean recordStart() {
		return (flags & FLAG_RECORD_START) != 0;
	}

	public void setRecordStart(boolean recordStart) {
		if (recordStart)
			flags |= FLAG_RECORD_START;
		else
			flags &= ~FLAG_RECORD_START;
	}

	public boolean isCompleted() {
		return (flags & FLAG_COMPLETED) != 0;
	}

	public void setCompleted(boolean completed) {
		if (completed)
			flags |= FLAG_COMPLETED;
		else
			flags &= ~FLAG_COMPLETED;
	}

	// LENGTHS, PENALTIES, HANDICAP

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public double getLapLength() {
		return lapLength;
	}

	public void setLapLength(double lapLength) {
		this.lapLength = lapLength;
	}

	/**
	 * The time limit in seconds; 0 means none.
	 */
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int _getPenaltyCount() {
		return penaltyCount;
	}

	/**
	 * The number of penalty entries per racer. With one penalty per lap it follows the lap count,
	 * so TIMELIMITED_LAPS for a running time-limited distance.
	 */
	public int getPenaltyCount() {
		// Otherwise the stored count applies, as set by setPenaltyCount or restart.
		if (race.lapPenalties())
			return getLapCount();
		return penaltyCount;
	}

	public void setPenaltyCount(int penaltyCount) {
		this.penaltyCount = penaltyCount;
	}

	/**
	 * Seconds per penalty unit; negative for a bonus. Integer.MIN_VALUE means not set.
	 */
	public int getPenaltyTime() {
		return penaltyTime;
	}

	public void setPenaltyTime(int penaltyTime) {
		this.penaltyTime = penaltyTime;
	}

	/**
	 * The handicap table (event) of the handicap database; 0 means none.
	 */
	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
		// Clears the cached factor so the new table is read.
		genderHandicap = 0;
	}

	/**
	 * The factor applied to the times of racers who are not male: the male over the female
	 * reference time of the handicap table. 1 without a table. Read once per table.
	 */
	public double getGenderHandicap() {
		if (eventId <= 0)
			return 1.0;
		// A read that returns 0 is not cached, so it is read again on each call.
		if (genderHandicap == 0)
			genderHandicap = FenraroApplication.getInstance().getHandicapDatabase().getGenderHandicapForEvent(eventId, Racer.Gender.Female);
		return genderHandicap;
	}
}
