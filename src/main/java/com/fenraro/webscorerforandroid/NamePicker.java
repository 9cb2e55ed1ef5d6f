/*
 * Shows a list of selectable name objects in a dialog fragment and reports the user's pick to a
 * listener as an ACTION_PICK intent. An integer list type in the caller's intent decides where the
 * rows come from: stored names from the database or the current race, resource string arrays, enum
 * values or generated number ranges. onCreateView reads the intent, or rebuilds it from saved
 * state, fills `names`, checks the rows named in "Checked" and wires the nav bar, toolbar and
 * list. `selected` holds the checked rows in the order they were checked, and `currentSelection`
 * indexes into it. Edit mode swaps the row layouts and nav buttons, and EditDialog and
 * NumberPickerDialog report changes back through the callbacks at the end. When the header is
 * shown, its arrows step through the racers in the current list and report each one through
 * onNamePickerNext.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements both dialog listener interfaces so that EditDialog and NumberPickerDialog can report
 * back to this fragment. Results reach the caller only through `listener`; every call is
 * null-checked, so a picker shown without a listener closes without reporting anything.
 */
public class NamePicker extends DialogFragment implements EditDialog.EditDialogListener, NumberPickerDialog.NumberPickerDialogListener {
	/**
	 * Sentinel meaning "none", used for selectRow, currentSelection, deletePosition and the
	 * moveToNext return value. As the default maxSelected it turns the limit off, because the
	 * limit is checked only when maxSelected >= 0.
	 */
	public final static int NO_SELECTION = -1;
    /**
     * Default for currentSelection. preCheck replaces it with 0 when it checks the first matching
     * row. If nothing is checked, it stays -2 and the range checks in onRightClicked leave
     * "Selection" out of the result.
     */
    public final static int AUTO_SELECT = -2;
	private NavigationBar navBar;
	private TextView statusBar;
	private PageHeader pageHeader;
	private ListView listView;
	private ListViewAdapter listAdapter;
	private Intent intent;
	private String customTitle;
	private String customHelp;
	private String objecType;
	private String backButtonText;
	/**
	 * Opaque value from the caller, returned unchanged as the "Tag" extra of every result.
	 */
	private int tag;
	/**
	 * Largest number of rows that may be checked. It is enforced only for list type 0.
	 */
	private int maxSelected;
	private String pageTitle;
	private String rightNavText;
	private String leftNavText;
	private boolean edit;
	private boolean dismissOnSelect;
	/**
	 * Index into `selected`, not into `names`. It points at the most recently checked row.
	 */
	private int currentSelection;
	private long racerId;
	private boolean showHeader;
	private Activity myActivity;
	private FenraroApplication theApp;
	/**
	 * Checked rows in the order the user checked them. Single-choice mode drops the previous
	 * current entry before it adds a new one.
	 */
	private ArrayList<NameObject> selected;
	/**
	 * Names to pre-check, matched case-insensitively by preCheck. It is saved in
	 * onSaveInstanceState, and moveToNext rebuilds it for each racer.
	 */
	private ArrayList<CharSequence> checked;
	/**
	 * Rows shown by NameAdapter. The list position is used directly as an index here, both in
	 * getView and in the click handler.
	 */
	private ArrayList<NameObject> names;
	private int choiceMode;
	private int selectRow;
	private boolean allowUnselect;
	private boolean editable;
	private boolean editOnly;
	private boolean includeWTPReader;
	private boolean includeRaceResult;
	private boolean showAntennaCount;
	private int editButton;
	private int inputType;
	private String[] titles;
	private String[] help;
	/**
	 * Row created by an add-mode EditDialog and confirmed. When edit mode is left through Done,
	 * that row is checked and scrolled into view.
	 */
	private NameObject lastEdited;
	private int listType;
	private NamePickerListener listener;
	private SwipeDetector swipeDetector;
	/**
	 * Row currently drawn with the swipe-to-delete layout, or -1 for none.
	 */
	private int deletePosition = -1;
	/**
	 * Toolbar id of the delete-all button; 0 means the button is not shown.
	 */
	private int deleteAllButton;
	/**
	 * Index of `racer` within racerList. The header arrows use it to decide which racer comes
	 * next.
	 */
	private int position;
	private boolean useResultNameName;
	private Racer racer;
	private ArrayList<Racer> racerList;
	private BroadcastReceiver pickerReceiver;
	private int requestCode;
	/**
	 * CONTEXT_GLOBAL or CONTEXT_RACE. For list types 0 to 5 it decides whether rows come from the
	 * database or from the current race.
	 */
	private int context;
	private ToolBar toolBar;

	public final static int CONTEXT_GLOBAL = 0;
	public final static int CONTEXT_RACE = 1;

	/**
	 * Only stores the configuration intent and request code. Everything in the intent is read
	 * later in onCreateView.
	 */
	static NamePicker newInstance(Intent intent, int requestCode){
		NamePicker picker = new NamePicker();
		picker.setIntent(intent);
		picker.setRequestCode(requestCode);
		return picker;
	}
	
	/** NamePickerListener interface */
	public interface NamePickerListener
	{
		/**
		 * Called when the picker closes through Done, Cancel or auto-dismiss. The result is
		 * RESULT_OK with the selection, or RESULT_CANCELED with a "Cancelled" flag.
		 */
		void onNamePickerResult(int requestCode, int resultCode, Intent result);
		/**
		 * Called before a header arrow switches to another racer. The "Next" extra holds the racer
		 * index being moved to, and the other extras describe the pick made for the racer being
		 * left.
		 */
		void onNamePickerNext(NamePicker dialog, int requestCode, Intent result);
		/**
		 * Called after an edited or added name has been accepted and stored. The type passed is
		 * the row's NameObject type.
		 */
		void onNameAdded(NamePicker dialog, String name, int type);
	}
	
	/**
	 * Constructor
	 */
	public NamePicker(){
		
	}
	
	/**
	 * Set the activity intent with name list arrays and other
	 * parameters
	 * @param intent
	 */
	public void setIntent(Intent intent){
		// Must be called before the view is created: on a fresh start onCreateView reads this
		// intent without a null check.
		this.intent = intent;
	}
	
