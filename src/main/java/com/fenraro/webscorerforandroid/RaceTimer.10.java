package com.fenraro.webscorerforandroid;
import android.util.Log;

import androidx.collection.LongSparseArray;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the start list, the result list and each lap's results in results order, and drives the
 * live update thread.
 */
public class RaceTimer implements WebRequest.WebRequestListener {



    private final ArrayList<Racer> startList;

    private final ArrayList<Racer> resultList;

    // all lap results, mapped by lap number minus 1 (lap number starts at 1)
    // each ArrayList in the array holds the LapResults for one lap.
    private final ArrayList<ArrayList<LapResult> > lapResults;

    private String liveAbort;

    // A cache of the most recent responses from asyncGetRacerPosition.
    // Key is the request key passed to asyncGetRacerPosition,
    // value is the LapResult found for that request.
    private final Hashtable<String,Object> responseCache;

    /**
     * When set, saveLapTime adds results without re-sorting the lap.
     */
    private boolean noLapResultSort;

    /**
     * Guards resultList while getFilteredResults reads it. Other readers retry on
     * ConcurrentModificationException instead.
     */
    public final Object racerListSynchObject;

    /**
     * Guards every read and change of lapResults and the lists inside it.
     */
    public final Object synchObject;

    private LiveUpdater liveUpdater;
    private Thread liveThread;

    /**
     * Atomic, so any thread may bump the version.
     */
    private final AtomicInteger liveVersion;

    private boolean moveToFirstLap;

    private Race race;


    /**
     * Get a list of categories for which racers have passed the given lap.
     * @param dist A distance to filter the results by. May be null to not filter by distance.
     * @param lap  The lap number that racers must have passed.
     * @return A sorted list of categories for which there have been some results.
     */
    public ArrayList<Category> getCategoriesAfterLap(Distance dist, int lap) {
        ArrayList<Category> categories = new ArrayList<>();
        if (!race.multiCategory())
            return categories;

        // Keyed by id, so each distance or category is taken once. The final order comes from the
        // name sort, not the key order.
        LongSparseArray<Category> sortedCats = new LongSparseArray<>();
        for (Racer r : race.getRacers()) {
            if (r.getCategory() == null )
                continue;

            if (sortedCats.indexOfKey(r.getCategoryId()) >= 0)
                continue;

            if (dist != null && r.getDistanceId() != dist.getId())
                continue;

            // getCurrentLap is the lap being run, so passing lap 2 means being on lap 3 or later.
            if (r.getCurrentLap() <= lap)
                continue;

            sortedCats.put(r.getCategoryId(), r.getCategory());
        }

        for (int i = 0; i < sortedCats.size(); i++)
          categories.add(sortedCats.valueAt(i));

         Collections.sort(categories, new CategoryNameComparator());

        return categories;
    }


    /**
     * Loop through all finished racers and return the distances that have (so far)
     *  finished racers.
     * This function uses the result list not the race.getRacers list
     * @return A sorted list of distances, one for each finished distance
     */
    public ArrayList<Distance> getDistances() {
        ArrayList<Distance> distances = new ArrayList<>();

        // If we don't have multiple distances, just use the race default distance
        if (!race.multiDistance()) {
            distances.add(race.getDefaultDistance());
            return distances;
        }

        LongSparseArray<Distance> sortedDistances = new LongSparseArray<>();

        // A ConcurrentModificationException restarts the scan, up to three tries. If all three
        // fail, the collected map is cleared and an empty list is returned.
        int retryCount = 3;

        while (retryCount > 0) {
            try {
                for (Racer r : resultList) {
                    if (r.getDistance() == null || r.getDistance().isDefault())
                        continue;

                    if (sortedDistances.indexOfKey(r.getDistanceId()) >= 0)
                        continue;

                    sortedDistances.put(r.getDistanceId(), r.getDistance());
                }
                retryCount = 0;

            } catch (ConcurrentModificationException e) {
                // The result list changed while we were reading it; start over.
                sortedDistances.clear();
                retryCount--;
            }
        }

        for (int i = 0; i < sortedDistances.size(); i++)
            distances.add(sortedDistances.valueAt(i));

        Collections.sort(distances, new DistanceNameComparator());

        return distances;
    }



