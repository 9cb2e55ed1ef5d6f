/*
 * Edits the lap settings of the current race: a switch that turns lap distance on or off and,
 * while it is on, a lap-length row that opens a DecimalPicker. Each change is written straight to
 * the race or its distances. The row shows the first distance's lap length, while the picker
 * writes one length to every distance, so all distances share it.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

public class TimeLimitedOptionsFragment extends Fragment 
implements SelectionView.SelectionViewListener, DecimalPicker.DecimalPickerListener {
	private SelectionView lapLength;
	private WsSwitch lapDistance;
	/**
	 * Reread from the application in both onCreateView and onStart, so the switch handler and
	 * picker callback act on the race that was current at the last start.
	 */
	private Race race;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		race = FenraroApplication.getInstance().getCurrentRace();

		// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.timelimited, container, false);
        
        lapLength = (SelectionView) view.findViewById(R.id.laplength);
		lapLength.setListener(this);
		lapDistance = (WsSwitch) view.findViewById(R.id.lapdistance);
		lapDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved on every toggle, and the lap-length row is shown only while lap distance
				// is in use.
				race.setUseLapDistance(isChecked);
				race.save(false);
				if (race.useLapDistance()) {
					lapLength.setVisibility(SelectionView.VISIBLE);
				} else {
					lapLength.setVisibility(SelectionView.GONE);
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		race = FenraroApplication.getInstance().getCurrentRace();
		Resources r = getResources();
		lapDistance.set(race.useLapDistance());
		
		if (race.useLapDistance()) {
			lapLength.setVisibility(SelectionView.VISIBLE);
		} else {
			lapLength.setVisibility(SelectionView.GONE);
		}
		
		// Expects the race to have at least one distance.
		Distance distance = race.raceDistances().get(0);
		// A lapMetric of 1 means kilometres and any other value means miles; a length of 0.4 shows
		// as 0.400 followed by the R.string.km text.
		String lapUnits = r.getString((race.getLapMetric() == 1) ? R.string.km : R.string.miles);
		
		if (distance.getLapLength() > 0.0)
			lapLength.setSelection(String.format("%.3f %s", 
					distance.getLapLength(), lapUnits));
		else
			lapLength.setSelection(r.getString(R.string.specify));
	}
	
	@Override
	public void svOnSelectionClicked(SelectionView selView, TextView valueView) {
		// isAdded guards getResources and getActivity, which need the fragment to be attached.
		if (selView == lapLength && isAdded()) {
			Resources r = getResources();
			Distance distance = race.raceDistances().get(0);
			DecimalPicker decPick = DecimalPicker.newInstance(r.getString(R.string.specify_length), 
					distance.getLapLength(), false, true, false, true, true);
			decPick.setRequestCode(1);
			decPick.setShowLapUnits(true);
			// Picker segment 0 corresponds to lapMetric 1, and segment 1 to any other metric;
			// onDialogPositiveClick maps it back to 1 or 2.
			decPick.setSelectedSegment(race.getLapMetric() == 1 ? 0 : 1);
			decPick.setListener(this);
			((BaseActivity)getActivity()).showDialog(decPick, "decimalpicker");
		}
	}
	
	@Override
	public boolean onDialogPositiveClick(DecimalPicker picker) {
		double distance = picker.getSelectedValue();
		
		for (Distance dist : race.raceDistances()) {
			// if there are multiple distances they all are set to same lap length
			dist.setLapLength(distance);
			dist.save();
		}
		
		race.setLapMetric(picker.getSelectedSegment() == 0 ? 1 : 2);
		race.save(false);
		
		Resources r = getResources();
		String lapUnits = r.getString((race.getLapMetric() == 1) ? R.string.km : R.string.miles);
		// A length of zero or less shows the specify prompt instead of a number.
		if (distance > 0.0)
			lapLength.setSelection(String.format("%.3f %s", 
					distance, lapUnits));
		else
			lapLength.setSelection(getResources().getString(R.string.specify));
		
		return true;
	}

	@Override
	public void onDialogNegativeClick(DecimalPicker picker) {
		// NOOP
	}
}
