/*
 * Shows a race's results as a list with a header row, plus toolbar actions for sorting, renaming
 * the race, changing start times, printing, merging results from another device and opening racer
 * details. onCreate builds the nav bar and list, then loads rows through AsyncRunnable.
 * AsyncRunnable finds or creates the shared RaceTimer, fills resultSet, and then attaches the
 * adapter and the message handler. Later changes reach the screen either as Handler messages from
 * the timer or as RaceTimer broadcasts, and both paths call refreshResults, which rebuilds
 * resultSet, recomputes places and redraws the rows. resultSet is the central shared state:
 * ResultListAdapter reads the field directly, and it is handed to other screens through
 * theApp.setCurrentList.
 */
package com.fenraro.webscorerforandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Besides being the results screen, it is the callback target for the time picker, name picker,
 * web request and merge manager. The name picker callbacks, onDialogNegativeClick and
 * onSendCompleted have empty bodies here.
 */
public class RaceResults  extends BaseActivity implements TimePickerDialog.TimePickerDialogListener, NamePicker.NamePickerListener, WebMethod.WebMethodCallback, MergeRaceResults.MergeResultsListener {

    /**
     * Relays timer messages to the activity. Because onCreate builds it with no Looper argument,
     * it is bound to the UI thread, so refreshResults runs where it may touch views. Ping,
     * racer-update, delete-racer and results-updated messages trigger a refresh; other message
     * types are ignored.
     */
    static class EventHandler extends Handler {
        final RaceResults myActivity;

        public EventHandler(RaceResults activity) {
            myActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After onReceiveCompleted accepts a merge, refreshDisabled is true and racer-update
            // messages are dropped. The next ping still refreshes and then clears the flag, so
            // racer updates refresh the list again from then on.
            if(msg.what == RaceEvent.EVENT_TYPE_RACER_UPDATE && myActivity.refreshDisabled)
                return;
            if(msg.what == RaceEvent.EVENT_TYPE_PING || msg.what == RaceEvent.EVENT_TYPE_RACER_UPDATE
               || msg.what == RaceEvent.EVENT_TYPE_DELETE_RACER
               || msg.what == RaceEvent.EVENT_TYPE_RESULTS_UPDATED) {
                Log.d("handleMessage", String.format("Refresh results (%d)", msg.what));
                myActivity.refreshResults(false);
                if(msg.what == RaceEvent.EVENT_TYPE_PING)
                    myActivity.refreshDisabled = false;
            }
        }
    }

    /**
     * Created once in onCreate and attached to whichever timer is current in finished() and
     * onStart. It is detached in onStop.
     */
    private EventHandler eventHandler;

    private TextView raceName;
    private TextView raceDate;

    private ListView listView;

    private Race race;

    private RaceTimer raceTimer;

    private boolean loading;

    /**
     * Rows in display order. initResultSet replaces it with a new ArrayList on each call, and the
     * adapter reads this field directly, so dataSetChanged shows the new list.
     */
    private ArrayList<Racer> resultSet;

    private ViewGroup raceHeader;
    private ViewGroup editHeader;
    private EditText editName;
    private ImageViewEx editButton;

    /**
     * edit is true while the race-name editor replaces the header. cancelled tells toggleEdit to
     * discard the typed name when edit mode ends.
     */
    private boolean edit;
    private boolean cancelled;

    /**
     * Toolbar button ids; 0 means the button is not on the toolbar. refreshResults and the
     * addRemove helpers use that to decide whether to add, delete or only relabel the button.
     * newStartTime carries the picked start from onDialogPositiveClick to the confirmation click
     * that posts it to the timer.
     */
    private int adjustButton;
    private long newStartTime;

    /**
     * Cache keyed by distance id of the racers excluded from category results. It is filled lazily
     * by initResultSet and never cleared while the activity lives.
     */
    private LongSparseArray<ArrayList<Racer>> distanceWinners;

    private RaceTimerBroadcastReceiver broadcastReceiver;
    private FlicClickBroadcastReceiver flicBroadcastReceiver;

    /**
     * A race that is neither completed nor archived gets a new RaceTimer. That timer is published
     * as the app's shared timer and started with 0L. Any other race takes the timer the app holds
     * for the current race.
     */
    private void loadRaceTimer() {
        if(!race.isCompleted() && archived == 0) {
            raceTimer = new RaceTimer(race, null);
            theApp.setRaceTimer(raceTimer);
            raceTimer.startRace(0L);
        } else {
            raceTimer = theApp.getRaceTimerForCurrentRace();
        }
    }

    /**
     * Set when this screen opens another screen that may change racers or options. On return,
     * onStart refreshes once and clears it.
     */
    private boolean modified;

    private View headerView;

    /**
     * When true, the time column shows distance covered, computed from laps and lap length,
     * instead of time.
     */
    private boolean showDistance;
    private int showDistanceButton;
    private int showGunTimeButton;

    private long categoryId;
    private String categoryName;
    private long distanceId;
    private String distanceName;

    private Racer.Gender genderId;
    /**
     * Nonzero when the intent extra Archive is set. With it set, the race comes from
     * getCurrentRace(false), no new timer is started, and a single-set view loads off the UI
     * thread.
     */
    private int archived;
    private boolean multipleResultSets;
    /**
     * Set by onReceiveCompleted while an accepted merge is applied; read and cleared in
     * EventHandler.
     */
    private boolean refreshDisabled;



    /**
     * Current lap of the first row after sorting. It is the baseline for the laps-behind text in
     * the adapter.
     */
    private int leaderLap;
    private boolean fastTapMode;

    private ResultListAdapter listAdapter;

    /**
     * Tokens passed to showConfirmDialog and matched in confirmedClicked.
     */
    private static final int CONFIRM_STARTTIME_CHANGE = 1;
    private static final int CONFIRM_SUBSCRIPTION = 2;

    private MergeRaceResults mergeManager;

    private NFCReader nfcReader;