    /**
     * Loop through all finished racers and return the categories that have (so far)
     *  finished racers.
     * This function uses the result list not the race.getRacers list
     * @param d If a valid distance is passed, we only return categories for that distance.
     *          If null, we return all categories, regardless of distance.
     * @return A sorted list of categories, one for each finished category
     */
    public ArrayList<Category> getCategories(Distance d) {
        ArrayList<Category> categories = new ArrayList<>();

        if (!race.multiCategory())
            return categories;

        LongSparseArray<Category> sortedCategories = new LongSparseArray<>();

        int retryCount = 3;

        // Same three-try retry as getDistances. After three failures the result is an empty list.
        while (retryCount > 0) {
            try {
                for (Racer r : resultList) {
                    if (r.getCategory() == null)
                        continue;

                    if (sortedCategories.indexOfKey(r.getCategory().getId()) >= 0)
                        continue;

                    if (d != null && r.getDistanceId() != d.getId())
                        continue;

                    sortedCategories.put(r.getCategoryId(), r.getCategory());
                }
                retryCount = 0;

            } catch (ConcurrentModificationException e) {
                sortedCategories.clear();
                retryCount--;
            }
        }

        for (int i = 0; i < sortedCategories.size(); i++)
            categories.add(sortedCategories.valueAt(i));

        Collections.sort(categories, new CategoryNameComparator());
        return categories;
    }




        /**
         * Get the highest completed lap count for this race or distance, category or gender
         */
    public int getLeaderLap(Distance d, Category c, Racer.Gender g) {
        int best = 0;
        for (Racer r : race.getRacers()) {
            // Completed laps are the current lap minus 1. Gender.None and null filters match
            // everything, and with no racers the result is 0.
            if (r.getCurrentLap() - 1 > best)
                if (d == null || r.getDistanceId() == d.getId())
                    if (c == null || r.getCategoryId() == c.getId())
                        if (g == Racer.Gender.None || r.getGender() == g)
                            best = r.getCurrentLap() -1;
        }

        return best;
    }

    /**
     * Does the RaceTimer model have any racers of given gender?
     * @param d The distance to filter by, or null for any distance
     * @param c The category to filter by, or null for any category
     * @param g The gender to filter by. If g is Gender.None, then all genders are returned
     * @return True if there are one or more racers who match all of that criteria
     */
    public boolean hasGender(Distance d, Category c, Racer.Gender g) {

        for (Racer r : resultList) {
            if (g != Racer.Gender.None && r.getGender() != g)
                continue;

            if (d != null && r.getDistanceId() != d.getId())
                continue;

            if (c != null && r.getCategoryId() != c.getId())
                continue;

            return true;
        }

        return false;
    }



    /**
     * Does the RaceTimer model have any finished racers of given gender?
     * @param d The distance to filter by, or null for any distance
     * @param c The category to filter by, or null for any category
     * @param g The gender to filter by, or Gender.None for any gender
     * @return True if there are one or more finished racers who match all of that criteria
     */
    public boolean hasFinishedGender(Distance d, Category c, Racer.Gender g) {
        for (Racer r : resultList) {
            if (g != Racer.Gender.None && r.getGender() != g)
                continue;

            if (d != null && r.getDistanceId() != d.getId())
                continue;

            if (c != null && r.getCategoryId() != c.getId())
                continue;

            if (r.completedOk())
                return true;
        }

        return false;
    }

    /**
     * Does the RaceTimer model have racers of given gender who have passed the given lap?
     * @param d The distance to filter by, or null for any distance
     * @param c The category to filter by, or null for any category
     * @param g The gender to filter by, or Gender.None for any gender
     * @param lap The lap number that racers must have passed
     * @return True if there are one or more racers who match all of that criteria
     */
    public boolean hasGenderAfterLap(Distance d, Category c, Racer.Gender g, int lap) {
        for (Racer r : race.getRacers()) {
            if (g != Racer.Gender.None && r.getGender() != g)
                continue;

            if (d != null && r.getDistanceId() != d.getId())
                continue;

            if (c != null && r.getCategoryId() != c.getId())
                continue;

            // A racer counts only once the current lap is past the given one.
            if (r.getCurrentLap() <= lap)   // note less-than-or-equals lap comparison
                continue;
            else
                return true;
        }

        return false;
    }


