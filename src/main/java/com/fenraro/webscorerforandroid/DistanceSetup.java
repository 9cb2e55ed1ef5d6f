/*
 * Shows the current race's distances, apart from its default distance, as an editable list. It
 * lets the user add, remove and rename them, and set each one's lap count or time-limited flag
 * through a number picker dialog. The right nav button validates the lap counts and moves on to
 * the next setup screen, chosen from the race's flags. On start, the screen reloads its list when
 * needed and replays any saved resume step. All state lives in the application's current race and
 * in the base class's objects list, edit flag and reinit flag.
 */
package com.fenraro.webscorerforandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Implements the picker listener so the lap dialog opened in onClickLapArrow reports back through
 * onDialogPositiveClick.
 */
public class DistanceSetup extends RaceClassSetup implements NumberPickerDialog.NumberPickerDialogListener
{
	//====================================================================
	//  Overrides
	//====================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.distancesetup);
	    // The same class type 3 is passed to getRaceClasses in onStart whenever reinit is set, so
	    // the list is reloaded for the same kind of object.
	    init(3);
	    
	    Resources r = getResources();
	    navBar.setLeftButtonText(r.getString(R.string.lap_setup));
	    // The label depends on the race flags and is computed again after every lap picker change,
	    // so it names the screen the right button will open.
	    setRightNavButtonText();
	    navBar.setTitle(r.getString(R.string.distance_setup));
	    
		((SpinnerNavBar)navBar).setTitleMenu(this, new SpinnerNavBar.NavigateTo()
		{
			@Override
			public void willNavigateTo(android.app.Activity activity)
			{
				// Leaving through the title menu while editing first switches edit mode off.
				if (edit)
					toggleEditMode();
			}
		});

	    setRightButtonOnClickListener(new OnNavBarClickListener()
	    {
			@Override
			public boolean onClick(View view)
			{
				if (!edit)
				{
					// Any open control dialog is closed before validation.
					if (isControlDialogOpen())
						closeDialog(true, true);
					// For a single-lap race, validateLapCounts also rewrites every lap count to 1
					// and then passes.
					if (!validateLapCounts())
						showAlert(getResources().getString(R.string.error_distance_config), true);
					else
					{
						// Makes onStart reload the distance list when the user comes back from the
						// next screen.
						reinit = true;
						// Checked in the same order as setRightNavButtonText, so the destination
						// matches the button label; relay and non-relay races both go to
						// RacerSetup.
						if (theApp.getCurrentRace().customLapNames())
							startActivity(LapNames.class, 0);
						else if (theApp.getCurrentRace().skippedLaps())
							startDistanceConfigActivity(5);
						else if (theApp.getCurrentRace().excludedLaps())
							startDistanceConfigActivity(0);						
						else
							startActivity(RacerSetup.class, 0);
					}
				}
				else
					toggleEditMode();
				return true;
			}
		});
	    
