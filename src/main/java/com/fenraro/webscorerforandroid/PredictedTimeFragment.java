/*
 * Keeps two switches tied to the current race's fasterDsq and fasterNegative flags, which this
 * screen never leaves both on. A single listener serves both switches and writes each change into
 * the app's current race. When one flag turns on, it clears the other and refreshes both switches
 * through updateUIState, then saves the race.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

public class PredictedTimeFragment extends Fragment 
{
	private WsSwitch dsq;
	private WsSwitch negative;
	private CompoundButton.OnCheckedChangeListener onChecked;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.predictedtime, container, false);
		
    	onChecked = (buttonView, isChecked) ->
    			{
    	            Race race = FenraroApplication.getInstance().getCurrentRace();
    	            
	            	// Turning one flag on turns the other off; turning a flag off leaves the other
	            	// as it is.
	            	if (dsq.isMyButton(buttonView))
	                {
	            		race.setFasterDsq(isChecked);
	            		
	            		if (race.fasterDsq())
	            		{
	            			race.setFasterNegative(false);
	            			updateUIState(race);
	            		}
	                }
	            	else if (negative.isMyButton(buttonView))
	            	{
	            		race.setFasterNegative(isChecked);

	            		if (race.fasterNegative())
	            		{
	            			race.setFasterDsq(false);
	            			updateUIState(race);
	            		}
	            	}
	            	// Saves after every toggle, including turning a flag off.
	            	race.save(false);
    			};
		dsq = (WsSwitch)view.findViewById(R.id.dsq_switch);
		dsq.setOnCheckedChangeListener(onChecked);
		
		negative = (WsSwitch)view.findViewById(R.id.negative_switch);
		negative.setOnCheckedChangeListener(onChecked);
		
		return view;
	}	
	
    @Override
    public void onStart()
    {
        super.onStart();
        // Each time the fragment starts, both switches are set from the race's stored flags.
        updateUIState(FenraroApplication.getInstance().getCurrentRace());
    }
	
	private void updateUIState(Race race)
	{
		dsq.set(race.fasterDsq());
		negative.set(race.fasterNegative());
	}
}
