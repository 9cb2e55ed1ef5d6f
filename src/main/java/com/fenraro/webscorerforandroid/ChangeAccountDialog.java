/*
 * Changes the account's email from a dialog that asks for the current email (prefilled), a new
 * email and the password. Both the Done key and the positive button run validate and then send
 * changeAccount through a WebMethod. The callbacks update the stored account on success, tell the
 * listener and show the outcome.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Locale;

public class ChangeAccountDialog extends BaseDialog implements WebMethod.WebMethodCallback {

    /**
     * Completed gets the old email and the account name now stored; failed gets the old and
     * attempted emails.
     */
    public interface ChangeAccountDialogListener {
        void onChangeAccountCompleted(ChangeAccountDialog dialog, String oldEmail, String newEmail);
        void onChangeAccountFailed(ChangeAccountDialog dialog, String oldEmail, String newEmail);
    }

    private ChangeAccountDialogListener listener;
    private EditText newEmail;
    private EditText password;
    private EditText email;
    private CheckBox showPassword;

    /**
     * The listener is kept in a field, not in the argument Bundle, so a recreated dialog has none;
     * the callbacks check for null.
     */
    public static ChangeAccountDialog newInstance(ChangeAccountDialogListener listener, String title, String email) {
        ChangeAccountDialog dialog = new ChangeAccountDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Email", email);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle extras = getArguments();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(extras.getCharSequence("Title"));

        View dialogView = View.inflate(getActivity(), R.layout.changeaccount, null);
        alertDialogBuilder.setView(dialogView);
        email = dialogView.findViewById(R.id.email);
        email.setText(extras.getCharSequence("Email", ""));

        newEmail = dialogView.findViewById(R.id.newemail);
        // Returning true on Next consumes the action, keeping focus on an invalid new email.
        newEmail.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (! RaceUtils.validateEmail(newEmail.getText().toString())) {
                    showAlert(String.format(Locale.getDefault(), getString(R.string.error_invalid_email),
                            newEmail.getText().toString()), true);
                    return true;
                }
            }
            return false;
        });
        password = dialogView.findViewById(R.id.password);
        password.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // IME_NULL also covers a hardware Enter key.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL) {
                if (validate()) {
                    changeAccount(email.getText().toString(),
                            password.getText().toString(), newEmail.getText().toString().trim());
                }
                handled = true;
            }
            return handled;
        });

        showPassword = dialogView.findViewById(R.id.showpassword);
        showPassword.setOnCheckedChangeListener((widget, state) -> {
            // Changing the transformation method resets the cursor, so the selection is saved and
            // restored around it.
            int selectionStart = password.getSelectionStart();
            int selectionEnd = password.getSelectionEnd();
            if (state) {
                password.setTransformationMethod(null);
            } else {
                password.setTransformationMethod(new PasswordTransformationMethod());
            }
            password.setSelection(selectionStart, selectionEnd);
        });
        // These handlers do nothing because AlertDialog buttons dismiss the dialog. The real
        // positive listener is installed on show, so a failed validation leaves the dialog open.
        alertDialogBuilder.setPositiveButton(R.string.changeemail, (dialog, id) -> {
            // do nothing
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            // do nothing
        });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnShowListener((dialogInterface) -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (validate()) {
                        changeAccount(email.getText().toString(),
                                password.getText().toString(), newEmail.getText().toString().trim());
                    }
                }));
        return dialog;
    }

    /**
     * Checks the email first and then the password, showing only the first failure; a 5-character
     * password is rejected and 6 passes.
     */
    private boolean validate() {
        if (! RaceUtils.validateEmail(newEmail.getText().toString())) {
            showAlert(String.format(Locale.getDefault(), getString(R.string.error_invalid_email),
                    newEmail.getText().toString()), true);
            return false;
        } else if (password.getText().length() < 6) {
            showAlert(getString(R.string.password_length_error), true);
            return false;
        }
        return true;
    }

    private void changeAccount(String email, String password, String newEmail) {
        // The app holds the WebMethod until a callback releases it, and both callbacks do.
        WebMethod webMethod = new WebMethod(this, true);
        theApp.retainObject(webMethod);
        webMethod.changeAccount(email, password, newEmail);
    }

    @Override
    public void webMethodCompleted(WebMethod webMethod, Object result) {
        WebMethod.ChangeAccountResponse response = (WebMethod.ChangeAccountResponse) result;
        // Status 0 is success. The new email is saved and committed before the listener runs, so
        // getAccountName already returns it.
        if (response.Status == 0) {
            theApp.setAccountName(newEmail.getText().toString().trim());
            theApp.commitAccount();
            if (listener != null) {
                listener.onChangeAccountCompleted(this, email.getText().toString(), theApp.getAccountName());
            }
            showAlert(null, getString(R.string.account_email_changed), true);
            dismiss();
        } else {
            if (listener != null) {
                listener.onChangeAccountFailed(this, email.getText().toString(), newEmail.getText().toString().trim());
            }
            String message = getString(R.string.unexpected_server_error);
            // Only -7 gets the duplicate-email message; any other nonzero status shows the generic
            // server error.
            if (response.Status == -7) {
                message = getString(R.string.error_duplicate_email);
            }
            showAlert(getString(R.string.change_account_error), message, true);
        }
        theApp.releaseObject(webMethod);
    }

    /**
     * Transport failures show the web layer's message and do not notify the listener.
     */
    @Override
    public void webMethodFailed(WebMethod webMethod, String message, int InternalErrorStringId) {
        showAlert(getString(R.string.change_account_error), message, true);
        theApp.releaseObject(webMethod);
    }
}
