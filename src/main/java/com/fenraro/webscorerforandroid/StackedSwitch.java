/*
 * Builds a compound view with a title label above a two-button segmented radio group. The XML
 * constructor only stores attribute values in fields; onFinishInflate then inflates the child
 * layout and applies them in init. Until init has run, title and radioGroup are null, so the
 * setters and queries need it first. Segments are addressed by child index, 0 for left and 1 for
 * right.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StackedSwitch extends RelativeLayout {

	protected TextView title;
	protected String titleText = null;
	protected final Context context;
	private String radioLeftTitle = null;
	private String radioRightTitle = null;
	private SegmentedRadioGroup radioGroup;
	/**
	 * Target width in pixels for each segment; 0 leaves the layout's own widths.
	 */
	private int radioWidth = 0;
	
	public static final int LEFT_SEGMENT = 0;
	public static final int RIGHT_SEGMENT = 1;
	/**
	 * This is for building a StackedSwitch instance from code.
	 */
	public StackedSwitch(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * This is for building a StackedSwitch instance from XML.
	 */
	public StackedSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StackedSwitch);
		// getIndexCount covers only the attributes actually set, so unset fields stay null or 0.
		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i)
	    {
	      int attr = a.getIndex(i);
	      // Indices into R.styleable.StackedSwitch
	      switch (attr)
	      {
	      case 2:
	          titleText = a.getString(attr);
	          break;
			  case 0:
				  radioLeftTitle = a.getString(attr);
				  break;
			  case 1:
				  radioRightTitle = a.getString(attr);
				  break;
			  case 3:
				  // The string is converted to pixels by RaceUtils.dpString2px before being
				  // stored.
				  radioWidth = (int)RaceUtils.dpString2px(context, a.getString(attr));
				  break;
	      }
	    }		
		// Returns the TypedArray to the framework once every attribute has been read.
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	protected void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.stackedswitch, this, true);
		title = (TextView)findViewById(R.id.sstitle);
		radioGroup = (SegmentedRadioGroup)findViewById(R.id.ssradiogrp);
		if (titleText != null)
			setTitle(titleText);
		// The width goes into the buttons' LinearLayout params, and each change is set back so it
		// takes effect.
		if (radioWidth > 0)
		{
			RadioButton r = (RadioButton)radioGroup.getChildAt(LEFT_SEGMENT);
			LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) r.getLayoutParams();
			l.width = radioWidth;
			r.setLayoutParams(l);
			r = (RadioButton)radioGroup.getChildAt(RIGHT_SEGMENT);
			l = (LinearLayout.LayoutParams) r.getLayoutParams();
			l.width = radioWidth;
			r.setLayoutParams(l);
		}
		// Titles can only be applied now because the buttons exist only after inflation.
		if (radioLeftTitle != null)
			setLeftTitle(radioLeftTitle);
		if (radioRightTitle != null)
			setRightTitle(radioRightTitle);	
	}
	
	public void setSwitchWidth(int width)
	{
		((RadioButton)radioGroup.getChildAt(LEFT_SEGMENT)).setWidth(width);
		((RadioButton)radioGroup.getChildAt(RIGHT_SEGMENT)).setWidth(width);
	}
	
	public void setLeftTitle(String newTitle)
	{
		((RadioButton)radioGroup.getChildAt(LEFT_SEGMENT)).setText(newTitle);
	}
	
	public void setRightTitle(String newTitle)
	{
		((RadioButton)radioGroup.getChildAt(RIGHT_SEGMENT)).setText(newTitle);
	}
	
	public int selectedSegment()
	{
		// Any state where left is unchecked, including neither checked, reports the right segment.
		if (((RadioButton)radioGroup.getChildAt(LEFT_SEGMENT)).isChecked())
			return LEFT_SEGMENT;
		else
			return RIGHT_SEGMENT;
	}
	
	public void selectSegment(int segment)
	{
		// Indices other than 0 or 1 are ignored without error.
		if (segment < 0 || segment > 1)
			return;
		RadioButton r = (RadioButton)radioGroup.getChildAt(segment);
		radioGroup.check(r.getId());
	}
	
	public String getTitle()
	{
		return title.getText().toString();
	}

	public void setTitle(String newTitle)
	{
		title.setText(newTitle);
	}
	
	@Override
	public void setOnClickListener (View.OnClickListener l)
	{
		((RadioButton)radioGroup.getChildAt(LEFT_SEGMENT)).setOnClickListener(l);
		((RadioButton)radioGroup.getChildAt(RIGHT_SEGMENT)).setOnClickListener(l);
	}
	
	/**
	 * Compares by reference, so a listener can tell whether a clicked view belongs to this switch.
	 */
	public boolean isMySegment(View v)
	{
		if (radioGroup.getChildAt(LEFT_SEGMENT) == v)
			return true;
		if (radioGroup.getChildAt(RIGHT_SEGMENT) == v)
			return true;
		return false;
	}

}
