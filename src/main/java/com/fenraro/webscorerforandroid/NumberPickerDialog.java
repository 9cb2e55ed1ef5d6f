/*
 * A dialog fragment that lets the user pick one integer in a range and, optionally, tick a
 * checkbox that disables the picker. newInstance stores title, start value and bounds in the
 * arguments bundle, which onCreateDialog reads to build the dialog. The caller sets the listener,
 * request code and option fields before showing it; on Done the value is copied into selectedValue
 * before the listener is called, so the listener reads the result through the getters.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

public class NumberPickerDialog extends DialogFragment { 
	
	public interface NumberPickerDialogListener {
        public void onDialogPositiveClick(NumberPickerDialog dialog);
        public void onDialogNegativeClick(NumberPickerDialog dialog);
    }

    private NumberPicker picker;
    private int selectedValue;
    private int requestCode;
    private NumberPickerDialogListener mListener;
    private boolean showOption;
    private boolean optionChecked;
	private String optionTitle;
	private Object objectTag;

    /**
     * Bounds are inclusive; onCreateDialog falls back to 1 for min and start value and 100 for max
     * when an entry is absent.
     */
    static NumberPickerDialog newInstance(String title, int num, int min, int max) {
    	NumberPickerDialog f = new NumberPickerDialog();

        // supply arguments
        Bundle args = new Bundle();
        args.putString("Title",title);
        args.putInt("SelectedValue", num);
        args.putInt("MaxValue", max);
        args.putInt("MinValue", min);
        f.setArguments(args);

        return f;
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(arguments.getCharSequence("Title"));
        // Only showOption is written by onSaveInstanceState, so only it is restored on recreation.
        if (savedInstanceState!=null){
        	showOption = savedInstanceState.getBoolean("ShowOption", false);
        }
        View myview = View.inflate(getActivity(), R.layout.numberpicker_dialog, null);
        builder.setView(myview);

        picker = myview.findViewById(R.id.picker);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values
        // change only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMaxValue(arguments.getInt("MaxValue", 100));
        picker.setMinValue(arguments.getInt("MinValue", 1));
        // Scrolling stops at min and max instead of wrapping around.
        picker.setWrapSelectorWheel(false);
        picker.setValue(arguments.getInt("SelectedValue", 1));

        CheckBox check = (CheckBox)myview.findViewById(R.id.option);
        if (showOption){
        	if (optionTitle!=null) check.setText(optionTitle);
        	check.setVisibility(View.VISIBLE);
        	// Checking the option locks the picker and unchecking frees it; optionChecked is kept
        	// current for isOptionChecked.
        	check.setOnCheckedChangeListener((b,c)->{
        		optionChecked = c;
        		picker.setEnabled(!c);
        	});
        	check.setChecked(optionChecked);
    		// Set directly as well, because setChecked does not call the listener when the state
    		// does not change.
    		picker.setEnabled(!optionChecked);
        }

        builder.setPositiveButton(R.string.done, (dialog, whichButton) -> {
			// Stored before the listener runs so getSelectedValue returns the new pick inside the
			// callback; it stays 0 until Done is pressed.
			selectedValue = picker.getValue();
			// The listener is skipped once the fragment is no longer added to an activity.
			if (mListener!=null && isAdded()) mListener.onDialogPositiveClick(NumberPickerDialog.this);
			dismiss();
		});
        builder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
			if (mListener!=null && isAdded()) mListener.onDialogNegativeClick(NumberPickerDialog.this);
			dismiss();
		});

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("ShowOption", showOption);
    }

	/**
	 * @return the selected value.
	 */
	public int getSelectedValue() {
		return selectedValue;
	}

	/**
	 * Lets one listener that handles several pickers tell which one answered.
	 */
	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public NumberPickerDialogListener getListener() {
		return mListener;
	}

	public void setListener(NumberPickerDialogListener mListener) {
		this.mListener = mListener;
	}

	public Object getObjectTag() {
		return objectTag;
	}
	
	
	public void setObjectTag(Object objectTag) {
		this.objectTag = objectTag;
	}

	public boolean isShowOption() {
		return showOption;
	}

	public void setShowOption(boolean showOption) {
		this.showOption = showOption;
	}

	public boolean isOptionChecked() {
		return optionChecked;
	}

	public void setOptionChecked(boolean optionChecked) {
		this.optionChecked = optionChecked;
	}

	public String getOptionTitle() {
		return optionTitle;
	}

	public void setOptionTitle(String optionTitle) {
		this.optionTitle = optionTitle;
	}
	
}
