/*
 * Screen logic for viewing and editing one racer of the current race: each racer field is shown
 * and edited through its own combo box. onCreate takes the race and its shared race timer, reads
 * the intent extras and picks the racer from the shared current list. setContentView binds every
 * field and decides its visibility and read-only state from race settings, list type and licence.
 * updateControls copies the racer into the fields. Typed edits arrive through
 * cbOnEditorActionDone, picker results through onResultSelected; both route to the updateRacer
 * helpers, which validate, write the racer and, once the race has started, queue RaceEvents on the
 * timer. setContentView reads race, racer and the flags, so it must run after onCreate has set
 * them.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenraro.llrplib.LLRPUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the picker, combo box and time editor listener interfaces, so every dialog and inline
 * editor reports back into this same screen and its current racer.
 */
public class RacerConfig extends BaseActivity implements

	NamePicker.NamePickerListener,
	ComboBox.ComboBoxListener,
	TimeEditor.TimeEditorListener

	, RacerPenalties.RacerPenaltiesListener
	, RacerHandicap.RacerHandicapListener
	, NumberPickerDialog.NumberPickerDialogListener
	
{
    /**
     * Request codes name the field a picker serves. They are passed to the picker and come back to
     * onResultSelected, which switches on them to know which field the selection belongs to.
     */
    public static final int PICK_A_RACER           = 0 ;
    public static final int PICK_A_TEAM            = 1 ;
    public static final int PICK_A_DISTANCE        = 2 ;
    public static final int PICK_A_CATEGORY        = 3 ;
    public static final int PICK_A_BIB             = 4 ;
    public static final int PICK_AN_AGE            = 5 ;
    public static final int PICK_A_WAVE            = 6 ;
    public static final int PICK_A_STARTTIME       = 7 ;
    public static final int PICK_A_GENDER          = 8 ;    
    public static final int PICK_A_TEAM2           = 9 ;
    public static final int PICK_A_HANDICAP        = 10;
    public static final int PICK_A_PENALTY         = 11;
    public static final int PICK_A_PREDICTION      = 12;
    public static final int PICK_A_MEMBER          = 13;
    public static final int LAST_CONFIRM_REQUEST_CODE = 1999;
    /**
     * Tag given to showConfirmDialog when recorded chip detections match a newly entered bib or
     * tag; confirmedClicked checks it before assigning those detections to the racer.
     */
    public static final int CONFIRM_RFID_MATCH        = 1000;

    /**
     * Identifies the list that opened this screen. onCreate defaults to the start list when the
     * extra is absent. The value decides how the racer is found and which start-time, wave,
     * penalty and reader fields are shown.
     */
    public static final int LIST_TYPE_STARTLIST = 1 ;
    public static final int LIST_TYPE_RESULTS   = 2 ;
    public static final int LIST_TYPE_FASTTAP   = 3 ;
    public static final int LIST_TYPE_NONE      = 4 ;
    
    
    protected Race race;
    /**
     * The racer on screen. It is null in add mode until a subclass supplies one, and also when the
     * position or id does not resolve; updateControls then clears every field.
     */
    protected Racer racer;
    /**
     * Shared list from the application; position indexes into it, and moveToNext walks it.
     */
    protected ArrayList<Racer> racerList;
    /**
     * Index of racer in racerList. In the results list it comes from indexOf, so it is -1 when the
     * racer is not in the list.
     */
    protected int position;
    protected int listType;
    protected boolean viewOnly;
    protected boolean addRacer;
    protected boolean showTimeOnly;
    protected boolean editTime;
    protected boolean readOnlyBib;
    protected boolean search;
    protected boolean membersOnly;
    
    /**
     * Id of the racer on screen; onResultSelected compares it with the "RID" a picker returns to
     * detect that the picker moved to another racer.
     */
    protected long racerId;
    protected long distanceId;
    
    protected int leaderLap;
    protected RaceTimer raceTimer;
    
    /**
     * Set while the name picker is open, so the focus loss caused by opening it does not raise the
     * empty-name alert. onStart, onResultSelected and clearControls reset it.
     */
    private boolean dontValidateName = false;
    /**
     * Set once an editor's done action has committed its text, so the focus loss that follows does
     * not commit the same text again. cbOnFocusChanged clears it on every call.
     */
    protected boolean onEditorActionDone = false;
    protected boolean inClick;
    protected TimeEditor timeEditor;
    protected ComboBox name;
    protected ComboBox wave;
    protected ComboBox starttime;
    protected ComboBox bib;
    protected ComboBox distance;
    protected ComboBox category;
    protected ComboBox handicap;
    protected ComboBox penalties;
    protected ComboBox gender;
    protected ComboBox team;
    protected ComboBox team2;
    protected ComboBox age;
    protected ComboBox email;
    protected ComboBox info1;
    protected ComboBox info2;
    protected ComboBox info3;
    protected ComboBox info4;
    protected ComboBox info5;
    protected ComboBox rfid;
    protected ComboBox rfid2;
    protected InfoBox gatetime;
    protected InfoBox readerAddress;
    protected InfoBox antennaId;
    protected InfoBox peakSignal;
    protected InfoBox device;
    
    /**
     * Combo that currently has input focus. cbOnButtonClicked commits its pending text before
     * opening another field's picker, and keyboard and focus callbacks keep it current.
     */
    protected ComboBox focusedCombo;
    protected long tag;
    /**
     * Chip id handed in by the caller. When present, it fills an empty tag of a new racer, and bib
     * and tag edits then skip the search for recorded chip detections.
     */
    protected String chipId;
    protected Tap tap;
    /**
     * Whether this screen has built the race's assignment map yet. initAssignmentMap rebuilds the
     * map when this is false or when the map type differs.
     */
    protected boolean mapInitialized;
    protected boolean validate;
    
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        
        // Without a current race nothing else is set up, and every other step in this method
        // depends on race.
        race = theApp.getCurrentRace(true);
        if (race == null) {
        	return;
        }
        
        
        // Reuses the application-wide timer. If there is none, a completed race gets the timer the
        // application keeps for the current race; otherwise a fresh RaceTimer is created and
        // registered, so other screens and later events share the same instance.
        raceTimer = theApp.getRaceTimer();
        if (raceTimer == null)
        {
        	if (race.isCompleted())
        	{
       			raceTimer = theApp.getRaceTimerForCurrentRace();
        	}
        	else
        	{
        		raceTimer = new RaceTimer(race, null);
        		theApp.setRaceTimer(raceTimer);
        	}
        }
        
        // Mode flags from the caller. Each boolean defaults to false, the list type to the start
        // list, and the numeric ids and tag to 0 when absent.
        addRacer = intent.getBooleanExtra("AddRacer", false);
        listType = intent.getIntExtra("ListType", LIST_TYPE_STARTLIST);
        viewOnly = intent.getBooleanExtra("ViewOnly", false);
        editTime = intent.getBooleanExtra("EditTime", false);
        showTimeOnly = intent.getBooleanExtra("ShowTimeOnly", false);
        readOnlyBib = intent.getBooleanExtra("ReadOnlyBib", false);
        distanceId = intent.getLongExtra("DID", 0);
        tag = intent.getLongExtra("Tag", 0);
        chipId = intent.getStringExtra("ChipId");
        tap = intent.getParcelableExtra("Tap");
        search = intent.getBooleanExtra("Search", false);
        membersOnly = intent.getBooleanExtra("MembersOnly", false);
        leaderLap = intent.getIntExtra("leaderlap", 0);
        mapInitialized = false;
        
        // The current list is fetched before the racer lookup because the start-list path indexes
        // into it and the results path searches it.
        racerList = theApp.getCurrentList();
        
        /* Collect info for specified racer */
        if (!addRacer) {
        	position = intent.getIntExtra("Position", 0);
        
        	// In the start list the racer is chosen by position; a position at or beyond the list
        	// size leaves racer null and racerId at 0.
        	if (listType == LIST_TYPE_STARTLIST) {
        		if (position < racerList.size()){
        			racer = racerList.get(position);
        			if (racer != null) {
        				racerId = racer.getId();
        			}
        		}
        	}
        	else { // list type is RESULTS or FASTTAP or NONE
        		// For the other list types the racer is found by id. Only the results list
        		// recomputes position from the shared list; the fast-tap and none lists keep the
        		// passed position.
        		racerId = intent.getLongExtra("RacerId", 0);
        		racer = race.findRacer(racerId);
        		if (listType == LIST_TYPE_RESULTS) {
        			position = racerList.indexOf(racer);
        		}
        	}
        
        	// A distance id passed by the caller wins; otherwise the racer's own distance is used,
        	// so 0 means "take it from the racer".
        	if (distanceId == 0 && racer != null)
        	{
        		distanceId = racer.getDistanceId();
        	}
        }
        
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onStart() {
        super.onStart();
	    
        // Bib read-only state is applied again on each start because it depends on the viewOnly
        // and readOnlyBib flags, and bib is null until setContentView has bound it.
        if (bib != null) {
	        bib.setReadOnly(viewOnly || readOnlyBib);
        }
        
        // Clears the name-picker guard so that, after returning from elsewhere, an empty name is
        // validated again.
        dontValidateName = false;
    }
    
    /**
     * Binds and configures every field as soon as the layout is inflated. Name, wave, start time,
     * distance, category and team2 are used without null checks, so the layout must contain them;
     * the other fields are optional and null-checked.
     */
    public void setContentView(int layoutResId)
    {
    	super.setContentView(layoutResId);
    	boolean splitTimer = theApp.isSplitTimer();
    	
    	timeEditor = (TimeEditor)findViewById(R.id.timeeditor);
    	if (timeEditor != null) {
    		timeEditor.setListener(this);
    	}
    	
        name = (ComboBox)findViewById(R.id.name);
        EditText namebox = (EditText)name.getEditBox();
        // Names take capitalised words and at most 40 characters. In relay races the field is
        // titled as a team name. It is read-only for mixed-team rows because updateControls shows
        // the team name there.
        namebox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        namebox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        name.setListener(this);
        name.setTitle(getString(race.relayRace() ?  R.string.teamname : R.string.name_with_colon));
        name.setReadOnly(viewOnly || isMixedTeam());
        
        wave = (ComboBox)findViewById(R.id.wave);
	    wave.setCustomInput(true);
        wave.setListener(this);
        wave.setReadOnly(viewOnly);
        
        starttime = (ComboBox)findViewById(R.id.starttime);
        starttime.setListener(this);
        starttime.setReadOnly(viewOnly);
        starttime.setCustomInput(true);
        // With chip start in the results list this field shows the chip start time (see
        // updateControls), so its title changes to match.
        if (race.hasChipStart() && listType == LIST_TYPE_RESULTS)
        {
        	starttime.setTitle(getString(R.string.chip_start_time));
        }
        
        bib = (ComboBox)findViewById(R.id.bib);
        if (bib != null) {
            bib.setListener(this);
            bib.setReadOnly(viewOnly || readOnlyBib);
            // A mixed-team row in results has no bib of its own, so the field is hidden.
            if (isMixedTeam()) {
        		bib.setVisibility(View.GONE);
            }
            // Alphanumeric bibs are typed freely up to 15 characters; numeric bibs keep the picker
            // button (set further down) and are range-checked in updateRacerBib.
            if (race.isAlphaNumBibs())
            {
            	EditText bibbox = (EditText)bib.getEditBox();
            	bibbox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
            }
        }
        
        distance = (ComboBox)findViewById(R.id.distance);
        EditText distbox = (EditText)distance.getEditBox();
        distbox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        distance.setListener(this);
        distance.setReadOnly(viewOnly);
        distance.setCustomInput(true);

        category = (ComboBox)findViewById(R.id.category);
        EditText catbox = (EditText)category.getEditBox();
        catbox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        category.setListener(this);
        category.setReadOnly(viewOnly);
        category.setCustomInput(true);

        handicap = (ComboBox)findViewById(R.id.handicap);
        if (handicap != null) {
   	        // Handicap types 3 and 4 are not edited here; formatHandicapValue shows them as
   	        // calculated when the value is not positive. The other types accept typed input unless
   	        // the screen is view-only.
   	        if (viewOnly || race.getHandicap().getType() == 3 || race.getHandicap().getType() == 4 ) {
    	        handicap.setReadOnly(true);
    	    }
    	    else {
    	        handicap.setCustomInput(true);
    	    }
            handicap.setListener(this);
        }

        penalties = (ComboBox)findViewById(R.id.penalties);
        if (penalties != null)
        {
        	penalties.setListener(this);
        	penalties.setCustomInput(true);
        	// Penalties are read-only when the racer's distance defines none. They are hidden in
        	// the start list and in races without penalties. A view-only fast-tap split-time
        	// screen re-enables editing when there is no racer or the distance has penalties.
        	penalties.setReadOnly( viewOnly || (racer != null && racer.getDistance().getPenaltyCount() == 0) );
        	if (race.penalties())
        	{
        		if (listType == LIST_TYPE_STARTLIST)
        			penalties.setVisibility(View.GONE);
        		else if (viewOnly && listType == LIST_TYPE_FASTTAP && race.isSplitTime())
        		{
        			if (racer == null || racer.getDistance().getPenaltyCount() != 0)
        				penalties.setReadOnly(false);
        		}
        	}
        	else
        	{
        		penalties.setVisibility(View.GONE);
        	}
        }

        team = (ComboBox)findViewById(R.id.team);
        if (team != null)
        {
        	EditText teambox = (EditText)team.getEditBox();
        	teambox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
	        team.setListener(this);
	        // The team is locked when the screen is view-only, when a mixed relay has started, or
	        // when an existing start-list racer in a mixed relay is already past lap 1.
	        team.setReadOnly(viewOnly || (race.mixedRelayRace() && race.isStarted()) || (!addRacer && race.mixedRelayRace() && racer != null && racer.getCurrentLap() > 1 && listType == LIST_TYPE_STARTLIST));
	        
	        // The team field is hidden without a start list, or when a view-only screen has no
	        // team to show.
	        if (!race.useStartList() || (viewOnly && racer != null && racer.getTeam() == null))
	        {
	            team.setVisibility(View.GONE);
	        }
        }
        
        team2 = (ComboBox)findViewById(R.id.team2);
        EditText team2box = (EditText)team2.getEditBox();
        team2box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        team2.setListener(this);
        team2.setReadOnly(viewOnly);
        
        // The second team is hidden in split-timer mode, without a start list, or when a view-only
        // racer has none.
        if (splitTimer || !race.useStartList() || (viewOnly && racer != null && racer.getTeam2() == null))
        {
            team2.setVisibility(View.GONE);
        }
        
        age = (ComboBox)findViewById(R.id.age);
        if (age != null)
        {
            age.setListener(this);
            age.setReadOnly(viewOnly);
            if (race.racerBirthYear()) {
            	age.setTitle(getResources().getString(R.string.yearofbirth));
            }
            else {
            	age.setTitle(getResources().getString(R.string.age));
            }
            // The hint is emptied when age or birth year is mandatory, or when the handicap is age
            // based.
            if ( (race.ageOrYear() && !race.isAgeYobOptional()) || (race.handicaps() && race.getHandicap().isAgeHandicap()) )
            {
            	age.setHint("");
            }
            // The age field is hidden in split-timer mode, for mixed-team rows, without a start
            // list, or when a view-only screen's race records neither age nor year.
            if (splitTimer || isMixedTeam() || !race.useStartList() || (viewOnly && !race.ageOrYear()))
            {
                age.setVisibility(View.GONE);
            }
        }
        
        gender = (ComboBox)findViewById(R.id.gender);
        if (gender != null)
        {
        	gender.setReadOnly(viewOnly);
        	gender.setListener(this);
        	gender.setCustomInput(true);
        	// The gender hint is shown when gender is recorded or the handicap depends on age and
        	// gender. The visibility test below uses only the race's gender setting, so an
        	// age-gender handicap alone does not show the field.
        	if ((race.racerGender()) || (race.handicaps() && race.getHandicap().isAgeGenderHandicap()))
        	{
        		gender.setHint(getString(R.string.select_gender));
        	}
        	if (splitTimer || !race.racerGender() || isMixedTeam() || !race.useStartList())
        	{
        		gender.setVisibility(View.GONE);
        	}
        }
        
        email = (ComboBox)findViewById(R.id.email);
        if (email != null)
        {
        	EditText emailbox = (EditText)email.getEditBox();
        	emailbox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        	email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        	email.setListener(this);
        	// Email appears only for local races on the pro licence, and is hidden again in
        	// split-timer mode or without a start list. Its picker button is hidden whenever the
        	// field is editable.
        	email.setVisibility(race.isLocal() && theApp.isPro() ? View.VISIBLE : View.GONE);
        	email.setReadOnly(viewOnly);
        	if (!viewOnly) {
            	email.setButtonVisibility(View.INVISIBLE);
        	}
        	if (splitTimer || !race.useStartList())
        	{
        		email.setVisibility(View.GONE);
        	}
        }
        
        info1 = (ComboBox)findViewById(R.id.info1);
        if (info1 != null)
        {
        	initInfoControl(info1);
        }
        
        info2 = (ComboBox)findViewById(R.id.info2);
        if (info2 != null)
        {
        	initInfoControl(info2);
        }

        info3 = (ComboBox)findViewById(R.id.info3);
        if (info3 != null)
        {
        	initInfoControl(info3);
        }

        info4 = (ComboBox)findViewById(R.id.info4);
        if (info4 != null)
        {
        	initInfoControl(info4);
        }

        info5 = (ComboBox)findViewById(R.id.info5);
        if (info5 != null)
        {
        	initInfoControl(info5);
        }

        rfid = (ComboBox)findViewById(R.id.rfid);
        if (rfid != null)
        {
        	EditText rfidbox = (EditText)rfid.getEditBox();
        	rfidbox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
	        rfid.setListener(this);
	        // The first tag field needs the pro licence and chip timing, and applies only when
	        // bibs are not chip ids and the race is not a relay. The second tag field also needs
	        // at least two tags per racer.
	        rfid.setVisibility(theApp.isPro() && race.chipTiming() && !race.relayRace()&& !race.bibIsChipId() ? View.VISIBLE : View.GONE);
	        rfid.setReadOnly(viewOnly);
        }
        
        rfid2 = (ComboBox)findViewById(R.id.rfid2);
        if (rfid2 != null)
        {
        	EditText rfidbox = (EditText)rfid2.getEditBox();
        	rfidbox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        	rfid2.setListener(this);
        	rfid2.setVisibility(theApp.isPro() && race.chipTiming() && !race.relayRace() && !race.bibIsChipId() && race.getTagCount() >= 2 ? View.VISIBLE : View.GONE);
        	rfid2.setReadOnly(viewOnly);
        }
        
        gatetime = (InfoBox)findViewById(R.id.gatetime);
        
        readerAddress = (InfoBox)findViewById(R.id.reader);
        antennaId = (InfoBox)findViewById(R.id.antennaid);
        peakSignal = (InfoBox)findViewById(R.id.signal);
        device = (InfoBox)findViewById(R.id.device);
        
        // The wave is hidden unless waves are used; with chip start in results the start-time
        // field takes over instead.
        if (!race.isWaveStart() || (listType == LIST_TYPE_RESULTS && race.hasChipStart()))
        {
            wave.setVisibility(View.GONE);
        }
        
        // Start time stays visible for interval or pursuit races, and in results for
        // individual-start or chip-start races; every other case hides it.
        if (!race.isIntervalOrPursuit() && !(race.isIndividualStart() && listType == LIST_TYPE_RESULTS) && !(race.hasChipStart() && listType == LIST_TYPE_RESULTS))
        {
            starttime.setVisibility(View.GONE);
        }
        if (gatetime != null)
        {
        	// The gate time is shown only beside a visible start time, in interval or pursuit
        	// races using a start gate, in the results list.
        	if (starttime.getVisibility() == View.VISIBLE && race.useStartGate() && race.isIntervalOrPursuit() && listType == LIST_TYPE_RESULTS)
        	{
        		gatetime.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		gatetime.setVisibility(View.GONE);
        	}
        }
        if (bib != null)
        {
	        // Bib visibility is set here, after the earlier mixed-team check. A race using bibs
	        // therefore shows the field even for a mixed-team row, and only numeric bibs get the
	        // picker button.
	        if (!race.useBibs()) {
	            bib.setVisibility(View.GONE);
	        }
	        else
	        {
	        	bib.setButtonVisibility(race.isAlphaNumBibs() ? View.INVISIBLE : View.VISIBLE);
	        }
        }
        if (!race.multiDistance())
        {
            distance.setVisibility(View.GONE);
        }
        if (!race.multiCategory() )
        {
            category.setVisibility(View.GONE);
        }
        if (!race.handicaps() && handicap != null)
        {
            handicap.setVisibility(View.GONE);
        }
        
        // Reader details appear only on the pro licence, for fast-tap or none lists in chip-timed
        // races, when a tap was passed in and its reader is not the excluded reader name. For two
        // reader types the third box shows battery level instead of signal.
        if (readerAddress != null && antennaId != null && peakSignal != null)
        {
        	if (theApp.isPro())
        	{
        		if ((listType == LIST_TYPE_FASTTAP || listType == LIST_TYPE_NONE) && race.chipTiming() && tap != null && !"BT.WS".equals(tap.getReader()))
        		{
        			readerAddress.setVisibility(View.VISIBLE);
        			antennaId.setVisibility(View.VISIBLE);
        			peakSignal.setVisibility(View.VISIBLE);
        			if (race.getChipTimingSystem() == RFIDReader.ReaderType.MyLaps || race.getChipTimingSystem() == RFIDReader.ReaderType.Feibot)
        			{
        				peakSignal.setTitle(getString(R.string.battery_level));
        			}
        			else
        			{
        				peakSignal.setTitle(getString(R.string.peak_signal));
        			}
        		}
        		else
        		{
        			readerAddress.setVisibility(View.GONE);
        			antennaId.setVisibility(View.GONE);
        			peakSignal.setVisibility(View.GONE);
        		}
        	}
        	else
        	{
        		readerAddress.setVisibility(View.GONE);
        		antennaId.setVisibility(View.GONE);
        		peakSignal.setVisibility(View.GONE);
        	}
        }
        
        if (device != null)
        {
        	if (theApp.isPro())
     		{
        		// The device box names the client that sent a tap; it is shown on the pro licence
        		// for fast-tap or none lists whenever the race role is not standalone.
        		if ((listType == LIST_TYPE_FASTTAP || listType == LIST_TYPE_NONE) && race.getRole() != Race.DeviceRole.Standalone)
        		{
        			device.setVisibility(View.VISIBLE);
        		}
        		else
        		{
        			device.setVisibility(View.GONE);
        		}
        	}
        	else
        	{
        		device.setVisibility(View.GONE);
        	}
        }
        
        // Runs last so that, for a non-pro race timed with a fan, it overrides every earlier
        // visibility choice for team, team2, age and gender.
        if (!theApp.isPro() && race.timedWithFan())
        {
        	if (team != null)
        		team.setVisibility(View.GONE);
        	if (team2 != null)
        		team2.setVisibility(View.GONE);
        	if (age != null)
        		age.setVisibility(View.GONE);
        	if (gender != null)
        		gender.setVisibility(View.GONE);
        }
    }
    
    /**
     * True only in the results list for a racer whose row uses the team name; with no racer it is
     * false, so setContentView treats add mode as a plain racer.
     */
    protected boolean isMixedTeam()
    {
    	if (racer == null)
    		return false;
		else {
			return listType == LIST_TYPE_RESULTS && racer.useTeamName();
		}
    }
    
    /**
     * Moves to a neighbouring racer; dir is added to position, and callers pass the step. Example:
     * list of 5 at position 4 with dir 1 returns -1. It also returns -1 on the first racer when
     * stepping back, or at the promo limit.
     */
    public int moveToNext(int dir)
    {
    	if ((dir > 0 && position >= racerList.size()-1) || (dir < 0 && position <= 0)){
    		return -1; // Already at end of racer list or on first racer
    	}
    	// On an editable results-only race under a limited promo, moving to an index at or past
    	// the limit is refused. Example: limit 10, position 9, dir 1 gives 10, which is not below
    	// 10, so an alert shows and -1 is returned.
    	if (!viewOnly && !race.useStartList()){
    		if (theApp.isLimitedPromo()) {
    			if ((position + dir) >= theApp.getPromoRacerLimit()) {
    				showAlert(String.format(getString(R.string.promo_edit_limit), theApp.getPromoRacerLimit()), true);
    				return -1;
    			}
    		}
    	}
    	
    	// The current racer is saved before the switch, so edits not yet written are kept.
    	if (racer != null) {
    		racer.save(false);
    	}
    	
    	position += dir;
    	racer = racerList.get(position);
    	racerId = racer.getId();
    	
        // Fields are refreshed for the new racer, and the list screen's remembered selection
        // follows the move.
        updateControls();
        updateActivityStack(position);

    	return position;
    }
    
    /**
     * Stores pos as the selection of the top saved activity state and persists the stack, so
     * returning to the racer list lands on this racer. It is skipped in add mode, for an
     * out-of-range pos, and when the top state is not the racer info screen.
     */
    private void updateActivityStack(int pos) 
    {
    	if (!addRacer && pos >= 0 && racerList != null && pos < racerList.size()) 
    	{
         	FenraroApplication.ActivityState s = theApp.topActivityState();
        	if (s != null && s.getActivityId().compareTo(RacerInfo.class.getName()) == 0) 
        	{
        		s.setSelection(pos);
        		theApp.saveActivityStack();
        	}
    	}
    }
    
	/**
	 * Opens the picker or editor for a field's button. It builds a NamePicker intent and a
	 * parameter map, customises both per field, then either starts an activity, shows a dialog
	 * fragment, or opens the inline time editor. A request code still at -1 means no picker
	 * applies, for example with alphanumeric bibs.
	 */
	@Override
	public void cbOnButtonClicked (ComboBox cb, ImageViewEx button)
	{
		Intent intent=null;
		int requestCode = -1;
		
		Intent newIntent = new Intent(this, NamePicker.class);
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("ShowHeader", true);
		params.put("RID", racer.getId());
		
		// Before a picker opens, a different focused field is committed by simulating its focus
		// loss, so its typed text is saved first. An empty name is skipped so it does not raise
		// the empty-name alert.
		if (focusedCombo != null && focusedCombo != cb
				&& (focusedCombo != name || !TextUtils.isEmpty(name.getText())))
		{
    		cbOnFocusChanged(false, focusedCombo, focusedCombo.getEditBox());
		}
		
		switch (cb.getId()) {
			case R.id.starttime :
				// For wave or mass starts the start time is an interval slot, so an interval
				// assignment map (type 2) is built and the bib selector is used in slot mode
				// (AssignType 1). Individual and chip starts fall through to the time editor
				// below.
				if (!race.isIndividualStart() && !race.hasChipStart()) {
					initAssignmentMap(2);
					intent = new Intent(this, BibSelector.class);
					params.put("AssignType", 1);
					params.put("Name", racer.getName());
					params.put("UseResultName", listType != LIST_TYPE_STARTLIST);
				}
				else
					intent = newIntent;
				requestCode = PICK_A_STARTTIME;
				break;

			case R.id.bib :
				if (focusedCombo == name) {
					name.clearFocus();
				}
				// Numeric bibs use the bib selector with a map of taken bibs (type 1).
				// Alphanumeric bibs leave the request code at -1, so the button does nothing.
				if (!race.isAlphaNumBibs())
				{
					initAssignmentMap(1);
					intent = new Intent(this, BibSelector.class);
					params.put("AssignType", 0);
                	params.put("Name", racer.getName());
					params.put("UseResultName", listType != LIST_TYPE_STARTLIST);
					requestCode = PICK_A_BIB;
				}
				break;
			
			// The name list is list type 0 for racers and 1 for relay teams. "RID" 0 and no header
			// suit choosing a name rather than a racer.
			case R.id.name :
				if (!race.relayRace()) {
					params.put("ListType", 0);
				}
				else
				{
					params.put("ListType", 1);
				}
				params.put("ChoiceMode", 1);
				params.put("ShowHeader", false);
				params.put("RID", 0L);
				ArrayList<CharSequence> checked = new ArrayList<CharSequence>();
				// CurrentSelection -1 means no name yet; -2 marks that the current name is checked
				// but is not an entry of the list. Start-list names are then appended to the
				// checked list.
				if (TextUtils.isEmpty(racer.getName()))
				{
					params.put("CurrentSelection", -1);
				}
				else
				{
					checked.add(racer.getName());
					params.put("CurrentSelection", -2); // Name is not in list
				}
				race.addStartListNames(checked);
				params.put("Checked", checked);
				requestCode = PICK_A_RACER;
				// Opening the picker takes focus from the name box; this flag keeps that focus
				// loss from raising the empty-name alert.
				dontValidateName = true;
				intent = newIntent;
				break;

			// Teams can be typed, picked or unselected; the current team name, when non-empty, is
			// pre-checked.
			case R.id.team :
				params.put("ListType", 1);
				params.put("ChoiceMode", 1);
				params.put("AllowUnselect", true);
				params.put("Editable", true);
				params.put("UseResultName", listType != LIST_TYPE_STARTLIST);
				if (racer.getTeam() != null && !TextUtils.isEmpty(racer.getTeam().getName()))
				{
					checked = new ArrayList<CharSequence>();
					checked.add(racer.getTeam().getName());
					params.put("Checked", checked);
				}
				requestCode = PICK_A_TEAM;
				intent = newIntent;
				break;				

			case R.id.team2 :
				params.put("ListType", 2);
				params.put("ChoiceMode", 1);
				params.put("AllowUnselect", true);
				params.put("Editable", true);
				params.put("UseResultName", listType != LIST_TYPE_STARTLIST);
				if (racer.getTeam2() != null && !TextUtils.isEmpty(racer.getTeam2().getName()))
				{
					checked = new ArrayList<CharSequence>();
					checked.add(racer.getTeam2().getName());
					params.put("Checked", checked);
				}
				requestCode = PICK_A_TEAM2;
				intent = newIntent;
				break;				
				
			case R.id.distance :
				// After a split-time race has started, a racer already on a non-default distance
				// cannot change it; an alert shows and no picker opens.
				if (race.isStarted() && race.getTimingMode() == Race.TimingMode.SplitTime && racer.getDistance() != null && !racer.getDistance().isDefault()) {
					showAlert(getString(R.string.no_distance_change), true);
					return;
				}
				if (focusedCombo == name) {
					name.clearFocus();
				}
				params.put("ListType", 3);
				params.put("ChoiceMode", 1);
				params.put("Context", 1);
                params.put("Editable", true);
				params.put("UseResultName", listType != LIST_TYPE_STARTLIST);
				if (racer.getDistance() != null && !racer.getDistance().isDefault())
				{
					checked = new ArrayList<CharSequence>();
					checked.add(racer.getDistance().getName());
					params.put("Checked", checked);
				}
				requestCode = PICK_A_DISTANCE;
				intent = newIntent;
				break;
				
			case R.id.category :
				if (focusedCombo == name) {
					name.clearFocus();
				}
				params.put("ListType", 4);
				params.put("ChoiceMode", 1);
				params.put("Context", 1);	
                params.put("Editable", true);
				params.put("UseResultName", listType != LIST_TYPE_STARTLIST);
				if (racer.getCategory() != null && !TextUtils.isEmpty(racer.getCategory().getName()))
				{
					checked = new ArrayList<CharSequence>();
					checked.add(racer.getCategory().getName());
					params.put("Checked", checked);
				}
				requestCode = PICK_A_CATEGORY;
				intent = newIntent;
				break;
				
			// Picker list type 14 lists birth years and 13 lists ages. The current value is
			// pre-checked only when set: a non-zero date of birth as its year, or an age above 0.
			case R.id.age :
				if (race.racerBirthYear()) {
					params.put("ListType", 14);
				}
				else {
					params.put("ListType", 13);
				}
				params.put("ChoiceMode", 1);
                params.put("AllowUnselect", true);
				params.put("Context", 0);
				params.put("UseResultName", listType != LIST_TYPE_STARTLIST);
				if (race.racerBirthYear()) {
					if (racer.getDateOfBirth() != 0)
					{
						checked = new ArrayList<CharSequence>();
						checked.add(Integer.toString(RaceUtils.yearFromTime(racer.getDateOfBirth())));
						params.put("Checked", checked);
					}
				}
				else {
					if (racer.getAge() > 0)
					{
						checked = new ArrayList<CharSequence>();
						checked.add(Integer.toString(racer.getAge()));
						params.put("Checked", checked);
					}
				}
				requestCode = PICK_AN_AGE;
				intent = newIntent;
				break;
			
			case R.id.wave :
				params.put("ListType", 5);
				params.put("ChoiceMode", 1);
				params.put("Context", 1);
				params.put("UseResultName", listType != LIST_TYPE_STARTLIST);
				// The wave list is pre-checked only for a named racer; with no wave the checked
				// list is passed empty.
				if (!TextUtils.isEmpty(racer.getName()) )
				{
					checked = new ArrayList<CharSequence>();
					if (racer.getWave() != null)
					{
						checked.add(racer.getWave().getName());
					}
					params.put("Checked", checked);
				}
				requestCode = PICK_A_WAVE;
				intent = newIntent;
				break;
				
			case R.id.gender:
				params.put("ListType", 6);
				params.put("ChoiceMode", 1);
				params.put("AllowUnselect", true);
				params.put("UseResultName", listType != LIST_TYPE_STARTLIST);
				if (racer.getGender() != Racer.Gender.None)
				{
					checked = new ArrayList<CharSequence>();
					checked.add(race.genderIdToString(racer.getGender()));
					params.put("Checked", checked);
				}
				requestCode = PICK_A_GENDER;
				intent = newIntent;
				break;
			
			// Handicap and penalties use their own dialogs and need only the base parameters.
			case R.id.handicap :
				requestCode = PICK_A_HANDICAP;
				intent = newIntent;
				break;

			case R.id.penalties :
				requestCode = PICK_A_PENALTY;
				intent = newIntent;
				break;
				
		}
		
		// Bib and start-time requests go to activities, whose results come back through
		// onActivityResult, except that a start time tied to chip start, individual start, or a
		// gate start opens the inline time editor (type 1) when it is not already showing. All
		// other fields use dialog fragments whose listener callbacks reach onResultSelected.
		if (requestCode >= 0)
		{
			addExtrasFromHash(intent, params);
			
			if ((requestCode == PICK_A_BIB) || (requestCode == PICK_A_STARTTIME)) {
				if (requestCode == PICK_A_STARTTIME && (race.hasChipStart() || race.isIndividualStart() || race.useStartGate() && race.isIntervalOrPursuit() && (listType != LIST_TYPE_STARTLIST || racer.started()))) {
					if (timeEditor.getVisibility() == View.GONE) {
						showTimeEditor(1); // time edit for chip start, individual start or gate start
					}
				}
				else {
					if ( !(intent.getClass().getName().compareTo(NamePicker.class.getName()) == 0) ) {
						startActivityForResult(intent, requestCode);
					}
				}
			}
			else
			{
				if (requestCode == PICK_A_HANDICAP) {
					RacerHandicap picker = RacerHandicap.newInstance(intent, requestCode);
					picker.setListener(this);
					picker.show(getFragmentManager(), "handicap_picker");
				}
				else if (requestCode == PICK_A_PENALTY) {
					RacerPenalties picker = RacerPenalties.newInstance(intent, requestCode);
					picker.setListener(this);
					picker.show(getFragmentManager(), "penalty_picker");
				}
				else
				{
					NamePicker picker = NamePicker.newInstance(intent, requestCode);
					picker.setListener(this);
					picker.show(getFragmentManager(), "name_picker"); 
				}
			}
		}
	}

	/**
	 * Builds the race's assignment map of taken bibs (type 1) or intervals (any other type; only 2
	 * is passed here). It is rebuilt when this screen has not built it, when none exists, or when
	 * the type differs; otherwise the map kept current by release and reserve in onResultSelected
	 * is reused.
	 */
	protected void initAssignmentMap(int mapType)
	{
		if ((mapInitialized == false) || (race.getAmap() == null) || (race.getAmap().getMapType() != mapType))
		{
			if (race.getAmap() != null)
				race.getAmap().reset();
			else
				race.setAmap(new AssignmentMap());
			if (mapType == 1)
				race.getAmap().initWithBibs(race.getRacers());	
			else
				race.getAmap().initWithIntervals(race.getRacers());
			mapInitialized = true;
		}
	}
	
	/**
	 * Shared setup for the free-text info fields: 256 characters, visible only for local races on
	 * the pro licence, hidden in split-timer mode or without a start list, and without a picker
	 * button while editable.
	 */
	private void initInfoControl( ComboBox info )
	{
		EditText infobox = (EditText)info.getEditBox();
        infobox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        info.setListener(this);
        info.setVisibility(race.isLocal() && theApp.isPro() ? View.VISIBLE : View.GONE);
        info.setReadOnly(viewOnly);
        if (!viewOnly) {
        	info.setButtonVisibility(View.INVISIBLE);
        }
        
        if (theApp.isSplitTimer() || !race.useStartList())
        {
        	info.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Copies every field from racer; with no racer it clears them instead. For a mixed relay in
	 * results the name box shows the team name.
	 */
	protected void updateControls()
	{
		if (racer != null)
		{
	    	if (listType == LIST_TYPE_RESULTS && race.mixedRelayRace() && racer.getTeam() != null) {
	    		name.setText(racer.getTeam().getName());
	    	} else {
	    		name.setText(racer.getName());
	    	}

			if (race.isWaveStart() && racer.getWave() != null)
			{
				wave.setText(racer.getWave().getName());
			}
			else
			{
				if (wave != null) {
					wave.setText("");
				}
			}
			
			// The start-time text comes from the first matching case. Chip start in results shows
			// the recorded start time. A gate start in interval or pursuit races shows the signed
			// time once started or outside the start list. Otherwise an assigned interval shows
			// its seconds; a started individual starter in results or none shows its time, or
			// "0:00" when zero. Anything else is empty.
			if (listType == LIST_TYPE_RESULTS && race.hasChipStart())
			{
				starttime.setText(RaceUtils.timeToString(racer.getStartTime(), race.getAccuracy()));
			}
			else if (race.useStartGate() && race.isIntervalOrPursuit() && (listType != LIST_TYPE_STARTLIST || racer.started()))
			{
				starttime.setText(Racer.formatTimeWithSign(racer.getStartTime(), race.getAccuracy(), false));
			}
			else if (race.isIntervalOrPursuit() && racer.getInterval() >= 0)
			{
				starttime.setText(RaceUtils.formatTimeMedium(racer.getIntervalSeconds()));
			}
			else if ( (listType == LIST_TYPE_RESULTS || listType == LIST_TYPE_NONE) && race.isIndividualStart() && racer.started() && racer.getStartTime() >= 0)
			{
				starttime.setText(racer.getStartTime() > 0 ? Racer.formatTimeWithSign(racer.getStartTime(), race.getAccuracy(), false) : "0:00");
			}
			else if (starttime != null)
			{
				starttime.setText("");
			}
			
			if (gatetime != null)
			{
				// The gate time is shown separately only when positive and different from the
				// start time; otherwise it repeats the start-time text just set.
				if (racer.getGateTime() > 0 && racer.getGateTime() != racer.getStartTime())
				{
					gatetime.setInfo(Racer.formatTimeWithSign(racer.getGateTime(), race.getAccuracy(), false));
				}
				else
				{
					gatetime.setInfo(starttime.getText());
				}
			}
			
			if (bib != null)
			{
				if ( race.useBibs() )
				{
					bib.setText(racer.bibToString());
				}
				else
				{
					bib.setText("");
				}
			}
			
			// A default distance is shown as empty, matching the picker, which pre-checks only
			// non-default distances.
			if (race.multiDistance() && racer.getDistance() != null && !racer.getDistance().isDefault()) 
			{
				distance.setText(racer.getDistance().getName());
			}
			else
			{
				if (distance != null) {
					distance.setText("");
				}
			}
			
			if (race.multiCategory() && racer.getCategory() != null) 
			{
				category.setText(racer.getCategory().getName());
			}
			else
			{
				if (category != null) {
					category.setText("");
				}
			}
			
			if ( handicap != null ) 
			{
				if (race.handicaps()) {
					handicap.setText(formatHandicapValue());
				}
				else {
					handicap.setText("");
				}
			}
			
			if ( penalties != null )
			{
				if (race.penalties()) {
					penalties.setText(formatPenaltyValue());
				}
				else {
					penalties.setText("");
				}
			}
			
			if (team != null) {
				if ( racer.getTeam() != null ) {
					team.setText(racer.getTeam().getName());
				}
				else {
					team.setText("");
				}
			}
			
			if (racer.getTeam2() != null)
			{
				team2.setText(racer.getTeam2().getName());
			}
			else
			{
				team2.setText("");
			}
			
			if (age != null)
			{
				if (race.racerBirthYear())
				{
					age.setText(RaceUtils.dateOfBirthToString(racer.getDateOfBirth()));
				}
				else
				{
					age.setText(RaceUtils.ageToString(racer.getAge()));
				}
			}
			
			if (gender != null)
			{
				if (racer.getGender() != Racer.Gender.None)
				{
					gender.setText(race.genderIdToString(racer.getGender()));
				}
				else
				{
					gender.setText("");
				}
			}
			
			if (email != null)
			{
				email.setText(racer.getEmail());
			}
		
			if (info1 != null)
			{
				info1.setText(racer.getInfo1());
			}
			
			if (info2 != null)
			{
				info2.setText(racer.getInfo2());
			}
			
			// Info3 to Info5 live in the racer's named property map rather than in fields; a
			// missing property shows as empty.
			HashMap<String,RacerProperty> props = racer.getProperties();
			RacerProperty prop;
		
			if (info3 != null)
			{
				prop = props.get("Info3");
				info3.setText((prop != null) ? prop.getValue() : "");
			}
			if (info4 != null)
			{
				prop = props.get("Info4");
				info4.setText((prop != null) ? prop.getValue() : "");
			}
			if (info5 != null)
			{
				prop = props.get("Info5");
				info5.setText((prop != null) ? prop.getValue() : "");
			}
			
			if (rfid != null) 
			{
				// A new racer with no tag takes the chip id handed in. This writes the racer
				// itself, not just the field.
				if (racer.getRfidTag() == null || TextUtils.isEmpty(racer.getRfidTag()) ) {
					if (addRacer && chipId != null)
					{
						racer.setRfidTag(chipId);
					}
				}
				rfid.setText(racer.getRfidTag());
			}
			
			if (rfid2 != null)
			{	
				rfid2.setText(racer.getRfidTag2());
			}
			
			if (readerAddress != null && antennaId != null && peakSignal != null)
			{
				// Reader details are filled only when the boxes were made visible and a tap
				// exists. For one reader type a battery value of 0 shows OK and anything else low;
				// for the other it is divided by 100, so 375 shows "3.75". Other readers show
				// signal strength to two decimals.
				if (readerAddress.getVisibility() == View.VISIBLE && tap != null)
				{
					readerAddress.setInfo(tap.getReader());
					antennaId.setInfo(String.format("%d", tap.getAntennaId()));
					if (race.getChipTimingSystem() == RFIDReader.ReaderType.MyLaps || race.getChipTimingSystem() == RFIDReader.ReaderType.Feibot)
					{
						peakSignal.setInfo(race.getChipTimingSystem() == RFIDReader.ReaderType.MyLaps ? (tap.getBattery() == 0 ? getString(R.string.OK) : getString(R.string.low)) :
							String.format("%.2f", (double)tap.getBattery()/100));
					}
					else
					{
						peakSignal.setInfo(String.format("%.2f", tap.getSignalStrength()));
					}
				}
			}
			
			if (device != null)
			{
				if (device.getVisibility() == View.VISIBLE && tap != null)
				{
					device.setInfo(tap.getClient());
				}
			}
		}
		else
		{
			clearControls();
		}
	}
    
    /**
     * Empties every field and resets both commit flags, then prompts for new racer data; used when
     * there is no racer.
     */
    protected void clearControls()
    {
		dontValidateName = false;
    	onEditorActionDone = false;
    	name.setText("");
		wave.setText("");
		starttime.setText("");
		if (gatetime != null)
			gatetime.setInfo("");
		if (bib != null)
			bib.setText("");
		distance.setText("");
		category.setText("");
		if (team != null)
			team.setText("");
		team2.setText("");
		if (age != null)
			age.setText("");
		if (gender != null)
			gender.setText("");
		if (handicap != null)
			handicap.setText("");
		if (penalties != null)
			penalties.setText("");
		if (email != null)
			email.setText("");
		if (info1 != null)
			info1.setText("");
		if (info2 != null)
			info2.setText("");
		if (info3 != null)
			info3.setText("");
		if (info4 != null)
			info4.setText("");
		if (info5 != null)
			info5.setText("");
		if (rfid != null)
			rfid.setText("");
		if (rfid2 != null)
			rfid2.setText("");
		if (readerAddress != null)
			readerAddress.setInfo("");
		if (antennaId != null)
			antennaId.setInfo("");
		if (peakSignal != null)
			peakSignal.setInfo("");
		if (device != null)
			device.setInfo("");
        setStatusText(getResources().getString(R.string.enter_racer_data));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {	
    	super.onActivityResult(requestCode, resultCode, data);
    	onResultSelected(requestCode, resultCode, data);
    }
    
    /**
     * Common handler for activity and dialog results. With no data nothing changes. If the picker
     * returns a positive "RID" for a different racer, the screen first switches to that racer; an
     * unknown id aborts, so the selection is not applied to the wrong racer.
     */
    protected void onResultSelected(int requestCode, int resultCode, Intent data)
    {
    	String selection;
    	int code=0;
    	
    	dontValidateName = false;
    	
     	if (data == null) {
    		return;
    	}
     	
        long newId = data.getLongExtra("RID", racerId);

        if (newId > 0 && newId != racerId) {
        	Racer newRacer = race.findRacer(newId);

        	if (newRacer == null) {
        		return ;
        	}
        	racer = newRacer;
        	racerId = racer.getId();
        	position = racerList.indexOf(racer);
        	updateControls();
        }
        
		switch (requestCode) {
			case PICK_A_RACER :
				if (resultCode == RESULT_OK)
				{
					selection = data.getStringExtra("Selection");
	 				// A name selection is applied only when it is non-empty and differs ignoring
	 				// case, then goes through the same validation as typed input.
	 				if (!TextUtils.isEmpty(selection) && (selection.compareToIgnoreCase(racer.getName()) != 0)) {
	 					name.setText(selection);
	 					updateRacerName(name.getEditBox());
	 				}
				}
				break;
				
			case PICK_A_TEAM :
				if (resultCode == RESULT_OK)
				{
					selection = data.getStringExtra("Selection");
					team.setText(selection);
					updateRacerTeam(team.getEditBox(), Team.TeamType.Team);
				}
				break;

			case PICK_A_TEAM2 :
				if (resultCode == RESULT_OK)
				{
					selection = data.getStringExtra("Selection");
					team2.setText(selection);
					updateRacerTeam(team2.getEditBox(), Team.TeamType.Team2);
				}
				break;
			
			case PICK_A_DISTANCE :
				if (resultCode == RESULT_OK)
				{
					selection = data.getStringExtra("Selection");
					distance.setText(selection);
					updateRacerDistance(distance.getEditBox());
				}
				break;
				
			case PICK_A_CATEGORY :
				if (resultCode == RESULT_OK)
				{
					selection = data.getStringExtra("Selection");
					category.setText(selection);
					updateRacerCategory(category.getEditBox());
				}
				break;
			
			// The bib selector returns an int. On change the old bib is released in the assignment
			// map and the new one reserved unless negative. Example: bib 12 changed to 15 releases
			// 12, reserves 15, puts "15" in the field and validates it.
			case PICK_A_BIB :
				if (resultCode == RESULT_OK) {
					code = data.getIntExtra("Selection", racer.getIntBib());
					if (code != racer.getIntBib()) {
						race.getAmap().release(racer.getIntBib());
						if (code >= 0)
							race.getAmap().reserve(code, racer);
						bib.setText(RaceUtils.bibToString(code));
						updateRacerBib(bib.getEditBox());
					}
				}
				break;
			
			// The selection is parsed as an int, with a null selection giving 0. In birth-year
			// mode it is compared with the year of the current date of birth; if different, it is
			// turned into a date, shown, and reparsed by updateRacerDateOfBirth. In age mode it
			// goes to updateRacerAge.
			case PICK_AN_AGE :
				if (resultCode == RESULT_OK) {
					selection = data.getStringExtra("Selection");
					int newAge = 0;
					if (selection != null) {
						newAge = Integer.parseInt(selection);
					}
					if (race.racerBirthYear())
					{
						if (newAge != RaceUtils.yearFromTime(racer.getDateOfBirth()))
						{
							long newdob = RaceUtils.timeFromYear(newAge); 
							age.setText(RaceUtils.dateOfBirthToString(newdob));
							updateRacerDateOfBirth(age.getEditBox());
						}
					}
					else
					{
						if (newAge != racer.getAge())
						{
							age.setText(RaceUtils.ageToString(newAge));
							updateRacerAge(age.getEditBox());
						}
					}
				}
				break;

			case PICK_A_WAVE :
				if (resultCode == RESULT_OK) {
					selection = data.getStringExtra("Selection");
					wave.setText(selection);
					updateRacerWave(wave.getEditBox());
				}
				break;

			// The interval slot is swapped in the assignment map the same way as bibs. The field
			// briefly holds the raw slot number so updateRacerInterval can parse it; that method
			// then replaces it with the formatted time.
			case PICK_A_STARTTIME :
				if (resultCode == RESULT_OK) {
					code = data.getIntExtra("Selection", racer.getInterval());
					if (code != racer.getInterval()) {
						race.getAmap().release(racer.getInterval());
						if (code >= 0)
							race.getAmap().reserve(code, racer);
						starttime.setText(String.format(Locale.getDefault(), "%d", code));
						updateRacerInterval(starttime.getEditBox());
					}
				}
				break;
				
			case PICK_A_GENDER :
				if (resultCode == RESULT_OK) {
					selection = data.getStringExtra("Selection");
					gender.setText(selection);
					updateRacerGender(gender.getEditBox());
				}
				break;

			// Handicap type 5 arrives as a double extra in seconds (shown as a time after
			// multiplying by 1000); other types arrive as text and are parsed. Parse failures are
			// swallowed, leaving 0.0, and nothing is written when the value equals the current
			// handicap.
			case PICK_A_HANDICAP :
				if (resultCode == RESULT_OK)
				{
					double handicapValue = 0.0;
					selection = data.getStringExtra("Selection");
					try
					{
						if (race.getHandicap().getType() != 5)
						{
							if (selection != null)
								handicapValue = Double.parseDouble(selection);
						}
						else
						{
							handicapValue = data.getDoubleExtra("Handicap", 0.0);
						}
					}
					catch (Exception e)
					{	
					}
					if (handicapValue != racer.getHandicap())
					{
						if (race.getHandicap().getType() != 5)
							handicap.setText(selection);
						else
							handicap.setText(RaceUtils.timeToString((long) ((double)handicapValue * 1000)));
						updateRacerHandicap(handicap.getEditBox(), handicapValue);
					}
				}
				break;

			case PICK_A_PENALTY :
				if (resultCode == RESULT_OK)
				{
					// Penalty values arrive as one array, applied by position in
					// updateRacerPenalties; a missing array changes nothing.
					double [] pvalues = data.getDoubleArrayExtra("Penalties");
					if (pvalues != null) 
					{
						updateRacerPenalties(penalties.getEditBox(), pvalues);
					}
				}
				break;
				
		}		
    }
    
	/**
	 * Opens the inline time editor. Type 0 edits the race time, type 1 the start time; the type is
	 * stored as the context object so onEditorEnter knows which event to send.
	 */
	protected void showTimeEditor(int type)
	{
    	Resources resources = getResources();
		
    	if (type == 0) { // edit race time
            timeEditor.setAccuracy(race.getAccuracy());
            timeEditor.setTime(racer.getRaceTime());
            timeEditor.setStatusButtonVisibility(View.VISIBLE);
            timeEditor.setContextObj(0);
            // On the pro licence with a start list the cancel button is reused as "laps behind",
            // which onEditorClose handles; otherwise it is hidden.
            if (theApp.isPro() && race.useStartList()) {
            	timeEditor.setCancelButtonText(resources.getString(R.string.lapsbehind));
            	timeEditor.setCancelButtonTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.te_control_medium_text_size));
            }
            else {
            	timeEditor.setCancelButtonVisibility(View.INVISIBLE);
            }
            // The status button either offers to undo the racer's failed state or opens the list
            // of status options in onEditorStatus.
            if (racer.failed()) {
                timeEditor.setStatusButtonText(resources.getString(R.string.Undo) + " " + racer.formatState());
                timeEditor.setStatusButtonTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.te_control_medium_text_size));
            }
            else {
                timeEditor.setStatusButtonText(resources.getString(R.string.dnsdnfdsq));
                timeEditor.setStatusButtonTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.te_control_small_text_size));
            }
            setStatusText(String.format(Locale.getDefault(), resources.getString(R.string.edit_finishtime_for), racer.getName()));
		}
    	else if (type == 1){ // edit start time
    		timeEditor.setAccuracy(race.getAccuracy());
            timeEditor.setTime(racer.getStartTime());
            timeEditor.setStatusButtonVisibility(View.GONE);
            timeEditor.setContextObj(1);
            timeEditor.setCancelButtonText(resources.getString(R.string.Cancel));
            setStatusText(String.format(Locale.getDefault(), resources.getString(R.string.edit_starttime_for), racer.getName()));
    	}
		timeEditor.setVisibility(View.VISIBLE);
	}
    
	@Override
	public void onEditorEnter(TimeEditor timeEditor)
	{
		// The sign is dropped, so a negative entry is treated as its absolute value.
		long racetime = Math.abs(timeEditor.getTime());
        int type = (Integer) (timeEditor.getContextObj());
        
        if (type == 0){ // update race time
            // A racer still being added is first registered with the timer, so the event that
            // follows refers to a racer the timer knows.
            if (addRacer)
            {
            	raceTimer.synchAddRacer(racer, listType == LIST_TYPE_RESULTS);
            }
    			
    		RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_RACE_TIME);
        	event.setRacer(racer);
        	event.setTime(racetime);        	
        	raceTimer.addEvent(event);
        }
        else if (type == 1){ // update start time
            if (addRacer)
            {
            	raceTimer.synchAddRacer(racer, listType == LIST_TYPE_RESULTS);
            }
    		// Start-time changes are broadcast, flagged as a new racer in add mode, and carry
    		// sequence -1, unlike interval edits, which send the interval number.
    		RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_START_TIME);        	
    		event.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE);
            if (addRacer) {
            	event.addOption(RaceTimer.OPTION_NEW_RACER);
            }
    		event.setRacer(racer);
    		event.setTime(racetime);
    		event.setSequence(-1);
    		raceTimer.addEvent(event);
        }
     	
		timeEditor.setVisibility(View.GONE);
	}
	
	/**
	 * The status button. For a failed racer it sends status 0 to undo the failure, adding the
	 * results-update option in results. Otherwise it offers a choice of statuses.
	 */
	@Override
	public void onEditorStatus(TimeEditor timeEditor)
	{
        if (racer.failed())
        {
            boolean bDNS = racer.DNS();
            
            if (addRacer) {
            	raceTimer.synchAddRacer(racer, listType == LIST_TYPE_RESULTS);
            }
            
            RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
            event.setRacer(racer);
            event.setRacerStatus(0);
            event.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE);
            if (listType == LIST_TYPE_RESULTS) {
            	event.addOption(RaceTimer.OPTION_RESULTS_UPDATE);
            }
            raceTimer.addEvent(event);
            
            // In a completed race a racer left with no race time keeps the editor open with the
            // options label restored, so a time can be entered; otherwise the editor closes.
            if (racer.getRaceTime() == 0 && race.isCompleted())
            {
                this.timeEditor.setStatusButtonText(getResources().getString(R.string.dnsdnfdsq));
                this.timeEditor.setStatusButtonTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.te_control_small_text_size));
            }
            else
            {
		        timeEditor.setVisibility(View.GONE);
            }
            
            // Undoing a DNS in the results list sets validate.
            if (listType == LIST_TYPE_RESULTS && bDNS)
            {
            	validate = true;
            }
        	return;
        }
		
		AlertDialog.Builder builder = new AlertDialog.Builder(RacerConfig.this);

	    builder.setTitle(String.format(getResources().getString(R.string.choose_option_for), this.racer.getDisplayName()));
	    
	    builder.setItems(R.array.dnf_options, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) 
	        {
            	// The first three dialog items map to statuses 4, 16 and 8 in that order; any
            	// later item only closes the dialog.
            	if (item < 3)
            	{
                    if (addRacer) {
                    	raceTimer.synchAddRacer(racer, listType == LIST_TYPE_RESULTS);
                    }
                    
                    RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
                    event.setRacer(racer);
                    if (item == 0)
	        			event.setRacerStatus(4);
	        		else if (item == 1)
	        		  	event.setRacerStatus(16);
	        		else
	        			event.setRacerStatus(8);
                    event.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE);
                   	raceTimer.addEvent(event);
            	}
            	
                dialog.dismiss();
	        }
	    });
	    
	    AlertDialog alert = builder.create();
	    alert.setCanceledOnTouchOutside(false);
	    alert.show();
	    // The editor is hidden at once while the dialog stays up; the choice is applied later by
	    // the dialog's click handler.
	    timeEditor.setVisibility(View.GONE);
	}
	
	@Override
	public void onEditorClose(TimeEditor timeEditor)
	{
		timeEditor.setVisibility(View.GONE);
		// A plain close ends here. Otherwise the cancel button acted as "laps behind" and a number
		// picker opens.
		if (timeEditor.getCloseMeansClose()) {
	        return;
		}
		
		Resources resources = FenraroApplication.getContext().getResources();

		// The picker offers 1 to maxLaps, capped at 100 and, for multi-lap races, at the
		// distance's lap count. Example: 5 laps gives 1 to 5; 250 laps gives 1 to 100. The choice
		// arrives in onDialogPositiveClick.
		int maxLaps = 100;
		if (race.multiLap()) {
			maxLaps = Math.min(racer.getDistance().getLapCount(), maxLaps);
		}
		NumberPickerDialog numDialog = NumberPickerDialog.newInstance(resources.getString(R.string.select_laps_behind), 1, 1, maxLaps);
        numDialog.setShowOption(false);
        numDialog.setRequestCode(1);
        numDialog.setListener(this);
        numDialog.setObjectTag(racer);
        showDialog(numDialog, "numberpicker");
	}
	
    /**
     * Validates a typed or picked name after trimming. A case-only change is simply written. A
     * name held by no racer is accepted; for local races it is also added to the name list (1 for
     * relay, 0 otherwise). A name held by another racer is rejected and the old name restored.
     */
    private void updateRacerName(TextView view)
    {
    	String sNewName = view.getText().toString().trim();
    	if (!TextUtils.isEmpty(sNewName))
    	{
    		if (sNewName.equalsIgnoreCase(racer.getName()))
    		{
    			racer.setName(sNewName);
    		}
    		else
    		{
    			Racer match = race.findRacerByName(sNewName);
    			if (match == null)
    			{
    				racer.setName(sNewName);
    				if (race.isLocal()) {
    					NameObject.addNewName(sNewName, race.relayRace() ? 1 : 0);
    				}
    				String s = String.format(Locale.getDefault(), getString(R.string.racer_details_format), sNewName);
    				setStatusText(s);
    			}
    			else if (match != racer) 
    			{
    				view.setText(racer.getName()); // name change unacceptable
    				String s = getString(race.useStartList() ? R.string.duplicate_racer : R.string.duplicate_racer_results);
    				showAlert(String.format(Locale.getDefault(), s, sNewName), true);
    			}
    		}
    	}
    	else
    	{
    		// An empty name is refused when names are used and the race has a start list or no
    		// bibs; the alert is suppressed while the name picker is open. In every other case the
    		// name is cleared.
    		if (race.useNames() && (race.useStartList() || !race.useBibs()))
    		{
    			if (!dontValidateName) {
    				showAlert(getString(R.string.empty_name), true);
    			}
    		}
    		else
    		{
    			racer.setName("");
    		}
    	}
    }
    
    /**
     * Empty text leaves the wave as is. A name not found creates a new wave. Re-entering the
     * racer's current wave nulls wave, so no change event is sent; otherwise a started race gets a
     * reconfigure event carrying the new wave.
     */
    private void updateRacerWave(TextView view)
    {
    	Wave wave = null;
    	boolean hadWave = false;
    	String sWaveName = view.getText().toString().trim();
    	if (!TextUtils.isEmpty(sWaveName))
    	{
    		wave = race.findWave(sWaveName);
			if (wave == null)
			{ // wave not found
				wave = race.createWave(sWaveName);
			}
			hadWave = racer.getWave() != null;
    		if (hadWave)
    		{
    			if  (wave != racer.getWave()) {
	    			racer.addToWave(wave);
    			}
	    		else {
	    			wave = null;
	    		}
    		}
    		else {
    			racer.addToWave(wave);
    		}
    		if (wave != null && race.isStarted() && raceTimer != null)
    		{
    	    	RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_RECONFIG);        	
    	    	// The option bits depend on whether the racer already had a wave; they are passed
    	    	// to the timer as they stand.
    	    	event.setOptions((hadWave ? 0 : 8192) | 16);
        		event.setRacer(racer);
    			event.setWave(wave);
    			raceTimer.addEvent(event);
    		}
    	}
    }
    
    /**
     * Parses an interval number. In a started race the change goes to the timer as a start-time
     * update at that interval's seconds times 1000, with the interval as sequence. Before the
     * start it is written directly, if at least -1.
     */
    private void updateRacerInterval(TextView view)
    {
    	try
    	{	
    		int nInterval = Integer.parseInt(view.getText().toString()); 
    		if (race.isStarted())
    		{
    			RaceEvent newInterval = new RaceEvent(RaceEvent.EVENT_TYPE_UPDATE_START_TIME);
    			newInterval.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE);
    			if (addRacer) {
    				newInterval.addOption(RaceTimer.OPTION_NEW_RACER);
    			}
    			newInterval.setRacer(racer);
    			newInterval.setTime(race.getIntervalSeconds(nInterval)*1000L);
    			newInterval.setSequence(nInterval);
    			raceTimer.addEvent(newInterval);
    		}
    		else
    		{
    			if (nInterval >= -1)
    				racer.setInterval(nInterval);
    		}
    	}
    	catch (Exception e)
    	{
    		// Unparsable text clears the interval (-1) only when blank; other bad text keeps the
    		// old value.
    		if (view.getText().toString().trim().isEmpty())
			{
    			racer.setInterval(-1);
			}
    	}
		// The field is always rewritten from the racer: its interval as a time, or empty when
		// below 0.
		if (racer.getInterval() >= 0)
			starttime.setText(RaceUtils.formatTimeMedium(racer.getIntervalSeconds()));
		else
			starttime.setText("");
    }
    
    /**
     * Validates and applies a bib. Numeric bibs must lie in 1 to MAX_BIBNUMBER and alphanumeric
     * bibs are kept as text. A bib owned by another racer is refused and the old bib restored; the
     * racer's own bib changes nothing.
     */
    private void updateRacerBib(TextView view)
    {
    	Object bib;
    	
    	try
    	{
    		if (!race.isAlphaNumBibs()) {
	    		bib = Integer.parseInt(view.getText().toString());
	    		if ((Integer)bib <= 0 || (Integer)bib > Race.MAX_BIBNUMBER) {
	    			String s = getString(R.string.invalid_bib);
	    			showAlert(String.format(Locale.getDefault(), s, bib, Race.MAX_BIBNUMBER), true);
	    			return;
	    		}
    		}
    		else {
    			bib = view.getText().toString();
    		}
    		Racer match = race.findRacerByBib(bib);
    		if (match != null)
    		{
    			if (match != racer)
    			{	
    				view.setText(racer.bibToString());
    				String s = getString(R.string.duplicate_bib);
    				showAlert(String.format(Locale.getDefault(), s, bib), true);
    			}
    		}
    		else
    		{
	    		racer.setBib(bib);
	    		// When bibs double as chip ids in a started chip race, and no chip id was handed
	    		// in, a new bib may match detections already recorded. The user is then asked
	    		// whether to assign them (see confirmedClicked).
	    		if (chipId == null && race.chipTiming() && race.bibIsChipId() && race.isStarted())
				{
					// look for taps already recorded for this chip id
	    			if (raceTimer != null && raceTimer.findTap(view.getText().toString(), null, false) != null) {
	    				showConfirmDialog(getString(R.string.chip_detects), CONFIRM_RFID_MATCH, getString(R.string.Yes), getString(R.string.No));
	    			}
				}
    		}
    	}
    	catch (Exception e)
    	{
    		// Non-numeric text restores the old bib; only blank text clears it.
    		if (view.getText().toString().trim().isEmpty()) {
    			racer.setBib(null);
    		}		
    		view.setText(racer.bibToString());
    	}
    }
    
    /**
     * Empty text leaves the distance unchanged. A name not found creates a distance, and the racer
     * joins it. Before the race is active, with non-custom wave starts, a default wave is sought:
     * distance plus category for the distance-category type, distance alone for the distance type.
     */
    private void updateRacerDistance(TextView view)
    {
    	Distance distance;
    	String sDistanceName = view.getText().toString().trim();
    	Wave newWave = null;
    	if (!TextUtils.isEmpty(sDistanceName))
    	{
    		distance = race.findDistance(sDistanceName);
			if (distance == null)
			{ // distance not found
				distance = race.createDistance(sDistanceName);
			}
			racer.addToDistance(distance);
	    	boolean hadWave = false;
			if (!race.isRaceActive() && race.isWaveStart() && race.getWaveType() != Race.WaveType.Custom)
			{
				hadWave = racer.getWave() != null;
				// try to assign a default wave for this distance/category
				Category category = null;
				if (race.getWaveType() == Race.WaveType.DistCat) {
					category = racer.getCategory();
				}
				else if (race.getWaveType() == Race.WaveType.Distance) {
					newWave = race.findWave(distance.getId(), 0);
				}

				if (category != null && distance != null )
				{
					newWave = race.findWave(distance.getId(), category.getId());
				}
				// The racer moves only to a found wave that differs from its current one;
				// otherwise newWave is nulled so the event below carries no wave.
				if (newWave != null && newWave != racer.getWave()) {
					racer.addToWave(newWave);
					wave.setText(newWave.getName());
				}
				else
				{
					newWave = null;
				}
			}
    		// A started race gets a reconfigure event with the new distance id and any new wave.
    		if (race.isStarted() && raceTimer != null)
    		{
    	    	RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_RECONFIG);        	
    	    	event.setOptions((hadWave ? 0 : 8192) | 16);
        		event.setRacer(racer);
    			event.setDistance(distance.getId());
    			event.setWave(newWave);
    			raceTimer.addEvent(event);
    		}
    	}
    }
    
    /**
     * Mirrors updateRacerDistance for categories. The distance-category wave type needs a
     * non-default distance, and the category type looks the wave up by category alone.
     */
    private void updateRacerCategory(TextView view)
    {
    	Category category;
    	String sCategoryName = view.getText().toString().trim();
    	Wave newWave = null;
    	if (!TextUtils.isEmpty(sCategoryName))
    	{
    		category = race.findCategory(sCategoryName);
			if (category == null)
			{ // category not found
				category = race.createCategory(sCategoryName);
			}
			racer.addToCategory(category);
	    	boolean hadWave = false;
			if (!race.isRaceActive() && race.isWaveStart() && race.getWaveType() != Race.WaveType.Custom)
			{
				hadWave = racer.getWave() != null;
				// try to assign a default wave for this distance/category
				Distance distance = null;
				if (race.getWaveType() == Race.WaveType.DistCat) {
					distance = racer.getDistance();
				}
				else if (race.getWaveType() == Race.WaveType.Category) {
					newWave = race.findWave(category.getId(), 0);
				}

				if (distance != null && !distance.isDefault() && category != null )
				{
					newWave = race.findWave(distance.getId(), category.getId());
				}
				if (newWave != null && newWave != racer.getWave()) {
					racer.addToWave(newWave);
					wave.setText(newWave.getName());
				}
				else
				{
					newWave = null;
				}
			}
    		if (race.isStarted() && raceTimer != null)
    		{
    	    	RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_RECONFIG);        	
    	    	event.setOptions((hadWave ? 0 : 8192) | 16);
        		event.setRacer(racer);
    			event.setCategory(category.getId());
    			event.setWave(newWave);
    			raceTimer.addEvent(event);
    		}
    	}
    }
    
    /**
     * Applies a team name of the given kind. With no current team, the racer joins a team from
     * createTeam. A new start-list racer added to a started mixed relay is also filled in from its
     * team.
     */
    protected void updateRacerTeam(TextView view, Team.TeamType teamType)
    {
    	Team team;
    	String sTeamName = view.getText().toString().trim();

    	if (!TextUtils.isEmpty(sTeamName))
    	{
    		team = racer.getTeam(teamType);
			if (team == null)
			{ // racer has no team yet
				team = race.createTeam(sTeamName, teamType);
				racer.addToTeam(team);
				if (addRacer && listType == LIST_TYPE_STARTLIST && race.mixedRelayRace() && race.isStarted() && teamType == Team.TeamType.Team) // add relay racers for this team
				{
					racer.initFromMyTeam();
				}
			}
    		else if (sTeamName.compareToIgnoreCase(team.getName()) == 0 && sTeamName.compareTo(team.getName()) != 0)
    		{ // rename with changed letter case
				if (FenraroApplication.getInstance().isPro() && race.isLocal()) {
					NameObject.updateName(team.getName(), sTeamName, teamType == Team.TeamType.Team ? 1 : 2);
				}
				team.setName(sTeamName);
				team.save();
    		}
    		else
    		{
    			// A different name joins an existing team or creates one; the racer's own team is
    			// left as is.
    			Team existingTeam = race.findTeam(sTeamName, teamType);
      			if (existingTeam == null) 
    			{
       				Team newTeam2 = race.createTeam(sTeamName, teamType); 
    				racer.addToTeam(newTeam2);
    			}
       			else if (existingTeam != team) {
    				racer.addToTeam(existingTeam);
    			}
    		}
    	}
    	else
    	{ // remove current team
    		// Empty text removes the racer from its team. In a mixed relay in results every member
    		// is removed too, walking from the end so indexes stay valid if removal shrinks the
    		// list.
    		Team currentTeam = racer.getTeam(teamType);
    		if (currentTeam == null)
    			return;
    		if (teamType == Team.TeamType.Team)
    			racer.removeFromTeam(true);
    		else
    			racer.removeFromTeam2(true);
    		if (listType == LIST_TYPE_RESULTS && race.mixedRelayRace())
    		{
    			ArrayList<Racer> teamMembers = currentTeam.getMembers();
    			for (int nTeamIndex = teamMembers.size()-1; nTeamIndex >= 0; nTeamIndex--)
    			{
    				Racer member = teamMembers.get(nTeamIndex);
    				if (teamType == Team.TeamType.Team)
    					member.removeFromTeam(true);
    				else
    					member.removeFromTeam2(true);
    			}
    		}
    	}
    }
    
    /**
     * Accepts ages 0 to 99 and derives birth year as current year minus age. Age 0 gives year 0,
     * which clears the birth year and empties the field. The handicap text is refreshed because
     * handicaps can depend on age.
     */
    private void updateRacerAge(TextView view)
    {
    	try
    	{	
    		int nNewAge = Integer.parseInt(view.getText().toString()); 
    		if (nNewAge >= 0 && nNewAge < 100) {
    			racer.setAge(nNewAge);     			
    			// update year of birth to match
    			int nYearOfBirth = 0;
    			if (nNewAge != 0) 
    			{
    				nYearOfBirth = RaceUtils.yearFromTime(System.currentTimeMillis()) - nNewAge; 
    			}
        		racer.setDateOfBirth(RaceUtils.timeFromYear(nYearOfBirth));
        		if (nNewAge == 0)
        		{ // age zero means no specified birth year, so clear as well
        			view.setText("");
        		}
    			if (race.handicaps())
    			{
    				handicap.setText(formatHandicapValue());
    			}
    		}
    		else {
    			showAlert(getResources().getString(R.string.invalid_age), true);
    			view.setText(RaceUtils.ageToString(racer.getAge()));
    		}
    	}
    	catch (Exception e)
    	{
    		// Non-numeric text restores the old age; blank text clears both age and date of birth
    		// first.
    		if (view.getText().toString().trim().isEmpty())
			{
    			racer.setAge(0);
    			racer.setDateOfBirth(0);
			}
    		view.setText(RaceUtils.ageToString(racer.getAge()));
    	}
    }
    
    /**
     * Accepts birth years from 1900 to the current year, and 1900 clears it. Age is current year
     * minus birth year plus 1, so a year 35 before the current one gives age 36. Out-of-range
     * years raise an alert and restore the old value.
     */
    private void updateRacerDateOfBirth(TextView view)
    {
    	try
    	{	
    		int nCurrentYear = RaceUtils.yearFromTime(System.currentTimeMillis());
    		int nNewYear = Integer.parseInt(view.getText().toString());
    		if (nNewYear >= 1900 && nNewYear <= nCurrentYear)
    		{
    			if (nNewYear == 1900)
    			{ // Clear birth year
    				nNewYear = 0;
    			}
    			long lDateOfBirth = RaceUtils.timeFromYear(nNewYear); 
    			racer.setDateOfBirth(lDateOfBirth);
    			int nAge = 0;
    			if (nNewYear != 0)
    			{ // year specified, so calculate Age 
    				nAge = nCurrentYear - nNewYear + 1;	
    			}
    			racer.setAge(nAge);
    			if (nNewYear == 0) 
    			{ // Clear the field when Year-Of-Birth removed
    				view.setText("");
    			}
    			if (race.handicaps())
    			{
    				handicap.setText(formatHandicapValue());
    			} 
    		}
    		else {
    			showAlert(RaceUtils.formatString(getResources().getString(R.string.invalid_yearofbirth), nCurrentYear), true);
    			view.setText(RaceUtils.dateOfBirthToString(racer.getDateOfBirth()));
    		}
    	}
    	catch (Exception e)
    	{
    		if (view.getText().toString().trim().isEmpty())
			{
    			racer.setAge(0);
    			racer.setDateOfBirth(0);	
			}
    		view.setText(RaceUtils.dateOfBirthToString(racer.getDateOfBirth()));
    	}
    }
    
    /**
     * Blank text clears the gender; other text is mapped by the race. The handicap text is
     * refreshed because type 4 handicaps use gender.
     */
    private void updateRacerGender(TextView view)
    {
   		String sGender = view.getText().toString().trim();
   		if (!sGender.isEmpty()) {
   			racer.setGender(race.stringToGenderId(sGender));
   		}
   		else
   		{
			racer.setGender(Racer.Gender.None);
   		}
		if (race.handicaps())
		{
			handicap.setText(formatHandicapValue());
		}
    }
    
    /**
     * Non-type-5 handicaps are parsed from the field; type 5 takes the value passed in. On a parse
     * error only blank text resets to 0, and the field is reformatted from the racer.
     */
    private void updateRacerHandicap(TextView view, double dHandicap)
    {
    	try
    	{
    		if (race.getHandicap().getType() != 5)
    		{
    			double newHandicap = Double.parseDouble(view.getText().toString());
    			racer.setHandicap(newHandicap);
    		}
    		else
    		{
    			racer.setHandicap(dHandicap);
    		}
    	}
    	catch (NumberFormatException e)
    	{
    		if (view.getText().toString().trim().isEmpty())
			{
    			racer.setHandicap(0);
			}
    		view.setText(racer.formatHandicap(false));
    	}
    }
    
    /**
     * Applies picked values to the racer's penalties in sorted order, so value i goes to the i-th
     * penalty. Missing penalties are created, numbered i+1 with value 0, before being set.
     * Example: 2 penalties and 3 values create penalty 3. Penalties beyond the values are left
     * untouched.
     */
    private void updateRacerPenalties(TextView view, double[] newvalues)
    {
		ArrayList<RacerPenalty> penalties = racer.getPenalties();
		RacerPenaltyComparator comparator = new RacerPenaltyComparator();
		Collections.sort(penalties, comparator);
		for (int i=0; i < newvalues.length; i++)
		{
			if (i == penalties.size())
			{
				RacerPenalty newPenalty = racer.addNewPenalty(i + 1, 0);
				penalties.add(newPenalty);
			}
			RacerPenalty penalty = penalties.get(i); 
			penalty.setValue(newvalues[i]);
			penalty.save();
		}
    	this.penalties.setText(formatPenaltyValue());
    }

    /**
     * Applies chip tag 1 or 2 from the field. Nothing happens when the text equals a non-empty old
     * tag. Non-empty text must have the race's chip id length, when one is set, and be hex when
     * required; a failure alerts and restores the old tag.
     */
    private void updateRacerTag(TextView view, int tag)
    {
    	String rfid = view.getText().toString().trim();
    	String old;
    	if (tag == 1) {
    		old = racer.getRfidTag();
    	}
    	else {
    		old = racer.getRfidTag2();
    	}

    	if (TextUtils.isEmpty(old) || rfid.compareTo(old) != 0) 
    	{
    		Resources r = getResources();
    		if (rfid.length() > 0) 
    		{
	    		if (race.getChipIdLength() > 0 && rfid.length() != race.getChipIdLength())
	    		{
	    			String s = String.format(r.getString(R.string.invalid_chipid_length), race.getChipIdLength());
	    			showAlert(s, true);
		    		// restore prior id
	    			if (tag == 1) {
			    		view.setText(racer.getRfidTag());
	    			}
	    			else {
			    		view.setText(racer.getRfidTag2());
	    			}
	    			return;
	    		}
	    		else if (race.isHexChipId() && !LLRPUtils.validHexString(rfid))
	    		{
	    			showAlert(getString(R.string.invalid_hexchipid), true);
		    		// restore prior id
	    			if (tag == 1) {
			    		view.setText(racer.getRfidTag());
	    			}
	    			else {
			    		view.setText(racer.getRfidTag2());
	    			}
	    			return;
	    		}
    		}
    		
    		// A tag held by another racer is refused, with the old tag restored; otherwise it is
    		// written.
    		Racer match = race.findRacerByTag(rfid);
			if (match != null && match != racer)
			{
				String s = r.getString(R.string.duplicate_tag);
				String msg = String.format(Locale.getDefault(), s, rfid, match.getName());
	    		// restore prior id
    			if (tag == 1) {
		    		view.setText(racer.getRfidTag());
    			}
    			else {
    	    		view.setText(racer.getRfidTag2());
    			}
				showAlert(msg, true);
			}
			else
			{
				if (tag == 1) {
					racer.setRfidTag(rfid);
				}
				else {
					racer.setRfidTag2(rfid);
				}
    			// With one tag per racer, or several tags and at least one set, a started race
    			// without a handed-in chip id is searched for recorded detections. With several
    			// tags both tags are searched, and a hit offers to assign them.
    			boolean bContested = race.getTagCount() > 1 && ((racer.getRfidTag() != null) || (racer.getRfidTag2() != null));
                if (chipId == null && race.isStarted() && raceTimer != null && ((race.getTagCount() == 1) || bContested))
				{
					// look for taps already recorded for these chip ids
					Tap match2 = raceTimer.findTap(racer.getRfidTag(), bContested ? racer.getRfidTag2() : null, false);
					if (match2 != null) {
						showConfirmDialog(getString(R.string.chip_detects), CONFIRM_RFID_MATCH, getString(R.string.Yes), getString(R.string.No));
					}
				}
			}
    	}
    }
    
    /**
     * Refreshes the racer's derived handicap and formats it. A non-positive value, for any type
     * but 5, shows "Calculated" for types 3 and 4, "100" for type 1, "1" for type 2, else empty.
     * Type 4 women get the gender factor applied. Other values use up to 5 decimals, so
     * 0.912345678 shows "0.91235"; type 5 is seconds shown as a time.
     */
    protected String formatHandicapValue()
    {
    	Resources resources = getResources();
    	int nHandicapType = race.getHandicap().getType(); 
    	racer.updateHandicap();
    	double dHandicap = racer.getHandicap();
    	
    	if (dHandicap <= 0 && nHandicapType != 5)
    	{
    		if (nHandicapType == 3 || nHandicapType == 4 )
    		{
    			return resources.getString(R.string.Calculated);
    		}
    		else if (nHandicapType == 1)
    		{
    			return Integer.toString(100);
    		}
    		else if (nHandicapType == 2)
    		{
    			return Integer.toString(1);
    		}
    		return "";
    	}
    	if (nHandicapType == 4 && racer.getGender() == Racer.Gender.Female)
    	{
    		dHandicap *= racer.genderHandicap();
    	}
    	if (nHandicapType != 5)
		{
    		DecimalFormat formatter = new DecimalFormat();
    		formatter.setMaximumFractionDigits(5); 
    		return formatter.format(dHandicap);
		}
    	else
    	{
    		return RaceUtils.timeToString((long) (dHandicap * 1000), 10, 1);
    	}
    }

    /**
     * Lap-order races point to the penalty list instead of a total. Otherwise the racer's total is
     * shown: numeric penalties on the 0 to 5 scale as a truncated whole number (3.7 shows "3"),
     * other numeric ones with up to 5 decimals, and non-numeric ones as a time.
     */
    protected String formatPenaltyValue()
    {
    	Resources resources = getResources();
    	Penalty penalty = race.getPenalty();
    	
    	if (!race.lapOrder())
		{
			double dTotalPenalties = racer.totalPenalties();
	    	if (penalty.isNumeric())
	    	{
	        	if (penalty.value0to5())
	        	{
	    			return Long.toString((long)dTotalPenalties);
	        	}
	    		DecimalFormat formatter = new DecimalFormat();
	    		formatter.setMaximumFractionDigits(5); 
	    		return formatter.format(dTotalPenalties);
	    	}
	    	return RaceUtils.formatTimeMedium((long)dTotalPenalties);
		}
		return resources.getString(R.string.see_penalties);

    }
    
	/**
	 * On confirming the chip-detection prompt, queues an event assigning recorded detections to
	 * the racer. For a finished racer it also unassigns tags. The nav bar's left button is then
	 * hidden.
	 */
	@Override
    protected void confirmedClicked(long tag)
    {
        if (tag == CONFIRM_RFID_MATCH)
        {
        	RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_ASSIGN_CHIPDETECTS_TO_RACER);
        	event.setRacer(racer);
        	if (racer.done())
        		event.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE | RaceTimer.OPTION_UNASSIGN_TAGS);
        	else
        		event.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE);
	    	raceTimer.addEvent(event);
	    	navBar.hideLeftButton(true);
        }
    }

    /**
     * The picker's Next applies the current selection, saves the racer, and records the next index
     * as the list selection; a missing "Next" gives -1, which updateActivityStack ignores.
     */
    @Override
    public void onNamePickerNext(NamePicker picker, int requestCode, Intent data) {
    	onResultSelected(requestCode, RESULT_OK, data);
    	racer.save(false);
        updateActivityStack(data.getIntExtra("Next", -1));
    }
    
    @Override
    public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
    	onResultSelected(requestCode, resultCode, data);
     }
    
    /**
     * Names typed in a picker become distances (list type 3) or categories (list type 4) if
     * missing; other list types are ignored here.
     */
    @Override
    public void onNameAdded(NamePicker picker, String newname, int listType) {
    	if (TextUtils.isEmpty(newname)) {
    		return;
    	}
    	if (listType == 3)
    	{
    		if (race.findDistance(newname) == null) {
    			race.createDistance(newname);
    		}
    	}
    	else if (listType == 4)
    	{
    		if (race.findCategory(newname) == null) {
    			race.createCategory(newname);
    		}
    	}
    }
    
    /**
     * Hides the soft keyboard for the view's window and forgets the focused field even when view
     * is null.
     */
    protected void hideSoftKeyboard(View view)
    {
    	if (view != null) {
    		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(INPUT_METHOD_SERVICE);
    		if (imm != null) {
    			imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    		}
    	}
    	focusedCombo = null;
    }
    
    /**
     * Losing focus commits the field unless its done action already did. Gaining focus records it.
     * The flag is cleared on every call, so only the first focus loss after a done action is
     * skipped.
     */
    @Override
	public void cbOnFocusChanged(boolean hasFocus, ComboBox cb, TextView view)
	{
    	if (!hasFocus) 
    	{
   			if (!onEditorActionDone)
    		{
    			cbOnEditorActionDone(cb, view);
    		}
    	}
    	else
    	{
    		focusedCombo = cb;
    	}
    	onEditorActionDone = false;
	}
    
    /**
     * When the keyboard hides, focus moves to a placeholder view so no edit box keeps it. When it
     * shows with no tracked field, the field is recovered from the focused EditText, whose tag
     * holds its ComboBox.
     */
    @Override
    public void onKeyboardStateChanged(boolean visible)
    {
    	if (!visible)
    	{
    		// view is not focused
    		focusedCombo = null;
    		// set focus on place holder
    		View holder = findViewById(R.id.hidefocus);
 			if (holder != null) holder.requestFocus();
    	}
    	else if (focusedCombo == null)
    	{
    		View view = getCurrentFocus();
    		if ((view instanceof EditText ) && (view.getTag() instanceof ComboBox))
    		{
    			focusedCombo = (ComboBox)view.getTag();
    		}
    	}
    }
    
    /**
     * Commits a field's text by identity of its combo, dispatching to the matching update helper.
     * With no racer nothing is done and false is returned.
     */
    @Override
	public boolean cbOnEditorActionDone(ComboBox cb, TextView view)
	{
    	focusedCombo = null;

    	if (racer == null)
    		return false;
    	
    	String sValue;
    	
    	if (cb == name)
    	{
    		updateRacerName(view);
    	}
    	else if (cb == wave)
    	{
    		updateRacerWave(view);
    	}
    	else if (cb == starttime)
    	{
    		updateRacerInterval(view);
    	}
    	else if (cb == bib)
    	{
    		updateRacerBib(view);
    	}
    	else if (cb == distance)
    	{
    		updateRacerDistance(view);
    	}
    	else if (cb == category)
    	{
    		updateRacerCategory(view);
    	}
    	else if (cb == team)
    	{
    		updateRacerTeam(view, Team.TeamType.Team);
    	}
    	else if (cb == team2)
    	{
    		updateRacerTeam(view, Team.TeamType.Team2);
    	}
    	else if (cb == age)
    	{
    		if (race.racerBirthYear()) {
    			updateRacerDateOfBirth(view);
    		}
    		else {
    			updateRacerAge(view);
    		}
    	}
    	else if (cb == gender)
    	{
    		updateRacerGender(view);
    	}
    	else if (cb == handicap)
    	{
    		// A type 5 handicap is committed only when the text parses; bad text leaves both the
    		// value and the field unchanged.
    		if (race.getHandicap().getType() != 5)
    		{
    			updateRacerHandicap(view, 0);
    		}
    		else
    		{
    			try {
    				double d = Double.parseDouble(view.getText().toString());
    	    		updateRacerHandicap(view, d);
    			} catch (NumberFormatException e) {	
    			}
    		}
		}
    	else if (cb == email)
    	{
        	sValue = view.getText().toString().trim();
        	racer.setEmail(sValue);
    	}
    	else if (cb == info1)
    	{
        	sValue = view.getText().toString().trim();
        	racer.setInfo1(sValue);
    	}
    	else if (cb == info2)
    	{
        	sValue = view.getText().toString().trim();
        	racer.setInfo2(sValue);
    	}
    	else if (cb == info3)
    	{	
        	sValue = view.getText().toString().trim();
    		// Info3 to Info5 are saved only when updateProperty reports a new or changed value.
    		if (updateProperty("Info3", sValue))
    		{
    			racer.saveProperties();
    		}
    	}
    	else if (cb == info4)
    	{	
        	sValue = view.getText().toString().trim();
    		if (updateProperty("Info4", sValue))
    		{
    			racer.saveProperties();
    		}
    	}
    	else if (cb == info5)
    	{
        	sValue = view.getText().toString().trim();
    		if (updateProperty("Info5", sValue))
    		{
    			racer.saveProperties();
    		}
    	}
    	else if (cb == rfid || cb == rfid2)
    	{
    		updateRacerTag(view, cb == rfid ? 1 : 2);
    	}
    	
    	// With a hardware keyboard the keyboard-hidden path is run now and true is returned,
    	// consuming the action; otherwise false lets the default action proceed.
    	onEditorActionDone = true;
		if (RaceUtils.hasHardwareKeyboard()) {
			onKeyboardStateChanged(false);
			return true;
		}
		return false;
	}
    
    /**
     * Writes a named property into the racer's map, creating it with id 0 when absent. Returns
     * true when added or changed and false when the value is already equal.
     */
    private boolean updateProperty(String name, String value)
    {
		HashMap<String,RacerProperty> props = racer.getProperties();
  		boolean save = true;
  		RacerProperty prop = props.get(name);
   		if (prop == null)
   		{
    		prop = new RacerProperty(0, name, value);
    		props.put(prop.getName(), prop);
    	}
  		else if (prop.getValue().compareTo(value) != 0)
   		{
  			prop.setValue(value);
   		}
   		else
   		{
   			save = false;
   		}
  		return save;
    }

	/**
	 * As with the name picker, Next applies the selection and saves the racer.
	 */
	@Override
	public void onRacerPenaltiesNext(RacerPenalties picker, int requestCode, Intent data) {
    	onResultSelected(requestCode, RESULT_OK, data);
    	racer.save(false);
	}

	@Override
	public void onRacerPenaltiesResult(int requestCode, int resultCode, Intent data) {
		onResultSelected(requestCode, resultCode, data);
	}

	@Override
	public void onRacerHandicapNext(RacerHandicap picker, int requestCode, Intent data) {
    	onResultSelected(requestCode, RESULT_OK, data);
    	racer.save(false);
	}

	@Override
	public void onRacerHandicapResult(int requestCode, int resultCode, Intent data) {
		onResultSelected(requestCode, resultCode, data);
	}

	/**
	 * The chosen laps-behind count is sent as the racer status with the laps-behind option; a
	 * racer still being added is registered with the timer first.
	 */
	@Override
	public void onDialogPositiveClick(NumberPickerDialog dialog) {
    	if (addRacer) {
    		raceTimer.synchAddRacer(racer, listType == LIST_TYPE_RESULTS);
    	}
        
        RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_RACER_STATUS);
        event.setOptions(RaceTimer.OPTION_LAPS_BEHIND | RaceTimer.OPTION_BROADCAST_RESPONSE);
        event.setRacer(racer);
        event.setRacerStatus(dialog.getSelectedValue());
		raceTimer.addEvent(event);
	}

	/**
	 * Cancelling the laps-behind picker changes nothing.
	 */
	@Override
	public void onDialogNegativeClick(NumberPickerDialog dialog) {
	}
}
