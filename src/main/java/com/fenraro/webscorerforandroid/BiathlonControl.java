/*
 * Compound view pairing a label with a segmented radio group that selects a penalty count.
 * Clicking a button stores the integer parsed from its tag, and getPenalty returns the stored
 * value. setValue checks the child at the given index and stores that index.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BiathlonControl extends RelativeLayout {
    /**
     * Stays 0 until a button is clicked or setValue is called.
     */
    private int selected;
    private SegmentedRadioGroup penaltyGroup;
    private TextView label;

    public BiathlonControl(Context context) {
        super(context);
        init(context);
    }

    public BiathlonControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BiathlonControl);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            a.getIndex(i);
        }
        a.recycle();
        init(context);
    }

    protected void init(Context context) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.biathloncontrol, this, true);
        label = findViewById(R.id.label);
        penaltyGroup = findViewById(R.id.penaltygroup);
        for (int i = 0; i < penaltyGroup.getChildCount(); i++) {
            final RadioButton radioButton = (RadioButton) penaltyGroup.getChildAt(i);
            radioButton.setOnClickListener(v -> {
                final RadioButton rb = (RadioButton) v;
                if (rb.isChecked()) {
                    // Each button's tag must be a string holding an integer, or parseInt throws
                    // NumberFormatException.
                    selected = Integer.parseInt((String) rb
                            .getTag());
                }
            });
        }
    }

    public void setLabel(String lb) {
        label.setText(lb);
    }

    public int getPenalty() {
        return selected;
    }

    public void setValue(int val) {
        // val must be a valid child index; an out-of-range index gives a null button and getId
        // then throws.
        final RadioButton rb = (RadioButton) penaltyGroup
                .getChildAt(val);
        penaltyGroup.check(rb.getId());
        selected = val;
    }
}