    private void sortLapResults() {
        for (ArrayList<LapResult> lap : lapResults)
            LapResult.sortByResultsOrder(lap, race);
    }




    // returns a LapResult for the time this racer passed the given lap.
    private LapResult saveLapTime(Racer r, Lap l) {
        return saveLapTime(r, l, false );
    }

    // returns a LapResult for the time this racer passed the given lap.
    // If update is true, an existing result of this racer for the lap is replaced.
    private LapResult saveLapTime(Racer r, Lap l, boolean update) {

        if (l == null || l.getNumber() == 0)
            return null;

        // Needs r.getDistance() to be non-null. An untimed lap keeps the previous race time, as
        // below.
        boolean countedLap = r.getDistance().isTimedLap(l.getNumber());

        LapResult result = new LapResult();

        synchronized(synchObject) {    // Any change to the lapResults collection should be made on the Race Synch Object

            // make sure at least (say) lap 2 exists before we add (some) results to (say) 3
            while (lapResults.size() < l.getNumber())
                lapResults.add(new ArrayList<LapResult>(race.getRacers().size() ));

            ArrayList<LapResult> lap = lapResults.get(l.getNumber() - 1);
            result.setNumber(l.getNumber());
            result.setRacer(r);
            result.setLapTime(l.getTime());


            if (countedLap) {

                if (l.getNumber() == 1) {
                    // If this is the first lap, the lap time and the race time are the same.
                    result.setTime(l.getTime());
                }
                else if (race.lapOrder() == false) {

                    // With downloaded split-time results, the race time is rebuilt by summing the
                    // racer's own timed lap times instead of reading the previous lap's result.
                    if (race.resultsDownloaded() == true &&
                        (race.getTimingMode() == Race.TimingMode.SplitTime || race.getOriginalTimingMode() == Race.TimingMode.SplitTime) ) {
                        // Loop through all timed laps and add lap times.
                        result.setTime(getSplitTimeAfterLap(r, l.getNumber()));
                    }
                    else
                    {
                        // When moveToFirstLap is set, the racer's current time becomes the lap
                        // time and no race time is set here. Otherwise the race time is the
                        // previous lap's stored race time plus this lap time, e.g. 600000 + 150000
                        // = 750000 ms. That needs the previous lap saved first, because
                        // getTimeAfterLap gives 0 for a racer with no result there.
                        if (moveToFirstLap) {
                            result.setLapTime( r.getCurrentTime() );
                        } else {
                            // otherwise, look for the result to add to.
                            result.setTime(l.getTime() + getTimeAfterLap(r, l.getNumber() - 1));
                        }
                    }
                }
                else {
                    // For lap-order races, we can only show the best time so far
                    Lap bestLap = r.bestLap(l.getNumber());
                    if (bestLap != null)
                        result.setTime(bestLap.getTime());
                    else
                        result.setTime(l.getTime());
                }
            }
            else { // not counted lap
                // this is a lap we won't count, so the race time is the same as the previous result
                if (l.getNumber() == 1)
                    result.setTime( 0 );
                else if (race.lapOrder() == false)
                    result.setTime(getTimeAfterLap(r, l.getNumber() - 1));
                else  {
                    // For lap-order races, we can only show the best time so far
                    Lap bestLap = r.bestLap(l.getNumber() - 1);
                    if (bestLap != null)
                        result.setTime(bestLap.getTime());
                    else
                        result.setTime(l.getTime());
                }
            }


            // With update, the racer keeps at most one result in this lap. Without it, a second
            // call for the same racer and lap adds a second entry.
            if (update)
                replaceLapResult(lap, r, result);
            else
                lap.add(result);

            // Sorting is skipped while moveToFirstLap or noLapResultSort is set. sortLapResults
            // re-sorts every lap afterwards.
            if (!moveToFirstLap && !noLapResultSort)
                LapResult.sortByResultsOrder(lap, race);
            return result;
        }
    }

