/*
 * Shows and edits one racer or relay team of a race on top of the shared racer configuration
 * screen. onCreate reads the caller's extras by list type, wires the Done and Cancel toolbar
 * buttons, and shows or hides the result, lap, member, predicted-time and check-in sections from
 * listType and race settings. Done runs saveChanges, then validation when needed, then either
 * returns an ACTION_PICK result (when adding a racer or editing a tap) or stops the activity.
 * TimeEditor contexts 2 and 3 are handled here and other contexts go to the superclass. A race
 * timer broadcast receiver, registered in onStart and removed in onStop, refreshes the view when
 * this racer is updated or shows reported errors.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements both listener interfaces so that time editor entries (onEditorEnter) and number
 * picker button clicks come back to this activity, which then clears its inClick guard.
 */
public class RacerInfo extends RacerConfig implements TimeEditor.TimeEditorListener, NumberPickerDialog.NumberPickerDialogListener {
    /* Requests */
    private final static int DELETE_TIME = 0;
    /**
     * Stored in deleteAction by confirmDelete and read by the shared alertOnClickListener to
     * decide whether Yes deletes the racer or cancels its time.
     */
    private final static int DELETE_RACER = 1;
    /**
     * Passed to validateRacer and showAddRacerError: a Done source offers the option to discard
     * the new racer, while an add-racer source only offers OK.
     */
    private final static int VALIDATE_SOURCE_DONE = 0;
    private final static int VALIDATE_SOURCE_ADD_RACER = 1;
    /**
     * Request code given to showConfirmDialog when a promo account already has the maximum number
     * of racers.
     */
    public static final int CONFIRM_PROMO_RACER_LIMIT = 2000;

	
    /**
     * One listener is used by both buttons of the delete confirmation: only the positive button
     * acts, and only then does the screen close.
     */
    private DialogInterface.OnClickListener alertOnClickListener;
    /**
     * Place passed in by the caller; moveToNext sets it to -1 so that placeValue falls back to the
     * newly shown racer's own place.
     */
    private int racerPlace;
    /**
     * False while a new racer is being added, so placeValue shows "-"; it is set to true once the
     * screen is being closed by Done, Cancel or a delete.
     */
    private boolean placeIsValid;
    /**
     * unknownRacerName records whether the racer opened with an unknown name, so that
     * cancelChanges can put the unknown-racer label back.
     */
    private boolean flicButton, unknownRacerName;
    /**
     * tapTime is the edited tap time returned to the caller; newStartTime stays -1 until the user
     * confirms a start tap change, and bibTime is shown in the editor when tapTime is 0.
     */
    private long tapTime, newStartTime, bibTime;
    /**
     * Filled only for list type 3; a lapNumber of 0 is what lets onEditorEnter ask about changing
     * the start tap.
     */
    private int lapNumber, tapSequence;
    private int deleteAction;
    private boolean popList;    // popList key in saved instance bundle
    /**
     * Only set for list type 2; forwarded to LapRanks and used for the category and gender in the
     * share/print output.
     */
    private long categoryId;
    /**
     * Team members section, shown or hidden again each time the shown racer or its team changes.
     */
    private ViewGroup mgrp;
    private Racer.Gender genderId;

    private View hline;
    private TextView place, laptimes, members;
    private TextView time;
    private ComboBox predictedtime;
    private ImageViewEx edit;
    private WsSwitch checkedin;
    private PageHeader pageHeader;
    private RaceTimerBroadcastReceiver broadcastReceiver = null;
    private FlicClickBroadcastReceiver flicBroadcastReceiver = null;

    // NFC
    private NFCReader nfcReader;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Nothing can be shown without a race, or without a racer when not adding one, so the
		// screen closes before its layout is inflated.
		if (race == null || !(addRacer || racer != null)) {
			Log.d("RacerInfo:onCreate", "super onCreate failed!");
			finishSelf();
			return;
		}
		setContentView(R.layout.racerinfo);
		
        Intent resultIntent = getIntent();
        racerPlace = resultIntent.getIntExtra("Place", 0);
        validate = resultIntent.getBooleanExtra("Validate", false);
        flicButton = resultIntent.getBooleanExtra("FlicButton", false);
        // Taken before any editing so that a later cancel can tell whether the name was the
        // unknown-racer label.
        unknownRacerName = (racer != null && racer.hasUnknownName());
        placeIsValid = !addRacer;
        genderId = Racer.Gender.None;
        // -1 means no start time change is pending; Done only adds UpdateAllStartTaps when this
        // becomes zero or more.
        newStartTime = -1;

        // List type 3 receives tap data, with lap and sequence defaulting to 1; list type 2
        // receives the category and gender filter of the result list.
        if (listType == 3) {
            tapTime = resultIntent.getLongExtra("TapTime", 0);
            bibTime = resultIntent.getLongExtra("BibTime", 0);
            lapNumber = resultIntent.getIntExtra("TapLapNumber", 1);
            tapSequence = resultIntent.getIntExtra("TapSequence", 1);
        } else if (listType == 2) {
            categoryId = resultIntent.getLongExtra("CID", 0);
            genderId = Racer.Gender.fromInteger(resultIntent.getIntExtra("Gender",Racer.Gender.None.toInteger()));
        }
        
        // Restored so that onStart still pops the list pushed for RelayTeamSetup when the activity
        // is recreated while that screen is open.
        if (savedInstanceState != null) {
            popList = savedInstanceState.getBoolean("PopList", false);
        }
        