    /**
     * Reads the intent extras, fetches the race and ends the activity if there is none. It then
     * wires the nav bar, list click handling, result loading, NFC, the toolbar and the race-name
     * editor, and finally restores edit mode from saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.raceresults);

        Intent intent = getIntent();
        // FastTapMode only matters for live races: it sets the FlicButton flag passed to RacerInfo
        // and lets onStart register flicBroadcastReceiver.
        archived = intent.getIntExtra("Archive", 0);
        fastTapMode = intent.getBooleanExtra("FastTapMode", false);

        resultSet = new ArrayList<Racer>();

        // A null race ends the activity at once. The return stops the rest of setup, which would
        // otherwise dereference race.
        race = theApp.getCurrentRace(archived == 0);
        if(race == null) {
            stopActivity(true);
            return;
        }
        // loading stays true until the first onStart completes, so that onStart skips the timer
        // reload and refresh that asyncInitResults has just done.
        loading = true;
        genderId = Racer.Gender.None;
        showDistance = false;
        modified = race.reverseResults();
        multipleResultSets = race.hasMultipleResultSets();

        final Resources resources = getResources();

        // setSortColumn(5) selects the same column index that the time toggles pass to
        // sort(resultSet, 5) before renumbering places.
        initSortColumns(true, !theApp.isSplitTimer());
        setSortColumn(5);

        initNavBarButtons();
        navBar.setTitle(resources.getString(R.string.race_results));

        // For a non-archived race, home leads to RaceFinish. The shortcut to the main activity is
        // on only once the race is no longer active.
        if(archived == 0) {
            ((SpinnerNavBar)navBar).setHomeActivity(RaceFinish.class);
            ((SpinnerNavBar)navBar).setGoToMainActivity(!race.isRaceActive());
        }

        ((SpinnerNavBar)navBar).setTitleMenu(this, (Activity host) -> {
            // A title tap while editing hides the soft keyboard if it is showing;
            // onKeyboardStateChanged then leaves edit mode. With no keyboard shown, edit mode ends
            // directly.
            if (edit) {
                if (keyboardVisible) {
                    InputMethodManager imm = (InputMethodManager)editName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                } else {
                    toggleEdit();
                }
            }
        });

        // In edit mode this is Cancel: cancelled is set so toggleEdit drops the typed name.
        // Otherwise it clears the adjusted-time and gun-time display flags on the race and leaves.
        // A completed, single-set, non-archived race returns to the main activity; any other race
        // just finishes this one.
        setLeftButtonOnClickListener((View v) -> {
            if(edit) {
                cancelled = true;
                if (keyboardVisible) {
                    // The button may be invoked with a null view; the edit field then supplies the
                    // context and window token.
                    if(v == null) v = editName;
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } else
                    toggleEdit();
            } else {
                race.setAdjustTimes(false);
                race.setShowGunTime(false);
                if (archived != 0 || !race.completed() || multipleResultSets)
                    stopActivity(true);
                else
                    returnToMainActivity(true);
            }
            return false;
        });
        // In edit mode this is Done and keeps the typed name, unless cancelled was already set.
        // Otherwise it resets the time display flags and opens PostResults.
        setRightButtonOnClickListener((View v) -> {
            if(edit) {
                if (keyboardVisible) {
                    if(v == null) v = editName;
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } else
                    toggleEdit();
                return false;
            }
            race.setAdjustTimes(false);
            race.setShowGunTime(false);
            startActivity(PostResults.class, 0);
            return true;
        });

        setGestureHandler();

        eventHandler = new EventHandler(this);

        listView = findViewById(R.id.results);
        // Position 0 is the header row added in finished(), so list position p maps to resultSet
        // index p - 1. Taps are ignored while adjusted or gun times are shown, matching the hidden
        // row arrow in that mode.
        listView.setOnItemClickListener((AdapterView<?> arg0, View v, int position, long arg3) -> {
            if (position > 0 && !race.isAdjustTimes() && !race.isShowGunTime())
                showRacerInfo(position - 1);
        });

        asyncInitResults(race.isLiveResults());

       // Only an active chip-timed race using the NFC reader type gets an NFCReader. If initNfc
       // fails the reader is dropped, so onResume, onPause and onNewIntent skip it.
       if (race.isRaceActive() && race.chipTiming() && race.getChipTimingSystem() == RFIDReader.ReaderType.NFC) {
            nfcReader = new NFCReader(this, race);
            if (!nfcReader.initNfc(raceTimer))
                nfcReader = null;
        }

        initToolbar();

        raceHeader = findViewById(R.id.raceheader);
        editHeader = findViewById(R.id.editheader);

        raceName = findViewById(R.id.racename);
        raceName.setText(race.getRaceName());
        raceDate = findViewById(R.id.racetime);
        raceDate.setText(race.formatFirstRacerStartTime(this));

        editButton = findViewById(R.id.edit);
        // Renaming is offered only for local races that are not self-timed.
        if(!race.isLocal() || race.isSelfTimed())
            editButton.setVisibility(View.GONE);

        editButton.setOnClickListener((View v) -> {
            cancelled = false;
            toggleEdit();
        });

        editName = findViewById(R.id.editracename);
        // With a hardware keyboard, the Done or Enter action ends editing. With the soft keyboard,
        // hiding it ends editing through onKeyboardStateChanged instead.
        if (RaceUtils.hasHardwareKeyboard())
            editName.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
                        && edit) {
                    toggleEdit();
                    handled = true;
                }
                return handled;
            });

        // A rotation or recreation during editing re-enters edit mode; the typed text itself is
        // not saved here.
        if(savedInstanceState != null) {
            if(savedInstanceState.getBoolean("Edit", false)) toggleEdit();
        }
    }

    /**
     * Multi-set views and archived races show a single left button and hide the right one. A live
     * single-set race shows Home once completed, or Timing before that, and shows Post on the
     * right.
     */
    private void initNavBarButtons() {
        final Resources resources = getResources();

        if(multipleResultSets) {
            navBar.setLeftButtonText(resources.getString(R.string.view));
            navBar.hideRightButton(true, navBar.getLeftButtonText());
        } else if(archived == 0) {
            if (race.completed())
                navBar.setLeftButtonText(resources.getString(R.string.home));
            else
                navBar.setLeftButtonText(resources.getString(R.string.Timing));
            navBar.setRightButtonText(resources.getString(R.string.post));
        } else {
            navBar.setLeftButtonText(resources.getString(R.string.raceinfo));
            navBar.hideRightButton(true, navBar.getLeftButtonText());
        }
    }