    // Assume we already have a lap result -- update it with the new lap time.
    private void updateLapTime(Racer r, Lap l, boolean one, boolean isPlacePassing) {

        if (l == null)
            return ;

        if (lapResults.size() < l.getNumber())
            return;      // The original lap is missing. Don't do anything.

        long delta = 0;   // change of the edited lap time, carried into the race time of later laps

        // Walks from the edited lap through every later stored lap, with i as a 1-based lap
        // number. The delta found on the first pass is carried into the race time of each later
        // lap. For example, lap 2 changed from 150000 to 145000 ms gives a delta of -5000, applied
        // to laps 2, 3 and onward.
        for (int i = l.getNumber(); i <= lapResults.size(); i++) {

            if (i > r.getDistance().getLapCount())
                break;            // we don't need to update laps after the finish

            synchronized (synchObject ) {

                ArrayList<LapResult> lap = lapResults.get(i - 1); // first loop is the number we're updating


                for (LapResult result : lap) {
                    if (result.getRacer() == r) {

                        // Delta is set only on the edited lap itself. If the racer has no result
                        // there, delta stays 0 and later laps keep their race times.
                        if (i == l.getNumber()) {
                            delta = l.getTime() - result.getLapTime();
                            result.setLapTime(l.getTime());
                        }

                        if (race.lapOrder() == false) {
                            // A place-passing edit changes only the lap time and leaves race times
                            // as they are.
                            if (!isPlacePassing) {
                                result.setTime(result.getTime() + delta);
                            }
                        }
                        else  {
                            // For lap-order races, we can only show the best time so far
                            Lap bestLap = r.bestLap(l.getNumber());
                            if (bestLap != null)
                                result.setTime(bestLap.getTime());
                            else
                                result.setTime(l.getTime());
                        }

                        LapResult.sortByResultsOrder(lap, race);
                        break;
                    }

                }
            }

            // With one set, only the edited lap is touched and later race times are not shifted.
            if (one)  // Only update the time for this lap, do not update the race time for all laps after.
                break;
        }

    }



    // Move a racer's lap result from one lap list to another.
    private void moveLapResult(Racer r, int from, int to) {

        synchronized(synchObject) {    // Any change to the lapResults collection should be made on the Race Synch Object

            // from and to are 1-based and both laps must already exist. Only the destination list
            // is re-sorted, since removing an entry keeps the source in order.
            if (from > lapResults.size() || to > lapResults.size()  )
                return;

            ArrayList<LapResult> fromlap = lapResults.get(from-1);
            int i;

            for (i=0;i<fromlap.size();i++) {
                LapResult result = fromlap.get(i);
                if (result.getRacer() == r) {
                    ArrayList<LapResult> tolap = lapResults.get(to-1);

                    // remove the same racer from the destination array
                    for (int j=0;j<tolap.size();j++) {
                        if (tolap.get(j).getRacer()== r) {
                            tolap.remove(j);
                            break;
                        }
                    }

                    fromlap.remove(i);
                    tolap.add(result);
                    LapResult.sortByResultsOrder(tolap, race);
                    return;
                }
            }
        }
    }

    // Replace the racer's result in the lap list, or add it if the racer has none yet.
    // Returns true if an existing result was replaced.
    private boolean replaceLapResult(ArrayList<LapResult> lap, Racer r, LapResult result) {
        // Matches by racer identity. The caller holds synchObject.
        int i;
        for (i=0;i<lap.size();i++) {
            if (lap.get(i).getRacer() == r) {
                lap.set(i, result  );
                return true;
            }
        }

        // wasn't in the list, so add it.
        lap.add(result);

        return false;
    }

    private void removeLapResult(Racer racer, Lap lap) {
        removeLapResult(racer, lap.getNumber());
    }

    private void removeLapResult(Racer racer, int number) {
        // Compares racer ids and removes only one entry, searching from the end.
        if (lapResults.size() < number)
            return;

        synchronized(synchObject) {
            ArrayList<LapResult> list = lapResults.get(number - 1);
            for (int i = list.size()-1; i >= 0; i--) {
                if (list.get(i).getRacer().getId() == racer.getId() ) {
                    list.remove(i);
                    return;
                }
            }
        }
    }

