/*
 * Asks for an account email and password in a dialog, prefilled from the arguments built by
 * newInstance. The host activity must implement LogonDialogListener, which onAttach enforces by
 * casting. Both the keyboard's Done action and the OK button check the input, report it to the
 * listener, hide the soft keyboard and dismiss. The OK button's handler is attached in onStart,
 * after the dialog exists, so that failed checks keep the dialog open. logonContext is written to
 * the saved state and read back in onCreateDialog, while userContext is held only in its field.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class LogonDialog extends DialogFragment {

    public interface LogonDialogListener {
        void onLogonDialogPositiveClick(LogonDialog dialog, String email, String password);
        void onLogonDialogNegativeClick(LogonDialog dialog);
    }

    private LogonDialogListener listener;
    private int logonContext;
    private int userContext;
    private View accountInfo;
    private EditText account;
    private EditText password;
    private TextView note;

    /**
     * All settings travel in the arguments bundle, which the framework restores when it recreates
     * the fragment; onCreateDialog reads the keys Title, Account, Password and ShowNote.
     */
    static LogonDialog newInstance(String title, String account, String password, boolean showNote,
                                   boolean addDevice) {

        LogonDialog dialog = new LogonDialog();

        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Account", account);
        args.putString("Password", password);
        args.putBoolean("ShowNote", showNote);
        args.putBoolean("AddDevice", addDevice);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Same as the full factory with addDevice set to false.
     */
    static LogonDialog newInstance(String title, String account, String password, boolean showNote) {

        return newInstance(title, account, password, showNote, false);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            // A host that does not implement the listener fails here with a message naming the
            // activity, instead of failing later at a click.
            listener = (LogonDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement LogonDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        // Restores the caller's logon context after recreation; on a fresh dialog the field keeps
        // its value, 0 unless setLogonContext was called.
        if (savedInstanceState != null) {
            setLogonContext(savedInstanceState.getInt("LogonContext", 0));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Bundle.getString with a default also returns the default when the stored title is null,
        // so a null title shows the standard sign-in text.
        builder.setMessage(args.getString("Title", getResources().getString(R.string.fenraro_signin)));

        View layout = getActivity().getLayoutInflater().inflate(R.layout.logondialog, null);
        builder.setView(layout);

        accountInfo = layout.findViewById(R.id.accountinfo);

        account = layout.findViewById(R.id.emailaddress);
        account.setText(args.getString("Account", ""));
        // Puts the cursor after any prefilled text so typing appends to it.
        account.setSelection(account.getText().length());

        password = layout.findViewById(R.id.password);
        password.setText(args.getString("Password", ""));
        password.setSelection(password.getText().length());

        password.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL covers the Enter key from a hardware keyboard as well as the Done action.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                // Consuming the action with true keeps the dialog open; empty fields are rejected
                // silently, while a bad email shows an alert.
                if (account.getText().length() == 0 || password.getText().length() == 0) {
                    return true;
                }
                if (!validateEmail(account.getText().toString())) {
                    return true;
                }
                // Hides the keyboard using the view that sent the action, falling back to the
                // password field.
                View currentFocus = v != null ? v : password;
                InputMethodManager imm =
                        (InputMethodManager) currentFocus.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                if (listener != null) {
                    listener.onLogonDialogPositiveClick(this, account.getText().toString().trim(),
                            password.getText().toString());
                }
                dismiss();
            }
            // Reached for other actions and after a successful submit, so the system still handles
            // those actions itself.
            return false;
        });

        note = layout.findViewById(R.id.note);
        if (args.getBoolean("ShowNote")) {
            note.setVisibility(View.VISIBLE);
        }

        // The positive button's real handler is attached in onStart so the dialog stays open on invalid input
        builder.setPositiveButton(R.string.OK, null);
        // The listener hears about the cancel before the keyboard is hidden for whichever field in
        // the account area has focus.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            if (listener != null) {
                listener.onLogonDialogNegativeClick(LogonDialog.this);
            }
            View currentFocus = accountInfo.findFocus();
            if (currentFocus != null) {
                InputMethodManager imm =
                        (InputMethodManager) currentFocus.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
            dismiss();
        });

        return builder.create();
    }

    @Override
    public void onStart() {

        super.onStart();

        // Setting a listener directly on the positive Button replaces AlertDialog's own click
        // handling, which would dismiss the dialog; getButton gives a button only once the dialog
        // exists.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) return;

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Unlike the keyboard path, the email is checked first, so it is the email check that
        // handles an empty email.
        positiveButton.setOnClickListener(v -> {
            if (!validateEmail(account.getText().toString())) {
                return;
            }
            if (password.getText().length() == 0) {
                return;
            }
            if (listener != null) {
                listener.onLogonDialogPositiveClick(LogonDialog.this, account.getText().toString().trim(),
                        password.getText().toString());
            }
            View currentFocus = accountInfo.findFocus();
            if (currentFocus != null) {
                InputMethodManager imm =
                        (InputMethodManager) currentFocus.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
            dismiss();
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only the logon context is saved; the entered text is left to the EditText views' own
        // state.
        outState.putInt("LogonContext", getLogonContext());
    }

    /**
     * The invalid address is put into the localized error message so the user sees what was
     * rejected.
     */
    private boolean validateEmail(String email) {
        if (!RaceUtils.validateEmail(email)) {
            showAlert(String.format(Locale.getDefault(),
                    getResources().getString(R.string.error_invalid_email), email));
            return false;
        }
        return true;
    }

    /**
     * Opens a separate alert on top of the logon dialog; its only button just closes the alert.
     */
    private void showAlert(String message) {
        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        DialogInterface.OnClickListener alertClickListener = (dialog, which) -> dialog.dismiss();
        builder.setPositiveButton(resources.getString(R.string.OK), alertClickListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public LogonDialogListener getListener() {
        return listener;
    }

    public void setListener(LogonDialogListener listener) {
        this.listener = listener;
    }

    public int getLogonContext() {
        return logonContext;
    }

    public void setLogonContext(int logonContext) {
        this.logonContext = logonContext;
    }

    public int getUserContext() {
        return userContext;
    }

    public void setUserContext(int userContext) {
        this.userContext = userContext;
    }
}