    /**
     * Adds toolbar buttons according to race settings. onConfigurationChanged calls it again after
     * toolBar.reset(), so button ids stored by this pass replace earlier ones.
     */
    private void initToolbar() {
        if(!multipleResultSets && race.useStartList() && !race.isSelfTimed()) {
            if (theApp.isPro()) {
                if(!theApp.isSplitTimer() || race.racerGender() || race.multiCategory()) {
                    if(race.isLocal())
                        addToolbarButton("resultsoptions", getString(R.string.result_options_tb), (View view) -> {
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("Results", 1);
                            startNonResumableActivity(ResultOptions.class, params);
                            // Results options can change what is shown, so the list is refreshed
                            // in onStart on return.
                            modified = true;
                        });
                }
            }

        }
        if (!race.isSelfTimed())
            addToolbarButton("sortlist", getString(R.string.sort_list), (View view) -> {
                // Each tap advances to the next sort column, re-sorts the current rows in place
                // and reports the column in the status line.
                nextSortColumn();
                sort(resultSet);
                listAdapter.dataSetChanged();
                final Resources resources = getResources();
                String fmt = resources.getString(R.string.results_sorted);
                String colStr = RaceUtils.sortColumnToString(sortColumns[sortColumn], resources);
                setStatusText(String.format(Locale.getDefault(), fmt, colStr));
            });

        if(!multipleResultSets && race.useStartList()) {
            if (!race.isSelfTimed())
                addToolbarButton("startlist", getString(R.string.start_list_tb), (View view) -> {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("Archive", archived);
                    params.put("Results", 1);
                    params.put("FinishView", false);
                    startNonResumableActivity(StartList.class, params);
                });
            if(race.isLocal() && !theApp.isSplitTimer())
                addToolbarButton("tapsrecorded", getString(R.string.taps_recorded_tb), (View view) -> startNonResumableActivity(TapsRecorded.class));
        }
        if(!race.useStartList()) {
            // Without a start list, names are edited through a NamePicker dialog using the first
            // title and help entries. This activity is its listener, but those callbacks do
            // nothing here.
            addToolbarButton("namelist", getString(R.string.name_list_tb),(View view) -> {
                HashMap<String, Object> params = new HashMap<>();
                params.put("ShowHeader", false);
                params.put("Editable", true);

                final Resources resources = getResources();
                String[] titles = resources.getStringArray(R.array.name_edit_titles);
                String[] help = resources.getStringArray(R.array.name_edit_help);
                params.put("Title", titles[0]);
                params.put("Help", help[0]);
                params.put("ListType", 0);
                params.put("ChoiceMode", 0);

                Intent intent = new Intent(RaceResults.this, NamePicker.class);
                addExtrasFromHash(intent, params);

                NamePicker picker = NamePicker.newInstance(intent, 1);
                picker.setListener(this);
                picker.show(getFragmentManager(), "name_picker");
            });
            addToolbarButton("starttime", getString(R.string.start_time), (View view) -> showStartTimePicker());
        }
        // The current rows are shared so SearchByBib can search them, and the list is marked
        // modified for a refresh on return.
        if(race.useBibs() && !race.isSelfTimed()){
            addToolbarButton("searchbybib", getString(R.string.search_by_bib),(View view) -> {
                theApp.setCurrentList(resultSet);
                HashMap<String,Object> params = new HashMap<String, Object>();
                params.put("SearchResults", true);
                startNonResumableActivity(SearchByBib.class, params);
                modified = true;
            });
        }
        if(!multipleResultSets && race.useStartList()) {
            if(race.teamScores() && archived == 0) {
                addToolbarButton("teamscores", getString(R.string.team_scores_tb), (View view) -> {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("Archive", archived);
                    startActivity(TeamResults.class, 0, params);
                });
            }
            if(race.multiLap())
                addToolbarButton("laptimes", getString(R.string.lap_times_tb), (View view) -> {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("Archive", archived);
                    params.put("LapResults", true);
                    startNonResumableActivity(LapSelection.class, params);
                });
        }

        if(!multipleResultSets && race.isLocal() && race.useStartList()
           && (race.isWaveStart() || race.isMassStart())) {
            // Mass starts get a single start-time button, and wave starts get the plural icon and
            // label. Both open showStartTimePicker, which branches on the start type.
            addToolbarButton(!race.isMassStart() ? "starttimes" : "starttime", getString(!race.isMassStart() ? R.string.start_times : R.string.start_time), (View view) -> showStartTimePicker());
        }
        // The distance toggle exists only for time-limited races with lap distance whose first
        // distance has a positive lap length. Toggling flips the header label and redraws the
        // rows.
        if(race.timeLimited() && race.useLapDistance() && race.raceDistances().get(0).getLapLength() > 0) {
            showDistanceButton = addToolbarButton(showDistance ? "showlaps" : "showdistance", getString(showDistance ? R.string.show_laps : R.string.show_distance), (View v) -> {
                showDistance = !showDistance;
                toolBar.setButtonImage(showDistanceButton, showDistance ? "showlaps" : "showdistance", getString(showDistance ? R.string.show_laps : R.string.show_distance));
                updateTimeColumnHeader(headerView);
                listAdapter.dataSetChanged();
            });
        }

        if(theApp.isPro()) {
            addToolbarButton("shareprint", getString(R.string.share_print), (View view) -> {
                // For multi-set views, the filter status text (distance, category, gender, count)
                // is printed above the results.
                String statusText = null;

                if (race.hasMultipleResultSets())
                    statusText = race.multiResultStatusText(getResources(), distanceId, categoryId, genderId, resultSet.size());

                HtmlBuilder htmlBuilder = new HtmlBuilder();
                String resultsHtml = htmlBuilder.resultsToHtml(race, resultSet, statusText);
                HtmlPrint pp = new HtmlPrint(this);
                pp.doWebViewPrint(resultsHtml);
            });
        }

        // Merging is offered for local Normal-mode start-list races when Bluetooth is available.
        // If multi-device timing is not enabled yet, features are fetched from the server first.
        // Both web callbacks then call mergeResults, which checks the flag again.
        if(race.isLocal() && race.useStartList() && race.getTimingMode() == Race.TimingMode.Normal && !race.hasMultipleResultSets() && !race.isSelfTimed() && BluetoothManager.bluetoothAvailable())
            addToolbarButton("mergestartlists", getString(R.string.merge_results), (View view) -> {
                if (!theApp.isMultiDeviceTimingEnabled())
                    queryProFeatures();
                else
                    mergeResults();
            });
        if(race.isLocal() && !race.isSelfTimed() && (race.completed() || !race.timeLimited()))
            addToolbarButton(race.relayRace() ? "addteam" : "addracer", getString(race.relayRace() ? R.string.add_new_team : R.string.add_new_racer),(View view) -> {
                // In promo mode no racer is added once the race holds the promo limit; an alert
                // with the limit is shown instead.
                if(theApp.isPromo() && race.getRacerCount() >= theApp.getPromoRacerLimit()) {
                    showAlert(String.format(getString(R.string.promo_limit), theApp.getPromoRacerLimit()),true);
                    return;
                }
                modified = true;
                HashMap<String,Object> params = new HashMap<String, Object>();
                params.put("AddRacer", true);
                params.put("ListType", 2);
                params.put("DID", distanceId);
                params.put("FlicButton", archived == 0 && fastTapMode);
                // An empty current list is passed because RacerInfo is creating a racer, not
                // browsing existing rows.
                theApp.setCurrentList(new ArrayList<Racer>());
                startNonResumableActivity(RacerInfo.class, params);
            });
        if(race.hasGunTimes()) {
            addRemoveGunTimesButton(true);
        }
        if(race.adjustableTimes()) {
            addRemoveAdjustedTimesButton(true);
        }
    }

    /**
     * The branch tested is the state before the call, since edit flips only at the end. Entering
     * saves the nav buttons, swaps in Cancel and Done, and focuses the field with the cursor at
     * the end. Leaving restores the buttons and, unless cancelled, saves the trimmed name if it
     * has at least 4 characters. For example, " Ab " trims to "Ab", which is 2 characters, so the
     * length alert is shown and the old name stays.
     */
    private void toggleEdit() {
        if(!edit) {
            navBar.pushButtons();
            navBar.createLeftCancelButton();
            navBar.createRightDoneButton();
            raceHeader.setVisibility(View.GONE);
            editHeader.setVisibility(View.VISIBLE);
            editName.setText(raceName.getText());
            editName.setSelection(editName.getText().length());
            editName.requestFocus();
            if (!RaceUtils.hasHardwareKeyboard()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(editName, 0);
            }
        } else {
            navBar.popButtons();
            editHeader.setVisibility(View.GONE);
            raceHeader.setVisibility(View.VISIBLE);
            if (!cancelled) {
                String s = editName.getText().toString().trim();
                if (s.length() >= 4) {
                    // The renamed race is the app's current race. A live active race also notifies
                    // the timer so the change is sent on.
                    Race raceToEdit = theApp.getCurrentRace();
                    raceName.setText(s);
                    raceToEdit.setName(s);
                    raceToEdit.save(false);
                    if (raceToEdit.liveRace() && raceToEdit.isRaceActive() && raceTimer != null)
                        raceTimer.raceUpdated(true, false);
                } else {
                    showAlert(RaceUtils.minLengthError("Race name", 4), true);
                }
            }
            // The field is cleared whether the name was saved, rejected or cancelled.
            editName.setText("");
        }
        edit = !edit;
    }

