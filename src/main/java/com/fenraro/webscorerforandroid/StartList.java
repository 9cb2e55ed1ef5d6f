/*
 * Shows a race's racers as a scrolling start list, either the whole race or a set filtered by
 * distance, category and gender, and gates the path from that list to the start screen. The list
 * is backed by race.getRacers() or by startListSet, chosen once by useStartListSet, and the
 * adapter, counts, sorting and printing all read whichever one is chosen. While controlDialog is
 * non-null, taps on rows toggle DNS, check-in or delete marks instead of opening the racer screen.
 * Pressing start runs startClicked, then continueStartClicked, then a chain of checks: promo
 * limit, subscription, racer configuration, bibs and handicaps. A failed check opens a dialog
 * whose choices re-enter that chain or go straight to startRace. Racers from another device can be
 * merged over Bluetooth, or the list can be merged or replaced from the web service, through
 * mergeStartlistWith and replaceCurrentRace.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class StartList extends BaseActivity implements AsyncWebRequest.WebRequestCallback,
                                                       WebMethod.WebMethodCallback,
                                                       BluetoothSender.BluetoothSenderListener,
                                                       BluetoothReceiver.BluetoothReceiverListener,
                                                       AsyncSaveAsTemplate.AsyncSaveAsTemplateCallback {
	/**
	 * Ids passed to showConfirmDialog and matched in confirmedClicked and cancelConfirmClicked.
	 * Only the chip-match, subscription, delete and finish ids have a branch there, so confirming
	 * the incompatible-races notice triggers no action in this class.
	 */
	private static final int CONFIRM_CHIPID_MATCH = 1;
	private static final int CONFIRM_PROMO_LIMIT = 2;
	private static final int CONFIRM_SUBSCRIPTION = 3;
	private static final int CONFIRM_DELETE_RACERS = 4;
	private static final int CONFIRM_INCOMPATIBLE_RACES = 5;
	private static final int CONFIRM_FINISH_RACE = 6;

	/**
	 * Request code for the MyAccount screen. onActivityResult restarts the start sequence when
	 * this code returns with a non-zero result and a valid account. It shares the value 4 with
	 * CONFIRM_DELETE_RACERS, but the two travel on separate channels and never meet.
	 */
	private static final int SIGNIN_REQUEST = 4;

    /**
     * With this many toolbar buttons per page or fewer, onCreate swaps the help button for a
     * permanent add-racer button. With more, refreshToolbar removes and re-adds the add-racer
     * button on every onStart.
     */
    private static final int MIN_TB_BUTTONS = 8;

    /**
     * Adapter position that getView paints yellow once and then resets to -1. Validation dialogs
     * set it so the offending racer stands out. It indexes race.getRacers(), so it lines up with
     * the rows only when the full list is shown.
     */
    private int highlightPosition = -1;
    private Race race;
    private long categoryId;
    private long distanceId;
    private Racer.Gender genderId;
    private ControlDialog dlgFrame;
    private ControlDialog controlDialog;
    /**
     * Racers ticked while the delete control dialog is open. getView draws a red X for each of
     * them. It is emptied on cancel, on confirm, or when a dialog is closed with clearList.
     */
    private ArrayList<Racer> deleteList = null;
    /**
     * Set by validateRacers to the first racer that blocked the start. The error dialogs look up
     * its index to highlight and scroll to its row.
     */
    private Racer firstUnconfiguredRacer = null;
    private ListView listView = null;
    private ListViewAdapter listAdapter = null;
    /**
     * Racer whose DNS was just cleared while a chip tap exists for it. It is held until
     * confirmedClicked(CONFIRM_CHIPID_MATCH) assigns the detections and clears it.
     */
    private Racer racer;
    private boolean finishView = false;
    private boolean filtered = false;
    /**
     * Copied from filtered in onCreate. When true, counts, sorting, printing, row clicks and the
     * adapter use startListSet instead of the race's own racer list.
     */
    private boolean useStartListSet = false;
    /**
     * Non-zero when the caller opened an archived race. It hides the start button and changes the
     * left button label.
     */
    private int archived = 0;
    /**
     * Non-zero when the list is shown as part of results. It suppresses the editing toolbar and
     * the title spinner.
     */
    private int results = 0;
    /**
     * Set only after the user picks an end option in showFinishOptionDialog.
     * RaceTimerBroadcastReceiver leaves this screen on an end-race broadcast only while it is
     * true, then clears it.
     */
    private boolean endRace = false;
    /**
     * Toolbar ids returned by addToolbarButton, with 0 meaning none. refreshToolbar deletes each
     * one stored here before rebuilding the buttons, so they must be kept in step with the buttons
     * actually added.
     */
    private int addRacerButton = 0;
    private int deleteRacerButton = 0;
    private int checkInButton = 0;
    private int dnsButton = 0;
    private int mergeButton = 0;
    /**
     * Key under which the active BluetoothSender is kept in the application object store. This
     * lets the permission result with request code 1001, and the send callbacks, find it and
     * release it.
     */
    private static final String ObjectStoreKey = "merge_bluetooth_sender";
    /**
     * Request codes for the system Bluetooth discoverable and enable requests. onActivityResult
     * passes them unchanged to p2pExchange, which uses them to choose receive or send.
     * MERGE_RECEIVE is also the web-request context that selects merging rather than replacing.
     */
    private static final int MERGE_RECEIVE = 2;
    private static final int MERGE_SEND = 3;
    /**
     * Request codes for runtime Bluetooth permission prompts. onRequestPermissionsResult uses them
     * to reissue the discoverable request or the enable request once all permissions are granted.
     */
    private static final int REQUEST_RECEIVE_PERMISSION = 1;
    private static final int REQUEST_SEND_PERMISSION = 2;

    private ArrayList<Racer> startListSet;
    private boolean fastTapMode = false;
    private boolean queryAccount = false;
    private RaceTimerBroadcastReceiver broadcastReceiver;
    private FlicClickBroadcastReceiver flicBroadcastReceiver;
    private NFCReader nfcReader;

    /**
     * -1 means no default sort has been chosen yet. onStart then picks 2, 1 or 0, the same values
     * sortStartList pairs with the interval, bib and name comparators.
     */
    private int sortOrder = -1;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startlist);
        Intent intent = getIntent();

        // Intent extras select the mode: archive, results, finish view, fast tap, or a filtered
        // set given by distance id, category id and gender.
        archived = intent.getIntExtra("Archive", 0);
        results = intent.getIntExtra("Results", 0);
        finishView = intent.getBooleanExtra("FinishView", false);
        fastTapMode = intent.getBooleanExtra("FastTapMode", false);
        filtered = intent.getBooleanExtra("Filter", false);
        distanceId = intent.getLongExtra("DID",0);
        categoryId = intent.getLongExtra("CID",0);
        genderId = Racer.Gender.fromInteger(intent.getIntExtra("Gender",Racer.Gender.None.toInteger()));
        // A filtered launch shows only the racers picked by initStartListSet, and that choice
        // stays fixed for the life of the activity.
        useStartListSet = filtered;

        // An archived race seen as results shows no start button, so the toolbar buttons are
        // centred.
        if (archived != 0 && results != 0) {
            toolBar.setCenterButtons(true);
        }
        race = theApp.getCurrentRace(true);

        // Every later step dereferences race, so without a current race the activity stops before
        // building any views.
        if (race == null) {
            stopActivity();
            return;
        }

        /* Initialize the sort columns */
        initSortColumns(false,!theApp.isSplitTimer());
        sortOrder = -1;
        
        endRace = false;

        // An NFC reader is only created for an active local race timed by NFC chips. It is dropped
        // again if initNfc fails, so the resume, pause and new-intent hooks simply skip it.
        if (race.isRaceActive() && race.isLocal() && race.chipTiming() && race.getChipTimingSystem() == RFIDReader.ReaderType.NFC) {
            nfcReader = new NFCReader(this,race);
            if (!nfcReader.initNfc(theApp.getRaceTimer()))
                nfcReader = null;
        }

    	deleteList = new ArrayList<Racer>();
    	startListSet = new ArrayList<Racer>();
        listView = (ListView)findViewById(R.id.startlist);
        dlgFrame = (ControlDialog)findViewById(R.id.controldlg);

        Resources res = getResources();

        initNavButtons();

        if (race.isRegistration()) {
            navBar.setTitle(res.getString(R.string.registration_list));
        }
        else {
            navBar.setTitle( res.getString(R.string.start_list));
        }

        // The title spinner menu is only offered for an editable start list, meaning before the
        // race starts or when the race is archived. Picking from it first closes any open control
        // dialog so that toggle mode does not survive a switch of list.
        if (!finishView && results == 0 && (!race.isStarted() || archived != 0)) {
        	((SpinnerNavBar)navBar).setTitleMenu(this, activity -> {
				if (isControlDialogOpen()) {
					closeDialog(true,true);
				}
			});
        }
        else {
            ((SpinnerNavBar)navBar).hideSpinner();
        }

        // The right button first leaves any toggle mode, discarding delete marks, and then runs
        // the start sequence with returnCode 4.
        setRightButtonOnClickListener(view -> {
            if (isControlDialogOpen()) {
				closeDialog(true,true);
            }
            startClicked(4);
            return true;
        });

        // Returns true without prompting for archived, finish or results views and for an
        // unstarted race. For a started race's own list it asks whether to finish the race and
        // returns false.
        setLeftButtonOnClickListener(view -> {
            if (isControlDialogOpen()) {
            	closeDialog(true,true);
            }
            if (archived != 0 || finishView || results != 0 || !race.isStarted()) {
                return true;
            }
            showConfirmDialog(getString(R.string.finish_race),CONFIRM_FINISH_RACE,getString(R.string.Finish),getString(R.string.Cancel));
            return false;
        });


        // On small toolbars the help button's slot is given to the add-racer button.
        // refreshToolbar then leaves that button in place.
        int idx = addToolbarHelp();
        if (toolBar.buttonsPerPage <= MIN_TB_BUTTONS) {
            toolBar.deleteButton(idx);
            addAddRacerButton();
        }

        // The automation buttons appear only for a local, editable start list. Interval automation
        // also needs pro and an interval start, and bib automation needs numeric bibs.
        if (race.isLocal() && results == 0 && !finishView) {
        	
        	if (theApp.isPro() && race.isIntervalStart()) {
	            addToolbarButton("autotime", getString(R.string.automate), view -> autoAssignIntervals());
        	}
            if (race.useBibs() && !race.isAlphaNumBibs()) {
	            addToolbarButton("autobib", getString(R.string.automate), view -> autoAssignBibs());
            }
        }

            // Each tap advances to the next sort column and re-sorts whichever list the adapter
            // shows. The status line then names the column, formatted into the start_list_sorted
            // string.
            addToolbarButton("sortlist",getString(R.string.sort_list), view -> {
                Race r = theApp.getCurrentRace();

                nextSortColumn();
                if (!useStartListSet)
                    sort(r.getRacers());
                else
                    sort(startListSet);
                listAdapter.dataSetChanged();
                Resources res1 = getResources();
                String msg = res1.getString(R.string.start_list_sorted);
                String colName = RaceUtils.sortColumnToString(sortColumns[sortColumn],res1);
                setStatusText(String.format(Locale.getDefault(),msg,colName));
            });

        if (theApp.isPro()) {
            // Builds an HTML report of the displayed list and sends it to the print web view. The
            // racer count matches the same list, so a filtered set prints only its own racers.
            addToolbarButton("shareprint", getString(R.string.share_print), view -> {
                Resources res1 = getResources();
                int raceCount = !useStartListSet ? race.getRacerCount() : startListSet.size();
                HtmlBuilder html = new HtmlBuilder();
                String report = html.startListToHtml(race, !useStartListSet ? race.getRacers() : startListSet,
                        res1.getQuantityString(R.plurals.racers, raceCount, raceCount));
                HtmlPrint printer = new HtmlPrint(StartList.this);
                printer.doWebViewPrint(report);
            });
        }

        // && binds tighter than ||. So posting a start-list template needs a local pro race plus
        // either a results view without multiple start-list groups, or the finish view.
        if (race.isLocal() && (results != 0 && !race.hasMultipleStartlistGroups() || finishView) && theApp.isPro()) {
            addToolbarButton("posttemplate", getString(R.string.post_start_list), view -> postTemplate());
        }

        if (race.useBibs() && !race.relayRace()) {
            addToolbarButton("searchbybib", getString(R.string.search_by_bib), view -> {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("SearchResults", false);
                startNonResumableActivity(SearchByBib.class, params);
            });
        }

        setGestureHandler();

        if (!useStartListSet) {

            /* With a single distance or category, add all racers to it */
            if (race.isLocal() && !race.isStarted()) {
                // Before the start, a race with exactly one distance or one category puts every
                // racer into it, so racers without an explicit assignment still belong to the only
                // option.
                if (race.multiDistance() && race.raceDistances().size() == 1)
                    race.raceDistances().get(0).addRacersFromArray(race.getRacers());

                if (race.multiCategory() && race.getCategories().size() == 1)
                    race.getCategories().get(0).addRacersFromArray(race.getRacers());
            }

        	// The full list gets the default interval, bib or name sort. The filtered set is
        	// rebuilt and sorted by bib.
        	sortStartList();
        } else {
        	initStartListSet();
        }
        
        // The header is added as a non-selectable row at position 0. Every click handler therefore
        // subtracts 1 to reach a racer index.
        listView.addHeaderView(getHeaderView(listView),null,false);
        listAdapter = new StartListAdapter ();
        HeaderViewListAdapter wrapperAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(),new ArrayList<ListView.FixedViewInfo>(),listAdapter);
        listView.setAdapter(wrapperAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
                // Position 0 is the header. For example, a tap at position 3 opens or toggles the
                // racer at index 2.
                if (position > 0) {
                    // With no toggle mode open, or in a filtered list, the tap opens the racer or
                    // relay team screen. The current list is set first so that screen can page
                    // through the same list at the same index.
                    if (filtered || !isControlDialogOpen()) {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("AddRacer", false);
                        params.put("ListType", 1);
                        params.put("Position", Integer.valueOf(position-1));
                        // Remote races, and completed races of the race kind, open read-only.
                        params.put("ViewOnly", !race.isLocal() || (race.isCompleted() && race.isRace()));
                        params.put("FlicButton", (flicBroadcastReceiver != null));
                        if (!useStartListSet)
                            theApp.setCurrentList(race.getRacers());
                        else
                            theApp.setCurrentList(startListSet);
                        if (!race.relayRace())
                            startActivity(RacerInfo.class, position - 1, params, false);
                        else {
                            startActivity(RelayTeamSetup.class, position - 1, params, false);
                        }
                    } else {

                        // In toggle mode the tap edits the racer in place, and the open control
                        // type decides which edit is made.
                        Racer racer = race.getRacers().get(position-1);

                        // Type 3 is the DNS mode set by openDnsControlDialog. Setting DNS is
                        // always allowed. Clearing it is only allowed before the start or for a
                        // configured racer, and it also checks the racer in when check-in is
                        // required. During an active race, clearing also sends a cancel-tap event
                        // and looks for an existing chip tap by bib or tags. A found tap leads to
                        // the assign prompt.
                        if( controlDialog.getCtrlType() == 3) {

                            racer.setStatusUpdateTime(System.currentTimeMillis());
                            if (!racer.DNS()) {
                                racer.setDNS(true);
                            }
                            else if (!race.isStarted() || racer.isConfigured(false,true) == 0) {
                                racer.setDNS(false);
                                if (race.checkInRequired())
                                	racer.setCheckedIn(true);

                                if (race.isRaceActive()) {
                                    RaceTimer timer = theApp.getRaceTimer();
                                    if (timer != null) {
                                        RaceEvent ev = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_TAP);
                                        ev.setRacer(racer);
                                        timer.addEvent(ev);

                                        if (race.chipTiming()) {
                                            Tap tap = null;

                                            if (race.bibIsChipId())
                                                tap = timer.findTapWithTag(racer.getBib());
                                            else {
                                                // The second tag takes part in the lookup only when
                                                // the race uses more than one tag and this racer has
                                                // one.
                                                boolean hasRfidTag2 = race.getTagCount() > 1 && racer.getRfidTag2() != null;
                                                tap = timer.findTap(racer.getRfidTag(), hasRfidTag2 ? racer.getRfidTag2() : null, false);
                                            }
                                            if (tap != null) {
                                                StartList.this.racer = racer;
                                                showConfirmDialog(getString(R.string.chip_detects), CONFIRM_CHIPID_MATCH, getString(R.string.Yes), getString(R.string.No));
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                showCheckinErrorDialog(R.string.racer_cannot_cleardns);
                                return;
                            }
                        }
                        else if ( controlDialog.getCtrlType() == 6) {
                            if (!racer.checkedIn()) {
                            	if (racer.isConfigured(true,true) == 0)
                            		racer.setCheckedIn(true);
                            	else {
                            		showCheckinErrorDialog(R.string.racer_cannot_checkin);
                                	return;
                            	}
                            }
                            else
                                racer.setCheckedIn(false);
                        }
                        else if ( controlDialog.getCtrlType() == 7) {
                            if (deleteList.contains(racer))
                                deleteList.remove(racer);
                            else
                                deleteList.add(racer);
                        }
                        // The edit is saved at once. Live races bump their live version for DNS
                        // and check-in changes, but not for delete marks, which change no racer
                        // data.
                        racer.save(false);
                        if (controlDialog.getCtrlType() != 7 && race.liveRace() && race.isRaceActive())
                            LiveAction.incrementLiveVersion();
                        listAdapter.dataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The label is recomputed because returning from other screens can change race options or
        // the started state. The started race's own start list shows Home instead.
        setLeftNavButtonText();
        if (race.isRace() && race.isStarted() && !finishView && results == 0 && archived == 0)
            navBar.setLeftButtonText( getString(R.string.home));

        if (!finishView && (!race.isStarted() || archived != 0)) {
            ((SpinnerNavBar)navBar).showSpinner();
            ((SpinnerNavBar)navBar).setTitleMenu(this, this, activity -> {
                if (isControlDialogOpen()) {
                    closeDialog(true,true);
                }
            });
        }
        else {
            ((SpinnerNavBar)navBar).hideSpinner();
        }

        // Registered once per visible period and removed in onStop. From API 33 on,
        // registerReceiver needs an explicit exported flag.
        if (broadcastReceiver == null) {
            broadcastReceiver = new RaceTimerBroadcastReceiver();
            IntentFilter filter = new IntentFilter(RaceTimer.class.getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(broadcastReceiver, filter);
        }

        /* Start with a sort of the racers with these rules applied */
        if (sortOrder == -1) {
            if (race.isIntervalOrPursuit())
                sortOrder = 2;
            else if (race.useBibs())
                sortOrder = 1;
            else
                sortOrder = 0;

            setSortColumn(sortOrder);
        }

        // The racers are re-sorted on every start, since racer edits in other screens may have
        // changed bibs, names or intervals.
        sort(race.getRacers());

        // The toolbar is rebuilt here, not only in onCreate, so its buttons follow race settings
        // changed in other screens.
        refreshToolbar();
        updateStatus();
        // When the app is restoring its previous screen stack, the next saved activity is reopened
        // instead of showing this list idle. A StartRace entry first goes through startClicked
        // when the split-time points are not valid, and the stack is cleared if that start is
        // refused. Any unknown entry also clears it.
        if (theApp.canResume() ) {
            FenraroApplication.ActivityState as = theApp.getNextResumeActivcity();

            if (as.getActivityId().compareTo(StartRace.class.getName()) == 0) {
                if (!race.validSplitTimePoints()) {
                    if (!startClicked(4))
    					theApp.clearResumeStack();
                }
    		    else
    		        startActivity(StartRace.class, 0);
            }
            else if (as.getActivityId().compareTo(WaveStartTimes.class.getName()) == 0) {
                startActivity(WaveStartTimes.class, 0);
            }
            else if (as.getActivityId().compareTo(RacerInfo.class.getName()) == 0) {
                // A saved RacerInfo entry is reopened only if its stored index still fits the
                // current racer list.
                int index = as.getSelection();
                if (index < race.getRacers().size()) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("AddRacer", false);
                    params.put("ListType", 1);
                    params.put("Position", Integer.valueOf(index));
                    params.put("FlicButton", !(archived != 0 || !fastTapMode));
                    theApp.setCurrentList(race.getRacers());
                    startActivity(RacerInfo.class, index, params, false);
                }
            }
            else
    			theApp.clearResumeStack();
        } else {
            // queryAccount was set by a subscription or sign-in prompt before leaving. Returning
            // here refreshes the account once and then clears the flag.
            if (queryAccount)
                queryAddDevice();
            queryAccount = false;
            // Button clicks are only listened for in the finish view in fast tap mode, during an
            // active race that uses the first-generation button. The receiver is removed in
            // onStop.
            if (archived == 0 && finishView && fastTapMode && race.isRaceActive() && race.useFlicButton() && !race.isFlic2Button()) {
                flicBroadcastReceiver = new FlicClickBroadcastReceiver(race);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"), Context.RECEIVER_EXPORTED);
                else
                    registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"));
            }
            listAdapter.dataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground NFC dispatch is enabled only while this activity is resumed and is disabled
        // again in onPause, so tags go to this screen only while it is in front.
        if (nfcReader != null) {
            nfcReader.enableForegroundDispatch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcReader != null)
            nfcReader.disableForegroundDispatch();
    }

    @Override
    public void onStop() {
		super.onStop();
        // Nulling the receivers lets onStart register them again after the activity comes back.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        if (this.flicBroadcastReceiver != null) {
            unregisterReceiver(flicBroadcastReceiver);
            flicBroadcastReceiver = null;
        }
	}

    // For NFC dispatch
    @Override
    public void onNewIntent(Intent intent) {
        // Tag intents delivered by foreground dispatch arrive here and are handed to the NFC
        // reader, when one exists.
        if (this.nfcReader != null) {
            this.nfcReader.onNewIntent(intent);
        }
    }

	/**
	 * Chooses the left button label from the view mode. For an editable list the first matching
	 * race option wins; for example, a pro race with both waves and categories shows the waves
	 * label.
	 */
	private void setLeftNavButtonText() {
		Resources res = getResources();

		if (archived == 0 && results == 0 && !finishView) {
            if (!theApp.isPro()) {
                navBar.setLeftButtonText(res.getString(R.string.setup));
            } else if (race.isWaveStart()) {
                navBar.setLeftButtonText(res.getString(R.string.waves));
            } else if (race.multiCategory()) {
                navBar.setLeftButtonText(res.getString(R.string.categories));
            } else if (race.handicaps()) {
                navBar.setLeftButtonText(res.getString(R.string.handicap));
            } else if (race.penalties()) {
                navBar.setLeftButtonText(res.getString(R.string.penalty));
            } else if (race.teamScores()) {
                navBar.setLeftButtonText(res.getString(R.string.team));
            } else if (theApp.isSplitTimer() && !race.multiCategory() && !race.racerGender()) {
                navBar.setLeftButtonText(res.getString(R.string.racer));
            } else {
                navBar.setLeftButtonText(res.getString(R.string.resultoptions));
            }
        } else if (results == 0 && !finishView) {
            if (!filtered) {
                if (race.isStarted())
                    navBar.setLeftButtonText(res.getString(R.string.home));
                else
                    navBar.setLeftButtonText(res.getString(R.string.raceinfo));
            } else
                navBar.setLeftButtonText(res.getString(R.string.view_start_list));
        } else if (finishView) {
            navBar.setLeftButtonText(res.getString(R.string.Timing));
        } else if (race.hasMultipleResultSets()) {
            navBar.setLeftButtonText(res.getString(R.string.view));
        } else {
            navBar.setLeftButtonText(res.getString(R.string.results));
        }
	}
	
	/**
	 * The right button reads start or start times only for an editable, non-archived list. In
	 * every other mode it is hidden and the left label is passed to hideRightButton.
	 */
	private void initNavButtons() {
		Resources res = getResources();
        
    	if (archived == 0) {

            setLeftNavButtonText();

    		if (!finishView && results == 0) {
                if (race.isIntervalWaveStart())
                    navBar.setRightButtonText(res.getString(R.string.starttimes));
                else
                    navBar.setRightButtonText(res.getString(R.string.start));
    		}
    		else
    			navBar.hideRightButton(true,navBar.getLeftButtonText());
    	}
    	else {
            setLeftNavButtonText();
			navBar.hideRightButton(true,navBar.getLeftButtonText());
    	}
	}

	/**
	 * The count comes from the list the adapter shows, so a filtered set reports its own size,
	 * pluralised through the racers quantity string.
	 */
	private void updateStatus() {
		int count = !useStartListSet ? race.getRacerCount() : startListSet.size();
		Resources res = getResources();

		setStatusText(res.getQuantityString(R.plurals.racers, count, count));
	}

	/**
	 * Deletes the mode buttons added last time and zeroes their ids before re-adding them, so
	 * repeated onStart calls never stack duplicates. The DNS, delete and merge buttons appear only
	 * for a local race outside results; check-in appears only when the race requires it.
	 */
	private void refreshToolbar() {
        toolBar.deleteButton(mergeButton);
        toolBar.deleteButton(deleteRacerButton);
        if (toolBar.buttonsPerPage > MIN_TB_BUTTONS) {
            toolBar.deleteButton(addRacerButton);
            addRacerButton = 0;
        }
        toolBar.deleteButton(checkInButton);
        toolBar.deleteButton(dnsButton);

        checkInButton = dnsButton = mergeButton = deleteRacerButton = 0;

        if (race.isLocal() && results == 0) {
            // Toggles DNS mode. A second tap closes the dialog with clearMode but keeps any delete
            // marks.
            dnsButton = addToolbarButton("dns", getString(R.string.dns), view -> {
                if (!isControlDialogOpen()) {
                    openDnsControlDialog();
                } else {
                    closeDialog(true);
                }
            });

            if (race.checkInRequired())
                checkInButton = addToolbarButton("racercheckin", getString(R.string.tb_racer_checkin), view -> {
                    if (!isControlDialogOpen()) {
                        openCheckinControlDialog();
                    } else {
                        closeDialog(true);
                    }
                });

            if (toolBar.buttonsPerPage > MIN_TB_BUTTONS) {
                addAddRacerButton();
            }

            // A second tap clears the delete marks, redraws so the red X marks vanish, and then
            // closes the dialog.
            deleteRacerButton = addToolbarButton("deleteracer", getString(race.relayRace() ? R.string.delete_teams : R.string.delete_racers), view -> {
                if (!isControlDialogOpen()) {
                    openDeleteControlDialog();
                } else {
                    deleteList.clear();
                    listAdapter.dataSetChanged();
                    closeDialog(true);
                }
            });

            /* Merge is not offered for relay races or for interval start races
               already in progress */
            if (!filtered && theApp.isPro() && !theApp.isSplitTimer() && !race.relayRace() &&
                    (!race.isStarted() || !race.isIntervalOrPursuit()) &&
                    (BluetoothManager.bluetoothAvailable() || race.getGen0TemplateId() != 0)) {
                // Without the multi-device feature, the tap first asks the server for pro
                // features. webMethodCompleted and webMethodFailed both call mergeStartlist
                // afterwards.
                mergeButton = addToolbarButton("mergestartlists", getString(R.string.merge_start_lists), view -> {
                    if (!theApp.isMultiDeviceTimingEnabled())
                        queryProFeatures();
                    else
                        mergeStartlist();
                });
            }
        }
    }

    /**
     * In promo mode, adding stops at the racer limit, so with a limit of 25 the 26th add shows the
     * limit dialog instead. A new empty current list tells RacerInfo there is nothing to page
     * through.
     */
    private void addAddRacerButton() {
        if (!race.relayRace())
            addRacerButton = addToolbarButton("addracer", getString(R.string.add_new_racer), view -> {
                if (theApp.isPromo() && race.getRacers().size() >= theApp.getPromoRacerLimit()) {
                    showTrialLimitExceededDialog(false);
                    return;
                }
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("AddRacer", true);
                params.put("ListType", 1);
                params.put("FlicButton", (flicBroadcastReceiver != null));
                theApp.setCurrentList(new ArrayList<Racer>());
                startNonResumableActivity(RacerInfo.class, params);
            });
        else
            addRacerButton = addToolbarButton("addteam", getString(R.string.add_new_team), view -> {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("AddRacer", true);
                params.put("ListType", 1);
                theApp.setCurrentList(new ArrayList<Racer>());
                startNonResumableActivity(RelayTeamSetup.class, params);
            });
    }

    /**
     * Leaves any toggle mode and discards delete marks before anything else. Without the
     * multi-device feature it offers the purchase prompt and stops. Without Bluetooth it skips the
     * choice dialog and merges from the web service.
     */
    private void mergeStartlist() {

        if (isControlDialogOpen()) {
            deleteList.clear();
            listAdapter.dataSetChanged();
            closeDialog(false);
        }

        if (!theApp.isMultiDeviceTimingEnabled()) {
            Resources res = getResources();
            showConfirmDialog(res.getString(R.string.multidevice_timing_feature), CONFIRM_SUBSCRIPTION, res.getString(R.string.go_fenraro_to_purchase), res.getString(R.string.close));
            return;
        }

        if (!BluetoothManager.bluetoothAvailable()) {
            updateStartlist(MERGE_RECEIVE);
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setPadding(10, 5, 5, 5);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alert_text_size));
        title.setText(getString(R.string.merge_startlist));

        int optionsId;

        // With a web template id the menu includes the web options; otherwise it offers the
        // Bluetooth choices only.
        if (race.getGen0TemplateId() != 0)
            optionsId = R.array.merge_startlist_option;
        else
            optionsId = R.array.merge_startlist_option_bt;


        final int options = optionsId;

        TextView message = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(10,5,10,5);
        message.setLayoutParams(titleParams);
        message.setPadding(10, 5, 5, 5);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alert_small_text_size));
        message.setText(getString(R.string.merge_startlist_note));
        message.setVisibility(View.GONE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(message);
        alert.setCustomTitle(layout);

        // Indexes 0 and 1 choose a Bluetooth receive or send. Higher indexes go to updateStartlist
        // with the index itself as the option. So index 2, equal to MERGE_RECEIVE, merges from the
        // web, while index 3 takes the replace path in asyncWebRequestCompleted. The per-array
        // limits drop any index past the valid options.
        alert.setItems(options, (DialogInterface dialog,  int which) -> {
            if (((options == R.array.merge_startlist_option_bt) && which <= 1) ||
                    ((options == R.array.merge_startlist_option) && which <= 2) ||
                    ((options == R.array.merge_startlist_option_reload) && which <= 3)) {
                if( which <= 1) {
                    mergeStartlist(which);
                }
                else
                    updateStartlist(which);
            }
            dialog.dismiss();
        });
        AlertDialog dlg = alert.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();

    }

    /**
     * Builds a fresh list from the race filter for the chosen distance, category and gender,
     * passing race.isLocal(), and orders it by bib.
     */
    private void initStartListSet() {
    	/* Filtered start list, based upon Distance, Category and Gender */ 
    	startListSet = new ArrayList<Racer>();

    	startListSet.addAll(race.getFilteredRacerList(distanceId, categoryId, genderId, race.isLocal()));
    	        
        Collections.sort(startListSet,new RacerBibComparator());
    }
    
    @Override
    protected void confirmedClicked(long id) {
        // Sends the assign-chip-detections event for the racer whose DNS was just cleared. The
        // broadcast option asks the timer to report back, and racer is cleared whether or not it
        // was set.
        if (id == CONFIRM_CHIPID_MATCH) {
            if (racer != null) {
                RaceEvent ev = new RaceEvent(RaceEvent.EVENT_TYPE_ASSIGN_CHIPDETECTS_TO_RACER);
                ev.setRacer(racer);
                ev.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE);
                theApp.getRaceTimer().addEvent(ev);
            }
            racer = null;
        }
        else if (id == CONFIRM_SUBSCRIPTION) {
            UrlNavigator navigator = new UrlNavigator(this);
            navigator.navigate(FenraroApplication.subscriptionUrl(),theApp.getAccountName(),theApp.getAccountPassword(),getString(R.string.update_subscription), getString(R.string.start_list));
            queryAccount = true;
        }
        else if (id == CONFIRM_DELETE_RACERS) {
            RaceTimer timer = theApp.getRaceTimer();
            for (int i = 0; i < deleteList.size(); i++) {
                Racer racer = deleteList.get(i);
                if (race.isStarted() && timer != null) {
                    RaceEvent evt = new RaceEvent(RaceEvent.EVENT_TYPE_DELETE_RACER);
                    evt.setRacer(racer);
                    timer.deleteRacerSynch(evt);
                }
                else
                    race.deleteRacer(racer);
                if (useStartListSet)
                    startListSet.remove(racer);
            }
            deleteList.clear();
            listAdapter.dataSetChanged();
            updateStatus();
            if (race.liveRace() && timer != null)
                timer.incrementLiveVersion();
        }
        else if (id == CONFIRM_FINISH_RACE) {
            showFinishOptionDialog();
        }
    }

    /**
     * Declining a delete drops all marks. Declining a purchase still sets queryAccount, since the
     * user may have upgraded elsewhere.
     */
    @Override
    protected void cancelConfirmClicked(long id) {
    	if (id == CONFIRM_DELETE_RACERS) {
    		deleteList.clear();
    		listAdapter.dataSetChanged();
    	}
    	else if (id == CONFIRM_SUBSCRIPTION) {
    	    queryAccount = true;
    	}
    }

    /**
     * Lists the ways to end the race and queues an end-race event. The option list and the number
     * of items that actually end the race depend on chip start, time limit and laps. Items at or
     * past maxIndex do nothing.
     */
    public void showFinishOptionDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setPadding(10, 5, 5, 5);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alert_text_size));
        if (race.hasChipStart() && !race.timeLimited()) {
            float size = getResources().getDimension(R.dimen.alert_small_text_size);
            title.setText(RaceUtils.createSpan(getString(R.string.racers_not_finished),
                    (int) size,
                    getString(R.string.nochip_line1),
                    getString(R.string.nochip_line2)));
        }
        else
            title.setText(R.string.racers_not_finished);

        alert.setCustomTitle(title);
        alert.setItems(race.hasChipStart() ? R.array.chipstart_finish_options : (race.multiLap() ? R.array.lap_finish_options : R.array.finish_options),

        (DialogInterface dialog,  int which) -> {
            // Items below maxIndex end the race. For example, in a multi-lap race, item 2 gives
            // option 3, which is sent only if isValidEndOption accepts it and otherwise falls back
            // to Normal. A chip-start race without a time limit always ends with Normal.
            int maxIndex = race.hasChipStart() && !race.timeLimited() ? 1 : (race.multiLap() ? 3 : 2);
            if (which < maxIndex) {
                // endRace lets the broadcast receiver close this screen when the timer reports the
                // race ended.
                endRace = true;
                RaceEvent ev = new RaceEvent(RaceEvent.EVENT_TYPE_END_RACE);

                if (race.hasChipStart() && !race.timeLimited()) {
                    ev.setOptions(RaceTimer.EndOption.Normal.toInteger());
                } else {
                    int option = which + 1;
                    if (RaceTimer.EndOption.isValidEndOption(option))
                        ev.setOptions(option);
                    else
                        ev.setOptions(RaceTimer.EndOption.Normal.toInteger());
                }

                if (theApp.getRaceTimer() != null)
                    theApp.getRaceTimer().addEvent(ev);
            }

        });
        AlertDialog dlg = alert.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /** 
     * Make sure that everything is configured correctly before we attempt to
     * start the race.  Check DOB, Gender.  If relay teams have all the members
     * populated.
     * 
     * If automated chip timing, also make sure the tag IDs are set properly
     */

    private boolean startClicked(int returnCode) {

        // A started race skips validation. startRace(true) marks unconfigured racers as DNS and
        // then reopens the timing screen.
        if (race.isStarted()) {
            startRace(true);
            return true;
        }

        // A pending account refresh is requested first. The continuation then runs after a fixed
        // 600 ms delay with returnCode 4, whether or not the reply has arrived, and this call
        // returns false.
        if (queryAccount) {
            Log.d("START", "Need to check subscription");
            queryAddDevice();
            queryAccount = false;
            /* Continue once the account query has had time to run */
            new Handler().postDelayed(this::_continueStartClicked, 600);
            return false;
        }
        return continueStartClicked(returnCode);
    }

    private void _continueStartClicked() {
        Log.d("START", "Continue startClicked");
        continueStartClicked(4);
    }

    /**
     * Runs the pre-start checks in order and stops at the first one that opens a dialog, returning
     * false. The promo check here uses more than the limit, while adding a racer stops at the
     * limit.
     */
    private boolean continueStartClicked(int returnCode) {

        if (theApp.isPromo() && race.getRacers().size() > theApp.getPromoRacerLimit()) {
            showTrialLimitExceededDialog(true);
            return false;
        }

        if (!validateSubscription())
            return false;

        if (!validateRacers(returnCode))
            return false;

        // With chip timing and bit 4 set, a second pass with returnCode 0 runs after the first one
        // passes. A failure in either pass opens the error dialog.
        if (race.chipTiming()) {
            if ((returnCode & 4) != 0) {
                if (!validateRacers(0))
                    return false;
            }
        }

        if (!validateBibs())
            return false;

    	// The racers are re-sorted into their default order just before starting, so the start
    	// screen receives them interval-, bib- or name-ordered.
    	sortStartList();
    	
    	/* Mixed relay races show a note before starting */
    	if (race.mixedRelayRace()) {
            showMixedRelayPopup(false);
		}
		else {
			// When handicaps need recalculating, they are recalculated and a message is shown;
			// dismissing it starts the race. This method still returns false in that case.
			if (needToRecalcHandicaps()) {
                Log.d("START",String.format("Recalc handicaps, mode = %d",race.getHandicap().getAutoMode()));
				recalcHandicaps();
				showRecalcMessage();
				return false;
			}
			else
	        	startRace(false);
		}

        return true;
    }

    /**
     * True only for a handicapped interval or pursuit race whose handicap type is 5 and whose auto
     * mode is neither -1 nor 0.
     */
    private boolean needToRecalcHandicaps() {
    	if (race.handicaps() && race.getHandicap().getType() == 5 && race.isIntervalOrPursuit()) {
    		return race.getHandicap().getAutoMode() != -1 && race.getHandicap().getAutoMode() != 0;
    	}
    	return false;
    }
    
    /**
     * The recalculation message names the auto mode. Pressing the alert's button starts the race
     * without marking anyone DNS.
     */
    private void showRecalcMessage() {
        String msg = String.format(getString(R.string.timehandicaps_recalced),RaceUtils.handicapAutoModeToShortString(race.getHandicap().getAutoMode(),getResources()));
        showAlert(msg, true, (DialogInterface dialog,  int which) -> startRace(false));
    }

    private void recalcHandicaps() {
    	race.recalcAutoHandicaps();
    }
    
    /**
     * Automated timing needs the chip-timing or external-timer feature. Scanners and the two
     * button kinds need the multi-device feature. Each missing feature shows the purchase prompt
     * and stops the start.
     */
    private boolean validateSubscription() {

        if (race.chipTiming() && !theApp.isChipTimingEnabled() || race.useExternalTimer() && !theApp.isExternalTimerEnabled()) {
            Resources res = getResources();
            showConfirmDialog(res.getString(R.string.automated_feature),CONFIRM_SUBSCRIPTION,res.getString(R.string.go_fenraro_to_purchase), res.getString(R.string.close));
            return false;
        }

        if (!theApp.isMultiDeviceTimingEnabled() && (race.useScanner() || race.useFlicButton() || race.usePushButton())) {
            Resources res = getResources();
            showConfirmDialog(res.getString(R.string.multidevice_feature),CONFIRM_SUBSCRIPTION,res.getString(R.string.go_fenraro_to_purchase), res.getString(R.string.close));

            return false;
        }

        return true;
    }

    /**
     * The dialog has two or three items: account, remove extra racers when starting, and cancel.
     * For example, with a limit of 25 and 30 racers, the remove item reads 5. The title message
     * depends on the timing mode, and the race name is formatted into it.
     */
    private void showTrialLimitExceededDialog(final boolean start) {
        Resources res = getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        int length = 2;
        if (start)
            length++;
        String[] options = new String[length];
        String msg = String.format(getString(R.string.promo_startlist_limit),theApp.getPromoRacerLimit());
        if (start) {
            if (race.chipTiming() || race.useExternalTimer()) {
                msg = String.format(getString(R.string.startlist_limit_automated),theApp.getPromoRacerLimit());
            }
            else if (race.useScanner() || race.useFlicButton() || race.usePushButton())
                msg = String.format(getString(R.string.startlist_limit_multidevice),theApp.getPromoRacerLimit());
        }
        options[0] = getString(theApp.hasValidAccount() ? R.string.manage_subscription : R.string.signin_create);

        int idx = 1;
        if (start) {
            options[idx++] = String.format(getString(R.string.remove_n_racers),race.getRacers().size() - theApp.getPromoRacerLimit());
        }
        options[idx] = getString(R.string.cancel);

        TextView title = new TextView(this);
        title.setPadding(10, 5, 5, 5);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
        title.setTypeface(null, Typeface.BOLD);
        title.setText(String.format(msg, theApp.getCurrentRace().getRaceName()));
        alert.setCustomTitle(title);

        alert.setItems(options,  (DialogInterface dialog,   int which) -> {
            // Both the account item and cancel set queryAccount, so the next start or onStart
            // re-reads the account.
            if (which == 0) {
                queryAccount = true;
                if (theApp.hasValidAccount())
                    new UrlNavigator(StartList.this).navigate(FenraroApplication.subscriptionUrl(), theApp.getAccountName(), theApp.getAccountPassword(), getString(R.string.update_subscription), getString(R.string.start_list));
                else {
                    startMyAccountActivity(SIGNIN_REQUEST);
                }
            } else if (start && which == 1) {
                DatabaseOpenHelper db = theApp.getDatabase();
                db.beginTransaction();

                try {
                    race.setRecordActions(false);
                    int racerIdx = race.getRacers().size() - 1;

                    while (racerIdx >= theApp.getPromoRacerLimit()) {
                        Racer racer = race.getRacers().get(racerIdx);
                        race.deleteRacer(racer,false);
                        race.getRacers().remove(racerIdx);
                        racerIdx--;
                    }
                    db.setTransactionSuccessful();
                } finally {
                    race.setRecordActions(true);
                    db.endTransaction();
                }
                listAdapter.dataSetChanged();
                startRace(false);
            } else
                queryAccount = true;
            dialog.dismiss();
        });

        AlertDialog dlg = alert.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * MyAccount is opened for a result, with labels for the buttons that lead back here and onward
     * to the start. onActivityResult picks it up through activityCode.
     */
    private void startMyAccountActivity(int activityCode) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("LeftButton", getString(R.string.start_list));
        params.put("RightButton", getString(R.string.start));
        params.put("AutoNavigate",false);
        startNonResumableActivityForResult(MyAccount.class, activityCode, params,true);
    }
    
    /**
     * Sets both the list order and the matching sort column. This keeps the sort button's next
     * step in step with what is displayed.
     */
    private void sortStartList() {
    	
    	/* Default sort, for individuals and team relays we will just be sorted by interval -
    	 * let this code work for both individuals and interval relays
    	 */ 
    	if (race.isIntervalOrPursuit()) {    		
    		Collections.sort(race.getRacers(),new RacerIntervalComparator());
            setSortColumn(2);
    	}    
    	else if (race.useBibs()) {    		
    		Collections.sort(race.getRacers(),new RacerBibComparator());
            setSortColumn(1);
    	}
    	else {
    		Collections.sort(race.getRacers(),new RacerNameComparator());
            setSortColumn(0);
    	}
    	
    }
    
    /**
     * When dnsUnconfigured is true, every racer that fails configuration is marked DNS first.
     * Races that are both interval and wave go to the start-times screen, and all others go to the
     * start screen.
     */
    private void startRace(boolean dnsUnconfigured) {
		if (dnsUnconfigured) {
			dnsUnconfiguredracers(0);
		}		
		if (race.isIntervalWaveStart())
            startActivity(WaveStartTimes.class, 0);
        else
		    startActivity(StartRace.class, 0);
	}
    
    /**
     * Bit 1 is always added to the caller's options. Any racer failing isConfigured with those
     * options, and any relay team missing members, is marked DNS and saved. All of this happens in
     * one transaction, so a failure leaves no racer half-updated.
     */
    private void dnsUnconfiguredracers(int options) {
		
        DatabaseOpenHelper db = theApp.getDatabase();
        db.beginTransaction();
        options = options | 1;
        
        try {
        	for (Racer r : race.getRacers()) {
        		if (r.isConfigured(options) != 0 || (race.relayRace() && !((RelayTeam) r).hasAllMembers())) {
					r.setDNS(true);
					r.save(false);
        		}
        	}
        	db.setTransactionSuccessful();
        } finally  {
        	db.endTransaction();
    	}
	}
    
    /**
     * The code is compared with the two error constants. ERROR_NO_AGE marks racers with age 0 or
     * less, and ERROR_NO_GENDER marks racers without a gender. Any other code marks nobody.
     */
    private void markRacersAsDns(int attributeCode) {
        DatabaseOpenHelper db = theApp.getDatabase();
        db.beginTransaction();
        int dob = Racer.ERROR_NO_AGE;
        int gender = Racer.ERROR_NO_GENDER;

        try {
            for (Racer r : race.getRacers()) {
                if ((attributeCode == dob && r.getAge() <= 0) || (attributeCode == gender && r.getGender() == Racer.Gender.None)) {
                    r.setDNS(true);
                    r.save(false);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Stops at the first blocking racer, records it in firstUnconfiguredRacer, shows the matching
     * dialog and returns false. With check-in required, any racer neither checked in nor DNS
     * blocks before configuration is looked at.
     */
    private boolean validateRacers(int returnCode) {
    	
    	firstUnconfiguredRacer = null;
    	boolean splitTimer = theApp.isSplitTimer();

    	if (race.checkInRequired()) {
	        for (Racer r : race.getRacers()) {
	        	if (!r.checkedIn() && !r.DNS()) {
                    firstUnconfiguredRacer = r;
                    showNotCheckedDialog();
                    return false;
                }
	        }
        }

        for (Racer r : race.getRacers()) {
        	// The caller's code is ORed with 1 for the configuration check. A non-zero result
        	// blocks the start, except that split timing lets the no-name error through.
        	int configCode = r.isConfigured(returnCode | 1);
        	if (configCode != 0 &&
        	    /* Split timing tolerates Racer.ERROR_NO_NAME */
        	    (!splitTimer || configCode != Racer.ERROR_NO_NAME)) {
        		firstUnconfiguredRacer = r;
        		showErrorOptionDialog(returnCode,false,configCode);
        		return false;
        	}
        	// Only teams still racing are checked for missing members. A DNS team with an
        	// incomplete roster does not block the start.
        	if (!r.DNS() && race.relayRace() && !((RelayTeam) r).hasAllMembers()) {
        		firstUnconfiguredRacer = r;
        		showErrorOptionDialog(returnCode,true,0);
        		return false;
        	}
		}
        
		return true;
    }

    /**
     * For individual races with bibs, uniqueBibs(true) returns a racer whose bib is duplicated.
     * That racer is named in an alert and highlighted, and the start is refused.
     */
    private boolean validateBibs() {
        if (race.useBibs() && !race.relayRace()) {
            Racer racer = race.uniqueBibs(true);
            if (racer != null) {

                showAlert(String.format(StartList.this.getString(R.string.error_duplicate_bib), racer.bibToString()), true);
                highlightPosition = race.getRacers().indexOf(racer);

                if (highlightPosition >= 0) {
                    // Rows off screen are brought into view with a posted setSelection. Visible
                    // rows are just redrawn so getView paints the highlight.
                    if (highlightPosition < listView.getFirstVisiblePosition() || highlightPosition > listView.getLastVisiblePosition())
                        listView.post(new ListViewRunnable(listView,highlightPosition));
                    else
                        listAdapter.dataSetChanged();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Posted to the list so setSelection runs after the list has handled its pending layout.
     */
    public static class ListViewRunnable implements Runnable {
        private final ListView listView;
        private final int position;

        public ListViewRunnable(ListView listView, int position) {
            this.listView = listView;
            this.position = position;
        }

        @Override
        public void run() {
            listView.setSelection(position);
        }
    }

    /**
     * Opens the posting screen for this race as a start-list object, passing the archive flag
     * through.
     */
    private void postTemplate() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Archive", archived);
        params.put("StartList", 1);
        params.put("PostAs", RaceHeader.ObjectType.Startlist.toInteger());
        startNonResumableActivity(PostResults.class, params, true);
    }

    private void showErrorOptionDialog(final int returnCode, final boolean relayTeam,int errorCode) {
    	
    	// ERROR_NO_AGE and ERROR_NO_GENDER are matched exactly, not as bits, and go to the
    	// three-option dialog. markRacersAsDns uses the same two codes, named dob and gender.
    	if (errorCode == Racer.ERROR_NO_AGE || errorCode == Racer.ERROR_NO_GENDER) {
        	showThreeOptionDialog(relayTeam,errorCode);
        	return;
    	}
    	
        Resources res = getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String firstline;

        if (!relayTeam)
            firstline = res.getString(R.string.racers_not_configured);
        else
            firstline = res.getString(R.string.teams_not_configured);

        // The ERROR_NO_CHIPID message replaces the first line. The ERROR_INVALID_CHIPID and
        // ERROR_INVALID_HEXCHIPID messages are appended to it.
        if ((errorCode & Racer.ERROR_NO_CHIPID) != 0) {
            firstline = String.format("%s\n%s", res.getString(R.string.missing_chipid), res.getString(R.string.edit_highlighted));
        } else if ((errorCode & Racer.ERROR_INVALID_CHIPID) != 0) {
            firstline += String.format("\n\n%s\n%s",
                    String.format(res.getString(R.string.chipid_length_error), race.getChipIdLength()),
                    res.getString(R.string.edit_highlighted));
        } else if ((errorCode & Racer.ERROR_INVALID_HEXCHIPID) != 0) {
            firstline += String.format("\n\n%s\n%s", res.getString(R.string.invalid_hexchipid), res.getString(R.string.edit_highlighted));
        }
        else {
        	firstline += String.format("\n\n%s", res.getString(R.string.edit_highlighted_racer));
        }

    	alert.setMessage(firstline);

    	// Marking DNS uses the same returnCode the check used, so exactly the racers that failed
    	// get marked. With chip timing and bit 4 set, the start sequence is re-run with returnCode
    	// 0 so the second pass happens. Otherwise the bibs are checked and the race starts, after
    	// the mixed relay note when needed.
    	alert.setPositiveButton(res.getString(R.string.markdns), (DialogInterface dialog, int which) -> {
                dialog.dismiss();
                dnsUnconfiguredracers(returnCode);

                if (race.chipTiming() && (returnCode & 4) != 0) {
                    startClicked(0);
                }
                else {
                    if (!validateBibs())
                        return;
                    if (race.mixedRelayRace())
                        showMixedRelayPopup(true);
                    else
                        startRace(true);
                }
        });

    	alert.setNegativeButton(res.getString(R.string.Cancel), (DialogInterface dialog, int which) -> {
			dialog.dismiss();
        });

    	alert.create().show();

        // Shown after the dialog is created, so the failing racer is already highlighted behind
        // it.
        highlightPosition = race.getRacers().indexOf(firstUnconfiguredRacer);
		if (highlightPosition >= 0) {
		    if (highlightPosition < listView.getFirstVisiblePosition() || highlightPosition > listView.getLastVisiblePosition())
                listView.post(new ListViewRunnable(listView,highlightPosition));
			else
	    		listAdapter.dataSetChanged();
		}
	}

    /**
     * The title fills the missing field into the missing-config message: age or year of birth for
     * the age error, gender otherwise. The option array follows the same choice.
     */
    private void showThreeOptionDialog(boolean relayTeam, int errorCode) {
    	Resources res = getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setPadding(10, 5, 5, 5);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
        String msg = race.relayRace() ? res.getString(R.string.teams_config_missing) : res.getString(R.string.racers_config_missing);
        if (errorCode == Racer.ERROR_NO_AGE) {
        	if (race.handicaps() && race.getHandicap().isAgeHandicap())
        		msg = RaceUtils.formatString(msg, res.getString(R.string.racer_age));
        	else if (race.racerAge())
        		msg = RaceUtils.formatString(msg, res.getString(R.string.racer_age));
        	else
        		msg = RaceUtils.formatString(msg,res.getString(R.string.racer_yob));
        }
        else if (errorCode == Racer.ERROR_NO_GENDER)
        	msg = RaceUtils.formatString(msg,res.getString(R.string.racer_gender));
        else
        	msg = RaceUtils.formatString(msg,res.getString(R.string.racer_age));
        msg = msg + String.format("\n\n%s", res.getString(R.string.edit_highlighted_racer));
        title.setText(msg);
        alert.setCustomTitle(title);

        if (errorCode == Racer.ERROR_NO_AGE) {
        	
        	final int optionsId;
            
            if (race.handicaps() && race.getHandicap().isAgeHandicap())
            	optionsId = R.array.handicap_required_options;
            else if (race.racerAge()) {
            	optionsId = R.array.age_required_options;
            }
            else {
            	optionsId = R.array.yob_required_options;
            }
            
            alert.setItems(optionsId, (DialogInterface dialog, int which) -> {
                dialog.dismiss();
                // Item 0 makes age and year of birth optional and saves the race; with the
                // handicap option set it also turns age handicapping off. It then re-runs the
                // checks with returnCode 0 provided the bibs are unique.
                if (which == 0) {
                    /* Turn off age handicapping when ages are made optional */
                    if (optionsId == R.array.handicap_required_options)
                        race.setHandicaps(false);

                    race.setAgeYobOptional(true);
                    race.save(false);
                    if (validateBibs())
                        startClicked(0);
                }
            });
        }
        else {
            alert.setItems(R.array.gender_required_options, (DialogInterface dialog, int which) -> {
                dialog.dismiss();
                // Item 1 turns off gender and gender results for the race. Item 0 keeps gender and
                // marks racers without one as DNS. Both then re-run the start checks; any other
                // item only dismisses.
                if (which == 0 || which == 1) {
                    if (which == 1) {
                        race.setRacerGender(false);
                        race.setGenderResults(false);
                        race.save(false);
                    }
                    else
                        markRacersAsDns(Racer.ERROR_NO_GENDER);

                    if (validateBibs())
                        startClicked(0);
                }
            });
        }
    	AlertDialog dlg = alert.create();
        dlg.setCanceledOnTouchOutside(false);
    	dlg.show();

		highlightPosition = race.getRacers().indexOf(firstUnconfiguredRacer);
		if (highlightPosition >= 0) {
            if (highlightPosition < listView.getFirstVisiblePosition() || highlightPosition > listView.getLastVisiblePosition())
                listView.post(new ListViewRunnable(listView,highlightPosition));
            else
                listAdapter.dataSetChanged();
		}
    }

    /**
     * Item 1 drops the check-in requirement and revalidates, using returnCode 4 and, with chip
     * timing, a second pass with 0, before starting. Item 0 starts at once through
     * startRace(true), which marks racers failing configuration as DNS.
     */
    private void showNotCheckedDialog() {
        Resources res = getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setPadding(10, 5, 5, 5);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
        title.setText(R.string.racers_not_checkedin);
    	alert.setCustomTitle(title);

        alert.setItems(R.array.checkin_required_option,  (DialogInterface dialog, int which) -> {
            dialog.dismiss();
            if (which == 1) {
                race.setCheckInRequired(false);
                race.save(false);
                if (validateRacers(4)) {
                    if (race.chipTiming()) {
                        if (!validateRacers(0))
                            return;
                    }
                    startRace(false);
                }
            }
            else if (which == 0)
                startRace(true);
        });

        AlertDialog dlg = alert.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * A single OK button; used when a DNS or check-in toggle is refused.
     */
    private void showCheckinErrorDialog(int stringId) {
    	Resources res = getResources();
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(res.getString(stringId));
        alert.setPositiveButton(res.getString(R.string.OK), (DialogInterface dialog, int number) -> {
            dialog.dismiss();
        });
    	AlertDialog dlg = alert.create();
    	dlg.show();
    }
    
    /**
     * After the mixed relay note, handicaps are recalculated if needed, and otherwise the race
     * starts. pressedStart is passed on so the caller decides whether unconfigured racers get
     * marked DNS.
     */
    private void showMixedRelayPopup(final boolean pressedStart) {
        Resources res = getResources();
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(res.getString(R.string.mixed_note));
        alert.setPositiveButton(res.getString(R.string.OK), (DialogInterface dialog, int number) -> {
            dialog.dismiss();
			if (needToRecalcHandicaps()) {
                Log.d("START",String.format("Recalc handicaps, mode = %d",race.getHandicap().getAutoMode()));
				recalcHandicaps();
				showRecalcMessage();
			}
			else 
				startRace(pressedStart);
        });
    	alert.setNegativeButton(res.getString(R.string.Cancel), (DialogInterface dialog, int which) -> {
            dialog.dismiss();
        });
    	alert.create().show();
		return;
	}

    
    /**
     * Only one control dialog can be open, since all of them share dlgFrame. Control type 3 is
     * what the list click handler reads to toggle DNS. Tapping the dialog's own button just
     * reselects it, so the mode stays on until cancel or the toolbar button.
     */
    public void openDnsControlDialog() {
    	
    	if (controlDialog != null)
    		return;
    	
        Resources res = getResources();
    	controlDialog = dlgFrame;
    	controlDialog.setCtrlType(3);
    	
    	controlDialog.setTitle(res.getString(R.string.tap_to_toggle_dns));
        controlDialog.setOnDialogClick(new ControlDialog.OnDialogClickListener() {
            @Override
            public void onClick(int id,ControlButton button) {
            	controlDialog.selectButton(12);
            }
            @Override
			public void onCancelClick() {
				closeDialog(false);
            }

            @Override
            public void onLongClick(int id,ControlButton button) {
                /* Nothing to do */
            }
            });

        controlDialog.addButton(12,  res.getString(R.string.DNS), res.getString(R.string.didnotstart));
    	
    	openDialog();
    	controlDialog.selectButton(12);
    	setStatusText(res.getString(R.string.mark_as_DNS));
    }
    
    /**
     * Same shape as the DNS dialog, but with control type 6 and button 16, which the click handler
     * reads as check-in mode.
     */
    public void openCheckinControlDialog() {
        if (controlDialog != null)
     		return;
     	
        Resources res = getResources();
     	controlDialog = dlgFrame;
     	controlDialog.setCtrlType(6);
     	
     	controlDialog.setTitle(res.getString(R.string.tap_to_toggle_checkin));
        controlDialog.setOnDialogClick(new ControlDialog.OnDialogClickListener() {
            @Override
            public void onClick(int id,ControlButton button) {
            	controlDialog.selectButton(16);
            }
            @Override
 			public void onCancelClick() {
 				closeDialog(false);
 	    	}
            @Override
            public void onLongClick(int id,ControlButton button) {
                /* Nothing to do */
            }
            });
    	
        controlDialog.addButton(16,     getString(R.string.checkin), "");
    	
     	openDialog();
     	controlDialog.selectButton(16);
     	setStatusText(res.getString(R.string.check_in_racer));
     }
    
    /**
     * Control type 7 makes list taps mark racers in deleteList.
     */
    public void openDeleteControlDialog() {
    	
    	if (controlDialog != null)
    		return;
    	
        final Resources res = getResources();
    	controlDialog = dlgFrame;
    	controlDialog.setCtrlType(7);
    	
    	if (race.relayRace())
    	    controlDialog.setTitle( res.getString(R.string.delete_teams_title));
    	else
    	    controlDialog.setTitle( res.getString(R.string.delete_racers_title));
    
        controlDialog.setOnDialogClick(new ControlDialog.OnDialogClickListener() {
            @Override
            public void onClick(int id,ControlButton button) {
            	// With marks present, the dialog closes and the confirmation shows. The quantity
            	// 10 selects the plural form of racer or team. With no marks, the confirm button
            	// acts as cancel.
            	if (!deleteList.isEmpty()) {
            		
                    String unit = res.getQuantityString(R.plurals.racer,10);
                    
                    if (race.relayRace()) {
                    	unit = res.getQuantityString(R.plurals.team,10);
                    }
            		
            		closeDialog(true);
                    showConfirmDialog(String.format(res.getString(R.string.confirm_delete_selected),unit),CONFIRM_DELETE_RACERS,getString(R.string.Yes),getString(R.string.No));
            	}
            	else
            		onCancelClick();
            }
            @Override
 			public void onCancelClick() {
            	deleteList.clear();
				listAdapter.dataSetChanged();
 				closeDialog(true);
 	    	}
            @Override
            public void onLongClick(int id,ControlButton button) {
                
            }
            });
    	
    	 ControlButton btn = controlDialog.addButton(18,     res.getString(R.string.confirm), res.getString(R.string.delete_lc));
         // With enlarged system fonts, both button lines use the extra-small size so the labels
         // fit.
         if (getResources().getConfiguration().fontScale > 1.0f) {
             btn.setTitleFont(res.getDimensionPixelSize(R.dimen.label_xsmall_text_size), true);
             btn.setSubTitleFont(res.getDimension(R.dimen.label_xsmall_text_size), true);
         }
         else
             btn.setSubTitleFont(res.getDimension(R.dimen.label_small_text_size), true);

    	openDialog();
    	setStatusText(getResources().getString(R.string.select_racers_to_delete));
    }
    
    public void openDialog() {
    	dlgFrame.setVisibility(View.VISIBLE);
        dlgFrame.setSeparatorVisibility(View.GONE);
    }
    
    /**
     * clearMode also calls controlDialog.close(). Either way the frame is hidden, the mode ends
     * because controlDialog becomes null, and the status shows the race's full racer count.
     */
    public void closeDialog(boolean clearMode) {
    	closeDialog(clearMode,false);
    }
    
    public void closeDialog(boolean clearMode,boolean clearList) {
    	if (controlDialog == null)
    		return;

        if (clearList)
            deleteList.clear();

        if (clearMode)
    	    controlDialog.close();
    	
    	dlgFrame.setVisibility(View.GONE);
    	controlDialog = null;
    	
    	Resources res = getResources();
    	int count = race.getRacerCount();
        setStatusText(res.getQuantityString(R.plurals.racers, count, count));
    }
    
    public boolean isControlDialogOpen() {
    	return controlDialog != null;
    }

    /**
     * AutoAssign is opened for a result with assign type 0 for bibs. A non-zero result redraws the
     * list in onActivityResult.
     */
    private void autoAssignBibs() {
        Intent intent = new Intent(this,AutoAssign.class);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("AssignType", 0);
        addExtrasFromHash(intent, params);
        startActivityForResult(intent,0);
    }

    /**
     * Assign type 1 for intervals, with request code 1. Like the bib case, a non-zero result only
     * redraws the list.
     */
    private void autoAssignIntervals() {
        Intent intent = new Intent(this,AutoAssign.class);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("AssignType", 1);
        addExtrasFromHash(intent, params);
        startActivityForResult(intent,1);
    }

    /**
     * Does nothing without a web template id. Otherwise it downloads the whole race with the
     * account and device added to the query. The option is stored as the request context so
     * parsing and completion can choose between merging and replacing.
     */
    private void updateStartlist(int option) {
        long id = race.getGen0TemplateId();
        if (id == 0)
            return;
        String argString = "raceid=" + id + "&objecttype=all";
        Log.d("updateStartList",argString);
        AsyncWebRequest request = new AsyncWebRequest(FenraroApplication.webServiceUrl,this);
        String[] params = {"race",request.addAccountDeviceToQueryArgs(argString)};
        request.setPostData(null);
        request.setParseResponse(true);
        request.setContext(option);
        showProgressDialog(getResources().getString(R.string.wait_download));
        request.execute(params);
    }

    private void mergeStartlist(int option) {
        if (option == 0)
            receiveStartlistFromPeer();
        else
            sendStartlistToPeer();
    }

    /**
     * On API 31 and later, the advertise and connect permissions are requested first. If
     * requestBluetoothPermissions returns false the method stops here, and
     * onRequestPermissionsResult issues the same discoverable request once everything is granted.
     */
    private void receiveStartlistFromPeer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !requestBluetoothPermissions(REQUEST_RECEIVE_PERMISSION,new String [] {"android.permission.BLUETOOTH_ADVERTISE",
                                                                                  "android.permission.BLUETOOTH_CONNECT"})) {
            return;
        }

        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        startActivityForResult(intent, MERGE_RECEIVE);
    }

    /**
     * When Bluetooth is off, it asks to enable it, first requesting scan and connect permissions
     * on API 31 and later. onActivityResult then reaches p2pExchange. When Bluetooth is already on
     * it goes straight there.
     */
    private void sendStartlistToPeer() {
        BluetoothManager btManager = new BluetoothManager();

        if (!btManager.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !requestBluetoothPermissions(REQUEST_SEND_PERMISSION,new String [] {"android.permission.BLUETOOTH_SCAN",
                                                                                   "android.permission.BLUETOOTH_CONNECT"})) {
                return;
            }
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, MERGE_SEND);
        }
        else
            p2pExchange(MERGE_SEND);
    }

    /* Merges the racers of another start list into this race, returns the number of racers added */
	private int mergeStartlistWith(Race startlist, boolean omitDNS, boolean keepDNS) {
        Log.d("mergeStartlist","Merge start lists");
        RaceTimer raceTimer = theApp.getRaceTimer();
        int addCnt = 0;
        int modifiedCnt = 0;
        int badRecCnt = 0;
        Racer badRacer = null;

        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        db.beginTransaction();

        try {
            for (Racer imported : startlist.getRacers()) {
                Racer r = null;

                if (race.useBibs() && imported.hasBib()) {
                    r = race.findRacerByBib(imported.getBib());
                    if (r == null) {
                        // Maybe this is just a name change...try searching for name
                        r = race.findRacerByName(imported.getName());
                        if (r != null && r.getBib() == null) {
                            // Update bib
                            r.setBib(imported.getBib());
                            r.save(false);
                        }
                    }
                } else
                    r = race.findRacerByName(imported.getName());

                if (r == null) {
                    // An unmatched racer is rejected when the race has started, bibs are used and
                    // the racer has no bib, but only for web merges (omitDNS). It is also rejected
                    // when distances or categories are required but missing, or when only the
                    // default distance is set.
                    if ((omitDNS && race.isStarted() && race.useBibs() && !imported.hasBib()) ||
                        (race.multiDistance() && (imported.getDistance() == null || imported.getDistance().isDefault())) ||
                        (race.multiCategory() && imported.getCategory() == null)) {
                        badRacer = imported;
                        badRecCnt++;
                        // Don't allow a racer to be added that has data that violates
                        // how the local race is set up
                        continue;
                    }

                    Log.d("onReceiveCompleted", String.format("Add racer %s", imported.getDisplayName()));

                    // Web merges drop the imported web racer id, so the racer counts as new
                    // online. DNS is copied only when keepDNS is set. During a started race the
                    // timer and the live feed learn of the new racer right away.
                    r = race.cloneRacer(race, imported, false);
                    r.setWsRacerId(!omitDNS ? imported.getWsRacerId() : 0);
                    r.setCheckedIn(imported.checkedIn());

                    if (race.isWaveStart() && imported.getWave() == null)
                        r.autoAssignWave();

                    if (keepDNS)
                        r.setDNS(imported.DNS());
                    r.save(false);
                    addCnt++;

                    if (race.isStarted()) {
                        if (raceTimer != null)
                            raceTimer.synchAddRacer(r, false);
                        if (race.liveRace())
                            LiveAction.recordLiveActionAndIncrementVersion(r, r.getWsRacerId() == 0 ? LiveAction.ActionType.Add : LiveAction.ActionType.Update);
                    }
                    r.setRecordActions(true);
                } else {
                    /* In case these field have been added, set the bib, the rfid tag, and the checkedIn state */
                    if (imported.getBib() != null)
                        r.setBib(imported.getBib());
                    if (!TextUtils.isEmpty(imported.getRfidTag()))
                        r.setRfidTag(imported.getRfidTag());
                    if (!TextUtils.isEmpty(imported.getRfidTag2()))
                        r.setRfidTag2(imported.getRfidTag2());

                    // Web merges always take the imported check-in state. Other merges only copy
                    // check-ins, never clear them.
                    if (omitDNS || imported.checkedIn())
                        r.setCheckedIn(imported.checkedIn());

                    // DNS is cleared only for a configured racer, and only if it is locally DNS
                    // while either keepDNS is off or the import is not DNS. For example, with
                    // keepDNS on, a racer DNS on both sides stays DNS. When the racer is then not
                    // in any DNF, DNS or DSQ state during an active race, a cancel-tap event is
                    // queued.
                    boolean onlyClearDns = r.isConfigured(false, false) == 0;

                    if (onlyClearDns && ((!keepDNS && r.DNS()) || (r.DNS() && !imported.DNS()))) {
                        r.setDNS(false);
                        r.setStatusUpdateTime(System.currentTimeMillis());

                        if (!r.isDnfDnsDsq()) {
                            if (raceTimer != null && race.isRaceActive()) {
                                RaceEvent ev = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_TAP);
                                ev.setRacer(r);
                                raceTimer.addEvent(ev);
                            }
                        }
                    }
                    r.save(false);
                    modifiedCnt++;
                }
            }
            Log.d("mergeStartlist", String.format("Add %d, modified %d",addCnt,modifiedCnt));

            race.save(false);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (badRecCnt != 0 && badRacer != null) {
            /* Catch missing data conditions */
            String field;

            if (race.useBibs() && badRacer.getBib() == null)
                field = getString(R.string.bib_number);
            else if (race.multiDistance() && (badRacer.getDistance() == null || badRacer.getDistance().isDefault()))
                field = getString(R.string.Distance).toLowerCase();
            else if (race.multiCategory() && badRacer.getCategory() == null)
                field = getString(R.string.Category).toLowerCase();
            else
                field = getString(R.string.bib_number);

            showAlert(String.format(getString(R.string.error_missing_bib), badRacer.getName(), field), true);
        }
        // After any change in an active chip race, the timer is asked to reassign chip detections
        // to racers.
        if (raceTimer != null && (addCnt > 0 || modifiedCnt > 0) && race.isRaceActive()) {
            if (race.chipTiming()) {
                RaceEvent ev = new RaceEvent(RaceEvent.EVENT_TYPE_ASSIGN_CHIPDETECTS_TO_RACER);
                raceTimer.addEvent(ev);
            }
        }
        return addCnt;
    }

    /**
     * Keeps the current race as a finished start-list object, then moves it to the downloaded
     * race. Waves must be reassigned when the new race has no waves while the current one assigned
     * waves by distance, category or both. Distances and waves are matched by name, and each
     * matched new wave takes the old interval. The new race is reset to an unstarted race with a
     * fresh GUID, made current, and its racer count returned.
     */
    private int replaceCurrentRace(Race newRace) {
        Log.d("replaceCurrentRace", String.format("with race %s",newRace.getName()));
        race.setObjectType(RaceHeader.ObjectType.Startlist);
        race.finish();
        race.save(false);
        boolean needAssignment = false;
        if ( !newRace.isWaveStart() && race.isWaveStart() && (race.getWaveType() == Race.WaveType.Distance ||
                 race.getWaveType() == Race.WaveType.Category || race.getWaveType() == Race.WaveType.DistCat)) {
            needAssignment = true;
        }

        race.copyRaceSettings(newRace);
        for (Distance d : newRace.getDistances()) {
            Distance dr = race.findDistance(d.getName());
            if (dr != null) {
                dr.clone(d);
                d.save();
            }
        }
        /* Recreate the waves when the current race assigned them by distance or category */
        if (needAssignment) {
            newRace.autoCreateWaves();
            newRace.autoAssignWaves();
        }
        for (Wave w : newRace.getWaves()) {
            Wave wr = race.findWave(w.getName());
            if (wr != null) {
                w.setInterval(wr.getInterval());
                w.save();
            }
        }
        // Type 0, no start or finish time, not completed, and a new GUID: the new race behaves as
        // a new, unstarted race rather than as the downloaded object.
        newRace.setType(0);
        newRace.setObjectType(RaceHeader.ObjectType.Race);
        newRace.setStartTime(0);
        newRace.setFinishTime(0);
        newRace.setCompleted(false);
        newRace.setGuid(RaceUtils.newUUID().toString());
        newRace.save(true);
        theApp.replaceCurrentRace(newRace);
        theApp.saveCurrentRaceId(newRace);
        race = newRace;

        showAlert(getString(R.string.original_startlist_saved_locally), true);
        return newRace.getRacers().size();
    }

    /**
     * Applies the same settings, distance and wave matching and the same reset as
     * replaceCurrentRace, this time against the saved template. It also releases the object
     * retained under this class's name.
     */
    @Override
    public void asyncSaveAsTemplateCompleted(AsyncSaveAsTemplate task, Race saved) {
        Race newRace = task.getRaceContext();
        theApp.releaseObject(StartList.class.getName());
        saved.copyRaceSettings(newRace);
        for (Distance d : newRace.getDistances()) {
            Distance dr = saved.findDistance(d.getName());
            if (dr != null) {
                dr.clone(d);
                d.save();
            }
        }
        for (Wave w : newRace.getWaves()) {
            Wave wr = saved.findWave(w.getName());
            if (wr != null) {
                w.setInterval(wr.getInterval());
                w.save();
            }
        }
        newRace.setType(0);
        newRace.setObjectType(RaceHeader.ObjectType.Race);
        newRace.setStartTime(0);
        newRace.setFinishTime(0);
        newRace.setCompleted(false);
        newRace.setGuid(RaceUtils.newUUID().toString());
        newRace.save(true);
        theApp.setCurrentRace(newRace);
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent intent) {
        super.onActivityResult(requestCode,resultCode, intent);

        // A result code of 0 is cancel and is ignored. A discoverable request returns its
        // duration, which is non-zero, when accepted. Sign-in resumes the start only with a valid
        // account, and other requests just redraw the list.
        if (resultCode != 0) {
            if (requestCode == SIGNIN_REQUEST) {
                if (theApp.hasValidAccount()) {
                    startClicked(4);
                }
            }
            else if (requestCode == MERGE_SEND || requestCode == MERGE_RECEIVE) {
                p2pExchange(requestCode);
            }
            else
                listAdapter.dataSetChanged();
        }
    }

    /**
     * Only the sender is kept in the object store, because the permission result with request code
     * 1001 and the send callbacks must find it later.
     */
    private void p2pExchange(int action) {
        if (action == MERGE_SEND) {
            BluetoothSender sender = BluetoothSender.newInstance(getString(R.string.merge_startlist_via_bt),2, Race.UseAs.MergeStartlist);
            theApp.retainObject(ObjectStoreKey,sender);
            showDialog(sender, "Bluetoothsender",false);
        }
        else {
            BluetoothReceiver receiver = BluetoothReceiver.newInstance(getString(R.string.merge_startlist_via_bt),2, Race.UseAs.MergeStartlist);
            showDialog(receiver, "Bluetoothreceiver",false);
        }
    }

    @Override
    public String asyncWebRequestGetPostData(AsyncWebRequest request) {
        return null;
    }

    @Override
    public Activity getActivity(BluetoothReceiver receiver) {
        return this;
    }

    @Override
    public Activity getActivity(BluetoothSender sender) {
        return this;
    }

    @Override
    public void onDeviceSelected(BluetoothSender sender, BluetoothDevice device) {

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        // ok ends true only if every permission was granted; the loop stops at the first denial.
        // An empty result array leaves ok false, which is handled as denied.
        boolean ok = false;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED)
                ok = true;
            else
                ok = false;
            if (!ok)
                break;
        }

        if (requestCode == REQUEST_RECEIVE_PERMISSION || requestCode == REQUEST_SEND_PERMISSION) {
            if (!ok)
                Toast.makeText(this, getString(R.string.bluetooth_permission_denied), Toast.LENGTH_LONG).show();
            else {
                if (requestCode == REQUEST_RECEIVE_PERMISSION) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    startActivityForResult(intent, MERGE_RECEIVE);
                } else {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, MERGE_SEND);
                }
            }
        }
        else if (requestCode == 1001) {
            BluetoothSender sender = (BluetoothSender) theApp.findObject(ObjectStoreKey);
            if (!ok) {
                Toast.makeText(this, getString(R.string.bluetooth_permission_denied), Toast.LENGTH_LONG).show();
                if (sender != null)
                    sender.close(true);
            }
            else {
                if (sender != null)
                    sender.continueDiscovery();
            }
            theApp.releaseObject(ObjectStoreKey);
        }
    }

    @Override
    public void onSendCompleted(BluetoothSender sender) {
        theApp.releaseObject(ObjectStoreKey);
    }

    @Override
    public void onDialogNegativeClick(BluetoothSender sender) {
        theApp.releaseObject(ObjectStoreKey);
    }

    @Override
    public void onReceiveCompleted(BluetoothReceiver receiver,Object startlist) {
        Race r;

        // A null start list means nothing arrived; the receiver's error, if any, goes to the
        // status line.
        if (startlist == null) {
            if (!TextUtils.isEmpty(receiver.getError()))
                setStatusText(receiver.getError());
            return;
        }

        r = (Race)startlist;

        // Bluetooth merges keep the web racer ids and clear DNS on configured matches. The
        // received race is deleted afterwards so it does not stay stored.
        mergeStartlistWith(r, false, false);
        sort(race.getRacers());
        listAdapter.dataSetChanged();
        updateStatus();
        Race.deleteRace(r);
     }

    @Override
    public void onDialogNegativeClick(BluetoothReceiver receiver) {

    }

    @Override
    public Object asyncWebRequestParseJsonResponse(AsyncWebRequest task,String response) {
        Race newRace = null;
        try {
            JsonParser parser = new JsonParser();
            // The option stored in updateStartlist selects how the JSON is read: as a start list
            // to merge for MERGE_RECEIVE, otherwise as a template. A parse error is logged and
            // returns null, which the completion ignores.
            int option = (Integer)task.getContext();
            newRace = parser.raceFromJsonString(response, (option == MERGE_RECEIVE) ? Race.UseAs.MergeStartlist : Race.UseAs.Template);
        } catch (Exception exc) {
            Log.d("updateStartlist", String.format("Exception:%s", exc.getMessage()));
        }

        return newRace;
    }

    @Override
    public void asyncWebRequestCompleted(AsyncWebRequest task,String response, Object data) {
        dismissProgressDialog();
        int count;

        Race newRace = (Race)data;
        if (newRace == null)
            return;

        // When the download holds DNS racers, the user chooses whether to keep them. Otherwise it
        // merges with omitDNS and deletes the download.
        if ((Integer)task.getContext() == MERGE_RECEIVE) {
            if (newRace.anyDNSRacers())
                showClearKeepDNSOptionDialog(newRace);
            else {
                count = mergeStartlistWith(newRace, true, false);
                Race.deleteRace(newRace);
                setStatusText(String.format(getString(R.string.startlist_updated), count, getResources().getQuantityString(R.plurals.racer, count)));
            }
        }
        else {
            // Replacing is only allowed between races of the same relay kind. A mismatch deletes
            // the download and explains the incompatibility.
            if (newRace.relayRace() == race.relayRace()) {
                count = replaceCurrentRace(newRace);
                setStatusText(String.format(getString(R.string.startlist_reloaded),count,getResources().getQuantityString(R.plurals.racer,count)));
            }
            else {
                Race.deleteRace(newRace);
                String message = getString(R.string.individual_to_fixed);
                if (race.relayRace())
                    message = getString(R.string.fixed_to_individual);

                showConfirmDialog(getString(R.string.incompatible_races),
                        message,
                        CONFIRM_INCOMPATIBLE_RACES,
                        getString(R.string.OK),null);
            }
        }

        sort(race.getRacers());
        listAdapter.dataSetChanged();
    }

    @Override
    public void asyncWebRequestFailed(AsyncWebRequest task,String response,int failed) {
        dismissProgressDialog();
        setStatusText(response);
    }

    /**
     * Item 0 merges and clears DNS, item 1 merges and keeps DNS, and any other item merges
     * nothing. The received race is deleted in every case.
     */
    private void showClearKeepDNSOptionDialog(Race receivedStartList) {
    	Resources res = getResources();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String message = res.getString(R.string.keep_dns);

        TextView title = new TextView(this);
        title.setPadding(10, 5, 5, 5);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
        title.setText(message);
        alert.setCustomTitle(title);

        alert.setItems(R.array.dns_options,
        (DialogInterface dialog,        int which) -> {
            int count;

            if (which <= 1) {
                count = mergeStartlistWith(receivedStartList, true, which == 1);
                sort(race.getRacers());
                listAdapter.dataSetChanged();
                setStatusText(String.format(getString(R.string.startlist_updated), count, getResources().getQuantityString(R.plurals.racer, count)));
            }
            Race.deleteRace(receivedStartList);
            dialog.dismiss();
        });
        AlertDialog dlg = alert.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * User context 1 marks the reply as a feature query, which then reopens the merge flow. The
     * method is retained so it survives until its callback releases it.
     */
    private void queryProFeatures() {
        WebMethod method = new WebMethod(this, true);
        method.setUserContext(1);
        theApp.retainObject(method);
        method.getProFeatures();
    }

    /**
     * User context 2 marks an account query whose reply may upgrade a promo account.
     */
    private void queryAddDevice() {
        WebMethod method = new WebMethod(this, true);
        method.setUserContext(2);
        theApp.retainObject(method);
        method.getAccountInfo(null, 2);
    }

    /**
     * Context 1 stores the returned features. Context 2 accepts the account only if today's
     * midnight is not after the expiration date's midnight; an expiration later the same day still
     * counts. A promo install is then upgraded to pro with the returned racer limit. The method is
     * released whatever the outcome.
     */
    @Override
    public void webMethodCompleted(WebMethod method, Object result) {
        Log.d("SLWEB", String.format("webMethod %d completed", method.getUserContext()));
        WebMethod.AccountInfo info = (WebMethod.AccountInfo) result;
        if (info != null) {
            if (method.getUserContext() == 1) {
                theApp.updateFeatureSet(info.getProFeatures());
            }
            else {
                Log.d("SLWEB", String.format("Expiration date:%s", info.getExpirationDate().toString()));
                /* Account still valid today */
                if (RaceUtils.milliSecondsAtMidnight(info.getTimeOfDay().getTime())
                        <= RaceUtils.milliSecondsAtMidnight(info.getExpirationDate().getTime())) {
                    if (theApp.isPromo()) {
                        theApp.upgradeToPro(info.getExpirationDate().getTime(), false, info.getPromoRacers());
                        theApp.setPromo(false);
                    }
                    theApp.updateFeatureSet(info.getProFeatures());
                }
            }
        }
        if (method.getUserContext() == 1)
            mergeStartlist();
        theApp.releaseObject(method);
    }

    /**
     * On failure, a feature query still reopens mergeStartlist, which repeats the purchase prompt
     * if the feature is still missing.
     */
    @Override
    public void webMethodFailed(WebMethod method, String error, int code) {
        Log.d("SLWEB", String.format("webMethod %d failed", method.getOpCode()));
        if (method.getUserContext() == 1)
            mergeStartlist();
        theApp.releaseObject(method);
    }
        
    class RaceTimerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Racer deletions made through the timer refresh the list and count. An end-race event
            // closes this screen only when endRace was set by this screen's finish dialog.
            int eventType = intent.getIntExtra("eventtype", -1);

            if (eventType == RaceEvent.EVENT_TYPE_DELETE_RACER) {
                listAdapter.dataSetChanged();
                updateStatus();
            }
            else if (eventType == RaceEvent.EVENT_TYPE_END_RACE) {
                if (endRace) {
                    endRace = false;
                    returnToMainActivity();
                }
            }
        }
    }

    /**
     * Each header column is shown only when the race uses it; INVISIBLE keeps the column widths
     * aligned with the rows. For mixed relays the team name takes over one column, chosen by
     * showTeamColumn. Value 2 uses tv, which still holds the category view at that point.
     */
    public View getHeaderView(ViewGroup parent) {
        LayoutInflater inflater = getLayoutInflater();
        View view = (View) inflater.inflate(R.layout.startlist_header,parent,false);

        TextView tv = (TextView) view.findViewById(R.id.bib);
        tv.setVisibility((race.useBibs() ? View.VISIBLE : View.INVISIBLE));
        tv = (TextView) view.findViewById(R.id.name);
        tv.setVisibility((race.useNames() ? View.VISIBLE : View.INVISIBLE));
        tv = (TextView) view.findViewById(R.id.time);
        tv.setVisibility((race.isIntervalOrPursuit() ? View.VISIBLE : View.INVISIBLE));
        tv = (TextView) view.findViewById(R.id.distance);
        if (tv != null)
            tv.setVisibility((race.multiDistance() ? View.VISIBLE : View.INVISIBLE));
        tv = (TextView) view.findViewById(R.id.category);
        if (tv != null)
            tv.setVisibility((race.multiCategory() ? View.VISIBLE : View.INVISIBLE));

        int showTeam = StartList.showTeamColumn((TextView) view.findViewById(R.id.distance),(TextView) view.findViewById(R.id.category),race);
        if (showTeam != 0) {
            if (showTeam == 2) {
                if (tv != null) {
                    tv.setVisibility((View.VISIBLE));
                    tv.setText(getString(R.string.team_name));
                }
            }
            else if (showTeam == 1) {
                tv = (TextView) view.findViewById(R.id.distance);
                if (tv != null) {
                    tv.setVisibility((View.VISIBLE));
                    tv.setText(getString(R.string.team_name));
                }
            }
        }
        return view;
    }

    /* Returns 0 for no team column, 1 to show the team in the distance column, 2 in the category column */
    static public int showTeamColumn(View distance, View category,Race race) {
        if (distance != null || category != null) {
            if (race.mixedRelayRace()) {
                if ((distance != null && category != null)) {
                    if (race.multiDistance() && race.multiCategory())
                        return 1;
                    else
                        return (!race.multiDistance() ? 1 : 2);
                } else
                    return (distance != null ? 1 : 2);
            }
        }
        return 0;
    }

