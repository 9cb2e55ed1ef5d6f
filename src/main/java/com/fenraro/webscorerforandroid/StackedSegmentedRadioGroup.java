/*
 * Makes two SegmentedRadioGroups act as one radio set: a tap that checks a button in one group
 * clears the other, and every tap is passed to a single optional listener. Methods that take an
 * index count the top group's children first and the bottom group's after them.
 */
package com.fenraro.webscorerforandroid;

import android.view.View;
import android.widget.RadioButton;

public class StackedSegmentedRadioGroup {
    private final SegmentedRadioGroup topGroup;
    private final SegmentedRadioGroup bottomGroup;
    private View.OnClickListener onClickEither;
    
    public StackedSegmentedRadioGroup(SegmentedRadioGroup topGroup,
                                      SegmentedRadioGroup bottomGroup) {
        super();
        this.topGroup = topGroup;
        this.bottomGroup = bottomGroup;
        
        // The listener is read when the tap happens, so one set later through setOnClickListener
        // still receives taps.
        for (int i = 0; i < this.topGroup.getChildCount(); i++)
            this.topGroup.getChildAt(i).setOnClickListener(view -> {
                if (((RadioButton) view).isChecked())
                    this.bottomGroup.clearCheck();
                if (this.onClickEither != null)
                    this.onClickEither.onClick(view);
            });
        for (int i = 0; i < this.bottomGroup.getChildCount(); i++)
            this.bottomGroup.getChildAt(i).setOnClickListener(view -> {
                if (((RadioButton) view).isChecked())
                    this.topGroup.clearCheck();
                if (this.onClickEither != null)
                    this.onClickEither.onClick(view);
            });
    }

    /**
     * Replaces any earlier listener; null stops forwarding.
     */
    public void setOnClickListener(View.OnClickListener cancelButtonClicked) {
        this.onClickEither = cancelButtonClicked;
    }

    /**
     * For example, with three top buttons, tag 4 selects the second bottom button, and a tag past
     * both groups does nothing. Deselecting clears a group only if that button is the checked one,
     * so another selection stays. RadioGroup.check does not call click listeners, so unlike a tap
     * this leaves the other group as it is.
     */
    public void setSelected(int tag, boolean selected) {
        if (tag < topGroup.getChildCount()) {
            RadioButton button = (RadioButton)topGroup.getChildAt(tag);
            if (selected)
                topGroup.check(button.getId());
            else if (button.isChecked())
                topGroup.clearCheck();
        }
        else {
            tag -= topGroup.getChildCount();
            if (tag < bottomGroup.getChildCount()) {
                RadioButton button = (RadioButton) bottomGroup.getChildAt(tag);
                if (selected)
                    bottomGroup.check(button.getId());
                else if (button.isChecked())
                    bottomGroup.clearCheck();
            }
        }
    }

    /**
     * Calls the listener as if the button had been tapped, without changing which button is
     * checked.
     */
    public void generateOnClickEvent(int index) {
        RadioButton  button = buttonFromIndex(index);
        if (button != null && onClickEither != null)
            onClickEither.onClick(button);
    }

    /**
     * Returns null when the index is past both groups.
     */
    public RadioButton buttonFromIndex(int index) {
        RadioButton button = null;
        if (index < topGroup.getChildCount())
            button = (RadioButton) topGroup.getChildAt(index);
        else {
            index -= topGroup.getChildCount();
            if (index < bottomGroup.getChildCount())
                button = (RadioButton) bottomGroup.getChildAt(index);
        }
        return button;
    }
}
