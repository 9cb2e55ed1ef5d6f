/*
 * Shows the current or archived race's results as a list of selectable result sets, such as all
 * racers, overall, gender and category per distance, and opens the chosen set's results screen.
 * onCreate sets up the nav bar, the toolbar and NFC chip reading, then builds the list through
 * AsyncRunnable: directly on the UI thread for the current race, or on a background task with a
 * progress dialog for an archived one. The load and onStart share loadComplete and
 * delayedSelection under lockObj, so a resume into RaceResults that arrives before the list exists
 * is put off until the load finishes. The screen also edits the race name in place, changes
 * mass-start times through a time picker and a confirmation, and starts a multi-device results
 * merge.
 */
package com.fenraro.webscorerforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as the listener for the start-time picker, the pro-features web query and the merge
 * manager, so their results come back into this activity.
 */
public class ResultSelection extends BaseActivity
                             implements TimePickerDialog.TimePickerDialogListener,
                                        WebMethod.WebMethodCallback,
                                        MergeRaceResults.MergeResultsListener {

	/**
	 * Confirmation ids passed to showConfirmDialog and matched again in confirmedClicked.
	 */
	private final static int CONFIRM_STARTTIME_CHANGE = 1;
    private final static int CONFIRM_SUBSCRIPTION = 2;
    
    /**
     * Set by AsyncRunnable from the app-wide timer, or from the timer for the current race, and
     * read by every list rebuild; initResultSets leaves the list empty while it is null.
     */
    private RaceTimer   raceTimer;
    /**
     * When true, onStart rebuilds the list, because the race may have changed while another screen
     * was open; initResultSets clears it again.
     */
    private boolean     reloadResultSets;

    private ArrayList<ResultSet> resultSets;
    private ResultSet.ResultSetAdapter listAdapter;

    private RaceTimerBroadcastReceiver broadcastReceiver;
    private FlicClickBroadcastReceiver flicBroadcastReceiver;

    private ListView listView;
    private ImageViewEx editButton;
    private ViewGroup raceHeader;
    private ViewGroup editHeader;
    private TextView raceName;
    private TextView raceDate;
    private EditText editName;
    private NFCReader nfcReader;
	
    /**
     * True while the race-name editor is shown; toggleEdit flips it and onSaveInstanceState saves
     * it so the editor comes back after recreation.
     */
    private boolean edit;
    /**
     * Set by the left (cancel) button so the next toggleEdit closes the editor without saving the
     * typed name.
     */
    private boolean cancelled;
    private boolean lapResults;
    /**
     * Set only in AsyncRunnable.finished once the adapter exists; the broadcast receiver and
     * onStart check it before they touch the list.
     */
    private boolean loadComplete;
    private MergeRaceResults mergeManager;
    /**
     * Row position of a RaceResults resume that came before the load completed; -1 means none is
     * pending.
     */
    private int delayedSelection;
    /**
     * Zero for the current race, any other value for an archived race; this picks which race
     * theApp returns and whether loading runs in the background.
     */
    private int archived;
    private boolean fastTapMode;
    /**
     * Start time the user picked, already moved onto the race's own start time; it is kept between
     * the picker and the confirmation that posts it.
     */
    private long newStartTime;

    /**
     * Guards loadComplete and delayedSelection, which both onStart and AsyncRunnable.finished read
     * and write.
     */
    private final Object lockObj = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.raceresults);

        final Intent intent = this.getIntent();

        loadComplete = false;
        delayedSelection = -1;

        archived = intent.getIntExtra("Archive", 0);
        lapResults = intent.getBooleanExtra("LapResults", false);
        fastTapMode = intent.getBooleanExtra("FastTapMode", false);

        // The argument is true only for the current race, so archived screens get the archived
        // race; without a race the screen closes at once.
        final Race race = theApp.getCurrentRace(archived == 0);
        if (race == null) {
            stopActivity(true);
            return;
        }

        initNavBarButtons(race);

        // Only archived races get a title menu; tapping it while editing hides the soft keyboard,
        // or closes the editor when no keyboard is shown.
        if (archived == 0) {
            ((SpinnerNavBar) navBar).hideSpinner();
        }
        else {
            ((SpinnerNavBar) navBar).setTitleMenu(this, activity -> {
                if (edit) {
                    if (keyboardVisible) {
                        final InputMethodManager imm = (InputMethodManager) editName.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                        }
                    } else {
                        toggleEdit();
                    }
                }
            });
        }

        // In edit mode this cancels the name edit. Otherwise a completed current race goes
        // straight back to the main screen, and any other case pops this screen's resume state and
        // slides back.
        setLeftButtonOnClickListener(view -> {
            if (edit) {
                cancelled = true;
                // With the soft keyboard up, only the keyboard is hidden here;
                // onKeyboardStateChanged then calls toggleEdit, which sees cancelled and discards
                // the name.
                if (keyboardVisible) {
                    // A null view falls back to the name field, whose window token is needed to
                    // hide the keyboard.
                    if (view == null) {
                        view = editName;
                    }
                    final InputMethodManager imm = (InputMethodManager) view.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                else {
                    toggleEdit();
                }
            }
            else if (archived == 0 && !lapResults && theApp.getCurrentRace() != null &&
                theApp.getCurrentRace().completed()) {
                returnToMainActivity(true);
            } else {
                theApp.popActivityState();
                ResultSelection.this.finish();
                ResultSelection.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            return false;
        });

        // In edit mode this is the Done button and saves the name in the same two-step way as
        // cancel, with cancelled left false. Otherwise it opens PostResults.
        setRightButtonOnClickListener(view -> {
            if (edit) {
                if (keyboardVisible) {
                    if (view == null) {
                        view = editName;
                    }
                    final InputMethodManager imm = (InputMethodManager) view.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else {
                    toggleEdit();
                }
                return false;
            }
            startActivity(PostResults.class, 0);
            return true;
        });

        setGestureHandler();

        listView = findViewById(R.id.results);
        this.initToolbar();

        // For the current race this runs synchronously, so raceTimer and the list exist before the
        // next lines run; for an archived race it returns before the load finishes.
        asyncInitResultSets(race);

        // NFC reading is set up only for an active race that uses NFC chip timing; when initNfc
        // fails the reader is dropped, so the lifecycle hooks below skip it.
        if (race.isRaceActive() && race.chipTiming() &&
                race.getChipTimingSystem() == RFIDReader.ReaderType.NFC) {
            nfcReader = new NFCReader(this, race);
            if (!nfcReader.initNfc(raceTimer)) {
                nfcReader = null;
            }
        }

        raceHeader = findViewById(R.id.raceheader);
		editHeader = findViewById(R.id.editheader);

        raceName = findViewById(R.id.racename);
        raceName.setText(theApp.getCurrentRace().getRaceName());

        raceDate = findViewById(R.id.racetime);
        raceDate.setText(theApp.getCurrentRace().formatFirstRacerStartTime(this));
        
        editButton = findViewById(R.id.edit);
        // Renaming is offered only for local races that are not self-timed.
        if (!race.isLocal() || race.isSelfTimed()) {
            editButton.setVisibility(View.GONE);
        }
        editButton.setOnClickListener(view -> {
            cancelled = false;
            toggleEdit();
        });
        
		editName = findViewById(R.id.editracename);
		
		// With a hardware keyboard no soft-keyboard hide event ends the edit, so the Done or Enter
		// action commits the name directly.
		if (RaceUtils.hasHardwareKeyboard()) {
            editName.setOnEditorActionListener((view, actionId, event) -> {
                        if ((actionId == EditorInfo.IME_ACTION_DONE ||
                                actionId == EditorInfo.IME_NULL) && edit) {
                            toggleEdit();
                            return true;
                        }
                        return false;
                    });
		}

        // Header rows only group the list and are not clickable.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            if (resultSets.get(position).type == ResultSet.ResultSetType.Header) {
                return;
            }

            HashMap<String, Object> params = initResultsViewParams(position);
            params.put("FastTapMode", fastTapMode);
            if (!lapResults) {
                final Race race1 = theApp.getCurrentRace();
                // Local and live-results races can change while the results screen is open, so the
                // list is rebuilt in onStart on return.
                reloadResultSets = race1.isLocal() || race1.isLiveResults();
                startActivity(RaceResults.class, position, params);
            }
            else {
                // In lap mode a row opens lap selection instead of race results, with the same
                // distance, category and gender filters.
                startNonResumableActivity(LapSelection.class, params, true);
            }
        });

		// Reopens the name editor if it was open when the activity state was saved.
		if(savedInstanceState != null && savedInstanceState.getBoolean("Edit", false) == true) {
		    toggleEdit();
		}
	}

    @Override
    public void onStart() {
        super.onStart();

        // Name and start time are read again because a screen that was open in the meantime may
        // have changed them.
        raceName.setText(theApp.getCurrentRace().getRaceName());
        raceDate.setText(theApp.getCurrentRace().formatFirstRacerStartTime(this));

        if (reloadResultSets) {
            initResultSets();
            listAdapter.setResultSet(resultSets);
            listAdapter.dataSetChanged();
        }

        if (!lapResults) {
            setStatusText(getResources().getString(R.string.select_results));
        }
        else {
            setStatusText(getResources().getString(R.string.select_lapresults));
        }

        // While the app is replaying its saved screen stack, this screen forwards to the next
        // saved screen and does not register its receivers.
        if (theApp.canResume()) {
            FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();

            int selection = state.getSelection();
            // RaceResults needs the built list to work out its filters from the saved row. Under
            // the lock, it either starts now or parks the row for AsyncRunnable.finished to start.
            if (state.getActivityId().compareTo(RaceResults.class.getName()) == 0) {
                synchronized (lockObj) {
                    if (loadComplete) {
                        startActivity(RaceResults.class, selection, initResultsViewParams(selection));
                    }
                    else {
                        Log.d("onStart", "Async load not completed, resume after load completes");
                        delayedSelection = selection;
                    }
                }
            }
            else if (state.getActivityId().compareTo(PostResults.class.getName()) == 0) {
                startActivity(PostResults.class, selection);
            }
            else if (state.getActivityId().compareTo(TeamResults.class.getName()) == 0) {
                viewTeamResults();
            }
            else if (state.getActivityId().compareTo(RaceWinners.class.getName()) == 0) {
                viewRaceWinners();
            }
            else {
                // An unknown saved screen ends the replay so later starts behave normally.
                theApp.clearResumeStack();
            }
        }
        else {
            // Listens to the race timer's broadcasts while the screen is visible; onStop
            // unregisters it. From API 33 a receiver must say whether it is exported.
            broadcastReceiver = new RaceTimerBroadcastReceiver();
            IntentFilter filter = new IntentFilter(RaceTimer.class.getName());
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
            }
            else {
                registerReceiver(broadcastReceiver, filter);
            }

            // The button-click receiver is needed only for fast-tap timing of an active current
            // race that uses the older button type, not the Flic 2 one.
            if (archived == 0 && fastTapMode && theApp.getCurrentRace().isRaceActive() &&
                    theApp.getCurrentRace().useFlicButton() && !theApp.getCurrentRace().isFlic2Button()) {
                flicBroadcastReceiver = new FlicClickBroadcastReceiver(theApp.getCurrentRace());
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"), Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (nfcReader != null) {
            // Foreground dispatch routes NFC tags to this activity only while it is in the
            // foreground, so it is paired with the disable in onPause.
            nfcReader.enableForegroundDispatch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (nfcReader != null) {
            nfcReader.disableForegroundDispatch();
        }
    }

	@Override
    public void onStop() {
        super.onStop();

        // Null checks are needed because the resume path in onStart registers no receivers.
        // Clearing the fields stops a second unregister.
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
    public void onDestroy() {
        super.onDestroy();

        // Non-lap views of an archived or completed race post EVENT_TYPE_UNLOAD_RACE to the timer
        // when the screen is destroyed. For a completed race the app-wide timer is also released,
        // so it is not reused.
        if (!lapResults && (archived > 0 || (theApp.getCurrentRace() != null &&
            theApp.getCurrentRace().completed()))) {
            if (raceTimer != null) {
                RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_UNLOAD_RACE);
                raceTimer.addEvent(event);
            }
            if (theApp.getCurrentRace() != null && theApp.getCurrentRace().completed()) {
                theApp.setRaceTimer(null);
                raceTimer = null;
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (nfcReader != null) {
            // NFC tag intents arrive here through foreground dispatch and are handed to the
            // reader.
            nfcReader.onNewIntent(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("Edit", edit);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The toolbar is rebuilt from scratch because its centred layout depends on the new screen
        // size.
        toolBar.reset();
        toolBar.setCenterButtons(true);
        this.initToolbar();
    }

	/**
	 * Sets the nav bar labels. Archived and lap views get a single back-style left button and no
	 * right button; the current race gets Post on the right and Home or Timing on the left,
	 * depending on whether the race is completed.
	 */
	private void initNavBarButtons(Race state) {
        Resources r = getResources();
        
        if (archived != 0 || lapResults) {
            if (!lapResults) {
                if (state.isRace()) {
                    navBar.setLeftButtonText(r.getString(R.string.results_info));
                } else {
                    navBar.setLeftButtonText(r.getString(R.string.raceinfo));
                }
                navBar.setTitle(r.getString(R.string.view_results));
            }
            else {
                navBar.setLeftButtonText(r.getString(R.string.view));
                navBar.setTitle(r.getString(R.string.view_laptimes));
            }
            // Hides the right button, passing the left text as an argument so the bar can keep its
            // layout.
            navBar.hideRightButton(true, navBar.getLeftButtonText());
        }
        else {
            navBar.setRightButtonText(r.getString(R.string.post));
            
            if (theApp.getCurrentRace().completed()) {
                navBar.setLeftButtonText(r.getString(R.string.home));
            }
            else {
                navBar.setLeftButtonText(r.getString(R.string.Timing));
            }
            
            navBar.setTitle(r.getString(R.string.view_results));
        }
	}

    /**
     * Adds toolbar buttons only for result views, never lap views; each button appears only when
     * the race's timing setup supports that feature.
     */
    private void initToolbar() {

        final Race race = theApp.getCurrentRace(archived == 0);
        if (race == null) {
            return;
        }

        addToolbarHelp();

        if (!lapResults) {

            if (!race.isSelfTimed()) {
                // Result options are offered for local races unless this device is a split timer,
                // but the gender and multi-category settings still bring them back.
                if (race.isLocal() &&
                    (!theApp.isSplitTimer() ||
                            race.racerGender() ||
                            race.multiCategory())) {
                    addToolbarButton("resultsoptions", getString(R.string.result_options_tb), view -> {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("Results", 1);
                        startNonResumableActivity(ResultOptions.class, params);
                        // The options screen may change how results are grouped, so the list is
                        // rebuilt when this screen starts again.
                        reloadResultSets = true;
                    });
                }
                addToolbarButton("startlist", getString(R.string.start_list_tb), view -> {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("Archive", archived);
                    params.put("Results", 1);
                    params.put("FinishView", false);

                    // Type 1 races with several start-list groups first pick a group; every other
                    // race opens the single start list.
                    if (theApp.getCurrentRace().getType() == 1 &&
                        theApp.getCurrentRace().hasMultipleStartlistGroups()) {
                        startNonResumableActivity(StartlistSelection.class, params);
                    }
                    else {
                        startNonResumableActivity(StartList.class, params);
                    }
                });
            }

            if (race.teamScores() && archived == 0) {
                addToolbarButton("teamscores", getString(R.string.team_scores_tb), view -> viewTeamResults());
            }

            if (race.completed()) {
                addToolbarButton("showsplits", getString(R.string.show_splits_tb), view -> {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("Archive", archived);
                    startNonResumableActivity(SplitView.class, params, true);
                });
            }

            if (theApp.getCurrentRace().multiLap()) {
                addToolbarButton("laptimes", getString(R.string.lap_times_tb), view -> {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("Archive", archived);
                    params.put("LapResults", true);
                    params.put("FastTapMode", fastTapMode);
                    // Opens a second copy of this screen in lap mode, showing only racers who have
                    // finished lap 1.
                    startNonResumableActivity(ResultSelection.class, params);
                });
            }

            if (theApp.getCurrentRace().multiCategory() || theApp.getCurrentRace().multiDistance()) {
                addToolbarButton("viewtop3", getString(R.string.view_top_3), view -> viewRaceWinners());
            }

            if (race.isLocal() && !theApp.isSplitTimer()) {
                addToolbarButton("tapsrecorded", getString(R.string.taps_recorded_tb),
                    view -> startNonResumableActivity(TapsRecorded.class));
            }

            if (race.isLocal() && (race.isWaveStart() || race.isMassStart())) {
                // A mass start gets one time picker here; wave starts open the per-wave
                // start-times screen. The button id and label follow the start type.
                addToolbarButton(
                    race.isMassStart() ? "starttime" : "starttimes",
                    getString(race.isManualStart() ? R.string.start_times : R.string.start_time), view -> {
                        if (theApp.getCurrentRace().isMassStart()) {
                            showTimePicker();
                        }
                        else {
                            showWaveStartTimes();
                        }
                    });
            }

            // Merging needs a local, normally timed race with a start list and Bluetooth on the
            // device.
            if (race.isLocal() && race.useStartList() &&
                race.getTimingMode() == Race.TimingMode.Normal && !race.isSelfTimed() &&
                BluetoothManager.bluetoothAvailable()) {
                addToolbarButton("mergestartlists", getString(R.string.merge_results), view -> {
                    // Without multi-device timing the account's features are fetched first; both
                    // web callbacks then call mergeResults, which checks the feature again.
                    if (!theApp.isMultiDeviceTimingEnabled()) {
                        queryProFeatures();
                    }
                    else {
                        mergeResults();
                    }
                });
            }
        }
    }

    private void viewTeamResults() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Archive", archived);
        startActivity(TeamResults.class, 0, params);
    }

    private void viewRaceWinners() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Archive", archived);
        params.put("LeftButton", getString(R.string.view));
        startActivity(RaceWinners.class, 0, params);
    }

    /**
     * Builds the filters for the results screen from a list row: distance, category and gender ids
     * and names, each only when the row sets them. For example, a row with distance 10K, category
     * Masters and gender None gives Archive, DID, Distance, CID and Category. Position 0 or an
     * out-of-range position gives Archive alone.
     */
    private HashMap<String, Object> initResultsViewParams(int pos) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Archive", archived);

        if (pos > 0 && resultSets != null && pos < resultSets.size()) {
            ResultSet set = resultSets.get(pos);
            if (set.distance != null) {
                params.put("DID", set.distance.getId());
                params.put("Distance", set.distance.getName());
            }
            if (set.category != null) {
                params.put("CID", set.category.getId());
                params.put("Category", set.category.getName());
            }
            if (set.gender != Racer.Gender.None) {
                params.put("Gender", set.gender.toInteger());
            }
        }

        return params;
    }

	/**
	 * Opening swaps in Cancel and Done buttons and shows the editor filled with the current name.
	 * Closing restores the buttons and, unless cancelled, saves a trimmed name of at least 4
	 * characters, so "Run" raises an alert and keeps the old name.
	 */
	private void toggleEdit() {
		if(edit == false) {
			navBar.pushButtons();
			navBar.createLeftCancelButton();
			navBar.createRightDoneButton();
			raceHeader.setVisibility(View.GONE);
			editHeader.setVisibility(View.VISIBLE);
			editName.setText(raceName.getText());
			// Puts the cursor after the last character so typing appends to the name.
			editName.setSelection(editName.getText().length());
			editName.requestFocus();

            if (!RaceUtils.hasHardwareKeyboard()) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editName, 0);
                }
            }
		}
		else {
			navBar.popButtons();
			editHeader.setVisibility(View.GONE);
            raceHeader.setVisibility(View.VISIBLE);
            if(!cancelled) {
				String name = editName.getText().toString().trim();
				if(name.length() >= 4) {
                    final Race race = theApp.getCurrentRace();
                    raceName.setText(name);
                    race.setName(name);
                    // The rename is saved to storage and, for an active live race, announced
                    // through the timer so that others can see the new name.
                    race.save(false);

                    if (race.liveRace() && race.isRaceActive() && raceTimer != null) {
                        raceTimer.raceUpdated(true, false);
                    }
                }
				else {
                    showAlert(RaceUtils.minLengthError("Race name", 4), true);
                }
            }
			// Clears the editor so a stale name is never shown when the editor opens next; it is
			// refilled from raceName each time.
			editName.setText("");
		}
		edit = !edit;
	}
	
	@Override
    public void onKeyboardStateChanged(boolean visible) {
        if (!visible) {
            toggleEdit();
        }
    }

    /**
     * Archived races are loaded on a background thread behind a progress dialog; the current race
     * is built on the calling UI thread.
     */
    private void asyncInitResultSets(Race race) {
        if (archived != 0) {
            Log.d("AINIT", "Load race asynchronously");
            showProgressDialog(getResources().getString(R.string.wait_results));
            AsyncTask.execute(new AsyncRunnable(race, false));
        } else {
            Log.d("AINIT", "Load race synchronously");
            (new AsyncRunnable(race, true)).run();
        }
    }

	/**
	 * Rebuilds resultSets from the timer. An optional all-racers section lists all distances
	 * together; then each distance has a header, an overall row and, for each gender, a gender row
	 * followed by that gender's category rows. Lap mode keeps only racers after lap 1. With two
	 * distances, genders on and categories A and B, a distance lists Header, Overall, Male, A, B,
	 * Female, A, B, leaving out any gender or category without racers.
	 */
	private void initResultSets() {
		Resources r = getResources();
		resultSets = new ArrayList<>();
        final String overalllbl = r.getString(R.string.overall);
        final String allracerslbl = r.getString(R.string.allracers);
        final String catlabel = r.getString(R.string.categories);
        final Race race = theApp.getCurrentRace();
        final String[] genders = race.raceGenders();
        // With gender results off, the single None entry runs the category loop once without
        // gender rows, so every category appears once.
        Racer.Gender[] raceGenders = new Racer.Gender[] { Racer.Gender.None };
        if (race.genderResults()) {
            raceGenders = Racer.GENDERS;
        }

        // With no timer the list stays empty and reloadResultSets stays set.
        if (raceTimer == null) {
            return;
        }
        
        // The all-distances section is only useful when the race has more than one distance.
        if (race.allRacersResults() && race.raceDistances().size() > 1) {
            resultSets.add(new ResultSet(allracerslbl, ResultSet.ResultSetType.Header));
            resultSets.add(new ResultSet(allracerslbl, ResultSet.ResultSetType.All));

            if (race.genderResults()) {
                for(Racer.Gender g : raceGenders) {
                    if ((!lapResults && raceTimer.hasGender(null, null, g)) ||
                        (lapResults && raceTimer.hasGenderAfterLap(null, null, g, 1))) {
                        // Gender labels come from the race's own gender names, indexed by the
                        // gender's integer value minus one.
                        ResultSet genderSet = new ResultSet(genders[g.toInteger() - 1],
                                ResultSet.ResultSetType.Gender);
                        genderSet.gender = g;
                        resultSets.add(genderSet);
                    }
                }
            }

        }

        if (race.overallResults() || race.categoryResults() || race.genderResults()) {
            ArrayList<Distance> distances = !lapResults ? raceTimer.getDistances() :
                raceTimer.getDistancesAfterLap(1);
            for (Distance d : distances) {
                // The default distance is shown under the categories label and passed on as a null
                // distance, so its rows carry no distance filter.
                if (d.isDefault()) {
                    d = null;
                }
                ResultSet headerSet = new ResultSet(d == null ? catlabel : d.getName(),
                        ResultSet.ResultSetType.Header);
                resultSets.add(headerSet);

                if (race.overallResults()) {
                    ResultSet set = new ResultSet(overalllbl, ResultSet.ResultSetType.All);
                    set.distance = d;
                    resultSets.add(set);
                }

                ArrayList<Category> categories = new ArrayList<>();
                if (race.categoryResults() || race.genderResults()) {
                    if (race.categoryResults()) {
                        categories = !lapResults ? raceTimer.getCategories(d) :
                            raceTimer.getCategoriesAfterLap(d, 1);
                    }

                    for (Racer.Gender g : raceGenders) {
                        if (g != Racer.Gender.None) {
                            // Genders without racers get neither a gender nor category entries
                            if (!((!lapResults && raceTimer.hasGender(d, null, g)) ||
                                (lapResults && raceTimer.hasGenderAfterLap(d, null, g, 1)))) {
                                continue;
                            }
                            ResultSet genderSet = new ResultSet(genders[g.toInteger() - 1],
                                    ResultSet.ResultSetType.Gender);
                            genderSet.distance = d;
                            genderSet.category = null;
                            genderSet.gender = g;
                            resultSets.add(genderSet);
                        }
                        for (Category c : categories) {
                            if ((!lapResults && raceTimer.hasGender(d, c, g)) ||
                                (lapResults && raceTimer.hasGenderAfterLap(d, c, g, 1))) {
                                ResultSet set = new ResultSet(c.getName(), ResultSet.ResultSetType.Category);
                                set.distance = d;
                                set.category = c;
                                set.gender = g;
                                resultSets.add(set);
                            }
                        }
                    }
                }
			}
		}

		this.reloadResultSets = false;
	}

    /**
     * Opens a date and time picker for a mass start. The shown time is the race start, or the
     * first racer's absolute start when race clocks are synchronised, in race-local time as
     * seconds since midnight. Dates after today cannot be picked.
     */
    private void showTimePicker() {
        Race race = theApp.getCurrentRace();
        long startTime = race.getStartTime();
        if (race.isSynchRaceClocks()) {
            final ArrayList<Racer> racers = race.getRacers(false);
            if (racers.size() > 0) {
                startTime = racers.get(0).getAbsoluteStartTime();
            }
        }
        final TimePickerDialog dlg = TimePickerDialog.newInstance("Set Start Time",
                RaceUtils.milliSecondsSinceMidnight(race.dateToRaceLocalTime(startTime)) / 1000,
                true, false, 24);
        // The original start time in milliseconds is kept on the dialog so onDialogPositiveClick
        // can measure the change.
        dlg.setPickerContext2(startTime);
        dlg.setPickerContext(RaceUtils.milliSecondsAtMidnight(startTime));
        dlg.setListener(this);
        dlg.setShowDate(true);
        dlg.setMaxDate(RaceUtils.milliSecondsAtMidnight((new Date()).getTime()));
        dlg.setDate(race.dateToRaceLocalTime(startTime));

        showDialog(dlg, "timepicker");
    }

    /**
     * Rebuilds the picked time as milliseconds. For 09:30:15 that is (9*3600+30*60+15)*1000 =
     * 34215000, plus the picked date's midnight, turned from race-local time and given the
     * original start's millisecond part. So an original ending in .250 keeps .250 and an unchanged
     * pick gives a zero difference, which does nothing.
     */
    @Override
    public void onDialogPositiveClick(TimePickerDialog dlg) {
        final long startTime = dlg.getPickerContext2();

        newStartTime = (dlg.getSelectedHours() * 3600L +
            dlg.getSelectedMinutes() * 60L +
            dlg.getSelectedSeconds()) * 1000L;
        newStartTime += dlg.getDate();
        newStartTime = theApp.getCurrentRace().raceLocalDateToTime(newStartTime);
        newStartTime += startTime % 1000;
        long diff = newStartTime - startTime;
        Log.d("DPC", String.format("Diff = %dms", diff));
        if (diff == 0) {
            return;
        }

        // Result 0 accepts the time, 1 means it lies in the future, and other values mean it
        // clashes with recorded times; 3 names a start in the message, and the rest name a lap or
        // the race.
        int ret = raceTimer.validateNewStartTime(newStartTime, startTime);
        if (ret == 0) {
            // The difference is applied to the race's own start time, because the picker may have
            // shown the first racer's synchronised start rather than the race start.
            newStartTime = theApp.getCurrentRace().getStartTime() + (newStartTime - startTime);

            showConfirmDialog(getResources().getString(R.string.change_start_time),
                CONFIRM_STARTTIME_CHANGE, true, true);
        }
        else if (ret == 1) {
            showAlert(getString(R.string.error_future_starttime), true);
        }
        else {
            String x = getString(theApp.getCurrentRace().multiLap() ? R.string.lap : R.string.race);
            if (ret == 3) {
                x = getString(R.string.lc_start);
            }
            String err = String.format(getString(R.string.error_invalid_starttime), dlg.getSelectedTime(), x);
            showAlert(err, true);
        }
    }

    /**
     * A confirmed start change is posted to the timer as an event with a broadcast response
     * requested; a confirmed subscription prompt opens the subscription page signed in with the
     * saved account.
     */
    @Override
    protected void confirmedClicked(long confirmId) {
        if (confirmId == CONFIRM_STARTTIME_CHANGE) {
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_RACE_START);
            event.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE);
            event.setTime(newStartTime);
            raceTimer.addEvent(event);
        }
        else if (confirmId == CONFIRM_SUBSCRIPTION) {
            UrlNavigator n = new UrlNavigator(this);
            n.navigate(FenraroApplication.subscriptionUrl(), theApp.getAccountName(), theApp.getAccountPassword(),
                    getString(R.string.update_subscription), getString(R.string.results));
        } else {
            super.cancelConfirmClicked(confirmId);
        }
    }

    /**
     * Wave start times are edited on their own screen, opened in results mode.
     */
    private void showWaveStartTimes() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Results", true);
        startNonResumableActivity(WaveStartTimes.class, params, false);
    }

    /**
     * Asks the web service for the account's pro features; the WebMethod is retained by the app
     * until one of the callbacks below releases it.
     */
    private void queryProFeatures() {
        final WebMethod wm = new WebMethod(this, true);
        wm.setOpCode(1);
        theApp.retainObject(wm);
        wm.getProFeatures();
    }

    @Override
    public void webMethodCompleted(WebMethod m, Object result) {
        final WebMethod.AccountInfo accountInfo = (WebMethod.AccountInfo) result;
        if (accountInfo != null) {
            theApp.updateFeatureSet(accountInfo.getProFeatures());
        }
        mergeResults();
        theApp.releaseObject(m);
    }

    @Override
    public void webMethodFailed(WebMethod m, String err, int returnCode) {
        mergeResults();
        theApp.releaseObject(m);
    }

    /**
     * Without multi-device timing the user is offered the purchase page. Otherwise a new merge
     * manager gets the race, the timer and this listener and starts the merge.
     */
    private void mergeResults() {
        if (!theApp.isMultiDeviceTimingEnabled()) {
            Resources r = getResources();
            final String s = r.getString(R.string.multidevice_timing_feature);
            final String ok = r.getString(R.string.go_fenraro_to_purchase);
            final String no = r.getString(R.string.close);
            showConfirmDialog(s, CONFIRM_SUBSCRIPTION, ok, no);
        }
        else {
            mergeManager = new MergeRaceResults(this);
            mergeManager.setRace(theApp.getCurrentRace());
            mergeManager.setRaceTimer(raceTimer);
            mergeManager.setListener(this);
            mergeManager.Merge();
        }
    }

    /**
     * The merge flow's activity and permission results come back to this activity and are passed
     * on to the active merge manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mergeManager != null) {
            mergeManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (mergeManager != null) {
            mergeManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onReceiveCompleted(MergeRaceResults mgr, Race raceToMerge) {
        if (raceToMerge != null) {
            if (theApp.getCurrentRace() == null) {
                return false;
            }
            String msg = mgr.validateMerge(raceToMerge);
            if (msg != null) {
                showAlert(msg, true);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSendCompleted(MergeRaceResults mgr) {
    }

    @Override
    public void onClosed(MergeRaceResults mgr) {
        mergeManager.setListener(null);
        mergeManager.setRace(null);
        mergeManager.setRaceTimer(null);
        mergeManager = null;
    }

    @Override
    public void onDialogNegativeClick(TimePickerDialog dlg) {
        // Nothing to do
    }

	
	/**
	 * Updates the screen from race timer broadcasts: results updates refresh the shown start time,
	 * and a ping rebuilds the list. The ping is ignored until the first load has created the
	 * adapter.
	 */
	class RaceTimerBroadcastReceiver extends BroadcastReceiver {
	    @Override
        public void onReceive(Context context, Intent intent) { 
	        int eventType = intent.getIntExtra("eventtype", -1);
	        if (eventType == RaceEvent.EVENT_TYPE_RESULTS_UPDATED) {
                raceDate.setText(theApp.getCurrentRace().formatFirstRacerStartTime(ResultSelection.this));
	        }
            else if (eventType == RaceEvent.EVENT_TYPE_PING && loadComplete) {
                Log.d("onReceive", "Ping completed");
                initResultSets();
                listAdapter.setResultSet(resultSets);
                listAdapter.dataSetChanged();
            }
    	}
	};

    /**
     * Picks or creates the race timer and builds the result sets, then attaches the adapter. The
     * adapter is set on the UI thread in both modes, since finished touches views.
     */
    private class AsyncRunnable implements Runnable {

        private final boolean synchronous;
        private final Race race;

        public AsyncRunnable(Race race, boolean synchronous) {
            this.synchronous = synchronous;
            this.race = race;
        }

        @Override
        public void run() {
            raceTimer = theApp.getRaceTimer();

            // Archived and completed races use the timer for the current race, except in lap mode.
            if ((archived > 0 || race.completed()) && !lapResults) {
                raceTimer = theApp.getRaceTimerForCurrentRace();
            } else {
                // An unfinished race with no running timer gets a new one, registered app-wide and
                // started, so results can be read from it.
                if (raceTimer == null && !race.isCompleted()) {
                    raceTimer = new RaceTimer(race, null);
                    theApp.setRaceTimer(raceTimer);
                    raceTimer.startRace(0);
                }
            }
            initResultSets();
            if (synchronous) {
                finished();
            }
            else {
                ResultSelection.this.runOnUiThread(() -> {
                    finished();
                    dismissProgressDialog();
                });
            }
        }

        /**
         * Shows the list, then under the lock marks the load done and starts any RaceResults
         * resume that onStart put off, clearing it so it runs once.
         */
        private void finished() {
            listAdapter = new ResultSet.ResultSetAdapter(resultSets, ResultSelection.this);
            listView.setAdapter(listAdapter);

            synchronized(lockObj) {
                loadComplete = true;

                if (delayedSelection >= 0) {
                    Log.d("AR", "Do delayed resume to RaceResults page");
                    ResultSelection.this.startActivity(RaceResults.class,
                            delayedSelection, initResultsViewParams(delayedSelection));
                    delayedSelection = -1;
                }
            }
        }

    }

}
