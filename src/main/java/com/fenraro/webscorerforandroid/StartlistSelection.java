/*
 * Builds a sectioned list of start-list filters for the current race and opens the matching member
 * screen when a row is tapped. The sections are combined entries across distances, then overall,
 * gender and category entries for each distance, then waves. onCreate reads the Archive and
 * Results extras, stops when there is no current race, sets up the navigation bar and toolbar,
 * fills startlistSets through initStartlistSets and hands that list to a ResultSet adapter. Taps
 * and saved resume positions both go through startNextActivity, which indexes startlistSets, so
 * the list has to be built in onCreate before onStart replays a position.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class StartlistSelection extends BaseActivity {
    /**
     * Rows in display order; positions reported by the list view and stored for resume index
     * straight into this list.
     */
    private ArrayList<ResultSet> startlistSets;
    private ListView listView;
    private ListViewAdapter listAdapter;
    private Race race;
    /**
     * Archive extra from the launching intent, 0 when absent; forwarded unchanged to both
     * StartList and PostResults.
     */
    private int archived;
    /**
     * Results extra, 0 when absent; forwarded only to StartList.
     */
    private int results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.startlistselection);

        Intent intent = getIntent();
        archived = intent.getIntExtra( "Archive", 0 );
        results = intent.getIntExtra( "Results", 0 );

        race = theApp.getCurrentRace( true );
        listView = findViewById(R.id.startlist);

        // Without a current race nothing can be listed, so the activity stops before touching
        // navBar or the list.
        if (race == null) {
            stopActivity();
            return;
        }

        initNavButtons();
        if ( race.isRegistration() )
            navBar.setTitle(getString(R.string.registration_list));
        else
            navBar.setTitle(getString(R.string.view_start_list));

        ((SpinnerNavBar)navBar).setTitleMenu( this, null );

        addToolbarHelp();
        // The post button is added only for pro users on a local race.
        if ( theApp.isPro() && race.isLocal() )
            addToolbarButton( "posttemplate", getString(R.string.post_start_list), v -> postTemplate() );

        setGestureHandler();

        initStartlistSets();

        // pos matches an index into startlistSets because the adapter below wraps that same list.
        listView.setOnItemClickListener((parent, item, pos, id) -> startNextActivity( pos ));

        listAdapter = new ResultSet.ResultSetAdapter(startlistSets, this);
        listView.setAdapter(listAdapter);
    }

    private void initNavButtons() {
        navBar.setLeftButtonText(getString(R.string.raceinfo));
        navBar.hideRightButton(true, navBar.getLeftButtonText());
    }

    public void onStart() {
        super.onStart();

        // resume a saved start list or wave members screen, otherwise drop the resume stack
        if (theApp.canResume()) {
            FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
            int position =  state.getSelection();
            // Only a saved StartList or WaveMembers screen belongs under this activity; any other
            // activity id on top of the stack clears the whole stack.
            if ((state.getActivityId().compareTo(StartList.class.getName()) == 0) || (state.getActivityId().compareTo(WaveMembers.class.getName()) == 0)) {
                // A saved position outside the list as now built cannot be replayed, so the stack
                // is dropped instead of indexing out of range.
                if (position >= 0 && position < startlistSets.size()) // sanity check
                    startNextActivity(position);
                else
                    theApp.clearResumeStack();
            } else {
                theApp.clearResumeStack();
            }
        }
    }

    /**
     * Header rows are section titles and do nothing. Wave rows open WaveMembers, and All, Gender
     * and Category rows open StartList with pos passed along.
     */
    void startNextActivity(int pos) {
        ResultSet selected = startlistSets.get(pos);
        if (selected.type == ResultSet.ResultSetType.Header)
            return;

        if (selected.type != ResultSet.ResultSetType.Wave) {
            showStartlistMembers(selected, pos);
        } else {
            showWaveMembers( selected );
        }
    }

    /**
     * Posts the start list through PostResults, started non-resumably, with StartList=1 and the
     * start-list object type as PostAs.
     */
    private void postTemplate() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("Archive", archived);
        map.put("StartList", 1);
        map.put("PostAs", RaceHeader.ObjectType.Startlist.toInteger());
        startNonResumableActivity(PostResults.class, map, true);
    }

    private void initStartlistSets() {
        Resources res = getResources();
        startlistSets = new ArrayList<>();

        String overallText = res.getString(R.string.all);
        String totalOverallText = res.getString(R.string.allracers);
        String totalText = res.getString(R.string.alldistances);
        String defaultDistanceText = res.getString(R.string.categories);
        String wavesText = res.getString(R.string.waves);

        Race race = theApp.getCurrentRace();

        String[] genderStr = race.raceGenders();
        // When gender results are off, the loops below run once with Gender.None, so only
        // ungendered rows are produced.
        Racer.Gender[] gender = new Racer.Gender[]{Racer.Gender.None};
        if (race.genderResults())
            gender = Racer.GENDERS;

        // The cross-distance section needs a multi-distance race with at least two distances. For
        // example, a 5K and 10K race gets a header, an all-racers row and one row for each gender
        // that hasGender accepts with no distance or category.
        if (race.multiDistance() && race.raceDistances().size() > 1) {
            startlistSets.add(new ResultSet(totalText, ResultSet.ResultSetType.Header));
            startlistSets.add(new ResultSet(totalOverallText, ResultSet.ResultSetType.All));
            if (race.genderResults()) {
                for (Racer.Gender value : gender) {
                    if (race.hasGender(null, null, value)) {
                        // The gender's integer code is shifted down by one to index genderStr, so
                        // code 1 reads element 0.
                        ResultSet resultSet = new ResultSet(genderStr[
                                value.toInteger() - 1], ResultSet.ResultSetType.Gender);
                        resultSet.gender = value;
                        startlistSets.add(resultSet);
                    }
                }
            }
        }

        // Per-distance sections are built only when at least one of overall, category or gender
        // results is enabled.
        if (race.overallResults() || race.categoryResults() || race.genderResults()) {
            for (Distance distance : race.raceDistances()) {
                Distance d = distance;
                // The default distance is kept as null on its rows. Its header then uses the
                // categories label, and StartList gets no DID or Distance extras for it.
                if (d.isDefault())
                    d = null;

                ResultSet resultSet = new ResultSet(d == null ? defaultDistanceText : d.getName(), ResultSet.ResultSetType.Header);
                startlistSets.add(resultSet);

                if (race.overallResults()) {
                    resultSet = new ResultSet(overallText, ResultSet.ResultSetType.All);
                    resultSet.distance = d;
                    startlistSets.add(resultSet);
                }

                if (race.categoryResults() || race.genderResults()) {
                    ArrayList<Category> categories = new ArrayList<>();
                    // With category results off, categories stays empty and only gender rows are
                    // added.
                    if ( race.categoryResults() )
                        categories = distance.getCategories();

                    // For each gender, a gender row comes first, skipped for None and for genders
                    // with no racers at this distance. It is followed by the categories holding
                    // racers of that gender. With genders off, the single None pass lists every
                    // category that hasGender accepts.
                    for (Racer.Gender value : gender) {
                        if (value != Racer.Gender.None) {
                            if (!race.hasGender(d, null, value))
                                continue;

                            resultSet = new ResultSet(genderStr[
                                    value.toInteger() - 1], ResultSet.ResultSetType.Gender);
                            resultSet.distance = d;
                            resultSet.category = null;
                            resultSet.gender = value;
                            startlistSets.add(resultSet);
                        }

                        for (Category cat : categories) {
                            if (!race.hasGender(d, cat, value))
                                continue;

                            resultSet = new ResultSet(cat.getName(), ResultSet.ResultSetType.Category);
                            resultSet.distance = d;
                            resultSet.category = cat;
                            resultSet.gender = value;
                            startlistSets.add(resultSet);
                        }
                    }
                }
            }
        }

        // Wave rows are added only for wave-start races, under their own header.
        if ( race.isWaveStart() ) {
            ResultSet resultSet = new ResultSet(wavesText, ResultSet.ResultSetType.Header);
            startlistSets.add(resultSet);

            for ( Wave wave : race.getWaves() ) {
                resultSet = new ResultSet(wave.getName(), ResultSet.ResultSetType.Wave);
                resultSet.wave = wave;
                startlistSets.add(resultSet);
            }
        }
    }

    /**
     * Always opens StartList in filtered, view-only mode. Distance, category and gender extras are
     * added only when the row carries them, so broader rows filter on fewer keys.
     */
    private void showStartlistMembers(ResultSet resultSet, int index) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("Archive", archived);
        map.put("Filter", true);
        map.put("ViewOnly", true);
        map.put("Results", results);

        if ( resultSet.distance != null ) {
            map.put("DID", resultSet.distance.getId());
            map.put("Distance", resultSet.distance.getName());
        }

        if ( resultSet.category != null ) {
            map.put("CID", resultSet.category.getId());
            map.put("Category", resultSet.category.getName());
        }

        // Gender.None means no gender filter, so the Gender key is left out.
        if (resultSet.gender != Racer.Gender.None)
            map.put("Gender", resultSet.gender.toInteger());

        startActivity(StartList.class, index, map);
    }

    /**
     * Wave rows pass only the wave id and ViewOnly, and WaveMembers is started non-resumably.
     */
    private void showWaveMembers( ResultSet resultSet ) {
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("ViewOnly", true);
        extras.put("WID", resultSet.wave.getId() );
        startNonResumableActivity(WaveMembers.class, extras, true );
    }
}