    // Remove the racer's results from all laps.
    private void removeLapResults(Racer racer) {
        int i = 0;
        int j = 0;

        while ( i < lapResults.size())
        {
            // The lock is taken per lap, so other threads can change lapResults between laps. Only
            // the first match in each lap is removed.
            synchronized(synchObject) {
                ArrayList<LapResult> list = lapResults.get(i);
                for (j = 0; j < list.size(); j++) {
                    if (list.get(j).getRacer().getId() == racer.getId() ) {
                        list.remove(j);
                        break;
                    }
                }

                i++;
            }
        }
    }





    // Find the given racer in the lapResults, and get the time they finished the given lap
    private long getTimeAfterLap(Racer r, int number) {

        if (number == 0)
            return 0; // there is no lap before the first one

        synchronized(synchObject) {
            // number must not exceed lapResults.size(). A racer with no result in that lap gives
            // 0.
            ArrayList<LapResult> lap = lapResults.get(number - 1);

            for (LapResult result : lap) {

                if (result.getRacer().getId() == r.getId()) {
                    return result.getTime();
                }

            }
        }

        return 0;

    }

    // Sum the racer's timed lap times up to the given lap, stopping at the first lap with no time.
    private long getSplitTimeAfterLap(Racer r, int number) {
        long totalTime = 0;

        // Walks backwards from the given lap towards lap 1 and sums only timed laps. It stops at
        // the first zero-time lap it meets. For example, laps 1 to 3 timed 100, 0 and 120 give 120
        // for lap 3. With no distance, every stored lap counts.
        while (number >= 1)
        {
            Lap l = r.getLap(number);
            if (l != null && ( r.getDistance() == null || r.getDistance().isTimedLap(l) ) )
            {
                if (l.getTime() == 0)
                    return totalTime;

                totalTime += l.getTime();
            }

            number -- ;
        }

        return totalTime;
    }



    /**
     * Get the leading time in milliseconds for given distance/category/gender after the given lap
     */
    public long getLeadingTime(long distance, long category, Racer.Gender gender, int lap) {
        LapResult result = getLeadingResult(distance, category, gender, lap, 1);
        if (result != null)
            return result.getTime();
        else
            return 0;
    }

    /***
     * Loop through lap times to find a racer with a certain position in the race at the end of a certain lap.
     */
    public LapResult getLeadingResult(long distance, long category, Racer.Gender gender, int lap, int position) {

        if (lap > lapResults.size())
            return null;  // no results for this lap were passed.


        int matchCount = 0;

        synchronized(synchObject) {

            ArrayList<LapResult> list = lapResults.get(lap - 1);

            // Collapses a relay team to one entry so teams, not legs, are counted.
            if (race.mixedRelayRace())
                list = LapResult.dropDuplicateTeamMembers(list);

            // If we're not filtering out the leaders by some criteria, just return the nth lap result
            if (race.multiDistance() == false && (category == 0 || race.multiCategory() == false || race.categoryResults() == false) && (gender == Racer.Gender.None || race.genderResults() == false)) {
                if (list.size() >= position)
                    return list.get(position - 1);
                else
                    return null;
            }

            // otherwise, we find the nth lap result that matches the criteria.
            for (LapResult res : list) {
                Racer r = res.getRacer();

                // In the filtered path the distance must match exactly; 0 is not treated as any
                // distance here.
                if (r.getDistanceId() != distance)
                    continue;

                if (category != 0 && race.categoryResults() == true && r.getCategoryId() != category)
                    continue;

                if (gender != Racer.Gender.None && race.genderResults() == true && r.getGender() != gender)
                    continue;

                matchCount++;
                if (matchCount == position)
                    return res;
            }
        }
        return null;
    }


    /**
     * Build an ArrayList of the lap results for the given lap that match the given distance, category and gender.
     */
    public ArrayList<LapResult> getLapResults(long distance, long category, Racer.Gender gender, int lap, boolean includeDns) {
        ArrayList<LapResult> list = new ArrayList<>();

        if (lap == 0)
            return list;

        if (lapResults.size() < lap )
            return list;  // no results for this lap were passed.

        synchronized(synchObject) {
            ArrayList<LapResult> results = lapResults.get(lap - 1);
            for (LapResult res : results) {
                Racer r = res.getRacer();

                if (includeDns == false && r.DNS())
                    continue;

                if (distance != 0 && distance != r.getDistanceId())
                    continue;
                // The category filter applies only when the race has category results, while
                // gender always filters. Distance or category 0 means any. A new list is returned,
                // holding the same LapResult objects.
                if (category != 0 && race.categoryResults() == true && category != r.getCategoryId())
                    continue;
                if (gender != Racer.Gender.None && gender != r.getGender())
                    continue;

                list.add(res);
            }
        }
        return list;
    }





