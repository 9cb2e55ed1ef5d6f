/*
 * Activity for setting up a race's penalty. A switch chooses time or numeric penalties, and for
 * time penalties a selection row sets how many penalty entries each distance gets. Each change is
 * saved at once on the race's Penalty or Distance objects. showRemoveFragment keeps the screen in
 * step by showing the entry row for time penalties or a numeric-penalty fragment for numeric ones.
 * The right nav button validates the settings and moves on to handicaps, categories, waves or the
 * start list. A nonzero Results extra changes the nav buttons and how handicap setup is started.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PenaltySetup extends BaseActivity  implements SelectionView.SelectionViewListener, NumberPickerDialog.NumberPickerDialogListener {
	private Race race;
	private BinarySwitch penaltyType;
	private int results;

	private SelectionView timeEntries;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.penaltysetup);

		Intent intent = getIntent();
		results = intent.getIntExtra("Results", 0);

		race = theApp.getCurrentRace();
		// Everything below reads the race, so the activity stops before building the screen when
		// there is none.
		if (race == null) {
			stopActivity(true);
			return;
		}

		Resources res = getResources();

		setLeftNavButtonText();
		setRightNavButtonText();

		navBar.setTitle(res.getString(R.string.penalty_setup));

		// The title spinner appears only when Results is 0 and is hidden otherwise.
		if (results == 0)
		{
			((SpinnerNavBar)navBar).setTitleMenu(this, null);
		}
		else
		{
			((SpinnerNavBar)navBar).hideSpinner();
		}

		setRightButtonOnClickListener(view -> {
			// A failed validation blocks navigation: an alert is shown and true is returned
			// without starting the next screen.
			Validator.Status status = Validator.validatePenaltySettings(race);
			if (status == Validator.Status.MissingPenaltyCount) {
				showAlert(getString(R.string.error_missing_penalty_entries), true);
				return true;
			}
			else if (status == Validator.Status.MissingPenaltyTime) {
				showAlert(getString(R.string.error_missing_penalty_time), true);
				return true;
			}

			// The next screen follows the same priority as setRightNavButtonText: handicaps first,
			// then categories, then waves, then the start list.
			if (race.handicaps())
			{
				HashMap<String, Object> state = new HashMap<String, Object>();
				state.put("Results", results);
				if (results!=0) {
					startNonResumableActivity(HandicapSetup.class, state, true);
				} else {
					startActivity(HandicapSetup.class, 0, state);
				}
			}
			else if (race.multiCategory())
			{
				startActivity(CategorySetup.class, 0);
			}
			else if (race.isWaveStart())
			{
				startActivity(WaveSetup.class, 0);
			}
			else
			{
				startActivity(StartList.class, 0);
			}

			return true;
		});

		addToolbarHelp();
		addToolbarBlog();
		setGestureHandler();

		// Shared handler for the type switch. Checking "on" selects numeric. Checking "off"
		// selects time and turns time adjustment back on. The penalty is saved and the view
		// refreshed on every click.
		onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Race race = theApp.getCurrentRace();
				Penalty penalty = race.getPenalty();

				if (((RadioButton) v).isChecked()) {
					if (penaltyType.isMyButton(v)) {
						penalty.setType(v.getId() == R.id.onoff_on?Penalty.PENALTY_TYPE_NUMERIC: Penalty.PENALTY_TYPE_TIME);
						if (penalty.getType()== Penalty.PENALTY_TYPE_TIME) {
							penalty.setAdjustTime(true);
						}
					}
				}

				penalty.save();
				showRemoveFragment(race);
			}
		};

		penaltyType = (BinarySwitch) findViewById(R.id.penalty_layout);
		// onClick has been assigned above by this point. Registering it earlier would pass null.
		penaltyType.setOnClickListener(onClick);

		timeEntries = (SelectionView) findViewById(R.id.time_entries);
		timeEntries.setListener(this);

		// For lap-order races with penalties, the entry count is fixed at one per lap. The
		// selection row is disabled, the lap flag is forced on, and every distance gets its lap
		// count as its penalty count unless all distances already have counts.
		if (race.lapOrder() && race.penalties())
		{
			timeEntries.setEnable(false);

			Penalty penalty = race.getPenalty();

			if (!penalty.lapPenalty())
			{
				penalty.setLapPenalty(true);
				penalty.save();
			}

			if (!race.allDistancesHavePenaltyCounts())
			{
				setLapPenalties();
			}


		}

		showRemoveFragment(race);
	}

	@Override
	public void onStart() {
		super.onStart();
		race = theApp.getCurrentRace();

		// The race is reread and its penalty type and entry text redrawn each time the activity
		// becomes visible, so edits made on other screens show up.
		penaltyType.set(race.getPenalty().getType()== Penalty.PENALTY_TYPE_NUMERIC);

		updateSelection();

		// Replays the resume stack. If the next saved activity is one of the four follow-on
		// screens it is reopened; any other entry clears the stack.
		if (theApp.canResume())
		{
			FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
			if (state.getActivityId().compareTo(HandicapSetup.class.getName()) == 0)
			{
				startActivity(HandicapSetup.class, 0);
			}
			else if (state.getActivityId().compareTo(CategorySetup.class.getName()) == 0)
			{
				startActivity(CategorySetup.class, 0);
			}
			else if (state.getActivityId().compareTo(WaveSetup.class.getName()) == 0)
			{
				startActivity(WaveSetup.class, 0);
			}
			else if (state.getActivityId().compareTo(StartList.class.getName()) == 0)
			{
				startActivity(StartList.class, 0);
			}
			else
			{
				theApp.clearResumeStack();
			}
		}
	}

	private void setRightNavButtonText()
	{
		Resources res = getResources();

		// The handicap check comes before the Results check, so the handicap button stays even
		// when Results is nonzero. With Results nonzero and no handicaps, the button is hidden.
		if (race.handicaps())
		{
			navBar.setRightButtonText(res.getString(R.string.handicap));
		}
		else if (results == 0)
		{
			if (race.multiCategory()) {
				navBar.setRightButtonText(res.getString(R.string.categories));
			}
			else if (race.isWaveStart()) {
				navBar.setRightButtonText(res.getString(R.string.waves));
			}
			else {
				navBar.setRightButtonText(res.getString(R.string.start_list));
			}
		}
		else {
			navBar.hideRightButton(true);
		}
	}

	private void setLeftNavButtonText()
	{
		Resources res = getResources();

		if (race.teamScores())
		{
			navBar.setLeftButtonText(res.getString(R.string.team));
		}
		else if ((results != 0) && race.excludedLaps())
		{
			navBar.setLeftButtonText(res.getString(R.string.exclude));
		}
		else {
			navBar.setLeftButtonText(res.getString(R.string.resultoptions));
		}
	}

	private void updateSelection()
	{
		Resources res = getResources();

		// Text priority is: one per lap first, then the default distance's count (Specify when it
		// is 0), then for multi-distance races a shared count or Multiple, and Specify when no
		// distance has a count.
		if  (race.lapPenalties())
		{
			timeEntries.setSelection(res.getString(R.string.oneperlap));
		}
		else if (!race.multiDistance()) {
			Distance defDist = race.getDefaultDistance();
			int count = defDist.getPenaltyCount();
			if (count > 0) {
				timeEntries.setSelection(String.format("%d", count));
			}
			else {
				timeEntries.setSelection(res.getString(R.string.specify));
			}
		}
		else if ( !race.allDistancesHaveNoPenaltyCounts()) {
			ArrayList<Distance> distances = race.raceDistances();

			// For example, counts 3 and 3 show 3, while counts 3 and 5 show Multiple.
			if ((distances.size() == 1) || !multiplePenaltyCounts(distances))
			{
				timeEntries.setSelection(String.format("%d", distances.get(0).getPenaltyCount()));
			}
			else
			{
				timeEntries.setSelection(res.getString(R.string.multiple));
			}
		}
		else
		{
			timeEntries.setSelection(res.getString(R.string.specify));
		}
	}

	private void setLapPenalties()
	{
		ArrayList<Distance> distances = race.raceDistances();
		for(Distance distance: distances)
		{
			// Each distance gets one penalty entry per lap, so a 4-lap distance gets 4.
			distance.setPenaltyCount(distance.getLapCount());
			distance.save();
		}
	}

	/**
	 * Returns true as soon as any count differs from the first. A list with one element or none
	 * gives false.
	 */
	private boolean multiplePenaltyCounts(ArrayList<Distance> distances)
	{
		if (distances.size() > 1)
		{
			int refCount = distances.get(0).getPenaltyCount();

			for (int i = 1; i < distances.size(); i++)
			{
				if (refCount != distances.get(i).getPenaltyCount())
				{
					return true;
				}
			}
		}

		return false;
	}


	private View.OnClickListener onClick;



	private void showRemoveFragment(Race race) {
		if (race.getPenalty().getType() == Penalty.PENALTY_TYPE_TIME) {
			timeEntries.setVisibility(View.VISIBLE);
		} else {
			timeEntries.setVisibility(View.GONE);
		}

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (race.getPenalty().getType() == Penalty.PENALTY_TYPE_NUMERIC){
			// Each call adds a fresh fragment, replacing whatever was in the container.
			ft.replace(R.id.numeric_container, new NumericPenaltyFragment());
		}
		else {
			// For time penalties, any existing numeric fragment is removed; if none exists, the
			// transaction commits empty.
			Fragment fragment = fm.findFragmentById(R.id.numeric_container);
			if (fragment != null) {
				ft.remove(fragment);
			}
		}
		ft.commit();
	}

	@Override
	public void svOnSelectionClicked(SelectionView sv, TextView valueTextView) {
		if (sv == timeEntries) {
			// Single-distance races edit the default distance in a picker ranging from 1 to 200.
			// Multi-distance races open DistanceConfig in mode 2 instead.
			if (!race.multiDistance()) {
				Distance defDist = race.getDefaultDistance();
				Resources res = getResources();
				NumberPickerDialog numberPicker = NumberPickerDialog.newInstance(res.getString(R.string.select_nofe),
						defDist.getPenaltyCount(), 1, 200);
				// The one-per-lap option is offered only for multi-lap races without a time limit.
				numberPicker.setShowOption((!race.timeLimited() && (race.multiLap())));
				if (numberPicker.isShowOption()) {
					numberPicker.setOptionTitle(res.getString(R.string.oneperlap));
					numberPicker.setOptionChecked(race.lapPenalties());
				}
				numberPicker.setRequestCode(R.id.time_entries);
				numberPicker.setListener(this);
				showDialog(numberPicker, "numberpicker");
			} else {
				Intent intent = new Intent(this, DistanceConfig.class);
				HashMap<String, Object> state = new HashMap<String, Object>();
				state.put("Mode", 2);
				addExtrasFromHash(intent, state);
				startActivityForResult(intent, R.id.time_entries);
			}
		}
	}

	@Override
	public void onDialogPositiveClick(NumberPickerDialog dialog) {
		if (dialog.getRequestCode() == R.id.time_entries) {
			Distance defDist = race.getDefaultDistance();
			// When the option is checked, the count equals the lap count and the picked number is
			// ignored, so 5 laps gives 5 entries. The lap flag follows the option either way.
			if (dialog.isOptionChecked()) {
				defDist.setPenaltyCount(defDist.getLapCount());
			} else {
				defDist.setPenaltyCount(dialog.getSelectedValue());
			}
			race.getPenalty().setLapPenalty(dialog.isOptionChecked());
			race.getPenalty().save();
			defDist.save();
			updateSelection();
		}
	}

	@Override
	public void onDialogNegativeClick(NumberPickerDialog dialog) {

	}

	/**
	 * The DistanceConfig result is not read here. The entry text is refreshed by onStart when this
	 * activity returns.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
