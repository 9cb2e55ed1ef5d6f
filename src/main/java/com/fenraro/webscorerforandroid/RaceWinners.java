/*
 * Shows a race's top finishers in sections: overall, per distance, per gender and per category,
 * each one only if it has finishers. initResultSets picks the race timer and builds ResultSet
 * descriptors. buildRows flattens them into rows: a title String, an Integer header marker, up to
 * topN Racers and an empty String separator. ResultAdapter draws rows by their type. Tapping a
 * racer recomputes places within that racer's section and opens its details, using the section's
 * filters looked up in sectionMap by title. The setup runs from onStart, and runs again whenever
 * the adjust toggle or the top-N picker changes the settings.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

public class RaceWinners extends BaseActivity implements NumberPickerDialog.NumberPickerDialogListener {

    @SuppressWarnings("FieldCanBeLocal")
    private ResultAdapter listAdapter;
    private ArrayList<ResultSet> resultSets;
    /**
     * Top finishers per distance id, as returned by topNFinishers with race.getExcludeTopN();
     * buildRows removes them from category sections when race.excludeTop() is set.
     */
    private LongSparseArray<ArrayList<Racer>> distanceWinners;
    /**
     * Maps each section title to its ResultSet so a tapped row can recover its filters; a repeated
     * title replaces the earlier entry.
     */
    private Hashtable<String, ResultSet> sectionMap;
    /**
     * Mixed list of String titles, Integer header markers, Racer rows and empty String separators,
     * in display order.
     */
    private ArrayList<Object> rows;
    private Race race;
    private ListView listView;
    /**
     * Set from the "Archive" intent extra; any value above 0 makes initResultSets use the current
     * race's own timer.
     */
    private int archived = 0;
    /**
     * Number of finishers shown per section; the picker limits it to 1..10.
     */
    private int topN = 3;
    private RaceTimer raceTimer;

    /**
     * Toolbar button id returned by addToolbarButton, needed later to swap its image.
     */
    private int adjustButton;

    /**
     * Definition of the activity's functions
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race_winners);

        Intent intent = getIntent();
        archived = intent.getIntExtra("Archive", 0);
        String leftButtonOverrideText = intent.getStringExtra("LeftButton");

        // With no current race there is nothing to show, so the activity stops before any view
        // setup.
        race = theApp.getCurrentRace(true);
        if(race == null){
            stopActivity(true);
            return;
        }

        Resources res = getResources();
        navBar.setTitle(res.getString(R.string.top_x));
        if (TextUtils.isEmpty(leftButtonOverrideText)) {
            navBar.setLeftButtonText(res.getString(R.string.results_info));
        } else {
            // keeps button text the same when using archived races
            navBar.setLeftButtonText(leftButtonOverrideText);
        }
        navBar.hideRightButton(true, navBar.getLeftButtonText());
        // Leaving through the left button turns adjusted times off on the race.
        setLeftButtonOnClickListener(view -> {
            race.setAdjustTimes(false);
            return true;
        });

        addToolbarHelp();
        addToolbarPrint();
        addToolbarTopN();
        // The adjusted/finish time toggle is offered only when the race supports adjusted times.
        if (race.adjustableTimes()) {
            addToolbarAdjust();
        }

        TextView name = findViewById(R.id.racename);
        name.setText(race.getRaceName());

        TextView time = findViewById(R.id.racetime);
        time.setText(race.formatFirstRacerStartTime(this));

        listView = findViewById(R.id.results);
        listView.setOnItemClickListener((adapterView, view, position, l) -> showRacerInfo(position));

        listAdapter = new ResultAdapter();
        listView.setAdapter(listAdapter);

        setStatusText(res.getString(R.string.top_xfinishers));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The race is fetched again on every start. Rows are built only the first time; later
        // rebuilds come from the toolbar and the picker.
        race = theApp.getCurrentRace();

        if (resultSets == null || rows == null) {
            initResultSets();
            buildRows(resultSets, distanceWinners);
        }
    }

    private void addToolbarPrint() {

        addToolbarButton("shareprint", getString(R.string.share_print), view -> {
            HtmlBuilder builder = new HtmlBuilder();
            // Prints exactly the rows currently on screen, cut to the current topN.
            String html = builder.resultsToHtml(race, rows, topN);
            new HtmlPrint(this).doWebViewPrint(html);
        });
    }

    private void addToolbarAdjust() {

        // The image is set to the mode the next tap will select. While adjusting is on, the icon
        // reads "adjusted" and the tap turns adjusting off.
        adjustButton = addToolbarButton("adjtime", getString(R.string.adjusted_time), view -> {

            if (race.isAdjustTimes()) {
                toolBar.setButtonImage(adjustButton, "adjtime", getString(R.string.adjusted_time));
            } else {
                toolBar.setButtonImage(adjustButton, "finishtime", getString(R.string.finish_time));
            }
            // The flag is flipped before recalculating, so the rebuilt rows and the places use the
            // new time mode.
            race.setAdjustTimes(!race.isAdjustTimes());

            // Recalculate
            initResultSets();
            buildRows(resultSets, distanceWinners);
            listAdapter.dataSetChanged();
        });
    }

    private void addToolbarTopN() {

        addToolbarButton("viewtop3", getString(R.string.View_top_X), view -> {
            // The picker starts at the current topN with range 1..10; the chosen value arrives in
            // onDialogPositiveClick.
            NumberPickerDialog dialog = NumberPickerDialog.newInstance(getResources().getString(R.string.select_topn), topN, 1, 10);
            dialog.setRequestCode(1);
            dialog.setListener(RaceWinners.this);
            showDialog(dialog, "numberpicker");
        });
    }

    private void initResultSets() {

        Resources res = getResources();
        // The title and status are formatted with topN, so they must be refreshed on every
        // rebuild.
        navBar.setTitle(String.format(res.getString(R.string.top_x), topN));
        setStatusText(String.format(res.getString(R.string.top_xfinishers), topN));

        raceTimer = theApp.getRaceTimer();
        // Archived or finished races use the timer stored for the current race. Otherwise the
        // shared timer is used, and one is created and started at time 0 if none exists.
        if (archived > 0 || race.completed()) {
            // Get the archived or finished race timer
            raceTimer = theApp.getRaceTimerForCurrentRace();
        } else {
            // if a timer has not been created it needs to be
            if (raceTimer == null && !race.isCompleted()) {
                raceTimer = new RaceTimer(race, null);
                theApp.setRaceTimer(raceTimer);
                raceTimer.startRace(0L);
            }
        }

        resultSets = new ArrayList<>();
        distanceWinners = new LongSparseArray<>();

        String overall = res.getString(R.string.overall);
        String[] genderStrings = race.raceGenders();
        // A single None pass means sections are not split by gender unless the race asks for
        // gender results.
        Racer.Gender[] genderToProcess = new Racer.Gender[]{Racer.Gender.None};
        // treat as overall if not gender
        if (race.genderResults()) {
            genderToProcess = Racer.GENDERS;
        }

        // Without a timer, resultSets stays empty and buildRows produces no rows.
        if (raceTimer != null) {
            // add All Finishers result set if multiple distances
            if (race.multiDistance() && race.allRacersResults() && race.raceDistances().size() > 1) {
                ResultSet allFinishersSet = new ResultSet(overall, ResultSet.ResultSetType.All);
                resultSets.add(allFinishersSet);
            }
            // Calculate top finishers for each distance/category/gender
            for (Distance distance : raceTimer.getDistances()) {
                if (race.overallResults()) {
                    ResultSet distSet = new ResultSet(overall, ResultSet.ResultSetType.All);
                    distSet.distance = distance;
                    resultSets.add(distSet);
                }
                // Save the top finishers in a table to exclude from the category results
                distanceWinners.put(distance.getId(), raceTimer.topNFinishers(distance.getId(), race.getExcludeTopN()));

                if (race.categoryResults() || race.genderResults()) {
                    // build category results table
                    ArrayList<Category> categories = race.categoryResults() ? raceTimer.getCategories(distance) : new ArrayList<>();

                    for (Racer.Gender gender : genderToProcess) {
                        // add this genders results only if we have a list and not overall
                        if (gender != Racer.Gender.None) {
                            if (raceTimer.hasFinishedGender(distance, null, gender)) {
                                // Gender integers for real genders start at 1, so a gender whose
                                // toInteger() is 2 takes genderStrings[1].
                                ResultSet genderSet = new ResultSet(genderStrings[gender.toInteger() - 1], ResultSet.ResultSetType.Gender);
                                genderSet.distance = distance;
                                genderSet.category = null;
                                genderSet.gender = gender;
                                resultSets.add(genderSet);
                            } else {
                                // no finishers not a winner
                                continue;
                            }
                        }
                        for (Category category : categories) {
                            // add the category if there are finishers
                            if (raceTimer.hasFinishedGender(distance, category, gender)) {
                                ResultSet set = new ResultSet(category.getName(),
                                        ResultSet.ResultSetType.Category);
                                set.distance = distance;
                                set.category = category;
                                set.gender = gender;
                                resultSets.add(set);
                            }
                        }
                    }
                }
            }
        }
    }

    void buildRows(ArrayList<ResultSet> resultSets, LongSparseArray<ArrayList<Racer>> distanceWinners) {
        boolean genderResults = race.genderResults();
        rows = new ArrayList<>();
        sectionMap = new Hashtable<>();

        for (ResultSet set : resultSets) {
            // collect all results
            ArrayList<Racer> results = raceTimer.getFilteredResults(set.distance != null ? set.distance.getId() : 0L, set.category != null ? set.category.getId() : 0L, set.gender != null ? set.gender : Racer.Gender.None, false);
            if (race.mixedRelayRace()) {
                // remove duplicate members from relay teams in the results
                results = Team.dropDuplicateMembers(results);
            }

            // remove top category finishers to exclude
            if (race.excludeTop() && set.distance != null && set.category != null) {
                ArrayList<Racer> topFinishers = distanceWinners.get(set.distance.getId());
                if (topFinishers != null) {
                    results.removeAll(topFinishers);
                }
            }

            // add data
            if (results.size() > 0) {
                String title;
                if (set.distance == null) {
                    title = getString(R.string.overall_allracers);
                } else {
                    // Title example: multi-distance race, distance "10K", gender results on,
                    // Category "M40" becomes "10K Male - M40". In a single-distance race it
                    // becomes "Male - M40", and an All set becomes "10K - Overall" or just
                    // "Overall".
                    title = race.multiDistance() ? set.distance.getName() : "";
                    if (set.type == ResultSet.ResultSetType.All) {
                        title += String.format("%sOverall", race.multiDistance() ? " - " : "");
                    } else if (set.type == ResultSet.ResultSetType.Gender) {
                        String subtitle = race.genderIdToString(set.gender);
                        if (race.categoryResults() && race.multiCategory()) {
                            subtitle += " - Overall";
                        }
                        title += String.format("%s%s", race.multiDistance() ? (race.categoryResults() && race.multiCategory() ? " " : " - ") : "", subtitle);
                    } else if (set.type == ResultSet.ResultSetType.Category) {
                        if (genderResults) {
                            title += String.format("%s%s - %s", race.multiDistance() ? " " : "", race.genderIdToString(set.gender), set.category.getName());
                        } else {
                            title += String.format("%s%s", race.multiDistance() ? " - " : "", set.category.getName());
                        }
                    }
                }
                rows.add(title);
                // The title is both the visible row and the key that showRacerInfo uses to find
                // this set again.
                sectionMap.put(title, set);
                Log.d("WIN", String.format("%s (%s)", title, set.type.toString()));
                // The Integer marks the column header row, and getSectionRacers stops at it when
                // walking back.
                rows.add(1);
                // Results are sorted by time before slicing, so the first topN entries are the
                // leaders, or the trailers if the race reverses results.
                Collections.sort(results, new RacerTimeComparator());
                if (race.reverseResults()) {
                    race.reverseOrderResultList(results);
                }

                // Only the first topN entries are checked. Any that did not complete OK are
                // skipped, not replaced, so a section can show fewer than topN racers.
                for (int n = 0; n < Math.min(topN, results.size()); n++) {
                    if (results.get(n).completedOk()) {
                        rows.add(results.get(n));
                    }
                }
                // The empty String ends the section; getSectionHeader ignores it when looking for
                // a title.
                rows.add("");
            }
        }
    }

    private void showRacerInfo(int position) {
        Object row = rows.get(position);

        if (row instanceof Racer) {
            // Places are recomputed for the tapped racer's whole section before its details open.
            ArrayList<Racer> sectionRacers = recalcPlace(position, rows);
            Racer racer = (Racer)row;

            HashMap<String, Object> args = new HashMap<>();
            args.put("AddRacer", false);
            args.put("ListType", 2);
            args.put("Position", 0);
            args.put("RacerId", racer.getId());
            args.put("ViewOnly", true);
            // Add the leader's lap
            if (sectionRacers.size() > 0) {
                // The first racer of the section is the leader whose lap is passed on.
                args.put("leaderlap", sectionRacers.get(0).getCurrentLap());
            }
            String title = getSectionHeader(position, rows);
            Log.d("WIN", String.format("Section title:%s", title));
            // Add parameters for adjusted places
            if (title != null) {
                // The filters of the tapped section are recovered by title and passed as DID, CID
                // and Gender for adjusted places.
                ResultSet footerSet = sectionMap.get(title);
                if (footerSet != null) {
                    if (footerSet.distance != null) {
                        args.put("DID", footerSet.distance.getId());
                    }
                    if (footerSet.category != null) {
                        args.put("CID", footerSet.category.getId());
                    }
                    args.put("Gender", (footerSet.gender != null ? footerSet.gender : Racer.Gender.None).toInteger());
                }
            }

            // Set currentList to the selected result
            ArrayList<Racer> racers = new ArrayList<>();
            racers.add(racer);
            // The detail view gets a one-racer list, which is why Position is 0.
            theApp.setCurrentList(racers);

            startActivity(RacerInfo.class, position, args, false);
        }
    }

    private String getSectionHeader(int position, ArrayList<Object> rows) {

        String sectionHeader = null;

        // Walks upward past racers and the Integer header to the nearest non-empty title. It
        // returns null if none is found.
        for (int i = position; i >= 0; i--) {
            if (rows.get(i) instanceof String) {
                String title = (String) rows.get(i);
                if (title.length() > 0) {
                    sectionHeader = (String) rows.get(i);
                    break;
                }
            }
        }
        return sectionHeader;
    }

    private static ArrayList<Racer> getSectionRacers(int position, ArrayList<Object> rows) {
        ArrayList<Racer> sectionRacers = new ArrayList<>();

        // Example: rows [title, 1, A, B, ""] with position 3 walks back to index 1, the header,
        // and then collects A and B until "" stops it.
        Object row = rows.get(position);
        // Walk back to the row before the first racer of the section
        while (position > 1 && row instanceof Racer) {
            row = rows.get(--position);
        }
        for (int i = position + 1; i < rows.size(); i++) {
            row = rows.get(i);
            if (row instanceof Racer) {
                sectionRacers.add((Racer)row);
            } else {
                break;
            }
        }
        return sectionRacers;
    }

    public static ArrayList<Racer> recalcPlace(int position, ArrayList<Object> rows) {
        ArrayList<Racer> sectionRacers = getSectionRacers(position, rows);

        updatePlace(sectionRacers);
        return sectionRacers;
    }

    private static void updatePlace(ArrayList<Racer> results) {

        // Adjust places - assuming the results are sorted
        int position = 0;
        Racer prior = null;
        for (Racer racer : results) {
            position++;
            // Places follow list order and depend on the section being sorted. Times that tie
            // within the race's accuracy share the earlier place, so A, B tied and then C give 1,
            // 1, 3.
            racer.setPlace(getPlace(position, racer, prior));
            prior = racer;
        }
    }

    private static int getPlace(int place, Racer racer, Racer prior){
        // The first racer always gets place 1, and a tie is considered only when both racers have
        // a place.
        if (place != 1 && racer.hasPlace() && prior.hasPlace()) {
            Race race = racer.getRace();
            if(RaceUtils.isTie(
                    racer.getOrderTime(race.isAdjustTimes())
                    , prior.getOrderTime(race.isAdjustTimes())
                    ,race.getAccuracy())) {
                place = prior.getPlace();
            }
        }
        return place;
    }


    public static int lapsBehind(Racer racer, ArrayList<Racer> results) {
        // fast return if nobody is in results
        if(results.size() == 0)
            return 0 ;
        Distance distance = racer.getDistance();
        // The section's first racer is taken as the leader.
        int leaderLap = results.get(0).getCurrentLap();
        int lapsBehind;

        if (racer.getRace().excludedLaps() && distance.hasExcludedLaps()) {
            // With excluded laps, both lap counts are halved with integer division: leader lap 7
            // and racer lap 4 give 3 - 2 = 1.
            lapsBehind = (leaderLap / 2) - (racer.getCurrentLap() / 2);
        } else {
            int distanceLaps = leaderLap - racer.getCurrentLap();
            if (distanceLaps < 0) {
                // A racer ahead of the listed leader would give a negative gap, so the racer's
                // last finished lap is used instead: leader 5, last finished 3 gives 1.
                distanceLaps = leaderLap - 1 - racer.getLastFinishedLap();
            }
            lapsBehind = distanceLaps;
        }
        return lapsBehind;
    }


    public static String formatTime(Racer racer, ArrayList<Racer> results) {

        Race race = racer.getRace();
        long time = racer.getOrderTime(race.isAdjustTimes(), race.isShowGunTime());
        boolean showTime = true;
        // normal race time
        if (racer.failed() && (!race.lapOrder() || !racer.completed())) {
            // failed
            showTime = false;
        }

        boolean showLaps = false;
        if(race.timeLimited() && racer.distance != null && racer.distance.isTimeLimited()) {
            showLaps = true;
        }

        String retval = "";
        // The branches are tried in order. First, a stored laps-behind count for a DNF in a race
        // without a time limit. Then the signed time, when it is positive or adjusted or gun-time
        // mode is on. Then, for a time-limited DNF past lap 1, laps behind the section leader or
        // the time summed through the previous lap. Otherwise the result is empty.
        if(!race.timeLimited() && racer.DNF() && racer.getLapsBehind() > 0 ){
            retval = FenraroApplication.getContext().getResources().getQuantityString( R.plurals.laps_behind, racer.getLapsBehind(), racer.getLapsBehind() );
        } else if (showTime && (time > 0 || race.isAdjustTimes() || race.isShowGunTime())) {
            retval = Racer.formatTimeWithSign(time, race.getAccuracy(), false);
        } else if (showLaps && racer.DNF() && racer.getCurrentLap() > 1) {
            int laps = lapsBehind(racer, results);
            if (laps > 0) {
                retval = FenraroApplication.getContext().getResources().getQuantityString(R.plurals.laps_behind, laps, laps);
            } else {
                retval = Racer.formatTime(racer.sumOfTimedLaps(racer.getCurrentLap() - 1), race.getAccuracy());
            }
        }
        return retval;
    }

    @Override
    public void onDialogPositiveClick(NumberPickerDialog dialog) {
        // topN is updated before the rebuild because both the titles and the row slicing read it.
        topN = dialog.getSelectedValue();
        initResultSets();
        buildRows(resultSets, distanceWinners);
        listAdapter.dataSetChanged();
    }

    @Override
    public void onDialogNegativeClick(NumberPickerDialog dialog) {

    }

    public class ResultAdapter extends ListViewAdapter {

        @Override
        public long getItemId(int position) {
            // Item ids are row positions, which change on every rebuild.
            return position;
        }

        @Override
        public int getCount() {
            if (rows != null) {
                return rows.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (rows != null) {
                return rows.get(position);
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            Object item = getItem(position);
            View row;

            // Title and header rows are always inflated fresh below, so only racer rows take part
            // in view recycling.
            if (item != null && !(item instanceof Racer)) {
                row = null;
            } else {
                // Title and header rows carry a null tag, so they are never reused as racer rows.
                Holder tag = (convertView != null) ? (Holder)convertView.getTag() : null;
                if (convertView != null && tag != null) {
                    row = convertView;
                    holder = (Holder)row.getTag();
                    // Place and bib are cleared on a reused view before the new racer's values are
                    // set.
                    holder.placeView.setText("");
                    holder.bibView.setText("");
                } else {
                    holder = new Holder();
                    row = getLayoutInflater().inflate(R.layout.resultrow, parent, false);
                    holder.placeView = row.findViewById(R.id.place);
                    holder.bibView = row.findViewById(R.id.bib);
                    holder.nameView = row.findViewById(R.id.name);
                    holder.distanceView = row.findViewById(R.id.distance);
                    holder.categoryView = row.findViewById(R.id.category);
                    holder.timeView = row.findViewById(R.id.time);
                    holder.rowimageView = row.findViewById(R.id.rowimage);
                    row.setTag(holder);
                }
                holder.rowimageView.setVisibility(View.VISIBLE);
            }

            if (item != null) {
                if (item instanceof String) {
                    // Section title row
                    row = getLayoutInflater().inflate(R.layout.simplerow, parent, false);
                    // The null tag stops this view from being recycled as a racer row.
                    row.setTag(null);
                    TextView label = row.findViewById(R.id.rowview);
                    label.setText((String) item);
                } else if (item instanceof Integer) {
                    // Header row
                    row = getLayoutInflater().inflate(R.layout.resultlist_header, parent, false);
                    row.setTag(null);
                    ((TextView)row.findViewById(R.id.bib)).setVisibility(race.useBibs() ? View.VISIBLE : View.INVISIBLE);
                    ((TextView)row.findViewById(R.id.name)).setVisibility(race.useNames() ? View.VISIBLE : View.INVISIBLE);
                    TextView view = row.findViewById(R.id.distance);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }
                    view = row.findViewById(R.id.category);
                    if (view != null) {
                        view.setVisibility(race.multiCategory() ? View.VISIBLE : View.INVISIBLE);
                    }
                } else if (item instanceof Racer) {
                    // Racer
                    Racer racer = (Racer)item;
                    // Places are recomputed for the whole section on every bind. The section list
                    // also gives formatTime its leader for laps-behind.
                    ArrayList<Racer> sectionRacers = recalcPlace(position, rows);

                    holder.placeView.setText(String.format("%d", racer.getPlace()));
                    holder.bibView.setText(racer.bibToString());
                    holder.nameView.setText(racer.getResultName());
                    holder.timeView.setText(formatTime(racer, sectionRacers));
                    // The category column is filled only in multi-category races and is cleared
                    // otherwise so a reused view doesn't show stale text.
                    if (holder.categoryView != null && race.multiCategory() && racer.getCategory() != null) {
                        holder.categoryView.setText(racer.getCategory().getName());
                    } else if (holder.categoryView != null) {
                        holder.categoryView.setText("");
                    }
                }
            }
            return row;
        }

        /**
         * Caches a racer row's views in the row's tag so they are not looked up again on reuse.
         */
        private class Holder {
            public TextView bibView;
            public TextView nameView;
            public TextView distanceView;
            public TextView categoryView;
            public TextView placeView;
            public TextView timeView;
            public ImageView rowimageView;
        }
    }
}