    /**
     * Hiding the keyboard is how Done, Cancel and title taps finish editing after they dismiss it.
     */
    @Override
    public void onKeyboardStateChanged (boolean visible) {
        if (!visible)
            toggleEdit();
    }

    /**
     * Re-reads the current race. After the first start, it re-attaches the handler to the shared
     * timer, creating one if the app has none, and refreshes if the list was marked modified. Then
     * it either reopens a saved screen from the resume stack, or starts live polling and registers
     * the receivers that onStop unregisters.
     */
    @Override
    public void onStart(){
        super.onStart();
        race = theApp.getCurrentRace();
        if(!loading) {
            raceTimer = theApp.getRaceTimer();
            if(raceTimer == null)
                loadRaceTimer();
            raceTimer.setMsgHandler(eventHandler);

            // If a completed race's timer holds a different race id, the timer for the current
            // race is taken and a refresh is forced.
            if (race.completed() && raceTimer.getRace().getId() != race.getId()) {
                Log.d("Results", String.format("raceTimer race %d != current race %d, reloading", raceTimer.getRace().getId(), race.getId()));
                raceTimer = theApp.getRaceTimerForCurrentRace();
                modified = true;
            }
            if(modified) {
                refreshResults(false);
            }
        }
        raceName.setText(race.getRaceName());
        modified = false;
        updateStatusText();
       	// While the app resumes a saved screen stack, the next saved activity is reopened:
       	// PostResults directly, or RacerInfo at its saved row if that row still exists. Any other
       	// entry clears the stack. This path registers no receivers.
       	if (theApp.canResume()) {
       	    FenraroApplication.ActivityState activity = theApp.getNextResumeActivcity();
       	    if (activity.getActivityId().compareTo(PostResults.class.getName()) == 0) {
       	        startActivity(PostResults.class, 0);
            } else if (activity.getActivityId().compareTo(RacerInfo.class.getName()) == 0) {
       	        int pos = activity.getSelection();
       	        if (pos >= 0 && pos < resultSet.size())
                    showRacerInfo(pos);
            } else {
       	        theApp.clearResumeStack();
            }
        } else {
       	    if (!loading) {
       	        if(race.isLiveResults())
                    raceTimer.startPollUpdates();
            }
            broadcastReceiver = new RaceTimerBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(RaceTimer.class.getName());
            // From API 33 (TIRAMISU), a dynamically registered receiver must declare whether it is
            // exported; older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(broadcastReceiver, intentFilter);
            }

            // flicBroadcastReceiver is registered only for a live, active race in fast-tap mode
            // that uses the button but not its second-generation variant.
            if (archived == 0 && fastTapMode && race.isRaceActive() && race.useFlicButton() && !race.isFlic2Button()) {
                flicBroadcastReceiver = new FlicClickBroadcastReceiver(race);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"), Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"));
                }
            }
        }
        loading = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Foreground NFC dispatch is held only while the activity is resumed and is released in
        // onPause.
        if(nfcReader != null)
            nfcReader.enableForegroundDispatch();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(nfcReader != null)
            nfcReader.disableForegroundDispatch();
    }

    /**
     * Detaches the handler and stops live polling. Receivers are unregistered and nulled so a
     * later onStop does not unregister them twice.
     */
    @Override
    public void onStop(){
        super.onStop();
        if (raceTimer != null) {
            raceTimer.removeMsgHandler(eventHandler);
            if (race.isLiveResults())
                raceTimer.stopPollUpdates();
        }
        if(broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if(flicBroadcastReceiver != null) {
            unregisterReceiver(flicBroadcastReceiver);
            flicBroadcastReceiver = null;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // For archived results, or a completed single-set race, EVENT_TYPE_UNLOAD_RACE is posted to
        // the timer and the shared timer is cleared.
        if (!multipleResultSets && (archived > 0 || (race != null && race.completed()))) {
            if (raceTimer != null) {
                RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_UNLOAD_RACE);
                raceTimer.addEvent(event);
            }
            theApp.setRaceTimer(null);
            raceTimer = null;
        }
    }

    /**
     * NFC tags read while in the foreground arrive as new intents and are handed to the reader.
     */
    @Override
    public void onNewIntent(Intent  nfcIntent )
    {
        if(nfcReader != null)
            nfcReader.onNewIntent(nfcIntent);
    }

    /**
     * Only the edit flag is saved; onCreate re-enters edit mode from it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("Edit", edit);
    }

    /**
     * The toolbar is rebuilt from scratch so its buttons are laid out again for the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toolBar.reset();
        toolBar.setCenterButtons(true);
        initToolbar();
    }

    /**
     * Rebuilds resultSet from the timer. It re-sorts only when the chosen column is not time
     * order, because initResultSet has already sorted by time. The gun-time and adjusted-time
     * buttons are then made to match the race: added if the race now has them but no id is stored,
     * deleted if the race no longer has them, and otherwise just relabelled to the current mode.
     */
    @SuppressLint("SetTextI18n")
    public void refreshResults(boolean showNewRacer) {
        initResultSet(showNewRacer);
        if(!sortedByTime())
            sort(resultSet);
        raceDate.setText(race.formatFirstRacerStartTime(this));

        if (race.hasGunTimes() && showGunTimeButton == 0) {
            addRemoveGunTimesButton(true);
        } else if (!race.hasGunTimes() && showGunTimeButton != 0) {
            addRemoveGunTimesButton(false);
        } else {
            toolBar.setButtonImage(showGunTimeButton, race.isShowGunTime() ? "adjtime" : "finishtime", getString(race.isShowGunTime() ? R.string.chip_time : R.string.finish_time));
        }

        if (race.adjustableTimes() && adjustButton == 0) {
            addRemoveAdjustedTimesButton(true);
        } else if (!race.adjustableTimes() && adjustButton != 0) {
            addRemoveAdjustedTimesButton(false);
        } else if (adjustButton != 0) {
            toolBar.setButtonImage(adjustButton, race.isAdjustTimes() ? "finishtime" : "adjtime", getString(!race.isAdjustTimes() ? R.string.adjusted_time : R.string.finish_time));
        }

        listAdapter.dataSetChanged();
    }

    /**
     * Keeps adjustButton in step with the toolbar: it holds the new id when the button is added
     * and 0 after deletion.
     */
    private void addRemoveAdjustedTimesButton(boolean add) {
        if(add) {
            adjustButton = addToolbarButton("adjtime", getString(R.string.adjusted_time), (View view) -> adjustedTimeClicked());
        } else {
            deleteToolbarButton(adjustButton);
            adjustButton = 0;
        }
    }

    /**
     * The adjusted-time button is deleted first and added again after the gun-time change, so it
     * is always added after the gun-time button. Its label is then set to match the current adjust
     * state.
     */
    private void addRemoveGunTimesButton(boolean add) {
        if (adjustButton != 0) {
            deleteToolbarButton(adjustButton);
        }
        if (add) {
            showGunTimeButton = addToolbarButton("finishtime", getString(R.string.finish_time), (View view) -> showGunTimeClicked());
        } else {
            deleteToolbarButton(showGunTimeButton);
            showGunTimeButton = 0;
        }
        if(adjustButton != 0) {
            addRemoveAdjustedTimesButton(true);
            toolBar.setButtonImage(adjustButton, race.isAdjustTimes() ? "finishtime" : "adjtime", getString(!race.isAdjustTimes() ? R.string.adjusted_time : R.string.finish_time));
        }
    }

    /**
     * Live and multi-set views load on the calling thread. Archived single-set views load on the
     * AsyncTask thread pool behind a progress dialog, with finished() posted back to the UI
     * thread.
     */
    private void asyncInitResults(boolean newRacersPossible) {
        if(archived == 0 || multipleResultSets) {
            Log.d("AINIT", "Load race synchronously");
            new AsyncRunnable(true, newRacersPossible).run();
        } else {
            Log.d("AINIT", "Load race asynchronously");
            showProgressDialog(getResources().getString(R.string.wait_results));
            AsyncTask.execute(new AsyncRunnable(false, newRacersPossible));
        }
    }

    /**
     * Loads the timer and rows, then hooks up the list. synchronous chooses whether finished()
     * runs inline or on the UI thread, and liveUpdate both selects name-based filter lookup and
     * starts polling.
     */
    private class AsyncRunnable implements Runnable {
        private final boolean synchronous;
        private final boolean liveUpdate;

        public AsyncRunnable(boolean synchronous, boolean liveUpdate) {
            this.synchronous = synchronous;
            this.liveUpdate = liveUpdate;
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public void run() {
            // Timer choice: with none yet, loadRaceTimer runs. For a completed race that is either
            // a live single-set view or one whose timer holds another race id,
            // theApp.getRaceTimerForCurrentRace() is called. Otherwise a timer that is not running
            // reloads its race.
            raceTimer = theApp.getRaceTimer();
            if (raceTimer == null)
                loadRaceTimer();
            else if(race.completed() && ((!multipleResultSets && archived == 0) ||
                    (raceTimer.getRace() != null && raceTimer.getRace().getId() != race.getId())))
                theApp.getRaceTimerForCurrentRace();
            else if (! raceTimer.isRunning())
                raceTimer.loadRace();
            initResultSet(liveUpdate);
            if(synchronous)
                finished();
            else
                runOnUiThread(() -> {
                    finished();
                    dismissProgressDialog();
                });
        }

        /**
         * Must run on the UI thread because it changes the ListView. The header row is added as
         * non-selectable. The adapter is wrapped in a HeaderViewListAdapter with empty header and
         * footer lists. The handler is then attached so later timer messages refresh the list.
         */
        private void finished() {
            listView.addHeaderView(getHeaderView(listView), null, false);
            listAdapter = new ResultListAdapter();
            HeaderViewListAdapter headerViewAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(),listAdapter);
            listView.setAdapter(headerViewAdapter);
            raceTimer.setMsgHandler(eventHandler);
            if (liveUpdate)
                raceTimer.startPollUpdates();
        }
    }

    /**
     * For multi-set views the filter comes from the intent. On the first load, the DID and CID ids
     * are read and their names looked up. On reloads with newRacers true, the Distance and
     * Category names are resolved back to ids, keeping the previous ids when a name is not found.
     * Single-set views take all results from the timer.
     */
    private void initResultSet(boolean newRacers) {
        ArrayList<Racer> tempList;
        resultSet = new ArrayList<Racer>();
        if(multipleResultSets) {
            Intent intent = getIntent();

            distanceName = intent.getStringExtra("Distance");
            categoryName = intent.getStringExtra("Category");

            if (!newRacers) {
                distanceId = intent.getLongExtra("DID", 0);
                if(distanceId != 0) {
                    Distance d = race.getDistance(distanceId);
                    if (d != null)
                        distanceName = d.getName();
                }
                categoryId = intent.getLongExtra("CID", 0);
                if (categoryId != 0) {
                    Category c = race.getCategory(categoryId);
                    if (c != null)
                        categoryName = c.getName();
                }
            } else {
                Distance d = race.findDistance(distanceName);
                if(d != null)
                    distanceId = d.getId();
                Category c = race.findCategory(categoryName);
                if(c != null)
                    categoryId = c.getId();
            }

            genderId = Racer.Gender.fromInteger(intent.getIntExtra("Gender", Racer.Gender.None.toInteger()));
            tempList = raceTimer.getFilteredResults(distanceId, categoryId, genderId, race.isLocal());
            resultSet.addAll(tempList);
        }
        else {
            tempList = raceTimer.getResults(race.isLocal());
            resultSet.addAll(tempList);
        }
        // In mixed relays, duplicate team members are removed from the rows.
        if(race.mixedRelayRace())
            resultSet = Team.dropDuplicateMembers(resultSet);
        // When the race excludes top finishers and a category is selected, the racers that
        // topNFinishers returns for the distance are removed. The default distance is used when no
        // distance is chosen. For example, with getExcludeTopN() = 3, those three racers do not
        // appear in any category list for that distance.
        if(race.excludeTop() && categoryId != 0) {
            if(distanceWinners == null)
                distanceWinners = new LongSparseArray<ArrayList<Racer>>();
            long distId = distanceId != 0 ? distanceId : race.getDefaultDistance().getId();
            ArrayList<Racer> exclude = distanceWinners.get(distId);
            if (exclude == null) {
                exclude = raceTimer.topNFinishers(distId, race.getExcludeTopN());
                distanceWinners.put(distId,exclude);
            }
            resultSet.removeAll(exclude);
        }

        // Rows are always time-sorted first so places can be numbered. The optional reversal
        // happens before leaderLap is read from the first row.
        Comparator<Racer> timeComparator = new RacerTimeComparator();
        Collections.sort(resultSet, timeComparator);
        if(race.reverseResults())
            race.reverseOrderResultList(resultSet);

        if(resultSet.size() > 0)
            leaderLap = resultSet.get(0).getCurrentLap();
        updatePlace();
    }

    /**
     * Walks the rows in their current order and numbers each one by its 1-based position. The
     * previous row is passed along so that tied racers share a place.
     */
    private void updatePlace() {
        Racer prev = null;

        for (int i = 0; i < resultSet.size(); i++) {
            Racer the_racer = resultSet.get(i);
            the_racer.setPlace(getPlace(i + 1, the_racer, prev));
            prev = the_racer;
        }
    }

    /**
     * Returns -1, shown as "-", for racers that are not completedOk. It also returns -1 for those
     * without a positive race time, unless they are DNF and either the race is time-limited or
     * they are laps behind. Position 1 always gets place 1. Later rows that tie the previous row
     * within race accuracy, when both have places, take its place. For example, equal times at
     * positions 4 and 5 both get 4, and the next distinct time at position 6 gets 6.
     */
    private int getPlace(int position, Racer the_racer, Racer prev) {
        if(!the_racer.completedOk())
            return -1;
        if(the_racer.getRaceTime() > 0 || (the_racer.DNF() && (race.timeLimited() || the_racer.lapsBehind() > 0))) {
            if (position == 1) {
                //noinspection UnnecessaryLocalVariable
                int place = position;
                return place;
            }
            if (the_racer.hasPlace() && prev.hasPlace()
                && RaceUtils.isTie(the_racer.getOrderTime(race.isAdjustTimes()), prev.getOrderTime(race.isAdjustTimes()), race.getAccuracy())) {
                return prev.getPlace();
            } else
                //noinspection UnnecessaryLocalVariable
                return position;
        }
        return -1;
    }

    /**
     * Single-set views show a plural count of the rows; multi-set views show the race's filter
     * summary with that count.
     */
    private void updateStatusText() {
        final Resources resources = getResources();
        String result = resources.getQuantityString(R.plurals.racers,resultSet.size(),resultSet.size());
        if(!multipleResultSets)
            setStatusText(result);
        else
            setStatusText(race.multiResultStatusText(resources, distanceId, categoryId, genderId, resultSet.size()));
    }

    /**
     * The button label is set to the mode a tap will switch to, then the race flag flips. Sorting
     * by column 5 and renumbering makes places follow the newly shown times. The user's chosen
     * sort is restored afterwards if it is not time order.
     */
    private void adjustedTimeClicked() {
        if(race.isAdjustTimes())
            toolBar.setButtonImage(adjustButton, "adjtime", getString(R.string.adjusted_time));
        else
            toolBar.setButtonImage(adjustButton, "finishtime", getString(R.string.finish_time));
        race.setAdjustTimes(!race.isAdjustTimes());
        sort(resultSet, 5);
        updatePlace();

        if(!sortedByTime())
            sort(resultSet);
        listAdapter.dataSetChanged();
    }

    /**
     * Same flow as adjustedTimeClicked, but for the gun-time flag: the label switches between
     * finish time and chip time.
     */
    private void showGunTimeClicked() {
        if(race.isShowGunTime())
            toolBar.setButtonImage(showGunTimeButton, "finishtime", getString(R.string.finish_time));
        else
            toolBar.setButtonImage(showGunTimeButton, "adjtime", getString(R.string.chip_time));
        race.setShowGunTime(!race.isShowGunTime());
        sort(resultSet, 5);
        updatePlace();

        if(!sortedByTime())
            sort(resultSet);
        listAdapter.dataSetChanged();
    }

    /**
     * Mass starts open an in-place time picker, and wave starts open WaveStartTimes, marking the
     * list modified for a refresh on return. With synchronized race clocks, the first racer's
     * absolute start replaces the race start time as the seed.
     */
    private void showStartTimePicker() {
        if(race.isMassStart()) {
            long startTime = race.getStartTime();
            if (race.isSynchRaceClocks()) {
                ArrayList<Racer> racers = race.getRacers(false);
                if (racers.size() > 0)
                    startTime = racers.get(0).getAbsoluteStartTime();
            }
            // The picker takes seconds since midnight in race-local time. For example, a 09:30:00
            // local start is 34200000 ms after midnight, which is 34200 s.
            TimePickerDialog dialog = TimePickerDialog.newInstance("Set Start Time", RaceUtils.milliSecondsSinceMidnight(race.dateToRaceLocalTime(startTime)) / 1000, true, false, 24);
            // The first context value holds the midnight of the seed, and the second holds the
            // exact seed time. onDialogPositiveClick reads the second back to compute the change.
            // The date limit stops picks after today.
            dialog.setPickerContext(RaceUtils.milliSecondsAtMidnight(startTime));
            dialog.setPickerContext2(startTime);
            dialog.setListener(this);
            dialog.setShowDate(true);
            dialog.setMaxDate(RaceUtils.milliSecondsAtMidnight(new Date().getTime()));
            dialog.setDate(race.dateToRaceLocalTime(startTime));
            showDialog(dialog, "timepicker");
        } else {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("Results", true);
            startNonResumableActivity(WaveStartTimes.class, params, false);
            modified = true;
        }
    }

    /**
     * modified is set even for an out-of-range position, so the next onStart refreshes anyway.
     * RacerInfo receives the filter, row, place and leader lap, and browses resultSet through
     * setCurrentList.
     */
    private void showRacerInfo(int position) {
        modified = true;
        if (position >= 0 && position < resultSet.size()) {
            Racer the_racer = resultSet.get(position);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("AddRacer", false);
            params.put("ListType", 2);
            params.put("DID", distanceId);
            params.put("CID", categoryId);
            params.put("Gender", genderId.toInteger());
            params.put("Position", position);
            params.put("Place", the_racer.getPlace());
            params.put("RacerId", the_racer.getId());
            params.put("ViewOnly", race.areResultsViewOnly(position));
            params.put("FlicButton", (archived == 0 && fastTapMode));
            params.put("leaderlap", leaderLap);
            theApp.setCurrentList(resultSet);

            startActivity(RacerInfo.class, position, params, false);
        } else
            Log.d("showRacerInfo", String.format("Invalid position %d, valid range %d - %d", position, 0, resultSet.size() - 1));
    }

    @Override
    public void onDialogNegativeClick(TimePickerDialog dialog) {
    }

    /**
     * Rebuilds the picked instant: hours, minutes and seconds become milliseconds, the picked date
     * is added, and the sum is converted from race-local to absolute time. The old start's
     * sub-second part is then added back. For example, with an old start of 09:00:00.250 and a
     * pick of 09:05:00 on the same day, the result is 09:05:00.250, a diff of 300000 ms.
     */
    @Override
    public void onDialogPositiveClick(TimePickerDialog dialog) {

        long startTimeToday = dialog.getPickerContext2();

        newStartTime = ((long)((dialog.getSelectedHours() * 3600) + (dialog.getSelectedMinutes() * 60) + dialog.getSelectedSeconds())) * 1000;

        newStartTime += dialog.getDate();
        newStartTime = theApp.getCurrentRace().raceLocalDateToTime(newStartTime);

        newStartTime += (startTimeToday % 1000);
        long diff = newStartTime - startTimeToday;

        Log.d("DPC", String.format("Diff = %dms",diff));

        // Picking the unchanged time does nothing, with no alert.
        if(diff == 0)
            return;
        final Resources resources = getResources();
        // Status 0 accepts the change, and status 1 shows the future-start alert. Any other status
        // shows the invalid-start alert naming a lap or the race; status 3 names the start
        // instead.
        int status = raceTimer.validateNewStartTime(newStartTime, startTimeToday);
        if(status == 0) {
            // The value sent is the race's own start shifted by diff, not the picked instant. It
            // differs from the pick when the seed was the first racer's absolute start.
            newStartTime = theApp.getCurrentRace().getStartTime() + diff;
            showConfirmDialog(resources.getString(R.string.change_start_time), CONFIRM_STARTTIME_CHANGE, true, true);
        } else if (status == 1)
            showAlert(getString(R.string.error_future_starttime), true);
        else {
            String raceType = getString(race.multiLap() ? R.string.lap : R.string.race);
            if(status == 3)
                raceType = getString(R.string.lc_start);

            showAlert(String.format(getString(R.string.error_invalid_starttime), dialog.getSelectedTime(), raceType), true);
        }
    }

    /**
     * A confirmed start change is posted to the timer as an update-race-start event. Confirming
     * the subscription prompt opens the subscription page with the account's credentials. Other
     * tokens go to the base class.
     */
    @Override
    protected void confirmedClicked(long token) {
        if(token == CONFIRM_STARTTIME_CHANGE) {
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_RACE_START);
            event.setTime(newStartTime);
            raceTimer.addEvent(event);
        } else if(token == CONFIRM_SUBSCRIPTION) {
            UrlNavigator url = new UrlNavigator(this);
            url.navigate(FenraroApplication.subscriptionUrl(), theApp.getAccountName(), theApp.getAccountPassword(),
                    getString(R.string.update_subscription), getString(R.string.results));
        } else {
            super.confirmedClicked(token);
        }
    }

    /**
     * The app retains the request until one of the web callbacks releases it.
     */
    private void queryProFeatures() {
        WebMethod proFeatures = new WebMethod(this, true);
        proFeatures.setOpCode(1);
        theApp.retainObject(proFeatures);
        proFeatures.getProFeatures();
    }

    /**
     * A null result leaves the feature set unchanged. Either way mergeResults decides from the
     * current flag.
     */
    @Override
    public void webMethodCompleted(WebMethod sender, Object result) {
        WebMethod.AccountInfo acctInfo = (WebMethod.AccountInfo)result;
        if(acctInfo != null)
            theApp.updateFeatureSet(acctInfo.getProFeatures());
        mergeResults();
        theApp.releaseObject(sender);
    }

    /**
     * On failure mergeResults still runs, and it shows the purchase prompt if multi-device timing
     * is still off.
     */
    @Override
    public void webMethodFailed(WebMethod sender, String text, int errorCode) {
        mergeResults();
        theApp.releaseObject(sender);
    }

    /**
     * Without the feature, the subscription confirmation is shown. Otherwise a new
     * MergeRaceResults is wired to this race, timer and listener, and the merge starts; onClosed
     * later drops it.
     */
    private void mergeResults() {
        if(!theApp.isMultiDeviceTimingEnabled()) {
            final Resources resources = getResources();
            showConfirmDialog(resources.getString(R.string.multidevice_timing_feature),
                            CONFIRM_SUBSCRIPTION, resources.getString(R.string.go_fenraro_to_purchase), resources.getString(R.string.close));
        } else {
            mergeManager = new MergeRaceResults(this);
            mergeManager.setRace(race);
            mergeManager.setRaceTimer(raceTimer);
            mergeManager.setListener(this);
            mergeManager.Merge();
        }
    }

    /**
     * Activity and permission results are forwarded only while a merge is in progress.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mergeManager != null)
            mergeManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(mergeManager != null)
            mergeManager.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    public void onSendCompleted(MergeRaceResults merge){
    }

    /**
     * A received race is accepted only when this screen still has a race and a timer and
     * validateMerge returns no message. refreshDisabled follows the outcome, which holds off
     * racer-update refreshes until the next ping.
     */
    @Override
    public boolean onReceiveCompleted(MergeRaceResults merge, Race result) {
        boolean accepted = false;
        if(result != null && race != null && raceTimer != null) {
            String errMsg = merge.validateMerge(result);
            if (errMsg != null)
                showAlert(errMsg, true);
            else
                accepted = true;
        }
        refreshDisabled = accepted;
        return accepted;
    }

    /**
     * Clears the manager's listener, race and timer references before dropping it, so nothing
     * leftover calls back into this activity.
     */
    @Override
    public void onClosed(MergeRaceResults merge) {
        mergeManager.setListener(null);
        mergeManager.setRace(null);
        mergeManager.setRaceTimer(null);

        mergeManager = null;
    }

    /**
     * With showDistance on, the time column label becomes Miles when getLapMetric() is 2, and
     * Kilometers otherwise.
     */
    @SuppressLint("SetTextI18n")
    private void updateTimeColumnHeader(View headerView) {
        TextView timeHeaderTextView = headerView.findViewById(R.id.time);
        if(timeHeaderTextView != null) {
            if(showDistance)
                timeHeaderTextView.setText(race.getLapMetric() == 2 ? R.string.Miles : R.string.Kilometers);
            else
                timeHeaderTextView.setText(R.string.Time);
        }
    }

    /**
     * Keeps the inflated header in headerView so the distance toggle can relabel it later. Columns
     * the race does not use are set to INVISIBLE rather than GONE, so the header keeps the same
     * column widths. The distance and category views are null-checked because the lookup may
     * return none.
     */
    public View getHeaderView(ViewGroup listParent) {
        LayoutInflater inflater = getLayoutInflater();
        headerView = inflater.inflate( R.layout.resultlist_header, listParent, false);
        TextView bibHeaderTextView = headerView.findViewById(R.id.bib);
        bibHeaderTextView.setVisibility(race.useBibs() ? View.VISIBLE : View.INVISIBLE);
        TextView nameHeaderTextView = headerView.findViewById(R.id.name);
        nameHeaderTextView.setVisibility(race.useNames() ? View.VISIBLE : View.INVISIBLE);
        TextView distanceHeaderTextView = headerView.findViewById(R.id.distance);
        if(distanceHeaderTextView != null) {
            distanceHeaderTextView.setVisibility(race.multiDistance() ? View.VISIBLE : View.INVISIBLE);
        }
        TextView categoryHeaderTextView = headerView.findViewById(R.id.category);
        if(categoryHeaderTextView != null) {
            categoryHeaderTextView.setVisibility(race.multiCategory() ? View.VISIBLE : View.INVISIBLE);
        }
        updateTimeColumnHeader(headerView);
        return headerView;
    }

    @Override
    public void onNamePickerResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNamePickerNext(NamePicker view, int id, Intent data) {
    }

    @Override
    public void onNameAdded(NamePicker view, String firstName, int id) {
    }

    /**
     * Reads the outer resultSet on each call, so it needs no data of its own. dataSetChanged
     * redraws it after the field is replaced.
     */
    public class ResultListAdapter extends ListViewAdapter {

        public ResultListAdapter() {
            super();
        }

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
            // Ids are row positions, so they change whenever the rows are re-sorted.
            return position;
        }

        /**
         * Recycled rows reuse their Holder. The row arrow is made visible again because a previous
         * bind may have hidden it in adjusted or gun-time mode.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final Holder holder;
            final View v;
            if (view == null) {
                v = getLayoutInflater().inflate(R.layout.resultrow, parent, false);
                holder = new Holder();
                holder.placeView = v.findViewById(R.id.place);
                holder.bibView = v.findViewById(R.id.bib);
                holder.nameView = v.findViewById(R.id.name);
                holder.distanceView = v.findViewById(R.id.distance);
                holder.categoryView = v.findViewById(R.id.category);
                holder.timeView = v.findViewById(R.id.time);
                holder.rowimageView = v.findViewById(R.id.rowimage);
                v.setTag(holder);
            } else {
                v = view;
                //noinspection ConstantConditions
                holder = (Holder) view.getTag();
                holder.rowimageView.setVisibility(View.VISIBLE);
            }
            Racer temp = (Racer) getItem(position);
            final Resources resources = getResources();
            // Racers without a place (-1 from getPlace) show "-".
            if(temp.getPlace() > 0)
                holder.placeView.setText(String.format("%d", temp.getPlace()));
            else
                holder.placeView.setText("-");
            if(race.useBibs())
                holder.bibView.setText(temp.bibToString());
            else
                holder.bibView.setText(temp.useTeamName() ? "-" : "");
            holder.nameView.setText(temp.getResultName());
            if(holder.distanceView != null) {
                holder.distanceView.setText(race.multiDistance() && temp.getDistance() != null ? temp.getDistance().getName() : "");
            }
            if(holder.categoryView != null)
                holder.categoryView.setText(race.multiCategory() && temp.getCategory() != null ? temp.getCategory().getName() : "");
            long time;
            // showTime is false for failed racers unless the race is lap-ordered and the racer
            // completed. A time is shown when it is positive, or whenever adjusted or gun times
            // are displayed. Otherwise, a DNF past lap 1 on a time-limited distance shows laps
            // behind, or the sum of its timed laps when it is not behind. Remaining failed racers
            // show laps behind or their state, and everyone else shows "-".
            if(!showDistance) {
                time = temp.getOrderTime(race.isAdjustTimes(), race.isShowGunTime());
                boolean showTime = !(temp.failed() && (!race.lapOrder() || !temp.completed()));

                boolean timeLimitedEvent = race.timeLimited() && temp.distance != null && temp.distance.isTimeLimited();
                if(showTime && (time > 0 || race.isAdjustTimes() || race.isShowGunTime())) {
                    holder.timeView.setText(Racer.formatTimeWithSign(time, race.getAccuracy(), false));
                } else if(timeLimitedEvent && temp.DNF() && temp.getCurrentLap() > 1) {
                    // Example: with leaderLap 10 and the racer on lap 8, the row reads as 2 laps
                    // behind.
                    int lapsBehind = lapsBehind(temp);
                    if (lapsBehind > 0)
                        holder.timeView.setText(resources.getQuantityString(R.plurals.laps_behind, lapsBehind, lapsBehind));
                    else
                        holder.timeView.setText(Racer.formatTime(temp.sumOfTimedLaps(temp.getCurrentLap() - 1), race.getAccuracy()));
                } else {
                    if (temp.failed()) {
                        if (temp.DNF() && temp.getLapsBehind() > 0) {
                            int lapsBehind = temp.getLapsBehind();
                            // With a category or gender filter, the stored laps-behind value is
                            // recomputed against this filtered list's leader.
                            if(timeLimitedEvent && (categoryId != 0 || genderId != Racer.Gender.None))
                                lapsBehind = lapsBehind(temp);
                            if (lapsBehind > 0)
                                holder.timeView.setText(resources.getQuantityString(R.plurals.laps_behind, lapsBehind, lapsBehind));
                            else
                                holder.timeView.setText(Racer.formatTimeWithSign(time, race.getAccuracy(), false));
                        } else
                            holder.timeView.setText(temp.formatState());
                    } else
                        holder.timeView.setText("-");
                }
             } else {
                // Distance counts completed laps as currentLap - 1. For example, a lap length of
                // 0.4 with the racer on lap 6 gives 2.000. DNS and DSQ racers show their state
                // instead.
                double lapLen = temp.distance != null ? temp.getDistance().getLapLength() : 0;
                if (temp.DNS() || temp.DSQ())
                    holder.timeView.setText(temp.formatState());
                else {
                    double distance = lapLen * (temp.getCurrentLap() - 1);
                    holder.timeView.setText(String.format("%.3f", distance));
                }
            }
            // The arrow is hidden in adjusted and gun-time modes, where row taps are ignored.
            if(race.isAdjustTimes() || race.isShowGunTime())
                holder.rowimageView.setVisibility(View.INVISIBLE);
            return v;
        }

        /**
         * When both the race and the distance have excluded laps, laps are counted in pairs by
         * integer halving. For example, leaderLap 9 and current lap 5 give 4 - 2 = 2. Otherwise
         * the result is the difference in current laps; if that is negative, leaderLap - 1 -
         * getLastFinishedLap() is used instead.
         */
        private int lapsBehind(Racer temp) {
            int lapsBehind;

            Distance tempDist = temp.getDistance();
            if(race.excludedLaps() && tempDist.hasExcludedLaps())
                lapsBehind = leaderLap / 2 - temp.getCurrentLap() / 2;
            else {
                lapsBehind = leaderLap - temp.getCurrentLap();
                if (lapsBehind < 0 )
                    lapsBehind = leaderLap - 1 - temp.getLastFinishedLap();
            }
            return lapsBehind;
        }

        private class Holder {
            public TextView placeView;
            public TextView bibView;
            public TextView nameView;
            public TextView distanceView;
            public TextView categoryView;
            public TextView timeView;
            public ImageView rowimageView;
        }
    }
    /**
     * Handles RaceTimer broadcasts registered in onStart. Only the results-updated event type is
     * acted on; a missing eventtype extra reads as -1 and is ignored.
     */
    class RaceTimerBroadcastReceiver extends BroadcastReceiver
    {
        /*
         * This method is called when the BroadcastReceiver is receiving
         * an Intent broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int eventType = intent.getIntExtra("eventtype", -1);
            if(eventType == RaceEvent.EVENT_TYPE_RESULTS_UPDATED) {
                // The race is re-read so the live-results check and the refresh use the current
                // race. Polling stops once live results are off.
                race = theApp.getCurrentRace();
                if(!race.isLiveResults())
                    raceTimer.stopPollUpdates();
                // refreshResults(true) makes initResultSet resolve filter names to ids. If the
                // racer list changes during the refresh, the exception is logged and this refresh
                // is skipped.
                try {
                    refreshResults(true);
                } catch(ConcurrentModificationException e) {
                    Log.d("TBR", e.toString());
                }
            }
        }
    }
}
