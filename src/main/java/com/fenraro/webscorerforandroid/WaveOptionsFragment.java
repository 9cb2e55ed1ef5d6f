/*
 * Fragment with a segmented radio group that switches the current race between interval wave
 * starts and manual wave starts. Choosing interval sets the start interval and racers per interval
 * to 1. Choosing manual also turns off time synching. The race is saved after every radio click.
 * onStart checks the first child when the race is not in interval mode and the second child
 * otherwise, so the layout must list the radio buttons in that order.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

public class WaveOptionsFragment extends Fragment
{
    private SegmentedRadioGroup options;
  
	public WaveOptionsFragment ()
	{
		super();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.wave_start_details, container, false);  

		options = (SegmentedRadioGroup) view.findViewById(R.id.radiogrp_waveoptions);
		
		// Every child of the group is cast to RadioButton, so the layout may hold only radio
		// buttons there.
		for (int i = 0; i < options.getChildCount(); i++)
		{
			RadioButton radio = (RadioButton) options.getChildAt(i);

			radio.setOnClickListener(v ->
			{
				boolean checked = ((RadioButton) v).isChecked();

				Race race = FenraroApplication.getInstance().getCurrentRace();

				switch (v.getId())
				{
					case R.id.radio_interval:
						if (checked)
						{
							race.setIntervalWave(true);
							race.setStartInterval(1);
							race.setRacersPerInterval(1);
						}
						break;

					case R.id.radio_manual:
						if (checked)
						{
							race.setIntervalWave(false);
							race.setSynchTimes(false);
						}
						break;
				}

				// Runs for every click, including a click on a button that is not checked and
				// clicks on ids the switch does not handle.
				race.save(false);
			});
		}
	
		return view;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		RadioButton button;
		Race race = FenraroApplication.getInstance().getCurrentRace();
		
		// Selection is by child position, not by id, so it depends on the order of the buttons in
		// the layout.
		if (!race.intervalWave())
			button = (RadioButton) options.getChildAt(0);
		else
			button = (RadioButton) options.getChildAt(1);

		options.check(button.getId());
	}

	public SegmentedRadioGroup getOptions()
	{
		return options;
	}
}
