/*
 * Shows one racer's time and rank for each lap within a distance, category and gender filter, and
 * lets the user edit lap or split times, insert or delete laps, set racer status or laps behind,
 * cancel the last tap and print. onCreate reads the intent extras and the current race, then
 * initResultSet fills resultSet with one LapResult per timed lap, plus the best lap and race times
 * per lap; LapRankAdapter draws rows from these. Pending edits live in each row's edited lap time
 * and are compared against its recorded lap time. saveChanges and the status handlers turn them
 * into RaceEvents on the race timer. The RaceTimerBroadcastReceiver, registered in onStart and
 * removed in onStop, then rebuilds the rows. toggleEditMode swaps the toolbar and adds or removes
 * the TimeEditFragment, whose callback later sets timeEditor; focus is the resultSet index of the
 * row being edited.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Implements three callback interfaces. One reports that the time editor view has been created,
 * one carries the editor's enter, close and status keys, and one returns the number of laps behind
 * picked in NumberPickerDialog.
 */
public class LapRanks extends BaseActivity implements TimeEditFragment.TimeEditFragmentListener, TimeEditor.TimeEditorListener, NumberPickerDialog.NumberPickerDialogListener
{

    private TextView     raceName;
    private TextView     raceDate;
    private TextView     racerName;
    private TextView     racerTime;
    private ListView     listView;
    private View         teSeparator;
    private View         headerView;
    private LapRankAdapter listAdapter;
    private TimeEditFragment timeEditFragment;
    private TimeEditor timeEditor;
    private RaceTimerBroadcastReceiver broadcastReceiver;

    /**
     * Id of the racer whose laps are shown; racer is looked up from it and stays null when the
     * race has no such racer.
     */
    private long         racerId;
    private Racer        racer;
    private long       distanceId;
    private long         categoryId;
    private Racer.Gender genderId;
    /**
     * Highest lap number to load, from the "Lap" extra (default 1); the receiver resets it to the
     * racer's last completed lap on event type 4.
     */
    private int          lastLap;
    /**
     * Leader's lap from the intent; when above 0, updateView uses it instead of the racer's own
     * count to work out laps behind.
     */
    private int          leaderLap;
    private boolean      racerInfo;
    private String       racerPlace;
    /**
     * Index into resultSet of the row shown in the time editor; -1 means none, and
     * onTimeEditViewCreated moves any out-of-range value to 0.
     */
    private int          focus;
    private boolean      viewOnly;
    private boolean      newRacer;
    private boolean      selfTimed;
    /**
     * Set after insertLapAfter adds a split; it stops confirmSaveChanges from showing its dialog
     * and is cleared on leaving edit mode.
     */
    private boolean      lapInserted;

    /**
     * One row per timed lap for this racer, in lap order, and possibly spot holders or inserted
     * temp splits while editing.
     */
    private ArrayList<LapResult> resultSet;
    /**
     * Fastest lap time and best race time for each timed lap, indexed by the timed lap's ordinal
     * (0 for the first timed lap), and read by row position in the adapter to compute the behind
     * columns.
     */
    private long[]               bestLapTimes;
    private long[]               bestRaceTimes;
    private Race                 race;
    private RaceTimer            raceTimer;
    private boolean edit;
    /**
     * editedTime() captured on entering edit mode; updateView and confirmSaveChanges compare the
     * current editedTime() against it to tell whether the total changed.
     */
    private long originalTime;
    /**
     * When true the editor works on cumulative race time up to the focused lap rather than on that
     * lap's own time.
     */
    private boolean editSplits;
    private String leftNavText;
    /**
     * Toolbar button ids from addToolbarButton; 0 means the button is not present, and
     * toggleEditMode resets them to 0 after deleting the buttons.
     */
    private int editLapsButton;
    private int editSplitsButton;
    private int deleteTimeButton;
    private int printButton;