	    setGestureHandler();  
	}
	
    @Override
    public void onStart()
    {
    	super.onStart();
    	
        // The flag is cleared before reloading, so the list is reloaded only once per forward
        // navigation.
        if (reinit)
		{
			reinit = false; 
			getRaceClasses(3);
		}
        listAdapter.dataSetChanged();
        // The user cannot move on until at least one distance exists.
        navBar.hideRightButton(theApp.getCurrentRace().raceDistances().isEmpty());

        // Use the resume state information to continue where
        // the user left off... if they have elected to continue
        // later	            
        if (theApp.canResume())
        {
        	FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
    		// Only the saved activity's class name is compared; a DistanceConfig step also
    		// restores its saved selection as the config mode.
    		if (state.getActivityId().compareTo(DistanceConfig.class.getName()) == 0)
    		{
    			startDistanceConfigActivity(state.getSelection());
    		}
    		else if (state.getActivityId().compareTo(LapNames.class.getName()) == 0)
    		{
    			startActivity(LapNames.class, 0);
    		}
    		else if (state.getActivityId().compareTo(RacerSetup.class.getName()) == 0)
    		{
    			startActivity(RacerSetup.class, 0);
    		}
    		else  // Unknown activity... clear the stack
    			theApp.clearResumeStack();	    		    			
        }
        
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    }
    
	//====================================================================
	//  Private methods
	//====================================================================
    private void setRightNavButtonText()
    {
	    Resources r = getResources();
        if (theApp.getCurrentRace().customLapNames())
        	navBar.setRightButtonText(r.getString(R.string.Lap_Names));
        else if (theApp.getCurrentRace().skippedLaps())
        	navBar.setRightButtonText(r.getString(R.string.skip_laps_setup));
        else if (theApp.getCurrentRace().excludedLaps())
        	navBar.setRightButtonText(r.getString(R.string.exclude));
        else if (!theApp.getCurrentRace().relayRace())
        	navBar.setRightButtonText(r.getString(R.string.racer));
        else
        	navBar.setRightButtonText(r.getString(R.string.team));        		
    }
    
    private void startDistanceConfigActivity(int configType)
    {
    	// The config type goes both into the Mode extra and into the second argument of
    	// startActivity.
    	HashMap<String, Object> extras = new HashMap<String, Object>();
    	extras.put("Mode", configType);
    	startActivity(DistanceConfig.class, configType, extras, true);       				
    }
    
	//====================================================================
	//  Overrides for data management
	//====================================================================
	@Override
	public ArrayList<RaceClass> getRaceObjects(int classType)
	{
		Race race = theApp.getCurrentRace(true);
		ArrayList<RaceClass> classes = new ArrayList<RaceClass>();
		// With no current race, an empty list is returned and the screen shows nothing.
		if (race == null)
			return classes;
		classes.addAll(race.getDistanceClasses());
		
		// Remove the default distance
		for (int i = classes.size()-1; i >= 0; i--)
		{
			// Only the first default distance found from the end is removed.
			if (((Distance)classes.get(i)).isDefault())
			{
				classes.remove(i);
				break;
			}
		}
		// The list is shown sorted by name.
		Collections.sort(classes, new RaceClassNameComparator());
		
		return classes;
	}

	@Override
	public void addObject(NameObject object)
	{
		Race race = theApp.getCurrentRace();
		Distance distance = race.createDistance(object.getName());
		if (race.multiLap())
		{
			// In a multi-lap race with skipped laps or a time limit, a new distance copies the
			// first distance's lap count, so all distances start with the same count.
			if (race.skippedLaps() || race.timeLimited())
			{
				// Get the laps count that was entered for the first distance
				ArrayList<Distance> distances = race.raceDistances();
				if (!distances.isEmpty())
				{
			    	distance.setLapCount(distances.get(0).getLapCount());
			    	distance.save();
				}
			}
		}
		object.setObject(distance);
		if (!edit)
			navBar.hideRightButton(theApp.getCurrentRace().raceDistances().isEmpty());
	}

	@Override
	public void removeObject(NameObject object)
	{
		theApp.getCurrentRace().deleteDistance((Distance)object.getObject());
		// The holder is unlinked from the deleted distance.
		object.setObject(null);
		if (!edit)
			navBar.hideRightButton(theApp.getCurrentRace().raceDistances().isEmpty());
	}

	@Override
	public void duplicateObject(String newName)
	{
		String msg = getResources().getString(R.string.duplicate_distance);
		// The localized message is formatted with the rejected name.
		showAlert(String.format(Locale.getDefault(), msg, newName), true);
	}

	@Override
	public RaceClass findObject(String name)
	{
		return theApp.getCurrentRace().findDistance(name);
	}

	@Override
	public void onNameAdded(NamePicker picker, String name, int classType)
	{
	}
	
	//====================================================================
	//  Handle events not handled by base class
	//====================================================================
    @Override
    public void onClickLapArrow(View view)
    {
        Race race = theApp.getCurrentRace();
        NameObject holder = (NameObject)view.getTag();
        Distance distance = (Distance)holder.getObject();
	    Resources r = getResources();
	    
	    // Get the new laps count
	    NumberPickerDialog picker = NumberPickerDialog.newInstance(r.getString(R.string.select_lap_count), 
	    													 race.timeLimited() && distance.isTimeLimited()? 1 : distance._getLapCount(), 
	    													 1, 
	    													 200);
	    // The time-limit option is offered only in races without skipped laps and without relay,
	    // and only if custom lap names are off or the race has several distances.
	    picker.setShowOption(!race.skippedLaps() && 
	    					 !race.relayRace() && 
	    					 (!race.customLapNames() || race.multiDistance()));

	    picker.setOptionChecked(race.timeLimited() && distance.isTimeLimited());
	    // This request code is how onDialogPositiveClick recognizes the lap picker.
	    picker.setRequestCode(R.id.lapimage);
	    picker.setListener(this);		    	
	    // The row's holder travels with the dialog, so the handler knows which distance was
	    // edited.
	    picker.setObjectTag(holder);
	    showDialog(picker, "lappicker");
    }

	//====================================================================
	//  Handle events not handled by base class
	//====================================================================
    @Override
    public void onClickEdit(boolean doingEdit)
    {
		if (!doingEdit)
			navBar.hideRightButton(theApp.getCurrentRace().raceDistances().isEmpty());
    }
	
	//====================================================================
	//  NumberPickerDialog event handler implementation
	//====================================================================
	@Override
	public void onDialogPositiveClick(NumberPickerDialog dialog)
	{ 
        // Results with any other request code are ignored.
        if (dialog.getRequestCode() == R.id.lapimage)
        {
	        Race race = theApp.getCurrentRace();
	        NameObject holder = (NameObject)dialog.getObjectTag();
	        Distance distance = (Distance)holder.getObject();

	        if (dialog.isOptionChecked())  // Time limited race
	        {
	        	// When the race first becomes time limited, custom lap names are turned off. If
	        	// mixed distances are not allowed, every other distance is flagged as time limited
	        	// as well.
	        	if (!race.timeLimited())
	        	{
	        		race.setTimeLimited(true);
	        		race.setCustomLapNames(false);
	        		race.save(false);
	        		if (!Race.allowMixedDistances())
	        		{
	        			// Set the time limited flag for all the other distances
	        			Iterator<NameObject> it = objects.iterator();
	        			while (it.hasNext())
	        			{
	        				Distance thisDistance = (Distance)it.next().getObject();
	        				if (thisDistance != null)
	        					if (thisDistance != distance)
		        				{
		        					thisDistance.setTimeLimited(true);
		        					thisDistance.save();
		        				}
	        			}
	        		}	
	        	}
	        	distance.setTimeLimited(true);
	        	if (distance.hasExcludedLaps())
	        		distance.setExcludedLaps((ArrayList<Integer>)null);  // Clear the laps that were excluded
	        	distance.setExcludedLaps(race.excludedLaps());
	        	distance.save();
	        }
	        else  // Set the new laps count
	        {
	        	distance.setTimeLimited(false);
		        int lapCount = dialog.getSelectedValue();
		        // The update runs when the count changed. When mixed distances are not allowed, it
		        // also runs with an unchanged count, so the count is applied again.
		        if (lapCount != distance._getLapCount() || !Race.allowMixedDistances())
		        {
		        	ArrayList<Integer> excludedLaps = null;
		        	// With skipped laps, every distance gets the new count and its skipped laps
		        	// are reset. Each distance keeps its excluded laps only if the count did not
		        	// shrink: going from 10 to 12 keeps them, but going from 10 to 8 drops them.
		        	if (race.skippedLaps())
		        	{
		        		Iterator<NameObject> it = objects.iterator();
		        		while (it.hasNext())
		        		{
		        			Distance thisDistance = (Distance)it.next().getObject();
		        			if (thisDistance != null)
		        			{
		        				excludedLaps = null;
		        				if (lapCount >= thisDistance._getLapCount())
		        					excludedLaps = thisDistance.getExcludedLaps();
		        				thisDistance.setLapCount(lapCount);
		        				thisDistance.resetSkippedLaps();
		        				thisDistance.setExcludedLaps(excludedLaps);
		        				thisDistance.save();
		        			}
		        		}
		        	}
		        	else 
		        	{
		        		// This is the same keep-or-drop rule for excluded laps, applied to the
		        		// edited distance alone.
		        		if (lapCount >= distance._getLapCount())
		        			excludedLaps = distance.getExcludedLaps();		        		
				        distance.setLapCount(lapCount);
				        distance.setExcludedLaps(excludedLaps);
		        	}
		        }	        
		        distance.save();

		        // Check if any distance is still time limited. If none is,
		        // or mixed distances are not allowed, then clear the race's
		        // time limited flag
		        if (!race.skippedLaps() && !race.excludedLaps())
	        	{
			        Iterator<NameObject> it = objects.iterator();
			        boolean foundTimeLimited = false;
			        while (it.hasNext())
			        {
			        	Distance thisDistance = (Distance)it.next().getObject();
			        	if (thisDistance != null)
			        	{
			        		// When mixed distances are not allowed, every distance is cleared
			        		// here, so foundTimeLimited stays false and the race flag is cleared
			        		// below.
			        		if (!Race.allowMixedDistances())
			        		{
			        			// If we allow only one distance type, then
								// set the time limited flag for all the 
								// other distances to match the current 
								// distance that is being edited
			        			thisDistance.setTimeLimited(false);
			        			thisDistance.save();
			        		}
				        	
				        	if (thisDistance.isTimeLimited())
				        		foundTimeLimited = true;
			        	}					        				
			        }
			        // For example, with mixed distances allowed, the race stays time limited as
			        // long as another row is still flagged.
			        if ((!Race.allowMixedDistances() || !foundTimeLimited) && race.timeLimited())
			        {
				        race.setTimeLimited(false);
				        race.save(false);
			        }
	        	}
	        }
		        
	        // Set the Right Button text to reflect the 
	        // changes that occurred
	        setRightNavButtonText();		        
			// The list is redrawn so the rows show the new counts and flags.
			listAdapter.dataSetChanged();
		}
    }

	@Override
	public void onDialogNegativeClick(NumberPickerDialog dialog)
	{ 
	}

	//====================================================================
	//  Private methods
	//====================================================================
	private boolean validateLapCounts()
	{
		Race race = theApp.getCurrentRace();
		// This is a single-lap race, so every count is set to 1, only rows with another count are
		// saved, and the check always passes.
		if (!race.multiLap())  // A single lap race
		{
			// Make sure all the laps are set to one
			Iterator<Distance> it = race.raceDistances().iterator();
			while (it.hasNext())
			{
				Distance distance = it.next();
				if (distance._getLapCount() != 1)
				{
					distance.setLapCount(1);
					distance.save();
				}
			}
			return true;
		}

		// Make sure all distances have a valid lap count
		Iterator<Distance> it = race.raceDistances().iterator();
		while (it.hasNext())
		{
			// Any count of zero or less blocks navigation and shows the configuration error.
			if (it.next()._getLapCount() <= 0)
				return false;
		}
		return true;
	}
}
