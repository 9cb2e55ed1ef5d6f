/*
 * A settings fragment for numeric penalties in the current race, bound to the race's Penalty and
 * its Distances. Switches set whether values run 0 to 5 and whether penalties adjust time, and the
 * adjust switch also shows or hides the penalty time selector. Tapping a selector opens a number
 * or time picker when the race has one distance, or starts DistanceConfig in mode 2 or 3 when it
 * has several. Every change is saved at once, and onStart rebuilds the selector texts from the
 * race, so they are current again on return from DistanceConfig.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NumericPenaltyFragment extends Fragment implements
		SelectionView.SelectionViewListener,NumberPickerDialog.NumberPickerDialogListener,TimePickerDialog.TimePickerDialogListener
{

	private Race race;
	private SelectionView numericEntries;
	private View.OnClickListener onClick;
	private BinarySwitch penaltyValues;
	private CompoundButton.OnCheckedChangeListener onChecked;
	private WsSwitch adjustTime;
	private SelectionView penaltyTime;
	private FenraroApplication theApp;

	public NumericPenaltyFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		theApp = FenraroApplication.getInstance();
		race = theApp.getCurrentRace();
		View fragView = inflater.inflate(R.layout.penaltynumeric, container, false);

		// Looks up the current race again instead of using the field, then shows or hides the time
		// selector before saving.
		onChecked = (c, b) -> {
			Race race = theApp.getCurrentRace();
			race.getPenalty().setAdjustTime(b);
			updateUI(race.getPenalty());
			race.getPenalty().save();
		};

		onClick = (v) -> {
			Race race1 = theApp.getCurrentRace();
			RadioButton button = (RadioButton)v;
			// Acts only on a now-checked radio button inside penaltyValues; other clicks still
			// save the unchanged penalty.
			if (button.isChecked() && penaltyValues.isMyButton(v)) {
				race1.getPenalty().setValue0to5(v.getId()==R.id.onoff_on);
				// Values 0 to 5 exclude time adjustment, so both the setting and its switch are
				// turned off.
				if (race1.getPenalty().value0to5()) {
					race1.getPenalty().setAdjustTime(false);
					adjustTime.set(false);
				}
			}
			race1.getPenalty().save();
		};

		penaltyValues = fragView.findViewById(R.id.numeric_layout);
		penaltyValues.setOnClickListener(onClick);

		numericEntries = fragView.findViewById(R.id.numeric_entries);
		numericEntries.setListener(this);
		// Lap order combined with penalties fixes the entry count, so its selector is disabled.
		if (race.lapOrder() && race.penalties()) { // cannot be changed with lap order and penalties
			numericEntries.setEnable(false);
		}

		adjustTime = fragView.findViewById(R.id.adjust_switch);
		adjustTime.setOnCheckedChangeListener(onChecked);

		penaltyTime = fragView.findViewById(R.id.penalty_time);
		penaltyTime.setListener(this);

		updateUI(race.getPenalty());

		return fragView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reloads the race and resyncs both switches and the selector texts each time the fragment
		// starts.
		race = theApp.getCurrentRace();
		penaltyValues.set(race.getPenalty().value0to5());
		adjustTime.set(race.getPenalty().adjustTime());
		updateSelections();
	}
	
	private void updateSelections() {
		Resources res = getResources();
		if (!race.multiDistance()) {
			Distance d = race.getDefaultDistance();
			// One penalty per lap wins over a stored count; a count of 0 or less shows the
			// "specify" text.
			if (race.lapPenalties()) {
				numericEntries.setSelection(res.getString(R.string.oneperlap));
			}else if (d.getPenaltyCount()>0) {
				numericEntries.setSelection(String.format("%d",d.getPenaltyCount()));
			}else {
				numericEntries.setSelection(res.getString(R.string.specify));
			}
			// Integer.MIN_VALUE marks a penalty time that has not been set.
			if (d.getPenaltyTime()!=Integer.MIN_VALUE) {
				penaltyTime.setSelection(RaceUtils.formatTimeLong(d.getPenaltyTime()));
			}else {
				penaltyTime.setSelection(res.getString(R.string.specify));
			}
		}else {
			if (race.lapPenalties()) {
				numericEntries.setSelection(res.getString(R.string.oneperlap));
			}else if (!race.allDistancesHaveNoPenaltyCounts()) { 
				ArrayList<Distance> all = race.raceDistances();
				// One shared value is shown when all distances agree, otherwise the "multiple"
				// text; for counts 3, 3 and 3 it shows "3".
				if (all.size()==1 || !multiplePenaltyCounts(all)) {
					numericEntries.setSelection(String.format("%d", all.get(0).getPenaltyCount())); 
				} else {
					numericEntries.setSelection(res.getString(R.string.multiple));
				}
			}else {
				numericEntries.setSelection(res.getString(R.string.specify));
			}
			if (race.allDistancesHavePenaltyTimes()) {
				ArrayList<Distance> all = race.raceDistances();
				if (all.size()==1 || !multiplePenaltyTimes(all)) {
					penaltyTime.setSelection(RaceUtils.formatTimeLong(all.get(0).getPenaltyTime()));
				} else {
					penaltyTime.setSelection(res.getString(R.string.multiple));
				}
			} else {
				penaltyTime.setSelection(res.getString(R.string.specify));
			}
		}
	}

	/**
	 * Returns true at the first distance whose count differs from the first one's; for 3, 3, 5
	 * that is the third, and a list of one or none gives false.
	 */
	private boolean multiplePenaltyCounts(ArrayList<Distance> distances) {
		if (distances.size()<=1) return false;
		int m = distances.get(0).getPenaltyCount();
		for (int i = 1;i<distances.size();i++) {
			if (m!=distances.get(i).getPenaltyCount()) return true; 
		}
		return false;
	}

	private boolean multiplePenaltyTimes(ArrayList<Distance> distances) {
		if (distances.size()<=1) return false;
		int m = distances.get(0).getPenaltyTime();
		for (int i = 1;i<distances.size();i++) {
			if (m!=distances.get(i).getPenaltyTime()) return true; 
		}
		return false;
	}
	
	private void updateUI(Penalty penalty) {
		penaltyTime.setVisibility(penalty.adjustTime()?View.VISIBLE:View.GONE);
	}

	@Override
	public void svOnSelectionClicked(SelectionView selectionView,
			TextView selector) {
		if (selectionView==numericEntries) {
			if (!race.multiDistance()) {
				Distance d = race.getDefaultDistance();
				Resources res = getResources();
				// The start value is the current count; if it lies outside 1 to 100, the picker
				// places it within that range.
				NumberPickerDialog nfpd = NumberPickerDialog.newInstance(res.getString(R.string.select_nofe),d.getPenaltyCount(),1,100);
				nfpd.setRequestCode(R.id.numeric_entries);
				nfpd.setListener(this);
				// The one-per-lap option is offered only for multi-lap races without a time limit.
				nfpd.setShowOption(race.timeLimited()||!race.multiLap()?false:true);
				if (nfpd.isShowOption()) {
					nfpd.setOptionTitle(res.getString(R.string.oneperlap));
					nfpd.setOptionChecked(race.lapPenalties());
				}
				((BaseActivity)getActivity()).showDialog(nfpd,"numberpicker");
			}else {
				Intent i = new Intent(getActivity(),DistanceConfig.class);
				HashMap<String, Object> extras = new HashMap<String, Object>();
				extras.put("Mode",2);
				BaseActivity.addExtrasFromHash(i, extras);
				startActivityForResult(i,R.id.numeric_entries);				
			}
		}else if (selectionView==penaltyTime) {
			if (!race.multiDistance()) {
				Distance d = race.getDefaultDistance();
				Resources res = getResources();
				int pen = d.getPenaltyTime();
				TimePickerDialog tpd = TimePickerDialog.newInstance(res.getString(R.string.penalty_value),
						pen!=Integer.MIN_VALUE?Math.abs(pen):0L, true, true, res.getString(R.string.bonus),res.getString(R.string.penalty));
				// Type 1 is a penalty, for non-negative or unset times, and type 0 a bonus,
				// matching the negation in the time callback.
				tpd.setSelectedType(pen>=0 || pen==Integer.MIN_VALUE?1:0);
				tpd.setListener(this);
				((BaseActivity)getActivity()).showDialog(tpd,"timepicker");
			}else {
				Intent i = new Intent(getActivity(),DistanceConfig.class);
				HashMap<String, Object> extras = new HashMap<String, Object>();
				extras.put("Mode",3);
				BaseActivity.addExtrasFromHash(i, extras);
				startActivityForResult(i,R.id.penalty_time);				
			}
		}
	}

	@Override
	public void onDialogPositiveClick(NumberPickerDialog dialog) {
		// Only the count picker is handled; it is opened only for single-distance races, so the
		// default distance is the one edited.
		switch (dialog.getRequestCode()) {
		case R.id.numeric_entries:
			Distance d = race.getDefaultDistance();
			if (dialog.isOptionChecked()) {
				// With one penalty per lap ticked, the count becomes the distance's lap count and
				// the picked number is ignored.
				d.setPenaltyCount(d.getLapCount());
			}else{
				d.setPenaltyCount(dialog.getSelectedValue());
			}
			race.getPenalty().setLapPenalty(dialog.isOptionChecked());
			race.getPenalty().save();
			d.save();
			updateSelections();
			break;
		}
	}

	@Override
	public void onDialogNegativeClick(NumberPickerDialog dialog) {
	}

	@Override
	public void onDialogPositiveClick(TimePickerDialog dialog) {
		int type = dialog.getSelectedType();
		Distance d = race.getDefaultDistance();
		// Seconds are summed as long and the sign is applied by type; a bonus of 0 h 1 m 30 s is
		// stored as -90.
		long secs = dialog.getSelectedHours()*3600L+dialog.getSelectedMinutes()*60L+dialog.getSelectedSeconds();
		d.setPenaltyTime((int)(type==0?-secs:secs));
		d.save();
		// Only the time selector is refreshed here; the count selector is unaffected.
		if (d.getPenaltyTime()!=Integer.MIN_VALUE) {
			penaltyTime.setSelection(RaceUtils.formatTimeLong(d.getPenaltyTime()));
		}else {
			penaltyTime.setSelection(getResources().getString(R.string.specify));
		}
	}

	@Override
	public void onDialogNegativeClick(TimePickerDialog dialog) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No result is read; the selector texts are rebuilt in onStart when this screen returns.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
