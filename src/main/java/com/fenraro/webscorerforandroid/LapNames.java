/*
 * Builds the lap-name setup screen for the current race: one editable row per lap, plus a start
 * row when the race uses individual starts, each pre-filled with a stored or default name. An edit
 * is written to the race when the keyboard action fires or when the field loses focus. A name
 * already used by another lap is rejected and reverted. The right button fills in empty names and
 * then moves on to the skip-laps, exclude-laps, distance or racer setup step. onStart replays a
 * saved resume path.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class LapNames extends BaseActivity {

	private Race      race;
	/**
	 * Set by onPause just before it clears focus, so the focus-loss listener also runs
	 * validateLapNames. onStart resets it, so ordinary focus changes only save.
	 */
	private boolean   validate;
	private RelativeLayout lapnames;

	public LapNames(){
		validate = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lap_names);
		race = theApp.getCurrentRace(true);
		if (race == null)
		{
			// With no current race there is nothing to list, so the screen closes before any setup
			// that dereferences race.
			stopActivity(true);
			return;
		}
		navBar.setTitle(getString(R.string.Lap_Names));
		((SpinnerNavBar) navBar).setTitleMenu(this, null);
		// The label follows the same branch order as the click handler: skipped laps win over
		// excluded laps, which win over team or racer setup.
		if (race.skippedLaps())
		{
			navBar.setRightButtonText(getString(R.string.skip_laps_setup));
		}
		else
		if (race.excludedLaps())
		{
			navBar.setRightButtonText(getString(R.string.exclude));
		}
		else
		if (theApp.getCurrentRace().relayRace())
			navBar.setRightButtonText(getString(R.string.team));
		else	
			navBar.setRightButtonText(getString(R.string.racer));
		if (race.multiDistance())
			navBar.setLeftButtonText(getString(R.string.distances));
		else
			navBar.setLeftButtonText(getString(R.string.lap_setup));
		setRightButtonOnClickListener(v -> {
                validateLapNames(); // make sure every lap has a name before exiting
		    	if (theApp.getCurrentRace().skippedLaps())
		    		startDistanceConfigActivity(5);
		    	else
		    	if (theApp.getCurrentRace().excludedLaps())
		    	{
		    		// With excluded laps in a multi-distance race, the distance screen opens in
		    		// mode 0 instead of the exclude-laps screen.
		    		if (theApp.getCurrentRace().multiDistance())
		    			startDistanceConfigActivity(0);
		    		else
						startExcludeLapsActivity();
		    	}
		    	else
					startActivity(RacerSetup.class, 0);
		    	return true;
		    });
		
		lapnames = (RelativeLayout)findViewById(R.id.lapnames);
		addToolbarHelpBlogAndSettings(null);
		setGestureHandler();
	} 
	
	@Override
	public void onStart()
	{
		super.onStart();
		validate = false;
		race = theApp.getCurrentRace();
		// When a resume path is pending, the next saved screen is reopened by matching its class
		// name. An unrecognised entry clears the whole resume stack instead.
		if (theApp.canResume())
		{
			FenraroApplication.ActivityState aState = theApp.getNextResumeActivcity();
			if (aState.getActivityId().compareTo(RacerSetup.class.getName()) == 0)
				startActivity(RacerSetup.class, 0);
			else
			if (aState.getActivityId().compareTo(DistanceConfig.class.getName()) == 0)
				startDistanceConfigActivity(aState.getSelection());
			else
			if (aState.getActivityId().compareTo(ExcludeLaps.class.getName()) == 0)
				startExcludeLapsActivity();
			else
				theApp.clearResumeStack();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The rows are rebuilt on each resume, so they reflect the current lap count and the names
		// stored in race.
		initLapNamesControls();
	}

	@Override
	public void onPause()
	{
		super.onPause();
        View view = this.getCurrentFocus();
        if (view instanceof EditText) {
        	// The flag must be set before clearFocus, because clearing focus runs the focus
        	// listener, which saves the field and, with this flag set, also fills in empty names.
        	validate = true;
        	view.clearFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) 
            	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
	}

	private void startDistanceConfigActivity(int mode)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The mode is passed both as the start argument and in the extras map under "Mode".
		map.put("Mode", mode);
		startActivity(DistanceConfig.class, mode, map, true);
	}
	
	private void startExcludeLapsActivity()
	{
		startActivity(ExcludeLaps.class, 0, race.getDefaultDistance().initExcludedHashMap());
	}
	
	private void  initLapNamesControls()
	{
        // Clears the old rows so that repeated resumes don't stack duplicate controls.
        lapnames.removeAllViews();
        int        startLap;
        LapNameControl lastControl = null;
        int lapCount = race.getLapCount(true);
        // Starting at -1 adds a row for the start, stored as lap 0. For example, 3 laps with
        // individual start give laps 0 to 3, which is 4 rows.
        if (race.isIndividualStart()) startLap = -1;
        else startLap = 0;
        for (int l = startLap; l < lapCount; l++)
        {
            final LapNameControl lnc = new LapNameControl(this);
            // give this new control an ID so that we can relate othe stuff to it
            lnc.setId(l + 2);
            lnc.setLap(l + 1);
            if (l >= 0)
            	lnc.setLabel(String.format(getString(R.string.name_for_lap), l + 1));
            else
            	lnc.setLabel(getString(R.string.name_for_start));
            // The tag lets the shared listeners get back to the row, and its lap number, from the
            // EditText.
            lnc.getEditName().setTag(lnc);
            LapName ln = race.getLapNameForLap(l + 1);
            // A missing or empty stored name is replaced by a default ("lap n", or the start
            // string) through setLapNameForLap, whose returned entry supplies the text.
            if (ln == null || TextUtils.isEmpty(ln.getName()))
            	ln = race.setLapNameForLap(l + 1, l >= 0 ? String.format(getString(R.string.lap_n), (l + 1)) :  getString(R.string.start));
            lnc.setName(ln.getName());

            lnc.getEditName().setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    LapNameControl c = (LapNameControl) v.getTag();
                    String lapName = v.getText().toString();
                    LapName ln1 = race.findLapByName(lapName);
                    // A name that matches the row's own lap is not a duplicate; only a match on a
                    // different lap number raises the alert. Laps above 0 are shown by number, and
                    // lap 0 by the quoted start label.
                    if (ln1 != null && ln1.getNumber() != c.getLap()) 
                    {
                        String lapNum;
                        if (ln1.getNumber() > 0)
                            lapNum = String.format("%d", ln1.getNumber());
                        else
                            lapNum = String.format("'%s'", getString(R.string.start));
                        showAlert(String.format(getString(R.string.error_duplicate_lap_name), lapName, lapNum),
                                true);
                        // for now, we just restore original lap name
                        ln1 = race.getLapNameForLap(c.getLap());
                        // Puts back the stored name for this row, or an empty field if there is
                        // none.
                        v.setText(ln1 != null ? ln1.getName() : "");
                    }
                    else
                        race.setLapNameForLap(c.getLap(), lapName).save();
                }
                // Returning false leaves the action unconsumed, so the default input-method
                // handling still runs.
                return false;
            });
            lnc.getEditName().setOnFocusChangeListener((v, hasFocus) -> {
                LapNameControl c = (LapNameControl) v.getTag();
                c.showClearAll(hasFocus);
                if (!hasFocus)
                {
                    // Focus loss saves whatever the field holds, even empty text. Empty names get
                    // defaults only when validate is set.
                    race.setLapNameForLap(c.getLap(), ((TextView)v).getText().toString()).save();
                    if (validate) 
                    	validateLapNames();
                }
            });
            
            lnc.getEditName().setOnTouchListener((v, event) -> {
                // Index 2 is the right slot in the left, top, right, bottom order returned by
                // getCompoundDrawables.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (v.hasFocus())
                    {
                        EditText e = (EditText)v;
                        Drawable [] d = e.getCompoundDrawables();
                        if (d.length > DRAWABLE_RIGHT && d [DRAWABLE_RIGHT] != null)
                        {
                            // A lift whose x falls within the right drawable's width from the
                            // field's right edge counts as a tap on it. For example, with a 300 px
                            // field and a 40 px icon, any x of 260 or more clears the text and
                            // consumes the event.
                            if (event.getX() >= (e.getWidth() - d [DRAWABLE_RIGHT].getBounds().width()))
                            {
                                e.setText("");
                                return true;
                            }
                        }
                    }
                }
                return false;
            });

            // add new control below the last control (if exists)
            RelativeLayout.LayoutParams params = new    RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = 0;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // The first row gets no BELOW rule, so it sits at the top; each later row stacks under
            // the one before it.
            if (lastControl != null)
                params.addRule(RelativeLayout.BELOW, lastControl.getId());
            lastControl = lnc;
            lapnames.addView(lnc, params);
        }	
	}

	private void validateLapNames()
	{
		int lapCount = race.getLapCount(true);
		// Runs from 0 to lapCount inclusive, covering the start entry and every lap. Only existing
		// entries with empty names get defaults; missing entries are left alone.
		for (int s = 0; s <= lapCount; s++)
		{
			LapName l = race.getLapNameForLap(s);
			if (l != null && TextUtils.isEmpty(l.getName()))
				race.setLapNameForLap(s, s > 0 ? String.format(getString(R.string.lap_n), s) :  getString(R.string.start));
		}
	}
}
