/*
 * Lists a race's waves and lets the user set when each wave starts. In the default mode the value
 * is the wave's interval before the race start. When the "Results" extra is set, the value is the
 * clock start time of a wave that has already started. onStart rebuilds and sorts the list, and
 * tapping a row opens a TimePickerDialog whose context is the row index. onDialogPositiveClick
 * either saves a new interval directly, or computes a new start time, validates it with the race
 * timer and asks for confirmation; confirmedClicked(1) then queues an update event on the timer.
 * In results mode, EventHandler is registered with the timer between onStart and onStop so the
 * list refreshes when results change.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class WaveStartTimes extends BaseActivity
        implements TimePickerDialog.TimePickerDialogListener {
    private Race race;
    private RaceTimer raceTimer;
    private ListView listView;
    private WaveListAdapter listAdapter;
    private ArrayList<Wave> waves;
    /**
     * True while the list is in interval order and false while it is in name order; the sort
     * toolbar button flips it, and re-sorts after an edit follow it.
     */
    private boolean sortedByTime;
    /**
     * selectedWave and newStartTime carry the picked wave and its computed start time from
     * onDialogPositiveClick to confirmedClicked, across the confirmation dialog.
     */
    private Wave selectedWave;
    /**
     * Results mode, read once from the launching intent; it chooses the nav buttons, what rows
     * show, what the picker edits and whether the timer handler is used.
     */
    private boolean results;
    private long newStartTime;
    private EventHandler eventHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wavestarttime);

        race = theApp.getCurrentRace(true);
        waves = new ArrayList<>();

        Intent intent = getIntent();
        results = intent.getBooleanExtra("Results", false);

        eventHandler = new EventHandler(this);

        Resources res = getResources();
        if (! results) {
            navBar.setLeftButtonText(res.getString(R.string.start_list));
            navBar.setRightButtonText(res.getString(R.string.start));
        } else {
            navBar.createLeftCancelButton();
            navBar.createRightDoneButton();
            raceTimer = theApp.getRaceTimer();
            // Falls back to the current race's timer when the app has no timer or its timer is not
            // running; onStart and onStop rely on raceTimer being set in results mode.
            if (raceTimer == null || (! raceTimer.isRunning())) {
                raceTimer = theApp.getRaceTimerForCurrentRace();
            }
        }
        navBar.setTitle(res.getString(R.string.wave_starttime));
        if (results) {
            ((SpinnerNavBar) navBar).hideSpinner();
        } else {
            ((SpinnerNavBar) navBar).setTitleMenu(this, null);
        }

        setRightButtonOnClickListener(v -> {
            if (! results) {
                if (validateWaves()) {
                    // Only handicap type 5 with an auto mode other than 0 or -1 triggers the
                    // recalculation; StartRace is then opened from the alert's callback rather
                    // than straight away.
                    if (race.handicaps() && race.getHandicap().getType() == 5 &&
                            race.getHandicap().getAutoMode() != 0 &&
                            race.getHandicap().getAutoMode() != -1) {
                        // Recalculate time handicaps from the wave intervals
                        Log.d("WST", String.format("Recalc time handicaps, mode = %d",
                                race.getHandicap().getAutoMode()));
                        recalcHandicaps();
                        final String msg = String.format(getString(R.string.timehandicaps_recalced),
                                RaceUtils.handicapAutoModeToShortString(race.getHandicap().getAutoMode(), getResources()));
                        showAlert(msg, true, (dialog, which) -> startActivity(StartRace.class, 0));
                        return false;
                    }

                    startActivity(StartRace.class, 0);
                }
            } else {
                finish();
            }
            return true;
        });
        setLeftButtonOnClickListener(v -> {
            if (results) {
                finish();
                return false;
            }
            return true;
        });

        addToolbarHelp();
        // Each press switches between name order and interval order, then flips the flag so the
        // next press reverses it.
        addToolbarButton("sortlist", getString(R.string.sort_list), v -> {
            Resources res1 = getResources();
            if (sortedByTime) {
                Collections.sort(waves, new WaveNameComparator());
                setStatusText(res1.getString(R.string.waves_sorted_by_name));
            } else {
                Collections.sort(waves, new WaveIntervalComparator());
                setStatusText(res1.getString(R.string.waves_sorted_by_time));
            }
            sortedByTime = !sortedByTime;
            listAdapter.dataSetChanged();
        });

        setGestureHandler();

        listView = (ListView) findViewById(R.id.wavestartlist);
        // The header is added as not selectable, so the list positions seen by the click listener
        // are one higher than indices into waves.
        listView.addHeaderView(getHeaderView(listView), null, false);

        listAdapter = new WaveListAdapter();
        // Empty header and footer lists are passed because the header was already added to the
        // ListView itself; listAdapter supplies every data row.
        HeaderViewListAdapter headerAdapter = new HeaderViewListAdapter(new ArrayList<>(),
                new ArrayList<>(), listAdapter);
        listView.setAdapter(headerAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                return;    // Header
            }

            position--;     // Adjust for added header

            Wave wave = waves.get(position);
            long dialogTime;

            if (! results) {
                // In results mode the picker is seeded with seconds since midnight in race local
                // time, e.g. a start at 09:30:15.400 gives 34215400 ms, and dividing by 1000 gives
                // 34215 s.
                dialogTime = race.getIntervalSeconds(wave.getInterval());
            } else {
                dialogTime = RaceUtils.milliSecondsSinceMidnight(
                        race.dateToRaceLocalTime(wave.getStartTime() + race.getStartTime())) / 1000;
            }
            TimePickerDialog tpd = TimePickerDialog.newInstance(String.format(getResources()
                            .getString(R.string.select_wave_starttime), wave.getName()),
                    dialogTime, true, false, results ? 24 : 100);
            tpd.setListener(this);
            // Stores the header-adjusted index so onDialogPositiveClick can find the wave again
            // after the dialog closes.
            tpd.setPickerContext(position);
            if (results) {
                tpd.setShowDate(true);
                // Limits the selectable date to today's midnight and preselects the race's local
                // start date, which getDate later adds back in.
                tpd.setMaxDate(RaceUtils.milliSecondsAtMidnight(new Date().getTime()));
                tpd.setDate(race.dateToRaceLocalTime(race.getStartTime()));
            }
            showDialog(tpd, "timepicker");
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        race = theApp.getCurrentRace();
        if (results) {
            raceTimer.setMsgHandler(eventHandler);
        } else {
            if (race.isStarted()) {
                ((SpinnerNavBar) navBar).hideSpinner();
            } else {
                ((SpinnerNavBar) navBar).showSpinner();
                ((SpinnerNavBar) navBar).setTitleMenu(this, this, null);
            }
        }
        // Rebuilding on every start picks up wave changes made elsewhere, and the timer handler is
        // registered before the list is first refreshed.
        initWaves();
        if (! sortedByTime) {
            Collections.sort(waves, new WaveIntervalComparator());
            sortedByTime = true;
        }
        setStatusText(getString(R.string.select_wave_starttimes));
        listAdapter.dataSetChanged();

        // When a resume is pending, continues to StartRace if that is the next activity on the
        // stack; otherwise the stack is cleared so this screen stays open.
        if (theApp.canResume()) {
            if (theApp.getNextResumeActivcity().getActivityId().compareTo(StartRace.class.getName()) == 0) {
                startActivity(StartRace.class, 0);
            } else {
                theApp.clearResumeStack();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (results) {
            raceTimer.removeMsgHandler(eventHandler);
        }
    }

    private void initWaves() {
        waves = new ArrayList<>();
        waves.addAll(race.getWaves());
        // Walks backwards so removing by index does not skip the element that shifts into the
        // removed slot.
        for (int i = waves.size() - 1; i >= 0; i--) {
            Wave wave = waves.get(i);
            if (wave.getRacers().size() == 0) {
                waves.remove(i);
            } else if (! results && race.isRaceActive() && wave.started()) {
                waves.remove(i);
            }
        }
        Collections.sort(waves, new WaveIntervalComparator());
        sortedByTime = true;
    }

    /**
     * Stops at the first unconfigured wave and shows one error; an empty list counts as valid.
     */
    private boolean validateWaves() {
        for (Wave wave : waves) {
            if (! wave.isConfigured()) {
                showErrorDialog();
                return false;
            }
        }
        return true;
    }

    private void recalcHandicaps() {
        // Handicaps come from each wave's interval; modes 2 and 3 use its difference to the last wave's interval.

        if (waves.isEmpty()) {
            return;
        }

        Collections.sort(waves, new WaveIntervalComparator());
        // Taken from the wave that sorts last. For example, with that interval at 300 and a
        // racer's wave at 120, mode 2 gives a handicap of 180 and mode 3 gives -180.
        long lastInterval = waves.get(waves.size() - 1).getInterval();
        for (Racer racer : race.getRacers(true)) {
            // Racers without a wave keep their current handicap, as do all racers under any mode
            // other than 1, 2 or 3.
            if (racer.getWave() == null) {
                continue;
            }
            if (race.getHandicap().getAutoMode() == 1) {
                racer.setHandicap(racer.getWave().getInterval());
            } else if (race.getHandicap().getAutoMode() == 2) {
                racer.setHandicap(lastInterval - racer.getWave().getInterval());
            } else if (race.getHandicap().getAutoMode() == 3) {
                racer.setHandicap(racer.getWave().getInterval() - lastInterval);
            }
        }
        // Saved once after every racer has been updated.
        race.save(true);
    }

    private void showErrorDialog() {
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getString(R.string.waves_not_configured));
        builder.setPositiveButton(res.getString(R.string.OK), (dialog, id) -> {
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public View getHeaderView(ViewGroup parent) {
        View headerView = getLayoutInflater().inflate(R.layout.distancelist_header, parent, false);
        ImageView img = (ImageView) headerView.findViewById(R.id.rowimage);
        img.setVisibility(View.INVISIBLE);
        TextView distance = (TextView) headerView.findViewById(R.id.lapview);
        distance.setText("Start time");
        TextView name = (TextView) headerView.findViewById(R.id.rowview);
        name.setText(getResources().getString(R.string.wave));
        return headerView;
    }

    @Override
    public void onDialogPositiveClick(TimePickerDialog dialog) {
        // Combines the picker fields into seconds, e.g. 1 h 2 min 5 s gives 3725.
        long seconds = dialog.getSelectedHours() * 3600L + dialog.getSelectedMinutes() * 60L +
                dialog.getSelectedSeconds();
        int position = (int) dialog.getPickerContext();
        selectedWave = waves.get(position);
        if (! results) {
            selectedWave.setInterval(race.getIntervalFromSeconds((int) seconds));
            selectedWave.save();
            Collections.sort(waves, sortedByTime ? new WaveIntervalComparator() : new WaveNameComparator());
            listAdapter.dataSetChanged();
        } else {
            // The seconds of day plus the chosen date form a local timestamp, which
            // raceLocalDateToTime turns into an absolute time.
            newStartTime = seconds * 1000;
            newStartTime += dialog.getDate();
            // New start time is in race local time, so convert it back
            newStartTime = race.raceLocalDateToTime(newStartTime);
            long rst = race.getStartTime() + selectedWave.getStartTime();
            // The current absolute start is cut to whole seconds before the difference is taken,
            // because the picker works in seconds. If the current start ends in .400 and the same
            // second is picked, offset is 0 and the wave keeps its exact start; picking one second
            // later gives 1000 and keeps the .400.
            long offset = newStartTime - (rst - (rst % 1000));
            newStartTime = selectedWave.getStartTime() + offset;
            Log.d("DPC", String.format("Diff = %sms", newStartTime - selectedWave.getStartTime()));

            // A result of 0 asks for confirmation with parameter 1, and 1 reports a start in the
            // future. Any other code reports an invalid start that names a lap or race, or the
            // lc_start text when the code is 3.
            int rc = raceTimer.validateNewWaveStartTime(selectedWave, newStartTime);
            if (rc == 0) {
                showConfirmDialog(getResources().getString(R.string.change_wave_start_time), 1, true, true);
            } else {
                if (rc == 1) {
                    showAlert(getString(R.string.error_future_wave_starttime), true);
                } else {
                    String descr;
                    if (theApp.getCurrentRace().multiLap()) {
                        descr = getString(R.string.lap);
                    } else {
                        descr = getString(R.string.race);
                    }
                    if (rc == 3) {
                        descr = getString(R.string.lc_start);
                    }
                    String msg = String.format(getString(R.string.error_invalid_wave_starttime), dialog.getSelectedTime(), descr);
                    showAlert(msg, true);
                }
            }
        }
    }

    @Override
    public void onDialogNegativeClick(TimePickerDialog dialog) {
    }

    @Override
    protected void confirmedClicked(long param) {
        // Parameter 1 is the one passed by the wave start confirmation; every other value goes to
        // the base class.
        if (param == 1) {
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_WAVE_START);
            event.setWave(selectedWave);
            event.setTime(newStartTime);
            raceTimer.addEvent(event);
            // Hides the left button, which in results mode is the Cancel button created in
            // onCreate, once a change has been queued.
            navBar.hideLeftButton(true);
            // Re-sort array in case sort order has changed
            Collections.sort(waves, sortedByTime ? new WaveIntervalComparator() : new WaveNameComparator());
            listAdapter.dataSetChanged();
        } else {
            super.confirmedClicked(param);
        }
    }

    /**
     * Reads the activity's waves field on each call, so every reassignment or sort of that list
     * must be followed by dataSetChanged.
     */
    public class WaveListAdapter extends ListViewAdapter {
        @Override
        public int getCount() {
            return waves.size();
        }

        @Override
        public Object getItem(int position) {
            return waves.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Reuses the recycled row view when one is given, and inflates a new one only when
            // none is available.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.distancerow, parent, false);
            }
            Wave wave = (Wave) getItem(position);
            TextView waveName = (TextView) v.findViewById(R.id.rowview);
            waveName.setText(wave.getName());
            TextView startTime = (TextView) v.findViewById(R.id.lapview);
            if (! results) {
                // A negative interval shows as "-" in setup mode, and a wave that has not started
                // shows as "-" in results mode.
                if (wave.getInterval() >= 0) {
                    startTime.setText(RaceUtils.formatTimeMedium(race.getIntervalSeconds(wave.getInterval())));
                } else {
                    startTime.setText("-");
                }
            } else {
                if (wave.started()) {
                    startTime.setText(RaceUtils.formatTimeMedium(RaceUtils.milliSecondsSinceMidnight(
                            race.dateToRaceLocalTime(wave.getStartTime() + race.getStartTime())) / 1000));
                } else {
                    startTime.setText("-");
                }
            }
            ImageView imgArrow = (ImageView) v.findViewById(R.id.rowimage);
            if (imgArrow != null) {
                imgArrow.setVisibility(View.INVISIBLE);
            }
            return v;
        }
    }

    /**
     * A static class with an explicit reference to the activity; it ignores every message except
     * RESULTS_UPDATED, and for that one it only redraws the list.
     */
    static class EventHandler extends Handler {
        final WaveStartTimes myActivity;

        public EventHandler(WaveStartTimes activity) {
            // The no-argument Handler constructor binds to the looper of the thread it runs on,
            // here the main thread, because it is constructed in onCreate.
            super();
            myActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == RaceEvent.EVENT_TYPE_RESULTS_UPDATED) {
                myActivity.listAdapter.dataSetChanged();
            }
        }
    }

}