    /**
     * Returns a list of racers that satisfy the given conditions.
     */
     public ArrayList<Racer> getFilteredResults(long distance, long category, Racer.Gender gender, boolean includeDns) {
         ArrayList<Racer> list = new ArrayList<>();

         synchronized (racerListSynchObject) {
             for (Racer r : resultList) {
                 if (includeDns == false && r.DNS())
                     continue;
                 if (distance != 0 && distance != r.getDistanceId())
                     continue;
                 // Here the category always filters, unlike getLapResults.
                 if (category != 0 && category != r.getCategoryId())
                     continue;
                 if (gender != Racer.Gender.None && gender != r.getGender())
                     continue;

                 list.add(r);
             }
         }

         return list;
     }


    /**
     * Returns the racers without DNF, DNS or DSQ that satisfy the given conditions.
     * @param gender Use Gender.None for all genders
     */
    public ArrayList<Racer> getFilteredResults(long distance, long category, Racer.Gender gender) {
        ArrayList<Racer> list = new ArrayList<>();

        synchronized (racerListSynchObject) {
            for (Racer r : resultList) {
                if (r.isDnfDnsDsq() == false)
                    if (distance == 0 || distance == r.getDistanceId())
                        if (category == 0 || category == r.getCategoryId())
                            if (gender == Racer.Gender.None || gender == r.getGender())
                                list.add(r);
            }
        }
        return list;
    }


    public ArrayList<Racer> topNFinishers(long distId, int n) {
        Distance dist = race.getDistance(distId);
        if (dist != null) {
            return dist.topNFinishers(n);
        }

        return new ArrayList<>();
    }



    public int getRacerPositionInOrderedList(Racer racer, ArrayList<Racer> list) {
        int place;

        // Failed racers and racers without a positive race time get -1.
        if (racer.failed() || racer.getRaceTime() <= 0)
            return -1;

        place = list.indexOf(racer);
        if (place == -1) {
            return -1;
        }

        if (place > 0)
        {
            // handle time ties -- racers with same time get same place
            while (place > 0 && list.get(place-1).getRaceTime() == racer.getRaceTime() )
                place--;
        }

        return place + 1; // the first racer in  list has position 1, not position 0
    }




    public boolean anyLapTimesRecorded() {
        if (lapResults.size() > 0 && lapResults.get(0).size() > 0)
            return true;

        return false;
    }


    public boolean allFinished() {

        if (startList.size() == 0)
            return true;
        else
            return false;
    }

    public boolean allRacersFinished() {

        // An empty start list counts as finished. Otherwise it is true only when no racer left on
        // the start list has started.
        if (allFinished())
            return true;

        boolean allRacersPassedFinishLine = true;

        for (Racer racer : startList) {
          if (racer.started())
          {
              allRacersPassedFinishLine = false;
              break;
          }
        }

        return allRacersPassedFinishLine;
    }

    public boolean anyRacerFinished() {

        boolean anyRacersFinished = false;

        for (Racer racer : resultList) {
            if (racer.completedOk())
            {
                anyRacersFinished = true;
                break;
            }
        }

        return anyRacersFinished;
    }


    public boolean anyRacersWithNoLapTimes() {
        boolean anyRacersWithNoLapTimes = false;

        if (allFinished())
            return false;

        for (Racer racer : startList) {
            // A racer still on their first lap has no lap times yet.
            if (racer.getCurrentLap() == racer.firstLap())
            {
                anyRacersWithNoLapTimes = true;
                break;
            }
        }

        return anyRacersWithNoLapTimes;
    }



    // Queue an event to look up the racer's position; the answer is later fetched with getRacerPosition(identifier).
    public int asyncGetRacerPosition(String identifier, Racer racer, int place) {
        // The event type 2000 is returned so the caller can tell which event to wait for. The
        // identifier is the key used later with getRacerPosition.
        RaceEvent event = new RaceEvent(2000);
        event.setRacer(racer);
        event.setContext( place );
        event.setKey(identifier);
        addEvent(event);
        return event.getEventType();
    }

