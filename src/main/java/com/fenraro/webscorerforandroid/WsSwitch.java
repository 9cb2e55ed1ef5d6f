/*
 * A compound view that pairs a title label with an on/off switch, inflated from one of two
 * layouts. The XML constructor reads the title text, a line count, a yes/no-label flag and the
 * layout choice into fields. onFinishInflate then inflates the layout and applies them; the
 * context-only constructor sets none of these and inflates nothing itself. The remaining methods
 * forward checked state, enablement, width, labels and listeners to the inner switch.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class WsSwitch extends LinearLayout {

    final protected Context context;
    protected TextView title;
    protected CustomSwitch onOff;
    protected String titleText = null;
    protected int lines = 0;
    protected boolean yesNoSwitch = false;
    protected boolean combo = false;

    public WsSwitch(Context context) {
        super(context);
        this.context = context;
    }

    public WsSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WsSwitch);
        final int N = a.getIndexCount();
        // Only attributes present in the XML are visited; absent ones keep the field defaults
        // above.
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            // Indices within the WsSwitch styleable
            switch (attr) {
                case 4:
                    titleText = a.getString(attr);
                    break;
                case 6:
                    yesNoSwitch = a.getBoolean(attr, false);
                    break;
                case 2:
                    lines = a.getInt(attr, 0);
                    break;
                case 0:
                    combo = a.getBoolean(attr, false);
                    break;
            }
        }
        // The TypedArray goes back to the framework once its values are copied into fields.
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    protected void init() {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts must provide onoff_title and switch_onoff, since the lookups below assume
        // them.
        if (!combo) {
            layoutInflater.inflate(R.layout.switch_grid, this, true);
        }
        else {
            layoutInflater.inflate(R.layout.switch_combo, this, true);
        }
        title = findViewById(R.id.onoff_title);
        onOff = findViewById(R.id.switch_onoff);

        if (titleText != null) {
            setTitle(titleText);
        }
        // A value of 0 leaves the label's own line setting.
        if (lines > 0) {
            title.setLines(lines);
        }
        // Replaces the switch labels with the localized Yes and No strings.
        if (yesNoSwitch) {
            setTextOn(getResources().getString(R.string.Yes));
            setTextOff(getResources().getString(R.string.No));
        }
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setTitle(String value) {
        title.setText(value);
    }

    public boolean isOn() {
        return onOff.isChecked();
    }

    public boolean isChecked() {
        return onOff.isChecked();
    }

    public void set(boolean value) {
        onOff.setChecked(value);
    }

    public void setSilent(boolean value) {
        onOff.setCheckedSilent(value);
    }

    public void setChecked(boolean value) {
        onOff.setChecked(value);
    }

    public boolean isMyButton(View view) {
        return view == onOff;
    }

    public Switch getOnOff() {
        return onOff;
    }

    /**
     * Enablement is kept on the inner switch only; super is not called, so the layout's own
     * enabled flag stays unchanged.
     */
    @Override
    public void setEnabled(boolean value) {
        onOff.setEnabled(value);
    }

    @Override
    public boolean isEnabled() {
        return onOff.isEnabled();
    }

    /**
     * Clicks are registered on the switch, not on the surrounding row, which is why isMyButton can
     * match the view passed to a shared listener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        onOff.setOnClickListener(listener);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        onOff.setOnCheckedChangeListener(listener);
    }

    public void setSwitchWidth(int width) {
        onOff.setWidth(width);
    }

    public void setTextOn(String text) {
        onOff.setTextOn(text);
    }

    public void setTextOff(String text) {
        onOff.setTextOff(text);
    }


}
