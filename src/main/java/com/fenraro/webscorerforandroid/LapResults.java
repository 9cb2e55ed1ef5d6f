/*
 * Shows one lap's results for a race, filtered by distance, category and gender, in one of two
 * modes. Lap-times mode re-sorts rows by each racer's time for that lap; situation-after mode
 * keeps the order the race timer returns and shows cumulative times. initResultSet builds the rows
 * and assigns places, and LapResultAdapter draws them below a header view. A broadcast receiver
 * rebuilds the rows while the screen is started. Edit mode lets the user cancel a racer's last
 * finished lap through a confirm dialog, confirmedClicked and deleteTime.
 */
package com.fenraro.webscorerforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class LapResults extends BaseActivity {
    /**
     * Registered inside a HeaderViewListAdapter, so adapter positions are list positions minus one
     * for the header row.
     */
    private LapResultAdapter listAdapter;
    private ArrayList<LapResult> resultSet;
    /**
     * First row of resultSet, used as the baseline when differences are shown; null when there are
     * no rows.
     */
    private LapResult leader;
    private long distanceId;
    private long categoryId;
    private Racer.Gender genderId;
    /**
     * Lap number as passed in the intent, not the timed lap; updateStatus and the next-lap button
     * convert between the two through Distance.
     */
    private int lap;
    private int lapCount;
    private ListView listView;
    private boolean showDistance;
    private boolean showDifference;
    private boolean situationAfter;
    /**
     * When true, rows whose lap is the racer's last finished lap show a minus image that can
     * delete that time.
     */
    private boolean edit;
    /**
     * Toolbar id of the edit button; 0 means the button is not currently shown.
     */
    private int editButton;
    private int showDistanceButton;
    private int shoDiffButton;
    private TextView resultsTitle;
    private TextView raceName;
    private TextView raceDate;
    private Race race;
    private RaceTimer raceTimer;
    private boolean fastTapMode;
    private RaceTimerBroadcastReceiver broadcastReceiver;
    private FlicClickBroadcastReceiver flicBroadcastReceiver;
    private View headerView;
    /**
     * Set when another screen is opened from a row, so onStart rebuilds the rows on return.
     */
    private boolean refreshView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lapresults);

        // Only the two display toggles survive recreation; the lap is read again from the intent
        // below, so a lap picked with the next-lap button reverts.
        if (savedInstanceState != null) {
            showDistance = savedInstanceState.getBoolean("ShowDistance", false);
            showDifference = savedInstanceState.getBoolean("ShowDifference", false);
        }

        // Get intent
        Intent intent = getIntent();
        distanceId = intent.getLongExtra("DID", 0L);
        categoryId = intent.getLongExtra("CID", 0L);
        genderId = Racer.Gender.fromInteger(intent.getIntExtra("Gender", Racer.Gender.None.toInteger()));
        lap = intent.getIntExtra("Lap", 1);
        // Defaults to the starting lap, so without the extra lapCount equals lap and the next-lap
        // button appears only when lap is above 1.
        lapCount = intent.getIntExtra("LapCount", lap);
        situationAfter = intent.getBooleanExtra("SituationAfter", false);
        fastTapMode = intent.getBooleanExtra("FastTapMode", false);

        race = theApp.getCurrentRace();
        // Everything after this dereferences race, so the screen is closed before any view is set
        // up.
        if (race == null) {
            stopActivity();
            return;
        }
        Resources resources = getResources();

        initSortColumns(true, false);
        setSortColumn(5);
        // Runs after the saved toggles are restored, so the show-difference and show-distance
        // buttons start with the matching image and label.
        initTolbar();

        navBar.hideRightButton(true);
        navBar.setLeftButtonText(resources.getString(R.string.Laps));
        // Returns false when the press only leaves edit mode and true otherwise; BaseActivity's
        // listener receives that value.
        setLeftButtonOnClickListener(view -> {
            boolean coverView = !edit;
            if (edit) {
                toggleEditMode();
            }
            return coverView;
        });

        if (situationAfter) {
            navBar.setTitle(resources.getString(R.string.lap_situation));
        } else {
            navBar.setTitle(resources.getString(R.string.laptimes));
        }
        raceName = findViewById(R.id.racename);
        raceName.setText(race.getRaceName());
        raceDate = findViewById(R.id.racetime);
        raceDate.setText(race.formatFirstRacerStartTime(this));
        resultsTitle = findViewById(R.id.resultstitle);

        listView = findViewById(R.id.results);
        listView.setOnItemClickListener((parent, view, position, lid) -> {
            // Position 0 is the header row, hence the minus one. Rows open the detail screen only
            // in situation-after mode, and the place text uses "-" for DNS or DSQ, like the
            // adapter.
            if (position != 0 && situationAfter) {
                refreshView = true;
                LapResult lapResult = resultSet.get(position - 1);
                HashMap<String, Object> bundle = new HashMap<>();
                bundle.put("DID", distanceId);
                bundle.put("CID", categoryId);
                bundle.put("Gender", genderId.toInteger());
                bundle.put("Lap", lap);
                bundle.put("LapCount", lapCount);
                bundle.put("RID", lapResult.getRacer().getId());
                bundle.put("ViewOnly", !theApp.getCurrentRace().isLocal());
                bundle.put("RacerPlace", lapResult.getRacer().DNS() || lapResult.getRacer().DSQ() ? "-" : String.format(Locale.getDefault(), "%d", lapResult.getPlace()));
                startNonResumableActivity(LapRanks.class, bundle, true);
            }
        });

        raceTimer = theApp.getRaceTimer();
        // Rows are built before the adapter exists; initResultSet only touches toolbar state here,
        // not the adapter.
        initResultSet();
        // The header is added before the adapter is set, so it sits at list position 0 and is not
        // selectable.
        listView.addHeaderView(getHeaderView(listView), null, false);
        listAdapter = new LapResultAdapter();
        HeaderViewListAdapter wrapperAdapter = new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), listAdapter);
        listView.setAdapter(wrapperAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        race = theApp.getCurrentRace();
        broadcastReceiver = new RaceTimerBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(RaceTimer.class.getName());
        // From Android 13 the register call takes an export flag; earlier versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
        // The Flic event receiver is registered only in fast-tap mode, for an active race that
        // uses a Flic button that is not a Flic 2 button.
        if (fastTapMode && theApp.getCurrentRace().isRaceActive() && theApp.getCurrentRace().useFlicButton() && !theApp.getCurrentRace().isFlic2Button()) {
            flicBroadcastReceiver = new FlicClickBroadcastReceiver(theApp.getCurrentRace());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"));
            }
        }
        // Catches changes made on the detail screen while this screen was stopped and its receiver
        // unregistered.
        if (refreshView) {
            initResultSet();
            listAdapter.dataSetChanged();
            refreshView = false;
        }
        updateStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Fields are cleared so a second onStop skips unregistering and the next onStart registers
        // fresh receivers.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (flicBroadcastReceiver != null) {
            unregisterReceiver(flicBroadcastReceiver);
            flicBroadcastReceiver = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowDistance", showDistance);
        outState.putBoolean("ShowDifference", showDifference);
    }

    /**
     * Sets the title and status line; the title lap number is the timed lap when the race excludes
     * laps and a distance resolves, otherwise the raw lap.
     */
    private void updateStatus() {
        int lapNo = lap;

        if (race.excludedLaps()) {
            Distance distance = race.getDistance(distanceId);
            // A missing distance falls back to the race default only for a single-distance race;
            // in a multi-distance race the raw lap number is kept.
            if (distance == null && !race.multiDistance()) {
                distance = race.getDefaultDistance();
            }

            if (distance != null) {
                lapNo = distance.lapNumberToTimedLap(lap);
            }
        }

        Resources resources = getResources();
        if (situationAfter) {
            resultsTitle.setText(resources.getQuantityString(R.plurals.situation_after_lap, lapNo, lapNo));
        } else {
            resultsTitle.setText(String.format(Locale.getDefault(), resources.getString(R.string.lap_times_for), lapNo));
        }

        String statusText = race.multiResultStatusText(resources, distanceId, categoryId, genderId, resultSet.size());
        setStatusText(statusText);
    }

    private void initTolbar() {
        addToolbarHelp();
        // Sorting reorders rows without recomputing places, so places stay as initResultSet
        // assigned them.
        if (!race.isSelfTimed()) {
            addToolbarButton("sortlist", getString(R.string.sort_list), view -> {
                nextSortColumn();
                sortLapResult(race, resultSet, !situationAfter);
                listAdapter.dataSetChanged();
                Resources resources = getResources();
                String sortedByMessage = resources.getString(R.string.results_sorted);
                String sortColumnName = RaceUtils.sortColumnToString(sortColumns[sortColumn], resources);
                String statusText = String.format(Locale.getDefault(), sortedByMessage, sortColumnName);
                setStatusText(statusText);
            });
        }

        shoDiffButton = addToolbarButton(showDifference ? "showtime" : "showdifference", getString(showDifference ? R.string.show_time : R.string.show_difference), view -> {
            showDifference = !showDifference;
            toolBar.setButtonImage(shoDiffButton, showDifference ? "showtime" : "showdifference", getString(showDifference ? R.string.show_time : R.string.show_difference));
            listAdapter.dataSetChanged();
        });

        // Distance display needs a time-limited race in situation-after mode with lap distances
        // and a positive lap length on the first race distance.
        if (race.timeLimited() && situationAfter && race.useLapDistance() && race.raceDistances().get(0).getLapLength() > 0) {
            showDistanceButton = addToolbarButton(showDistance ? "showlaps" : "showdistance", getString(showDistance ? R.string.show_laps : R.string.show_distance), view -> {
                showDistance = !showDistance;

                toolBar.setButtonImage(showDistanceButton, showDistance ? "showlaps" : "showdistance", getString(showDistance ? R.string.show_laps : R.string.show_distance));
                updateTimeColumnHeader(headerView);
                listAdapter.dataSetChanged();
            });
        }
        if (theApp.isPro()) {
            addToolbarButton("shareprint", getString(R.string.share_print), v -> {
                // The status line goes into the printed HTML only when the race has several result
                // sets.
                String status = race.hasMultipleResultSets() ? race.multiResultStatusText(getResources(), distanceId, categoryId, genderId, resultSet.size()) : null;
                String text = new HtmlBuilder().lapResultsToHtml(race, resultSet, lap, situationAfter, status);
                new HtmlPrint(LapResults.this).doWebViewPrint(text);
            });
        }
        if (lapCount > 1) {
            addToolbarButton("nextlap", getString(R.string.next_lap), view -> {
                Distance distance = race.getDistance(distanceId);
                if (distance == null && !race.multiDistance()) {
                    distance = race.getDefaultDistance();
                }
                // With no resolvable distance the button does nothing. Otherwise it steps the
                // timed lap and wraps: with lapCount 3, timed lap 2 goes to 3 and timed lap 3 goes
                // back to 1, then it converts back to a lap number.
                if (distance != null) {
                    int timedLap = distance.lapNumberToTimedLap(lap);
                    lap = distance.timedLapToLapNumber(timedLap != lapCount ? timedLap + 1 : 1);
                    initResultSet();
                    listAdapter.dataSetChanged();
                    updateStatus();
                }
            });
        }
    }

    /**
     * Keeps the edit button in step with the data: shown only in situation-after mode for an
     * active race when some row can be deleted, and removed otherwise. The editButton check
     * prevents adding it twice.
     */
    private void addEditButton() {
        if (situationAfter && race.isRaceActive() && anyLastLap()) {
            if (editButton == 0) {
                editButton = addToolbarButton("edit_tb", getString(R.string.edit), v -> toggleEditMode());
            }
        } else if (editButton != 0) {
            deleteToolbarButton(editButton);
            editButton = 0;
        }
    }

    /**
     * Rebuilds rows and places with competition ranking. Place advances on every row, and a row
     * tied with the previous one copies its place. Example: the second of four rows ties the
     * first, giving places 1, 1, 3, 4. Ties compare cumulative time in situation-after mode and
     * lap time otherwise, at the race accuracy.
     */
    private void initResultSet() {
        LapResult prev = null;
        int place = 1;

        // Cleared first so an empty result set leaves no stale leader.
        leader = null;

        resultSet = new ArrayList<>();
        resultSet.addAll(raceTimer.getLapResults(distanceId, categoryId, genderId, lap, theApp.getCurrentRace().isLocal()));
        if (!situationAfter) {
            Collections.sort(resultSet, new LapResultLapTimeComparator());
        }
        if (resultSet.size() > 0) {
            leader = resultSet.get(0);
        }
        int accuracy = theApp.getCurrentRace().getAccuracy();
        for (LapResult lapResult : resultSet) {
            if (prev != null) {
                boolean isTie = situationAfter ? RaceUtils.isTie(lapResult.getTime(), prev.getTime(), accuracy) : RaceUtils.isTie(lapResult.getLapTime(), prev.getLapTime(), accuracy);
                if (isTie) {
                    lapResult.setPlace(prev.getPlace());
                } else {
                    lapResult.setPlace(place);
                }
            } else {
                lapResult.setPlace(place);
            }
            prev = lapResult;
            place++;
        }
        // Team members are dropped after places are assigned, so the remaining rows keep places
        // counted over the full list.
        if (theApp.getCurrentRace().mixedRelayRace()) {
            resultSet = LapResult.dropDuplicateTeamMembers(resultSet, true);
        }
        // Runs on every rebuild so the edit button appears or disappears as last laps change.
        addEditButton();
    }

    /**
     * Uses the same test as the per-row minus image, so the edit button appears only if at least
     * one row could show it.
     */
    private boolean anyLastLap() {
        for (LapResult lapResult : resultSet) {
            if (lapResult.getRacer().isLastFinishedLap(lapResult.getNumber())) {
                return true;
            }
        }
        return false;
    }

    private void updateTimeColumnHeader(View headerView) {
        TextView headerTime = headerView.findViewById(R.id.time);
        if (headerTime != null) {
            if (showDistance) {
                // A lap metric of 2 selects miles; any other value selects kilometres.
                int headerId = theApp.getCurrentRace().getLapMetric() == 2 ? R.string.Miles : R.string.Kilometers;
                headerTime.setText(headerId);
            } else {
                headerTime.setText(R.string.Time);
            }
        }
    }

    /**
     * Entering edit mode swaps the nav buttons for cancel and done, both of which leave edit mode
     * again, and removes the edit button. The header minus spacer matches the rows: INVISIBLE
     * keeps its width while row images show, GONE when they are hidden.
     */
    private void toggleEditMode() {
        edit = !edit;
        if (edit) {
            navBar.createLeftCancelButton();
            navBar.createRightDoneButton();
            setRightButtonOnClickListener(view -> {
                toggleEditMode();
                return false;
            });
            deleteToolbarButton(editButton);
            editButton = 0;

            ImageViewEx minusImageView = headerView.findViewById(R.id.minus);
            minusImageView.setVisibility(View.INVISIBLE);
        } else {
            navBar.setDefaultImages();
            navBar.setLeftButtonText(getString(R.string.Laps));
            navBar.hideRightButton(true);

            // addEditButton re-checks its conditions, so the button returns only if deletable rows
            // still exist.
            addEditButton();
            ImageViewEx minusImageView = headerView.findViewById(R.id.minus);
            minusImageView.setVisibility(View.GONE);
        }
        listAdapter.dataSetChanged();
    }

    /**
     * Hidden columns use INVISIBLE rather than GONE, so the header keeps the same column widths as
     * the rows.
     */
    public View getHeaderView(ViewGroup parent) {
        headerView = getLayoutInflater().inflate(R.layout.lapresults_header, parent, false);

        Race race = theApp.getCurrentRace();

        TextView headerBib = headerView.findViewById(R.id.bib);
        headerBib.setVisibility(race.useBibs() ? View.VISIBLE : View.INVISIBLE);

        TextView headerName = headerView.findViewById(R.id.name);
        headerName.setVisibility(race.useNames() ? View.VISIBLE : View.INVISIBLE);

        TextView headerCategory = headerView.findViewById(R.id.category);
        // The category column is optional in the layout, so a missing view is tolerated here and
        // in the adapter.
        if (headerCategory != null) {
            headerCategory.setVisibility(race.multiCategory() ? View.VISIBLE : View.INVISIBLE);
        }

        TextView headerLap = headerView.findViewById(R.id.laps);
        // The lap column heading is shown only in situation-after mode after the first lap.
        headerLap.setVisibility(situationAfter && lap > 1 ? View.VISIBLE : View.INVISIBLE);

        return headerView;
    }

    /**
     * Builds a cancel event for the racer's last lap and queues it on the race timer. A last lap
     * with tap time 0, outside split-time races, is cancelled as a skipped lap instead of a tap.
     */
    private void deleteTime(Racer racer) {
        RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_TAP);
        Lap lap = racer.getLastLap();
        if (lap != null && lap.getTapTime() == 0 && !race.isSplitTime()) {
            event.setEventType(RaceEvent.EVENT_TYPE_CANCEL_SKIP_LAP);
        }
        event.setRacer(racer);
        // The cancel-last-tap option applies only to a racer who has not failed and only to a
        // plain tap cancel; the broadcast-response option is added after it for every event type.
        if (!racer.failed() && event.getEventType() == RaceEvent.EVENT_TYPE_CANCEL_TAP) {
            event.setOptions(RaceTimer.OPTION_CANCEL_LAST_TAP);
        }
        event.addOption(RaceTimer.OPTION_BROADCAST_RESPONSE);
        raceTimer.addEvent(event);
    }

    @Override
    protected void confirmedClicked(long id) {
        // id is used as an index into resultSet, matching the adapter position the minus image
        // passes to the dialog. The bounds check skips an index left stale by a rebuild while the
        // dialog was open.
        if (id >= 0 && id < resultSet.size()) {
            Racer racer = resultSet.get((int) id).getRacer();
            if (racer != null) {
                deleteTime(racer);
            }
        }
    }

    public class LapResultAdapter extends ListViewAdapter {
        @Override
        public int getCount() {
            return resultSet.size();
        }

        @Override
        public Object getItem(int position) {
            return resultSet.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view-holder pattern: a new row inflates the layout and caches its child views
         * in a Holder tag, and a recycled row reuses them.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Holder holder;

            if (convertView == null) {
                holder = new Holder();
                view = getLayoutInflater().inflate(R.layout.lapresultsrow, parent, false);
                holder.minusImage = view.findViewById(R.id.minus);
                holder.placeView =  view.findViewById(R.id.place);
                holder.bibView = view.findViewById(R.id.bib);
                holder.nameView =  view.findViewById(R.id.name);
                holder.categoryView = view.findViewById(R.id.category);
                holder.timeView =  view.findViewById(R.id.time);
                holder.rowimageView = view.findViewById(R.id.rowimage);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
                // Lap-times rows hide this image, so a recycled row must make it visible again
                // before it can be reused for a situation-after row.
                holder.rowimageView.setVisibility(View.VISIBLE);
            }

            Race race = theApp.getCurrentRace();
            LapResult result = (LapResult) getItem(position);

            Racer racer = result.getRacer();
            Racer teamRacer = null;
            // In a mixed relay, teamRacer is the team member who owns this lap; lap-times mode
            // shows that member's bib and name, situation-after mode the team entry's.
            if (race.mixedRelayRace() && racer.getTeam() != null) {
                teamRacer = racer.getTeam().getLapOwner(result.getNumber());
            }

            if (!racer.DNS() && !racer.DSQ()) {
               holder.placeView.setText(String.format(Locale.getDefault(), "%d", result.getPlace()));
            } else {
                holder.placeView.setText("-");
            }
            if  (edit) {
                if  (!racer.isLastFinishedLap(result.getNumber())) {
                    holder.minusImage.setVisibility(View.INVISIBLE);
                } else {
                    holder.minusImage.setVisibility(View.VISIBLE);
                    // The position goes in the tag because rows are recycled; the listener reads
                    // it at click time, so it always refers to the row currently shown.
                    holder.minusImage.setTag(position);
                    holder.minusImage.setOnClickListener(v -> {
                        String buttonText = getString(R.string.delete_time);
                        int pos = (Integer) v.getTag();
                        Racer r = resultSet.get(pos).getRacer();
                        String message = String.format(Locale.getDefault(), buttonText, r.getName());
                        showConfirmDialog(message, pos, getString(R.string.Yes), getString(R.string.Cancel));
                    });
                }
            } else {
                holder.minusImage.setVisibility(View.GONE);
            }

            if (race.useBibs()) {
                if (race.mixedRelayRace() && !situationAfter && teamRacer != null) {
                    holder.bibView.setText(teamRacer.bibToString(lap));
                } else {
                    holder.bibView.setText(racer.bibToString(lap));
                }
            } else {
                holder.bibView.setText("");
            }
            if (!situationAfter && race.mixedRelayRace() && teamRacer != null) {
                holder.nameView.setText(teamRacer.getName());
            } else {
                holder.nameView.setText(racer.getResultName());
            }
            if (holder.categoryView != null) {
                holder.categoryView.setText(race.multiCategory() && racer.getCategory() != null ? racer.getCategory().getName() : "");
            }
            // DNS and DSQ always show a state text, and DNF does so only for laps after the
            // racer's last finished lap; earlier laps of a DNF racer still show times.
            if (racer.DNS() || racer.DSQ() || (racer.DNF() && racer.getLastFinishedLap() < lap)) {
                holder.timeView.setText(racer.formatState());
            } else {
                if (situationAfter) {
                    if (!showDistance) {
                        // The leader row shows its plain time. Other rows show a signed gap:
                        // cumulative times of 3:05.2 against the leader's 3:01.0 give a gap of
                        // +4.2.
                        if (showDifference && result != leader) {
                            long timeDiff = result.getTime() - leader.getTime();
                            holder.timeView.setText(Racer.formatTimeWithSign(timeDiff, race.getAccuracy(), true));
                        } else {
                            holder.timeView.setText(Racer.formatTime(result.getTime(), race.getAccuracy()));
                        }
                    } else {
                        // The distance is the racer's lap length times the lap number, shown with
                        // three decimals: a lap length of 0.4 at lap 5 shows 2.000.
                        double distanceLapCompleted = racer.getDistance().getLapLength() * lap;
                        holder.timeView.setText(String.format(Locale.getDefault(), "%.3f", distanceLapCompleted));
                    }
                } else {
                    if (showDifference && result != leader) {
                        // The lap-time gap uses the leader racer's lap record for this lap number
                        // as the baseline.
                        long timeDiff = result.getLapTime() - leader.getRacer().getLap(lap).getTime();
                        holder.timeView.setText(Racer.formatTimeWithSign(timeDiff, race.getAccuracy(), true));
                    } else {
                        holder.timeView.setText(Racer.formatTime(result.getLapTime(), race.getAccuracy()));
                    }
                    // Rows have no click action in lap-times mode, so the row image is hidden.
                    holder.rowimageView.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

        /**
         * Caches a row's child views so getView does not look them up again on every redraw.
         */
        private class Holder {
            public ImageViewEx minusImage;
            public TextView placeView;
            public TextView bibView;
            public TextView nameView;
            public TextView categoryView;
            public TextView timeView;
            public ImageView rowimageView;
        }
    }

    /**
     * Registered only between onStart and onStop; updates arriving while the screen is stopped are
     * caught by the refreshView check in onStart.
     */
    class RaceTimerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuild the results when the race timer reports an event of type 4
            int eventType = intent.getIntExtra("eventtype", -1);
            if (eventType == RaceEvent.EVENT_TYPE_RACER_UPDATE) {
                initResultSet();
                listAdapter.dataSetChanged();
            }
        }
    }
}
