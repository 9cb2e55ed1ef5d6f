/*
 * Lets the user pick which laps of the current race's default distance are excluded, on a
 * ListPicker list. The "Results" intent extra chooses between two flows. When it is nonzero, the
 * screen is part of the result-options chain and the right button leads to team, penalty or
 * handicap setup. When it is zero, the right button leads to racer setup. Each nav button first
 * writes the selection into the distance and saves it. Selecting every lap is refused. On start, a
 * pending resume is forwarded to the matching next screen.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class ExcludeLaps extends ListPicker
{
	/**
	 * Holds the "Results" extra (0 when absent); every later navigation choice branches on whether
	 * it is nonzero.
	 */
	int results;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Resources res;

		res = getResources();
		final Intent intent = getIntent();
		results = intent.getIntExtra("Results", 0);
		// These extras are placed on the intent before super.onCreate runs, so they are present
		// when the ListPicker base starts.
		intent.putExtra("SetupNavBar", false);
		intent.putExtra("Title", res.getString(R.string.exclude_laps_setup));
		intent.putExtra("Help", res.getString(R.string.select_laps_to_exclude));
		super.onCreate(savedInstanceState);

		Race race = theApp.getCurrentRace(true);
		if(race == null)
		{
			stopActivity();
			return;
		}
		
		addToolbarBlog();
		addToolbarSettings();
		// The left button's label names the screen it returns to: result options in the results
		// flow, otherwise lap names or lap setup depending on customLapNames().
		if(results != 0)
		{	navBar.setLeftButtonText(res.getString(R.string.resultoptions));	}
		else
		{
			if(theApp.getCurrentRace().customLapNames())
				navBar.setLeftButtonText(res.getString(R.string.Lap_Names));
			else
				navBar.setLeftButtonText(res.getString(R.string.lap_setup));
		}
		
		// In the results flow the first enabled option wins, in the order team scores, penalties,
		// handicaps; with none enabled the right button is hidden.
		if(results != 0)
		{
			if(theApp.getCurrentRace().teamScores())
				navBar.setRightButtonText(res.getString(R.string.team));
			else if(theApp.getCurrentRace().penalties())
				navBar.setRightButtonText(res.getString(R.string.penalty));
			else if(theApp.getCurrentRace().handicaps())
				navBar.setRightButtonText(res.getString(R.string.handicap));
			else
				navBar.hideRightButton(true);
		}
		else
		{
			if(!theApp.getCurrentRace().relayRace())
				navBar.setRightButtonText(res.getString(R.string.racer));
			else
				navBar.setRightButtonText(getString(R.string.team));
		}
		
		// The target screen follows the same team, penalty, handicap order as the label, and the
		// results value is passed on; if none applies, nothing is started.
		setRightButtonOnClickListener((View v) ->
		{
			updateExcludedLaps();
			if(results != 0)
			{
				HashMap<String, Object> extras = new HashMap<String, Object>();
				extras.put("Results", results);
				if(theApp.getCurrentRace().teamScores())
					startNonResumableActivity(TeamScoringSetup.class, extras, true);
				else if(theApp.getCurrentRace().penalties())
					startNonResumableActivity(PenaltySetup.class, extras, true);
				else if(theApp.getCurrentRace().handicaps())
					startNonResumableActivity(HandicapSetup.class, extras, true);
				
			}
			else
			{
				startActivity(RacerSetup.class,0);
			}
			return true;
		});

		// Going back also saves the current selection, so leaving either way keeps what was
		// picked.
		setLeftButtonOnClickListener((View v) ->
		{
			updateExcludedLaps();
			return true;
		});
		
		setGestureHandler();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// When resuming, the saved next activity is matched by class name and reopened with the
		// same results extra; an unrecognised name clears the resume stack so resuming stops here.
		if(theApp.canResume())
		{
			FenraroApplication.ActivityState nextActivity = theApp.getNextResumeActivcity();
			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("Results", results);
			if(nextActivity.getActivityId().compareTo(RacerSetup.class.getName()) == 0)
			{
				startActivity(RacerSetup.class,0);
			}
			else if(nextActivity.getActivityId().compareTo(TeamScoringSetup.class.getName()) == 0)
			{
				startActivity(TeamScoringSetup.class, 0, extras);
			}
			else if(nextActivity.getActivityId().compareTo(PenaltySetup.class.getName()) == 0)
			{
				startActivity(PenaltySetup.class, 0, extras);
			}
			else if(nextActivity.getActivityId().compareTo(HandicapSetup.class.getName()) == 0)
			{
				startActivity(HandicapSetup.class, 0, extras);
			}
			else
			{
				theApp.clearResumeStack();
			}
		}
	}

	@Override
	protected void onSelectionChanged(SparseArray<String> selectedStrings,
			int itemClicked)
	{
		//can't exclude ALL laps
		Distance distance = theApp.getCurrentRace().getDefaultDistance();
		// For example, with a 4-lap default distance, ticking the 4th lap makes the count 4: an
		// alert is shown, the row is unselected again, and the base class is not told about the
		// change.
		if(selectedStrings.size() == distance.getLapCount())
		{
    		Resources res = getResources();
        	showAlert(res.getString(R.string.cannot_select_all), true);
    		unselectRow(itemClicked);
		}
		else
			super.onSelectionChanged(selectedStrings, itemClicked);
	}

	private void updateExcludedLaps()
	{
		// Selected indexes are zero-based but laps are stored one-based, so rows {0, 2} become
		// laps [1, 3]; the new list replaces the old one on the distance, which is then saved.
		int[] selected = getSelectedIndexes();
		//save excluded laps on the distance object.
		Distance distance = theApp.getCurrentRace().getDefaultDistance();
		ArrayList<Integer> excludedLaps = new ArrayList<Integer>(selected.length);
		for(int i : selected)
			excludedLaps.add(i+1);
		distance.setExcludedLaps(excludedLaps);
		distance.save();
	}
}
