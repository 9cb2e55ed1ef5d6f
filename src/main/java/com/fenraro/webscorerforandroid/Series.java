/*
 * Models a race series as a Race subclass that owns its member races and its stored result-set
 * definitions, and turns those definitions into named groups of categories for display. calcFlags
 * holds a single calculation-type code that is compared by equality, not bit tests, while
 * seriesFlags packs four independent booleans. initResultSets reads calcFlags and the gender flag,
 * sets groupByAll as a side effect, and builds a map from distance name to a sorted list of
 * GenderCategory entries. rankingType later reads the same flags to decide how a given distance
 * and category pair is ranked. save writes the base race first, then the series row, then
 * optionally every child race and result set.
 */
package com.fenraro.webscorerforandroid;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Series extends Race {

    /**
     * Calculation types stored in calcFlags and tested with ==, not masked. The combined values
     * are unions of single bits: 0x06 is DISTANCE_DISTANCE | CATEGORY_CATEGORY and 0x05 is
     * OVERALL_OVERALL | CATEGORY_CATEGORY, so a mask test for 0x04 would also match both of them.
     */
    public static final long CALCTYPE_OVERALL_OVERALL     = 0x01;
    public static final long CALCTYPE_DISTANCE_DISTANCE   = 0x02;
    public static final long CALCTYPE_CATEGORY_CATEGORY   = 0x04;
    public static final long CALCTYPE_DIST_DIST_CAT_CAT   = 0x06;
    public static final long CALCTYPE_OVER_OVER_CAT_CAT   = 0x05;
    public static final long CALCTYPE_DISTANCE_OVERALL    = 0x08;
    public static final long CALCTYPE_CATEGORY_OVERALL    = 0x10;
    public static final long CALCTYPE_DISTANCE_CATEGORY   = 0x20;
    public static final long CALCTYPE_DIST_NODIST_CAT_CAT = 0x40;

    /**
     * Points types returned by getPointsType; formatTimeOrPoints treats PT_TOTAL_TIME as seconds
     * and every other type as numeric points.
     */
    public static final int PT_TOTAL_TIME        = 1;
    public static final int PT_POINT_PLACE       = 2;
    public static final int PT_POINT_PERCENTBACK = 3;
    public static final int PT_POINT_PERCENTWINNING = 4;
    public static final int PT_PLACE_CUSTOM      = 5;
    public static final int PT_PLACE_100DOWN     = 6;

    /**
     * Values returned by rankingType; under CALCTYPE_CATEGORY_CATEGORY it returns resultRanking
     * instead, so that field is expected to hold one of these values.
     */
    public static final int OVERALL_RANKING      = 0;
    public static final int DISTANCE_RANKING     = 1;
    public static final int CATEGORY_RANKING     = 2;

    /**
     * Independent bits inside seriesFlags, each with its own is and set method that touches only
     * its own bit.
     */
    private static final long SERIES_FLAG_AVERAGE_POINTS  = 0x01;
    private static final long SERIES_FLAG_GROUPBY_GENDER  = 0x02;
    private static final long SERIES_FLAG_ORDERBY_ADJUSTED= 0x04;
    private static final long SERIES_FLAG_SERIES_COMPLETED= 0x08;

    private long sId; // ID within the Series table
    private long calcFlags;
    private long seriesFlags;
    private int bestRaces;
    private int minToQualify;
    private int numRaces;
    private int pointsType;
    private int resultRanking;
    /**
     * Set by initResultSets each time it runs: true only for the three combined calc types while
     * grouping by gender is on.
     */
    private boolean groupByAll;
    private final ArrayList<SeriesRace> races;
    private ArrayList<SeriesResultSet> resultSets;

    /**
     * The unnamed series is written once with saveSubobjects false, since its race and result-set
     * lists start empty, and is initialised only after that save.
     */
    public static Series createNewSeries() {
        Series theSeries = new Series(null);
        theSeries.save(false);
        theSeries.init();
        return theSeries;
    }

    /**
     * A display group keyed by distance name in initResultSets, holding the categories listed
     * under that distance.
     */
    public static class ResultSet {
        public final String name;
        public final ArrayList<GenderCategory> categories;

        public ResultSet(String _name) {
            name = _name;
            categories = new ArrayList<Series.GenderCategory>();
        }
    }

    /**
     * Orders result sets by name with the case-sensitive String.compareTo.
     */
    static class ResultSetComparator implements Comparator<ResultSet> {

        @Override
        public int compare(ResultSet arg0, ResultSet arg1) {
            return arg0.name.compareTo(arg1.name);
        }

    }

    static class GenderCategoryComparator implements Comparator<GenderCategory> {

        /**
         * Ranks a parsed gender against the other entry's explicit gender field, not a gender
         * parsed from its name: Female first, then Male, then any other gender. It never returns
         * 0; for example, Male against another Male gives -1.
         */
        private int compareGender(Racer.Gender gender1, GenderCategory gender2) {
            if (gender1 == Racer.Gender.Female)
                return -1;

            if (gender1 == Racer.Gender.Male) {
                if (gender2.getGender() == Racer.Gender.Female)
                    return 1;
                return -1;
            }
            else {
                if (gender2.getGender() == Racer.Gender.Female || gender2.getGender() == Racer.Gender.Male)
                    return 1;
                return -1;
            }
        }

        @Override
        public int compare(GenderCategory arg0, GenderCategory arg1) {
            // With no explicit gender on either side the result is a case-insensitive category
            // compare.
            if (arg0.getGender() == Racer.Gender.None && arg1.getGender() == Racer.Gender.None)
                return arg0.getCategory().compareToIgnoreCase(arg1.getCategory());

            // Otherwise each category name is parsed for a gender, through the owning series when
            // one is attached and through the static RaceUtils version when it is not.
            Racer.Gender gender0;
            Racer.Gender gender1;

            if (arg0.series != null)
                gender0 = arg0.series.stringToGenderId(arg0.getCategory());
            else
                gender0 = RaceUtils.stringToGenderId(arg0.getCategory());

            if (arg1.series != null)
                gender1 = arg1.series.stringToGenderId(arg1.getCategory());
            else
                gender1 = RaceUtils.stringToGenderId(arg1.getCategory());

            // Two category names that both parse as genders sort by the difference of their gender
            // integers.
            if (gender0 != Racer.Gender.None && gender1 != Racer.Gender.None) {
                return gender0.toInteger() - gender1.toInteger();
            }

            // When only one name parses as a gender, compareGender places it against the other
            // entry, and the sign is flipped when that gender is on the right-hand side.
            if (gender0 != Racer.Gender.None) {
                return compareGender(gender0, arg1);
            }
            if (gender1 != Racer.Gender.None) {
                return - compareGender(gender1, arg0);
            }

            //both genders supplied explicitly
            if (arg0.getGender() != arg1.getGender())
                return arg0.getGender().toInteger() - arg1.getGender().toInteger();
            else
                return arg0.getCategory().compareToIgnoreCase(arg1.getCategory());
        }
    }


    /**
     * Non-static inner class, so hasGender calls the enclosing Series' stringToGenderId, while the
     * comparator uses the series field, which the one-argument constructor leaves null.
     */
    public class GenderCategory {
        // the category can represent a gender (Senior), it can represent gender and category (Senior Men), or it can represent a gender for an overall category (Male)
        private String category;
        private Racer.Gender gender;
        private Series series;

        public GenderCategory(String _category, Racer.Gender _gender, Series _series) {
            category = _category;
            gender = _gender;
            series = _series; // gives the comparator access to the Series' gender conversion method
        }

        /**
         * Creates an entry with no gender and no series, so the comparator falls back to RaceUtils
         * when it parses the name.
         */
        public GenderCategory(String _category) {
            this(_category, Racer.Gender.None, null);
        }

        public String getCategory() {
            return category;
        }
        public void setCategory(String category) {
            this.category = category;
        }
        public Racer.Gender getGender() {
            return gender;
        }
        public void setGender(Racer.Gender gender) {
            this.gender = gender;
        }

        // detect use of category vs. <category, gender> combination
        public boolean hasGender() {
            // True when the explicit gender is set or when the category name itself parses as a
            // gender, so a gender-named category with gender None still counts.
            Racer.Gender g = stringToGenderId(category);
            return gender != Racer.Gender.None || g != Racer.Gender.None;
        }
        @Override
        public String toString() {
            // Joins the category and gender with an underscore; gender must be non-null here.
            return category + "_" + gender.toString();
        }
    }


    /**
     * Every series is a mass-start Race tagged ObjectType.Series, with overall results off and
     * empty race and result-set lists at creation.
     */
    public Series(String seriesName) {
        super(seriesName, StartType.Mass);
        objectType = ObjectType.Series;
        setOverallResults(false);
        races = new ArrayList<SeriesRace>();
        resultSets = new ArrayList<SeriesResultSet>();
    }

    /**
     * Inherited race data is saved first. An sId of 0 marks a series row that has not been written
     * yet and selects insert over update. Child races and result sets are saved only when
     * saveSubobjects is true, and only after the series row.
     */
    @Override
    public void save(boolean saveSubobjects) {
        super.save(saveSubobjects);
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        if (sId == 0)
            db.insertSeries(this);
        else
            db.updateSeries(this);

        if (saveSubobjects) {
            for (SeriesRace race : races) {
                race.save();
            }
            for (SeriesResultSet rs : resultSets) {
                rs.save();
            }
        }
    }

    public SeriesRace createSeriesRace(String name) {
        // The new race is linked through the base-class id, not sId, and it is saved before it is
        // added to the list.
        SeriesRace series = new SeriesRace(id, name);
        series.save();
        addRace(series);
        return series;
    }

    public void addRace(SeriesRace aRace) {
        races.add(aRace);
    }

    public ArrayList<SeriesRace> getRaces() {
        return races;
    }

    /**
     * Linear search by web race id; returns the first match, or null when no race in the list has
     * that id.
     */
    public SeriesRace getRace(int wsRaceId) {
        for (SeriesRace race : races) {
            if (race.getWsRaceId() == wsRaceId)
                return race;
        }
        return null;
    }

    public SeriesResultSet createSeriesResultSet() {
        // Linked by the base-class id and saved before it joins the list, the same pattern as
        // createSeriesRace.
        SeriesResultSet result = new SeriesResultSet(id);
        result.save();
        resultSets.add(result);
        return result;
    }

    public void addSeriesResultSet(SeriesResultSet resultSet) {
        resultSets.add(resultSet);
    }

    @Override
    public boolean hasMultipleResultSets() {
        // Only two or more stored result-set definitions count as multiple; zero or one does not.
        return resultSets.size() > 1;
    }

    /**
     * Builds the display groups in three passes: choose which distances become group names,
     * collect each group's categories from the matching definitions, then sort each group and move
     * an "Overall" category to the front. The returned HashMap is keyed by distance name and has
     * no defined order.
     */
    public HashMap<String, ResultSet> initResultSets() {
        HashMap<String, ResultSet> sets = new HashMap<String, ResultSet>();

        long flags = getCalcFlags();
        // Recomputed here, so isGroupByAll reflects the flags as they stood at the last call to
        // this method.
        groupByAll = ((flags == CALCTYPE_DIST_DIST_CAT_CAT ||
                         flags == CALCTYPE_DIST_NODIST_CAT_CAT ||
                         flags == CALCTYPE_OVER_OVER_CAT_CAT) &&
                       isGroupByGender());

        // A definition makes its distance a group when it has a distance but no category; when the
        // calc type is CATEGORY_CATEGORY or CATEGORY_OVERALL and its distance is "Overall" or a
        // gender; when the calc type is DISTANCE_CATEGORY; or when the calc type is
        // DIST_DIST_CAT_CAT or DIST_NODIST_CAT_CAT and its category is a gender. Duplicate
        // distances produce a single group.
        for (SeriesResultSet result : getResultSets()) {
            if ((TextUtils.isEmpty(result.getCategory()) && !TextUtils.isEmpty(result.getDistance())) ||
                ((flags == CALCTYPE_CATEGORY_CATEGORY || flags == CALCTYPE_CATEGORY_OVERALL) &&
                  result.getDistance() != null &&
                  (result.getDistance().equals("Overall") || isValidGender(result.getDistance()))) ||
                 flags == CALCTYPE_DISTANCE_CATEGORY ||
                 ((flags == CALCTYPE_DIST_DIST_CAT_CAT || flags == CALCTYPE_DIST_NODIST_CAT_CAT) &&
                                                          result.getCategory() != null &&
                                                          isValidGender(result.getCategory()))) {
                if (!sets.containsKey(result.getDistance())) {
                    ResultSet set = new ResultSet(result.getDistance());
                    sets.put(result.getDistance(), set);
                }
            }
        }

        // find all combinations of distance and category
        for (String resultSetName : sets.keySet()) {
            // Each definition whose distance matches the group adds one entry, so duplicate
            // categories are kept. With groupByAll and a gender set, the entry's gender comes from
            // the gender field; otherwise it is parsed from the category name. A definition with
            // no category adds an "Overall" entry whose gender comes from the gender field.
            for (SeriesResultSet result : getResultSets()) {
                if (resultSetName.equals(result.getDistance())) {
                    ResultSet set = sets.get(resultSetName);
                    if (set != null) {
                        if (null != result.getCategory())  {
                            if (groupByAll && result.getGender() != null) {
                                set.categories.add(new GenderCategory(result.getCategory(), stringToGenderId(result.getGender()), this));
                            }
                            else {
                                GenderCategory g = new GenderCategory(result.getCategory(), stringToGenderId(result.getCategory()), this);
                                set.categories.add(g);
                            }
                        }
                        else {
                            GenderCategory g = new GenderCategory("Overall", stringToGenderId(result.getGender()), this);
                            set.categories.add(g);
                        }
                    }
                }
            }
        }

        // name 'Overall' is moved to the front of any resultset as it may be created with an Id of an actual category
        for (String resultSetName : sets.keySet()) {
            ResultSet resultSet = sets.get(resultSetName);
            if (resultSet == null)
                continue;

            // Every group is sorted, including the groups skipped by the check below.
            Collections.sort(resultSet.categories, new GenderCategoryComparator());

            // Under groupByAll only OVER_OVER_CAT_CAT still moves "Overall" to the front; the two
            // distance-based combined types keep plain sort order.
            if (groupByAll && flags != CALCTYPE_OVER_OVER_CAT_CAT)
                continue; // no 'overall' result set alongside 'overall' catogory

            // Only the first exact, case-sensitive "Overall" entry moves to index 0; any later
            // ones keep their sorted positions.
            for (int i = 0; i < resultSet.categories.size(); i++) {
                GenderCategory g = resultSet.categories.get(i);
                // an overall group might have been created with an Id other than 'Overall' (may have a gender)
                if (g.getCategory().equals("Overall")) {
                    resultSet.categories.remove(i);
                    resultSet.categories.add(0, g);
                    break;
                }
            }
        }

        return sets;
    }

    /**
     * Chooses the ranking for a distance and category pair; both arguments must be non-null.
     * Example with DISTANCE_DISTANCE and overallResults off: distance "Overall" with category
     * "Overall" gives OVERALL_RANKING, distance "5K" with category "Overall" stays
     * DISTANCE_RANKING, and any category other than "Overall" gives CATEGORY_RANKING.
     */
    public int rankingType(String distance, String category) {
        int type = DISTANCE_RANKING;
        boolean groupByGender = isGroupByGender();

        if (groupByGender && getCalcFlags() == CALCTYPE_CATEGORY_CATEGORY) {
            type = CATEGORY_RANKING;
        }
        else {
            // Under CATEGORY_OVERALL every pair falls through to category ranking here, while
            // under DISTANCE_CATEGORY every category is handled as if it were "Overall".
            if (getCalcFlags() != CALCTYPE_CATEGORY_OVERALL &&  (category.equals("Overall") || getCalcFlags() == CALCTYPE_DISTANCE_CATEGORY)) {
                // a gender's overall may have the Id 'Overall' rather than the actual gender, so check for it
                if ((isValidGender(distance) && category.equals("Overall") && getCalcFlags() == CALCTYPE_OVER_OVER_CAT_CAT) ||
                    (distance.equals("Overall") && !overallResults())) {
                    type = OVERALL_RANKING;
                }
            }
            else {
                type = CATEGORY_RANKING;
            }
        }

        // Runs after both branches, so for CATEGORY_CATEGORY the stored resultRanking replaces
        // whatever type was chosen above.
        if (getCalcFlags() == CALCTYPE_CATEGORY_CATEGORY) {
            type = getResultRanking(); // special handling for CALCTYPE_CATEGORY_CATEGORY - user could choose to just rank by distance
        }
        return type;
    }

    /**
     * r1 earns a valid place if it has completed at least minToQualify races, or, while the series
     * is not marked completed, if it has completed at least as many as r2. Example: with a minimum
     * of 3, r1 and r2 each on 2 is valid before completion and invalid after.
     */
    public boolean validPlace(SeriesResult r1, SeriesResult r2) {
        return (r1.getNumCompleted() >= getMinToQualify()) || (!isSeriesCompleted() && r1.getNumCompleted() >= r2.getNumCompleted());
    }

    /**
     * Total-time points are read as seconds and truncated to milliseconds for Racer.formatTime, so
     * 3723.5 becomes 3723500. Other types show two decimals, except averaged place or custom-place
     * points, which show one.
     */
    public String formatTimeOrPoints(SeriesResult r) {
        String result;

        if (getPointsType() == PT_TOTAL_TIME) {
            result = Racer.formatTime((long)(r.getPoints()*1000));
        }
        else {
            if (isAveragePoints()) {
                if (getPointsType() == PT_POINT_PLACE || getPointsType() == PT_PLACE_CUSTOM)
                    result = RaceUtils.formatString("%.1f", r.getPoints());
                else
                    result = RaceUtils.formatString("%.2f", r.getPoints());
            }
            else
                result = RaceUtils.formatString("%.2f", r.getPoints());
        }
        return result;
    }

    public long getCalcFlags() {
        return calcFlags;
    }

    public void setCalcFlags(long calcFlags) {
        this.calcFlags = calcFlags;
    }

    public long getSeriesFlags() {
        return seriesFlags;
    }

    public void setSeriesFlags(long seriesFlags) {
        this.seriesFlags = seriesFlags;
    }

    public int getBestRaces() {
        return bestRaces;
    }

    public void setBestRaces(int bestRaces) {
        this.bestRaces = bestRaces;
    }

    public int getMinToQualify() {
        return minToQualify;
    }

    public void setMinToQualify(int minToQualify) {
        this.minToQualify = minToQualify;
    }

    public int getNumRaces() {
        return numRaces;
    }

    public void setNumRaces(int numRaces) {
        this.numRaces = numRaces;
    }

    public int getPointsType() {
        return pointsType;
    }

    public void setPointsType(int pointsType) {
        this.pointsType = pointsType;
    }

    public int getResultRanking() {
        return resultRanking;
    }

    public void setResultRanking(int resultRanking) {
        this.resultRanking = resultRanking;
    }

    public boolean isAveragePoints() {
        return (seriesFlags & SERIES_FLAG_AVERAGE_POINTS) != 0;
    }

    /**
     * Sets or clears only this bit and leaves the other series flags unchanged.
     */
    public void setAveragePoints(boolean averagePoints) {
        if (averagePoints)
            seriesFlags |= SERIES_FLAG_AVERAGE_POINTS;
        else
            seriesFlags &= ~SERIES_FLAG_AVERAGE_POINTS;
    }

    public boolean isGroupByGender() {
        return (seriesFlags & SERIES_FLAG_GROUPBY_GENDER) != 0;
    }

    public void setGroupByGender(boolean groupByGender) {
        if (groupByGender)
            seriesFlags |= SERIES_FLAG_GROUPBY_GENDER;
        else
            seriesFlags &= ~SERIES_FLAG_GROUPBY_GENDER;
    }

    public boolean isOrderByAdjusted() {
        return (seriesFlags & SERIES_FLAG_ORDERBY_ADJUSTED) != 0;
    }

    public void setOrderByAdjusted(boolean orderByAdjusted) {
        if (orderByAdjusted) {
            seriesFlags |= SERIES_FLAG_ORDERBY_ADJUSTED;
        }
        else {
            seriesFlags &= ~SERIES_FLAG_ORDERBY_ADJUSTED;
        }
    }

    public boolean isSeriesCompleted() {
        return (seriesFlags & SERIES_FLAG_SERIES_COMPLETED) != 0;
    }

    public void setSeriesCompleted(boolean seriesCompleted) {
        if (seriesCompleted) {
            seriesFlags |= SERIES_FLAG_SERIES_COMPLETED;
        }
        else {
            seriesFlags &= ~SERIES_FLAG_SERIES_COMPLETED;
        }
    }

    /**
     * Returns the base Race id, which child races and result sets are linked with, not the Series
     * table id sId.
     */
    public long getSeriesId() {
        return id; // base class id
    }

    public ArrayList<SeriesResultSet> getResultSets() {
        return resultSets;
    }

    /**
     * Replaces the list reference itself, unlike races, which is final and only ever appended to.
     */
    public void setResultSets(ArrayList<SeriesResultSet> resultSets) {
        this.resultSets = resultSets;
    }

    public long getSeriesTableId() {
        return sId;
    }

    public void setSeriesTableId(long sId) {
        this.sId = sId;
    }

    public boolean isGroupByAll() {
        return groupByAll;
    }

    public void setGroupByAll(boolean groupByAll) {
        this.groupByAll = groupByAll;
    }
}
