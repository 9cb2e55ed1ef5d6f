/*
 * Lets the user give the current race's racers bib numbers or start intervals automatically,
 * chosen by the "AssignType" extra. An AssignByFragment supplies the order mode, the first value
 * and the racer list. Done dispatches to one of four assign methods, each writing every racer
 * inside a single database transaction, then returns RESULT_OK. Toolbar buttons cycle the sort
 * column, which the fragment applies, and reset all assignments after a Yes/No confirmation. Once
 * the fragment reports an assignment, the Cancel button is hidden.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Locale;

public class AutoAssign extends BaseActivity
implements AssignByFragment.OnAssignByListener {
    /**
     * Values of assignType; the rest of the class compares against the literal 0 for bibs.
     */
    public static final int ASSIGN_BIBS = 0;
    public static final int ASSIGN_START_TIMES = 1;
    private int assignType;
    /**
     * Assign-by modes returned by the fragment; only random and start-list order are acted on in
     * autoAssignBibs and autoAssignIntervals, so other values leave racers unchanged.
     */
    public static final int ASSIGN_RANDOM_ORDER = 0;
    public static final int ASSIGN_STARTLIST_ORDER = 1;
    public static final int ASSIGN_MAX_VALUE = 1;
    public static final int ASSIGN_BYCATEGORY_ORDER = 2;
    public static final int ASSIGN_BYDISTANCE_ORDER = 3;
    private AssignByFragment assignFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.autoassign);
        final Intent intent = getIntent();
        // A missing extra defaults to 0, so the screen opens in bib mode.
        this.assignType = intent.getIntExtra("AssignType", 0);
        final Resources res = getResources();
        navBar.createLeftCancelButton();
        navBar.createRightDoneButton();
        if (this.assignType == 0) {
            navBar.setTitle(res.getString(R.string.assign_bibs));
        } else {
            navBar.setTitle(res.getString(R.string.assign_start_times));
            // Only the start-time mode sets an initial status line.
            setStatusText(res.getString(R.string.auto_assign_starttimes));
        }
        // Done runs the assignment before finishing, so every racer is saved before the caller
        // receives RESULT_OK.
        setRightButtonOnClickListener(v -> {
            if (assignType == 0) {
                autoAssignBibs(assignFragment.getAssignBy(), assignFragment.getFirst());
            } else {
                autoAssignIntervals(assignFragment.getAssignBy(), assignFragment.getFirst());
            }
            setResult(RESULT_OK, new Intent(Intent.ACTION_PICK));
            finish();
            return true;
        });

        setLeftButtonOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
            return false;
        });

        addToolbarHelp();
        addToolbarButton("sortlist", getString(R.string.sort_list), v -> {
            nextSortColumn();
            // When the fragment reports the sort was not applied, the status line keeps its
            // previous text.
            if (!assignFragment.sort(sortColumns[sortColumn])) return;
            final Resources res1 = getResources();
            final Race race1 = theApp.getCurrentRace();
            final String text = res1.getString(R.string.sort_order_racers);
            final String sortText = RaceUtils.sortColumnToString(
                    sortColumns[sortColumn], res1);
            // The format string takes the sort column's name, then the racer count from
            // getRacers(false).
            setStatusText(String.format(
                    Locale.getDefault(),
                    text,
                    sortText,
                    race1.getRacers(false).size()));
        });
        addToolbarButton(
                this.assignType == 0 ? "resetbibs" : "resettimes",
                getString(this.assignType == 0 ? R.string.reset_bibs : R.string.reset_times),
                v -> showResetDialog());
        // On recreation the fragment manager restores the fragment itself, so it is only looked
        // up; adding it again would put a second fragment in the container.
        if (savedInstanceState == null) {
            loadFragment();
        } else {
            findFragment();
        }
        final Race race = theApp.getCurrentRace();
        final Race raceChip = theApp.getCurrentRace(true);
        // With neither race available there is nothing to assign, so the screen closes as
        // cancelled; sort columns are only set up when a race exists.
        if (race == null && raceChip == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            initSortColumns(false, true, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void loadFragment() {

        final FragmentManager fm = this.getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        assignFragment = new AssignByFragment();
        assignFragment.setAssignType(assignType);
        ft.add(R.id.assignby_container, assignFragment);
        ft.commit();
    }

    private void findFragment() {

        final FragmentManager fm = this.getFragmentManager();
        assignFragment = (AssignByFragment) fm
                .findFragmentById(R.id.assignby_container);
    }

    private void showResetDialog() {

        final Resources res = getResources();
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        if (assignType == 0) {
            adb.setMessage(res.getString(R.string.reset_all_bibs));
        } else {
            adb.setMessage(res.getString(R.string.reset_all_starttimes));
        }
        adb.setPositiveButton(res.getString(R.string.Yes), (dialog, which) -> {
            resetAssignments();
            dialog.dismiss();
        });
        adb.setNegativeButton(res.getString(R.string.No), (dialog, which) -> dialog.dismiss());
        final AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * Clears the race's amap if present, then zeroes every bib (and a relay team's shared bib) or
     * sets every interval to -1. If any save throws, setTransactionSuccessful is skipped and
     * endTransaction in the finally block rolls back all writes. The fragment is told afterwards
     * so its view matches.
     */
    private void resetAssignments() {

        final Race race = theApp.getCurrentRace();
        if (race.getAmap() != null) {
            race.getAmap().reset();
        }
        final DatabaseOpenHelper database = FenraroApplication
                .getInstance().getDatabase();
        database.beginTransaction();
        try {
            if (assignType == 0) {
                for (final Racer racer : race.getRacers(true)) {
                    racer.setBib(0);
                    if (racer instanceof RelayTeam) {
                        ((RelayTeam) racer).setSharedBib(0);
                    }
                    racer.save(false);
                }
            } else {
                for (final Racer racer : race.getRacers(true)) {
                    racer.setInterval(-1);
                    racer.save(false);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        assignFragment.allReset();
    }

    /**
     * Bibs must start at 1 or higher; a first value of 0 or less leaves everything unchanged.
     */
    private void autoAssignBibs(int assignBy, int first) {

        if (first <= 0) {
            return;
        }
        if (assignBy == ASSIGN_RANDOM_ORDER) {
            assignBibsRandomly(assignFragment.getRacers(), first);
        } else if (assignBy == ASSIGN_STARTLIST_ORDER) {
            assignBibsInStartListOrder(assignFragment.getRacers(), first);
        }
    }

    private void autoAssignIntervals(int assignBy, int first) {

        // Unlike bibs, intervals may start at 0.
        if (first < 0) {
            return;
        }
        if (assignBy == ASSIGN_RANDOM_ORDER) {
            assignIntervalsRandomly(assignFragment.getRacers(), first);
        } else if (assignBy == ASSIGN_STARTLIST_ORDER) {
            assignIntervalsInStartListOrder(assignFragment.getRacers(), first);
        }
    }

    private void assignBibsRandomly(ArrayList<Racer> racerList, int first) {

        final Race race = theApp.getCurrentRace();
        race.resetDNSRacers(true, false);
        // Caps the count so no number reaches 100000; with first 99998 and five racers only two
        // numbers (99998, 99999) are made and the last three racers in the list keep their bibs.
        final int numAssigned = Math.min(racerList.size(), 100000 - first);
        final int numbers[] = new int[numAssigned];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = first + i;
        }
        // Shuffles the consecutive numbers, so racer i gets a random but distinct value from the
        // block.
        RaceUtils.randomPermutation(numbers);
        final DatabaseOpenHelper database = FenraroApplication
                .getInstance().getDatabase();
        database.beginTransaction();
        try {
            for (int i = 0; i < numAssigned; i++) {
                final Racer racer = racerList.get(i);
                // Relay teams get the number as a shared bib instead of their own bib.
                if (racer instanceof RelayTeam) {
                    ((RelayTeam) racer).setSharedBib(numbers[i]);
                } else {
                    racer.setBib(numbers[i]);
                }
                racer.save(false);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void assignBibsInStartListOrder(ArrayList<Racer> racerList,
                                            int first) {

        final Race race = theApp.getCurrentRace();
        race.resetDNSRacers(true, false);
        final DatabaseOpenHelper database = FenraroApplication
                .getInstance().getDatabase();
        database.beginTransaction();
        try {
            // Bibs follow list position: with first 10, the third racer gets 12.
            for (int i = 0; i < racerList.size(); i++) {
                final int bib = i + first;
                // Stops at the race's maximum bib, so racers beyond that point keep their previous
                // bibs.
                if (bib > Race.MAX_BIBNUMBER) {
                    break;
                }
                final Racer racer = racerList.get(i);
                if (racer instanceof RelayTeam) {
                    ((RelayTeam) racer).setSharedBib(bib);
                } else {
                    racer.setBib(bib);
                }
                racer.save(false);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void assignIntervalsRandomly(ArrayList<Racer> racerList, int first) {

        final Race race = theApp.getCurrentRace();
        race.resetDNSRacers(false, true);
        // One interval per racer with no cap; with first 0 and three racers, the values 0, 1 and 2
        // are shuffled among them.
        final int interval[] = new int[racerList.size()];
        for (int i = 0; i < interval.length; i++) {
            interval[i] = first + i;
        }
        RaceUtils.randomPermutation(interval);
        final DatabaseOpenHelper database = FenraroApplication
                .getInstance().getDatabase();
        database.beginTransaction();
        try {
            for (int i = 0; i < interval.length; i++) {
                final Racer racer = racerList.get(i);
                racer.setInterval(interval[i]);
                racer.save(false);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private void assignIntervalsInStartListOrder(ArrayList<Racer> racerList,
                                                 int first) {

        final Race race = theApp.getCurrentRace();
        race.resetDNSRacers(false, true);
        final DatabaseOpenHelper database = FenraroApplication
                .getInstance().getDatabase();
        database.beginTransaction();
        try {
            for (int i = 0; i < racerList.size(); i++) {
                // Start-list order gives consecutive intervals by position: first 5 yields 5, 6,
                // 7.
                final int interval = first + i;
                final Racer racer = racerList.get(i);
                racer.setInterval(interval);
                racer.save(false);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    //***********************************
    // Interface OnAssignByListener
    //***********************************
    @Override
    public void onAssigned(AssignByFragment fragment) {
        // Nobody can cancel now
        navBar.hideLeftButton(true);
    }

}
