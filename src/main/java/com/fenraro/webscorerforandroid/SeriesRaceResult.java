/*
 * Holds one racer's result in one race of a series: points, times, places and gaps for the
 * overall, distance and category groupings, each with gender and adjusted-time variants, plus a
 * bit field of flags. save() chooses between inserting and updating the row through the
 * application's database helper. The series id is kept in the inherited raceId. Each flag getter
 * tests one bit of the long field, and each flag setter sets or clears only that bit, leaving the
 * others as they were.
 */
package com.fenraro.webscorerforandroid;

public class SeriesRaceResult extends RaceObject {
    public long wsRaceId;
    /**
     * Fixed by the constructor; it is the only field here that cannot change after construction.
     */
    public final long racerId;
    public long seriesRaceId;
    public double points;

    public double overallPoints;
    public double genderOverallPoints;
    public double categoryPoints;
    public double genderCategoryPoints;
    public double distancePoints;
    public double genderDistancePoints;

    public double overallTime;

    /**
     * The Adj places and diffs are read by SeriesRanks when the series orders by adjusted time. An
     * Adj place of 0 there makes the display fall back to the plain place and diff of the same
     * grouping.
     */
    public int overallAdjPlace;
    public int genderOverallAdjPlace;
    public double overallAdjDiff;
    public double genderOverallAdjDiff;
    public int overallPlace;
    public int genderOverallPlace;
    public double overallDiff;
    public double genderOverallDiff;
    public double adjustedTime;

    public int categoryAdjPlace;
    public int genderCategoryAdjPlace;
    public double categoryAdjDiff;
    public double genderCategoryAdjDiff;
    public int categoryPlace;
    public int genderCategoryPlace;
    public double categoryDiff;
    public double genderCategoryDiff;
    public int distanceAdjPlace;
    public int genderDistanceAdjPlace;
    public double distanceAdjDiff;
    public double genderDistanceAdjDiff;
    public int distancePlace;
    public int genderDistancePlace;
    public double distanceDiff;
    public double genderDistanceDiff;

    /**
     * Only racerId is set here; the series id, series race id and flags are left for the setters
     * to fill in.
     */
    public SeriesRaceResult(long racerId) {
        super(0, null);
        this.racerId = racerId;
    }

    /**
     * An id of 0 is treated as not yet stored and leads to an insert; any other id leads to an
     * update of the existing row.
     */
    public void save() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        if (id == 0) {
            db.insertSeriesRaceResult(this);
        } else {
            db.updateSeriesRaceResult(this);
        }

    }

    /**
     * SeriesRanks shows this text in the time column instead of a time when the time is 0 and the
     * assigned-points flag is set.
     */
    public String completedDetail;

    // the series id is kept in the inherited raceId
    public long getSeriesId() {
        return raceId;
    }

    public void setSeriesId(long seriesId) {
        this.raceId = seriesId;
    }

    public long getSeriesRaceId() {
        return seriesRaceId;
    }

    public void setSeriesRaceId(long seriesRaceId) {
        this.seriesRaceId = seriesRaceId;
    }

    /**
     * setFlags replaces every bit at once, while the per-flag setters below change one bit each.
     */
    private long flags;
    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    /**
     * The flags are distinct powers of two, so they combine by OR. For example, counted plus
     * category counted is 1|8 = 9.
     */
    static final private int FLAG_IS_COUNTED = 1;
    private static final int FLAG_OVERALL_IS_COUNTED = 2;
    private static final int FLAG_DISTANCE_IS_COUNTED = 4;
    private static final int FLAG_CATEGORY_IS_COUNTED = 8;
    private static final int FLAG_USE_ASSIGNED_POINTS = 16;
    private static final int FLAG_RACE_COMPLETED = 32;

    /**
     * With flags = 10 (2|8), setIsCounted(true) gives 10|1 = 11, and setIsCounted(false) gives 11
     * & ~1 = 10 again. The other setters follow the same pattern with their own bit.
     */
    public boolean isCounted() { return ((flags & (long)FLAG_IS_COUNTED) != 0);}
    public void setIsCounted(boolean newValue) {
        if (newValue) {
            flags |= (long)FLAG_IS_COUNTED;
        }
        else {
            flags &= ~((long)FLAG_IS_COUNTED);
        }
    }
    public boolean overallIsCounted() { return ((flags & (long)FLAG_OVERALL_IS_COUNTED) != 0);}
    public void setOverallIsCounted(boolean newValue) {
        if (newValue) {
            flags |= (long)FLAG_OVERALL_IS_COUNTED;
        }
        else {
            flags &= ~((long)FLAG_OVERALL_IS_COUNTED);
        }
    }
    public boolean distanceIsCounted() { return ((flags & (long)FLAG_DISTANCE_IS_COUNTED) != 0);}
    public void setDistanceIsCounted(boolean newValue) {
        if (newValue) {
            flags |= (long)FLAG_DISTANCE_IS_COUNTED;
        }
        else {
            flags &= ~((long)FLAG_DISTANCE_IS_COUNTED);
        }
    }
    public boolean categoryIsCounted() { return ((flags & (long)FLAG_CATEGORY_IS_COUNTED) != 0);}
    public void setCategoryIsCounted(boolean newValue) {
        if (newValue) {
            flags |= (long)FLAG_CATEGORY_IS_COUNTED;
        }
        else {
            flags &= ~((long)FLAG_CATEGORY_IS_COUNTED);
        }
    }

    /**
     * Checked by SeriesRanks together with a zero time to decide whether completedDetail is shown.
     */
    public boolean useAssignedPoints() { return ((flags & (long)FLAG_USE_ASSIGNED_POINTS) != 0);}
    public void setUseAssignedPoints(boolean newValue) {
        if (newValue) {
            flags |= (long)FLAG_USE_ASSIGNED_POINTS;
        }
        else {
            flags &= ~((long)FLAG_USE_ASSIGNED_POINTS);
        }
    }
    public boolean isCompleted() { return ((flags & (long)FLAG_RACE_COMPLETED) != 0);}
    public void setIsCompleted(boolean newValue) {
        if (newValue) {
            flags |= (long)FLAG_RACE_COMPLETED;
        }
        else {
            flags &= ~((long)FLAG_RACE_COMPLETED);
        }
    }

}
