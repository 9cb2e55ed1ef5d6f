/*
 * A two-choice switch: a title TextView above a SegmentedRadioGroup holding two radio buttons,
 * where the left button means "on". The XML constructor reads the custom attributes into fields.
 * onFinishInflate then calls init, which inflates one of two inner layouts and applies those
 * fields to the views it finds. Every other public method works on the inflated title and group,
 * so all of them need init to have run first.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class BinarySwitch extends LinearLayout {

    /**
     * Child indexes inside the radio group; index 0 is the "on" choice for both isOn and set.
     */
    private static final int LEFT_BUTTON = 0;
    private static final int RIGHT_BUTTON = 1;

    protected TextView title;
    protected String titleText = null;
    /**
     * A value of 0 leaves the inflated layout's own line count; init applies only positive values.
     */
    protected int lines = 0;
    /**
     * Pixel sizes converted from dp attribute strings; 0 leaves the buttons' inflated layout
     * params untouched.
     */
    private int radioWidth = 0;
    private int radioHeight = 0;
    private String radioLeftTitle = null;
    private String radioRightTitle = null;
    private SegmentedRadioGroup onOff;
    protected final Context context;
    /**
     * Selects which inner layout init inflates: combo_switch when true, onoff_grid otherwise.
     */
    protected boolean combo = false;

    /**
     * No attributes are read here, so every field keeps its default and init applies nothing
     * beyond the plain layout.
     */
    public BinarySwitch(Context context) {
        super(context);
        this.context = context;
    }

    public BinarySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Only attributes actually set in XML are visited through getIndexCount and getIndex, so
        // missing ones keep their field defaults; the TypedArray must be recycled afterwards.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BinarySwitch);
        final int N = ta.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = ta.getIndex(i);
            switch (attr) {
                case R.styleable.BinarySwitch_title:
                    titleText = ta.getString(attr);
                    break;
                case R.styleable.BinarySwitch_lines:
                    lines = ta.getInt(attr, 0);
                    break;
                case R.styleable.BinarySwitch_combo:
                    combo = ta.getBoolean(attr, false);
                    break;
                case R.styleable.BinarySwitch_radioheight:
                    radioHeight = (int) RaceUtils.dpString2px(context, ta.getString(attr));
                    break;
                case R.styleable.BinarySwitch_radiowidth:
                    radioWidth = (int) RaceUtils.dpString2px(context, ta.getString(attr));
                    break;
                case R.styleable.BinarySwitch_radiolefttitle:
                    radioLeftTitle = ta.getString(attr);
                    break;
                case R.styleable.BinarySwitch_radiorighttitle:
                    radioRightTitle = ta.getString(attr);
                    break;
            }
        }
        ta.recycle();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init runs only after XML inflation has finished; until then title and onOff are null.
        init();
    }

    protected void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts must contain onoff_title and radiogrp_onoff, and the group's first two
        // children must be RadioButtons, or the lookups and casts below fail.
        if (!combo) {
            inflater.inflate(R.layout.onoff_grid, this, true);
        } else {
            inflater.inflate(R.layout.combo_switch, this, true);
        }
        title = findViewById(R.id.onoff_title);
        onOff = findViewById(R.id.radiogrp_onoff);

        if (titleText != null) {
            setTitle(titleText);
        }

        if (lines > 0) {
            title.setLines(lines);
        }

        // The casts require LinearLayout.LayoutParams on each button; calling setLayoutParams
        // again is what makes the changed width take effect.
        if (radioWidth > 0) {
            RadioButton rb = (RadioButton)onOff.getChildAt(LEFT_BUTTON);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rb.getLayoutParams();
            lp.width = radioWidth;
            rb.setLayoutParams(lp);

            rb = (RadioButton)onOff.getChildAt(RIGHT_BUTTON);
            lp = (LinearLayout.LayoutParams) rb.getLayoutParams();
            lp.width = radioWidth;
            rb.setLayoutParams(lp);
        }

        if (radioHeight > 0) {
            RadioButton rb = (RadioButton)onOff.getChildAt(LEFT_BUTTON);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rb.getLayoutParams();
            lp.height = radioHeight;
            rb.setLayoutParams(lp);

            rb = (RadioButton)onOff.getChildAt(RIGHT_BUTTON);
            lp = (LinearLayout.LayoutParams) rb.getLayoutParams();
            lp.height = radioHeight;
            rb.setLayoutParams(lp);
        }

        // Button texts from XML replace whatever labels the inflated layout supplies.
        if (radioLeftTitle != null) {
            ((RadioButton)onOff.getChildAt(LEFT_BUTTON)).setText(radioLeftTitle);
        }

        if (radioRightTitle != null) {
            ((RadioButton)onOff.getChildAt(RIGHT_BUTTON)).setText(radioRightTitle);
        }
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    /**
     * Uses TextView.setWidth on each button, unlike the radiowidth attribute, which changes the
     * layout params.
     */
    public void setSwitchWidth(int width) {
        ((RadioButton)onOff.getChildAt(LEFT_BUTTON)).setWidth(width);
        ((RadioButton)onOff.getChildAt(RIGHT_BUTTON)).setWidth(width);
    }

    public void setLeftTitle(String title) {
        ((RadioButton)onOff.getChildAt(LEFT_BUTTON)).setText(title);
    }

    public void setRightTitle(String title) {
        ((RadioButton)onOff.getChildAt(RIGHT_BUTTON)).setText(title);
    }

    /**
     * When neither button is checked this returns false, the same answer as when the right button
     * is checked.
     */
    public boolean isOn() {
        return ((RadioButton)onOff.getChildAt(LEFT_BUTTON)).isChecked();
    }

    public void set(boolean on) {
        // Selects through the group's check method by the button's id rather than by checking the
        // button directly.
        RadioButton rb = (RadioButton)onOff.getChildAt(on ? LEFT_BUTTON : RIGHT_BUTTON);
        onOff.check(rb.getId());
    }

    public SegmentedRadioGroup getOnOff() {
        return onOff;
    }

    /**
     * The listener goes to the two buttons, not to this layout, so clicks on the title do not
     * reach it.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        ((RadioButton) onOff.getChildAt(LEFT_BUTTON)).setOnClickListener(listener);
        ((RadioButton) onOff.getChildAt(RIGHT_BUTTON)).setOnClickListener(listener);
    }

    /**
     * Compares by reference, so a listener shared by several switches can tell which switch a
     * clicked view belongs to.
     */
    public boolean isMyButton(View v) {
        return onOff.getChildAt(LEFT_BUTTON) == v || onOff.getChildAt(RIGHT_BUTTON) == v;
    }
}