    private DialogInterface.OnClickListener alertOnClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.laprank);
        Intent intent = getIntent();
        distanceId = intent.getLongExtra("DID", 0);
        categoryId = intent.getLongExtra("CID", 0);
        genderId = Racer.Gender.fromInteger( intent.getIntExtra("Gender", Racer.Gender.None.toInteger()) );
        lastLap = intent.getIntExtra("Lap", 1);
        racerId = intent.getLongExtra("RID", 0);
        racerInfo = intent.getBooleanExtra("RacerInfo", false);
        viewOnly = intent.getBooleanExtra("ViewOnly", false);
        racerPlace = intent.getStringExtra("RacerPlace");
        newRacer = intent.getBooleanExtra("AddRacer", false);
        selfTimed = intent.getBooleanExtra("SelfTimed", false);
        leaderLap = intent.getIntExtra("leaderlap", 0);
        if (racerPlace == null) racerPlace = "-";
        focus = -1;
        
        // Shared by both buttons of the delete-time dialog: the positive button sends the cancel
        // event and closes the screen, while any other button only dismisses the dialog.
        alertOnClickListener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    deleteTime(racer);
                    dialog.dismiss();
                    finish();
                }
                else
                    dialog.dismiss();
                };

        // Edit mode and focus are restored here but edit mode is entered only at the end, once the
        // list, header and adapter exist for toggleEditMode to update.
        boolean startInEditMode = false;
        if (savedInstanceState != null)
        {
            startInEditMode = savedInstanceState.getBoolean("Edit", false);
            focus = savedInstanceState.getInt("Focus", -1);
        }

        race = theApp.getCurrentRace(true);
        // Without a current race nothing can be shown, so the activity stops at once.
        if (race == null)
        {
            stopActivity(true);
            return;
        }
        Resources resources = getResources();
        racer = race.findRacer(racerId);

        raceTimer = theApp.getRaceTimer();
        // With no timer, or a self-timed screen whose timer is stopped, the screen continues only
        // for a completed race, using a timer obtained for the current race; otherwise it stops.
        if (raceTimer == null || (selfTimed && !raceTimer.isRunning()) )
        {
            if (!race.isCompleted())
            {
                stopActivity();
                return;
            }
            raceTimer = theApp.getRaceTimerForCurrentRace();
        }

        // Runs with edit still false, so a completed race loads only up to lastLap here; the full
        // lap range is loaded when edit mode is entered.
        initResultSet();

        if ( selfTimed ) {
            navBar.setTitle(resources.getString(R.string.edit_times_uc));
            navBar.setLeftButtonText(resources.getString(R.string.self_time));
        }   else {
            navBar.setTitle(resources.getString(R.string.laptimes));
            if ( !racerInfo )
                navBar.setLeftButtonText(resources.getString(R.string.Laps));
            else if ( race.relayRace() )
                navBar.setLeftButtonText( resources.getString(R.string.team_info) );
            else
                navBar.setLeftButtonText(resources.getString(R.string.racerinfo));
        }

        navBar.hideRightButton(true, navBar.getLeftButtonText());

        // Outside edit mode this returns true; in edit mode it reverts pending edits, leaves edit
        // mode and returns false.
        setLeftButtonOnClickListener( view ->
                {
                    boolean result = !edit;
                    if ( edit )
                    {
                        cancelChanges();
                        toggleEditMode();
                    }
                    return result;
                });

        // Self-timed screens get neither help nor printing, and view-only screens get no delete or
        // edit buttons.
        if ( !selfTimed )
        {
            // Add help
            addToolbarHelp();

            // Add print button
            addPrintButton();
        }

        if ( !viewOnly )
        {
            addDeleteTimeButton();
            addEditButtons();
        }

        raceName = findViewById(R.id.racename);
        raceName.setText(race.getRaceName());

        raceDate = findViewById(R.id.racetime);
        raceDate.setText(race.formatFirstRacerStartTime(this));

        racerName = findViewById(R.id.racername);
        racerTime = findViewById(R.id.racertime);

        listView = findViewById(R.id.results);
        teSeparator = findViewById(R.id.teseparator);

        // The header is added before setAdapter so the list shows it above the rows; it is not
        // selectable.
        headerView = getHeaderView(listView, edit);
        listView.addHeaderView(headerView, null, false);
        listAdapter = new LapRankAdapter();
        HeaderViewListAdapter viewAdapter = new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), listAdapter);
        listView.setAdapter(viewAdapter);
        // Row clicks do nothing; in edit mode the lap or race time cell of each row handles taps
        // itself.
        listView.setOnItemClickListener( (parent, view, position, id) -> {});

        if ( startInEditMode )
            toggleEditMode();

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The current race is fetched again because it may have changed while the activity was
        // stopped.
        race = theApp.getCurrentRace();

        if (raceTimer == null)
            raceTimer = theApp.getRaceTimer();

        // Listens for broadcasts whose action is the RaceTimer class name; on API 33 and later the
        // receiver is registered with RECEIVER_EXPORTED through ReceiverRegistrar.
        broadcastReceiver = new RaceTimerBroadcastReceiver();
        IntentFilter filter = new IntentFilter(RaceTimer.class.getName());
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
            ReceiverRegistrar.registerReceiver(LapRanks.this, broadcastReceiver, filter, RECEIVER_EXPORTED);
        else
            registerReceiver(broadcastReceiver, filter);

        // With no racer the name and time stay blank, since updateView reads racer fields.
        if (racer != null)
        {
            racerName.setText(racer.getResultName());
            if (race != null)
                updateView();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Cleared after unregistering so a second onStop does not unregister it again.
        if ( broadcastReceiver != null )
        {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("Edit", edit);
        // Focus is saved only in edit mode; onCreate falls back to -1 when the key is absent.
        if ( edit )
            savedInstanceState.putInt("Focus", focus);
    }

    private void initResultSet()
    {
        // Rebuilds the rows from the timer each call, so any pending edit in the old rows is lost
        // unless the caller saved it first, as the broadcast receiver does.
        resultSet = new ArrayList<>();

        // With no racer the list stays empty and the best-time arrays keep their previous
        // contents.
        if ( racer == null )
            return;
        int lastTimedLap = lastLap;
        int timedLapCount;

        Distance alternateDistance = racer.getDistance();
        // On a completed race in lap edit mode, or split edit mode of a race that is not time
        // limited, rows are loaded for every lap of the racer's distance so missing laps can be
        // filled in.
        if ( race.completed() )
        {
            if ( edit && (!editSplits || !race.timeLimited()) )
            {
                lastTimedLap = alternateDistance.getLapCount();
            } else
                lastTimedLap = lastLap;
        }
        // A lap count of Race.TIMELIMITED_LAPS is cut to the leader's lap, and never more than
        // Race.MAX_LAPRANKS.
        if ( lastTimedLap == Race.TIMELIMITED_LAPS )
        {
            // Logs only; the cap itself is applied on the next line.
            Log.d("LapRanks", String.format("Distance %s has 'Race.TIMELIMITED_LAPS' laps, reduced to 10000", alternateDistance.getName()));
            lastTimedLap = Math.min(Race.MAX_LAPRANKS, race.getLeaderLap());
        }
        // The arrays are sized for whichever is larger, the laps to load or the distance's lap
        // count capped at Race.MAX_LAPRANKS.
        timedLapCount = Math.min(alternateDistance.getLapCount(), Race.MAX_LAPRANKS);

        bestLapTimes = new long[Math.max(lastTimedLap, timedLapCount)];
        bestRaceTimes = new long[Math.max(lastTimedLap, timedLapCount)];

        // Counts timed laps processed so far and indexes both best-time arrays; untimed laps
        // neither add a row nor advance it.
        int best = 0;
        for (int i = 1; i <= lastTimedLap; i++)
        {
            try
            {

                // Only timed laps are loaded; for an untimed lap i is skipped without touching
                // resultSet.
                if ( alternateDistance.isTimedLap(i) ) {
                    // All results for lap i within the distance, category and gender filter; the
                    // code treats their order as race order, with the leader first.
                    ArrayList<LapResult> lapResultSet = raceTimer.getLapResults(distanceId, categoryId, genderId, i, race.isLocal());
                    if ( race.mixedRelayRace() )
                        lapResultSet = LapResult.dropDuplicateTeamMembers(lapResultSet);

                    // Must run before ranking so racers without a time on this lap do not take
                    // rank places.
                    lapResultSet = dropZeroLapTimes(lapResultSet, i);

                    int idx = 0;
                    LapResult lapResult = null;
                    boolean gotLapResult = false;
                    // In a mixed relay with a team, any member of the racer's team counts as the
                    // racer's entry.
                    boolean teamRace = (race.mixedRelayRace() && racer.getTeam()!=null);
                    while (idx < lapResultSet.size())
                    {
                        lapResult = lapResultSet.get(idx);
                        // The first entry is the lap's leader, so its race time is the best race
                        // time for this lap.
                        if (idx == 0)
                            bestRaceTimes[best] = lapResult.getTime();
                        if ( (teamRace == false && lapResult.getRacer().getId() == racerId)
                        ||   (teamRace == true      && lapResult.getRacer().getTeam() != null
                        &&                             lapResult.getRacer().getTeam().getId() == racer.getTeam().getId()) )
                        {
                            // Rank starts at the list position and is lowered past each earlier
                            // entry that ties within the race accuracy. For example, race times
                            // 10:00.0, 10:00.0, 10:05.0 with the racer at index 1 give rank 2,
                            // then rank 1 after the tie with index 0.
                            lapResult.setRank(idx + 1);
                            int k = idx - 1;
                            while (k >= 0 && lapResult.getRank() > 1 &&
                                    RaceUtils.isTie(lapResultSet.get(k).getTime(), lapResult.getTime(), race.getAccuracy()))
                            {
                                lapResult.setRank(lapResult.getRank() - 1);
                                k--;
                            }
                            // A freshly loaded row has no pending edit, so its edited lap time
                            // equals its recorded lap time.
                            lapResult.setEditedLapTime(lapResult.getLapTime());
                            resultSet.add(lapResult);
                            gotLapResult = true;
                            break;
                        }
                        idx++;
                    }

                    // While editing a completed race a lap with no result gets a blank row with
                    // only the lap number and racer, so a time can be typed for it.
                    if (!gotLapResult && edit && (!editSplits || !race.timeLimited()) && race.completed())
                    {
                        // Create lap result spot holder.
                        LapResult spotHolder = new LapResult();
                        spotHolder.setNumber(i);
                        spotHolder.setRacer(racer);
                        resultSet.add(spotHolder);
                    }

                    // lapResult is the last entry examined, so it is non-null whenever the list
                    // had entries even if none matched; bestLapTimes is therefore filled for every
                    // timed lap with results.
                    if ( lapResult != null )
                    {

                        // The list is re-sorted by lap time to find the lap rank; for
                        // reverse-results races it is sorted and then passed to the race's reverse
                        // ordering.
                        if (race.reverseResults())
                        {
                            Collections.sort(lapResultSet, new LapResultLapTimeComparator());
                            race.reverseOrderLapResultList(lapResultSet);
                        } else
                            Collections.sort(lapResultSet, new LapResultLapTimeComparator());

                        // indexOf finds the racer's entry by identity in the re-sorted list, then
                        // ties with faster entries before it move the rank up, as for the race
                        // rank above.
                        idx = lapResultSet.indexOf(lapResult);

                        int j = idx - 1;
                        while (j >= 0 && idx > 0 &&
                                RaceUtils.isTie(lapResult.getLapTime(), lapResultSet.get(j).getLapTime(), race.getAccuracy()))
                        {
                            idx--;
                            j--;
                        }

                        lapResult.setLapRank(idx + 1);
                        // After the sort the first entry holds the best lap time for this lap.
                        bestLapTimes[best] = lapResultSet.get(0).getLapTime();

                    }
                    best++;
                }
            }

            catch (OutOfMemoryError oome)
            {
                // On running out of memory the partial rows are discarded and loading stops,
                // leaving an empty list.
                resultSet.clear();
                Log.d("LapRanks", oome.toString());
                break;
            }
        }

    }

    /**
     * Returns a new list in the same order keeping the racer's own entry, or its team's,
     * unconditionally, and any other entry whose lap lapNumber exists with a time above zero.
     */
    private ArrayList<LapResult> dropZeroLapTimes(ArrayList<LapResult> lapResultSet, int lapNumber)
    {

        boolean teamrace = (race.mixedRelayRace() && (racer.getTeam()!=null));

        ArrayList<LapResult>	resultList = new ArrayList<>(lapResultSet.size());

        for (LapResult lapResult : lapResultSet)
        {
            Lap lap = lapResult.getRacer().getLap(lapNumber);
            if ( (teamrace == false && lapResult.getRacer().getId() == racerId)
            ||   (teamrace == true  && lapResult.getRacer().getTeam() != null
            &&                         lapResult.getRacer().getTeam().getId() == racer.getTeam().getId())
            ||     lap != null && lap.getTime() > 0 )
            {
                resultList.add(lapResult);
            }
        }

        return resultList;
    }

    public void addPrintButton()
    {
        if ( theApp.isPro() )
        {
            // The print button appears only when theApp.isPro() is true; its output is built from
            // the rows and best-time arrays as they stand when tapped.
            printButton = addToolbarButton("shareprint", getString(R.string.share_print), view -> {
                String category = null;
                String gender = null;

                // If a category was provided this select is for that category only.
                if ( categoryId != 0 ) {
                    // An unknown category id leaves the category unset, the same as no filter.
                    Category cat = race.getCategory(categoryId);
                    if (cat != null)
                        category = cat.displayName();
                }

                // Gender None means no gender filter, so nothing is passed.
                if ( genderId != Racer.Gender.None )
                    gender = genderId.toString();

                String content = new HtmlBuilder().racerLapsToHtml(race,
                        racer,
                        racerPlace,
                        racerTime.getText().toString(),
                        resultSet,
                        bestLapTimes,
                        bestRaceTimes,
                        category, gender);
                new HtmlPrint(this).doWebViewPrint(content);
            });
        }
    }

    public void addDeleteTimeButton()
    {
        // Offered only while the race is running, not self-timed, and the last lap shown is the
        // racer's last completed lap; for example currentLap 5 with lastLap 4.
        if ( !selfTimed && !race.completed() && racer != null && lastLap == (racer.getCurrentLap() - 1) )
        {
            deleteTimeButton = addToolbarButton("deletetime", getString(R.string.cancel_time_tb), view -> {
                if (racer != null)
                    confirmDelete();
            });
        }
    }

    public void addEditButtons()
    {
        boolean selfTimedOneLap = false;

        if ( selfTimed )
        {
            // A self-timed distance with exactly one timed lap gets no lap edit button, and its
            // split button is labelled as editing the race time.
            selfTimedOneLap = (racer.getDistance().timedLapCount() == 1);
        }

        // Add edit laps button.
        editLapsButton = 0;
        if ( !selfTimedOneLap )
        {
            editLapsButton = addToolbarButton("edit_tb", getString(R.string.edit_laps), view -> {
                editSplits = false;
                toggleEditMode();
            });
        }

        editSplitsButton = 0;
        // Races using lap order get no split editing button, since they show no cumulative race
        // time.
        if ( !race.lapOrder() ) {
            editSplitsButton = addToolbarButton("edit_tb", getString(selfTimedOneLap ? R.string.edit_race_time : R.string.edit_splits), view -> {
                editSplits = true;
                toggleEditMode();
            });
        }
    }

    private void confirmDelete() {

        Resources			resources = getResources();
        AlertDialog.Builder	dialogBuilder = new AlertDialog.Builder(this);
        String				msgFormat = resources.getString(R.string.delete_time);
        // The localized message takes the racer's name as its one argument.
        String				msg = String.format(Locale.getDefault(), msgFormat, racer.getName() );
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(resources.getString(R.string.Yes), alertOnClickListener);
        dialogBuilder.setNegativeButton(resources.getString(R.string.cancel), alertOnClickListener);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void deleteTime(final Racer theRacer) {

        // Create cancel time event.
        RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_TAP);

        // The racer's last lap decides which cancel event type is sent.
        Lap lapToDel = theRacer.getLastLap();
        // EVENT_TYPE_CANCEL_SKIP_LAP replaces EVENT_TYPE_CANCEL_TAP when the last lap has no tap
        // time and the race does not use split times.
        if ( lapToDel != null  &&  lapToDel.getTapTime() == 0  && !race.isSplitTime() ) {
            event.setEventType(RaceEvent.EVENT_TYPE_CANCEL_SKIP_LAP);
        }
        event.setRacer(theRacer);

        // setOptions replaces any options, so OPTION_CANCEL_LAST_TAP is set first and the
        // broadcast option is added afterwards; a failed racer or a skip-lap cancel gets only the
        // broadcast option.
        if ( !theRacer.failed() && event.getEventType() == RaceEvent.EVENT_TYPE_CANCEL_TAP) {
            event.setOptions(RaceTimer.OPTION_CANCEL_LAST_TAP);
        }

        event.addOption(RaceTimer.OPTION_BROADCAST_RESPONSE);
        // The event goes to the application's current timer, whose broadcast reply rebuilds the
        // rows through the receiver.
        theApp.getRaceTimer().addEvent(event);
    }

    protected void toggleEditMode()
    {
        // The flag is flipped first because initResultSet and the adapter read it when rebuilding
        // below.
        edit = !edit;

        Resources resources = getResources();

        if ( edit )
        {
            // Taken from the rows as loaded before this call, so later edits show up as a changed
            // total.
            originalTime = editedTime();

            leftNavText = navBar.getLeftButtonText();

            // The title changes to edit lap times unless this is a self-timed racer with at most
            // one timed lap.
            if (racer == null || !selfTimed || racer.getDistance().timedLapCount() > 1)
                navBar.setTitle(resources.getString(R.string.edit_laptimes));

            navBar.createLeftCancelButton();

            navBar.createRightDoneButton( );
            // Done first commits the editor value through onEditorEnter; if confirmSaveChanges
            // saved without a dialog, edit mode ends here, otherwise the dialog result comes back
            // through confirmedClicked or cancelConfirmClicked with id -1.
            setRightButtonOnClickListener( view -> {
                onEditorEnter(timeEditor);
                if (confirmSaveChanges(true))
                {
                    toggleEditMode();
                }
                return false;
            });

            // All toolbar buttons are removed while editing and their ids zeroed so later deletes
            // skip them.
            deleteToolbarButton(editSplitsButton);
            editSplitsButton = 0;
            deleteToolbarButton(editLapsButton);
            editLapsButton = 0;
            deleteToolbarButton(deleteTimeButton);
            deleteTimeButton = 0;
            deleteToolbarButton(printButton);
            printButton = 0;

            // The TimeEditFragment is added asynchronously; timeEditor is not set until
            // onTimeEditViewCreated runs.
            teSeparator.setVisibility(View.VISIBLE); // Make curved line separate List and Time Editor.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            timeEditFragment = new TimeEditFragment();
            timeEditFragment.setListener((TimeEditFragment.TimeEditFragmentListener) this);
            transaction.replace(R.id.timeedit, timeEditFragment);
            transaction.commit();

        }

        else
        {
            // Leaving edit mode clears split mode and the inserted-lap flag so the next edit
            // session starts in lap mode.
            editSplits = false;
	        lapInserted = false;

            teSeparator.setVisibility(View.GONE); // Hide line separating List and Time Editor.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Only removes the fragment if one is in the container, so a second exit does not
            // fail.
            Fragment fragment = fragmentManager.findFragmentById(R.id.timeedit);
            if ( fragment != null )
                transaction.remove(fragment);
            transaction.commit();
            // Back to no focused row.
            focus = -1;

            navBar.setDefaultImages();
            navBar.setTitle(resources.getString(R.string.laptimes));
            navBar.setLeftButtonText(leftNavText);
            navBar.hideLeftButton(false);
            navBar.hideRightButton(true);

            // Buttons are re-added in the same conditions as in onCreate except that the view-only
            // check is not repeated.
            if ( !selfTimed )
            {
                addPrintButton();
                addDeleteTimeButton();
            }
            addEditButtons();
        }

        ((ImageViewEx)headerView.findViewById(R.id.minus)).setVisibility((edit && race.timeLimited())?View.INVISIBLE:View.GONE);
        ((ImageViewEx)headerView.findViewById(R.id.plus)).setVisibility((editSplits && race.timeLimited())?View.INVISIBLE:View.GONE);

	    // Completed races are reloaded because the set of rows depends on the edit mode.
	    if ( race.completed() )
		{
			initResultSet();
		}

        updateView();
        listAdapter.dataSetChanged();

    }

    @Override
    public void onTimeEditViewCreated(TimeEditFragment fragment)
    {
        // From here on the editor's keys call back into this activity.
        timeEditor = fragment.getTimeEditor();
        timeEditor.setListener(this);

        Resources resources = getResources();
        if (!selfTimed) {
            // The cancel key is relabelled to open the laps-behind picker through onEditorClose.
            timeEditor.setCancelButtonText(resources.getString(R.string.lapsbehind));
            timeEditor.setCancelButtonTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                resources.getDimensionPixelSize(R.dimen.te_control_medium_text_size));
            // The status key offers setting DNS, DNF or DSQ unless the racer is already failed; a
            // DNF in a time-limited race still gets the set option, and other failed racers get an
            // undo of their current state.
            if (!racer.failed() || (racer.DNF() && race.timeLimited()))
            {
                timeEditor.setStatusButtonText(resources.getString(R.string.dnsdnfdsq));
                timeEditor.setStatusButtonTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                resources.getDimensionPixelSize(R.dimen.te_control_small_text_size));
            } else {
                timeEditor.setStatusButtonText(resources.getString(R.string.Undo) + " " + racer.formatState());
                timeEditor.setStatusButtonTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                resources.getDimensionPixelSize(R.dimen.te_control_medium_text_size));
            }
        } else {
            // Self-timed editing has no laps-behind or status keys.
            timeEditor.setCancelButtonVisibility(View.GONE);
            timeEditor.setStatusButtonVisibility(View.GONE);
        }

        timeEditor.setAccuracy(race.getAccuracy());

        // Unless a LapResult has been selected as the focus then use the current lap result.
        if ( focus < 0 || focus >= resultSet.size() )
            focus = 0;
        // The editor starts with the focused row's edited lap time, and the list scrolls to it
        // after layout.
        if (resultSet.size() > 0)
        {
            LapResult lapResult = resultSet.get(focus);
            timeEditor.setTime(lapResult.getEditedLapTime());
            listView.post(new ListViewRunnable(focus));
        }
    }

    @Override
    public void onEditorEnter(TimeEditor editor)
    {
        if ( resultSet.size() > 0 ) {
            // Moves focus to the next row, wrapping to the first; for example three rows with
            // focus 2 go to 0. changeFocus commits the editor value to the old row first.
            int newFocus = (focus + 1) % resultSet.size();
            changeFocus(resultSet.get(newFocus));
        }
    }

    @Override
    public void onEditorClose(TimeEditor editor)
    {
        int maxLaps;
        Context context = FenraroApplication.getContext();
        Resources resources = context.getResources();
        // The picker range is 1 to the distance's lap count for multi-lap races with under 200
        // laps, otherwise 1 to 200.
        if ( race.multiLap() && racer.getDistance().getLapCount() < 200 )
            maxLaps = racer.getDistance().getLapCount();
        else
            maxLaps = 200;

        // Starts at 1; the choice is handled in onDialogPositiveClick or onDialogNegativeClick.
        NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(resources.getString(R.string.select_laps_behind), 1, 1, maxLaps);
        numberPickerDialog.setShowOption(false);
        numberPickerDialog.setRequestCode(1);
        numberPickerDialog.setListener(this);
        numberPickerDialog.setObjectTag(racer);
        showDialog(numberPickerDialog, "numberpicker");
    }

    @Override
    public void onEditorStatus(TimeEditor editor) {

        Resources resources = getResources();

        // Does nothing without a racer.
        if ( racer == null )
            return;
        // Undo path: the racer is failed and not a DNF in a time-limited race, the same test that
        // labelled the key Undo in onTimeEditViewCreated.
        if ( racer.failed() && (!racer.DNF() || !race.timeLimited()) )
        {
            // If racer already in status then first save any pending edits.

            if ( anyEdits() ) {
                Log.d("LapRanks", "Save lap/split edits before clearing racer status");
                // raceNotSelf is false here, so these lap events go out without RaceTimer.OPTION_BROADCAST_RESPONSE.
                saveChanges(false, false);
            }

            // Remove DNS/DNF/DSQ states.
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
            // Status 0 clears the racer's state; the key is relabelled to offer setting a status
            // again.
            event.setRacer(racer);
            event.setRacerStatus(0);
            event.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE);
            raceTimer.addEvent(event);
            timeEditor.setStatusButtonText(resources.getString(R.string.dnsdnfdsq));
            timeEditor.setStatusButtonTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                resources.getDimensionPixelSize(R.dimen.te_control_small_text_size));
        } else
        {
            AlertDialog.Builder	builder = new AlertDialog.Builder(this);
            builder.setTitle(String.format(resources.getString(R.string.choose_option_for), racer.getDisplayName()));
            // The first three items of R.array.dnf_options set a status; any later index only
            // dismisses and leaves edit mode.
            builder.setItems(R.array.dnf_options, (dialogInterface, i) -> {

                if ( i < 3 ) // not cancel
                {
                    // Apply all pending edits before going into failed state.
                    saveChanges(false, true);

                    // Items 0, 1 and 2 map to status values 4, 16 and 8.
                    RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
                    event.setRacer(racer);

                    // On a completed time-limited race item 1 instead becomes a delete of all laps
                    // from the racer's last lap.
                    if ( race.completed() && race.timeLimited() && i == 1 )
                    {
                        event.setEventType(RaceEvent.EVENT_TYPE_DELETE_LAP);
                        event.setOptions(RaceTimer.OPTION_ALL_LAPS);
                        event.setLap(racer.getLastLap());
                    } else
                        if ( i == 0 )
                            event.setRacerStatus(4);
                        else if ( i == 1 )
                            event.setRacerStatus(16);
                        else
                            event.setRacerStatus(8);
                    event.addOption(RaceTimer.OPTION_BROADCAST_RESPONSE);
                    raceTimer.addEvent(event);
                }

                // In every case the local edits are reverted, since they were already sent above,
                // and edit mode ends; the timer's reply then rebuilds the rows.
                dialogInterface.dismiss();
                cancelChanges( );
                toggleEditMode();
            });
            AlertDialog alertDialog = builder.create();

            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    /**
     * True when any row has an edited lap time different from its recorded one.
     */
    private boolean anyEdits( )
    {
        for (LapResult lapResult : resultSet )
        {
            if ( lapResult.getLapTime() != lapResult.getEditedLapTime() )
                return true;
        }
        return false;
    }

    private void changeFocus(LapResult lapResult)
    {

        // The editor value is committed to the old row only if the user changed it.
        if ( timeEditor.isModified() )
        {
            boolean updatedOk = true;
            LapResult prevResult = resultSet.get(focus);
            // In lap mode the typed value simply becomes that lap's edited time.
            if ( !editSplits ) {
                prevResult.setEditedLapTime(timeEditor.getTime());
            } else {
                // Adjust splits before and after this one.
				//
				// e.g.	3:00	1:00
				//			4:00
				//			4:00
				//			2:00
				//
				// becomes
				//
				//		4:00			1:00
				//		3:00
				//		4:00
				//		2:00
				//
				// as another example
				//
				//		2:00								2:00					4:00								2:00					2:00
				//				0:17	--->									0:17					0:17						0:17	--->
				//						0:15									2:00					3:45								3:45					2:00
				//									0:12							0:15														0:15
				//									0:11									0:12																0:12
				//														1:53										0:11														0:19

	            long newRaceTime = timeEditor.getTime();
	            // The typed value is a cumulative race time, so the change is the difference from
	            // the current cumulative time through this lap.
	            long oldRaceTime = editedRaceTime( prevResult.getNumber() );
	            long adjustment = newRaceTime - oldRaceTime;
	            // 1st check: is adj time less than current lap
	            if ( prevResult.getEditedLapTime() + adjustment >= 0 )
	            {
	                // 2nd check: is adj time less than the next lap
	                LapResult subsequentResult = null;

	                // The next row loses what this lap gains, keeping every later split where it
	                // was. For example laps 3:00, 4:00, 4:00 with split 1 changed to 4:00 give an
	                // adjustment of 1:00 and laps 4:00, 3:00, 4:00.
	                if (focus < resultSet.size()-1)
                    {
	                    subsequentResult = resultSet.get(focus + 1);
	                    // A next lap that would go negative rejects the change, unless its edited
	                    // time is 0, such as a blank row, which is then left at 0.
	                    if ( subsequentResult.getEditedLapTime() - adjustment < 0 && subsequentResult.getEditedLapTime() != 0 )
		                    updatedOk = false;
	                }
	                if ( updatedOk )
	                {
						prevResult.setEditedLapTime( prevResult.getEditedLapTime() + adjustment);

						if ( subsequentResult != null )
						{
							if ( subsequentResult.getEditedLapTime() - adjustment >= 0 )
								subsequentResult.setEditedLapTime( subsequentResult.getEditedLapTime() - adjustment );
						}
	                }
                } else
                    updatedOk = false;

	            // A rejected change shows a message and keeps focus on the same row, with the
	            // editor still holding the typed value.
	            if ( !updatedOk )
	            {
		            Toast toast = Toast.makeText(this, getString(R.string.error_negative_lap_time), Toast.LENGTH_SHORT);
		            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		            toast.show();
		            return;
	            }
            }
        }


        // Rows missing from resultSet leave focus unchanged but the list is still refreshed.
        int j = resultSet.indexOf(lapResult);
        if ( j >= 0 && j < resultSet.size() )
        {
            focus = j;
            timeEditor.setAccuracy(race.getAccuracy());
            // The editor shows the new row's lap time in lap mode or its cumulative race time in
            // split mode.
            if ( !editSplits )
                timeEditor.setTime(lapResult.getEditedLapTime());
            else
                timeEditor.setTime(editedRaceTime(lapResult.getNumber()));
        }

        updateView();
        listAdapter.dataSetChanged();
        // Scrolling is posted so it runs after the list has redrawn.
        listView.post(new ListViewRunnable(focus));

    }

    /**
     * lapNumber is a 1-based row number; rows are treated as numbered from 1 without gaps, so list
     * index lapNumber is directly after lap lapNumber.
     */
    private void insertLapAfter( int lapNumber) {
        // The cancel button is hidden until edit mode ends once a split has been inserted.
        navBar.hideLeftButton(true);
        try {
            // The new row is a temp split numbered lapNumber + 1 with no time of its own.
            LapResult newResult = new LapResult();
            newResult.setTempSplit(true);
            newResult.setNumber(lapNumber + 1);
            newResult.setRacer(racer);
            resultSet.add(lapNumber, newResult); // insert at position after lapnumber
            // Every later row is replaced by a clone numbered one higher and marked as an existing
            // split, so saveChanges sends it with OPTION_INCREMENTED_LAP when the timer has no lap
            // at that number. For example, inserting after lap 2 of three laps makes the new row
            // lap 3 and the old lap 3 becomes lap 4.
            for (int i = lapNumber + 1; i < resultSet.size(); i++) {
                newResult = resultSet.get(i);
                newResult = newResult.clone();
                newResult.setNumber(newResult.getNumber() + 1);
                newResult.setExistingSplit(true);
                resultSet.set(i, newResult);
            }
            focus = lapNumber;
            // The editor starts at the cumulative time through lapNumber, which is where the new
            // split begins.
            timeEditor.setTime(editedRaceTime(lapNumber));
            lapInserted = true;
        }
        catch (IndexOutOfBoundsException ioob)
        {
            // A lapNumber beyond the list size inserts nothing and is only logged.
            Log.d("insertLapAfter", String.format("IndexOutOfBounds lapNumber %d, resultSet size %d", lapNumber, resultSet.size()));
        }
        updateView();
        listAdapter.dataSetChanged();
        listView.post(new ListViewRunnable(focus));
    }

    private long lastEditedLapTime()
    {
        // This reads row index currentLap - 2, the last completed lap, and gives 0 when there is
        // no such row.
        int pos = racer.getCurrentLap() - 2;
        long time = 0;
        if ( pos >= 0 && pos < resultSet.size() )
        {
            LapResult result = resultSet.get(pos);
            time = result.getEditedLapTime();
        }
        return time;
    }

    private boolean confirmSaveChanges( boolean raceNotSelf) {

        String accuracyMsg;
	    // The confirm dialog is shown only when the total changed and lap inserts, failed racers
	    // and single-lap self timing do not apply; a DNF in a completed time-limited race is still
	    // confirmed.
	    long time = editedTime();
	    if ( (!selfTimed || racer.getDistance().timedLapCount() != 1) && raceNotSelf && time != originalTime && !lapInserted
	    && !(racer.failed() && (!race.completed() || !race.timeLimited() || !racer.DNF()) ) )
        {
	        // A zero time on the last completed lap picks the DNF warning, the same case in which
	        // saveChanges then sends a status event.
	        if ( race.timeLimited() || racer.isDnfDnsDsq() || lastEditedLapTime() != 0 )
            {
		        accuracyMsg = String.format(getString(R.string.confirm_time_change), Racer.formatTime(time, race.getAccuracy()));
	        } else {
		        accuracyMsg = getString(R.string.confirm_time_dnf_change);
	        }
	        // Dialog id -1 routes the answer to confirmedClicked or cancelConfirmClicked, which
	        // save or discard.
	        showConfirmDialog(accuracyMsg, -1, getString(R.string.Yes), getString(R.string.No));
        } else
        {
	        // Saving without a dialog passes raceNotSelf as finalized too, then tells the caller
	        // that edit mode may end.
	        saveChanges(raceNotSelf, true);
	        return true;
        }

        return false;
    }

    private void saveChanges(boolean finalized, boolean raceNotSelf) {

        // Read before any event is queued.
        boolean wasDnf = racer.DNF();

        // Starts at 1 so the status event below fires only when a row for the last completed lap
        // exists with an edited time of 0, or the racer was already DNF.
        long lapTime = 1;
        // Number of the first inserted temp split; rows from there on are sent even if unchanged,
        // because their lap numbers have shifted.
        int  notFirstTempSplit = Integer.MAX_VALUE;
        for (LapResult lapResult : resultSet)
        {
        	if ( lapResult.getNumber() == racer.getCurrentLap()-1 )
        		lapTime = lapResult.getEditedLapTime();
        	if ( lapResult.isTempSplit() && notFirstTempSplit == Integer.MAX_VALUE )
        		notFirstTempSplit = lapResult.getNumber();
            // Unchanged rows before the first temp split need no event.
            if (  lapResult.getLapTime() == lapResult.getEditedLapTime() && lapResult.getNumber() < notFirstTempSplit )
                continue;
            // In split mode a trailing temp split at or beyond the current lap with no time is
            // dropped rather than sent as an empty lap.
            if ( (editSplits && lapResult.isTempSplit() && resultSet.indexOf(lapResult) == resultSet.size()-1 && lapResult.getNumber() >= racer.getCurrentLap() &&
                lapResult.getEditedLapTime() == 0) )
            	continue;
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_LAP_TIME);
            event.setRacer(racer);
            // The timer's lap is found by the row's current number, which may differ from its
            // recorded number after an insert.
            event.setLap(racer.getLap(lapResult.getNumber()));

            // With no lap at that number the event asks the timer to add one, passing the lap
            // number as context.
            if ( event.getLap() == null ) {
                event.addOption(RaceTimer.OPTION_ADD_LAP | (lapResult.isExistingSplit() ? RaceTimer.OPTION_INCREMENTED_LAP : 0));
                event.setContext(lapResult.getNumber());
            }
            if ( newRacer )
            {
                event.addOption(RaceTimer.OPTION_NEW_RACER);
            }
            event.setTime(lapResult.getEditedLapTime());
            // raceNotSelf adds OPTION_BROADCAST_RESPONSE to each lap event.
            if ( raceNotSelf )
                event.addOption(RaceTimer.OPTION_BROADCAST_RESPONSE);
            raceTimer.addEvent(event);
        }

        // A finalized save of a race that is not time limited sends status 16 when the racer was
        // DNF or its last completed lap is now 0.
        if ( finalized && !race.timeLimited() && (wasDnf || lapTime == 0 ) )
        {
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
            event.setRacer(racer);
            event.setRacerStatus(16);
            raceTimer.addEvent(event);
        }
        // An EVENT_TYPE_PING event is always sent after the lap events, even when no row changed.
        RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_PING);
        event.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE);
        raceTimer.addEvent(event);

        // Marks the racer as changed after every save, whether or not any lap event was sent.
        racer.setModified(true);
    }

    /**
     * Reverts every row's edited time to its recorded time; inserted temp splits stay in the list.
     */
    private void cancelChanges( ) {

        for (LapResult lapResult : resultSet )
        {
            if ( lapResult.getLapTime() != lapResult.getEditedLapTime() )
                lapResult.setEditedLapTime(lapResult.getLapTime());
        }
    }

    private void updateView()
    {
        Resources resources = getResources();

        // The header time is taken from the last row, and the lap count shown is the number of
        // rows.
        if (resultSet.size() > 0)
        {
            LapResult finalLapResult = resultSet.get(resultSet.size() - 1);
            int laps = resultSet.size();

            // A failed racer shows laps behind or its state, unless the race uses lap order and
            // the racer completed.
            if (racer.failed() && (!race.lapOrder() || !racer.completed() ))
            {
                // Laps behind is the leader's lap minus the racer's current lap when leaderLap is
                // known. For example leaderLap 12 and currentLap 10 show 2 laps behind, while 0
                // shows the final race time.
                if ( race.timeLimited() && racer.getDistance().isTimeLimited() && racer.DNF() && racer.getCurrentLap() > 1 )
                {
                    int rlaps = racer.getDistance().getEffectiveLapCount();
                    int lapsBehind = (leaderLap>0) ? leaderLap - racer.getCurrentLap() : racer.lapsBehind();
                    if ( lapsBehind > 0 && rlaps != Race.TIMELIMITED_LAPS )
                        racerTime.setText(getResources().getQuantityString(R.plurals.laps_behind, lapsBehind, lapsBehind));
                    else
                        if ( lapsBehind == 0 )
                            racerTime.setText(String.format("%s", Racer.formatTime(finalLapResult.getTime(), race.getAccuracy())));
                        else
                            racerTime.setText(racer.formatState());
                } else if ( !race.timeLimited() && racer.DNF() && racer.getLapsBehind() > 0)
                {
                    racerTime.setText(getResources().getQuantityString(R.plurals.laps_behind, racer.getLapsBehind(), racer.getLapsBehind()));
                } else
                    racerTime.setText(racer.formatState());
            }
            else
            {
                boolean selfTimedSingleLap = false;
                if ( selfTimed )
                    selfTimedSingleLap = (racer.getDistance().timedLapCount() == 1);

                // While editing, a changed total is shown next to the recorded final time; an
                // unchanged one shows the usual time after laps.
                if (edit)
                {
                    long time = editedTime();
                    if ( time == originalTime )
                    {
                        if ( selfTimedSingleLap )
                            racerTime.setText(String.format("%S", Racer.formatTime(finalLapResult.getTime(), race.getAccuracy())));
                        else
                            racerTime.setText(String.format(resources.getString(R.string.time_after_laps), Racer.formatTime(finalLapResult.getTime(), race.getAccuracy()), laps));
                    } else
                        racerTime.setText(String.format(resources.getString(R.string.original_time), Racer.formatTime(time, race.getAccuracy()), Racer.formatTime(finalLapResult.getTime(), race.getAccuracy())));
                }
                else
                {
                    if ( selfTimedSingleLap )
                        racerTime.setText(String.format("%s", Racer.formatTime(finalLapResult.getTime(), race.getAccuracy())));
                    else
                        racerTime.setText(String.format(resources.getString(R.string.time_after_laps), Racer.formatTime(finalLapResult.getTime(), race.getAccuracy()), laps));
                }
            }
        } else if ( racer.getDnsDnfDsq() != 0 )
        {
            // With no rows, a racer with a status still shows its state.
            racerTime.setText(racer.formatState());
        }

        if ( racer != null )
        {
            String racerStr = racer.getResultName();

            // Single-lap self-timed racers get finish-time wording; others get lap-time wording
            // with bib and, for chip timing where the bib is not the chip id, the chip id.
            if ( selfTimed && racer.getDistance().timedLapCount() == 1)
            {
                if ( !edit )
                    setStatusText( String.format(resources.getString(R.string.finish_time_for_racer), racerStr) );
                else
                    setStatusText( String.format(resources.getString(R.string.edit_finishtime_for), racerStr) );
            } else
            {
                if (race.useBibs())
                    racerStr = String.format(getString(R.string.bib_prefix), racer.bibToString());
                if (race.chipTiming() && !race.bibIsChipId())
                    racerStr += ", " + String.format(getString(R.string.chipid_prefix), racer.getRfidTag());
                if (!edit)
                    setStatusText(String.format(resources.getString(R.string.lap_times_for_racer), racerStr));
                else
                    setStatusText(String.format(resources.getString(R.string.edit_lap_times_for_racer), racerStr));
            }
        } else
            setStatusText( "" );
    }

    /**
     * Total of all edited lap times, or for lap-order races the best single edited lap: the
     * smallest for FastestLap, the largest otherwise. For example laps 1:00 and 1:10 give 2:10, or
     * 1:00 for FastestLap; lap-order with no rows gives 0.
     */
    private long editedTime( )
    {
        long time = 0;

        if ( !race.lapOrder() )
        {
            for (LapResult lapResult : resultSet) {
                time += lapResult.getEditedLapTime();
            }
        } else if (!resultSet.isEmpty() )
        {
            time = race.getResultsOrder() == Race.ResultsOrder.FastestLap ? Long.MAX_VALUE : Long.MIN_VALUE ;
            for (LapResult lapResult : resultSet) {
                if ( race.getResultsOrder() == Race.ResultsOrder.FastestLap  )
                    time = Math.min( time, lapResult.getEditedLapTime() );
                else
                    time = Math.max( time, lapResult.getEditedLapTime() );
            }
        }
        return time;
    }

    /**
     * Sums edited lap times of rows numbered up to toLap, by lap number, not list position. For
     * example rows 1:00, 1:10, 1:05 with toLap 2 give 2:10.
     */
    private long editedRaceTime( int toLap )
    {
        long elapsedTime = 0;
        for (LapResult lapResult : resultSet) {
            if ( lapResult.getNumber() <= toLap )
                elapsedTime += lapResult.getEditedLapTime();
        }
        return elapsedTime;
    }

    /**
     * The stored race rank holds only while none of the first toLap rows has been edited, since
     * any earlier change moves the race time.
     */
    private boolean validRaceRank( int toLap )
    {
        for (int i=0; i < toLap && i < resultSet.size(); i++)
        {
            LapResult lapResult = resultSet.get(i);
            if ( lapResult.getLapTime() != lapResult.getEditedLapTime() )
                return false;
        }
        return true;
    }

    /**
     * Lists resultSet in order; every view reads the activity's edit, editSplits, focus and
     * best-time arrays, so dataSetChanged is needed after changing any of them.
     */
    public class LapRankAdapter extends ListViewAdapter
    {

        /**
         * Views of one row; lapBehindView, raceBehindView and nameView can be null because not
         * every row layout has them.
         */
        private class Holder
        {
            public TextView   nameView;
            TextView   lapView;
            ImageViewEx  minusImage;
            TextView   lapTimeView;
            TextView   lapRankView;
            TextView   raceTimeView;
            ImageViewEx plusImage;
            TextView   raceRankView;
            TextView   lapBehindView;
            TextView   raceBehindView;

        }

        public LapRankAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return resultSet.size();
        }

        @Override
        public Object getItem(int i)
        {
            return resultSet.get(i);
        }

        /**
         * The row position serves as the id.
         */
        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup)
        {
            View view;
            Holder holder;

            if (convertView == null)
            {
                LayoutInflater inflater = getLayoutInflater();
	            // Relay races use the team row, self-timed screens their own row, and others the
	            // standard row; the choice depends only on the race and screen, so recycled views
	            // always match.
	            if ( race.mixedRelayRace()|| race.relayRace() )
		            view = inflater.inflate(R.layout.teamlaprankrow, viewGroup, false);
	            else if ( selfTimed )
		            view = inflater.inflate(R.layout.selftimedlaprankrow, viewGroup, false);
	            else
		            view = inflater.inflate(R.layout.laprankrow, viewGroup, false);
                holder = new Holder();
                holder.minusImage    = view.findViewById(R.id.minus);
                holder.plusImage     = view.findViewById(R.id.plus);
                holder.lapView       = view.findViewById(R.id.lap);
                holder.lapTimeView   = view.findViewById(R.id.laptime);
                holder.lapRankView = view.findViewById(R.id.laprank);
                holder.raceTimeView  = view.findViewById(R.id.racetime);
                holder.raceRankView = view.findViewById(R.id.racerank);
                holder.lapBehindView = view.findViewById(R.id.lapbehind);
                holder.raceBehindView = view.findViewById(R.id.racebehind);
                holder.nameView = view.findViewById(R.id.name);
                view.setTag(holder);
            } else
            {
                view = convertView;
                holder = (Holder) view.getTag();
            }

            LapResult lapResult;
            boolean selfTimedOneLap = false;
            Lap lap;

            lapResult = (LapResult) getItem(position);

            if ( selfTimed )
                selfTimedOneLap = (racer.getDistance().timedLapCount() == 1);

            // A self-timed race that is not time limited labels a lap by the name of its timing
            // point when it has a non-empty one.
            LapName lapName = null;
            if ( selfTimed && !race.timeLimited() ) {
                lap = racer.getLap(lapResult.getNumber());
                if (lap != null && (lapName = race.getLapNameForLap(lap.getTimingPoint())) != null && !TextUtils.isEmpty((lapName.getName()))) {
                    holder.lapView.setText(lapName.displayName("Lap"));
                } else
                    lapName = null;
            }
            if ( lapName == null)
            {
                // Otherwise the lap number is shown, or the row position + 1 when the race has
                // excluded laps.
                if (!race.excludedLaps())
                    holder.lapView.setText(Integer.toString(lapResult.getNumber()));
                else
                    holder.lapView.setText(Integer.toString(position + 1));
            }
            // Both icons start hidden each bind because recycled views keep settings from their
            // earlier row.
            holder.minusImage.setVisibility(View.GONE);
            holder.plusImage.setVisibility(View.GONE);
            holder.lapRankView.setText(""); // In case an existing view is being reused
            holder.raceRankView.setText("");
            if ( holder.lapBehindView != null )
                holder.lapBehindView.setText("");
            if ( holder.raceBehindView != null )
                holder.raceBehindView.setText("");

            if (edit)
            {
                // Time-limited, non-self-timed races show a delete icon on laps before the current
                // lap, or on every row in split mode, and keep an invisible placeholder on the
                // rest.
                if ( !selfTimed && race.timeLimited() )
                {
                    // Always have a minus button.
                    if (position + 1 < racer.getCurrentLap() || editSplits )
                    {
                        holder.minusImage.setVisibility(View.VISIBLE);
                        holder.minusImage.setOnClickListener(v -> {

                            String prompt;
                            // The prompt says last lap for the final row in split mode, or for the
                            // last completed lap in lap mode.
                            if (editSplits ? position + 1 >= resultSet.size() : position + 1 >= racer.getCurrentLap() - 1)
                                prompt = getString(R.string.delete_last_lap);
                            else
                                prompt = String.format(getString(R.string.delete_lap), position + 1);

                            // The dialog id is the 1-based row position, which confirmedClicked
                            // uses to find the row.
                            showConfirmDialog(prompt, position + 1, getString(R.string.OK), getString(R.string.Cancel));
                        });
                    } else
                        holder.minusImage.setVisibility(View.INVISIBLE);
                }

                if ( editSplits )
                {
                    // Inserting splits is offered only on completed, time-limited races that are
                    // not self-timed.
                    if ( !selfTimed && race.timeLimited() && race.completed() )
                    {
                        holder.plusImage.setVisibility(View.VISIBLE);
                        holder.plusImage.setOnClickListener(v -> insertLapAfter(position + 1));
                    }
                    // The row's LapResult is stored on the cell each bind so the shared click
                    // handler acts on the current row even after recycling.
                    holder.raceTimeView.setTag(lapResult);
                    // The focused row's editable cell is highlighted and the other column is made
                    // plain and not clickable.
                    if ( position == focus )
                        holder.raceTimeView.setBackgroundResource(R.drawable.edittext_yellow);
                    else
                        holder.raceTimeView.setBackgroundResource(R.drawable.edittext_border);
                    holder.raceTimeView.setClickable(true);
                    holder.raceTimeView.setOnClickListener((v)-> {
                                    LapResult cur = (LapResult) v.getTag();
                                    changeFocus(cur);
                                });
                    holder.lapTimeView.setTag(null);
                    holder.lapTimeView.setClickable(false);
                    holder.lapTimeView.setBackgroundResource(0);
                    // In split mode the lap time is shown read-only, blank for single-lap self
                    // timing.
                    if ( selfTimedOneLap )
                        holder.lapTimeView.setText("");
                    else
                        holder.lapTimeView.setText(Racer.formatTime(lapResult.getEditedLapTime(), race.getAccuracy()));
                } else
                {
                    holder.lapTimeView.setTag(lapResult);
                    if ( position == focus )
                        holder.lapTimeView.setBackgroundResource(R.drawable.edittext_yellow);
                    else
                        holder.lapTimeView.setBackgroundResource(R.drawable.edittext_border);
                    holder.lapTimeView.setText(Racer.formatTime(lapResult.getEditedLapTime(), race.getAccuracy()));
                    holder.lapTimeView.setClickable(true);
                    holder.lapTimeView.setOnClickListener((v) -> {
                        LapResult cur = (LapResult) v.getTag();
                        changeFocus(cur);
                    });
                    holder.raceTimeView.setTag(null);
                    holder.raceTimeView.setClickable(false);
                    holder.raceTimeView.setBackgroundResource(0);
                }
            } else
            {
                holder.lapTimeView.setTag(null);
                holder.lapTimeView.setClickable(false);
                holder.lapTimeView.setBackgroundResource(0);
                if ( selfTimedOneLap )
                    holder.lapTimeView.setText("");
                else
                    holder.lapTimeView.setText(Racer.formatTime(lapResult.getLapTime(), race.getAccuracy()));
                holder.raceTimeView.setTag(null);
                holder.raceTimeView.setClickable(false);
                holder.raceTimeView.setBackgroundResource(0);
            }

            if ( !selfTimed )
            {
                // Lap rank is shown only for a recorded lap time above 0 that has not been edited.
                if (lapResult.getLapTime() > 0 && (!edit || (lapResult.getLapTime() == lapResult.getEditedLapTime())))
                    holder.lapRankView.setText(Integer.toString(lapResult.getLapRank()));
                else
                	holder.lapRankView.setText("-");
            }

            if ( !race.lapOrder() )
            {
	            if (!edit)
	            {
		            // Outside editing, a race that is not time limited shows "-" for the last
		            // completed lap when its time is 0.
		            if (!race.timeLimited() && lapResult.getNumber() == racer.getCurrentLap() - 1 && lapResult.getLapTime() == 0)
			            holder.raceTimeView.setText("-");
                    else
		                holder.raceTimeView.setText(Racer.formatTime(lapResult.getTime(), race.getAccuracy()));
	            }
                else
                    if ( lapResult.getEditedLapTime() > 0 )
                        holder.raceTimeView.setText(Racer.formatTime( editedRaceTime( lapResult.getNumber() ), race.getAccuracy()));
                    else
                        holder.raceTimeView.setText("-");

                // Race rank is hidden once any earlier row has been edited, because it no longer
                // matches the edited times.
                if ( !selfTimed )
                {
                    if (lapResult.getLapTime() > 0 && (!edit || validRaceRank(lapResult.getNumber())))
                        holder.raceRankView.setText(Integer.toString(lapResult.getRank()));
                    else
                        holder.raceRankView.setText("-");
                }
            } else
            {
                // Lap-order races have no race time or race rank columns.
                holder.raceTimeView.setText("");
                holder.raceRankView.setText("");
            }

            if ( !selfTimed )
            {
                long behind;
                if (holder.lapBehindView != null) {
                    int rank = lapResult.getLapRank();
                    int n = position;
                    // The gap to the fastest lap uses the edited time while editing. For example
                    // 1:05 against a best of 1:00 shows +0:05; the leader or a zero recorded time
                    // shows "-".
                    if (n >= 0 && n < bestLapTimes.length) {
                        // Determine the difference in time between the Racer and the fastest Racer.
                        behind = (rank > 1) ? (edit ? lapResult.getEditedLapTime() : lapResult.getLapTime()) - bestLapTimes[n] : 0;
                        if (rank > 1 && lapResult.getLapTime() > 0)
                            holder.lapBehindView.setText(Racer.formatTimeWithSign(behind, race.getAccuracy(), true));
                        else
                            holder.lapBehindView.setText("-");
                    } else {
                        holder.lapBehindView.setText("-");
                    }
                }
                if (holder.raceBehindView != null && !race.lapOrder()) {
                    int rank = lapResult.getRank();
                    int n = position;
                    if (n >= 0 && n < bestRaceTimes.length) {
                        // The gap to the leader's race time, shown only when ranked below first
                        // and the race rank is still valid.
                        behind = (rank > 1) ? lapResult.getTime() - bestRaceTimes[n] : 0;
                        if (rank > 1 && lapResult.getTime() > 0 && (!edit || validRaceRank(lapResult.getNumber())))
                            holder.raceBehindView.setText(Racer.formatTimeWithSign(behind, race.getAccuracy(), true));
                        else
                            holder.raceBehindView.setText("-");
                    } else {
                        holder.raceBehindView.setText("-");
                    }
                }
            }

            // If team race then add team member's racer names.
            if ( holder.nameView != null && (race.mixedRelayRace() || race.relayRace()) )
            {
                // Mixed relays show the team member who ran this lap, and other relays the member
                // for this leg, falling back to the row racer's own name.
                Racer trackRacer = lapResult.getRacer();
                if ( race.mixedRelayRace() ) {
                    if (trackRacer.getTeam() != null)
                        trackRacer = trackRacer.getTeam().getLapOwner(lapResult.getNumber());
                } else
                    trackRacer = ((RelayTeam)trackRacer).memberForLeg(lapResult.getNumber());
                if ( trackRacer != null)
                    holder.nameView.setText(trackRacer.getName());
                else
                    holder.nameView.setText(lapResult.getRacer().getName());
            }

            return view;
        }
    }

    @Override
    public void onDialogPositiveClick(NumberPickerDialog dialog)
    {
        RaceEvent event;

        event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
        // The selected number of laps is sent as the status value together with
        // OPTION_LAPS_BEHIND.
        event.setOptions(RaceTimer.OPTION_LAPS_BEHIND | RaceTimer.OPTION_BROADCAST_RESPONSE);
        event.setRacer(racer);
        event.setRacerStatus(dialog.getSelectedValue());
        raceTimer.addEvent(event);
        // Pending edits are discarded, not saved, and edit mode ends.
        cancelChanges();
        toggleEditMode();
    }

    @Override
    public void onDialogNegativeClick(NumberPickerDialog dialog)
    {
        // Cancelling the picker also discards pending edits and leaves edit mode.
        cancelChanges();
        toggleEditMode();
    }

    @Override
    protected void confirmedClicked( long id )
    {
        // -1 is the save confirmation from confirmSaveChanges; 1 to the row count is a delete
        // request from a row's minus icon.
        if ( id == -1 )
        {
            saveChanges(true, true);
            toggleEditMode();
        } else if ( id > 0 && id <= resultSet.size() )
        {
            LapResult lapResult = resultSet.get((int)id - 1);
            // Temp splits exist only in the list, so deleting one needs no event.
            if ( lapResult.isTempSplit() )
            {
                // Remove temp split and renumber subsequent laps.
                resultSet.remove((int)id - 1);
                // Its time is added to the row that takes its place, so later splits keep their
                // times. For example 1:00, temp 0:20, 0:40 become 1:00 and 1:00, the second
                // renumbered one lower.
                for (int i = (int) id-1; i < resultSet.size(); i++) {
                    LapResult lapRes = resultSet.get(i);
                    if (i == (int) id - 1) {
                        // Add time of removed temp split to subsequent actual split.
                        lapRes.setEditedLapTime(lapRes.getEditedLapTime() + lapResult.getEditedLapTime());
                    }
                    lapRes.setNumber(lapRes.getNumber() - 1);
                }

	            // Focus moves up one row to stay on the same lap, and the editor shows the
	            // cumulative time through the lap before the removed one.
	            if ( focus > 0 )
	            	--focus;
	            timeEditor.setTime(editedRaceTime((int)id-1));

                updateView();
                listAdapter.dataSetChanged();
                listView.post(new ListViewRunnable(focus));

            } else {

                // For a recorded lap, a delete event is sent. The rows are rebuilt when the
                // receiver later sees EVENT_TYPE_DELETE_LAP.
                Lap lap = racer.getLap((int) id);
                // id is used as the lap number; with no such lap nothing is sent.
                if (lap == null)
                    return;
                RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_DELETE_LAP);
                event.setRacer(racer);
                event.setLap(lap);
                event.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE);
                raceTimer.addEvent(event);
            }

        }
    }

    @Override
    protected void cancelConfirmClicked( long id )
    {
        // Only the save confirmation needs handling; cancelling a delete prompt changes nothing.
        if ( id == -1 )
        {
            cancelChanges();
            toggleEditMode();
        }
    }

    /**
     * Blanks the header labels of columns the screen does not fill and keeps invisible icon
     * placeholders so header columns line up with the row icons while editing.
     */
    public View getHeaderView(ViewGroup parent, boolean edit)
    {
        View view;

        if ( selfTimed )
            view = getLayoutInflater().inflate(R.layout.selftimedlaprank_header, parent, false);
        else
            view = this.getLayoutInflater().inflate(R.layout.laprank_header, parent, false);

        // Lap-order races drop the race time and race rank headings, and self-timed screens also
        // drop rank headings.
        if (race.lapOrder() || selfTimed)
        {
            if (race.lapOrder())
                ((TextView) view.findViewById(R.id.racetime)).setText("");
            ((TextView) view.findViewById(R.id.racerank)).setText("");
            if ( selfTimed )
                ((TextView) view.findViewById(R.id.laprank)).setText("");
        }
        if ( edit && race.timeLimited() && !selfTimed )
        {
            (   (ImageViewEx) view.findViewById(R.id.minus)).setVisibility(View.INVISIBLE);
	        if ( editSplits )
	            ((ImageViewEx) view.findViewById(R.id.plus)).setVisibility(View.INVISIBLE);
        }

        TextView tv = view.findViewById(R.id.lapbehind);
        if ( tv != null )
            tv.setVisibility((!selfTimed ? View.VISIBLE : View.GONE));
        tv = view.findViewById(R.id.racebehind);
        // The race behind heading keeps its space for lap-order races but is removed for
        // self-timed screens.
        if ( tv != null )
            tv.setVisibility(selfTimed ? View.GONE : (race.lapOrder() ? View.INVISIBLE : View.VISIBLE));

	    if ( selfTimed && racer.getDistance().timedLapCount() == 1)
	    {
	    	((TextView) view.findViewById(R.id.lap)).setText("");
	    	((TextView) view.findViewById(R.id.laptime)).setText("");
	    }

        // Mixed relays left-align the lap heading with a start margin.
        if ( race.mixedRelayRace() )
        {
            TextView lapTextView = view.findViewById(R.id.lap);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)lapTextView.getLayoutParams();
            p.leftMargin = getResources().getDimensionPixelSize(R.dimen.laprank_start_margin);
            lapTextView.setLayoutParams(p);
            lapTextView.setGravity(Gravity.START);
        }

        return view;
    }

    /**
     * Posted to the list so the selection is set after the list has laid out its new data.
     */
    public class ListViewRunnable implements Runnable
    {
        private final int position;

        ListViewRunnable(int position) {
            this.position =	position;
        }

        @Override
        public void run() {
            listView.setSelection(position);
        }
    }

    /**
     * Rebuilds the rows whenever the timer reports a ping, a deleted lap or event type 4, keeping
     * pending edits only across lap deletes.
     */
    class RaceTimerBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            int eventType = intent.getIntExtra("eventtype", -1);

            // Pending edits are copied before initResultSet replaces the rows with fresh ones
            // whose edited times equal the recorded times.
            if ( eventType == RaceEvent.EVENT_TYPE_PING || eventType == RaceEvent.EVENT_TYPE_DELETE_LAP )
            {
                ArrayList<LapResult> edits = cloneEditedResults();
                initResultSet();

                if ( resultSet.isEmpty() ) {
                    updateView();
                    listAdapter.dataSetChanged();
                    return;
                }

                // After a lap delete with the editor open, edits are carried over by lap number.
                // Rows before the deleted lap take their own number's edit, and rows after it take
                // the edit saved under number + 1, so deleting lap 3 gives the new lap 3 the old
                // lap 4's edit.
                if ( eventType == RaceEvent.EVENT_TYPE_DELETE_LAP && timeEditor != null )
                {
                    int lap = intent.getIntExtra("lap", 0);
                    // If time editor is present in the UI then we're deleting a lap event and need to
                    // update the lap times.
                    if ( focus < 0 || focus >= resultSet.size() )
                        focus = 0;
                    for(int i=0; i < resultSet.size() && lap > 0; i++) {
                        LapResult detail = resultSet.get(i);
                        LapResult newLapResult;
                        if (detail.getNumber() < lap)
                            newLapResult = findLapResult(edits, detail.getNumber());
                        else if ( detail.getNumber() > lap )
                            // Was after deleted lap
                            newLapResult = findLapResult(edits, detail.getNumber()+1);
                        else
                            newLapResult = null;
                        if ( newLapResult != null ) {
                            detail.setEditedLapTime(newLapResult.getEditedLapTime());
                        }
                        else
                            detail.setEditedLapTime(detail.getLapTime());
                        // The focused row's new value is pushed to the editor in the current mode.
                        if ( i == focus ) {
							if ( editSplits )
								timeEditor.setTime( editedRaceTime( detail.getNumber()) );
							else
                            	timeEditor.setTime(detail.getEditedLapTime());
                        }
                    }
                    // The baseline total is reset so the header compares against the times left
                    // after the delete.
                    originalTime = editedTime();
                }

                updateView();
	            listAdapter.dataSetChanged();

            }
            else if ( eventType == 4 ) {
                // The lap range follows the racer's last completed lap, never below 1, and the
                // rows are rebuilt.
                lastLap = Math.max(racer.getCurrentLap() - 1, 1);
                initResultSet();
                updateView();
                listAdapter.dataSetChanged();
            }
        }

        /**
         * Copies only rows with pending edits, keeping their number, edited time and recorded lap
         * time.
         */
        private ArrayList<LapResult> cloneEditedResults( )
        {
            ArrayList<LapResult> result = new ArrayList<>(resultSet.size() );
            for (LapResult detail : resultSet )
            {
                if ( detail.getEditedLapTime() != detail.getLapTime() )
                {
                    LapResult lapResult = new LapResult();
                    lapResult.setNumber(detail.getNumber());
                    lapResult.setEditedLapTime(detail.getEditedLapTime());
                    lapResult.setLapTime(detail.getLapTime());
                    result.add(lapResult);
                }
            }
            return result;
        }

        /**
         * Returns the first entry with that lap number, or null when there is none.
         */
        private LapResult findLapResult( ArrayList<LapResult> set, int lapNo )
        {
            for (LapResult lapResult : set )
            {

                if ( lapResult.getNumber() == lapNo )
                    return lapResult;
            }
            return null;
        }

    }

}
