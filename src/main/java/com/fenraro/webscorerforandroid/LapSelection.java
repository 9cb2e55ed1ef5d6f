/*
 * Shows a list from which the user picks a lap, then opens LapResults for it. onCreate reads the
 * distance, category, gender and fast-tap filters from the intent. It asks the race timer for the
 * leader's lap under those filters, and initLapList turns that into nLaps, the count of timed
 * laps. The adapter lays out two sections of nLaps rows each: standings after a lap, then lap
 * times. Each section sits under a header row and lists laps from highest to lowest. positionToLap
 * and isSituationAfter map a clicked position back to a lap and a section.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

public class LapSelection extends BaseActivity {

    private RaceTimer raceTimer;
    private ListView listView;
    private TextView raceName;
    private TextView raceDate;
    private LapListAdapter listAdapter;
    /**
     * Number of timed laps the leader has reached under the current filters; initLapList sets it,
     * and it fixes the list's size and its position-to-lap mapping.
     */
    private int nLaps;
    private long distanceId;
    private long categoryId;
    private Racer.Gender genderId;
    private boolean fastTapMode;

    public class LapListAdapter extends ListViewAdapter {

        public LapListAdapter() {
        }

        @Override
        public int getCount() {
            // Two header rows plus one row per timed lap in each of the two sections; with nLaps 3
            // this gives 8 rows.
            return nLaps * 2 + 2;
        }

        @Override
        public Object getItem(int index) {
            Resources res = getResources();
            // Computed for every position; for the two header positions it is 0, and their
            // branches do not use it.
            int lap = positionToLap(index);
            if ( index == 0)
                return res.getString(R.string.situation_after_each);
            else if (index <= nLaps )
                return res.getQuantityString(R.plurals.situation_after_lap, lap,
                        lap);
            else if (index == nLaps + 1)
                return res.getString(R.string.lap_times);
            else
                return String.format(Locale.getDefault(),
                        res.getString(R.string.lap_times_for), lap);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(final int position,
                            final View convertView,
                            final ViewGroup parent) {

            // A recycled view is reused only if it is the right kind. The holder's imageView is
            // expected to be null for header rows and non-null for lap rows, so a mismatched view
            // is dropped and a fresh one is inflated below.
            View row = convertView;
            Holder tag = null;
            if ( row != null ) {
                tag = (Holder)row.getTag();
                if ( position == 0 || position == nLaps + 1)
                    row = tag.imageView == null ? row : null;
                else
                    row = tag.imageView != null ? row : null;
            }
            if ( row ==  null ) {
                LayoutInflater inflater = getLayoutInflater();
                if ( position == 0 || position == nLaps + 1) {
                    row = inflater.inflate(R.layout.resultselectionheader,
                            parent, false);
                }
                else {
                    row = inflater.inflate(R.layout.resultselectionrow,
                            parent, false);
                }
                tag = new Holder();
                tag.rowView = row.findViewById(R.id.rowview);
                tag.imageView = row.findViewById(R.id.rowimage);
                row.setTag(tag);
            }
            tag.rowView.setText( (String)getItem(position));
            return row;
        }

        private class Holder {
            public TextView rowView;
            public ImageView imageView;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.raceresults);

        Intent intent = getIntent();
        // Missing extras default to 0 (no distance or category filter), Gender None and fast-tap
        // off.
        distanceId = intent.getLongExtra("DID", 0);
        categoryId = intent.getLongExtra("CID", 0);
        genderId = Racer.Gender.fromInteger(intent.getIntExtra("Gender", Racer.Gender.None.toInteger()));
        fastTapMode = intent.getBooleanExtra("FastTapMode", false);
        final Race race = theApp.getCurrentRace();
        // Without a current race there is nothing to list, so the activity is stopped before any
        // view is set up.
        if ( race == null ) {
            stopNonResumableActivity(true);
            return;
        }
        Resources res = getResources();
        navBar.hideRightButton(true);
        if ( race.hasMultipleResultSets())
            navBar.setLeftButtonText(res.getString(R.string.view));
        else
            navBar.setLeftButtonText(res.getString(R.string.results));
        navBar.setTitle(res.getString(R.string.select_lap));
        ((SpinnerNavBar)navBar).hideSpinner();

        addToolbarHelp();

        // Set up the race name and time.
        raceName = findViewById(R.id.racename);
        raceName.setText(race.getRaceName());

        raceDate = findViewById(R.id.racetime);
        raceDate.setText(race.formatFirstRacerStartTime(this));

        ImageViewEx editImage = findViewById(R.id.edit);
        editImage.setVisibility(View.GONE);

        listView = findViewById(R.id.results);

        listView.setOnItemClickListener((adapterView, view, index, number) -> {
            int lap = positionToLap(index);
            if ( lap <= 0 )
                return; // Ignore clicks on the section header rows.
            Race race1 = theApp.getCurrentRace();
            // The lap number counts timed laps only, so it is converted to the distance's real lap
            // number when a distance is known. That is the chosen distance, or the default one in
            // a single-distance race. In a multi-distance race with no distance chosen, the timed
            // index is passed on unchanged.
            Distance distance = null;
            if ( distanceId != 0 )
                distance = race1.getDistance(distanceId);
            else if ( !race1.multiDistance())
                distance = race1.getDefaultDistance();

            if ( distance != null ) {
                lap = distance.timedLapToLapNumber(lap);
            }

            // These extras, including the lap count and which section was clicked, are handed to
            // LapResults.
            HashMap<String, Object> map = new HashMap<>();
            map.put("DID", distanceId);
            map.put("CID", categoryId);
            map.put("Gender", genderId.toInteger());
            map.put("Lap", lap);
            map.put("LapCount", nLaps);
            boolean after = isSituationAfter(index);
            map.put("SituationAfter", after );
            map.put("FastTapMode", fastTapMode);
            startNonResumableActivity(LapResults.class, map, true);
        });

        // raceTimer must be set before initLapList uses it, and nLaps must be computed before the
        // adapter is attached, because getCount reads it.
        raceTimer = theApp.getRaceTimer();
        initLapList();
        listAdapter = new LapListAdapter();
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        Race race = theApp.getCurrentRace();
        if ( race != null ) {
            Resources res = getResources();
            String statusText = race.multiResultStatusText(res, distanceId, categoryId, genderId);
            setStatusText( String.format(res.getString(R.string.select_lap_status), statusText));
        }
    }

    private void initLapList() {
        Race race = theApp.getCurrentRace();
        Distance distance = null;
        Category category = null;
        if ( distanceId > 0)
            distance = race.getDistance(distanceId);
        if ( categoryId > 0)
            category = race.getCategory(categoryId);

        nLaps = 0;
        // The leader's lap is requested with only the explicitly chosen distance; the default
        // distance is substituted after this call, and only for counting timed laps.
        int totalLaps = raceTimer.getLeaderLap(distance, category, genderId);

        // Count only the timed laps.
        if ( distance == null && !race.multiDistance())
            distance = race.getDefaultDistance();

        // Without a distance, every lap counts as timed. Example: the leader is on lap 5 and laps
        // 2 and 4 are not timed, giving nLaps 3.
        if ( distance != null ) {
            for( int i = 1; i <= totalLaps; ++i)
                if ( distance.isTimedLap(i))
                    nLaps++;
        }
        else
            nLaps = totalLaps;
    }

    /**
     * Inverse of the list layout. With nLaps 3, positions 1–3 give laps 3, 2, 1 in the standings
     * section and positions 5–7 give laps 3, 2, 1 in the lap-times section; positions 0 and 4 are
     * headers.
     */
    private int positionToLap(int position) {
        if ( position == 0 || position == nLaps + 1)
            return 0; // 0 indicates special rows.
        if ( position <= nLaps )
            return nLaps - position + 1;
        else
            return 2 * nLaps - position + 2;
    }

    /**
     * True for the standings section, positions 1 to nLaps, and also for the first header, which
     * the click handler filters out beforehand.
     */
    private boolean isSituationAfter(int position) {
        if ( position <= nLaps)
            return true;
        return false;
    }
}
