/*
 * An activity for editing one relay team member at a time: name, bib and up to two RFID tags.
 * onCreate reads the team id, leg and leg count from the intent, finds or creates that leg's
 * member and wires the ComboBox listeners. An edit commits when its box loses focus or its editor
 * action fires; the matching update method validates it, checks the race for duplicates and saves.
 * Header arrows and swipes call moveToNext, which commits the focused box, switches racer to the
 * adjacent leg and refreshes the controls. Bib picking opens BibSelector with request code 4 over
 * a shared assignment map, and popList makes onStart pop the list pushed for it.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenraro.llrplib.LLRPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MemberConfig extends BaseActivity implements NamePicker.NamePickerListener, ComboBox.ComboBoxListener {
	private RelativeLayout panel = null;
	private PageHeader pageHeader;
	private ComboBox name, bib, rfid, rfid2;
	private Race race;
	private Racer racer;
	private RelayTeam team;
	private long teamId;
	/**
	 * leg is 1-based: leg 1 hides the left arrow and leg legCount hides the right one.
	 */
	private int leg, legCount;
	/**
	 * Set before a list is pushed for BibSelector and kept in the saved state, so a recreated
	 * activity still pops that list in onStart.
	 */
	private boolean popList;
	/**
	 * Per-activity flag, so the first bib pick here rebuilds the race's shared map even when its
	 * type already matches.
	 */
	private boolean mapInitialized;
	/**
	 * Box being edited; saveChanges commits it before navigating or closing.
	 */
	private ComboBox focusedCombo;
	private OnSwipeTouchListener onSwipeTouchListener;

	/**
	 * Passed to showConfirmDialog and matched in confirmedClicked.
	 */
	private static final int CONFIRM_RFID_MATCH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.member_config);
		Intent intent = getIntent();
		// Without a current race the activity closes before any setup, since the later code reads
		// race.
		if ((race = theApp.getCurrentRace(true)) == null) {
			stopActivity(false);
			return;
		}
		teamId = intent.getLongExtra("RID", 0);
		leg = intent.getIntExtra("Leg", 0);
		legCount = intent.getIntExtra("LegCount", 0);

		team = (RelayTeam) race.findRacer(teamId);
		if (team != null) {
			// A leg with no member yet gets a blank one, so the fields always have a racer to
			// write to.
			racer = team.memberForLeg(leg);
			if (racer == null)
				racer = team.createMember("", leg);
			Log.d("MCFG", String.format("Team:%s, member:%s, leg:%d of %d", team.getName(), racer.getName(), leg, legCount));
		}

		if (savedInstanceState != null) {
			popList = savedInstanceState.getBoolean("PopList", false);
		}

		Resources resources = getResources();
		navBar.createLeftCancelButton();
		navBar.createRightDoneButton();

		navBar.setTitle(resources.getString(R.string.racer_info));
		setStatusText(String.format(Locale.getDefault(), resources.getString(R.string.racer_details_format), racer.getName()));

		setRightButtonOnClickListener(new OnNavBarClickListener() {		
			@Override
			public boolean onClick(View v) {
				// Done commits any pending edit before closing.
				saveChanges();
				stopActivity(false);
				return false;
			}
		});

		setLeftButtonOnClickListener(new OnNavBarClickListener() {		
			@Override
			public boolean onClick(View v) {
				return true;
			}
		});

		panel = (RelativeLayout) findViewById(R.id.panel);
		pageHeader = (PageHeader) findViewById(R.id.pageheader);
		pageHeader.hideSubTitle(true);
		pageHeader.hideLeftArrow(leg == 1);
		pageHeader.hideRightArrow(leg == legCount);
		pageHeader.setLeftArrowOnClickListener(v -> moveToNext(-1));
		pageHeader.setRightArrowOnClickListener(v -> moveToNext(1));
		name = (ComboBox) findViewById(R.id.name);
		EditText editBox = name.getEditBox();
		editBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		// Names are typed with capitalised words and capped at 40 characters.
		editBox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
		name.setListener(this);
		name.setReadOnly(false);
		bib = (ComboBox) findViewById(R.id.bib);
		bib.setListener(this);
		// The picker result is read as an int, so alphanumeric bibs get no picker button and are
		// typed instead, up to 15 characters.
		bib.setButtonVisibility(race.isAlphaNumBibs() ? View.INVISIBLE : View.VISIBLE);
		if (race.isAlphaNumBibs())
			bib.getEditBox().setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
		rfid = (ComboBox) findViewById(R.id.rfid);
		rfid.getEditBox().setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
		rfid.setListener(this);
		rfid2 = (ComboBox) findViewById(R.id.rfid2);
		rfid2.getEditBox().setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
		rfid2.setListener(this);

		setGestureHandler();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (popList) {
			theApp.popCurrentList();
			popList = false;
		}
		updateControls();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("PopList", popList);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 4: bib selector request
		if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				// Defaulting to the current bib makes a missing Selection count as no change. On a
				// change from 12 to 15, bib 12 is released in the map, 15 goes through
				// updateRacerBib and is then reserved for the team.
				int bibNo = data.getIntExtra("Selection", racer.getIntBib());
				if (bibNo != racer.getIntBib()) {
					if (racer.getIntBib() > 0)
						race.getAmap().release(racer.getIntBib());
					updateRacerBib(Integer.toString(bibNo));
					if (bibNo >= 0)
						race.getAmap().reserve(bibNo, team);
				}
			}
			updateControls();
		}
	}

	/**
	 * Shows NamePicker as a dialog with tag 13; its answer arrives in onNamePickerResult. The
	 * current name is pre-checked and flagged with CurrentSelection -2, otherwise -1, and the
	 * team's other member names are added to the checked list.
	 */
	public void assignName(int leg) {
		Intent intent = new Intent(this, NamePicker.class);
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("ListType", 0);
		extras.put("ChoiceMode", 1);
		extras.put("AllowUnselect", false);
		extras.put("ShowHeader", false);
		extras.put("Editable", true);
		extras.put("RID", 0);
		extras.put("Tag", leg);

		ArrayList<CharSequence> selectedNames = new ArrayList<CharSequence>();
		if (!TextUtils.isEmpty(racer.getName())) {
			selectedNames.add(racer.getName());
			extras.put("CurrentSelection", -2);
		}
		else {
			extras.put("CurrentSelection", -1);
		}
		race.addAllMemberNames(team.getId(), selectedNames);
		extras.put("Checked", selectedNames);
		addExtrasFromHash(intent, extras);
		NamePicker dialog = NamePicker.newInstance(intent, 13);
		dialog.setListener(this);
		dialog.show(getFragmentManager(), "name_picker");
	}

	public void assignBib(int leg) {
		// BibSelector needs the bib map (type 1) built from all racers before it opens.
		initAssignmentMap(1);

		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("ShowHeader", true);
		extras.put("RID", team.getId());
		extras.put("Name", String.format(Locale.getDefault(), "%s - Leg %d", team.getName(), leg));
		extras.put("Leg", leg);
		extras.put("Tag", leg);

		Intent intent = new Intent(this, BibSelector.class);
		extras.put("AssignType", 0);
		addExtrasFromHash(intent, extras);
		ArrayList<Racer> members = new ArrayList<Racer>(team.getMembers());
		// Set before the push so onStart pops the list when this activity returns.
		popList = true;
		theApp.pushCurrentList(members);
		startActivityForResult(intent, 4);
	}

	protected void initAssignmentMap(int mapType) {
		// Rebuilds when this activity has not yet built it, the race has no map, or the map is of
		// another type; an existing map is reset and reused.
		if (!mapInitialized || race.getAmap() == null || race.getAmap().getMapType() != mapType) {
			if (race.getAmap() != null)
				race.getAmap().reset();
			else
				race.setAmap(new AssignmentMap());
			// 1: bib map, otherwise interval map
			if (mapType == 1)
				race.getAmap().initWithBibs(race.getRacers());
			else
				race.getAmap().initWithIntervals(race.getRacers());
			mapInitialized = true;
		}
	}

	/**
	 * Refreshes every field from racer and race settings. The bib box shows only when the race
	 * uses bibs; the first tag box only for chip timing where the bib is not the chip id; the
	 * second also needs a tag count of at least 2.
	 */
	private void updateControls() {
		Resources resources = getResources();
		pageHeader.setTitle(String.format(resources.getString(R.string.racer_n_of_n), leg, legCount));
		name.setText(racer.getName());
		bib.setVisibility(race.useBibs() ? View.VISIBLE : View.GONE);
		if (race.useBibs())
			bib.setText(racer.bibToString());
		else
			bib.setText("");
		rfid.setVisibility(race.chipTiming() && !race.bibIsChipId() ? View.VISIBLE : View.GONE);
		rfid2.setVisibility(rfid.getVisibility() == View.VISIBLE && race.getTagCount() >= 2 ? View.VISIBLE : View.GONE);
		rfid.setText(racer.getRfidTag());
		rfid2.setText(racer.getRfidTag2());

		String s = String.format("%s - %s", racer.getName(), team.getName());
		setStatusText(String.format(Locale.getDefault(), resources.getString(R.string.racer_details_format), s));
	}

	private int moveToNext(int direction) {
		// Captured before saveChanges, which clears focusedCombo, and put back after a move so the
		// same field stays marked on the new leg.
		ComboBox focusCombo = focusedCombo;
		saveChanges();
		if (direction > 0) {
			if (leg < legCount) {
				leg++;
				racer = team.memberForLeg(leg);
				focusedCombo = focusCombo;
				slideInFromRight(panel);
			}
		}
		else {
			if (leg > 1) {
				leg--;
				racer = team.memberForLeg(leg);
				focusedCombo = focusCombo;
				slideInFromLeft(panel);
			}
		}
		if (racer == null)
			racer = team.createMember("", leg);

		pageHeader.hideLeftArrow(leg == 1);
		pageHeader.hideRightArrow(leg == legCount);

		updateControls();
		// Returns the leg now shown; at either end it is unchanged, but the current member is
		// still refreshed.
		return leg;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent){
		// Every touch is fed to the gesture detector before normal dispatch, so swipes are seen
		// even over child views that consume touches.
		if (onSwipeTouchListener != null)
			onSwipeTouchListener.getGestureDetector().onTouchEvent(motionEvent);
		return super.dispatchTouchEvent(motionEvent);
	}

	@Override
	protected void setGestureHandler() {
		onSwipeTouchListener = new OnSwipeTouchListener(this) {
			public void onSwipeRight() {
				Log.d("SWIPE", "Swipe right detected");
				// Swiping right goes to the previous leg, swiping left to the next.
				moveToNext(-1);
			}
			public void onSwipeLeft() {
				Log.d("SWIPE", "Swipe left detected");
				moveToNext(1);
			}

		};
		View rootView = findViewById(android.R.id.content).getRootView();
		if (rootView != null)
			rootView.setOnTouchListener(onSwipeTouchListener);
		else
			onSwipeTouchListener = null;
	}

	@Override
	public void onNameAdded(NamePicker dialog, String name, int tag) {
	}

	@Override
	public void onNamePickerNext(NamePicker dialog, int tag, Intent data) {

	}

	@Override
	public void onNamePickerResult(int tag, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String assignedName = data.getStringExtra("Selection");
			updateRacerName(assignedName);
			updateControls();
		}
	}

	@Override
	public void cbOnButtonClicked(ComboBox box, ImageViewEx imageView) {
		if (box == name) {
			assignName(leg);
		}
		else if (box == bib) {
			assignBib(leg);
		}
	}

	@Override
	public void cbOnFocusChanged(boolean hasFocus, ComboBox box, TextView boxEditor) {
		Log.d("MCFG", "cbOnFocusChanged:" + boxEditor.getText());
		// Losing focus commits the text as if Done were pressed; gaining it records the box for
		// saveChanges.
		if (!hasFocus)
			cbOnEditorActionDone(box, boxEditor);
		else
			focusedCombo = box;
	}


	@Override
	public boolean cbOnEditorActionDone(ComboBox box, TextView boxEditor) {
		String s = boxEditor.getText().toString().trim();
		Log.d("MCFG", "cbOnEditorActionDone:" + boxEditor.getText());
		if (box == name) {
			updateRacerName(s);
		}
		else if (box == bib) {
			updateRacerBib(s);
		}
		else if (box == rfid || box == rfid2) {
			// rfid writes tag slot 1, rfid2 slot 2.
			updateRacerTag(s, box == rfid ? 1 : 2);
		}
		// Cleared so a following saveChanges does not commit the same text again.
		focusedCombo = null;
		updateControls();
		return false;
	}

	private void updateRacerName(String newName) {
		// Empty text clears the name without any duplicate check.
		if (TextUtils.isEmpty(newName)) {
			racer.setName("");
			racer.save(false);
		}
		else if (newName.compareTo(racer.getName()) != 0) {
			// A change in case only, such as "ann lee" to "Ann Lee", skips the duplicate search.
			if (newName.compareToIgnoreCase(racer.getName()) == 0) {
				racer.setName(newName);
				racer.save(false);
			}
			else {
				Racer r = race.findRacerByLegName(newName);
				// A match on another racer blocks the name; a match on this team itself is
				// accepted.
				if (r != null && r != team) {
					showAlert(String.format(Locale.getDefault(), getString(R.string.duplicate_member), newName, team.getName()), true);
				}
				else {
					racer.setName(newName);
					// In a local race, a name no racer has yet is added to the name list.
					if (race.isLocal() && r == null)
						NameObject.addNewName(newName, 0);
					racer.save(false);
				}
			}
		}
	}

	private void updateRacerBib(String bibString) {
		Object value;
		try {
			if (!race.isAlphaNumBibs()) {
				// Empty or non-numeric text throws here and is handled in the catch; valid numbers
				// run from 1 to MAX_BIBNUMBER, so "0" raises an alert.
				Integer bibNo = Integer.parseInt(bibString);
				if (bibNo <= 0) {
					String s = getString(R.string.invalid_bib);
					showAlert(String.format(Locale.getDefault(), s, bibNo, Race.MAX_BIBNUMBER), true);
					return;
				}
				else if (bibNo > Race.MAX_BIBNUMBER) {
					String s = getString(R.string.invalid_bib);
					showAlert(String.format(Locale.getDefault(), s, bibNo, Race.MAX_BIBNUMBER), true);
					return;
				}
				value = bibNo;
			}
			else {
				// An empty alphanumeric bib is cleared without a duplicate check.
				if (TextUtils.isEmpty(bibString)) {
					racer.setBib(bibString);
					racer.save(false);
					return;
				}
				value = bibString;
			}
			//Check for duplicate bibs....
			Racer r = race.findRacerByLegBib(value);
			if (r != null && r != team) {
				showAlert(String.format(Locale.getDefault(), getString(R.string.bib_assigned), value, team.getName()), true);
			}
			else {
				racer.setBib(value);
				racer.save(false);
				// The first leg's bib is also stored on the team.
				if (leg == 1) {
					team.setBib(value);
					team.save(false);
				}
			}
		}
		catch (Exception e) {
			// Only empty text clears the bib of the member and, on leg 1, the team; text such as
			// "12a" changes nothing and the refresh shows the old bib.
			if (TextUtils.isEmpty(bibString)) {
				racer.setBib(null);
				racer.save(false);
				if (leg == 1) {
					team.setBib(null);
					team.save(false);
				}
			}
		}
	}

	private void updateRacerTag(String tagIdText, int tagNo) {
		String tagId = null;
		if (tagNo == 1)
			tagId = racer.getRfidTag();
		else
			tagId = racer.getRfidTag2();

		// An unchanged tag returns early; clearing a tag that was already empty still goes on.
		if (!TextUtils.isEmpty(tagId) && tagIdText.compareTo(tagId) == 0)
			return;
		Resources resources = getResources();
		if (tagIdText.length() > 0) {
			// The length check runs only when a chip id length is set: with 8, "1234" raises an
			// alert.
			if (race.getChipIdLength() > 0 && tagIdText.length() != race.getChipIdLength()) {
				showAlert(String.format(resources.getString(R.string.invalid_chipid_length), race.getChipIdLength()), true);
				return;
			}
			if (race.isHexChipId() && !LLRPUtils.validHexString(tagIdText)) {
				showAlert(getString(R.string.invalid_hexchipid), true);
				return;
			}
		}

		// The tag must not belong to any racer other than this team.
		Racer r = race.findRacerByTag(tagIdText);
		if (r != null && r != team) {
			String s = resources.getString(R.string.duplicate_tag);
			showAlert(String.format(Locale.getDefault(), s, tagIdText, r.getName()), true);	
		}
		else {
			if (tagNo == 1)
				racer.setRfidTag(tagIdText);
			else
				racer.setRfidTag2(tagIdText);
			racer.save(false);
			//Check to see if racer has detects.
			RaceTimer timer = theApp.getRaceTimer();
			// With two tags per racer the detect search uses both tags, otherwise only the first.
			boolean checkBothTags = (race.getTagCount() > 1 && (racer.getRfidTag() != null || racer.getRfidTag2() != null));
			// Existing detects are looked for only once the race has started and a timer exists.
			if (race.isStarted() && timer != null && (race.getTagCount() == 1 || checkBothTags)) {
				Tap tap = timer.findTap(racer.getRfidTag(), checkBothTags ? racer.getRfidTag2() : null, false);
				if (tap != null)
					showConfirmDialog(getString(R.string.chip_detects), CONFIRM_RFID_MATCH, getString(R.string.Yes), getString(R.string.No));
			}
		}
	}

	@Override
	protected void confirmedClicked(long tag) {
		if (tag == CONFIRM_RFID_MATCH) {
			// On Yes, an event is queued that assigns the chip detects to the team, with the
			// member as source, broadcasting the response and unassigning tags.
			RaceEvent revent = new RaceEvent(RaceEvent.EVENT_TYPE_ASSIGN_CHIPDETECTS_TO_RACER);
			revent.setRacer(team);
			revent.setSource(racer);
			revent.setOptions(RaceTimer.OPTION_BROADCAST_RESPONSE | RaceTimer.OPTION_UNASSIGN_TAGS);
			RaceTimer timer = theApp.getRaceTimer();
			if (timer != null)
				timer.addEvent(revent);
		}
	}

	private boolean saveChanges() {
		// Commits only while the keyboard is up and a box has focus, returning false after
		// committing and hiding the keyboard, true when nothing was pending.
		if (keyboardVisible && focusedCombo != null) {
			EditText boxText = focusedCombo.getEditBox();
			cbOnEditorActionDone(focusedCombo, boxText);
			hideSoftKeyboard(boxText);
			return false;
		}
		return true;
	}

	protected void hideSoftKeyboard(View view){
		if (view != null) {
			InputMethodManager inputMethodManager = (InputMethodManager)view.getContext().getSystemService(INPUT_METHOD_SERVICE);
			if (inputMethodManager != null)
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// Focus is dropped even when no view was given, so no later save recommits it.
		focusedCombo = null;
	}
}
