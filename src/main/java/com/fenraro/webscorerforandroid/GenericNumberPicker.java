/*
 * Shows a number picker whose title, range and initial value come from the launching intent's
 * Title, MaxValue, MinValue and SelectedValue extras. Done returns the chosen number under
 * SelectedValue with RESULT_OK, and Cancel returns RESULT_CANCELED.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.NumberPicker;

public class GenericNumberPicker extends BaseActivity {

    NumberPicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.number_picker);

        final Intent originalIntent = getIntent();

        // set the names of the left and right buttons in the nav bar
        navBar.createLeftCancelButton();
        navBar.createRightDoneButton();
        navBar.setTitle(originalIntent.getStringExtra("Title"));

        setRightButtonOnClickListener(view -> {
            // The result intent carries only the picked value; the caller reads it back from
            // SelectedValue.
            Intent i = new Intent("com.fenraro.webscorerapp.CUSTOM_ACTION");
            i.putExtra("SelectedValue", picker.getValue());
            setResult(Activity.RESULT_OK, i);
            stopActivity();
            return true;
        });

        setLeftButtonOnClickListener(view -> {
            setResult(Activity.RESULT_CANCELED);
            stopActivity();
            return false;
        });

        addToolbarHelp();

        picker = (NumberPicker) findViewById(R.id.picker_racer_count);
        // Blocking descendant focus keeps the picker's text field from taking focus and opening
        // the keyboard.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The range defaults to 1 through 100 when the caller omits the extras.
        picker.setMaxValue(originalIntent.getIntExtra("MaxValue", 100));
        picker.setMinValue(originalIntent.getIntExtra("MinValue", 1));
        // With wrapping off, an initial value outside the range is clamped to the nearest bound by
        // NumberPicker.
        picker.setWrapSelectorWheel(false);
        int originalValue = originalIntent.getIntExtra("SelectedValue", 1);
        picker.setValue(originalValue);

    }

}
