/*
 * Shows a RadioGroup's buttons as joined segments, giving each child a background by position once
 * inflation finishes. It keeps its own enabled flag, applying it to every child, and offers
 * index-based selection and title setters that ignore indices at or above the child count.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup { 
	
	/**
	 * isEnabled reports this flag, which only setEnabled changes.
	 */
	private boolean enabled = true;

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		changeButtonsImages();
	}

	@Override
	public boolean isEnabled(){
		return enabled;
	}
	
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		//Enable or disable every segment as well
		for(int i = 0; i < getChildCount(); i++){
			getChildAt(i).setEnabled(enabled);
		}
		
		this.enabled = enabled;
	}
	
	public int getSelectedSegment(){
		// The checked button's id is resolved to a view, then to its child index.
		return indexOfChild(findViewById(getCheckedRadioButtonId()));
	}
	
	public void setSelectedSegment(int segment){
		if(segment < getChildCount()){
			check(((RadioButton)getChildAt(segment)).getId());
		}
	}
	
	public void setTitleForSegment(int segment, String title){
		if(segment < getChildCount()){
			((RadioButton)getChildAt(segment)).setText(title);
		}
	}

	public void setTitleForSegment(int segment, int titleResId){
		if(segment < getChildCount()){
			((RadioButton)getChildAt(segment)).setText(titleResId);
		}
	}

	
	/**
	 * Three children get left, middle and right backgrounds; two get only left and right; a single
	 * child gets the plain segment_button background.
	 */
	private void changeButtonsImages(){
		int count = getChildCount();
		if(count > 1){		
			// first segment
			getChildAt(0).setBackgroundResource(R.drawable.segment_radio_left);
			for (int i = 1; i < count-1; ++i) {
				getChildAt(i).setBackgroundResource(R.drawable.segment_radio_middle);
			}
			// last segment
			getChildAt(count-1).setBackgroundResource(R.drawable.segment_radio_right);				
		}
		else if(count == 1){
			getChildAt(0).setBackgroundResource(R.drawable.segment_button);
		}
	}
}
