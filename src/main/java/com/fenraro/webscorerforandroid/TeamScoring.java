/*
 * Holds one race's team scoring settings: the scoring method, the member and displacer counts, the
 * first-place points, the combine type and the custom points per place, plus two bitmask fields
 * (scoring options and display options) that paired boolean getters and setters read and write.
 * The constructor fills in defaults from the race, and save writes the settings through the
 * application's database helper, inserting when id is zero and updating otherwise. The custom
 * points are stored by a separate call, either saveCustomPoints or save(true).
 */
package com.fenraro.webscorerforandroid;

import android.util.SparseIntArray;

public class TeamScoring {
	
	/**
	 * Values stored in type; they are not in scoring order, so compare against the constants
	 * rather than relying on their numeric order.
	 */
	public static final int SCORING_METHOD_POINTS = 0;
	public static final int SCORING_METHOD_HIGHPOINTS = 2;
	public static final int SCORING_METHOD_TIME = 1;
	
	
	/**
	 * Values stored in combineType; each gender variant pairs with the distance or category type
	 * through toGenderMethod and toNonGenderMethod.
	 */
	public static final int COMBINE_TYPE_NONE = 0;
	public static final int COMBINE_TYPE_DISTANCE = 1;
	public static final int COMBINE_TYPE_CATEGORY = 2;
	public static final int COMBINE_TYPE_GENDERDISTANCE = 3;
	public static final int COMBINE_TYPE_GENDERCATEGORY = 4;

	/**
	 * Bits in options; each is a distinct power of two, so the flags can be set and cleared
	 * independently.
	 */
	private static final long SCORING_OPTION_USE_NORACERS = 1;
	private static final long SCORING_OPTION_OVERALL = 2;
	private static final long SCORING_OPTION_AVERAGE = 4;
	private static final long SCORING_OPTION_SLOWEST = 8;
	private static final long SCORING_OPTION_CUSTOM_POINTS = 16;

	/**
	 * Bits in displayOptions, using the same independent-flag scheme as the scoring options.
	 */
	private static final long DISPLAY_OPTION_CATEGORY = 1;
	private static final long DISPLAY_OPTION_OVERALL = 2;
	private static final long DISPLAY_OPTION_ALL_RACERS = 4;
	private static final long DISPLAY_OPTION_GENDER = 8;
	private static final long DISPLAY_OPTION_COMBINED = 16;
	
	private final Race race;
	
	private long id;
	
	private long raceId;
	
	// Scoring methods
	// 0 - Low points wins. Points awarded based on place:
	// 1st place = 1 point, 2nd place = 2 points, etc.
	// 1 - Low time wins. Scoring members' times are combined.
	// 2 - High points wins. Points awarded based on place:
	// 1st place = first place points, 2nd place = one less point,
	// 3rd place = two less points, etc.
	private int type;

	// Scoring option flags (SCORING_OPTION_*).
	private long options;
	
	private long displayOptions;
	
	/**
	 * Number of members whose results make up the team score; includeShortTeams compares it with
	 * minMembers.
	 */
	private int scoringMembers;
	
	private int minMembers;

	// The maximum number of displacers (non-scorers) from a team allowed.
	private int maxDisplacers;
	
	// If using high points, the number of points given for first place.
	// Note: when using number of racers (SCORING_OPTION_USE_NORACERS), this is used as a minimum value.
	private int pointsForFirst;	
	
	private int combineType;	
	
	/**
	 * Points keyed by place starting at 1; TeamScores looks up a zero-based place plus one.
	 */
	private SparseIntArray customPoints;
	
	
	/**
	 * Defaults give time scoring with two minimum members, two scorers and two displacers; id 0
	 * marks settings that have not yet been saved.
	 */
	public TeamScoring(Race race) {
		this.race = race;
		this.raceId = race.getId();
		this.id = 0;
		this.type = SCORING_METHOD_TIME;
		this.minMembers = 2;
		this.scoringMembers = 2;
		this.maxDisplacers = 2;
		// Masking with 0xf keeps only the category, overall, all-racers and gender bits, so
		// combined results always start off; for example a race value of 0x1f becomes 0xf.
		this.displayOptions = race.getDisplayOptions() & 0xf;
		this.customPoints = new SparseIntArray();
	}	
	
	public void inflate() {
		
	}
	
