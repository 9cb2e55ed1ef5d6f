/*
 * Shows a single-field text dialog prefilled with a name and reports the outcome through
 * EditDialogListener. Callers build it with newInstance, which stores the title, position and name
 * as fragment arguments. They set the listener, maxLength and inputType before showing it, because
 * onCreateDialog reads them once. Confirming, by the Done button or by the keyboard's done or
 * enter action, copies the text into name, notifies the listener and dismisses. Cancel notifies
 * the listener and dismisses without touching name.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class EditDialog extends DialogFragment {
	private String name;
	private EditDialogListener listener;
	private EditText et;
	private boolean add;
	private int position;
	/**
	 * Maximum text length; a value of 0 or below applies no length filter.
	 */
	private int maxLength;
	/**
	 * TYPE_NULL keeps the input type defined in the layout.
	 */
	private int inputType = EditorInfo.TYPE_NULL;

	public interface EditDialogListener {
		void onEditDialogPositiveClick(EditDialog dialog);
		void onEditDialogNegativeClick(EditDialog dialog);
	}
	
	/**
	 * A null or missing title falls back to the editname string in onCreateDialog.
	 */
	static EditDialog newInstance(String title, int position, String name) {
		EditDialog fragment = new EditDialog();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putInt("Position", position);
        args.putString("Name", name);
        fragment.setArguments(args);
        return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Position and name are read again from the arguments, so any setPosition or setName call
		// made before the dialog is built is replaced.
		setPosition(args.getInt("Position", 0));
		name = args.getString("Name");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(args.getString("Title", getResources().getString(R.string.editname)));		
	    View view = View.inflate(getActivity(), R.layout.editdialog, null);
	    builder.setView(view);
	    et = (EditText)view.findViewById(R.id.edittext);
        et.setText(name);
        // Places the cursor after the prefilled text.
        et.setSelection(et.getText().length());
        if (maxLength > 0)
        	et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        if (inputType != EditorInfo.TYPE_NULL)
        	et.setInputType(inputType);
	    // The keyboard's done action, or IME_NULL from an enter key, confirms the same way the
	    // Done button does.
	    et.setOnEditorActionListener( (v, actionId, event) -> {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE
	                    || actionId==EditorInfo.IME_NULL) {
	            	name = v.getText().toString();
                	if (listener != null)
                		listener.onEditDialogPositiveClick(EditDialog.this);
                	dismiss();
	            }
	            return handled;
	    });
		builder.setPositiveButton(R.string.done, (dialog, id) -> {
				// Name changes only on confirm; Cancel leaves the value taken from the arguments.
				name = et.getText().toString();
	        	if (listener != null)
                	listener.onEditDialogPositiveClick(EditDialog.this);
            	dismiss();
		});
		builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
                	if (listener != null)
                		listener.onEditDialogNegativeClick(EditDialog.this);
                	dismiss();
	    });		

		AlertDialog dialog = builder.create();
		// Anchors the dialog near the top, 200 pixels down, rather than centering it.
		if (dialog.getWindow() != null) {
			WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
			wmlp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			wmlp.y = 200;
			dialog.getWindow().setAttributes(wmlp);
		}
		return dialog;
	}

	public EditDialogListener getListener() {
		return listener;
	}

	/**
	 * The listener is not kept in the arguments, so it must be set on each instance; with none
	 * set, both buttons only dismiss.
	 */
	public void setListener(EditDialogListener listener) {
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
	}

	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Takes effect only if set before onCreateDialog runs.
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getInputType() {
		return inputType;
	}

	/**
	 * Takes effect only if set before onCreateDialog runs; TYPE_NULL leaves the layout's type in
	 * place.
	 */
	public void setInputType(int inputType) {
		this.inputType = inputType;
	}
}
