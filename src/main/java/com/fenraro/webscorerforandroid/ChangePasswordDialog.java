/*
 * Builds an alert dialog with fields for the old and new password and a show-password checkbox,
 * and reports the result through a listener. newInstance stores the listener on the fragment and
 * puts the title in the arguments bundle, and onCreateDialog reads the title back as the dialog
 * message. The positive button and the Done or Enter key on the new-password field both run the
 * same length check. Only when the check passes are both entered strings handed to the listener
 * and the dialog dismissed.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

public class ChangePasswordDialog extends BaseDialog {
	
	public static interface ChangePasswordDialogListener {
		public void onChangePasswordPositiveClick(ChangePasswordDialog dialog, String oldPassword, String newPassword);
		public void onChangePasswordNegativeClick(ChangePasswordDialog dialog);
	}
	
	/**
	 * Kept only as a field and not in the arguments bundle, so an instance made through the
	 * no-argument constructor starts with it null until setListener is called; each callback
	 * checks for null first.
	 */
	private ChangePasswordDialogListener listener;

	private EditText oldPassword;
	private EditText newPassword;
	private CheckBox showPassword;
	
   
	public ChangePasswordDialog() {
		super();
	}

    public static ChangePasswordDialog newInstance(ChangePasswordDialogListener listener, String title) {
    	ChangePasswordDialog dialog = new ChangePasswordDialog();
    	
    	dialog.listener = listener;
    	
        Bundle args = new Bundle();
        args.putString("Title", title);
        
        dialog.setArguments(args);

        return dialog;
    }

	public ChangePasswordDialogListener getListener() {
		return listener;
	}

	public void setListener(ChangePasswordDialogListener listener) {
		this.listener = listener;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle args = getArguments();
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    	// The title is stored with putString and read back with getCharSequence, both under the
    	// "Title" key.
    	builder.setMessage(args.getCharSequence("Title"));
    	
    	View v = View.inflate(getActivity(), R.layout.changepassword, null);
    	
    	builder.setView(v);

    	oldPassword = v.findViewById(R.id.oldpassword);
    	newPassword = v.findViewById(R.id.newpassword);

    	// IME_NULL is the action id reported for an Enter key press, so Enter submits the same way
    	// as Done; the check's return value tells the editor whether the action was consumed.
    	newPassword.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_NULL) {
                return validateAndDismiss();
            }
            return false;
        });

    	showPassword = v.findViewById(R.id.showpassword);

    	// One checkbox switches both fields at once, so they always show or hide together.
    	showPassword.setOnCheckedChangeListener((view, isChecked) -> {
            showHidePassword(newPassword, isChecked);
            showHidePassword(oldPassword, isChecked);
        });
    	
    	builder.setPositiveButton(R.string.change_password, (dialog, id) -> {
            validateAndDismiss();
        });

    	builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            if(listener != null)
                listener.onChangePasswordNegativeClick(ChangePasswordDialog.this);
            dismiss();
        });
    	
    	return builder.create();
    }
    
    /**
     * Returns true when the new password is too short, after showing the alert, so the editor
     * action counts as handled; returns false after a successful submit and dismiss. Example:
     * "abc12" has length 5 and shows the alert, while "abc123" passes. The old password is not
     * checked here.
     */
    private boolean validateAndDismiss() {
    	if(newPassword.getText().length() < 6) {
    		showAlert(getResources().getString(R.string.password_length_error), true);
    	} else {
    		if(listener != null)
    			listener.onChangePasswordPositiveClick(ChangePasswordDialog.this, oldPassword.getText().toString(), newPassword.getText().toString());
    		dismiss();
    		return false;
    	}
    	return true;
    }
    
    /**
     * Changing the transformation method moves the cursor, so the selection is read first and
     * restored afterwards. A null method shows plain text.
     */
    private void showHidePassword(EditText pw, boolean show) {
        int start = pw.getSelectionStart();
        int end = pw.getSelectionEnd();
        if(show) {
        	pw.setTransformationMethod(null);    	
        } else {
        	pw.setTransformationMethod(new PasswordTransformationMethod());   	
        }
        pw.setSelection(start, end);
    }
    
}