/**
 * Reads the same list the rest of the screen uses. Item ids are simply positions, so they shift
 * when the list is re-sorted.
 */
public class StartListAdapter extends ListViewAdapter {
	
	@Override
	public int getCount() {
		
        if (!useStartListSet)
        	return race.getRacers().size();
        else
        	return startListSet.size();
	}

	@Override
	public Object getItem(int position) {
		
        if (!useStartListSet)
        	return race.getRacers().get(position);
        else
        	return startListSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Recycled rows are reset to no background, hidden check mark and no red X before being
		// filled, so marks from another racer never carry over.
		if (convertView == null) {
			holder = new Holder();
			LayoutInflater inflater = getLayoutInflater();
	        convertView = inflater.inflate(R.layout.startlistrow, parent,false);
			holder.bibView = (TextView) convertView.findViewById(R.id.bib);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
      holder.distanceView = (TextView) convertView.findViewById(R.id.distance);
      holder.categoryView = (TextView) convertView.findViewById(R.id.category);
			holder.timeView = (TextView) convertView.findViewById(R.id.time);
			holder.checkMarkView = (ImageView) convertView.findViewById(R.id.checkmark);
			holder.redxView = (ImageView) convertView.findViewById(R.id.redx);
			convertView.setTag(holder);
		}
		else {
			holder = (Holder) convertView.getTag();	
			convertView.setBackgroundColor(getResources().getColor(R.color.clear_color));
			holder.checkMarkView.setVisibility(View.INVISIBLE);
			holder.redxView.setVisibility(View.GONE);
		}
		
		// The highlight is one-shot: it is cleared as soon as the row is drawn, so scrolling back
		// shows the row unhighlighted.
		if (position == highlightPosition) {
			convertView.setBackgroundColor(getResources().getColor(R.color.yellow));
			highlightPosition = -1;
		}
		Racer racer = (Racer)getItem(position);
		
		if (race.useBibs())
			holder.bibView.setText(racer.bibToString());
		else
			holder.bibView.setText("");
		holder.nameView.setText(racer.getName());

        // The team name replaces the distance or category text as showTeamColumn decides. The
        // default distance and unset values show empty text.
        int teamOrIndividual = showTeamColumn(holder.distanceView, holder.categoryView, race);

        String distName = "";
        String catName = "";

        if (race.multiDistance() && racer.getDistance() != null && !racer.getDistance().isDefault())
            distName = racer.getDistance().getName();
        if (race.multiCategory() && racer.getCategory() != null)
            catName = racer.getCategory().getName();

        if (teamOrIndividual == 0) {
            if (holder.distanceView != null)
                holder.distanceView.setText(distName);
            if (holder.categoryView != null)
                holder.categoryView.setText(catName);
        }
        else if (teamOrIndividual == 2) {
            holder.categoryView.setText(racer.getTeam() != null ? racer.getTeam().getName() : "");
            if (holder.distanceView != null)
                holder.distanceView.setText(distName);
        }
        else if (teamOrIndividual == 1) {
            holder.distanceView.setText(racer.getTeam() != null ? racer.getTeam().getName() : "");

            if (holder.categoryView != null)
                holder.categoryView.setText(catName);
        }

    	// Racers still racing show their interval in interval or pursuit races, or "-" when the
    	// interval is negative. DNS racers show their state text instead.
    	if (!racer.DNS()) {
				if (race.isIntervalOrPursuit()) {
					if (racer.getInterval() >= 0)
						holder.timeView.setText(RaceUtils.formatTimeMedium(racer.getIntervalSeconds()));
					else
						holder.timeView.setText("-");
				}
				else
					holder.timeView.setText("");
    		}
    		else {
				holder.timeView.setText(racer.formatState());
    		}

    	/* Racers marked for deletion show a red X, configured racers a check mark */
        if (deleteList.contains(racer)) {
        	holder.checkMarkView.setVisibility(View.GONE);
        	holder.redxView.setVisibility(View.VISIBLE);
        }
        else {
        	if (!racer.DNS() && racer.isConfigured(false, false) == 0) {
        		if (racer instanceof RelayTeam) {
        			if (((RelayTeam) racer).hasAllMembers())
        				holder.checkMarkView.setVisibility(View.VISIBLE);
        		}
        		else
        			holder.checkMarkView.setVisibility(View.VISIBLE);
        	}
        }
   
		return convertView;
	}

	/**
	 * Caches the row's views in the row tag so recycled rows skip findViewById. The distance and
	 * category views may be absent in some layouts, which is why they are null-checked.
	 */
	private class Holder {
		public TextView bibView;
		public TextView nameView;
		public TextView distanceView;
        public TextView categoryView;
		public TextView timeView;
		public ImageView checkMarkView;
		public ImageView redxView;
	}
}

}
