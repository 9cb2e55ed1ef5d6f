/*
 * Sets up and starts a race from one screen. It picks or creates the current race, lets the user
 * rename it, choose bibs with names or names only, and choose a start list or timing at the
 * finish. Without a start list it hosts a StartRaceControlFragment whose start button either opens
 * RaceFinish at once or runs a countdown. A Handler reposts a Runnable each second, and at zero
 * the countdown opens RaceFinish with the start time. With a start list the fragment is removed
 * and the right nav button leads, through an optional name picker, to StartList. The countdown
 * fields are shared by the button handler, the tick and the saved instance state, and a non-zero
 * timerStartTime means a countdown is running.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleRace extends BaseActivity implements StartRaceControlFragment.OnStartRaceControlListener, NamePicker.NamePickerListener {

    /**
     * Index into R.array.startrace_status of the status last shown, so that updateStatus(-1) can
     * show it again.
     */
    private int startButtonState = 0;
    private EditText raceName;
    /**
     * True while the race name field has focus; the nav buttons then act as Cancel and Done
     * instead of Home and Start List.
     */
    private boolean edit;
    /**
     * Set by the Cancel button just before focus is cleared, so that toggleFocus restores the old
     * name instead of saving the typed one.
     */
    private boolean cancelled;
    private RaceTimer raceTimer;
    private SegmentedRadioGroup massOptions, startlist;
    private Race race;
    private StartRaceControlFragment controlFragment;
    private boolean audibleBeep;
    /**
     * Countdown second that last beeped, or 0 when none has; it stops a second from beeping twice.
     */
    private long lastBeep;
    /**
     * Wall-clock milliseconds of the last countdown tick, or 0 when no countdown runs; each tick
     * resets it to now, so the next tick measures only the time since.
     */
    private long timerStartTime = 0;
    private long secondsToRaceStart;
    /**
     * Set once the name picker has been completed, so the right button then goes straight to
     * StartList; the Home button resets it.
     */
    private boolean nameListShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simplerace);

        race = theApp.getCurrentRace();
        // A missing or completed race is replaced by a new one, and an existing race that has not
        // started is re-initialised; a started race is used unchanged.
        if (race == null || race.completed() ) {
            // We need a new race
            theApp.setCurrentRace(Race.createNewRace());
            theApp.saveCurrentRaceId(theApp.getCurrentRace());
            race = theApp.getCurrentRace();
            // A new race that comes with the start list on has it turned off and saved, so this
            // screen opens in timing-at-finish mode.
            if (race.useStartList()) {
                race.setUseStartList(false);
                race.save(false);
            }
        }else if (!race.isStarted()) {
            race.initSimpleRace();
        }

        theApp.saveUnfinishedRaceId(race);

        // One RaceTimer is kept app-wide; it is created on first use and otherwise pointed at this
        // race.
        raceTimer = theApp.getRaceTimer();
        if (raceTimer == null) {
            raceTimer = new RaceTimer(race, null);
            theApp.setRaceTimer(raceTimer);
        }else{
            raceTimer.setRace(race);
        }

        Resources res = getResources();
        navBar.setLeftButtonText(res.getString(R.string.home));
        setRightNavButtonText();
        navBar.setTitle(res.getString(R.string.advanced_setup));
        // In edit mode, Done clears focus so toggleFocus saves the name. Otherwise, with a start
        // list, the first press shows the name picker when showNameList allows it, and later
        // presses open StartList.
        setRightButtonOnClickListener(view -> {
            if (edit) {
                // Save race name
                cancelled = false;
                raceName.clearFocus();
            }else if (race.useStartList()) {
                //Done - go to start list
                if (nameListShown || !showNameList()) {
                    startActivity(StartList.class, 0);
                }else{
                    // Initialize start list from entered name list
                    showNamePicker();
                }
            }
            return true;
        });
        setLeftButtonOnClickListener((view) -> {
            // In edit mode, Cancel sets cancelled before clearing focus so the edit is discarded.
            // Outside edit mode it resets nameListShown before going home.
            if (edit) {
                // Cancel - do not save race name
                cancelled = true;
                raceName.clearFocus();
                return false;
            }else{
                // Cancel - go back to menu
                nameListShown = false;
                return true;
            }
        });

        // Opens an editable NamePicker with request code 1; onNamePickerResult then only refreshes
        // the right button text.
        addToolbarButton("namelist", getString(R.string.name_list_tb), view -> {
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("ShowHeader", false);
            options.put("Editable", true);
            Resources res1 = getResources();
            String[] namelistTitles = res1.getStringArray(R.array.name_edit_titles);
            String[] namelistHelp = res1.getStringArray(R.array.name_edit_help);
            options.put("Title", namelistTitles[0]);
            options.put("Help", namelistHelp[0]);
            options.put("ListType", 0);
            options.put("ChoiceMode", 0);
            Intent i = new Intent(this, NamePicker.class);
            addExtrasFromHash(i, options);
            NamePicker namePicker = NamePicker.newInstance(i, 1);
            namePicker.setListener(this);
            namePicker.show(getFragmentManager(), "name_picker");
        });

        setGestureHandler();

        raceName = (EditText) findViewById(R.id.editracename);
        raceName.setText(race.getRaceName());
        // The keyboard Done action or Enter saves the name, unless RaceUtils.reservedName rejects
        // it, in which case the stored name is put back. Returning false leaves the default editor
        // handling in place.
        raceName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                CharSequence name = v.getText();
                if (! RaceUtils.reservedName(name.toString()) ) {
                    theApp.getCurrentRace().setRaceName(name.toString());
                    theApp.getCurrentRace().save(false);
                }else{
                    v.setText(race.getName());
                }
            }
            return false;
        });

        raceName.setOnFocusChangeListener(this::toggleFocus);
        raceName.setOnTouchListener((v, event) -> {
            // While focused, the field shows a clear icon as its right compound drawable (index 2
            // of left, top, right, bottom); a touch released over that icon empties the text.
            if ( event.getAction() == MotionEvent.ACTION_UP && raceName.hasFocus()) {
                // Handle delete click
                Drawable[] raceNameDrawables = raceName.getCompoundDrawables();
                if (raceNameDrawables.length > 2 && raceNameDrawables[2] != null &&
                        event.getRawX() >= (raceName.getRight() - raceNameDrawables[2].getBounds().width())) {
                    raceName.setText("");
                    return true;
                }
            }

            return false;
        });

        // Each option button writes the bib and name flags into the current race and saves it; a
        // click that leaves a button unchecked changes no flag but still saves.
        massOptions = (SegmentedRadioGroup)findViewById(R.id.radiogrp_options);
        for (int i=0; i < massOptions.getChildCount(); i++) {
            RadioButton button = (RadioButton)massOptions.getChildAt(i);
            button.setOnClickListener(view -> {
                boolean checked = ((RadioButton)view).isChecked();
                Race race1 = theApp.getInstance().getCurrentRace();
                if (race1 == null)
                    return;
                // Check which radio button was clicked
                switch (view.getId()) {
                    case R.id.radio_bibs:
                        if (checked) {
                            race1.setUseNames(true);
                            race1.setUseBibs(true);
                        }
                        break;
                    case R.id.radio_names: // Names only
                        if (checked) {
                            race1.setUseNames(true);
                            race1.setUseBibs(false);
                        }
                        break;
                }
                race1.save(false);
            });
        }

        // The start list group is hidden, but its buttons stay wired and onStart still checks the
        // one that matches the race.
        startlist = (SegmentedRadioGroup) findViewById(R.id.radiogrp_startlist);
        startlist.setVisibility(View.GONE);
        for (int i=0; i < startlist.getChildCount(); i++) {
            RadioButton button = (RadioButton)startlist.getChildAt(i);
            button.setOnClickListener(view -> {
                boolean checked = ((RadioButton)view).isChecked();
                Race race1 = theApp.getInstance().getCurrentRace();
                if (race1 == null)
                    return;
                // Check which radio button was clicked
                switch (view.getId()) {
                    case R.id.radio_startlist:
                        if (checked)
                            race1.setUseStartList(true);
                        break;
                    case R.id.radio_atfinish:
                        if (checked)
                            race1.setUseStartList(false);
                        break;
                }
                // Turning the start list on shows the right button and removes the control
                // fragment; turning it off hides the button and adds the fragment.
                navBar.hideRightButton( ! race1.useStartList());
                updateFragments();

                race1.save(false);
            });
        }

        // On recreation the fragment manager has already restored the fragment, so only the
        // reference and the countdown state are read back.
        if (savedInstanceState == null) {
            updateFragments();
        }else {
            // Get any fragments that we previously created
            getFragments();
            timerStartTime = savedInstanceState.getLong("TimerStartTime", 0);
            secondsToRaceStart = savedInstanceState.getLong("SecondsToRaceStart", 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setRightNavButtonText();

        // Child 1 of the options group is checked for bibs and child 0 otherwise; in the start
        // list group child 0 stands for the start list and child 1 for timing at the finish.
        RadioButton option = race.useBibs() ? (RadioButton)massOptions.getChildAt(1) : (RadioButton)massOptions.getChildAt(0);
        massOptions.check(option.getId());
        option = race.useStartList() ? (RadioButton)startlist.getChildAt(0) : (RadioButton)startlist.getChildAt(1);
        startlist.check(option.getId());

        TextView note = (TextView)findViewById(R.id.startlist_note);
        note.setText(theApp.isProTimer() ?
                R.string.more_options :
                R.string.more_options_trial);

        audibleBeep = theApp.getPreferences().getBoolean("AudibleBeep", true);
        lastBeep = 0;

        // With a resume stack, the saved next activity is reopened if it is RaceFinish or
        // StartList, and any other id clears the stack. Otherwise, once per app run, an unfinished
        // race without a start list becomes current and RaceFinish opens with start time 0.
        if (theApp.canResume()) {
            FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
            if (state.getActivityId().compareTo(RaceFinish.class.getName()) == 0)
                startNextActivity(0);
            else if (state.getActivityId().compareTo(StartList.class.getName()) == 0)
                startActivity(StartList.class, 0);
            else
                // Don't know how to resume - clear stack
                theApp.clearResumeStack();
        }else if (!theApp.isResumeDone()){
            // See if we have an unfinished race
            long raceId = theApp.getDatabase().getFirstUnfinishedRace();
            if (raceId != 0) {
                Race race = theApp.getDatabase().getRaceById(raceId, 127);
                if (!race.useStartList()) {
                    // We have an unfinished race - resume it
                    Log.d("SRSR", String.format("Resuming race %s", race.getName()));
                    theApp.setCurrentRace(race);
                    theApp.saveCurrentRaceId(race);
                    startNextActivity(0);
                }
            }
        }

        // A countdown that was running before a stop or recreation is restarted at once. Its first
        // tick measures from the restored timerStartTime, so the time spent away is subtracted:
        // 12.4 s away with 20 s left leaves 8. The Home button stays hidden so the countdown
        // cannot be abandoned.
        if (timerStartTime != 0) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, 0);
            navBar.hideLeftButton(true);
            if (controlFragment != null) {
                controlFragment.updateCountDownTimer(secondsToRaceStart, false);
            }
        }

        // Makes the unfinished-race check in the branch above run only on the first start.
        theApp.setResumeDone(true);
    }

    public void onStop() {
        super.onStop();
        resetAudibleBeep();
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d("SRD", "Stop countdown timer");
        // Removes pending ticks so the countdown cannot start a race after this activity is gone.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("TimerStartTime", timerStartTime);
        outState.putLong("SecondsToRaceStart", secondsToRaceStart);
    }

    /**
     * With a start list, the button reads Name List until the picker has been completed or while
     * showNameList is false, then Start List; without a start list it is hidden.
     */
    private void setRightNavButtonText()
    {
        Resources res = getResources();
        if (race.useStartList()) {
            if (nameListShown || !showNameList())
                navBar.setRightButtonText(res.getString(R.string.start_list));
            else
                navBar.setRightButtonText(res.getString(R.string.name_list));
        }else {
            navBar.hideRightButton(true);
        }
    }

    private boolean showNameList()
    {
        // The name list is offered only for a race that has no racers yet and only when the stored
        // name list 0 holds at least one name.
        if (race.getRacerCount() > 0)
            return false;
        return theApp.getDatabase().getNameCount(0) > 0;
    }

    private void showNamePicker()
    {
        // Opens the picker with request code 2 and choice mode 2, pre-checking names already on
        // the start list; onNamePickerResult adds the chosen names as racers.
        Intent i = new Intent(this, NamePicker.class);
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("ListType", 0);
        options.put("ChoiceMode", 2);
        ArrayList<CharSequence> alreadySelected = new ArrayList<>();
        race.addStartListNames(alreadySelected);
        options.put("Checked", alreadySelected);

        addExtrasFromHash(i, options);

        NamePicker namePicker = NamePicker.newInstance(i, 2);
        namePicker.setListener(this);
        namePicker.show(getFragmentManager(), "name_picker");
    }

    private void resetAudibleBeep()
    {
        lastBeep = 0;
    }

    public void onKeyboardStateChanged(boolean visible)
    {
        // Dismissing the keyboard during an edit clears focus, which saves the name through
        // toggleFocus.
        if (visible == false && edit) {
            // If keyboard dismissed then exit edit mode
            raceName.clearFocus();
        }
    }

    private void updateFragments()
    {
        // Keeps the control fragment present exactly when the race has no start list. The
        // transaction is committed even when it holds no change.
        FragmentTransaction t = getFragmentManager().beginTransaction();

        if (!race.useStartList()) {
            if (controlFragment == null) {
                // Create new fragment
                controlFragment = new StartRaceControlFragment();
                t.replace(R.id.control_container, controlFragment);
            }
        }else if (race.useStartList()) {
            if (controlFragment != null) {
                // Remove the fragment container
                t.remove(controlFragment);
                controlFragment = null;

                Resources res = getResources();
                setStatusText(res.getString(R.string.enter_race_details));
            }
        }

        t.commit();
    }

    private void getFragments()
    {
        // Only the reference is fetched, because the restored fragment is already attached to
        // R.id.control_container.
        controlFragment = (StartRaceControlFragment)getFragmentManager().findFragmentById(R.id.control_container);
    }

    /**
     * Gaining focus enters edit mode, with Cancel/Done buttons and the clear icon. Losing focus
     * saves the name unless Cancel was pressed or the name is reserved, then restores the normal
     * buttons and hides the keyboard.
     */
    private void toggleFocus(View view, boolean hasFocus)
    {
        Resources res = getResources();
        if (hasFocus) {
            edit = true;
            cancelled = false;
            navBar.createLeftCancelButton();
            navBar.hideRightButton(false);
            navBar.createRightDoneButton();
            raceName.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_clear_black_24dp, 0);
        }else{
            raceName.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.edit_small, 0);
            if (!cancelled && !RaceUtils.reservedName(raceName.getText().toString())) {
                CharSequence name = raceName.getText();
                race.setName(name.toString());
                race.save(false);
            } else
                raceName.setText(race.getName());
            cancelled = false;
            edit = false;
            navBar.setDefaultImages();
            navBar.setLeftButtonText(res.getString(R.string.home));
            navBar.setRightButtonText(res.getString(R.string.start_list));
            if (!race.useStartList())
                navBar.hideRightButton(true);

            if (keyboardVisible) {
                if (view == null) {
                    view = raceName;
                }
                // Hide the android keyboard if it's showing
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    public void onStartControlCreated(StartRaceControlFragment fragment, Bundle bundle)
    {
    }

    public boolean onStartReaderButtonClicked(StartRaceControlFragment fragment, View reader, long clockTime)
    {
        return false;
    }

    public void onStartButtonClicked(StartRaceControlFragment fragment, View startButton, long clockTime, boolean started)
    {
        // Captured on entry, so an immediate start is stamped with the moment the button was
        // handled.
        long startTime = System.currentTimeMillis();

        // Clock mode 0 is the countdown timer
        if (fragment.getClockMode() == 0 && fragment.getCountDownTime() > 0) {
            if (timerStartTime == 0) {
                secondsToRaceStart = fragment.getCountDownTime();
                timerStartTime = System.currentTimeMillis();
                timerHandler.postDelayed(timerRunnable, 0);
                controlFragment.updateCountDownTimer(secondsToRaceStart, false);
                navBar.hideLeftButton(true);
                updateStatus(controlFragment, 3);
                controlFragment.enableControls(false);
            }else{
                timerHandler.removeCallbacks(timerRunnable);
                timerStartTime = 0;
                secondsToRaceStart = fragment.getCountDownTime();
                controlFragment.updateTimeAdjustment(secondsToRaceStart);
                navBar.hideLeftButton(false);
                updateStatus(controlFragment, 2);
                controlFragment.enableControls(true);
            }
        }else{
            startRace(startTime);
        }
    }

    public void updateStatus(StartRaceControlFragment fragment, int statusNumber)
    {
        // -1 means show the current status again; other values index R.array.startrace_status and
        // become the new current status.
        if (statusNumber == -1) {
            statusNumber = startButtonState;
        }
        Resources res = getResources();
        String status = res.getStringArray(R.array.startrace_status)[statusNumber];
        setStatusText(status);
        startButtonState = statusNumber;
    }

    public boolean anyStartListItemSelected(StartRaceControlFragment fragment)
    {
        return false;
    }

    public boolean countDownTimerStarted(StartRaceControlFragment fragment)
    {
        // Also re-reads the beep preference, so a change made in settings applies to the
        // countdown.
        audibleBeep = theApp.getPreferences().getBoolean("AudibleBeep", true);
        return timerStartTime != 0;
    }

    private void startRace(long startTime) {
        startNextActivity(startTime);
    }

    /**
     * Marks all racers as started at startTime; resuming an unfinished race passes 0.
     */
    private void startNextActivity(long startTime) {
        HashMap<String, Object> startOptions = new HashMap<>();
        startOptions.put("StartTime", startTime);
        startOptions.put("AllStarted", true);
        startActivity(RaceFinish.class, 0, startOptions);
    }

    public void onNamePickerResult (int requestCode, int resultCode, Intent intent)
    {
        // Code 1 comes from the toolbar name list editor and code 2 from showNamePicker.
        if (requestCode == 1) {
            // Changed the list type
            // Make start list button visible
            setRightNavButtonText();
        }else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Saved
                nameListShown = true;

                // Each selected id is added as a racer before StartList opens.
                String[] selectedIds = intent.getStringArrayExtra("Selected");
                if (selectedIds != null) {
                    for (String id : selectedIds) {
                        race.addRacer(id, null);
                    }
                }

                navBar.setRightButtonText(getResources().getString(R.string.start_list));
                startActivity(StartList.class, 0);

            }else{
                // Cancelled
                boolean cancelled = intent.getBooleanExtra("Cancelled", true);
                if (!cancelled) {
                    nameListShown = true;
                    navBar.setRightButtonText(getResources().getString(R.string.start_list));
                    startActivity(StartList.class, 0);
                }
            }
        }
    }

    public void onNamePickerNext(NamePicker picker, int requestCode, Intent intent)
    {

    }

    public void onNameAdded(NamePicker picker, String newItem, int count)
    {

    }

    /**
     * Created on the UI thread, so ticks run there and can touch views.
     */
    private final Handler timerHandler = new Handler();
    private final Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // The interval covers time since the previous tick, and the reset means the next tick
            // measures from now.
            long interval = System.currentTimeMillis() - timerStartTime;
            timerStartTime = System.currentTimeMillis();

            if ( timerTick(interval))
                timerHandler.postDelayed(this, 1000);
        }
    };

    private boolean timerTick(long interval)
    {
        // Integer division drops the fraction: a 1003 ms interval takes 1 s off, and the first
        // tick, posted with no delay, takes nothing off but redraws the countdown.
        long seconds = interval/1000;

        secondsToRaceStart -= seconds;
        // At zero the race starts, the final beep plays, the fragment is reset and timerStartTime
        // is cleared; returning false stops reposting.
        if ( secondsToRaceStart <= 0) {
            navBar.hideLeftButton(false);

            startRace(System.currentTimeMillis());

            if (audibleBeep)
                theApp.getSpp().playBeep(0);

            secondsToRaceStart = 0;
            if ( controlFragment != null) {
                controlFragment.setCountDownTime(0);
                controlFragment.updateTimeAdjustment(0);
                controlFragment.enableControls(true);
            }
            timerStartTime = 0;
            return false;

        }else{
            if ( controlFragment != null)
                controlFragment.updateCountDownTimer(secondsToRaceStart, false);
            // From 6 s down, each new second is handed to the player once: at 6 it plays its
            // silence sound and at 5 to 1 a short beep. lastBeep keeps a tick that took nothing
            // off from beeping again.
            if (audibleBeep && secondsToRaceStart <= 6 && Math.abs(lastBeep - secondsToRaceStart) >= 1) {

                    // Remember the second that was beeped
                    lastBeep = secondsToRaceStart;
                    theApp.getSpp().playBeep(secondsToRaceStart);
            }

            return true;
        }
    }
}
