/*
 * Implements an on-screen keypad for editing a duration digit by digit, showing hours, minutes,
 * seconds and up to three fraction digits. setTime splits a millisecond value into TimeParts at
 * the current accuracy, fills the digit fields and puts the focus on the highest non-zero unit.
 * Each digit key then writes into the focused field and moves the focus one place toward the finer
 * units. getTime reads the fields back into signed milliseconds, and isModified compares that
 * result with the value recorded by setTime. The enter, status and cancel buttons only forward to
 * the TimeEditorListener. Call setAccuracy before setTime, because both the rounding and the
 * visible fraction fields depend on it.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TimeEditor extends RelativeLayout {
	/**
	 * Milliseconds of the last setTime input after rounding to the accuracy, kept without its
	 * sign.
	 */
	private long originalTime;
	/**
	 * The sign is held apart from the digits, which show only the magnitude; getTime applies it to
	 * the result.
	 */
	private boolean negative;
	/**
	 * Digit fields run from finest to coarsest: 0 to 2 are thousandths, hundredths and tenths; 3
	 * and 4 are seconds units and tens; 5 and 6 are minutes units and tens; 7 to 9 are hours
	 * units, tens and hundreds.
	 */
	private TextView[] values;
	/**
	 * Only separators[0], the one before the fraction digits, is shown or hidden by accuracy.
	 */
	private TextView[] separators;
	private Button enterButton;
	private Button statusButton;
	private Button cancelButton;
	private TimeEditorListener listener;
	private Object contextObj;
	private int accuracy;
	private boolean closeMeansClose;
	/**
	 * Index into values of the field that the next digit key writes to.
	 */
	private int focus;
	private Button[] numberButtons;
	
	private static final int MinWidth = 360;  // minimum width in dps for showing wider control buttons
	private static final int NarrowButtonWidth = 60;  // dp width for narrow buttons
	
	private int ts;
	private int hundredHours;
	private int tenHours;
	/**
	 * Holds the thousands of hours, which have no digit field; setTime stores them here and
	 * getTime adds them back, so large hour counts survive an edit.
	 */
	private int thousandHours;
	
	public boolean getCloseMeansClose() {
		return closeMeansClose;
	}
	public void setCloseMeansClose(boolean closeMeansClose) {
		this.closeMeansClose = closeMeansClose;
	}

	/**
	 * Each method is called by the matching button's click handler, and only while a listener is
	 * set.
	 */
	public interface TimeEditorListener
	{
		void onEditorEnter(TimeEditor editor);
		void onEditorStatus(TimeEditor editor);
		void onEditorClose(TimeEditor editor);
	};
	
	public TimeEditor(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Static, so a layout can reserve the editor's height from the application context before any
	 * editor exists.
	 */
	public static int editorHeight() {
		Context context = FenraroApplication.getContext();
		Resources r = context.getResources();
		int defHeight = r.getDimensionPixelSize(R.dimen.time_editor_height);
		return defHeight;
	}
	
	public TimeEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeEditor);
        final int N = a.getIndexCount();
        
        for (int i = 0; i < N; ++i) {
            a.getIndex(i);
        }
        
        a.recycle();
		init(context);
	}

	protected void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.timeeditor, this, true);
		
		// Rounding uses this default straight away. showSeparators is not called here, so the
		// layout's own field visibility applies until setAccuracy runs.
		this.accuracy = Race.TIMING_ACCURACY_10;
		this.focus = 0;  // default units
		
        enterButton = (Button)findViewById(R.id.enter);
		enterButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onEditorEnter(TimeEditor.this);
			}
		});
		
        statusButton = (Button)findViewById(R.id.status);
		statusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onEditorStatus(TimeEditor.this);
			}
		});
		
        cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onEditorClose(TimeEditor.this);
			}
		});
		
		// if screen is narrow resize control buttons
		int screenDPWidth = RaceUtils.getScreenDPWidth();
		if (screenDPWidth < MinWidth) {
			resizeControlButtons(context);
		}
		
		separators = new TextView[3];
		separators[0] = (TextView)findViewById(R.id.fracsep);
		separators[1] = (TextView)findViewById(R.id.secsep);
		separators[2] = (TextView)findViewById(R.id.minsep);
		
		numberButtons = new Button[10];  // 0-9
		numberButtons[0] = (Button)findViewById(R.id.zero);
		numberButtons[1] = (Button)findViewById(R.id.one);
		numberButtons[2] = (Button)findViewById(R.id.two);
		numberButtons[3] = (Button)findViewById(R.id.three);
		numberButtons[4] = (Button)findViewById(R.id.four);
		numberButtons[5] = (Button)findViewById(R.id.five);
		numberButtons[6] = (Button)findViewById(R.id.six);
		numberButtons[7] = (Button)findViewById(R.id.seven);
		numberButtons[8] = (Button)findViewById(R.id.eight);
		numberButtons[9] = (Button)findViewById(R.id.nine);
		
		for (int button = 0; button < numberButtons.length; button++) {
			numberButtons[button].setTag(button);  // store # value for this digit (since using for loop needed for closure variable)
			numberButtons[button].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer digit = (Integer) v.getTag();
					numberClicked(digit);
				}
			});
		}
		
		values = new TextView[10];
		values[0] = (TextView)findViewById(R.id.f1);
		values[1] = (TextView)findViewById(R.id.f2);
		values[2] = (TextView)findViewById(R.id.f3);
		values[3] = (TextView)findViewById(R.id.s1);
		values[4] = (TextView)findViewById(R.id.s2);
		values[5] = (TextView)findViewById(R.id.m1);
		values[6] = (TextView)findViewById(R.id.m2);
		values[7] = (TextView)findViewById(R.id.h1);
		values[8] = (TextView)findViewById(R.id.h2);
		values[9] = (TextView)findViewById(R.id.h3);
		
		for (int time = 0; time < values.length; time++) {
			values[time].setTag(time);  // store focus value for this field (since using for loop needed for closure variable)
			values[time].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer focus = (Integer) v.getTag();
					valueClicked(focus);
				}
			});
		}
	}
	
	/**
	 * Resize the control buttons to a narrower width.
	 */
	private void resizeControlButtons(Context context) {
		// make control buttons narrower
		int px = RaceUtils.dip2px(context, NarrowButtonWidth);
		
		ViewGroup.LayoutParams params = enterButton.getLayoutParams();
		params.width = px;
		enterButton.setLayoutParams(params);
		
		params = statusButton.getLayoutParams();
		params.width = px;
		statusButton.setLayoutParams(params);
		
		params = cancelButton.getLayoutParams();
		params.width = px;
		cancelButton.setLayoutParams(params);
	}

	/**
	 * Hides the fraction fields that the current accuracy does not use, starting from the finest.
	 * Any accuracy not matched by the first three branches shows all three fraction digits.
	 */
	private void showSeparators() {
		if (this.accuracy == Race.TIMING_ACCURACY_1) {
			values[0].setVisibility(View.GONE);
			values[1].setVisibility(View.GONE);
			values[2].setVisibility(View.GONE);
			separators[0].setVisibility(View.GONE);
		} else if (this.accuracy == Race.TIMING_ACCURACY_10) {
			values[0].setVisibility(View.GONE);
			values[1].setVisibility(View.GONE);
			values[2].setVisibility(View.VISIBLE);
			separators[0].setVisibility(View.VISIBLE);
		} else if (this.accuracy == Race.TIMING_ACCURACY_100) {
			values[0].setVisibility(View.GONE);
			values[1].setVisibility(View.VISIBLE);
			values[2].setVisibility(View.VISIBLE);
			separators[0].setVisibility(View.VISIBLE);
		} else {
			values[0].setVisibility(View.VISIBLE);
			values[1].setVisibility(View.VISIBLE);
			values[2].setVisibility(View.VISIBLE);
			separators[0].setVisibility(View.VISIBLE);
		}
	}
	
	private void numberClicked(Integer digit) {
		// tens of seconds and tens of minutes can't be above 5
		if ((focus == 4 || focus == 6) && digit.intValue() > 5) {
			// Refuses the digit with a short alarm tone and leaves both the field and the focus
			// unchanged.
			ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
			toneGen.startTone(93, 200);
			return;
		}
		
		values[focus].setText(digit.toString());
		
		// compare the current focus against the lowest valid value of the focus for the current accuracy setting
		int lowFocus;
		// lowFocus is the finest visible field: thousandths, hundredths, seconds units for whole
		// seconds, and tenths otherwise.
		if (this.accuracy == Race.TIMING_ACCURACY_1000) {
			lowFocus = 0;
		} else if (this.accuracy == Race.TIMING_ACCURACY_100) {
			lowFocus = 1;
		} else if (this.accuracy == Race.TIMING_ACCURACY_1) {
			lowFocus = 3;
		} else {
			lowFocus = 2;
		}
		// The focus steps one field finer after each digit and stops at lowFocus, where further
		// digits overwrite that last field. For example, starting at hours units (7), typing 1, 2,
		// 3, 4 fills fields 7, 6, 5, 4 and leaves the focus on seconds units (3).
		if (focus > lowFocus) {
			valueClicked(focus - 1);
		}
	}
	
	/**
	 * Also serves as the tap handler for each digit field, so tapping a field moves the focus
	 * there; afterwards exactly one field carries the highlight.
	 */
	private void valueClicked(Integer focus) {
		this.focus = focus;
		
		for (int time = 0; time < values.length; time++) {
			if (time == this.focus)
				values[time].setBackgroundResource(R.drawable.edittext_yellow);  // highlight
			else
				values[time].setBackgroundResource(R.drawable.edittext_border);  // reset to normal
		}
	}
	
	public void setTime(long time) {
		negative = (time < 0);
		
		time = Math.abs(time);  // convert negative to positive
		
		this.thousandHours = 0;
		
		// The parts are rounded to the current accuracy, with carry into seconds, minutes and
		// hours, so the accuracy must be set first.
		TimeParts parts = new TimeParts(time, this.accuracy);
		
		// With parts h=0, m=1, s=1, ts=3 at TIMING_ACCURACY_10 this gives (60+1)*1000 + 3*100 =
		// 61300 ms. The fraction is scaled by its digit count, and whole-seconds accuracy adds
		// nothing.
		originalTime = (parts.h * 3600L + parts.m * 60L + parts.s) * 1000L;
		if (this.accuracy == Race.TIMING_ACCURACY_10)
			originalTime += parts.ts * 100L;
		else if (this.accuracy == Race.TIMING_ACCURACY_100)
			originalTime += parts.ts * 10L;
		else if (this.accuracy == Race.TIMING_ACCURACY_1000)
			originalTime += parts.ts;

		// Hidden fraction fields are filled with 0. For hundredths the two-digit ts is split, so
		// 47 shows as tenths 4 and hundredths 7.
		if (this.accuracy == Race.TIMING_ACCURACY_1) {
			values[0].setText("0");
			values[1].setText("0");
			values[2].setText("0");
		} else if (this.accuracy == Race.TIMING_ACCURACY_10) {
			values[0].setText("0");
			values[1].setText("0");
			values[2].setText(Integer.toString(parts.ts));
		} else if (this.accuracy == Race.TIMING_ACCURACY_100) {
			values[0].setText("0");
			values[1].setText(Integer.toString(parts.ts%10));
			values[2].setText(Integer.toString(parts.ts/10));
		} else {
			values[0].setText(Integer.toString(parts.ts%10));
			values[1].setText(Integer.toString(parts.ts%100/10));
			values[2].setText(Integer.toString(parts.ts/100));
		}
		
		values[3].setText(Integer.toString(parts.s%10));
		values[4].setText(Integer.toString(parts.s/10));
		values[5].setText(Integer.toString(parts.m%10));
		values[6].setText(Integer.toString(parts.m/10));
		// Hours beyond the three fields spill into thousandHours: h=1234 shows 4, 3, 2 and stores
		// 1.
		values[7].setText(Integer.toString(parts.h%10));
		values[8].setText(Integer.toString(parts.h%100/10));
		values[9].setText(Integer.toString(parts.h%1000/100));
		this.thousandHours = parts.h / 1000;
		
		// set initial focus to first non-zero time unit
		int focus;
		// The focus starts on the leading digit of the largest non-zero unit, so m=7 gives 5 and
		// m=42 gives 6. With no h, m or s it starts on the finest visible fraction digit.
		// Whole-seconds accuracy is the exception: it goes to the seconds fields even when s is 0.
		if (parts.h > 0) {
			if (parts.h >= 100)
				focus = 9;
			else if (parts.h >= 10)
				focus = 8;
			else
				focus = 7;
		} else if (parts.m > 0) {
			if (parts.m >= 10)
				focus = 6;
			else
				focus = 5;
		} else if (parts.s > 0 || this.accuracy == Race.TIMING_ACCURACY_1) {
			if (parts.s >= 10)
				focus = 4;
			else
				focus = 3;
		} else {
			if (accuracy == Race.TIMING_ACCURACY_1000)
				focus = 0;
			else if (accuracy == Race.TIMING_ACCURACY_100)
				focus = 1;
			else
				focus = 2;
		}
		
		valueClicked(focus);
	}
	
	/**
	 * Rebuilds the value in whole seconds from the digit fields plus thousandHours, converts it to
	 * milliseconds, then adds only the fraction digits the accuracy uses. For example, fields
	 * 0:01:01 with tenths 3 at TIMING_ACCURACY_10 give 61*1000 + 300 = 61300.
	 */
	public long getTime() {
		long time = 0;
		
		time += Integer.parseInt(values[3].getText().toString());
		time += Integer.parseInt(values[4].getText().toString()) * 10L;
		time += Integer.parseInt(values[5].getText().toString()) * 60L;
		time += Integer.parseInt(values[6].getText().toString()) * 600L;
		time += Integer.parseInt(values[7].getText().toString()) * 3600L;
		time += Integer.parseInt(values[8].getText().toString()) * 36000L;
		time += Integer.parseInt(values[9].getText().toString()) * 360000L;
		time += this.thousandHours * 3600000L;
		
		// convert seconds to ms
		time *= 1000L;
		
		// fractional seconds
		if (this.accuracy == Race.TIMING_ACCURACY_1) {
			// whole seconds only
		} else if (this.accuracy == Race.TIMING_ACCURACY_10) {
			time += Integer.parseInt(values[2].getText().toString()) * 100L;
		} else if (this.accuracy == Race.TIMING_ACCURACY_100) {
			time += Integer.parseInt(values[2].getText().toString()) * 100L;
			time += Integer.parseInt(values[1].getText().toString()) * 10L;
		} else if (this.accuracy == Race.TIMING_ACCURACY_1000) {
			time += Integer.parseInt(values[2].getText().toString()) * 100L;
			time += Integer.parseInt(values[1].getText().toString()) * 10L;
			time += Integer.parseInt(values[0].getText().toString());
		}
		
		// The sign recorded by setTime or setNegative is applied last.
		if (negative)
			return -time;
		else
			return time;
	}
	
	public boolean isNegative() {
		return negative;
	}
	public void setNegative(boolean negative) {
		// Only changes the sign that getTime applies; originalTime is left as it is.
		this.negative = negative;
	}
	
	/**
	 * True when the fields no longer produce the rounded value that setTime recorded, so loading a
	 * non-negative time and leaving it alone does not count as a change.
	 */
	public boolean isModified() {
		long adjustedOriginal = originalTime;
		return getTime() != adjustedOriginal;
	}
	
	public void setEnterButtonVisibility(int visibility) {
		enterButton.setVisibility(visibility);
	}
	public void setEnterButtonText(String text) {
		enterButton.setText(text);
	}

	public void setStatusButtonVisibility(int visibility) {
		statusButton.setVisibility(visibility);
	}
	public void setStatusButtonText(String text) {
		statusButton.setText(text);
	}
	public void setStatusButtonTextSize(int px) {
		statusButton.setTextSize(px);
	}
	public void setStatusButtonTextSize(int unit, int size) {
		statusButton.setTextSize(unit, size);
	}

	public void setCancelButtonVisibility(int visibility) {
		cancelButton.setVisibility(visibility);
	}
	public void setCancelButtonText(String text) {
		cancelButton.setText(text);
	}
	public void setCancelButtonTextSize(int unit, int size) {
		cancelButton.setTextSize(unit, size);
	}
	public void setCancelButtonTextSize(int other) {
		cancelButton.setTextSize(other);
	}
	
	public TimeEditorListener getListener() {
		return listener;
	}
	public void setListener(TimeEditorListener listener) {
		this.listener = listener;
	}

	public Object getContextObj() {
		return contextObj;
	}
	public void setContextObj(Object contextObj) {
		this.contextObj = contextObj;
	}

	public int getAccuracy() {
		return accuracy;
	}
	/**
	 * Only updates which fraction fields are visible. Digits already shown are not re-rounded, so
	 * call setTime again to reflect the new accuracy.
	 */
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
		showSeparators();
	}
}