        // Yes deletes the racer with sync or cancels its last time, depending on deleteAction,
        // then closes the screen; any other button only dismisses the dialog.
        alertOnClickListener = (dialog, whichButton) -> {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                if (deleteAction == DELETE_RACER) {
                    deleteRacer(racer, true);
                } else {
                    deleteTime(racer);
                }
                dialog.dismiss();
                placeIsValid = true;
                finish();
            } else {
                dialog.dismiss();
            }
        };

        // NFC
        if (race.isRaceActive() && race.isLocal() && race.chipTiming() && race.getChipTimingSystem() == RFIDReader.ReaderType.NFC) {
            // The reader is kept only when initNfc succeeds; a null reader turns off foreground
            // dispatch in onResume and onPause and NFC handling in onNewIntent.
            nfcReader = new NFCReader(this, race);
            if (!nfcReader.initNfc(theApp.getRaceTimer()))
                nfcReader = null;
        }

        // Toolbar
        Resources resources = getResources();
        navBar.createLeftCancelButton();
        navBar.createRightDoneButton();
        if (race.relayRace()) {
            navBar.setTitle(resources.getString(R.string.team_info));
        } else {
            navBar.setTitle(resources.getString(R.string.racer_info));
        }

        // saveChanges goes first: while the keyboard is up it only commits the field and returns
        // false, so the first Done tap just closes the keyboard. The handler returns false on
        // every path.
        setRightButtonOnClickListener(view -> {
            if (!saveChanges())
                return false;

            // Validation only applies to editable screens in a started race, and only when adding
            // a racer or when the caller asked for validation.
            if (!viewOnly && race.isRaceStarted() && (addRacer || validate) && !validateRacer(VALIDATE_SOURCE_DONE)) {
                return false;
            }

            // Adding and tap editing return a result: RID is 0 when saveChanges removed an empty
            // new racer, and chip id and tap time go back for the caller to apply.
            if (addRacer || listType == 3) {
                // A new racer is synced to the race timer only once the race has started.
                if (addRacer && racer != null) {
                    if (race.isStarted() && raceTimer != null) {
                        raceTimer.synchAddRacer(racer, listType == 2);
                    }
                }
                Intent rintent = new Intent(Intent.ACTION_PICK);
                rintent.putExtra("RID", (racer != null) ? racerId : 0L);
                rintent.putExtra("Tag", tag);
                rintent.putExtra("TapTime", tapTime);
                rintent.putExtra("ChipId", chipId);
                if (newStartTime >= 0)
                    rintent.putExtra("UpdateAllStartTaps", true);
                setResult(Activity.RESULT_OK, rintent);
                finish();
            } else {
                // An unknown racer becomes a regular racer only once fully configured
                if (racer != null && racer.isUnknownRacer()) {
                    // An unknown racer stays unknown while isConfigured(2) is nonzero or a relay
                    // team lacks members; in that case the error dialog offers to discard the
                    // racer.
                    if (racer.isConfigured(2) != 0 || (race.relayRace() && !((RelayTeam) racer).hasAllMembers())){
                        showAddRacerError(VALIDATE_SOURCE_DONE);
                        return false;
                    } else {
                        racer.setUnknownRacer(false);
                        racer.save(false);
                    }
                }

                stopActivity(false);
            }
            // Marks the place as valid for any remaining redraw, even on paths where the screen
            // stays open.
            placeIsValid = true;
            return false;
        });

        // Cancel reverts first; with the keyboard up, only the keyboard closes and the controls
        // reload, unless cancelChanges removed the new racer, in which case the screen finishes
        // after 100 ms so the keyboard can hide first.
        setLeftButtonOnClickListener(view -> {
            cancelChanges();
            if (keyboardVisible && focusedCombo != null) {
                onEditorActionDone = true;
                hideSoftKeyboard(view);
                if (racer != null) {
                    updateControls();
                } else {
                    // stop activity after slight delay to hide keyboard
                    new Handler().postDelayed(() -> {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }, 100L);
                }
            } else {
                finishSelf();
            }
            placeIsValid = true;
            return false;
        });

        // Called after the nav bar buttons are set up and after categoryId and genderId are read,
        // since the print button uses them.
        initToolbar();

        // Timer Edit
        timeEditor = findViewById(R.id.timeeditor);
        // Entries in the embedded editor come back through onEditorEnter with the context number
        // set by showTimeEditor.
        timeEditor.setListener(this);

        // Page header
        pageHeader =  findViewById(R.id.pageheader);

        // Hide pageHeader when adding a racer or for list type 4
        if (listType == 4 || addRacer) {
            // Otherwise the arrows hide at the list ends: at position 0 of 5 the left arrow hides,
            // and at position 4 the right arrow hides.
            pageHeader.setVisibility(View.GONE);
        } else {
            pageHeader.hideSubTitle(true);
            pageHeader.hideLeftArrow(position == 0);
            pageHeader.hideRightArrow(position == racerList.size() - 1);
        }

        // Apply relay specific visibility
        if (race.relayRace()) {
            // hide team and age
            team.setVisibility(View.GONE);
       	 	// For relays, team and age are hidden, and gender only shows when the race records
       	 	// gender.
       	 	age.setVisibility(View.GONE);
            gender.setVisibility(race.racerGender() ? View.VISIBLE : View.GONE);
        }

        // Viewer controls
        place = findViewById(R.id.place);
        time = findViewById(R.id.time);
        edit = findViewById(R.id.edit);
        laptimes = findViewById(R.id.laptimes);
        members = findViewById(R.id.members);
        predictedtime = findViewById(R.id.predictedtime);
        // The listener makes a tap on the combo button reach cbOnButtonClicked, which opens the
        // predicted-time editor.
        predictedtime.setReadOnly(viewOnly);
        predictedtime.setListener(this);
        predictedtime.setCustomInput(true);
        hline = findViewById(R.id.hline);
        checkedin = findViewById(R.id.checkin);
        // Checking in clears DNS/DNF/DSQ and, in an active race, queues a cancel-tap event;
        // unchecking only saves. The racer is saved in both cases.
        checkedin.setOnCheckedChangeListener((wsSwitch, checkedIn) -> {
            if (racer != null) {
                racer.setCheckedIn(checkedIn);

                if (racer.checkedIn()) {
                    racer.clearDnsDnfDsq();
                    if (race.isRaceActive() && raceTimer != null) {
                        RaceEvent raceEvent = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_TAP);
                        raceEvent.setRacer(racer);
                        raceTimer.addEvent(raceEvent);
                    }
                }
                racer.save(false);
            }
        });

        // Check-in only appears on list type 1 of races that require it; updateControls and
        // clearControls test the same condition before touching the switch.
        if (!race.checkInRequired() || listType != 1)
            checkedin.setVisibility(View.GONE);

        // Creates the new racer before the list-type switch below, which reads the racer's
        // distance.
        if (addRacer && racer == null) {
            createRacer();
        }

        ViewGroup resultlayout = findViewById(R.id.resultlayout);
        ViewGroup mresult = findViewById(R.id.lapresultlayout);
        mgrp = findViewById(R.id.memberslayout);

        // List type 2 hides the lap section for races without multiple laps, for single-lap racers
        // of races that are not time limited, and for existing racers of remote races that have
        // not passed lap 1.
        switch (listType) {
            case 2:
                if (!race.multiLap() || 
                    (racer != null && (racer.getDistance().getLapCount() == 1 && !race.timeLimited())) ||
                    (!addRacer && (racer != null && racer.getCurrentLap() <= 1 && !race.isLocal())))
                {
                    mresult.setVisibility(View.GONE);
                }

                // Members show for relays, and for mixed relays only when this racer belongs to a
                // team.
                if (race.relayRace() || (race.mixedRelayRace() && racer != null && racer.getTeam() != null)) {
                    mgrp.setVisibility(View.VISIBLE);
                }
                break;
                
            case 3:
                mgrp.setVisibility(race.relayRace() ? View.VISIBLE : View.GONE);
                mresult.setVisibility(View.GONE);
                break;
                
            default:
                // The result block stays only for list type 4 races without a start list; every
                // other list type here hides it.
                if (listType != 4 || race.useStartList()) {
                    resultlayout.setVisibility(View.GONE);
                    hline.setVisibility(View.GONE);
                }
                if (listType == 4 && race.relayRace()) {
                    mgrp.setVisibility(View.VISIBLE);
                } else {
                    mgrp.setVisibility(View.GONE);
                }
                mresult.setVisibility(View.GONE);
                break;
        }

        // The predicted time field is only used when results are ordered by predicted time.
        if (race.getResultsOrder() != Race.ResultsOrder.PredictedTime) {
            predictedtime.setVisibility(View.GONE);
        }
        
        // The time is editable for single lap results, taps and list type 4 without a start list
		boolean singleLap;
		// With a racer, a single lap means a one-lap distance in a race that is not time limited;
		// without one, the race-wide multiLap setting decides.
		if (racer != null) {
			singleLap = (!race.timeLimited() && racer.getDistance().getLapCount() == 1);
		} else {
			singleLap = !race.multiLap();
		}
        // The time is editable for single-lap results, taps, and list type 4 without a start list,
        // unless the screen is view-only and editTime is off.
        if ((listType == 2 && singleLap) || listType == 3 || 
        		(listType == 4 && (!race.useStartList()))) {
			if (!viewOnly || editTime) {
	            // Highlight the time on narrow screens
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Screen width is converted with RaceUtils.px2dp; a width under 480 gets the
				// yellow background.
				if ((int)RaceUtils.px2dp(this, metrics.widthPixels) < 480) {
					time.setBackgroundColor(resources.getColor(R.color.bright_yellow));
				}
				// The time text and the edit icon open the editor the same way, and neither acts
				// while the editor is already shown.
				time.setOnClickListener(view -> {
                    if (timeEditor.getVisibility() == View.GONE) {
                        startTimeEditor(view);
                    }
                });
				  
				edit.setOnClickListener(view -> {
                    if (timeEditor.getVisibility() == View.GONE) {
                        startTimeEditor(view);
                    }
                });
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not
				// shift.
				edit.setVisibility(View.INVISIBLE);
			}
        } else {
			edit.setVisibility(View.INVISIBLE);
        }

        if (viewOnly) {
        	laptimes.setText(R.string.view_lap_times);
        }
        // When adding, the racer is synced and validate is set before lap ranks open; addRacer is
        // cleared except for list type 2 in a completed race, so on return the racer is handled as
        // existing.
        laptimes.setOnClickListener(view -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("AddRacer", addRacer);
            if (addRacer) {
                raceTimer.synchAddRacer(racer, listType == 2);
                validate = true;
                if (!(listType == 2 && race.completed()))
                    addRacer = false;
            }
            // Shows the last finished lap but never below 1: current lap 3 gives lap 2, and
            // current lap 1 gives lap 1.
            int lap = Math.max(racer.getCurrentLap()-1, 1);
            params.put("DID", racer.getDistanceId());
            long cid = 0;
            if (race.multiCategory()) {
                cid = categoryId;
            }
            params.put("CID", cid);
            params.put("Gender", genderId.toInteger());
            params.put("Lap", lap);
            params.put("RID", racerId);
            params.put("RacerInfo", true);
            params.put("ViewOnly", viewOnly);
            params.put("RacerPlace", place.getText().toString());
            params.put("leaderlap", leaderLap);
           startNonResumableActivity(LapRanks.class, params, true); 
        });
   
        if (viewOnly) {
        	members.setText(R.string.view_team_members);
        }
        // Pushes a list holding only this racer for RelayTeamSetup and sets popList, so onStart
        // restores the previous list on return.
        members.setOnClickListener(view -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("RacerId", racer.getId());
            params.put("Position", 0);
            params.put("ListType", listType);
            params.put("ViewOnly", viewOnly);
            params.put("MembersOnly", true);

            // Push a list holding only this racer so team setup opens this team
            ArrayList<Racer> tmpList = new ArrayList<>();
            tmpList.add(racer);
            popList = true;
            theApp.pushCurrentList(tmpList);

            startNonResumableActivity(RelayTeamSetup.class, params, true);
        });

        pageHeader.setLeftArrowOnClickListener(view -> moveToNext(-1));
        pageHeader.setRightArrowOnClickListener(view -> moveToNext(1));
    }

    @Override
	public void onStart() {
        // Registered once per start; from Android 13 a receiver flag is required, and the timer
        // broadcast is not exported.
        super.onStart();

        // register broadcast receiver
        if (broadcastReceiver == null) {
            broadcastReceiver = new RaceTimerBroadcastReceiver();

            IntentFilter filter = new IntentFilter(RaceTimer.class.getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(broadcastReceiver, filter);
        }

        // Only registered when opened from a Flic click in an active race using the first Flic
        // button type; it is exported because the click comes from another app.
        if (flicButton && race.isRaceActive() && race.useFlicButton() && !race.isFlic2Button()) {
            flicBroadcastReceiver = new FlicClickBroadcastReceiver(race);

            // register broadcast receiver for flic click
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"), Context.RECEIVER_EXPORTED);
            else
                registerReceiver(flicBroadcastReceiver, new IntentFilter("io.flic.FLICLIB_EVENT"));
        }

		// User is returning from RelayTeamSetup, restore current list
		if (popList) {
			// Pops before updateControls so that the refresh reads the restored list.
			theApp.popCurrentList();
			popList = false;
		}
		updateControls();
		
		// Focus goes to the name and the keyboard opens when adding, or for an unnamed racer on
		// list type 1 before the race starts in a race that uses names.
		if (addRacer || (!viewOnly && listType == 1 && 
				racer.getName().isEmpty() && race.useNames() && (!race.isStarted()))) {
            name.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
	}

    @Override
    public void onStop() {
        super.onStop();

        if (broadcastReceiver != null) {
            // The field is reset to null so that onStart and onResultSelected register a fresh
            // receiver.
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (flicBroadcastReceiver != null) {
            unregisterReceiver(flicBroadcastReceiver);
            flicBroadcastReceiver = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so that a recreated activity still knows it must pop the list pushed for team
        // setup.
        savedInstanceState.putBoolean("PopList", popList);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Enable NFC tap detection
        if (nfcReader != null)
            nfcReader.enableForegroundDispatch();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcReader != null)
            nfcReader.disableForegroundDispatch();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // New NFC tag was scanned
        if (nfcReader != null)
            nfcReader.onNewIntent(intent);
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent keyEvent) {
        // Ctrl+Shift+Left/Right pages only while the header is visible; the key is consumed even
        // when the arrow at a list end is hidden.
        if (pageHeader.getVisibility() == View.VISIBLE && keyEvent.isCtrlPressed() && keyEvent.isShiftPressed() && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && pageHeader.isRightArrowVisible()) {
                moveToNext(1);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pageHeader.isLeftArrowVisible()) {
                moveToNext(-1);
            }
            return true; /* override the default control */
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public int moveToNext(int dir) {
        // Paging is blocked while the time editor is open and returns -1.
        if (timeEditor.getVisibility() == View.VISIBLE) {
            return -1;
        }

        // A focused name field loses focus before saving and regains it after paging, so its focus
        // handler commits the old name and loads the new one.
        boolean nameFocused = (focusedCombo == name);

        if (nameFocused)
            cbOnFocusChanged(false, name, name.getEditBox());

        saveChanges();

        // Clears the caller's place, so the next racer's place comes from the racer itself or its
        // list position.
        racerPlace = -1;
        super.moveToNext(dir);
        if (position >= 0) {
            pageHeader.hideRightArrow(position >= (racerList.size() - 1));
            pageHeader.hideLeftArrow(position <= 0);
        }

        // Update members if new racer is a team
        if (race.relayRace() || isMixedTeam()) {
            mgrp.setVisibility(View.VISIBLE);
        } else {
            mgrp.setVisibility(View.GONE);
        }

        if (nameFocused)
            cbOnFocusChanged(true, name, name.getEditBox());

        return position;
    }

	// updates fields based on the contents of racer Object
	@Override
    protected void updateControls() {
		super.updateControls();

        if (racer != null) {
            pageHeader.hideRightArrow(position >= (racerList.size() - 1));
            pageHeader.hideLeftArrow(position <= 0);

            // Main title
            Resources resources = getResources();
            String statusText = racer.getName();
            // Racers of a mixed team are titled with the team name instead of their own name.
            if (isMixedTeam())
                statusText = racer.getTeam().getName();

             // Use the bib number for the name when racer name is not used
            if (!race.useNames() && TextUtils.isEmpty(statusText) && racer.hasBib()) {
                statusText = racer.bibToString();
            }

            setStatusText(String.format(Locale.getDefault(), resources.getString(R.string.racer_details_format), statusText));

            // Result details section
            if (listType != 4) {
                // Position is zero-based: position 2 of 10 racers shows as 3 of 10.
                pageHeader.setTitle(String.format(resources.getString(R.string.racer_n_of_n),
                        position + 1, racerList.size()));
            }

            if (listType == 2 ||
                    listType == 3 ||
                    (listType == 4 && !race.useStartList())) {
                // forceRank is false when adding or on list type 3, so placeValue gives "-" there.
                updateResultView(!(addRacer || listType == 3));
            }

            if (race.getResultsOrder() == Race.ResultsOrder.PredictedTime && racer.getPredictedTime() > 0) {
                predictedtime.setText(Racer.formatTime(racer.getPredictedTime()));
            } else {
                predictedtime.setText("");
            }

            if (race.checkInRequired() && listType == 1) {
                checkedin.set(racer.checkedIn());
            }
        } else {
            clearControls();
        }
    }
	
	@Override
	protected void clearControls() {
        // The local time and place fields are cleared before the superclass clears the shared
        // fields.
        place.setText("");
        time.setText("");

        if (race.checkInRequired() && listType == 1) {
            checkedin.set(false);
        }
		super.clearControls();

		Resources resources = getResources();
		// The header title and arrows only apply to list types other than 3 and 4.
		if (listType != 4 && listType != 3) {
            pageHeader.setTitle(String.format(resources.getString(R.string.racer_n_of_n),
                    position + 1, racerList.size()));
            pageHeader.hideLeftArrow(position == 0);
            pageHeader.hideRightArrow(position == racerList.size() - 1);
		}

		setStatusText(resources.getString(R.string.enter_racer_data));
	}

    /**
     * Callers that add a racer or edit a tap wait for a result, so they get RESULT_CANCELED; other
     * callers get a plain stopActivity.
     */
    private void finishSelf() {
        if (addRacer || listType == 3) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            stopActivity(false);
        }
    }

    private void initToolbar() {
        String label;

        addToolbarHelp();
        // Share/print is offered only on pro accounts, on list type 2 in a start-list race.
        if (theApp.isPro() && listType == 2 && race.useStartList()) {
            addToolbarButton("shareprint", getString(R.string.share_print), view -> {
                String categoryName = null, gender = null;
                // The category name is left null when no category was passed or none is found, and
                // the gender is left null when it is None.
                if (categoryId != 0) {
                    Category category = race.getCategory(categoryId);
                    if (category != null)
                        categoryName = category.displayName();
                }
                if (genderId != Racer.Gender.None)
                    gender = genderId.toString();

                HtmlBuilder html = new HtmlBuilder();
                String htmlString = html.racerResultToHtml(race, racer, categoryName, gender, place.getText().toString(), time.getText().toString());
                HtmlPrint htmlPrint = new HtmlPrint(this);
                htmlPrint.doWebViewPrint(htmlString);
            });
        }

        // View-only screens get no delete or add buttons.
        if (viewOnly) {
            return;
        }

        // Local & Start list mode racer options
        if (listType == 4 || (!race.isLocal() && !race.isStartList())) {
            if (!race.useStartList()) {
                label = getString(R.string.delete_racer_tb);
                addToolbarButton("deleteracer", label, view -> {
                    if (racer != null)
                        confirmDelete(DELETE_RACER);
                });
            }
        } else {
            // Cancelling a time needs a result list of a start-list race that is not completed and
            // not in at-finish timing mode.
            if (listType == 2 && !race.completed() && race.useStartList() && !race.isAtFinishTimingMode()) {
                label = getString(R.string.cancel_time_tb);
                addToolbarButton("deletetime", label, view -> {
                    if (racer != null) {
                        confirmDelete(DELETE_TIME);
                    }
                });
            }

           // Mixed team members and search results get no delete button; relays get the
           // delete-team label and icon.
           if (!isMixedTeam() && !search) {
                label = getString(R.string.delete_racer_tb);
                String iconSuffix = "deleteracer";
                if (race.relayRace()) {
                    label = getString(R.string.delete_team_tb);
                    iconSuffix = "deleteteam";
                }
                addToolbarButton(iconSuffix, label, view -> {
                    if (racer != null)
                        confirmDelete(DELETE_RACER);
                });
            }

            if (listType == 1 && !search) {
                label = getString(R.string.add_new_racer);
                addToolbarButton("addracer", label, view -> {
                    // validate the current racer first when the race is active
                    if (race.isRaceActive() && !validateRacer(VALIDATE_SOURCE_ADD_RACER)) {
                        return;
                    }

                    if (!saveChanges())
                        return;

                    // Sync the current new racer before creating another one
                    if (addRacer && racer != null) {
                        if (race.isStarted() && raceTimer != null) {
                            raceTimer.synchAddRacer(racer, listType == 2);
                        }
                    }

                    if (theApp.isPromo() && race.getRacers().size() >= theApp.getPromoRacerLimit()) {
                        showConfirmDialog(String.format(getString(R.string.promo_startlist_limit),
                                theApp.getPromoRacerLimit()), CONFIRM_PROMO_RACER_LIMIT, false, false);
                    } else {
                        addRacer = true;
                        createRacer();
                        clearControls();

                        navBar.showCancelLabel();
                    }
                });
            }
        }
    }

    private void confirmDelete(int action) {
        // Stores the action for the shared listener, which runs after the dialog closes.
        deleteAction = action;

        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String formatString;

        if (action == DELETE_TIME) {
            // The tap-oriented message is only used for a finished racer in a running time-limited
            // race whose distance is not completed; every other case uses the time message.
            if (race.completed() || !race.timeLimited() || !racer.isFinished() || racer.getDistance().isCompleted()) {
                formatString = resources.getString(R.string.delete_time);
            } else {
                formatString = resources.getString(R.string.delete_tap);
            }
        } else {
            formatString = resources.getString(!race.relayRace() ? R.string.delete_racer : R.string.delete_team);
        }
        builder.setMessage(String.format(Locale.getDefault(),
                formatString, racer.getName()));
        builder.setPositiveButton(resources.getString(R.string.Yes), alertOnClickListener);
        builder.setNegativeButton(resources.getString(R.string.cancel), alertOnClickListener);
        AlertDialog logoutAlert = builder.create();
        logoutAlert.show();
    }

    // Set the time shown to completion time
    //  Set the result rank to the finishing position if result list
    private void updateResultView(boolean forceRank) {
        // List type 3 shows the tap time when a tap sequence exists, or when the racer has not
        // failed and the tap is missing or not temporary; otherwise it shows 0, which takes the
        // no-time branch below.
        long raceTime = racer.getOrderTime(false);
        if (listType == 3) {
            if ((tapSequence > 0 || (!racer.failed() && (tap == null || !tap.isTemporary())))) {
                raceTime = tapTime;
            } else {
                raceTime = 0;
            }
        }

        // No time is shown when the racer failed (outside list type 3 and unless a completed racer
        // in a lap-order race), or when there is no positive time.
        if ((racer.failed() && (!race.lapOrder() || !racer.completed()) && listType != 3) || raceTime <= 0) {
            if (race.timeLimited() && racer.DNF() && racer.getCurrentLap() > 1) {
                // Time limited DNF after more than one lap
                if (!racer.getDistance().isCompleted() && racer.getDistance().getLastLap() <= 0) {
                    time.setText("-");
                } else {
                    int showBehind;
                    int lapCount = racer.getDistance().getEffectiveLapCount();
                    // Laps behind come from leaderLap when known, else from the racer: leader lap
                    // 8 and current lap 6 give "2 laps behind".
                    if (leaderLap > 0)
                        showBehind = leaderLap - racer.getCurrentLap();
                    else
                        showBehind = racer.lapsBehind();

                    if (showBehind > 0 && lapCount != Race.TIMELIMITED_LAPS) {
                        // Timed behind say "<#> laps behind"
                        time.setText(getResources().getQuantityString(R.plurals.laps_behind, showBehind, showBehind));
                    } else if (showBehind == 0) {
                        // Same lap as the leader shows the time
                        int lap = racer.getCurrentLap() - 1;
                        // On the leader's lap, the racer's timed laps are summed up to current lap
                        // - 1, so current lap 5 sums laps up to 4.
                        long raceTimeS = racer.sumOfTimedLaps(lap);
                        time.setText(Racer.formatTime(raceTimeS, race.getAccuracy()));
                    } else {
                        time.setText(racer.formatState());
                    }
                }
                place.setText(placeValue(position, forceRank));
            } else if (!race.timeLimited() && racer.DNF() && racer.getLapsBehind() > 0) {
                // DNF with laps behind
                time.setText(getResources().getQuantityString(R.plurals.laps_behind, racer.getLapsBehind(), racer.getLapsBehind()));
                place.setText("-");
            } else {
                time.setText(racer.formatState());
                place.setText("-");
            }
        } else {
            place.setText(placeValue(position, forceRank));
            time.setText(Racer.formatTime(raceTime, race.getAccuracy()));
        }
    }

    /**
     * Returns "-" unless ranks are shown, forced and valid. Otherwise the caller's place comes
     * first, then the racer's place, then position + 1: with no passed place, racer place 0 and
     * position 4, the result is "5".
     */
    private String placeValue(int pos, boolean forceRank) {
        String str = "-";
        if (!showTimeOnly && forceRank && placeIsValid) {
             // Passed in place first, then the racer's place, then the list position
            if (racerPlace <= 0) {
                 if (racer.getPlace() > 0) {
                    str = String.format("%d", racer.getPlace());
                 } else {
                    str = String.format("%d", pos + 1);
                 }
            } else {
                str = String.format("%d", racerPlace);
             }
         }
         return str;
    }
	
	/**
	 * Hides the keyboard and waits 250 ms before opening the editor. Context 0 (result time) is
	 * used for list type 2 and for list type 4 without a start list; all other cases use context 3
	 * (tap time).
	 */
	private void startTimeEditor(final View view) {
		if (keyboardVisible) {
			InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}						    		
			// delay so view can settle
			new Handler().postDelayed(() -> showTimeEditor((listType == 2 || (listType == 4 && 
                    !race.useStartList())) ? 0 : 3), 250);
		} else {
			showTimeEditor((listType == 2 || (listType == 4 && 
                    !race.useStartList())) ? 0 : 3);
		}
	}

	// Handles the common logic for dialog and editor time editing
	//  3 types of time actions:
	//		Predicted finish
	//		Result time
	//		Tap time
	@Override
	protected void showTimeEditor(int contextType) {
		// Context 2 edits the predicted time at accuracy 10 with no status button. Context 3 edits
		// the tap time, starting from tapTime, from bibTime when tapTime is 0, or from 0 for a
		// temporary tap.
		if (contextType == 2 || contextType == 3) {
            Resources resources = getResources();
            if (contextType == 2) {
    			timeEditor.setAccuracy(10);
                timeEditor.setTime(racer.getPredictedTime());
                timeEditor.setStatusButtonVisibility(View.GONE);
                timeEditor.setContextObj(2);
                setStatusText(String.format(Locale.getDefault(), 
                        resources.getString(R.string.edit_predicted_for), racer.getName()));
            } else {
                timeEditor.setAccuracy(race.getAccuracy());
                if (tap == null || !tap.isTemporary()) {
                    timeEditor.setTime((tapTime > 0) ? tapTime : bibTime);
                } else {
                    timeEditor.setTime(0);
                }
                // Split-time races get a status button reading DNS/DNF/DSQ, or reading Undo with
                // the current state once the racer has failed.
                if (race.isSplitTime()) {
                    if (!racer.failed()) {
                        timeEditor.setStatusButtonText(resources.getString(R.string.dnsdnfdsq));
                        timeEditor.setStatusButtonTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.te_control_small_text_size));
                    } else {
                        timeEditor.setStatusButtonText(resources.getString(R.string.Undo) + " " + racer.formatState());
                        timeEditor.setStatusButtonTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.te_control_medium_text_size));
                    }
                } else {
                    timeEditor.setStatusButtonVisibility(View.GONE);
                }
                timeEditor.setContextObj(3);
                setStatusText(resources.getString(R.string.edit_taptime));
            }
            timeEditor.setCloseMeansClose(true);
            timeEditor.setVisibility(View.VISIBLE);

        } else {
            // pass on up chain
            timeEditor.setCloseMeansClose(contextType == 1);
            super.showTimeEditor(contextType);
        }
	}
	
	@Override
	public void onEditorEnter(TimeEditor timeEditor) 
	{
        long time = timeEditor.getTime();
		// The Integer context object was set by showTimeEditor, which picked the branch below.
		int contextType = (Integer)timeEditor.getContextObj();
		if (contextType == 2 || contextType == 3) {
			if (contextType == 2) {
				updateRacerPredictedTime(predictedtime.getEditBox(), time);
                updateControls();
			} else {
                // Changing a lap-0 tap in a split-time race that records a mass or manual wave
                // start needs confirmation, because it moves the start.
                if (tapTime != time && lapNumber == 0 && race.isSplitTime() &&
                        (race.isMassStart() || race.isManualWaveStart()) && race.recordRaceStart()) {
                    confirmStartTimeUpdate(time);
				} else {
				    if (raceTimer != null) {
                        // Other tap changes apply only if the race timer accepts them; with no
                        // race timer, tapTime is left unchanged.
                        if (raceTimer.canUpdateTapTime(racer, lapNumber, tapTime, time)) {
                            tapTime = time;
                        } else {
                            showAlert(getString(race.multiLap() ? R.string.error_invalid_lap_time : R.string.error_invalid_time), true);
                        }
                    }
                    updateControls();
                }
			}
			
			// The editor closes on both paths, including while the start-change confirmation is
			// still open.
			timeEditor.setVisibility(View.GONE);
		} else {
			super.onEditorEnter(timeEditor);
		}
	}

    private void confirmStartTimeUpdate(long newStartTime) {
        // Kept even if the dialog is cancelled later; the cancel button sets it back to -1, and
        // Done reads it to add UpdateAllStartTaps.
        this.newStartTime = newStartTime;

        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String formatString;

        formatString = resources.getString(race.isMassStart() ? R.string.change_start_tap : R.string.change_wave_start_tap);
        builder.setMessage(formatString);
        builder.setPositiveButton(resources.getString(R.string.Yes), (dialog, whichButton) -> {
            tapTime = this.newStartTime;
            updateControls();
            dialog.dismiss();
            // After confirmation, the left nav button is hidden with hideLeftButton(true), so the
            // change is left through Done.
            navBar.hideLeftButton(true);
        });
        builder.setNegativeButton(resources.getString(R.string.cancel), (dialog, whichButton) -> {
            this.newStartTime = -1;
            dialog.dismiss();
        });
        AlertDialog logoutAlert = builder.create();
        logoutAlert.show();
    }

    @Override
    public void cbOnButtonClicked(ComboBox cb, ImageViewEx editButton) {
        // inClick blocks re-entry while a combo action is running; it is also cleared by the
        // dialog and result callbacks.
        if (inClick)
            return;

        inClick =  true;
        super.cbOnButtonClicked(cb, editButton);

        if (cb.getId() == R.id.predictedtime && timeEditor.getVisibility() == View.GONE)
            showTimeEditor(2);
        inClick =  false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent extras) {
		super.onActivityResult(requestCode, resultCode, extras);
    }

    @Override
    protected void onResultSelected(int requestCode, int resultCode, Intent extras) {
        // re-register the receiver if it was unregistered
        if (broadcastReceiver == null) {
            broadcastReceiver = new RaceTimerBroadcastReceiver();

            IntentFilter filter = new IntentFilter(RaceTimer.class.getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(broadcastReceiver, filter);
        }

        super.onResultSelected(requestCode, resultCode, extras);
        inClick = false;
    }

    @Override
    public void onDialogPositiveClick(NumberPickerDialog dialog) {
        super.onDialogPositiveClick(dialog);
        inClick = false;
    }

    @Override
    public void onDialogNegativeClick(NumberPickerDialog dialog) {
        super.onDialogNegativeClick(dialog);
        inClick = false;
    }

    @Override
    protected void updateRacerTeam(TextView teamName, Team.TeamType teamType) {
        super.updateRacerTeam(teamName, teamType);
        // In a mixed relay result list, the members section follows whether the racer now has a
        // team.
        if (listType == 2 && race.mixedRelayRace())
            mgrp.setVisibility((racer.getTeam() == null) ? View.GONE : View.VISIBLE);
    }

    private boolean saveChanges() {
        boolean saved = true;

        // Close keyboard first if visible, but don't consume cancel
        if (keyboardVisible && focusedCombo != null) {
            EditText et = focusedCombo.getEditBox();
            cbOnEditorActionDone(focusedCombo, et);
            hideSoftKeyboard(et);
            return false;
        }

        if (addRacer && racer != null) {
            boolean emptyName = TextUtils.isEmpty(racer.getName());

            // A new racer with nothing to identify it is deleted without sync: no name and no bib,
            // a name-only race with no name, or a bib-only race with no bib.
            if ((race.useBibs() && race.useNames() && emptyName && !racer.hasBib()) || (emptyName && race.useNames() && !race.useBibs())
                || (!racer.hasBib() && emptyName && !race.useNames())) {
                deleteRacer(racer, false);
                racer = null;
            } else if (emptyName && race.useNames() && (race.useStartList() || !race.useBibs())) {
                showAlert(getString(R.string.empty_name), true);
                saved = false;
            }
        }

        if (saved && racer != null) {
            if (addRacer && race.liveRace()) {
                // Don't save a new live racer that is not fully configured
                if (racer.isConfigured(true, false) != 0) {
                    return true;
                }
            }
            racer.save(false);

            // if adding racer record action
            if (addRacer) {
                racer.setRecordActions(true);
                if (race.liveRace() && race.isRaceActive()) {
                    LiveAction.recordLiveAction(racer, LiveAction.ActionType.Add);
                    if (raceTimer != null) {
                        // refresh race data when distances or categories are used
                        if (race.multiDistance() || race.multiCategory()) {
                           raceTimer.raceUpdated(false, false);
                        }
                        raceTimer.incrementLiveVersion();
                    }
                }
            }
        }
        return saved;
    }

    private void cancelChanges() {
        // A new racer is deleted with sync; an existing one gets the unknown-racer label back if
        // it opened with it, and is then saved.
        if (addRacer) {
            deleteRacer(racer, true);
            racer = null;
        } else if (racer != null) {
            if (unknownRacerName) {
                racer.setName(getString(R.string.unknown_racer));
            }
            // Don't send sync message
            racer.save(false);
        }
    }

    private void deleteRacer(Racer rdeleted, boolean rsync) {
        // Deletion goes through the race timer only when sync is asked for and the race has
        // started; otherwise the racer is removed from the race directly.
        if (rsync && race.isStarted() && raceTimer != null) {
            RaceEvent raceEvent = new RaceEvent(RaceEvent.EVENT_TYPE_DELETE_RACER);
            raceEvent.setRacer(rdeleted);
            raceTimer.deleteRacerSynch(raceEvent);
            if (race.liveRace()) {
                raceTimer.incrementLiveVersion();
            }
        } else {
            race.deleteRacer(rdeleted);
        }
    }

    /**
     * Creates a new racer and adds it to the racer list
     */
    private void createRacer() {
        racer = race.addRacer(false);
        // When multiple distances are used, a preselected distance id puts the racer on that
        // distance, provided the id is found.
        if (race.multiDistance() && distanceId != 0) {
            Distance distinfo = race.getDistance(distanceId);
            if (distinfo != null) {
                racer.addToDistance(distinfo);
            }
        }
        racerId = racer.getId();
        // A chip id becomes the bib when the race maps bibs to chips: alphanumeric bibs take it
        // as-is, and numeric ones parse it in base 10 or 16 ("1A" in hex gives 26) and are kept
        // only from 1 to MAX_BIBNUMBER.
        if (chipId != null && race.bibIsChipId()) {
			try {
				if (race.isAlphaNumBibs()) {
					racer.setBib(chipId);
				} else {
					int bib;
                    int radix = 10;
                    if (race.chipIdHexEncoding())
                        radix = 16;
					bib = Integer.parseInt(chipId, radix);
					if (bib > 0 && bib <= Race.MAX_BIBNUMBER) {
						racer.setBib(bib);
					}
				}

				racer.save(false);
			} catch (Exception e) {
                // A parse failure skips racer.save and is only logged; the racer still exists.
                Log.d("RacerInfo", e.toString());
			}
        }

        if (racerList != null) {
            // A list other than the full racer list only holds the new racer
    		if (racerList != (race.getRacers())) {
				racerList.clear();
				racerList.add(racer);
    		}
        	position = racerList.indexOf(racer);
        }
   	}
    
    private void deleteTime(Racer rdeleted) {
        RaceEvent raceEvent = new RaceEvent(RaceEvent.EVENT_TYPE_CANCEL_TAP);
        Lap tlap = rdeleted.getLastLap();
        // When the last lap has no tap time outside split-time races, the skipped lap is cancelled
        // instead of a tap.
        if (tlap != null && tlap.getTapTime() == 0 && !race.isSplitTime()) {
            // no tap time was recorded, cancel the tap record as well
            raceEvent.setEventType(RaceEvent.EVENT_TYPE_CANCEL_SKIP_LAP);
        }
        raceEvent.setRacer(rdeleted);
        // The cancel-last-tap option is set only for a plain tap cancel on a racer that has not
        // failed; response broadcast and resurrect are always added.
        if (!rdeleted.failed() && (raceEvent.getEventType() == RaceEvent.EVENT_TYPE_CANCEL_TAP)) {
            raceEvent.setOptions(RaceTimer.OPTION_CANCEL_LAST_TAP);
        }
        raceEvent.addOption(RaceTimer.OPTION_BROADCAST_RESPONSE | RaceTimer.OPTION_ALLOW_RESURRECT);
        raceTimer.addEvent(raceEvent);
    }
	
	/**
	* Updates the predicted finish time
	*/
	private void updateRacerPredictedTime(TextView predictedTimeCtrl, long timeInMilis) {
		// The racer and field are only touched when the time changes.
		if (racer.getPredictedTime() != timeInMilis) {
			// Update the racer and the control display
			racer.setPredictedTime(timeInMilis);
			predictedTimeCtrl.setText(Racer.formatTime(timeInMilis));
		}
	}

    private boolean validateRacer(int source) {
        // Having no racer counts as valid.
        if (racer == null) {
            return true;
        }

        // Check for errors
        boolean isError = (racer.isConfigured(true, false) != 0);
        // Validation passes only with no configuration error and, for relays, all members present.
        // On list type 2, a racer that is done, not failed and has no race time also fails, and so
        // does any case with an error.
        boolean checkFullyConfigured = (listType != 2 ||
                (racer.failed() || racer.getRaceTime() > 0 || !racer.done()));
        if (!isError && checkFullyConfigured) {
            if (race.genderResults() && racer.getGender() == Racer.Gender.None) {
                // When results are split by gender, a racer with no gender is set to FemaleMale
                // before passing.
                racer.setGender(Racer.Gender.FemaleMale);
            }
            if (!race.relayRace() || ((RelayTeam) racer).hasAllMembers()) {
                return true;
            }
        }

        showAddRacerError(source);
        return false;
    }

    private void showAddRacerError(int source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(race.relayRace() ? R.string.error_add_team : R.string.error_add_racer));

        // if on done event give user an option to cancel the add event, else just exit out of alert
        if (source == VALIDATE_SOURCE_DONE) {
            // The option that discards the racer is any index except 0 for unknown racers, and
            // index 0 otherwise; other choices just close the dialog.
            builder.setItems(racer.isUnknownRacer() ? R.array.unknownracer_options : R.array.notconfigured_options,
                (dialog, which) -> {
                    // Option that discards the changes and closes
                    if ((racer.isUnknownRacer() && which != 0) || (!racer.isUnknownRacer() && which == 0)) {
                        placeIsValid = true;
                        cancelChanges();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                    dialog.dismiss();
                });
        } else {
            builder.setItems(new String[]{getString(R.string.OK)},
                (dialog, which) -> dialog.dismiss());
        }
        builder.create().show();
    }

    /**
     * Exposes the racer currently being edited, which is null after cancelChanges or an
     * empty-racer delete.
     */
    public Racer getRacer() {
        return(racer);
    }

    public void setRacer(Racer racerObj) {
        racer = racerObj;
    }

    public boolean isAddRacer() {
        return(addRacer);
    }

    /**
     * Refreshes the view only for racer updates that match this racer's id, and shows any
     * non-empty error message from the race timer as an alert.
     */
    class RaceTimerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int messageId = intent.getIntExtra("eventtype", -1);

            long racerid = intent.getLongExtra("racerid", 0L);
            if (messageId == RaceEvent.EVENT_TYPE_RACER_UPDATE && racerid == racerId) {
                updateResultView(false);
                updateControls();
            } else if (messageId == RaceEvent.EVENT_TYPE_SHOW_ERROR) {
                // show this as dialog
                String message = intent.getStringExtra("errormessage");
                if (!TextUtils.isEmpty(message)) {
                    Log.d("RTBR", "Show error:" + message);
                    showAlert(message, true);
                }
            }
        }
    }
}
