/*
 * Lets the user pick the handicap auto mode of the current race from a single-choice NamePicker,
 * and shows the choice as a short label. The picker's result is turned back into a mode and saved
 * on the race's handicap. If the race has already started and the mode is neither -1 nor 0, the
 * handicaps are recalculated at once and the user is told. Before the start, a note is shown
 * instead for those same modes. onStart rereads the race each time, so the label and note follow
 * changes made elsewhere.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeHandicapFragment extends Fragment implements NamePicker.NamePickerListener {
	private FenraroApplication theApp;
	private TextView autoMode;
	private TextView handcapNote;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.timehandicap, container, false);
		// Set here because onStart, which runs after view creation, reads the current race through
		// it.
		theApp = FenraroApplication.getInstance();
		
		// automate mode
		autoMode = (TextView)view.findViewById(R.id.automate_mode);
		autoMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Race race = theApp.getCurrentRace();
				// Without a current race or handicap the tap does nothing.
				if (race != null && race.getHandicap() != null) {
					Intent intent = new Intent(getActivity(), NamePicker.class);
					HashMap<String,Object> extras = new HashMap<String,Object>();
					extras.put("ListType", 22);
					extras.put("ChoiceMode", 1);
					ArrayList<String> chosen = new ArrayList<String>();
					// -1 is treated as no mode chosen, so nothing is pre-checked; otherwise the
					// current mode's long text is passed as the checked entry.
					if (race.getHandicap().getAutoMode() != -1) {
						String currAutoMode = RaceUtils.handicapAutoModeToString(
								race.getHandicap().getAutoMode(), getResources());
						chosen.add(currAutoMode);
					}
					extras.put("Checked", chosen);
					BaseActivity.addExtrasFromHash(intent, extras);
					NamePicker namePicker = NamePicker.newInstance(intent, 1);
					namePicker.setListener(TimeHandicapFragment.this);
					namePicker.show(getFragmentManager(), "name_picker");
				}
			}
		});
		
		// note to indicate whether handicaps can be recalculated from auto mode
		handcapNote = (TextView)view.findViewById(R.id.automate_note);
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		Race race = theApp.getCurrentRace();
		if (race != null && race.getHandicap() != null) {
			// set auto mode text
			if (race.getHandicap().getAutoMode() != -1) {
				String currAutoMode = RaceUtils.handicapAutoModeToShortString(
						race.getHandicap().getAutoMode(), getResources());
				autoMode.setText(currAutoMode);
			} else {
				autoMode.setText(R.string.choose_one);
			}

			showHideNotes(race);
		}
	}
	
	/**
	 * Called from onStart and after every picker result, so the note tracks both the mode and
	 * whether the race has started.
	 */
	private void showHideNotes(Race race) {
		// show note about recalculation of handicaps
		if (race.getHandicap().getAutoMode() != -1 && race.getHandicap().getAutoMode() != 0 && !race.isStarted()) {
			handcapNote.setVisibility(View.VISIBLE);
		} else {
			handcapNote.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onNamePickerResult(int requestCode, int resultCode, Intent extras) {
		if (resultCode == Activity.RESULT_OK) {
			String selected = extras.getStringExtra("Selection");
			// An empty selection leaves the mode unchanged.
			if (!TextUtils.isEmpty(selected)) {
				// handicap auto mode case
				int selMode = RaceUtils.stringToHandicapAutoMode(selected, getResources());
				
				Race race = theApp.getCurrentRace();
				if (race != null && race.getHandicap() != null) {
					race.getHandicap().setAutoMode(selMode);
					race.getHandicap().save();
					
					// set auto mode text
					autoMode.setText(RaceUtils.handicapAutoModeToShortString(selMode, getResources()));
					
					// if race started then recalculate the handicaps with the new auto mode
					if (race.isStarted() && race.getHandicap().getAutoMode() != 0 && race.getHandicap().getAutoMode() != -1) {
						// Interval and pursuit races use one recalculation; all other races use
						// the wave-based one.
						if (race.isIntervalOrPursuit()) {
							race.recalcAutoHandicaps();
						} else {
							race.recalcWaveAutoHandicaps();
						}
						
						// if the handicaps are shown tell the user they have been recalculated
						if (!isDetached()) {
							((BaseActivity)getActivity()).showAlert(String.format(getString(R.string.timehandicaps_recalced), 
									RaceUtils.handicapAutoModeToShortString(
											race.getHandicap().getAutoMode(), getResources())), 
									true, 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// NOOP
										}
									});
						}
					}

					showHideNotes(race);
				}
			}
		}
	}

	/**
	 * Required by NamePicker.NamePickerListener; this screen only needs the final result.
	 */
	@Override
	public void onNamePickerNext(NamePicker fragment, int requestCode,
			Intent extras) {
		// NOOP
	}
	@Override
	public void onNameAdded(NamePicker fragment, String name, int requestCode) {
		// NOOP
	}
}
