/*
 * Holds one GPS race course for a racer: its settings and state flags packed into one bit mask,
 * its ordered checkpoint list and its recorded locations, and it stores itself through the
 * application's DatabaseOpenHelper. Checkpoint progress is tracked by a 1-based chkPoint index
 * together with currentLap. findCheckPoint advances both when a location falls inside an unvisited
 * checkpoint's radius, and isLastCheckPoint and nextCheckPoint read them to decide finishing and
 * the next target. Locations are loaded lazily from the database, while checkpoints take their
 * numbers from their position in the list, so they must be added in order or sorted.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;
import java.util.Collections;

public class Course {

	/**
	 * Each flag is a separate bit of the flags field, so several can be set at once; for example
	 * STARTED plus MULTILAP gives flags 257.
	 */
	private static final long FLAG_COURSE_STARTED = 1;
	private static final long FLAG_COURSE_FINISHED = 2;
	private static final long FLAG_COURSE_PRIVATE = 4;
	private static final long FLAG_COURSE_PAUSED = 8;
	private static final long FLAG_COURSE_POINTS = 16;
	private static final long FLAG_COURSE_POSTED = 32;
	private static final long FLAG_COURSE_RESULTS = 64;
	private static final long FLAG_COURSE_TIMELIMITED = 128;
	private static final long FLAG_COURSE_MULTILAP = 256;

	private long id;
	private int wsRaceId;
	private int wsResultId;
	private int racerId;
	private int wsRacerId;
	private String name;
	private long time;
	private long finishTime;
	private long flags;
	private int period;
	private long startDate;
	private long pauseTime;
	private long pauseTotal;
	private long lastUpdate;
	private long endDate;
	/**
	 * 1-based position of the current checkpoint in checkPoints, where 1 means the first entry;
	 * getChkPoint returns null once this passes the list size.
	 */
	private int chkPoint;
	private int expectedChkPoint;
	private double distanceToChkPoint;
	private long closestTime;
	private double closestLatitude;
	private double closestLongitude;
	/**
	 * lapCount and currentLap both start at 1; currentLap is advanced by findCheckPoint when the
	 * scan wraps, and by nextCheckPoint whenever it runs past the end of the list.
	 */
	private int lapCount;
	private int currentLap;
	private long distanceStart;
	private int shortestLap;
	private long timeLimit;
	private RacerLocation lastCheckPointLocation;
	
	/**
	 * List order defines checkpoint numbers: checkpoint n is checkPoints.get(n-1).
	 */
	private ArrayList<RacerLocation> locations;
	private ArrayList<CheckPoint> checkPoints;
	
	/**
	 * Start value for distanceToChkPoint, set both by the constructor and by createCourse.
	 */
	public static final double MAX_DISTANCE = 100000000;
	
	public Course() {
		this("", 0);
	}
	
	public Course(String name, int wsRaceId) {
		this.name = name;
		this.wsRaceId = wsRaceId;
		this.lapCount = 1;
		this.currentLap = 1;
		this.chkPoint = 1;
		this.expectedChkPoint = 1;
		this.distanceToChkPoint = MAX_DISTANCE;
		this.locations = new ArrayList<RacerLocation>();
		this.checkPoints = new ArrayList<CheckPoint>();
	}
	
	/**
	 * Builds a course stamped with the current clock time as its time field, applies the flag
	 * options, and saves it at once; since id is still 0, save inserts it.
	 */
	public static Course createCourse(String courseName, int wsRaceId, int racerId, long startDate, long endDate, int period,
			boolean hasPoints, boolean hasResults, boolean multiLap) {
		
		Course course = new Course(courseName, wsRaceId);
		course.setRacerId(racerId);
		course.setTime(System.currentTimeMillis());
		course.setStartDate(startDate);
		course.setEndDate(endDate);
		course.setPeriod(period);
		course.setHasPoints(hasPoints);
		course.setResults(hasResults);
		course.setMultiLap(multiLap);
		course.setDistanceToChkPoint(Course.MAX_DISTANCE);
		course.save();
		
		return course;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getWsRaceId() {
		return wsRaceId;
	}

	public void setWsRaceId(int wsRaceId) {
		this.wsRaceId = wsRaceId;
	}

	public int getWsResultId() {
		return wsResultId;
	}

	public void setWsResultId(int wsResultId) {
		this.wsResultId = wsResultId;
	}

	public int getRacerId() {
		return racerId;
	}

	public void setRacerId(int racerId) {
		this.racerId = racerId;
	}
	
	public int getWsRacerId() {
		return wsRacerId;
	}

	public void setWsRacerId(int wsRacerId) {
		this.wsRacerId = wsRacerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getPauseTime() {
		return pauseTime;
	}

	public void setPauseTime(long pauseTime) {
		this.pauseTime = pauseTime;
	}

	public long getPauseTotal() {
		return pauseTotal;
	}

	public void setPauseTotal(long pauseTotal) {
		this.pauseTotal = pauseTotal;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public int getChkPointNumber() {
		return chkPoint;
	}

	public void setChkPointNumber(int checkPointNumber) {
		this.chkPoint = checkPointNumber;
	}

	public int getExpectedChkPoint() {
		return expectedChkPoint;
	}

	public void setExpectedChkPoint(int expectedCheckPoint) {
		this.expectedChkPoint = expectedCheckPoint;
	}
	
	/**
	 * Stores the checkpoint's 1-based list position; a checkpoint not in the list makes indexOf
	 * return -1, which leaves chkPoint at 0.
	 */
	public void setChkPointNumber(CheckPoint chkPoint) {
		this.chkPoint = checkPoints.indexOf(chkPoint) + 1;
	}

	public double getDistanceToChkPoint() {
		return distanceToChkPoint;
	}

	public void setDistanceToChkPoint(double distanceToChkPoint) {
		this.distanceToChkPoint = distanceToChkPoint;
	}

	public long getClosestTime() {
		return closestTime;
	}

	public void setClosestTime(long closestTime) {
		this.closestTime = closestTime;
	}

	public double getClosestLatitude() {
		return closestLatitude;
	}

	public void setClosestLatitude(double closestLatitude) {
		this.closestLatitude = closestLatitude;
	}

	public double getClosestLongitude() {
		return closestLongitude;
	}

	public void setClosestLongitude(double closestLongitude) {
		this.closestLongitude = closestLongitude;
	}
	
	public int getLapCount() {
		return lapCount;
	}

	public void setLapCount(int lapCount) {
		this.lapCount = lapCount;
	}

	public int getCurrentLap() {
		return currentLap;
	}

	public void setCurrentLap(int currentLap) {
		this.currentLap = currentLap;
	}

	public long getDistanceStart() {
		return distanceStart;
	}

	public void setDistanceStart(long distanceStart) {
		this.distanceStart = distanceStart;
	}
	
	public int getShortestLap() {
		return shortestLap;
	}

	public void setShortestLap(int shortestLap) {
		this.shortestLap = shortestLap;
	}

	public long getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	public RacerLocation getLastCheckPointLocation() {
		return lastCheckPointLocation;
	}

	public void setLastCheckPointLocation(RacerLocation lastCheckPointLocation) {
		this.lastCheckPointLocation = lastCheckPointLocation;
	}
	
	/**
	 * Get the current check point
	 * @return the current checkpoint
	 */
	public CheckPoint getChkPoint() {
		if (chkPoint <= checkPoints.size()) {
			return(checkPoints.get(chkPoint-1));
		}
		return(null);
	}
	
	/**
	 * Get the specified CheckPoint
	 * @param point the check point number
	 * @return the CheckPoint
	 */
	public CheckPoint getCheckPoint(int point) {
		// Valid numbers run from 1 to the list size; anything else, including 0, returns null.
		if ((point >= 1) && (point <= checkPoints.size())) {
			return(checkPoints.get(point-1));
		}
		return(null);
	}
	
	/**
	 * Scans at most one pass of the list, starting at the current checkpoint and wrapping to 1,
	 * and returns the first unvisited checkpoint whose distance to the location is under its
	 * radius, or null. Example: with 4 checkpoints, chkPoint 3 and lap 1 of 2 on a multi-lap
	 * course, it tries 3, then 4, then wraps to 1; if 1 matches, 1 < 3, so currentLap becomes 2
	 * and chkPoint becomes 1.
	 */
	public CheckPoint findCheckPoint(RacerLocation currentLocation) {
		CheckPoint chkPoint = null;
		int chkPointIndex = this.chkPoint;

		for (int index = 0; index < checkPoints.size(); index++) {
			chkPoint = checkPoints.get(chkPointIndex-1);
			// Only check a checkpoint once
			if (!chkPoint.isVisited()) {
				if (chkPoint.distanceTo(currentLocation) < chkPoint.getRadius()) {
					// On the first lap, don't accept the last checkpoint while still
					// at the first one
					if ((this.chkPoint == 1) && (chkPointIndex == checkPoints.size()) &&
							(currentLap == 1) && (checkPoints.size() > 1)) {
						break;
					}
					// A match numbered below the current checkpoint means the scan wrapped past
					// the end, which on a multi-lap course counts as starting a new lap.
					if (chkPointIndex < this.chkPoint && isMultiLap()) {
						currentLap++;
					}
					// Update to this course's current checkpoint
					setChkPointNumber(chkPoint);
					return(chkPoint);
				}
			}
			chkPointIndex++;
			// After wrapping, the scan stops once the final lap is reached, unless the course is
			// time limited, in which case wrapping is allowed on any lap.
			if (chkPointIndex > checkPoints.size()) {
				chkPointIndex = 1;
				// If there are multiple laps and this is the last lap, don't continue
				if ((currentLap >= lapCount) && !isTimeLimited()) {
					break;
				}
			}
		}

		return(null);
	}
	
	public boolean isLastCheckPoint() {
		// Without a time limit, finishing needs the last checkpoint and, on a multi-lap course,
		// currentLap at least lapCount.
		boolean finished = (checkPoints.size() == chkPoint) && (!isMultiLap() || (currentLap >= lapCount))
				&& !isTimeLimited();

		// A time-limited course finishes only at the last checkpoint, and only once the time
		// elapsed since the time field reaches the limit. The limit is in seconds, so 3600 becomes
		// 3,600,000 ms. A limit of 0 or less never finishes it.
		if (!finished && isTimeLimited() && (getTimeLimit() > 0)) {
			if ((checkPoints.size() == chkPoint) && (System.currentTimeMillis() - getTime() >= getTimeLimit()*1000)) {
				finished = true;
			}
		}

		return(finished);
	}
	
	/**
	 * Returns the number after currentNumber, or after chkPoint when currentNumber is 0 or less,
	 * without changing chkPoint, but it increments currentLap each time the end of the list is
	 * passed. Example with 4 checkpoints and lapCount 2: from 4 on lap 1 it sets lap 2 and returns
	 * 1; from 4 again it sets lap 3 and returns 5, one past the list.
	 */
	public int nextCheckPoint(int currentNumber) {
		int chkPointNumber = currentNumber > 0 ? currentNumber : chkPoint;
		int nextNumber = chkPointNumber + 1;
		if (nextNumber > checkPoints.size()) {
			if (++currentLap <= lapCount) {
				nextNumber = 1;
			}
		}
		return(nextNumber);
	}
	
	/**
	 * Wraps from checkpoint 1 back to the last one; expects a non-empty checkpoint list.
	 */
	public CheckPoint previousCheckPoint() {
		int prevPoint = chkPoint-1;
		if (prevPoint <= 0) {
			prevPoint = checkPoints.size();
		}
		return(checkPoints.get(prevPoint-1));
	}
	
	/**
	 * A null course is ignored.
	 */
	public static void deleteCourse(Course course) {
		if (course == null) {
			return;
		}
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.deleteCourse(course);
	}

	public static Course findCourseForRace(int wsRaceId) {
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		return(db.getCourseByRaceId(wsRaceId));
	}
	
	/**
	 * An id of 0 marks a course that has not been stored yet, so it is inserted; any other id
	 * updates the existing row.
	 */
	public void save() {
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		if (id == 0) {
			db.insertCourse(this);
		}
		else {
			db.updateCourse(this);
		}
	}
	
	/**
	 * Removes the stored checkpoints for this course id as well as the in-memory list, so the two
	 * stay in step.
	 */
	public void clearCheckPoints() {
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		db.deleteCheckPoints(getId());
		checkPoints.clear();
	}
	
	/**
	 * Appends, so the new checkpoint takes the next number, and then saves that checkpoint.
	 */
	public void addCheckPoint(CheckPoint checkPoint) {
		checkPoints.add(checkPoint);
		checkPoint.save();
	}
	
	// Note: this initializes the locations
	public ArrayList<RacerLocation> getLocations() {
		// Loads from the database only while the list is empty, so a course with no stored
		// locations queries again on every call. The load replaces the list object, so callers
		// still holding the old list do not see the loaded data.
		if (locations.isEmpty()) {
			DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
			synchronized (this) {
				locations.clear();
				locations = db.getLocations(getId());
			}
		}
		return(locations);
	}
	
	/**
	 * A null argument empties the current list instead of storing null, so this method never sets
	 * locations to null.
	 */
	public void setLocations(ArrayList<RacerLocation> inLocations) {
		synchronized (this) {
			if (inLocations != null) {
				this.locations = inLocations;
			}
			else {
				locations.clear();
			}
		}
	}
	
	/**
	 * Counts rows in the database rather than the loaded list, so it works before getLocations has
	 * loaded anything.
	 */
	public long getLocationCount() {
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		return(db.getLocationCount(getId()));
	}
	
	// Note: does not initialize the locations if it hasn't been done already
	public ArrayList<RacerLocation> _getLocations() {
		return(locations);
	}
	
	public ArrayList<CheckPoint> getCheckPoints() {
		return(checkPoints);
	}
	
	public void setCheckPoints(ArrayList<CheckPoint> checkPoints) {
		this.checkPoints = checkPoints;
	}
	
	/**
	 * Reorders with CheckPointComparator; since list position is the checkpoint number, this
	 * renumbers the checkpoints.
	 */
	public void sortCheckPoints() {
		Collections.sort(checkPoints, new CheckPointComparator());
	}
	
	public long getActualStartDate() {
		// Uses distanceStart in place of startDate whenever it is positive, and passes either one
		// through RaceUtils.milliSecondsAtMidnight.
		long start = RaceUtils.milliSecondsAtMidnight(startDate);
		if (distanceStart > 0) {
			start = RaceUtils.milliSecondsAtMidnight(distanceStart);
		}
		return(start);
	}
	
	public boolean isStarted() {
		return((flags & FLAG_COURSE_STARTED) != 0);
	}

	/**
	 * Each flag setter sets or clears only its own bit and leaves the other flags untouched.
	 */
	public void setStarted(boolean started) {
		if (started) {
			flags |= FLAG_COURSE_STARTED;
		}
		else {
			flags &= ~FLAG_COURSE_STARTED;
		}
	}

	public boolean isFinished() {
		return((flags & FLAG_COURSE_FINISHED) != 0);
	}

	public void setFinished(boolean finished) {
		if (finished) {
			flags |= FLAG_COURSE_FINISHED;
		}
		else {
			flags &= ~FLAG_COURSE_FINISHED;
		}
	}

	public boolean isPrivate() {
		return((flags & FLAG_COURSE_PRIVATE) != 0);
	}

	public void setPrivate(boolean privateCourse) {
		if (privateCourse) {
			flags |= FLAG_COURSE_PRIVATE;
		}
		else {
			flags &= ~FLAG_COURSE_PRIVATE;
		}
	}

	public boolean isPaused() {
		return((flags & FLAG_COURSE_PAUSED) != 0);
	}

	public void setPaused(boolean paused) {
		if (paused) {
			flags |= FLAG_COURSE_PAUSED;
		}
		else {
			flags &= ~FLAG_COURSE_PAUSED;
		}
	}

	public boolean hasPoints() {
		return((flags & FLAG_COURSE_POINTS) != 0);
	}

	public void setHasPoints(boolean hasPoints) {
		if (hasPoints) {
			flags |= FLAG_COURSE_POINTS;
		}
		else {
			flags &= ~FLAG_COURSE_POINTS;
		}
	}

	public boolean isPosted() {
		return((flags & FLAG_COURSE_POSTED) != 0);
	}

	public void setPosted(boolean posted) {
		if (posted) {
			flags |= FLAG_COURSE_POSTED;
		}
		else {
			flags &= ~FLAG_COURSE_POSTED;
		}
	}

	public boolean hasResults() {
		return((flags & FLAG_COURSE_RESULTS) != 0);
	}

	public void setResults(boolean results) {
		if (results) {
			flags |= FLAG_COURSE_RESULTS;
		}
		else {
			flags &= ~FLAG_COURSE_RESULTS;
		}
	}

	public boolean isTimeLimited() {
		return((flags & FLAG_COURSE_TIMELIMITED) != 0);
	}

	public void setTimeLimited(boolean timeLimited) {
		if (timeLimited) {
			flags |= FLAG_COURSE_TIMELIMITED;
		}
		else {
			flags &= ~FLAG_COURSE_TIMELIMITED;
		}
	}
	
	public boolean isMultiLap() {
		return((flags & FLAG_COURSE_MULTILAP) != 0);
	}

	public void setMultiLap(boolean multiLap) {
		if (multiLap) {
			flags |= FLAG_COURSE_MULTILAP;
		}
		else {
			flags &= ~FLAG_COURSE_MULTILAP;
		}
	}
	
}