	/**
	 * Copies entry by entry into a new array, so later changes to the copy leave customPoints
	 * untouched.
	 */
	public SparseIntArray copyPoints() {
		SparseIntArray toReturn = new SparseIntArray();
		for(int i = 0; i < customPoints.size(); i++) {
			toReturn.put(customPoints.keyAt(i), customPoints.valueAt(i));
		}
		return toReturn;
	}
	
	/**
	 * Builds a short preview of at most three values, in ascending place order because
	 * SparseIntArray keeps its keys sorted; for example points 10,8,6,4 give "10,8,6 …".
	 */
	public String customPointsToString() {
		StringBuilder sb = new StringBuilder();
		int showCount = Math.min(3, customPoints.size());
		for(int i = 0; i < showCount; i++) {
			sb.append(Integer.toString(customPoints.valueAt(i)));
			if(i < showCount - 1) {
				sb.append(",");
			}
 		}
		if(showCount < customPoints.size()) {
			sb.append(" \u2026");
		}
		return sb.toString();
	}
	
	public void save() {
		save(false);
	}
	
	/**
	 * An id of 0 means the settings have no stored row yet, so they are inserted; any other id
	 * updates the existing row.
	 */
	public void save(boolean saveCustomPoints) {
		DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
		if(id == 0) {
			database.insertTeamScoring(this);
		} else {
			database.updateTeamScoring(this);
		}
		
		if(saveCustomPoints) {
			saveCustomPoints();
		}
	}
	
	public void saveCustomPoints() {
		FenraroApplication.getInstance().getDatabase().insertCustomPoints(this);
	}
	
	/**
	 * Fills in raceId from the race only while it is still 0, so a raceId that is already set is
	 * kept.
	 */
	public void deflate() {
		if(raceId == 0)
			raceId = race.getId();
	}
	
	public boolean overallResults() {
		return (displayOptions & DISPLAY_OPTION_OVERALL) != 0;
	}
	
	/**
	 * Every flag setter uses the same pattern: OR with the bit to set it, AND with its complement
	 * to clear it, leaving all other bits as they were.
	 */
	public void setOverallResults(boolean overallResults) {
		if(overallResults)
			displayOptions = displayOptions | DISPLAY_OPTION_OVERALL;
		else
			displayOptions = displayOptions & ~DISPLAY_OPTION_OVERALL;
	}
	
	public boolean categoryResults() {
		return (displayOptions & DISPLAY_OPTION_CATEGORY) != 0;
	}
	
	public void setCategoryResults(boolean categoryResults) {
		if(categoryResults)
			displayOptions = displayOptions | DISPLAY_OPTION_CATEGORY;
		else
			displayOptions = displayOptions & ~DISPLAY_OPTION_CATEGORY;
	}

	public boolean genderResults() {
		return (displayOptions & DISPLAY_OPTION_GENDER) != 0;
	}
	
	public void setGenderResults(boolean genderResults) {
		if(genderResults)
			displayOptions = displayOptions | DISPLAY_OPTION_GENDER;
		else
			displayOptions = displayOptions & ~DISPLAY_OPTION_GENDER;
	}
	
	public boolean allRacersResults() {
		return (displayOptions & DISPLAY_OPTION_ALL_RACERS) != 0;
	}
	
	public void setAllRacersResults(boolean allRacerResults) {
		if(allRacerResults)
			displayOptions = displayOptions | DISPLAY_OPTION_ALL_RACERS;
		else
			displayOptions = displayOptions & ~DISPLAY_OPTION_ALL_RACERS;
	}

	public boolean combinedResults() {
		return (displayOptions & DISPLAY_OPTION_COMBINED) != 0;
	}
	
	public void setCombinedResults(boolean combinedResults) {
		if(combinedResults)
			displayOptions = displayOptions | DISPLAY_OPTION_COMBINED;
		else
			displayOptions = displayOptions & ~DISPLAY_OPTION_COMBINED;
	}
	
	
	public boolean useNumberOfRacers() {
		return (options & SCORING_OPTION_USE_NORACERS) != 0;
	}
	
	public void setUseNumberOfRacers(boolean useNumberOfRacers) {
		if(useNumberOfRacers)
			options = options | SCORING_OPTION_USE_NORACERS;
		else
			options = options & ~SCORING_OPTION_USE_NORACERS;
	}

	public boolean isPlaceOverall() {
		return (options & SCORING_OPTION_OVERALL) != 0;
	}
	
	public void setPlaceOverall(boolean placeOverall) {
		if(placeOverall)
			options = options | SCORING_OPTION_OVERALL;
		else
			options = options & ~SCORING_OPTION_OVERALL;
	}