	/**
	 * Set the requestCode when activity returns
	 * @param requestCode
	 */
	public void setRequestCode(int requestCode){
		this.requestCode = requestCode;
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Kept for row inflation, alert builders and the local broadcast manager, which all need
		// the host activity.
		myActivity = activity;
		theApp = FenraroApplication.getInstance();
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// getDialog returns null when the fragment is embedded instead of shown as a dialog, so
		// the title is hidden only in dialog form.
		Dialog dialog = getDialog();
		if (dialog != null){
			// Hide the dialog title
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		super.onCreateView(inflater, container, savedInstanceState);
		// Don't attach to root when inflsting!
		View view = inflater.inflate(R.layout.namepicker, container, false);
		// After recreation the framework builds a new instance with the empty constructor, so the
		// caller's intent is gone. It is rebuilt from the bundle written by onSaveInstanceState,
		// and the keys and defaults here must stay in step with that method.
		if (savedInstanceState != null){
			// Recreate the intent ...
			Intent newIntent = new Intent(getActivity(), NamePicker.class);		    	    	
			newIntent.putExtra("ListType", savedInstanceState.getInt("ListType", 0));
			newIntent.putExtra("Context", savedInstanceState.getInt("Context", CONTEXT_GLOBAL));
			newIntent.putExtra("ChoiceMode", savedInstanceState.getInt("ChoiceMode", ListView.CHOICE_MODE_MULTIPLE));
			newIntent.putExtra("Tag", savedInstanceState.getInt("Tag", NO_SELECTION));
			newIntent.putExtra("CurrentSelection", savedInstanceState.getInt("CurrentSelection", AUTO_SELECT));
			newIntent.putExtra("MaxSelected", savedInstanceState.getInt("MaxSelected", NO_SELECTION));
			newIntent.putExtra("ShowHeader", savedInstanceState.getBoolean("ShowHeader", false));
			newIntent.putExtra("UseResultName", savedInstanceState.getBoolean("UseResultName", true));
			newIntent.putExtra("AllowUnselect", savedInstanceState.getBoolean("AllowUnselect", false));
			newIntent.putExtra("Editable", savedInstanceState.getBoolean("Editable", false));
			newIntent.putExtra("Laps", savedInstanceState.getBoolean("Laps", true));
			newIntent.putExtra("DismissOnSelect", savedInstanceState.getBoolean("DismissOnSelect", false));
			newIntent.putExtra("RID", savedInstanceState.getLong("RID", 0));
			newIntent.putExtra("Title", savedInstanceState.getString("Title")); 
			newIntent.putExtra("Help", savedInstanceState.getString("Help")); 
			newIntent.putExtra("Object", savedInstanceState.getString("Object")); 
			newIntent.putExtra("BackButtonText", savedInstanceState.getString("BackButtonText"));
			newIntent.putExtra("IncludeWTPReader", savedInstanceState.getBoolean("IncludeWTPReader", false));
			newIntent.putExtra("IncludeRaceResult", savedInstanceState.getBoolean("IncludeRaceResult", false));
			newIntent.putExtra("ShowAntennaCount", savedInstanceState.getBoolean("ShowAntennaCount", false));
			newIntent.putExtra("InputType", savedInstanceState.getInt("InputType", 0)); 
            newIntent.putCharSequenceArrayListExtra("Checked", savedInstanceState.getCharSequenceArrayList("Checked"));
			intent = newIntent;
		}
		// The same keys are read whether the intent came from the caller or was rebuilt above, so
		// both paths share one set of defaults.
		listType = intent.getIntExtra("ListType", 0);
		showHeader = intent.getBooleanExtra("ShowHeader", false);
		useResultNameName = intent.getBooleanExtra("UseResultName", true);
		context = intent.getIntExtra("Context", CONTEXT_GLOBAL);
        choiceMode = intent.getIntExtra("ChoiceMode", ListView.CHOICE_MODE_MULTIPLE);
        checked = intent.getCharSequenceArrayListExtra("Checked");
        tag = intent.getIntExtra("Tag", NO_SELECTION);
        currentSelection = intent.getIntExtra("CurrentSelection", AUTO_SELECT);
        allowUnselect = intent.getBooleanExtra("AllowUnselect", false);
		dismissOnSelect = intent.getBooleanExtra("DismissOnSelect", false);
		maxSelected = intent.getIntExtra("MaxSelected", NO_SELECTION);
        racerId = intent.getLongExtra("RID", 0);
		editable = intent.getBooleanExtra("Editable", false);
		customTitle = intent.getStringExtra("Title");
		customHelp = intent.getStringExtra("Help");
		objecType = intent.getStringExtra("Object");
		backButtonText = intent.getStringExtra("BackButtonText");
		includeWTPReader = intent.getBooleanExtra("IncludeWTPReader", false);
		includeRaceResult = intent.getBooleanExtra("IncludeRaceResult", false);
		showAntennaCount = intent.getBooleanExtra("ShowAntennaCount", false);
		inputType = intent.getIntExtra("InputType", 0);
		// Both arrays are indexed by list type. Later lookups check the array length and fall back
		// to a generic title or to no help text.
		titles = getTitles();
		help = getHelpTexts();
		// The object type appears only in the delete-all confirmation message, so a plural default
		// is supplied.
		if (TextUtils.isEmpty(objecType)){
			objecType = getString(R.string.names);
		}
		// Types 0 to 5 are stored name lists that the user can edit. Types 6 and up are fixed
		// choice lists built in code.
		if (listType <= 5){
			if (context == CONTEXT_GLOBAL){
				names = theApp.getDatabase().getNames(listType);
			}
			else {
				// Builds rows from the current race instead of the global database.
				getRaceNames();
			}
			// Puts the rows in alphabetical order, except for types 3 to 5, which are sorted
			// numerically.
			NameObjectComparator.CompareOption compareOption = NameObjectComparator.CompareOption.StringCompare;
			if (listType == 3 || listType == 4 || listType == 5){
				compareOption = NameObjectComparator.CompareOption.NumericCompare; // Order by number, then name
			}
			Collections.sort(names, new NameObjectComparator(compareOption));
			// For a global team list on a split timer, a placeholder team is inserted into the
			// database and placed first when the sorted list does not already begin with it. The
			// comparison ignores case.
			if (listType == 1 && theApp.isSplitTimer() && context == CONTEXT_GLOBAL){
				if (names.isEmpty() || names.get(0).getName().compareToIgnoreCase(getString(R.string.my_team_racer)) != 0){
					NameObject myTeamPlaceholder = new NameObject(getString(R.string.My_team_racer), NameObject.NAME_TYPE_TEAM);
					NameObject.insertName(myTeamPlaceholder);
					names.add(0, myTeamPlaceholder);
				}
			}
			// Allow swipe to delete
			if (listType <= 4 && choiceMode == ListView.CHOICE_MODE_NONE){
				swipeDetector = new SwipeDetector();
			}
		}
		else if (listType == 6){
			// Fixed lists have their check flags cleared so that only entries from "Checked" end
			// up checked by preCheck below.
			names = genders();
			clearChecked();
		}
		else if (listType == 7){
			boolean laps = intent.getBooleanExtra("Laps", true);
			names = resultsOrders(laps);
			clearChecked();
		}
		else if (listType == 8){
			names = scoringMethods();
			clearChecked();
		}
		else if (listType == 9){
			names = handicaps();
			clearChecked();
		}
		else if (listType == 10){
			// When no handicap tables exist, the list is left empty and an alert is posted 500 ms
			// later. Each row carries its HandicapEvent so getView can show the event's duration
			// next to the name.
			ArrayList<HandicapEvent> tables = theApp.getHandicapDatabase().getTables();
			if (tables.isEmpty()){
				// Show the alert after a short delay
				new Handler().postDelayed(() -> showAlert(getString(R.string.error_nohandicap_tables)), 500);
			}
		    names = new ArrayList<>();
			for (HandicapEvent event: tables){
			    NameObject object = new NameObject(event.getName(), NameObject.NAME_TYPE_HANDICAP_TABLE);
			    object.setObject(event);
			    names.add(object);
            }
		}
		else if (listType == 11){
			names = sports();
			clearChecked();
		}
		else if (listType == 12){
			names = paceMetrics();
			clearChecked();
		}
		else if (listType == 13){
			names = ages();
			clearChecked();
		}
		else if (listType == 14){
			names = birthyears();
			clearChecked();
		}
		else if (listType == 15){
			names = highpoints();
			clearChecked();
		}
		else if (listType == 16){
			names = chipTimingSystems();
			clearChecked();
		}
		else if (listType == 17){
			names = photoCellSystems();
			clearChecked();
		}
		else if (listType == 18){
		    // With antenna counts shown, rows are the current race's reader addresses; otherwise
		    // they are the addresses stored globally in the database.
		    names = ipAddresses(!showAntennaCount);
		    clearChecked();
        }
		else if (listType == 19){
            names = timingPrecisions();
            clearChecked();
        }
		else if (listType == 20){
            names = aggregatePeriods();
            clearChecked();
        }
		else if (listType == 21){
            names = scannerTypes();
            clearChecked();
        }
		else if (listType == 22){
            names = automateModes();
            clearChecked();
        }
		else if (listType == 23){
            names = combineMethods();
            clearChecked();
        }
		// Get racer and position
		if (racerId > 0){
			Race race = theApp.getCurrentRace();
			racerList = theApp.getCurrentList();
			racer = race.findRacer(racerId);
			position = racerList.indexOf(racer);
		}
		// `selectRow` is the row to scroll to once in onStart. `selected` always starts empty and
		// is filled only by preCheck.
		selectRow = NO_SELECTION;
		selected = new ArrayList<>();
		if (checked == null){
			checked = new ArrayList<>();
		}
		// preCheck returns the row of the first matched name, or 0 when nothing matches.
		if(!checked.isEmpty()){
			// Check the preselected names
			selectRow = preCheck(checked);
		}
		Resources res = getResources();

        navBar = view.findViewById(R.id.navbar);
        toolBar = view.findViewById(R.id.toolbar);
        statusBar = view.findViewById(R.id.statusbar);
		// A single-choice picker that dismisses on a tap needs no Done button, so the right button
		// is hidden. Screens at least 600 dp wide use the two-argument form, and the left button
		// shows backButtonText.
		if (dismissOnSelect && !editable){
			if (RaceUtils.getScreenDPWidth() >= 600){
				navBar.hideRightButton(true, backButtonText);
			}
			else {
				navBar.hideRightButton(true);
			}
			navBar.setLeftButtonText(backButtonText);
		}
		else {
			navBar.createLeftCancelButton();
			navBar.createRightDoneButton();
		}
		// A custom title wins. Otherwise titles[listType] is used when the array is long enough,
		// else a generic title.
		if (customTitle == null){
			if (listType < titles.length){
				navBar.setTitle(titles[listType]);
			}
			else {
				navBar.setTitle(res.getString(R.string.select_name));
			}
		}
		else {
			navBar.setTitle(customTitle);
		}
		// Every list type except 0 gets a help button. It opens the tutorial page chosen by
		// whether the app is the pro build.
		if (listType != 0){
			toolBar.addButton("help_tb", getString(R.string.help), v -> {
				Intent help = new Intent(getActivity(), WebViewPanel.class);
				help.putExtra("Title", getResources().getString(R.string.Help));
				if (theApp.isPro()){
					help.putExtra("FileName", "ProTutorials.htm");
				}
				else {
					help.putExtra("FileName", "FanTutorials.htm");
				}
				help.putExtra("Help", true);
				startActivity(help);
			});
		}
		// The reader address list with antenna counts also gets a button that opens the Settings
		// activity.
		if (listType == 18 && showAntennaCount){
			toolBar.addButton("settings_tb", getString(R.string.settings), v -> {
				Intent help = new Intent(getActivity(), Settings.class);
				startActivity(help);
			});
		}
		if (editable){
			addEditButton();
		}
		// Same rule as the title: a custom help text wins, otherwise help[listType] is used when
		// it exists, and the status bar is left unchanged when it doesn't.
		if (customHelp == null){
			if (listType < help.length){
				statusBar.setText(help[listType]);
			}
		}
		else {
			statusBar.setText(customHelp);
		}
		navBar.setRightButtonOnClickListener(this::onRightClicked);
		navBar.setLeftButtonOnClickListener(this::onLeftClicked);
		// Show the header
		PageHeader header = pageHeader = view.findViewById(R.id.header);
		if (showHeader){
			header.setVisibility(View.VISIBLE);
			if (racerId > 0){
				// For a racer picker, each arrow is hidden at its end of the racer list.
				pageHeader.hideLeftArrow(position == 0);
				pageHeader.hideRightArrow(position == racerList.size() - 1);
			}
		}
		listView = view.findViewById(R.id.list);
		listAdapter = new NameAdapter();
		// The reader list with antenna counts gets a non-selectable header row of column titles.
		// For that, the adapter is wrapped in a HeaderViewListAdapter.
		if (listType == 18 && showAntennaCount){
            listView.addHeaderView(getHeaderView(listView), null, false);
            HeaderViewListAdapter headerViewListAdapter = new HeaderViewListAdapter(new ArrayList<>(), new ArrayList<>(), listAdapter);
            listView.setAdapter(headerViewListAdapter);
        }
        else {
            listView.setAdapter((NameAdapter)listAdapter);
        }
		// The choice mode comes from the intent and defaults to multiple. CHOICE_MODE_NONE turns
		// the click handler below into swipe handling only.
		listView.setChoiceMode(choiceMode);
		if (swipeDetector != null){
			listView.setOnTouchListener(swipeDetector);
		}
		listView.setOnItemClickListener((adapterView, view1, position, l) -> {
			// Clicks are ignored in edit mode because edit rows attach their own click listeners
			// to the text and images.
			if (edit) {
				return;
			}
			// Without check marks, a right-to-left swipe marks the row so it is redrawn with the
			// delete layout. Any other tap, or a swipe in the other direction, clears that mark.
			if (choiceMode == ListView.CHOICE_MODE_NONE) {
				// Swipe to delete mode
				if (swipeDetector != null) {
					if (swipeDetector.swipeDetected()) {
						if (swipeDetector.getAction() == SwipeDetector.Action.RL) {
							deletePosition = position;
							listAdapter.dataSetChanged();
							return;
						} else {
							swipeDetector.clearAction();
						}
					}
				}
				if (deletePosition != NO_SELECTION) {
					deletePosition = NO_SELECTION;
					listAdapter.dataSetChanged();
				}
			} else {
				CheckedTextView v = view1.findViewById(R.id.rowview);
				NameObject name = names.get(position);
				// A checked row is unchecked only when unselect is allowed or the mode is
				// multiple. In single mode without allowUnselect, tapping the checked row changes
				// nothing.
				if (name.isChecked()) {
					int index = selected.indexOf(name);
					if ((allowUnselect || choiceMode == ListView.CHOICE_MODE_MULTIPLE) && index >= 0) {
						selected.remove(index);
						v.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
						listView.setItemChecked(position, false);
						name.toggle();
						// Compared against the removed row's index in `selected`. If the current
						// selection was removed, there is no current selection left.
						if (index == currentSelection) {
							currentSelection = NO_SELECTION;
						}
					}
				} else {
					// In single mode, the previous current selection is unchecked and dropped
					// before the new row is added.
					if (choiceMode == ListView.CHOICE_MODE_SINGLE && !selected.isEmpty() && currentSelection >= 0 && currentSelection < selected.size()) {
						selected.get(currentSelection).setChecked(false);
						selected.remove(currentSelection);
					}
					// The limit applies only to list type 0. For example, with maxSelected 3 and
					// three rows already selected, a fourth tap shows the limit dialog and returns
					// before anything is added.
					if (maxSelected >= 0 && listType == 0 && selected.size() >= maxSelected) {
						showRacerLimitExceededDialog(theApp.isPromo());
						return;
					}
					selected.add(name);
					v.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
					listView.setItemChecked(position, true);
					// The newest pick becomes the current selection, so its name is what
					// "Selection" returns.
					currentSelection = selected.size() - 1;
					name.toggle();
				}
				listAdapter.dataSetChanged();
				// Auto-dismiss goes through the same Done path as a button press, so the listener
				// receives RESULT_OK with the selection.
				if (dismissOnSelect && !editable && choiceMode == ListView.CHOICE_MODE_SINGLE && !selected.isEmpty()) {
					// Short pause before dismissing
                    new Handler().postDelayed(() -> onRightClicked(listView), 250);
				}
			}
		});
		// If user cannot edit, allow edit mode to add addresses
		if (!editable && listType == 18){
			// The reader list starts in edit mode. editOnly makes Done return every row instead of
			// a selection.
			toggleEditMode();
			editOnly = true;
		}
		if (showHeader){
			// Each arrow reports the current racer's pick and then loads the previous or next
			// racer.
			pageHeader.setLeftArrowOnClickListener(v -> moveToNext(-1));
			pageHeader.setRightArrowOnClickListener(v -> moveToNext(1));
		}
		return view;
	}

    @Override
	public void onStart(){
		super.onStart();
		// Created once and registered with the local broadcast manager for ACTION_PICK while the
		// fragment is started; onStop unregisters it and clears the field. It handles only replies
		// carrying the address picker's request code, whose "Tag" is the row position.
		if (pickerReceiver == null){
			pickerReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent){
					int requestCode = intent.getIntExtra("RequestCode", 0);
					if (requestCode == R.id.addressimage){
						int position = intent.getIntExtra("Tag", -1);
						if (position >= 0 && position < names.size()){
							NameObject name = names.get(position);
							String[] selections = intent.getStringArrayExtra("Selected");
							if (selections != null && selections.length > 0){
                                Log.d("PICKER", String.format("Selected: %s", selections[0]));
								// A chosen address that differs from the row's own and already
								// names another row shows the duplicate alert. Otherwise the row
								// is renamed, and the new text is copied into its IpAddress so the
								// race object and toStringArray see it.
								if (!selections[0].equals(name.getName()) && findObject(selections[0]) != null){
									duplicateObject(selections[0]);
								}
								else {
									updateObject(name, selections[0]);
									Race.IpAddress address = (Race.IpAddress)name.getObject();
									address.address = name.getName();
								}
								listAdapter.dataSetChanged();
							}
						}
					}
				}
			};
			LocalBroadcastManager.getInstance(myActivity).registerReceiver(pickerReceiver,
				new IntentFilter(Intent.ACTION_PICK));
		}
		// Refreshes the rows and scrolls once to the preselected row. selectRow is then reset so
		// later restarts do not jump back to it.
		listAdapter.dataSetChanged();
		if(selectRow >= 0){
			listView.setSelection(selectRow);
			selectRow = NO_SELECTION;
		}	
		updateHeader();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		final Dialog dialog = getDialog();
		if (dialog == null){
			return;
		}
		int width = RaceUtils.getScreenDPWidth();
		// On screens narrower than 600 dp, the dialog window is stretched to fill the screen.
		if (width < 600){
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			Window window = dialog.getWindow();
			if (window != null){
				WindowManager.LayoutParams params = window.getAttributes();
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = height;
				window.setAttributes(params);
			}
		}
		dialog.setOnKeyListener((dialog12, keyCode, event) -> {
			// Ctrl+Right acts as the right button and Ctrl+Left as the left button, on key release
			// without Shift. In edit mode, left therefore adds a row.
			if (event.getAction() == KeyEvent.ACTION_UP && event.isCtrlPressed() && !event.isShiftPressed()) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						onRightClicked(null);
					}
					else {
						onLeftClicked(null);
					}
					return true;
				}
			}
			return false;
		});
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Pairs with the registration in onStart. Clearing the field lets the next onStart
		// register a new receiver.
		if (pickerReceiver != null){
			LocalBroadcastManager.getInstance(myActivity).unregisterReceiver(pickerReceiver);
			pickerReceiver = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle b){
		// These keys must match the ones read back in onCreateView. "Laps" is taken from the
		// intent because no field holds it. Rows and `selected` are not saved; they are rebuilt
		// from the list type and the "Checked" list.
		b.putInt("ListType", listType);
		b.putInt("Context", context);
	    b.putInt("ChoiceMode", choiceMode);
		b.putInt("Tag", tag);
		b.putInt("CurrentSelection", currentSelection);
		b.putInt("MaxSelected", maxSelected);
		b.putBoolean("ShowHeader", showHeader);
		b.putBoolean("UseResultName", useResultNameName);
		b.putBoolean("AllowUnselect", allowUnselect);
		b.putBoolean("Editable", editable);
		b.putBoolean("DismissOnSelect", dismissOnSelect);
		b.putBoolean("Laps", intent.getBooleanExtra("Laps", true));
		b.putLong("RID", racerId);
		b.putBoolean("IncludeWTPReader", includeWTPReader);
		b.putBoolean("IncludeRaceResult", includeRaceResult);
		b.putBoolean("ShowAntennaCount", showAntennaCount);
		b.putInt("InputType", inputType);
		b.putString("Title", customTitle); 
		b.putString("Help", customHelp); 
		b.putString("Object", objecType);
		b.putString("BackButtonText", backButtonText);
		b.putCharSequenceArrayList("Checked", checked);
		super.onSaveInstanceState(b);
	}
	
	/**
	 * Shows a message with a single OK button that only closes the alert.
	 */
	private void showAlert(String message){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setMessage(message);
        alert.setPositiveButton(getString(R.string.OK),
                (dialog, which) -> dialog.dismiss());
        alert.create().show();
	}
	
	/**
	 * Has three paths. With editOnly, it leaves edit mode, returns every row with its antenna
	 * count and dismisses. In edit mode, it leaves edit mode, re-sorts and checks the newly added
	 * row, then returns without dismissing. Otherwise it reports the selection and dismisses.
	 */
	private void onRightClicked(View v){
		if (editOnly){
			// Add address
			toggleEditMode();
			// "Selected" lists every row, not the checked ones, because in this mode the picker
			// edits the whole address list.
			Intent result = new Intent(Intent.ACTION_PICK);
			result.putExtra("Tag", tag);
			result.putExtra("Selected", toStringArray(names));
			if (listener != null){
				listener.onNamePickerResult(requestCode, Activity.RESULT_OK, result);
			}
		}
		else if (edit){
			toggleEditMode();
			NameObjectComparator.CompareOption compareOption = NameObjectComparator.CompareOption.StringCompare;
			if (listType == 3 || listType == 5 || listType == 4){
				compareOption = NameObjectComparator.CompareOption.NumericCompare; // Order by number, then name
			}
			Collections.sort(names, new NameObjectComparator(compareOption));

			// indexOf gives -1 when the added row was removed after a rejected name, and then
			// nothing is checked. The scroll is posted so it runs after the list has redrawn with
			// the new order.
			if (lastEdited != null){
				int position = names.indexOf(lastEdited);
				if (position >= 0 && choiceMode != ListView.CHOICE_MODE_NONE){
					// Check newly added name
					lastEdited.setChecked(true);
					if (choiceMode == ListView.CHOICE_MODE_SINGLE){
						selected.clear();
					}
					selected.add(lastEdited);
					currentSelection = selected.indexOf(lastEdited);
					listAdapter.dataSetChanged();
					listView.post(new ListViewRunnable(position));
				}
				lastEdited = null;
			}
			return;
		}
		else {
			// With nothing selected and unselect not allowed, Done reports RESULT_CANCELED with
			// "Cancelled" false, which the caller can tell apart from the Cancel button's true.
			if (selected.isEmpty() && !allowUnselect){
				// Nothing selected
				if (listener != null){
					Intent result = new Intent (Intent.ACTION_PICK);
					result.putExtra("RID", racerId);
					result.putExtra("Cancelled", false);
					listener.onNamePickerResult(requestCode, Activity.RESULT_CANCELED, result);
				}
			} 
			else {
				// "Selection" is added only when currentSelection points inside `selected`, and
				// "Selected" only in multiple-choice mode.
				Intent result = new Intent(Intent.ACTION_PICK);
				if (currentSelection >= 0 && currentSelection < selected.size()){
					result.putExtra("Selection", selected.get(currentSelection).getName());
				}
				result.putExtra("Tag", tag);
				result.putExtra("RID", racerId);
				if (choiceMode == ListView.CHOICE_MODE_MULTIPLE){
					result.putExtra("Selected", toStringArray(selected));
				}
				if (listener != null){
					listener.onNamePickerResult(requestCode, Activity.RESULT_OK, result);
				}
			}
		}
		// Reached by both the editOnly path and the result path; the edit path returned before
		// this.
		dismiss();
	}
	
	private void onLeftClicked(View v){
		// In edit mode the left button shows the add image set by toggleEditMode, so a press adds
		// a row instead of cancelling.
		if (edit){
			// Add new name
			addNewRow();
		}
		else {		
			if (listener != null){
				Intent result = new Intent(Intent.ACTION_PICK);
				result.putExtra("RID", racerId);
				result.putExtra("Cancelled", true);
				listener.onNamePickerResult(requestCode, Activity.RESULT_CANCELED, result);
			}
			dismiss();
		}
	}

	/**
	 * Moves by the given direction, +1 or -1, through racerList. It returns the new index, or -1
	 * when there is no list or the move would pass an end. For example, at position 0 of three
	 * racers, -1 returns -1. A move of +1 first reports the current pick with "Next" 1, then loads
	 * racer 1.
	 */
	private int moveToNext(int direction){
		if (racerList != null && !(direction > 0 && position >= racerList.size() - 1) && !(direction < 0 && position <= 0)){
			int index = NO_SELECTION;
			// First return current results and list
			if (listener != null){
				Intent result = new Intent(Intent.ACTION_PICK);
				if (currentSelection >= 0 && currentSelection < selected.size()){
					result.putExtra("Selection", selected.get(currentSelection).getName());
				}
				result.putExtra("Tag", tag);
				result.putExtra("RID", racerId);
				result.putExtra("Next", position + direction);
				listener.onNamePickerNext(this, requestCode, result);
			}
			position += direction;
			racer = racerList.get(position);
			racerId = racer.getId();

			pageHeader.hideRightArrow(position >= racerList.size() - 1);
			pageHeader.hideLeftArrow(position <= 0);
			// The old racer's checks are cleared from the rows and from both lists before the new
			// racer's values are applied.
			selected.clear();
			checked.clear();
			clearChecked();
			// `checked` is rebuilt from the new racer's current value for types 1 to 6. Any other
			// type leaves it empty, so no row is checked.
			switch (listType) {
				case 1:
					if (racer.getTeam() != null) {
						checked.add(racer.getTeam().getName());
					}
					break;
				case 2:
					if (racer.getTeam2() != null) {
						checked.add(racer.getTeam2().getName());
					}
					break;
				case 3:
					if (racer.isDistanceSet()) {
						checked.add(racer.getDistance().getName());
					}
					break;
				case 4:
					if (racer.getCategory() != null) {
						checked.add(racer.getCategory().getName());
					}
					break;
				case 5:
					if (racer.getWave() != null) {
						checked.add(racer.getWave().getName());
					}
					break;
				case 6:
					if (racer.getGender() != Racer.Gender.None) {
						checked.add(racer.getRace().genderIdToString(racer.getGender()));
					}
					break;
			}
			if (!checked.isEmpty()) {
				// Check the racer's current names
				index = preCheck(checked);
			}
			listAdapter.dataSetChanged();
			if (index >= 0){
				// Posted so the scroll happens after the adapter refresh has been laid out.
				listView.post(new ListViewRunnable(index));
			}
			updateHeader();

			return position;
		}
		return NO_SELECTION;
	}

	private void updateHeader(){
		if (showHeader && racer != null) {
			// In a mixed relay race with UseResultName set, the racer's result name is shown;
			// otherwise the display name. The subtitle is set only when the race has several
			// distances or categories.
			pageHeader.setTitle(theApp.getCurrentRace().mixedRelayRace() && useResultNameName ? racer.getResultName() : racer.getDisplayName());
			if (theApp.getCurrentRace().multiDistance() || theApp.getCurrentRace().multiCategory()){
				pageHeader.setSubTitle(racer.formatDistanceCategory());
			}
		}
	}

	/**
	 * Builds fresh, unchecked rows from the current race. Only types 0, 1, 3, 4 and 5 add rows;
	 * any other type leaves `names` as an empty list.
	 */
	private void getRaceNames(){
		Race r = theApp.getCurrentRace();
		names = new ArrayList<>();
		switch (listType){
			case 1:
				for (Team t: r.getTeams()){
					NameObject n = new NameObject(t.getName(), NameObject.NAME_TYPE_TEAM);
					names.add(n);
				}
				break;
			case 3:
				for (Distance d: r.raceDistances()){
					NameObject n = new NameObject(d.getName(), NameObject.NAME_TYPE_DISTANCE);
					names.add(n);
				}
				break;
			case 4:
				for (Category c: r.getCategories()){
					NameObject n = new NameObject(c.getName(), NameObject.NAME_TYPE_CATEGORY);
					names.add(n);
				}
				break;
			case 5:
				for (Wave w: r.getWaves()){
					NameObject n = new NameObject(w.getName(), NameObject.NAME_TYPE_WAVE);
					names.add(n);
				}
				break;
			case 0:
				for (Racer ra: r.getRacers()){
					NameObject n = new NameObject(ra.getName(), NameObject.NAME_TYPE_RACER);
					names.add(n);
				}
				break;
		}
	}
	
	/**
	 * For each name in `checked`, finds the first row matching it case-insensitively, checks it
	 * and appends it to `selected`. It returns the row index matched for the earliest checked
	 * name, or 0 if none matched. For example, rows [A, B, C] with checked ["c", "a"] give
	 * selected [C, A] and return 2.
	 */
	private int preCheck(ArrayList<CharSequence> checked){
		int index = -1;
		for(CharSequence tname: checked){
			String team = tname.toString();
			for(int i=0; i<names.size(); i++){
				NameObject n = names.get(i);
				if (n.getName().equalsIgnoreCase(team)){
					n.setChecked(true);
					selected.add(n);
					if (currentSelection == AUTO_SELECT){
						currentSelection = 0;
					}
					if (index == NO_SELECTION){
						index = i;
					}
					break;
				}
			}
		}
		if (index == NO_SELECTION)
			index = 0;
		return index;
	}
	
	private void clearChecked(){
		for (NameObject n: names){
			n.setChecked(false);
		}
	}
	
	private String[] getHelpTexts(){
		return getResources().getStringArray(R.array.namepicker_help);
	}
	
	private String[] getTitles(){
		return getResources().getStringArray(R.array.namepicker_titles);
	}
	
	private ArrayList<NameObject> genders(){
		ArrayList<NameObject> gens = new ArrayList<>();
		String[] genders;
		// With a race open, that race's gender labels are used; otherwise the resource default
		// list.
		if (theApp.getCurrentRace() != null){
			genders = theApp.getCurrentRace().raceGenders();
		}
		else {
			genders = getResources().getStringArray(R.array.genders);
		}
		for (String g: genders){
			NameObject go = new NameObject(g, NameObject.NAME_TYPE_GENDER);
			gens.add(go);
		}
		return gens;
	}
	
	private ArrayList<NameObject> resultsOrders(boolean laps){
		ArrayList<NameObject> orders = new ArrayList<>();
		String[] resOrders = getResources().getStringArray(R.array.resultorders);
		// Without laps, the last two entries are dropped; a six-entry array gives four rows. The
		// array must hold at least two entries.
		int count = laps ? resOrders.length : resOrders.length - 2; // Without laps, skip the last two orders
		for (int i = 0; i < count; i++){
			NameObject go = new NameObject(resOrders[i], NameObject.NAME_TYPE_RESULT_ORDER);
			orders.add(go);
		}
		return orders;
	}
	
	private ArrayList<NameObject> scoringMethods(){
		ArrayList<NameObject> orders = new ArrayList<>();
		String[] scoringMethods = getResources().getStringArray(R.array.scoringmethods);
		for (String m: scoringMethods){
			NameObject go = new NameObject(m, NameObject.NAME_TYPE_SCORING_METHOD);
			orders.add(go);
		}
		return orders;
	}

	private ArrayList<NameObject> combineMethods(){
		ArrayList<NameObject> methods = new ArrayList<>();
		String[] combineMethods = getResources().getStringArray(R.array.combinemethods);
		// Only the first two entries of the resource array become rows, whatever its length.
		for (int i = 0; i < 2; i++){
			NameObject go = new NameObject(combineMethods[i], NameObject.NAME_TYPE_COMBINE_METHOD);
			methods.add(go);
		}
		return methods;
	}
	
	private ArrayList<NameObject> handicaps(){
		ArrayList<NameObject> handicaps = new ArrayList<>();
		String[] handicapTypes = getResources().getStringArray(R.array.handicap_types);
		for (String h: handicapTypes){
			NameObject go = new NameObject(h, NameObject.NAME_TYPE_HANDICAP_SYSTEM);
			handicaps.add(go);
		}
		return handicaps;
	}	
	
	private ArrayList<NameObject> sports(){
		ArrayList<NameObject> handicaps = new ArrayList<>();
		String[] types = getResources().getStringArray(R.array.sports);
		for (String h: types){
			NameObject go = new NameObject(h, NameObject.NAME_TYPE_SPORT_TYPE);
			handicaps.add(go);
		}
		return handicaps;
	}
	
	private ArrayList<NameObject> paceMetrics(){
		ArrayList<NameObject> metrics = new ArrayList<>();
		String[] metricArray = getResources().getStringArray(R.array.pace_metrics);
		for (String m: metricArray){
			NameObject go = new NameObject(m, NameObject.NAME_TYPE_PACE_METRIC);
			metrics.add(go);
		}
		return metrics;
	}

	private ArrayList<NameObject> ages(){
		ArrayList<NameObject> ages = new ArrayList<>();
		// Ages 1 to 99 as text rows, 99 in all.
		for(int i = 1; i < 100; i++){
			NameObject go = new NameObject(Integer.toString(i), NameObject.NAME_TYPE_AGE);
			ages.add(go);
		}
		return ages;
	}
	
	private ArrayList<NameObject> birthyears(){
		// One row per year, from 1900 through the current year inclusive.
		int year = 1900;
		ArrayList<NameObject> birthyears = new ArrayList<>();
		int thisYear = RaceUtils.yearFromTime(System.currentTimeMillis());
		while (year <= thisYear){
			NameObject go = new NameObject(Integer.toString(year), NameObject.NAME_TYPE_BIRTHYEAR);
			birthyears.add(go);
			year++;
		}
		return birthyears;
	}

	private ArrayList<NameObject> highpoints(){
		ArrayList<NameObject> points = new ArrayList<>();
		// Points 1 to 999 as text rows.
		for(int i = 1; i < 1000; i++){
			NameObject np = new NameObject(Integer.toString(i), NameObject.NAME_TYPE_HIGHPOINT);
			points.add(np);
		}
		return points;
	}
	
	/**
	 * Lists reader types from the enum, leaving out Orbiter, WTP and RaceResult unless their flags
	 * are set, and NFC when the device has no NFC adapter. The result is sorted with the
	 * comparator's default option.
	 */
	private ArrayList<NameObject> chipTimingSystems(){
		ArrayList<NameObject> systems = new ArrayList<>();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
		for (RFIDReader.ReaderType t: RFIDReader.ReaderType.values()){
			if (t == RFIDReader.ReaderType.Orbiter || (!includeWTPReader && t == RFIDReader.ReaderType.WTP) ||
					 (!includeRaceResult && t == RFIDReader.ReaderType.RaceResult)){
				continue;
			}
			// No availabled NFC adapter?
			if (adapter == null && t == RFIDReader.ReaderType.NFC){
				continue;
			}
			NameObject no = new NameObject(t.toString(), NameObject.NAME_TYPE_CHIP_TIMING);
			systems.add(no);
		}
		Collections.sort(systems, new NameObjectComparator());
		return systems;
	}
	
	private ArrayList<NameObject> photoCellSystems(){
		ArrayList<NameObject> timers = new ArrayList<>();
		// Every photo cell type except Cronopic, sorted with the default comparator.
		for (PhotoCellTimer.PhotoCellType t: PhotoCellTimer.PhotoCellType.values()){
			if (t == PhotoCellTimer.PhotoCellType.Cronopic){
				continue;
			}
			NameObject no = new NameObject(t.toString(), NameObject.NAME_TYPE_PHOTO_CELL);
			timers.add(no);
		}
		Collections.sort(timers, new NameObjectComparator());
		return timers;
	}

	private ArrayList<NameObject> scannerTypes(){
		ArrayList<NameObject> scanners = new ArrayList<>();
		String [] types = getResources().getStringArray(R.array.scanner_types);
		for(String t: types){
			NameObject no = new NameObject(t, NameObject.NAME_TYPE_SCANNER_TYPE);
			scanners.add(no);
		}
		return scanners;
	}

	private ArrayList<NameObject> automateModes(){
		ArrayList<NameObject> modes = new ArrayList<>();
		String [] types = getResources().getStringArray(R.array.automate_modes);
		for(String t: types){
			NameObject no = new NameObject(t, NameObject.NAME_TYPE_AUTOMATE_MODE);
			modes.add(no);
		}
		return modes;
	}

    private ArrayList<NameObject> ipAddresses(boolean fromDatabase){
	    ArrayList<NameObject> addresses;
	    if (!fromDatabase){
	    	addresses = new ArrayList<>();
			// Current race's IP addresses
			Race r = theApp.getCurrentRace();
			Race.IpAddress[] ipAddresses = r.getReaderAddresses();
			if(ipAddresses != null){
				for (Race.IpAddress address: ipAddresses){
					if (address == null || address.address == null) continue;
					String theAddress = address.address;
					// The port is appended unless it is 0 or 5084. For example, address "reader"
					// with port 23 becomes "reader:23", while port 5084 leaves "reader".
					if (address.port != 0 && address.port != 5084){
						theAddress += ":" + address.port;
					}
					// The row keeps its IpAddress so later edits and antenna counts write back
					// into the race's reader entry.
					NameObject no = new NameObject(theAddress, NameObject.NAME_TYPE_IPADDRESS, address);
					addresses.add(no);
				}
			}
		}
		else {
			// Stored IP addresses saved globally
			addresses = theApp.getDatabase().getNames(18);
		}
		return addresses;
	}
	
	private ArrayList<NameObject> timingPrecisions(){
		ArrayList<NameObject> precisons = new ArrayList<>();
		String [] p = getResources().getStringArray(R.array.precisions);
		for(String s: p){
			NameObject no = new NameObject(s, NameObject.NAME_TYPE_PRECISION);
			precisons.add(no);
		}
		return precisons;
	}

	private ArrayList<NameObject> aggregatePeriods(){
		ArrayList<NameObject> periods = new ArrayList<>();
		String [] p = getResources().getStringArray(R.array.periods);
		for(String s: p){
			NameObject no = new NameObject(s, NameObject.NAME_TYPE_AGGREGATE_PERIODS);
			periods.add(no);
		}
		return periods;
	}

    private void addEditButton(){
		// The returned id is kept so toggleEditMode can remove the button when edit mode starts.
		editButton = toolBar.addButton("edit_tb", getString(R.string.edit),
				v -> toggleEditMode());
	}
    
    /**
     * Shows delete-all only while the list has rows, and never adds it twice. An empty list
     * removes the button and resets its id to 0.
     */
    public void addDeleteAllButton(){
		// Delete all button off by default, will be turned on when user presses edit
		if (names.size() > 0){
            if (deleteAllButton == 0){
                deleteAllButton = toolBar.addButton("deleteall", getString(R.string.delete_all),
						v -> showConfirmDialog());
            }
		}
		else {
			toolBar.deleteButton(deleteAllButton);
			deleteAllButton = 0;
		}
	}
    
    /**
     * Entering edit mode saves the nav texts and title so they can be restored. It retitles the
     * page, turns the left button into add and the right into Done, removes the edit button and
     * hides the racer arrows. Leaving restores all of this, re-shows the arrows and drops rows
     * left blank.
     */
    protected void toggleEditMode(){
    	edit = !edit;
    	Resources res = getResources();
    	if(edit){
    		leftNavText = navBar.getLeftButtonText();
    		rightNavText = navBar.getRightButtonText();
    		pageTitle = navBar.getTitle();
    		String title = pageTitle;
			String [] editTitles;
			if (listType == 1 || listType == 2){
    			editTitles = res.getStringArray(R.array.name_edit_titles);
				// Team lists 1 and 2 take their edit title from a separate array indexed by list
				// type; the array needs at least three entries.
				title = editTitles[listType];
    		}
    		navBar.setTitle(String.format("Edit %s", title));
    		navBar.setLeftButtonText("");
    		navBar.setLeftButtonImage(R.drawable.nav_add);
    		navBar.hideLeftButton(false);
    		navBar.createRightDoneButton();
    		// Hide left and right arrows, and delete edit
    		toolBar.deleteButton(editButton);
		    editButton = 0;
		    if (showHeader){
		    	pageHeader.hideLeftArrow(true);
		    	pageHeader.hideRightArrow(true);
		    }
    		lastEdited = null;
    		addDeleteAllButton();
    	}
    	else {
    		navBar.setTitle(pageTitle);
    		// When the saved buttons were the standard Cancel and Done, they are recreated as
    		// such. Otherwise their saved texts are put back.
    		if(leftNavText.equals(res.getString(R.string.cancel)) && rightNavText.equals(res.getString(R.string.done))){
    			navBar.setDefaultImages();
    			if (leftNavText.equals(res.getString(R.string.cancel))){
    				navBar.createLeftCancelButton();
    			}
    			if (rightNavText.equals(res.getString(R.string.done))){
    				navBar.createRightDoneButton();
    			}
    		}
    		else {
    			navBar.setDefaultImages();
    			navBar.setLeftButtonText(leftNavText);
    			navBar.setRightButtonText(rightNavText);
    		}
    		// Remove delete all button
    		if (deleteAllButton != 0){
				toolBar.deleteButton(deleteAllButton);
				deleteAllButton = 0;
			}
			addEditButton();
    		if (showHeader && racerId > 0){
				pageHeader.hideLeftArrow(position == 0);
				pageHeader.hideRightArrow(position == racerList.size() - 1);
			}
    		// Remove blank names
    		for(int i = names.size() - 1; i >= 0; i--){
    			NameObject n = names.get(i);
    			if (n.getName().isEmpty()){
					names.remove(i);
				}
			}
    	}
    	listAdapter.dataSetChanged();
    }
    
    protected void addNewRow(){
    	// A blank row is added using the list type as its name type. IP rows get a new IpAddress
    	// so the antenna column and write-backs have an object. Other types open an add-mode
    	// EditDialog at once, and cancelling it removes the row.
    	NameObject name = new NameObject("", listType);
    	if (listType == 18){
    		Race.IpAddress ipAddress = new Race.IpAddress();
    		name.setObject(ipAddress);
		}
    	names.add(name);	    	
    	listAdapter.dataSetChanged();
		listView.setSelection(names.size() - 1);
		// Edit new row immediately if type is not IP address
		if (listType != 18){
			EditDialog newEdit = EditDialog.newInstance(getString(R.string.addname), names.size() - 1, name.getName());
			newEdit.setListener(this);
			newEdit.setAdd(true);
			newEdit.setInputType(inputType);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.addToBackStack(null);
			newEdit.show(transaction, "editdialog");
		}
		addDeleteAllButton();
	}
	
	protected void deleteObject(NameObject object){
		// Always delete from database
		NameObject.deleteName(object);
		names.remove(object);
		addDeleteAllButton();				// List may now be empty
	}
	
	private void duplicateObject(String duplicate){
		// A null name shows nothing.
		if (duplicate != null){
			Resources res = getResources();
			String error = String.format(Locale.getDefault(), res.getString(R.string.error_duplicate), duplicate);
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setMessage(error);
			DialogInterface.OnClickListener okListener = (d, id) -> {
				d.dismiss();
			};
			alert.setPositiveButton(res.getString(R.string.OK), okListener);
			alert.create().show();
		}
	}

    private void invalidObject(String address){
		Resources res = getResources();
		// Shows the invalid-address alert with the host part passed in.
		String error = String.format(Locale.getDefault(), res.getString(R.string.error_invalid_ipaddress), address);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage(error);
		DialogInterface.OnClickListener okListener = (d, id) -> {
			d.dismiss();
		};
		alert.setPositiveButton(res.getString(R.string.OK), okListener);
		alert.create().show();
	}

	protected void updateObject(NameObject object, String newName){
		// IP address rows are renamed only in memory; onEditDialogPositiveClick stores a new IP
		// entry in the database separately.
		object.setName(newName);
		// IP addresses are not saved to the database here
		if (object.getType() != NameObject.NAME_TYPE_IPADDRESS){
			object.save();
		}
	}
	
	private NameObject findObject(String name){
		for (NameObject object: names){
			// Returns the first row whose name matches case-insensitively, or null. `name` must
			// not be null.
			if (name.equalsIgnoreCase(object.getName())){
				return object;
			}
		}
		return null;
	}
	
	/**
	 * Copies row names into an array. For list type 18, the antenna count is appended as a third
	 * colon-separated field, with an empty port field added when no port is present. For example,
	 * "reader" with count 2 becomes "reader::2", and "reader:23" becomes "reader:23:2".
	 */
	private String[] toStringArray(ArrayList<NameObject> list){
		String[] result = new String[list.size()];
		int index = 0;
		for(NameObject s: list){
			result[index] = s.getName();
			// Add antenna count
			if (listType == 18) {
				if (!result[index].contains(":")) {
					result[index] = result[index] + ":";
				}
				result[index] = result[index] + ":" + ((Race.IpAddress) s.getObject()).antennaCount;
			}
			index++;
		}
		return result;
	}
	
	private void showRacerLimitExceededDialog(boolean promo){
		String message;
		AlertDialog.Builder alert = new AlertDialog.Builder(myActivity);
		// A promo build reports the app's promo racer limit; otherwise the message uses
		// maxSelected.
		if (promo){
			message = String.format(getString(R.string.promo_startlist_limit), theApp.getPromoRacerLimit());
		}
		else {
			message = String.format(getString(R.string.name_picker_limit), maxSelected);
		}
		alert.setMessage(message);
        alert.setPositiveButton(getString(R.string.OK),
            (dialog, which) -> dialog.dismiss());
        alert.create().show();
	}

	/**
	 * Deletes every row inside one database transaction. It walks backwards because deleteObject
	 * removes each row from `names`. endTransaction runs in finally, so the transaction is closed
	 * even if a delete throws.
	 */
	public void showConfirmDialog(){
		AlertDialog.Builder confirmAlert = new AlertDialog.Builder(myActivity);
		confirmAlert.setMessage(String.format(getString(R.string.delete_all_names), objecType));
		confirmAlert.setPositiveButton(getString(R.string.Yes), (dialog, which) ->  {
			DatabaseOpenHelper db = theApp.getDatabase();
			db.beginTransaction();
			try {
				for (int i = names.size() - 1; i >= 0; i--){
					NameObject object = names.get(i);
					deleteObject(object);
				}
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
			listAdapter.dataSetChanged();
			addDeleteAllButton();
			dialog.dismiss();
		});
		confirmAlert.setNegativeButton(getString(R.string.No),
				(dialog, which) -> dialog.dismiss());
		confirmAlert.create().show();
	}

	public void showConfirmDeleteReader(NameObject object){
		// A blank reader row is removed without asking; a named reader needs confirmation first.
		if (TextUtils.isEmpty(object.getName())){
			deleteObject(object);
			listAdapter.dataSetChanged();
		}
		else {
			Resources res = getResources();
			AlertDialog.Builder confirmAlert = new AlertDialog.Builder(myActivity);
			confirmAlert.setMessage(String.format(res.getString(R.string.delete_reader), object.getName()));
			confirmAlert.setPositiveButton(res.getString(R.string.Yes), (dialog, which) -> {
				deleteObject(object);
				dialog.dismiss();
				listAdapter.dataSetChanged();
			});
			confirmAlert.setNegativeButton(res.getString(R.string.No),
					(dialog, which) -> dialog.dismiss());
			confirmAlert.create().show();
		}
	}

	public NamePickerListener getListener(){
		return listener;
	}

	public void setListener(NamePickerListener listener){
		this.listener = listener;
	}
	
	public View getHeaderView(ViewGroup parent){
		LayoutInflater inflater = (LayoutInflater) listView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list view is passed as parent only for layout parameters; the header is added to it
		// by the caller.
		View header = inflater.inflate(R.layout.ipaddress_header, parent, false);
		TextView addressHeader = header.findViewById(R.id.rowview);
		addressHeader.setText(R.string.Address);
		TextView antennaHeader = header.findViewById(R.id.antennacount);
		antennaHeader.setText(R.string.Antenna_count);
		return header;
	}

	/**
	 * Posted to the list view so the scroll runs after pending layout. smoothScroll defaults to
	 * false and nothing in this class sets it, so setSelection is used.
	 */
	public class ListViewRunnable implements Runnable {

		private final int position;
		private boolean smoothScroll;

		public ListViewRunnable(int position){
			this.position = position;
		}

		public boolean isSmoothScroll(){
			return smoothScroll;
		}

		public void setSmoothScroll(boolean smoothScroll){
			this.smoothScroll = smoothScroll;
		}

		@Override
		public void run()
		{
			if (smoothScroll){
				listView.smoothScrollToPosition(position);
			}
			else {
				listView.setSelection(position);
			}
		}
	}

	/**
	 * Serves `names` to the list. Rows are inflated fresh on each call because convertView is not
	 * reused, and the item id is simply the position.
	 */
	public class NameAdapter extends ListViewAdapter {
		
		@Override
		public int getCount(){
			return names.size();
		}

		@Override
		public Object getItem(int position){
			return names.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){			
			LayoutInflater inflater = myActivity.getLayoutInflater();	
			View row;
			final NameObject name = names.get(position);
			TextView text;
			// Outside edit mode, rows are a handicap-style row with a help line for types 9 and
			// 22, a swipe-delete row for deletePosition, or a plain name row. Edit mode uses edit
			// rows with a delete image and tap-to-edit text.
			if (!edit){
				if (listType == 9 || listType == 22){
					row = inflater.inflate(R.layout.handicaprow, parent, false);
				}
				else {
					if (deletePosition != position) {
						row = inflater.inflate(R.layout.namelistrow, parent, false);
					} else {
						row = inflater.inflate(R.layout.namelist_swiperow, parent, false);
					}
				}
				text = row.findViewById(R.id.rowview);
				if (listType == 10){
				    HandicapEvent event = (HandicapEvent)name.getObject();
					// A handicap table row shows its name and the event's duration, separated by
					// tabs.
					text.setText(String.format("%s \t-\t%s", name.getName(), event.getDuration()));
                }
				else {
					text.setText(name.getName());
					if (listType == 9) {
						TextView help = row.findViewById(R.id.help);
						// The help arrays are indexed by row position, so they need at least as
						// many entries as there are rows; an empty entry hides the help line.
						String[] helpText = getResources().getStringArray(R.array.handicap_help);
						if (!TextUtils.isEmpty(helpText[position])) {
							help.setText(helpText[position]);
						} else {
							help.setVisibility(View.GONE);
						}
					}
					else if (listType == 22) {
						TextView help = row.findViewById(R.id.help);
						String[] helpText = getResources().getStringArray(R.array.automate_help);
						if (!TextUtils.isEmpty(helpText[position])) {
							help.setText(helpText[position]);
						} else {
							help.setVisibility(View.GONE);
						}
					} else if ((listType == 2 || listType == 1)
							&& name.getName().equalsIgnoreCase(getString(R.string.my_team_racer))) {
						text.setText(name.getName() + " " + getString(R.string.highighted_in_splits));
					}
					ImageView delImage = row.findViewById(R.id.delimage);
					// The null check covers layouts inflated above that have no delete image. The
					// tag carries the row's object so the listener deletes the right one.
					if (delImage != null) {
						delImage.setTag(name);
						delImage.setOnClickListener(v -> {
							NameObject n = (NameObject) v.getTag();
							deleteObject(n);
							deletePosition = NO_SELECTION;
							listAdapter.dataSetChanged();
						});
					}
				}
				// The check mark follows the NameObject's own flag, and the ListView's checked
				// state is kept in step with it.
				if (choiceMode != ListView.CHOICE_MODE_NONE && text instanceof CheckedTextView){
					if (name.isChecked()){
						((CheckedTextView)text).setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
						listView.setItemChecked(position, true);
					}
					else {
						((CheckedTextView)text).setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
						listView.setItemChecked(position, false);
					}
				}
			}
			else {
				// Special view for IP Address only
				if (listType == 18 && showAntennaCount){
					row = inflater.inflate(R.layout.ipaddress_editrow, parent, false);
				}
				else {
					row = inflater.inflate(R.layout.namelist_editrow, parent, false);
				}
				ImageView delImage = row.findViewById(R.id.delimage);
				delImage.setTag(name);
				delImage.setOnClickListener(v -> {
					// On the reader list with antenna counts, delete goes through
					// showConfirmDeleteReader; other lists delete at once.
					if (listType == 18 && showAntennaCount){
						NameObject n = (NameObject) v.getTag();
						showConfirmDeleteReader(n);
					}
					else {
						NameObject n = (NameObject) v.getTag();
						deleteObject(n);
						listAdapter.dataSetChanged();
					}
				});
				text = row.findViewById(R.id.rowview);
				text.setText(name.getName());
				// Storing the position lets the click listener find the row's object when it is
				// tapped.
				text.setTag(position);
				int maxLength = maxEditLength();
				if (maxLength > 0){
					text.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
				}
				text.setOnClickListener(v -> {
					int index = (Integer)v.getTag();
					NameObject n = names.get(index);
					String title = getResources().getString(R.string.editname);
					if (listType == 18){
						// IP rows use an add title when the address is still blank, and an edit
						// title otherwise.
						title = getResources().getString(TextUtils.isEmpty(n.getName()) ? R.string.addipaddress : R.string.editipaddress);
					}
					EditDialog newEdit = EditDialog.newInstance(title, index, n.getName());
					newEdit.setListener(NamePicker.this);
					int length = maxEditLength();
					if (length > 0){
						newEdit.setMaxLength(length);
					}
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.addToBackStack(null);
					newEdit.show(transaction, "editdialog");
				});
				if (listType == 18 && showAntennaCount){
					Race.IpAddress ipAddress = (Race.IpAddress)name.getObject();
					TextView antennaCount = row.findViewById(R.id.antennacount);
					// A count of 0 means all antennas are used.
					if (ipAddress.antennaCount == 0){
						antennaCount.setText(R.string.all);
					}
					else {
						antennaCount.setText(String.format("%d", ipAddress.antennaCount));
					}
					antennaCount.setOnClickListener(v -> showAntennaCountPicker(ipAddress));
					ImageView antennaImage = row.findViewById(R.id.antennacountimage);
					antennaImage.setTag(name);
					antennaImage.setOnClickListener(v -> showAntennaCountPicker(ipAddress));
					ImageView addressImage = row.findViewById(R.id.addressimage);
					addressImage.setTag(name);
					// Opens the stored-address picker for this row's position.
					addressImage.setOnClickListener(v -> showAddressPicker(position));
				}
			}
			return row;
		}
		
		/**
		 * Opens a 1 to 10 picker starting at the current count, with a "use all" option that is
		 * checked when the count is 0. The IpAddress travels as the dialog's tag and is updated in
		 * onDialogPositiveClick.
		 */
		private void showAntennaCountPicker(Race.IpAddress ipAddress){
			NumberPickerDialog pickerDialog = NumberPickerDialog.newInstance(
					getString(R.string.select_antenna_count), ipAddress.antennaCount, 1, 10);
			pickerDialog.setObjectTag(ipAddress);
			pickerDialog.setShowOption(true);
			pickerDialog.setOptionTitle(getString(R.string.use_all_antennas));
			pickerDialog.setOptionChecked(ipAddress.antennaCount == 0);
			pickerDialog.setRequestCode(R.id.antennacount);
			pickerDialog.setListener(NamePicker.this);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.addToBackStack(null);
			pickerDialog.show(transaction, "antennapicker");
		}

		/**
		 * Starts the list picker with the stored addresses as extras and the row's current address
		 * checked. The request code and the row position go out as "RequestCode" and "Tag", which
		 * the receiver in onStart checks on the reply broadcast.
		 */
		private void showAddressPicker(int position){
			Intent picker = new Intent(getActivity(), ListPicker.class);
			HashMap<String, Object> map = new HashMap<>();
			Resources res = getResources();
			map.put("Title", res.getString(R.string.select_address));
			map.put("Help", res.getString(R.string.select_reader_address));
			map.put("MultiSelect", false);
			map.put("Unselect", false);
			map.put("First", 1);
			map.put("Last", 0);
			// Add other IP addresses from database
			ArrayList<NameObject> addresses = theApp.getDatabase().getNames(18);
			String[] extras = new String[addresses.size()];
			int index = 0;
			for (NameObject d : addresses) {
				extras[index] = d.getName();
				index++;
			}
			ArrayList<String> list = new ArrayList<>();
			Collections.addAll(list, extras);
			map.put("Extras", list);
			ArrayList<CharSequence> checked = new ArrayList<>();
			checked.add(names.get(position).name);
			map.put("Checked", checked);
			BaseActivity.addExtrasFromHash(picker, map);
			picker.putExtra("RequestCode", R.id.addressimage);
			picker.putExtra("Tag", position);
			startActivityForResult(picker, R.id.addressimage);
		}

		private int maxEditLength(){
			// Names in the stored lists 0 to 4 are capped at 40 characters; 0 means no cap.
			if (listType == 0 || listType == 1 || listType == 2
			|| listType == 3 || listType == 4){
				return 40;
			}
			return 0;
		}
	}

	@Override
	public void onEditDialogPositiveClick(EditDialog dialog){
		// The dialog can answer after this fragment has been removed, so the callback does nothing
		// unless the fragment is still added.
		if (!isAdded()) return;
		int position = dialog.getPosition(); 
		if (position >= 0 && position < names.size()){
			NameObject name = names.get(position);
		
			String newName = dialog.getName();
			// Do nothing if name is empty ...
			if (newName.isEmpty()){
				return;
			}
			NameObject duplicateObject = findObject(newName);
			// A new name that matches another row case-insensitively shows the duplicate alert and
			// is not applied.
			if (!newName.equalsIgnoreCase(name.getName()) && duplicateObject != null){
				duplicateObject(newName);
				if (duplicateObject == name){
					// Remove this edited object, the user will have to add it again
					names.remove(position);
				}
			}
			else {
				// An invalid address shows an alert with the text before the first colon and
				// removes the row. A valid one is stored in the database as a new IP name and the
				// row is renamed.
				if (listType == 18){
					if (!RaceUtils.validateIpAddress(newName)){
						String address = newName.trim();
						String[] fields = address.split(":");
						address = fields[0];
						invalidObject(address);
						names.remove(position);
					}
					else {
						DatabaseOpenHelper db = theApp.getDatabase();
						db.addNewName(new NameObject(newName, NameObject.NAME_TYPE_IPADDRESS));
						updateObject(name, newName);
						if (listener != null) {
							listener.onNameAdded(this, newName, name.getType());
						}
					}
				}
				else {
					updateObject(name, newName);
					if (listener != null) {
						listener.onNameAdded(this, newName, name.getType());
					}
				}
			}
			// Add dialogs record the row so Done can check it. If the row was removed above,
			// indexOf on Done returns -1 and nothing is checked.
			if (dialog.isAdd()){
				lastEdited = name;
			}
			listAdapter.dataSetChanged();
		}
	}
	
	@Override
	public void onEditDialogNegativeClick(EditDialog dialog){
		if (!isAdded()) return;
		// Only a cancelled add removes its blank row; a cancelled edit leaves the existing row
		// unchanged.
		if (dialog.isAdd()){
			// Clean up blank unused name
			int position = dialog.getPosition();
			names.remove(position);
			listAdapter.dataSetChanged();
		}
	}

	@Override
	public void onDialogPositiveClick(NumberPickerDialog dialog){
		if (!isAdded()) return;
		// Writes the count into the row's IpAddress: 0 when "use all" is checked, else the picked
		// value from 1 to 10. Done returns the new count through toStringArray.
		Race.IpAddress address = (Race.IpAddress)dialog.getObjectTag();
		if (address != null) {
			if (dialog.isOptionChecked()) {
				address.antennaCount = 0;
			} else {
				address.antennaCount = dialog.getSelectedValue();
			}
			listAdapter.dataSetChanged();
		}
	}

	@Override
	public void onDialogNegativeClick(NumberPickerDialog dialog){

	}
}