    public LapResult getRacerPosition(String identifier) {
        // Each answer can be read only once, and it is null until the queued event has stored it.
        LapResult result = (LapResult) responseCache.get(identifier);
        responseCache.remove(identifier);
        return result;
    }

    public LapResult getRacerPosition(Racer r, int lap) {

        if (lapResults.size() < lap )
            return null;  // no results for this lap were passed.

        LapResult result = null;

        synchronized(synchObject) {

            ArrayList<LapResult> list = lapResults.get(lap - 1);

            // For mixed relay races, drop duplicate team members and find the result of this racer's team.
            Team currentTeam = null;

            if (race.mixedRelayRace())
            {
                list = LapResult.dropDuplicateTeamMembers(list);
                currentTeam = r.getTeam();
            }


            // Searches from the end of the lap list, so the last matching entry wins if there are
            // several.
            for (int i=list.size()-1;i>=0;i--) {
                LapResult res = list.get(i);

                // In mixed relay races the match is by team, so any leg of the racer's team
                // counts. Otherwise the match is by racer id.
                if (currentTeam != null)  {
                    if (race.mixedRelayRace()) {
                        Team team = res.getRacer().getTeam();
                        if (team != null && team.getId() == currentTeam.getId()) {
                            result = res;
                            // indexOfLapResult locks synchObject again. Java monitors are
                            // reentrant, so this does not block. A result not found in its lap
                            // gets rank 0 (-1 + 1).
                            result.setRank(indexOfLapResult(res) + 1);
                            break;
                        }
                    }
                }
                else if (res.getRacer().getId() == r.getId())
                {
                    result = res;
                    result.setRank(indexOfLapResult(res) + 1);
                    break;
                }
            }
        }

        if (result != null) {
            // The gap to the leader is worked out after the lock is released. getLeadingResult
            // takes the lock again on its own.
            LapResult leadingResult = getLeadingResult(r.getDistanceId(), r.getCategoryId(), r.getGender(), lap, 1);
            if (leadingResult != null)
                result.setDiffToLeader(result.getTime() - leadingResult.getTime());
            else
                result.setDiffToLeader(0);
        }

        return result;
    }

    // Position of the result among the results of its lap that share its distance
    // (and category and gender, when results are split by them). Returns -1 if not found.
    private int indexOfLapResult(LapResult r) {

        int count = 0;
        int number = r.getNumber();

        if (number <= 0 || number > lapResults.size())
            return -1;

        synchronized(synchObject) {
            ArrayList<LapResult> list = lapResults.get(number - 1);



            if (race.mixedRelayRace())
                list = LapResult.dropDuplicateTeamMembers(list);

            long distance = r.getRacer().getDistanceId();
            long category = r.getRacer().getCategoryId();
            Racer.Gender gender = r.getRacer().getGender();

            boolean anyCategory = race.multiCategory() == false || race.categoryResults() == false;
            // A racer with Gender.None is ranked against all genders.
            boolean anyGender = race.genderResults() == false || r.getRacer().getGender() == Racer.Gender.None;

            for (LapResult result : list) {



                // Matched by identity, not by racer. Only earlier results sharing the distance
                // count, plus category and gender where results are split by them. The returned
                // value is 0-based.
                if (result == r)
                    return count;

                if (result.getRacer().getDistanceId() != distance)
                    continue;

                if (anyCategory == false && result.getRacer().getCategoryId() != category)
                    continue;

                if (anyGender == false && result.getRacer().getGender() != gender)
                    continue;

                count++;
            }
        }

        return -1;
    }

    public ArrayList<Wave> getRestartableWaves() {
        ArrayList<Wave> list = new ArrayList<>();

        for (Wave w : race.getWaves())
            if (w.canRestart() == true)
                list.add(w);

        return list;
    }

    public ArrayList<Wave> getActiveWaves() {
        ArrayList<Wave> list = new ArrayList<>();

        for (Wave w : race.getWaves())
            if (w.started() == true && w.anyUnfinishedRacers())
                list.add(w);

        return list;
    }

