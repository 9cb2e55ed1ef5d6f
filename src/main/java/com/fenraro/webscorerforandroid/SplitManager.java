/*
 * Keeps the state of a split or lap results screen for one race: which distance, which category or
 * gender group, and which timed lap is shown. It also holds the rows for that selection fetched
 * from RaceTimer, the chosen sort comparator and the selected row. initResultSet is the single
 * reload path. The navigation methods (nextDistance, nextCategory, nextGenderOrCategory, nextLap,
 * setCurrent) change the indices and then call it, looping past selections that come back empty.
 * Rows for taps not yet saved are appended at the end flagged as new splits, and firstNewSplit,
 * lastLapResult and removeNewSplit rely on them staying there.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SplitManager {
    private final RaceTimer raceTimer;
    /**
     * Re-read from raceTimer in resultsUpdated, where the category object is then taken again from
     * the new race.
     */
    private Race race;
    private boolean lapTimes;
    /**
     * Index into race.raceDistances(); every method that changes it also sets distance to the
     * entry at that index.
     */
    private int currentDistance;
    private Distance distance;
    private Category category;
    /**
     * 0 means overall. A value n > 0 selects entry n - 1 of race.getCategories(), or of
     * initGenderCategories() when the race has gender results. category holds that entry, or null
     * for overall.
     */
    private int currentCategory;
    /**
     * Highest timed lap at or below the leader's lap, from maxLapForDistance; initResultSet pulls
     * currentLap back to it when currentLap is larger.
     */
    private int maxLap;
    /**
     * -1 asks initResultSet to choose the lap.
     */
    private int currentLap;
    private ArrayList<LapResult> resultSet;
    /**
     * Index into sortColumns; 0 is the time or lap-time comparator.
     */
    private int sortColumn;
    private final ArrayList<Comparator<LapResult>> sortColumns;
    private LapResult currentResult;
    /**
     * -1 means no row is selected; currentResult is the row object at this index.
     */
    private int currentPosition;
    private boolean includePendingTaps;
    /**
     * One-shot flag, read and cleared by setCurrent, that leaves currentLap untouched.
     */
    private boolean keepCurrentLap;
    private SplitManagerListener listener;

    /**
     * Builds the comparator list, restores or defaults the distance, category, lap and position
     * indices, resolves the category object, then loads rows. A missing CurrentLap key defaults to
     * the distance's lap count, which initResultSet clamps when it exceeds maxLap.
     */
    public SplitManager(Bundle savedInstanceState, RaceTimer raceTimer, boolean lapTimes, boolean includePendingTaps,
                        SplitManagerListener listener) {
        this.raceTimer = raceTimer;
        this.lapTimes = lapTimes;
        this.includePendingTaps = includePendingTaps;
        this.listener = listener;

        race = raceTimer.getRace();

        // SortColumn. 0 = Time, then Bib, Name and Reverse Bib (the Bib columns only when bibs are used).
        sortColumn = 0;
        sortColumns = new ArrayList<>();
        // Column 0 follows the lapTimes mode; setLapTimes swaps it later.
        if (lapTimes) {
            sortColumns.add(new LapResultLapTimeComparator());
        } else {
            sortColumns.add(new LapResultTimeComparator());
        }
        if (race.useBibs()) {
            sortColumns.add(new LapResultBibComparator());
        }
        sortColumns.add(new LapResultNameComparator());
        if (race.useBibs()) {
            sortColumns.add(new LapResultBibReverseComparator());
        }

        if (savedInstanceState == null) {
            currentDistance = 0;
            distance = race.raceDistances().get(currentDistance);

            currentCategory = 0;
            // Without overall results the first category, index 1, is the starting selection.
            if (!race.overallResults()) {
                currentCategory = 1;
            }

            maxLap = maxLapForDistance(distance);
            currentLap = -1;
            currentPosition = -1;
        } else {
            currentDistance = savedInstanceState.getInt("CurrentDistance", 0);
            distance = race.raceDistances().get(currentDistance);

            currentCategory = savedInstanceState.getInt("CurrentCategory", 0);
            currentLap = savedInstanceState.getInt("CurrentLap",
                    distance.getLapCount());
            maxLap = maxLapForDistance(distance);

            currentPosition = savedInstanceState.getInt("CurrentPosition", 0);
        }

        // A restored index may no longer fit the category list. For example, index 4 with three
        // categories falls back to overall, or to 1 when overall results are off and some category
        // exists; with no categories it stays 0.
        if (currentCategory > 0) {
            if (!race.genderResults()) {
                if (currentCategory - 1 >= race.getCategories().size()) {
                    currentCategory = 0;
                    if (!race.overallResults()) {
                        if (race.getCategories().size() != 0) {
                            currentCategory = 1;
                        }
                    }
                }
                if (currentCategory > 0) {
                    category = race.getCategories().get(currentCategory - 1);
                } else {
                    category = null;
                }
            }else{
                // With gender results the index refers to the combined gender list, and an
                // out-of-range index falls back to the first entry of Racer.GENDERS.
                ArrayList<Category> categories = initGenderCategories();
                if (currentCategory - 1 < categories.size()) {
                    category = categories.get(currentCategory - 1);
                } else {
                    currentCategory = 1;
                    category = new GenderCategory(race, Racer.GENDERS[0]);
                }
            }
        }

        initResultSet(false);

        // The starting selection has no rows, so findSplitData looks for a distance whose leader
        // has reached a timed lap.
        if (resultSet.size() == 0) {
            findSplitData();
        }
    }

    /**
     * Walks down from the leader's lap to the nearest timed lap. A leader on lap 5 with laps 4 and
     * 5 untimed gives 3; if no lap down to 1 is timed, the result is 0.
     */
    private int maxLapForDistance(Distance distance) {
        int maxLap = distance.getLeaderLap();
        while(maxLap > 0 && !distance.isTimedLap(maxLap)){
            --maxLap;
        }
        return maxLap;
    }

    /**
     * Reloads rows for the current distance, category (with its gender for gender categories) and
     * lap. It then applies relay de-duplication, pending taps, the selection and time adjustment
     * in that order. Pending-tap rows are added after sorting, so they stay at the end of the
     * list, and adjusted times are also computed for them.
     */
    public void initResultSet(boolean forceSort) {
        long distance = this.distance.getId();
        long category = 0;
        Racer.Gender gender = Racer.Gender.None;
        if (currentCategory > 0) {
            category = this.category.getId();
            if (this.category.isGenderCategory()) {
                gender = ((GenderCategory)this.category).getGender();
            }
        }

        // Example: currentLap -1, maxLap 0 and first timed lap 2 give lap 2; with maxLap 4 they
        // give 4.
        if (currentLap == -1 || currentLap > maxLap ) {
            currentLap = Math.max(this.distance.firstTimedLap(), maxLap);
        }

        // Every reload resets the sort to column 0. With forceSort false, rows are sorted only in
        // lap-time mode and otherwise keep the order getLapResults returned; with forceSort true
        // they are sorted by column 0.
        sortColumn = 0;
        resultSet = raceTimer.getLapResults(distance, category, gender, currentLap, true);
        if (sortColumn == 0 && !forceSort){
            if (lapTimes) {
                Collections.sort(resultSet, new LapResultLapTimeComparator());
            }
        }else{
            Collections.sort(resultSet, sortColumns.get(sortColumn));
        }

        if (race.mixedRelayRace()) {
            resultSet = LapResult.dropDuplicateTeamMembers(resultSet);
        }

        // Cancelled and unknown taps are skipped; each remaining tap becomes a new-split row
        // through addNewSplitTime.
        if (includePendingTaps) {
            for (Tap tap : raceTimer.getPendingTaps()) {
                if (!tap.isCancelled() && !tap.isUnknown()) {
                    addNewSplitTime(tap.getRacer(), tap.getTapTime(), tap);
                }
            }
        }

        // A position still in range is kept. The row object is re-read whenever it is not the row
        // at that position.
        if (currentPosition != -1 && currentPosition < resultSet.size()) {
            if (currentResult == null
                    || currentResult != resultSet.get(currentPosition)) {
                if (currentPosition < resultSet.size()) {
                    currentResult = resultSet.get(currentPosition);
                }
            }
        } else {
            if (resultSet.size() > 0) {
                currentResult = resultSet.get(0);
                currentPosition = 0;
            } else {
                currentPosition = -1;
                currentResult = null;
            }
        }

        // calculateAdjustedTimes replaces resultSet with new row objects and re-points
        // currentResult at the copy at currentPosition.
        if (race.isAdjustTimes()) {
            calculateAdjustedTimes();
        }
    }

    /**
     * initResultSet resets sortColumn to 0, so the previous column is saved, restored and applied
     * again. The selection is then re-read by index, so after the re-sort it can point at a
     * different row than before.
     */
    public void refreshResultSet() {
        int sortOrder = sortColumn;

        initResultSet(false);

        sortColumn = sortOrder;
        Collections.sort(resultSet, sortColumns.get(sortColumn));
        setCurrentPosition(currentPosition);
    }


    /**
     * Moves to the next distance that has rows. If the search ends on the starting distance, the
     * row index selected before is kept when it still fits.
     */
    public void nextDistance() {
        int oldDistance = currentDistance;
        int currentRow = currentPosition;

        int newDistance = _nextDistance();

        if (oldDistance == newDistance && resultSet.size() > 0) {
            if (currentRow >= 0 && currentRow < resultSet.size()) {
                currentPosition = currentRow;
            }
        }
    }

    /*
     * returns distance number
     */
    private int _nextDistance() {
        // size + 1 passes let every distance be tried, the starting one included, so the loop ends
        // even when all are empty, leaving resultSet empty.
        int maxIterations = race.raceDistances().size() + 1;
        do {
            // Pre-increment then wrap: with three distances, index 2 becomes 0.
            currentDistance = ++currentDistance % race.raceDistances().size();
            distance = race.raceDistances().get(currentDistance);
            maxLap = maxLapForDistance(distance);
            if (maxLap > 0) {
                // A lap beyond this distance's timed laps, or one that is untimed here, is moved
                // to its highest timed lap.
                if (currentLap > maxLap || !distance.isTimedLap(currentLap)) {
                    currentLap = maxLap;
                }
                if (currentLap == 0) {
                    currentLap = distance.nextTimedLap(0);
                }
                currentPosition = -1;
                initResultSet(false);
                // An empty category tries the next category, or falls back to overall when the
                // race has overall results.
                if (resultSet.size() == 0 && currentCategory > 0) {
                    if (!race.overallResults()) {
                        nextCategory();
                    } else {
                        currentCategory = 0;
                        initResultSet(false);
                    }
                }
            } else {
                // No timed lap has been reached on this distance, so it counts as empty and the
                // loop moves on.
                currentPosition = -1;
                resultSet.clear();
            }
        } while (resultSet.size() == 0 && --maxIterations > 0);

        return currentDistance;
    }

    /**
     * Visits each distance once, starting after the current one and ending with it, and picks the
     * first whose leader has reached its first timed lap. The category follows the leader: overall
     * for a single-category race or one with overall results, otherwise the leader's category or
     * gender group. The lap is the leader's last timed lap, and maxLap is set to it so
     * initResultSet does not clamp it.
     */
    private void findSplitData() {
        int position = currentDistance;
        for (int index = 0; index < race.raceDistances().size(); index++) {
            position = ++position % race.raceDistances().size();
            Distance newDistance = race.raceDistances().get(position);
            Racer leader = newDistance.getLeader();
            if (leader == null || leader.getCurrentLap() < newDistance.firstTimedLap()) {
                continue;
            }
            currentDistance = position;
            distance = newDistance;

            if (!race.multiCategory() || race.overallResults()) {
                currentCategory = 0;
                category = null;
            } else {
                // If the leader's category is not in the list, indexOf gives -1 and the index
                // becomes 0 (overall), while category still holds the leader's category.
                category = leader.getCategory();
                if (!race.genderResults()) {
                    // currentCategory is 1-based; 0 means overall
                    currentCategory = race.getCategories().indexOf(category) + 1;
                }else{
                    currentCategory = leader.getGender().toInteger();
                    // A gender value of 0 would mean overall, so it is mapped to the FemaleMale
                    // group; the index then selects Racer.GENDERS[currentCategory - 1].
                    if (currentCategory == 0) {
                        currentCategory = Racer.Gender.FemaleMale.toInteger();
                    }
                    category = new GenderCategory(race, Racer.GENDERS[currentCategory - 1]);
                }
            }
            int lastTimedLap = distance.previousTimedLap(leader.getCurrentLap());
            if (lastTimedLap == 0) {
                lastTimedLap = distance.firstTimedLap();
            }
            currentLap = lastTimedLap;
            maxLap = currentLap;
            currentPosition = -1;
            initResultSet(false);
            break;
        }
    }

    /**
     * Cycles through indices 0..size, where 0 is overall only when the race has overall results
     * and is otherwise skipped to 1. It stops at the first selection with rows or after size + 1
     * tries. Example: with three categories, index 3 goes to 4 % 4 = 0, then to overall or
     * category 1.
     */
    public void nextCategory() {
        if (!race.genderResults()) {
            ArrayList<Category> categories = race.getCategories();
            int maxIterations = categories.size() + 1;
            do {
                currentCategory = ++currentCategory
                        % (categories.size() + 1);
                if (currentCategory == 0 && race.overallResults()) {
                    category = null;
                } else {
                    if (currentCategory == 0) {
                        currentCategory = 1;
                    }
                    if (currentCategory - 1 < categories.size()) {
                        category = categories.get(currentCategory - 1);
                    } else {
                        currentCategory = 0;
                        category = null;
                    }
                }

                currentPosition = -1;
                initResultSet(false);

            } while (resultSet.size() == 0 && --maxIterations > 0);
        } else {
            nextGenderOrCategory();
        }
    }

    /**
     * Same cycle as nextCategory, run over the combined gender list from initGenderCategories.
     */
    public void nextGenderOrCategory() {
        ArrayList<Category> categories = initGenderCategories();
        int maxIterations = categories.size() + 1;
        do {
            currentCategory = ++currentCategory % (categories.size() + 1);
            if (currentCategory == 0 && race.overallResults()) {
                category = null;
            } else {
                if (currentCategory == 0) {
                    currentCategory = 1;
                }
                if (currentCategory - 1 < categories.size()) {
                    category = categories.get(currentCategory - 1);
                } else {
                    currentCategory = 0;
                    category = null;
                }
            }

            currentPosition = -1;
            initResultSet(false);

        } while (resultSet.size() == 0 && --maxIterations > 0);
    }

    /**
     * Race-wide gender groups come first. When category results are on, they are followed by each
     * category's gender groups in category order; currentCategory - 1 indexes this list.
     */
    private ArrayList<Category> initGenderCategories() {
        ArrayList<Category> categories = new ArrayList<>(GenderCategory
                .getGenderCategories(race));

        if (race.categoryResults()) {
            for (Category category : race.getCategories()) {
                categories.addAll(GenderCategory
                        .getGenderCategoriesFromCategory(race, category));
            }
        }
        return categories;
    }


    /**
     * Advances to the next timed lap, wrapping to the first after maxLap, until a lap has rows.
     * The number of tries is maxLap, so with maxLap 0 only one attempt is made.
     */
    public void nextLap() {
        int maxIterations = maxLap;

        do {
            if (currentLap >= maxLap) currentLap = 0;
            currentLap = distance.nextTimedLap(currentLap);
            initResultSet(false);
        } while (resultSet.size() == 0 && --maxIterations > 0);
    }

    /**
     * Cycles to the next sort column and keeps the selected row by identity. Places are recomputed
     * first only while rows are in time order.
     */
    public void sort(boolean recalcPlace) {
        if (recalcPlace && sortedByTime()) {
            recalcPlace();
        }
        LapResult resultObject = null;
        if (currentPosition >= 0 && currentPosition < resultSet.size()) {
            resultObject = resultSet.get(currentPosition);
        }
        if (++sortColumn >= sortColumns.size()) {
            sortColumn = 0;
        }
        Collections.sort(resultSet, sortColumns.get(sortColumn));

        if (resultObject != null) {
            currentPosition = resultSet.indexOf(resultObject);
        }else{
            currentPosition = 0;
        }
    }

    /**
     * Re-sorts by column 0 when the rows are not already in time order, and always when
     * recalcPlace is true; it does not recompute places itself.
     */
    public void sortbyTime(boolean recalcPlace){
        if (recalcPlace || !sortedByTime()) {
            sortColumn = 0;
            Collections.sort(resultSet, sortColumns.get(0));
            // The selected row is found again by identity after the sort, as in sort().
            if (currentResult != null)
                currentPosition = resultSet.indexOf(currentResult);
        }
    }

    public boolean sortedByTime() {
        return sortColumn == 0;
    }

    /**
     * Assigns places in list order. A row that ties the row before it, within race accuracy,
     * copies that row's place while the counter still advances: times 10, 10, 12 give places 1, 1,
     * 3. sort() calls this only while rows are in time order.
     */
    public void recalcPlace() {
        int accuracy = race.getAccuracy();
        int place = 1;
        LapResult lastRow = null;
        for (LapResult r : resultSet) {

            if (lastRow != null && RaceUtils.isTie(r.getTime(), lastRow.getTime(), accuracy)) {
                r.setPlace(lastRow.getPlace());
            } else {
                r.setPlace(place);
            }
            place++;
            lastRow = r;
        }
    }

    /**
     * Maps the sort column index to a label code. The index layout differs with bibs (time, bib,
     * name, reverse bib) and without them (time, name), so the Name column maps to the same code
     * in both layouts; index 0 takes the default.
     */
    public String getSortOrder() {
        Resources r = FenraroApplication.getContext().getResources();
        String sortColumn;
        switch (this.sortColumn) {
            case 1:
                if (race.useBibs()) {
                    sortColumn = RaceUtils.sortColumnToString(1, r);
                } else {
                    sortColumn = RaceUtils.sortColumnToString(0, r);
                }
                break;
            case 2:
                if (race.useBibs()) {
                    sortColumn = RaceUtils.sortColumnToString(0, r);
                } else {
                    sortColumn = RaceUtils.sortColumnToString(16, r);
                }
                break;
            case 3:
                sortColumn = RaceUtils.sortColumnToString(16, r);
                break;
            default:
                sortColumn = RaceUtils.sortColumnToString(5, r);
        }
        return sortColumn;
    }

    /**
     * Builds a new row for each result, applying the racer's handicap and then penalties to both
     * total time and lap time; rows without a racer keep their raw times. The copies carry racer,
     * number, tap, bib and the new-split flag. They replace resultSet, so row objects held from
     * before this call are no longer in the list.
     */
    public void calculateAdjustedTimes() {
        ArrayList<LapResult> adjResults = new ArrayList<>(resultSet.size());
        for (LapResult r : resultSet) {
            LapResult adjResult = new LapResult();
            Racer racer = r.getRacer();
            adjResult.setRacer(racer);
            adjResult.setNumber(r.getNumber());
            adjResult.setTap(r.getTap());
            adjResult.setBib(r.getBib());
            adjResult.setNewSplitTime(r.isNewSplitTime());
            if(racer != null) {
                long time = racer.applyHandicap(r.getTime());
                time = racer.addPenalties(time);
                adjResult.setTime(time);

                long lapTime = racer.applyHandicap(r.getLapTime());
                lapTime = racer.addPenalties(lapTime);
                adjResult.setLapTime(lapTime);
            } else {
                adjResult.setTime(r.getTime());
                adjResult.setLapTime(r.getLapTime());
            }
            adjResults.add(adjResult);
        }
        this.resultSet = adjResults;
        if (currentPosition >= 0 && currentPosition < adjResults.size()) {
            currentResult = adjResults.get(currentPosition);
        }

        // The listener receives the same list that resultSet now holds.
        if(listener != null){
            listener.onCalculateAdjustedTimes(this, adjResults);
        }
    }

    public static class RaceTimerBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra("eventtype", -1);
        }


    }

    public void shutdown(Activity context){

    }

    /**
     * Re-reads the race and resolves distance and category again by index from it. An out-of-range
     * distance index resets to 0 and an out-of-range category index to overall. Rows are not
     * reloaded here.
     */
    public void resultsUpdated(){
        race = raceTimer.getRace();
        ArrayList<Distance> distances = race.raceDistances();
        if (currentDistance >= distances.size()) {
            currentDistance = 0;
        }
        distance = distances.get(currentDistance);
        maxLap = maxLapForDistance(distance);
        if(currentCategory > 0){
            category = null;
            if(!race.genderResults()){
                if(currentCategory - 1< race.getCategories().size()){
                    category = race.getCategories().get(currentCategory - 1);
                }else{
                    currentCategory = 0;
                }
            }else{
                ArrayList<Category> categories = initGenderCategories();
                if(currentCategory - 1 < categories.size()){
                    category = categories.get(currentCategory -1);
                }else{
                    currentCategory = 0;
                }
            }
        }
    }

    /**
     * Joins the distance name, the category or gender group label, and the lap or split number
     * with " - ". Each part appears only when the race has several distances, shows category or
     * gender results, or has several laps. The number is at least 1, so a lap of 0 or -1 shows as
     * 1.
     */
    public String getTitle(){
        Resources r = FenraroApplication.getContext().getResources();
        String title = "";
        if (race.multiDistance()) {
            title += distance.getName();
        }
        if ((race.multiCategory() && race.categoryResults()) || race.genderResults()) {
            if(!title.isEmpty()) title += " - ";
            if (currentCategory == 0) {
                title += r.getString(R.string.overall);
            } else {
                if (category != null) {
                    if (category.isGenderCategory()) {
                        title += category.displayName();
                    } else {
                        title += category.getName();
                    }
                }
            }
        }

        if (race.multiLap()) {
            if(!title.isEmpty()) title += " - ";
            title += String.format(Locale.getDefault(), "%s %d",
                    lapTimes?r.getString(R.string.Lap):r.getString(R.string.split), Math.max(currentLap, 1));

        }
        return title;
    }

    /**
     * Difference between the selected row and the row at index 0, in lap time or total time
     * depending on the mode. When the selected row is row 0, it is compared with row 1 instead:
     * 60000 against 62000 gives -2000. With one row or no selection the result is 0.
     */
    public long diffToLeader(){
        long firstResult = 0;
        if (currentResult != null && !resultSet.isEmpty()) {
            LapResult leader = resultSet.get(0);
            if (currentResult == leader) {
                if (resultSet.size() > 1) {
                    if(lapTimes) {
                        firstResult = (currentResult.getLapTime() - resultSet.get(1).getLapTime());
                    }else{
                        firstResult = (currentResult.getTime() - resultSet.get(1).getTime());
                    }
                }
            } else {
                if(lapTimes) {
                    firstResult = (currentResult.getLapTime() - leader.getLapTime());
                }else{
                    firstResult = (currentResult.getTime() - leader.getTime());
                }
            }
        }
        return firstResult;
    }

    /**
     * Selects a racer's row. It switches the distance, and the category when a category rather
     * than overall is shown, to the racer's, then picks the lap, reloads and selects the racer.
     * The category search uses race.getCategories() and gives a 1-based index.
     */
    public void setCurrent(Racer racer) {
        if(currentResult == null || currentResult.getRacer() != racer) {
            // Check if we need to switch to a different Distance or Category
            if (race.multiDistance() && racer.getDistance() != distance) {
                int index = 0;
                for (Distance d : race.raceDistances()) {
                    if (d == racer.getDistance()) {
                        currentDistance = index;
                        distance = d;
                        break;
                    }
                    index++;
                }
            }
            if (race.multiCategory() && currentCategory > 0) {
                if (racer.getCategory() != category) {
                    int index = 0;
                    for (Category c : race.getCategories()) {
                        if (c == racer.getCategory()) {
                            category = c;
                            currentCategory = ++index;
                            break;
                        }
                        index++;
                    }
                }
            }
        }

        // Unless keepCurrentLap is set, racer must not be null. A racer with a pending time is
        // shown on its current lap, otherwise on its last completed timed lap.
        if(!keepCurrentLap) {
            if (!racer.isTimePending()) {
                currentLap = distance.previousTimedLap(racer.getCurrentLap());    // currentLap should be the lap we just completed
            } else {
                currentLap = racer.getCurrentLap();
            }
        }
        // no timed lap yet: fall back to the first timed lap
        if(currentLap == 0){
            currentLap = distance.firstTimedLap();
        }

        maxLap = maxLapForDistance(distance);
        // A pending racer one lap past the last timed lap raises maxLap; otherwise initResultSet
        // would clamp currentLap back. Example: maxLap 3 with the racer pending on lap 4 gives
        // maxLap 4.
        if (!keepCurrentLap && (currentLap == maxLap + 1) && racer.isTimePending()) {
            maxLap = currentLap;
        }

        initResultSet(false);
        setCurrentPosition(locateRacerRecord(racer));
        // keepCurrentLap applies to one call only.
        keepCurrentLap = false;
    }

    /**
     * Searches from the end, so the last row for the racer wins, such as a pending-tap row
     * appended after its saved result. A null racer or no match returns 0, which looks the same as
     * a match at row 0.
     */
    public int locateRacerRecord(Racer racer) {
        if(racer == null) return 0;
        for (int index = resultSet.size() - 1; index >= 0; --index) {
            LapResult result = resultSet.get(index);
            if (result.getRacer() == racer) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Appends a row flagged as a new split, without sorting, and returns its index. With a racer,
     * the number is the racer's current lap. Without one, the bib is parsed from an incomplete
     * tap's edit buffer, and text that is not a number leaves the bib unset. A tapTime of 0 leaves
     * the time unset.
     */
    public int addNewSplitTime(Racer racer, long tapTime, Tap tapRecord) {
        LapResult newResult = new LapResult();
        newResult.setNewSplitTime(true);
        if (racer != null) {
            newResult.setRacer(racer);
            newResult.setNumber(racer.getCurrentLap());
        }else{
            if(tapRecord != null && tapRecord.isBibIncomplete()) {
                if (!TextUtils.isEmpty(tapRecord.getEditBuffer())) {
                    try {
                        newResult.setBib(Integer.parseInt(tapRecord.getEditBuffer()));
                    } catch (Exception e) {

                    }
                }
            }
        }
        if (tapTime != 0) {
            newResult.setTime(tapTime);
        }
        newResult.setTap(tapRecord);
        resultSet.add(newResult);
        return resultSet.size() - 1;
    }

    /**
     * Returns the start of the trailing run of new-split rows, or -1 when the last row is not new
     * or the list is empty. Flags F, F, T, T give 2; all T gives 0; T, F gives -1.
     */
    public int firstNewSplit() {
        int firstNewSplit = -1;
        int index = resultSet.size() - 1;
        while (index >= 0) {
            LapResult lastResultSet = resultSet.get(index);
            if (!lastResultSet.isNewSplitTime()) {
                if (index < resultSet.size() - 1) {
                    firstNewSplit = index + 1;
                }
                break;
            } else {
                if (index == 0) {
                    firstNewSplit = index;
                    break;
                }
            }
            --index;
        }
        return firstNewSplit;
    }

    /**
     * Removes only the last new-split row that matches both racer identity and exact time; with no
     * match nothing changes.
     */
    public void removeNewSplit(Racer racer, long tapTime)
    {
        for (int index = resultSet.size() - 1; index >= 0; --index) {
            LapResult result = resultSet.get(index);
            if (result.isNewSplitTime() &&
                    result.getRacer() == racer && result.getTime() == tapTime) {
                resultSet.remove(index);
                break;
            }
        }
    }

    /**
     * Index of the last saved row before the trailing new splits; -1 when the list is empty or
     * every row is new.
     */
    public int lastLapResult(){
        int lastResult = firstNewSplit();
        if(lastResult == -1){
            lastResult = resultSetSize() - 1;
        }else{
            --lastResult;
        }
        return lastResult;
    }

    public ArrayList<LapResult> getResultSet() {
        return resultSet;
    }

    public int resultSetSize(){
        return this.resultSet.size();
    }

    public LapResult getResult(int position){
        LapResult result = null;
        if(position >= 0 && position < resultSet.size()){
            result = resultSet.get(position);
        }
        return result;
    }

    public int getCurrentDistance() {
        return currentDistance;
    }

    public Distance getDistance() {
        return distance;
    }

    public Category getCategory() {
        return category;
    }

    public int getCurrentCategory() {
        return currentCategory;
    }

    public int getCurrentLap() {
        return currentLap;
    }

    public LapResult getCurrentResult() {
        return currentResult;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Indices at or past the end are ignored; a negative index clears the selection but is stored
     * as given.
     */
    public void setCurrentPosition(int currentPosition) {
        if(currentPosition < resultSet.size()) {
            this.currentPosition = currentPosition;
            if (currentPosition >= 0) {
                currentResult = resultSet.get(currentPosition);
            } else {
                currentResult = null;
            }
        }
    }

    public SplitManagerListener getListener() {
        return listener;
    }

    public void setListener(SplitManagerListener listener) {
        this.listener = listener;
    }

    public boolean isIncludePendingTaps() {
        return includePendingTaps;
    }

    /**
     * Read only by initResultSet, so a change shows on the next reload.
     */
    public void setIncludePendingTaps(boolean includePendingTaps) {
        this.includePendingTaps = includePendingTaps;
    }

    public boolean isKeepCurrentLap() {
        return keepCurrentLap;
    }

    public void setKeepCurrentLap(boolean keepCurrentLap) {
        this.keepCurrentLap = keepCurrentLap;
    }

    public int getMaxLap() {
        return maxLap;
    }

    public boolean isLapTimes() {
        return lapTimes;
    }

    /**
     * Swaps the comparator in column 0 without re-sorting the current rows.
     */
    public void setLapTimes(boolean lapTimes) {
        this.lapTimes = lapTimes;
        if(!sortColumns.isEmpty()){
            sortColumns.set(0, this.lapTimes?new LapResultLapTimeComparator():new LapResultTimeComparator());
        }
    }

    /**
     * Receives the rows built by calculateAdjustedTimes each time it runs.
     */
    public interface SplitManagerListener{
        void onCalculateAdjustedTimes(SplitManager splitManager, ArrayList<LapResult> adjustedSet);
    }
}
