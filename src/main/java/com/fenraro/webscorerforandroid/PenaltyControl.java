/*
 * Compound view that shows a label and a penalty value text, inflated from the penaltycontrol
 * layout. It works in two modes chosen by setTimePenalty. In time mode the value is kept in the
 * penalty field and shown formatted as a time. Otherwise the text itself is the value and is
 * parsed on each read. Set the mode before calling setPenalty, because the setters format or skip
 * depending on it.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PenaltyControl extends LinearLayout {
	private TextView label;
	private TextView penaltyValue;

	private boolean timePenalty;

	private double penalty;
	private Context context;

	public PenaltyControl(Context context) {
		super(context);
		init(context);
	}

	public PenaltyControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Initialize this layout from the given attribute set.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PenaltyControl);
		int N = ta.getIndexCount();
		for (int i = 0; i < N; i++)
		{
			ta.getIndex(i);
		}
		ta.recycle();
		init(context);
	}

	/**
	 * Both constructors call this, and the label and value views stay null until it runs.
	 */
	protected void init(Context context)
	{
		this.context = context;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.penaltycontrol, this, true);
		label = (TextView) findViewById(R.id.label);
		penaltyValue = (TextView) findViewById(R.id.penaltyvalue);
	}

	public void setFocus(boolean focus)
	{
		Resources res = getResources();
		if (focus)
		{
			penaltyValue.setBackgroundColor(res.getColor(R.color.light_gray));
		}
		else {
			penaltyValue.setBackgroundResource(R.drawable.edittext_border);
		}
		// Padding is reapplied after the background changes, because setting a background drawable
		// can reset padding. This keeps a 5 dp right inset in both states.
		penaltyValue.setPadding(0, 0, (int)RaceUtils.dp2px(context, 5), 0);
	}

	public void setLabel(String value) {
		label.setText(value);
	}

	/**
	 * Time mode returns the stored seconds. Numeric mode parses the current text and returns 0
	 * when the text cannot be parsed, for example an empty field.
	 */
	public double getPenalty() {
		if (timePenalty)
		{
			return penalty;
		}
		else {
			double pen = 0;
			try
			{
				pen = Double.parseDouble(penaltyValue.getText().toString());
			}
			catch (NumberFormatException e)
			{

			}
			return pen;
		}
	}

	public void setPenalty(double penalty) {
		this.penalty = penalty;

		if (!timePenalty) {
			penaltyValue.setText(Double.toString(penalty));
		}
		else
		{
			// Seconds are converted to milliseconds for formatting, so 2.5 becomes 2500.
			String text = RaceUtils.timeToString((long)(penalty*1000));
			penaltyValue.setText(text);
		}
	}

	/**
	 * Ignored in time mode. In numeric mode the text is shown as given, and penalty keeps its old
	 * value if the text does not parse.
	 */
	public void setPenalty(String value)
	{
		if (timePenalty)
		{
			return;
		}

		penaltyValue.setText(value);
		try
		{
			penalty = Double.parseDouble(value);
		}
		catch (NumberFormatException e)
		{

		}
	}


	public TextView getPenaltyValue() {
		return penaltyValue;
	}

	public boolean isTimePenalty() {
		return timePenalty;
	}

	public void setTimePenalty(boolean timePenalty) {
		this.timePenalty = timePenalty;
	}


}