    public ArrayList<Wave> getFinishedWaves() {
        ArrayList<Wave> list = new ArrayList<>();

        for (Wave w : race.getWaves())
            if (w.started() == true && w.anyUnfinishedRacers() == false)
                list.add(w);

        return list;
    }


    /**
     * Returns the started, not yet completed distances that have racers.
     * @param unstartedNoLastLap if true, only distances without a last lap
     * @param unstartedTypedLastLap if true, only time-limited distances
     * @return the matching distances
     */
    public ArrayList<Distance> getUnfinishedDistances(boolean unstartedNoLastLap, boolean unstartedTypedLastLap) {
        ArrayList<Distance> list = new ArrayList<>();

        for (Distance d : race.raceDistances()) {
            if (d.isCompleted() == false && d._getRacers().size() > 0 && d.started())
                if (unstartedTypedLastLap == false || d.isTimeLimited())
                    if (unstartedNoLastLap == false || d.getLastLap() == 0)
                        list.add(d);
        }

        return list;
    }

    /**
     * Returns the not yet completed distances where the leader has completed at least 1 lap.
     * @param unstartedNoLastLap if true, only distances without a last lap
     * @param unstartedTypedLastLap if true, only time-limited distances
     * @return the matching distances
     */
    public ArrayList<Distance> getUnfinishedLappedDistances(boolean unstartedNoLastLap, boolean unstartedTypedLastLap) {
        ArrayList<Distance> list = new ArrayList<>();

        for (Distance d : race.raceDistances()) {
            // The leader has completed at least one lap of this distance.
            if (d.isCompleted() == false && getLeaderLap(d, null, Racer.Gender.None) >= 1)
                if (unstartedTypedLastLap==false || d.isTimeLimited())
                    if (unstartedNoLastLap==false || d.getLastLap() == 0)
                        list.add(d);
        }

        return list;
    }


    public ArrayList<Distance> getFinishedDistances() {
        ArrayList<Distance> list = new ArrayList<>();

        for (Distance d : race.raceDistances()) {
            if (d.isCompleted() == true)
                list.add(d);
        }

        return list;
    }






    /**
     * Start the live update thread, if it isn't running and the race has started.
     */
    public void startLiveUpdates() {

        liveAbort = null;

        // liveAbort is cleared even when no thread is started. Only one updater runs, and none
        // runs before the race starts.
        if (liveUpdater != null || race.isStarted() == false)
            return;


        liveUpdater = new LiveUpdater();
        liveThread = new Thread(liveUpdater);
        liveThread.setName("liveThread");
        // Daemon, so the thread does not keep the process alive.
        liveThread.setDaemon(true);
        liveThread.start();

        if (race.isSplitTime()) {
            startStatusUpdates();
        }

    }




    /**
     * Start a new live update thread that stops after a single update.
     */
    private void sendFinalUpdate()
    {
        liveUpdater = new LiveUpdater();
        liveThread = new Thread( liveUpdater);
        liveThread.setName("liveThread");
        liveThread.setDaemon(true);
        // Set before start(), so the new thread sees it from the beginning.
        liveUpdater.setStopAfterUpdate(true);
        liveThread.start();
    }


    /**
     * Stop the current live update thread.
     */
    public void stopLiveUpdates() {

        if (liveUpdater != null) {
            liveUpdater.stopLiveUpdates();
            // Cleared so startLiveUpdates can create a new updater.
            liveUpdater = null;
        }

    }

    public void incrementLiveVersion() {
        liveVersion.incrementAndGet();
    }

    /***
     * Ask the live updater for an immediate update.
     */
    public void updateNow(boolean forcePlacePass)
    {
        Log.d("NOW", "Update now!");
        // The version is bumped even when no updater is running.
        incrementLiveVersion();

        if (liveUpdater != null)
            liveUpdater.updateNow(forcePlacePass);
    }


    public void raceUpdated(boolean updateNow, boolean forcePlacePass) {
        // Without a running updater this does nothing, and the live version is not bumped.
        if (liveUpdater == null )
            return;

        liveUpdater.setRaceUpdate(true);
        if (updateNow)
            updateNow(forcePlacePass);
    }

    public void eraseLiveData() {
        if ( liveUpdater != null)
        {
            liveUpdater.setEraseLiveResults(true);
            liveUpdater.updateNow(false);
        }
    }


}
