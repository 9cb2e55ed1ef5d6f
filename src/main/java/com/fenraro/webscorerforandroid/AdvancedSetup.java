/*
 * Screen for renaming the current race and choosing its start type. onCreate loads the race,
 * adjusts its timing flags and wires the nav buttons, the name field and the start-type radio
 * groups. Choosing a start type swaps an options fragment in details_container and saves the race.
 * The edit and cancelled fields link the nav buttons, the title menu and toggleFocus: the buttons
 * set cancelled and clear focus, and toggleFocus then commits or reverts the name. A one-shot
 * location lookup fills in coordinates when the race has none.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Implements the mass-options listener so that changes made in MassOptionsFragment refresh the
 * right button label and the name field here.
 */
public class AdvancedSetup extends BaseActivity implements MassOptionsFragment.MassOptionsListener {
    private Race race;
    private EditText raceName;
    /**
     * Read from the "NewRace" intent extra; used only to turn on bibs for a new race under the
     * split timer.
     */
    private boolean newRace;
    /**
     * True while the name field has focus; it switches the nav buttons between Cancel/Done and
     * Select/next screen.
     */
    private boolean edit;
    /**
     * Set before clearFocus() so that toggleFocus restores the stored name instead of committing
     * the typed text; toggleFocus resets it afterwards.
     */
    private boolean cancelled;
    private SegmentedRadioGroup groupA;
    private SegmentedRadioGroup groupB;
    /**
     * Treats the two segmented groups as one selection. onCreate and onStart use indices 0 mass, 1
     * wave, 2 individual, 3 interval, 4 pursuit.
     */
    private StackedSegmentedRadioGroup startType;
    private TextView startTypeLabel;
    private IntervalOptionsFragment iof;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.racesetup);

        Intent intent = getIntent();
        newRace = intent.getBooleanExtra("NewRace", false);

        // A null race ends the activity at once, before any view is bound.
        race = theApp.getCurrentRace(true);
        if (race == null) {
            stopActivity();
            return;
        }
        // Under the split timer, the race gets split-timing setup, and a new race without bibs is
        // switched to bibs and saved. Otherwise the race is forced onto a start list with
        // self-timing, any-order and multi-run off, and is saved only when it was not already
        // using a start list or was self-timed.
        if (theApp.isSplitTimer()) {
            race.initForSplitTiming();
            if (newRace && !race.useBibs()) {
                race.setUseBibs(true);
                race.save(false);
            }
        }
        else if (!race.useStartList() || race.isSelfTimed()) {
            race.setUseStartList(true);
            race.setSelfTimed(false);
            race.setAnyOrder(false);
            race.setMultiRun(false);
            race.save(false);
        }

        Resources res = getResources();
        navBar.setLeftButtonText(res.getString(R.string.select));
        // The label names the next screen that the right button opens: lap setup for start-list
        // races, otherwise the start screen.
        if (race.useStartList()) {
            navBar.setRightButtonText(res.getString(R.string.lap_setup));
        }
        else
            navBar.setRightButtonText(res.getString(R.string.Start));
        navBar.setTitle(res.getString(R.string.advanced_setup));
        ((SpinnerNavBar) navBar).setTitleMenu(this, (Activity activity) -> {
            cancelled = true;
            raceName.clearFocus();
        });

        // In edit mode this acts as Done. A trimmed name shorter than 4 characters (for example "
        // ab " becomes "ab", length 2) shows an alert and returns false. Otherwise clearing focus
        // with cancelled false makes toggleFocus commit the name. Outside edit mode it opens
        // DetailSetup or StartRace.
        setRightButtonOnClickListener((view) -> {
            if (edit) {
                if (raceName.getText().toString().trim().length() < 4) {
                    showAlert(RaceUtils.minLengthError("Race name", 4), true);
                    return false;
                }
                cancelled = false;
                raceName.clearFocus();
            } else {
                if (race.useStartList()) {
                    startActivity(DetailSetup.class, 0);
                } else {
                    startActivity(StartRace.class, 0);
                }
            }

            return true;
        });

        setLeftButtonOnClickListener((view) -> {
            // In edit mode this acts as Cancel: it reverts through toggleFocus and returns false.
            // Outside edit mode it returns true.
            if (edit) {
                cancelled = true;
                raceName.clearFocus();
            } else {
                return true;
            }

            return false;
        });

        addToolbarHelpBlogAndSettings(null);

        setGestureHandler();


        raceName = findViewById(R.id.editracename);
        raceName.setText(race.getRaceName());
        // Handles Done and Enter (IME_NULL). A reserved name is replaced by the race's stored
        // name. A name under 4 characters raises an alert and consumes the action. A valid name is
        // saved through the app's current race.
        raceName.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId== EditorInfo.IME_ACTION_DONE) || (actionId==EditorInfo.IME_NULL)) {
                String s = v.getText().toString().trim();
                if (!RaceUtils.reservedName(s)) {
                    if (s.length() < 4) {
                        showAlert(RaceUtils.minLengthError("Race name", 4), true);
                        return true;
                    }
                    theApp.getCurrentRace().setRaceName(s);
                    theApp.getCurrentRace().save(false);
                } else
                    v.setText(race.getName());
            }
            return false;
        });

        raceName.setOnFocusChangeListener(this::toggleFocus);

        // A tap released inside the right-hand compound drawable while focused clears the text.
        // That drawable is the clear icon set by toggleFocus, and index 2 is the right slot in the
        // left, top, right, bottom array.
        raceName.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (raceName.hasFocus()) {
                    final int DRAWABLE_RIGHT = 2;
                    Drawable[] drawables = raceName.getCompoundDrawables();
                    if ((drawables.length > DRAWABLE_RIGHT) && (drawables[DRAWABLE_RIGHT] != null) &&
                            (event.getRawX() >= (raceName.getRight() - drawables[DRAWABLE_RIGHT].getBounds().width()))) {
                        raceName.setText("");
                        return true;
                    }
                }
            }
            return false;
        });

        groupA = findViewById(R.id.radiogrp_starttypea);
        groupB = findViewById(R.id.radiogrp_starttypeb);
        startType = new StackedSegmentedRadioGroup(groupA, groupB);
        startTypeLabel = findViewById(R.id.starttype);

        // Split subscriptions only offer interval starts, so both groups are hidden and the label
        // reads as interval.
        if (theApp.isSplitSubscription()) {
            groupA.setVisibility(View.GONE);
            groupB.setVisibility(View.GONE);
            startTypeLabel.setText(R.string.starttype_interval);
            setStatusText(getString(R.string.specify_interval_options));
        }
        else {
            groupA.setVisibility(View.VISIBLE);
            groupB.setVisibility(View.VISIBLE);
            startTypeLabel.setText(R.string.starttype);
            setStatusText(getString(R.string.select_start_type));
        }
        // Each case acts only when its button is checked. After the switch, shared follow-up rules
        // run and the race is saved once, recalculating only when the pursuit case asks for it.
        startType.setOnClickListener((View view) -> {
            boolean calcAverage = false;
            boolean checked = ((RadioButton) view).isChecked();
            int id = view.getId();
            switch (id) {
                // Individual starts have no options fragment and no synch mode, and leave
                // at-finish timing mode for normal timing.
                case R.id.radio_individual:
                    if (checked) {
                        removeRaceOptionsFragment();
                        race.setStartType(Race.StartType.Individual);
                        race.setSynchMode(Race.SynchMode.None);
                        if (race.isAtFinishTimingMode())
                            race.setTimingMode(Race.TimingMode.Normal);
                    }
                    break;
                case R.id.radio_mass:
                    if (checked) {
                        showRaceOptionsFragment(R.id.radio_mass);
                        race.setStartType(Race.StartType.Mass);
                        race.setSynchTimes(false);
                    }
                    break;
                case R.id.radio_interval:
                    if (checked) {
                        showRaceOptionsFragment(R.id.radio_interval);
                        race.setStartType(Race.StartType.Interval);
                        race.setChipStart(false);
                    }
                    break;
                // The old interval settings are captured before both are forced to 1. If either
                // differed (for example 2 racers every 30), recalcIntervals(2, 30) runs and its
                // result becomes the save flag.
                case R.id.radio_pursuit: {
                    if (checked) {
                        removeRaceOptionsFragment();
                        int racersPerInterval = race.getRacersPerInterval();
                        int startInterval = race.getStartInterval();
                        race.setStartType(Race.StartType.Pursuit);
                        race.setStartInterval(1);
                        race.setRacersPerInterval(1);
                        race.setChipStart(false);
                        if (racersPerInterval != 1 || startInterval != 1)
                            calcAverage = race.recalcIntervals(racersPerInterval, startInterval);
                    }
                }
                    break;
                case R.id.radio_wave:
                    if (checked) {
                        showRaceOptionsFragment(R.id.radio_wave);
                        race.setStartType(Race.StartType.Wave);
                        // Interval wave starts use one racer per interval of 1; other wave starts
                        // turn off synch times.
                        if (race.isIntervalWaveStart()) {
                            race.setRacersPerInterval(1);
                            race.setStartInterval(1);
                        }
                        else
                            race.setSynchTimes(false);
                        // Non-custom wave types are checked against the race. The first test
                        // resets any type to Undefined when the race lacks multiple categories.
                        // Undefined then falls back to Distance, Category or Custom in that order.
                        // Example: several distances, one category, type Category becomes
                        // Undefined, then Distance.
                        if (race.getWaveType() != Race.WaveType.Custom) {
                            if ((race.getWaveType() == Race.WaveType.DistCat && !race.multiDistance()) || !race.multiCategory())
                                race.setWaveType(Race.WaveType.Undefined);
                            if (race.getWaveType() == Race.WaveType.Distance && !race.multiDistance())
                                race.setWaveType(Race.WaveType.Undefined);
                            if (race.getWaveType() == Race.WaveType.Category && !race.multiCategory())
                                race.setWaveType(Race.WaveType.Undefined);
                            if (race.getWaveType() == Race.WaveType.Undefined) {
                                if (race.multiDistance())
                                    race.setWaveType(Race.WaveType.Distance);
                                else if (race.multiCategory())
                                    race.setWaveType(Race.WaveType.Category);
                                else
                                    race.setWaveType(Race.WaveType.Custom);
                            }
                        }
                    }
                    break;
            }
            // Any start other than mass needs a start list, so the next screen becomes lap setup.
            if (!race.isMassStart()) {
                race.setUseStartList(true);
                navBar.setRightButtonText(getResources().getString(R.string.lap_setup));
            }
            FenraroApplication theApp = FenraroApplication.getInstance();
            // Outside split subscriptions, any non-interval start stores encodeProSplitMode(false)
            // both in the "ProSplitTimer" preference and in the app.
            if (!theApp.isSplitSubscription() && !race.isIntervalStart()) {
                SharedPreferences prefs = theApp.getPreferences();
                SharedPreferences.Editor prefsEditor = prefs.edit();
                int timerMode = theApp.encodeProSplitMode(false);
                prefsEditor.putInt("ProSplitTimer", timerMode);
                prefsEditor.apply();
                theApp.setProSplitTimer(timerMode);
            }
            race.save(calcAverage);

        });

        // Mass, wave and interval also fire a click so their options fragment appears, which
        // re-runs the handler and saves the race. Individual and pursuit are only selected, so no
        // recalculation happens on load.
        if (race.isMassStart()) {
            startType.setSelected(0, true);
            startType.generateOnClickEvent(0);
        } else if (race.isWaveStart()) {
            startType.setSelected(1, true);
            startType.generateOnClickEvent(1);
        } else if (race.isIndividualStart()) {
            startType.setSelected(2, true);
        } else if (race.isIntervalStart()) {
            startType.setSelected(3, true);
            startType.generateOnClickEvent(3);
        } else if (race.isPursuitStart()) {
            startType.setSelected(4, true);
        }

        // A latitude of exactly 0 is treated as unset.
        if (race.getLatitude() == 0) {
            startLocationUpdates();
        }

        // When the screen is recreated during an edit, focus and the soft keyboard are restored
        // 200 ms later, but only without a hardware keyboard.
        if (savedInstanceState != null && (savedInstanceState.getBoolean("Edit", false))) {
            if (!RaceUtils.hasHardwareKeyboard()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    raceName.postDelayed(() -> {
                        raceName.requestFocus();
                        imm.showSoftInput(raceName, 0);
                    }, 200);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-reads the current race on each start and refreshes the name field from it.
        race = theApp.getCurrentRace();
        raceName.setText(race.getRaceName());

        // When a resume is pending, the next saved activity id is matched against the class names
        // of DetailSetup and StartRace to relaunch that screen. Any other id clears the resume
        // stack.
        if (theApp.canResume()) {
            FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
            if (state.getActivityId().compareTo(DetailSetup.class.getName()) == 0)
                startActivity(DetailSetup.class, 0);
            else if (state.getActivityId().compareTo(StartRace.class.getName()) == 0)
                startActivity(StartRace.class, 0);
            else
                theApp.clearResumeStack();
        }

        // Only the selection is synced here. No click events fire, so fragments and saved settings
        // are left as they are.
        if (race.isMassStart()) {
            startType.setSelected(0, true);
        } else if (race.isWaveStart()) {
            startType.setSelected(1, true);
        } else if (race.isIndividualStart()) {
            startType.setSelected(2, true);
        } else if (race.isIntervalStart()) {
            startType.setSelected(3, true);
        } else if (race.isPursuitStart()) {
            startType.setSelected(4, true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate to reopen the keyboard on the name field.
        bundle.putBoolean("Edit", edit);
    }

    @Override
    public void onKeyboardStateChanged(boolean bShown) {
        // Hiding the keyboard ends an edit by clearing focus. Unless cancelled was set,
        // toggleFocus then commits the name.
        if (!bShown && edit) {
            raceName.clearFocus();
        }
    }

    /**
     * Replaces whatever fragment is in details_container. A type with no case commits an empty
     * transaction.
     */
    private void showRaceOptionsFragment(int type) {

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (type) {
            case R.id.radio_mass: {
                MassOptionsFragment mof = new MassOptionsFragment();
                fragmentTransaction.replace(R.id.details_container, mof);
            }
            break;

            case R.id.radio_wave: {
                WaveOptionsFragment wof = new WaveOptionsFragment();
                fragmentTransaction.replace(R.id.details_container, wof);
            }
            break;

            case R.id.radio_interval: {
                iof = new IntervalOptionsFragment();
                          fragmentTransaction.replace(R.id.details_container, iof);
            }
            break;
        }
        fragmentTransaction.commit();
    }

    /**
     * Commits even when the container is empty, which leaves it empty.
     */
    private void removeRaceOptionsFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.details_container);
        if (fragment != null)
            fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onMassOptionChanged(MassOptionsFragment f, int opt) {
        // The mass options may change whether the race uses a start list, so the right button
        // label is recomputed.
        Resources res = getResources();
        if (race.useStartList())
            navBar.setRightButtonText(res.getString(R.string.lap_setup));
        else
            navBar.setRightButtonText(res.getString(R.string.Start));
        raceName.setText(race.getRaceName());
    }

    /** Register for the updates when Location is changed */
    private void startLocationUpdates() {
        // Uses the best enabled provider at medium accuracy with cost allowed. A last known fix is
        // written to the current race at once, then one fresh update is requested. Passing a null
        // looper delivers the update on the calling thread's looper. A SecurityException from
        // missing location permission is only logged.
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return;
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        String locationProvider = lm.getBestProvider(criteria, true);
        if (locationProvider != null) {
            try {
                Location loc = lm.getLastKnownLocation(locationProvider);
                if (null != loc) {
                    Race r = theApp.getCurrentRace();
                    r.setLatitude(loc.getLatitude());
                    r.setLongitude(loc.getLongitude());
                    Log.d("startLocationUpdates", String.format("lat %f, long %f", r.getLatitude(), r.getLongitude()));
                }
                lm.requestSingleUpdate(locationProvider, locationListener, null);
            }
            catch (SecurityException se) {
                Log.d("Location", se.toString());
            }
        }
    }

    /**
     * One-shot listener. The first fix is written to the current race when one exists, and then
     * the listener unregisters itself. A disabled provider also unregisters it. Exceptions from
     * removeUpdates are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (null != location) {
              Race r = theApp.getCurrentRace();
              if (null != r) {
                  r.setLatitude(location.getLatitude());
                  r.setLongitude(location.getLongitude());
                  Log.d("LocationListener", String.format("lat %f, long %f", r.getLatitude(), r.getLongitude()));
              }
            }
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null)
                try {
                    lm.removeUpdates(locationListener);
                } catch (Exception e) {}
        }

        @Override
        public void onProviderDisabled(String provider) {
            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (lm != null)
                try {
                    lm.removeUpdates(locationListener);
                }
                catch (Exception e) {}
        }

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Gaining focus enters edit mode: Cancel/Done buttons and the clear icon. Losing focus commits
     * the trimmed name only when it is not cancelled, not reserved and at least 4 characters long.
     * In every other case the name reverts to race.getName(). It then resets both flags and the
     * nav bar, and hides the soft keyboard if it is showing, falling back to raceName when view is
     * null.
     */
    private void toggleFocus(View view, boolean hasFocus) {
        Resources res = getResources();

        if (hasFocus) {
            edit = true;
            cancelled = false;
            navBar.createLeftCancelButton();
            navBar.createRightDoneButton();
            raceName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_black_24dp, 0);
        }
        else {
            raceName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.edit_small, 0);
            if (!cancelled) {
                String s = raceName.getText().toString().trim();
                if (!RaceUtils.reservedName(s) && s.length() >= 4) {
                    race.setName(s);
                    race.save(false);
                }
                else
                    raceName.setText(race.getName());
            }
            else
                raceName.setText(race.getName());
            cancelled = false;
            edit = false;
            navBar.setDefaultImages();
            navBar.setLeftButtonText(res.getString(R.string.select));
            navBar.setRightButtonText(res.getString(R.string.lap_setup));
            if (keyboardVisible) {
                View v = view;
                if (null == v)
                    v = raceName;
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != imm)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}
