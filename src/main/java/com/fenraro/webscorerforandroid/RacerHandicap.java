/*
 * Dialog fragment for editing one racer's handicap. Most handicap types are typed on a numeric
 * pad; when the race's handicap type is 5 a time editor is used instead. Input callbacks copy the
 * entered text into the handicap label, and tapping the label shows the hidden input again. The
 * toolbar buttons and moveToNext send Intents carrying "RID", and on save "Selection" and for type
 * 5 "Handicap", to the RacerHandicapListener. onCreateView binds race and the views that onStart
 * and moveToNext rely on.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RacerHandicap extends BaseDialog implements InputMethod.InputListener, TimeEditor.TimeEditorListener {
	
    /**
     * Stores the intent and request code on the new fragment so every result sent to the listener
     * is tagged with that requestCode.
     */
    static RacerHandicap newInstance(Intent intent, int requestCode) {
    	RacerHandicap fragment  = new RacerHandicap();
    	fragment.setIntent(intent);
    	fragment.setRequestCode(requestCode);
        return fragment;
    }
    
    /**
     * onRacerHandicapResult receives the toolbar cancel or OK result; onRacerHandicapNext receives
     * the current racer's data just before the dialog moves to another racer.
     */
    public interface RacerHandicapListener {
        void onRacerHandicapResult(int requestCode, int result, Intent data);
        void onRacerHandicapNext(RacerHandicap handicap, int requestCode, Intent data);
    }

	private TextView handicap;
	private NumPad numpad;
    private TimeEditor timeEditor;
	private RacerHandicapListener listener;
	private Race race;
	private String format;
	
	public RacerHandicapListener getListener() {
		return listener;
	}
	
	public void setListener(RacerHandicapListener listener) {
		this.listener = listener;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

    	View view = setContentView(inflater, container, R.layout.racerhandicap);
    	
        final Resources res = getResources();
        
        race = theApp.getCurrentRace();
		
		// Set Toolbar title
        navBar.setTitle(res.getString(R.string.set_handicap));

        // Cancel sends only the racer id with RESULT_CANCELED, and nothing is sent when no
        // listener is set.
        setLeftButtonOnClickListener(v -> {
				if (listener != null) {
		        	Intent result = new Intent(Intent.ACTION_PICK);
		        	result.putExtra("RID", racerId);
					listener.onRacerHandicapResult(requestCode, Activity.RESULT_CANCELED, result);
				}
				return true;
		});
		
        // For type 5 the editor's milliseconds are divided by 1000.0, so "Handicap" is in seconds,
        // e.g. 90500 ms gives 90.5.
        setRightButtonOnClickListener(v -> {
				Intent result = new Intent(Intent.ACTION_PICK);
	        	result.putExtra("Selection", handicap.getText().toString());
	        	if (race.getHandicap().getType() == 5) {
	        		// time
	        		result.putExtra("Handicap", timeEditor.getTime() / 1000.0);
	        	}            	
	        	result.putExtra("RID", racerId);
	        	if (listener != null) {
					listener.onRacerHandicapResult(requestCode, Activity.RESULT_OK, result);
				}
				return true;
		});
		
		handicap = (TextView)view.findViewById(R.id.handicap);
		// onEditorClose hides the time editor, so tapping the label is how either input comes
		// back.
		handicap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (race.getHandicap().getType() == 5) {
					if (timeEditor.getVisibility() == View.GONE) {
						timeEditor.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (numpad.getVisibility() == View.GONE) {
						numpad.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		numpad = (NumPad)view.findViewById(R.id.numpad);
        timeEditor = (TimeEditor)view.findViewById(R.id.timeeditor);
        // The numpad gets a "." key for decimal handicaps and starts from the racer's current
        // value; the time path converts seconds to milliseconds, e.g. 12.5 becomes 12500, and sets
        // the sign button from that value.
        if (race.getHandicap().getType() != 5) {
            numpad.configureCustomButton(".", ".");
            numpad.setBuffer(racer.formatHandicap(false));
    		numpad.setVisibility(View.VISIBLE);
    		numpad.setListener(this);
        }
        else {
        	timeEditor.setAccuracy(10);
			timeEditor.setTime((long)(racer.getHandicap() * 1000));
			updateStatusButton(racer.getHandicap());
			timeEditor.setVisibility(View.VISIBLE);
			timeEditor.setListener(this);
        }

		// Kept so updateView can fill it with the racer's name each time the racer changes.
		format = res.getString(R.string.specify_racer_handicap);

        // updateView only sets a subtitle for multi-category or multi-distance races, so in other
        // races it stays hidden.
        if (!race.multiCategory() && !race.multiDistance()) {
        	pageHeader.hideSubTitle(true);
        }

        return view;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        updateView();
    }
    
	@Override
	protected int moveToNext(int direction) {
		int result = -1;
		if ((direction > 0 && position < racerList.size() - 1) || (direction < 0 && position > 0)) { 
	        // The current entry is reported before position changes, so the Intent still carries
	        // the old racer's id.
	        if (listener != null) {
	        	// save data
				Intent result1 = new Intent(Intent.ACTION_PICK);
				result1.putExtra("Selection", handicap.getText().toString());
	        	if (race.getHandicap().getType() == 5) {
	        		// time
	        		result1.putExtra("Handicap", timeEditor.getTime() / 1000.0);
	        	}            	
		        result1.putExtra("RID", racerId);
	        	listener.onRacerHandicapNext(this, requestCode, result1);
	        }
			// Loads the neighbouring racer and refills whichever input the handicap type uses, so
			// edits never carry over to the next racer.
			position = position + direction;
			racer = racerList.get(position);
			racerId = racer.getId();
        	if (race.getHandicap().getType() != 5) {
        		numpad.setBuffer(racer.formatHandicap(false));
        	}
        	else {
            	timeEditor.setAccuracy(10);
    			timeEditor.setTime((long)(racer.getHandicap() * 1000));
    			updateStatusButton(racer.getHandicap());
        	}
	        // Each arrow is hidden at its end of the list.
	        pageHeader.hideRightArrow((position < racerList.size() - 1) ? false : true);
	        pageHeader.hideLeftArrow((position > 0) ? false : true);
			updateView();
			result = position;
		}
		return result;
	}
	
	private void updateView() {
		if (showHeader) {
			pageHeader.setSubTitle("");
			pageHeader.setTitle(racer.getDisplayName());
			
	        if (race.multiCategory() || race.multiDistance()) {
				pageHeader.setSubTitle(racer.formatDistanceCategory());
	        }
		}
		// A "-" is put in front of the formatted value when the handicap is below zero.
		handicap.setText((racer.getHandicap() < 0.0 ? "-" : "") + racer.formatHandicap(true));
        setStatusText(String.format(format, racer.getName()));		
	}

	@Override
	public void numPadNumKeyClicked(InputMethod numpad, String dest) {
		handicap.setText(dest);
	}

	@Override
	public void numPadEnterClicked(InputMethod numpad, String dest) {
		handicap.setText(dest);
	}

	@Override
	public void numPadDeleteClicked(InputMethod numpad, String dest) {
		handicap.setText(dest);
	}

	@Override
	public void numPadCustomKeyClicked(InputMethod numpad, int key, String dest) {
		handicap.setText(dest);
	}
	
	@Override
	public void onEditorEnter(TimeEditor te) {
		handicap.setText(RaceUtils.timeToString(timeEditor.getTime()));
	}

	@Override
	public void onEditorStatus(TimeEditor te) {
    	// Flips the sign, then adds or strips the label's leading "-", e.g. "1:30" becomes "-1:30"
    	// and back. The ±1.0 only passes the new sign to updateStatusButton.
    	te.setNegative(!te.isNegative());
    	if (te.isNegative()) {
    		handicap.setText("-" + handicap.getText());
    	}
    	else {
    		handicap.setText(handicap.getText().toString().substring(1));
    	}
		updateStatusButton(te.isNegative() ? -1.0 : 1.0);
	}

	@Override
	public void onEditorClose(TimeEditor te) {
		// Discards the editor's input: the label, time and sign button are reset from the stored
		// handicap before the editor is hidden.
		handicap.setText(racer.formatHandicap(false));
		timeEditor.setTime((long)(racer.getHandicap() * 1000));
		updateStatusButton(racer.getHandicap());
		timeEditor.setVisibility(View.GONE);
	}
	
	/**
	 * The button shows the sign a press would switch to: "-" for zero or positive, "+" for
	 * negative.
	 */
	private void updateStatusButton(double handicap) {
		if (handicap >= 0.0) {
			timeEditor.setStatusButtonText("-");
		}
		else {
			timeEditor.setStatusButtonText("+");
		}
	}
}