	public boolean isTimeScoreAvg() {
		return (options & SCORING_OPTION_AVERAGE) != 0;
	}
	
	/**
	 * Turning average on also clears slowest, so these setters never leave both time modes on;
	 * turning it off does not touch slowest.
	 */
	public void setTimeScoreAvg(boolean timeScoreAvg) {
		if (timeScoreAvg) {
			options = (options | SCORING_OPTION_AVERAGE) & ~SCORING_OPTION_SLOWEST;
		} else {
			options = options & ~SCORING_OPTION_AVERAGE;
		}
	}
	
	public boolean isTimeScoreSlowest() {
		return (options & SCORING_OPTION_SLOWEST) != 0;
	}
	
	/**
	 * Mirrors setTimeScoreAvg: turning slowest on clears average.
	 */
	public void setTimeScoreSlowest(boolean timeScoreSlowest) {
		
		if (timeScoreSlowest) {
			options = (options | SCORING_OPTION_SLOWEST) & ~SCORING_OPTION_AVERAGE;
		} else {
			options = options & ~SCORING_OPTION_SLOWEST;
		}
	}
	
	public boolean customHighPoints() {
		return (options & SCORING_OPTION_CUSTOM_POINTS) != 0;
	}
	
	public void setCustomHighPoints(boolean customHighPoints) {
		if(customHighPoints)
			options = options | SCORING_OPTION_CUSTOM_POINTS;
		else
			options = options & ~SCORING_OPTION_CUSTOM_POINTS;
	}

	public boolean isCombinedGenderResults() {
		return combineType == COMBINE_TYPE_GENDERDISTANCE || combineType == COMBINE_TYPE_GENDERCATEGORY;
	}
	

	/**
	 * Maps distance to gender-distance and category to gender-category; none and the types that
	 * are already gender types come back unchanged, for example GENDERDISTANCE stays 3.
	 */
	public int toGenderMethod() {
		if(combineType == COMBINE_TYPE_DISTANCE) {
			return COMBINE_TYPE_GENDERDISTANCE;
		} else if(combineType == COMBINE_TYPE_CATEGORY) {
			return COMBINE_TYPE_GENDERCATEGORY;
		} else {
			return combineType;
		}
	}
	
	public int toNonGenderMethod() {
		if(combineType == COMBINE_TYPE_GENDERDISTANCE) {
			return COMBINE_TYPE_DISTANCE;
		} else if(combineType == COMBINE_TYPE_GENDERCATEGORY) {
			return COMBINE_TYPE_CATEGORY;
		} else {
			return combineType;
		}
	}	
	
	/**
	 * True only for low-points scoring, with fewer required members than scorers and without
	 * combined results; for example minMembers 2 and scoringMembers 3 give true, and TeamScores
	 * then fills a short team's missing scorers with the next place points beyond the result list.
	 */
	public boolean includeShortTeams() {
		return (type == SCORING_METHOD_POINTS && minMembers < scoringMembers && !combinedResults());
	}	
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}


	public long getRaceId() {
		return raceId;
	}


	public void setRaceId(long raceId) {
		this.raceId = raceId;
	}


	public int getType() {
		return type;
	}


	public void setType(int type) {
		this.type = type;
	}


	public long getOptions() {
		return options;
	}


	public void setOptions(long options) {
		this.options = options;
	}


	public long getDisplayOptions() {
		return displayOptions;
	}


	public void setDisplayOptions(long displayOptions) {
		this.displayOptions = displayOptions;
	}


	public int getScoringMembers() {
		return scoringMembers;
	}
	


	public int getMinMembers() {
		return minMembers;
	}

	public void setMinMembers(int minMembers) {
		this.minMembers = minMembers;
	}

	public void setScoringMembers(int scoringMembers) {
		this.scoringMembers = scoringMembers;
	}


	public int getMaxDisplacers() {
		return maxDisplacers;
	}


	public void setMaxDisplacers(int maxDisplacers) {
		this.maxDisplacers = maxDisplacers;
	}


	public int getPointsForFirst() {
		return pointsForFirst;
	}


	public void setPointsForFirst(int pointsForFirst) {
		this.pointsForFirst = pointsForFirst;
	}


	public int getCombineType() {
		return combineType;
	}


	public void setCombineType(int combineType) {
		this.combineType = combineType;
	}

	public SparseIntArray getCustomPoints() {
		return customPoints;
	}

	public void setCustomPoints(SparseIntArray customPoints) {
		this.customPoints = customPoints;
	}
}
