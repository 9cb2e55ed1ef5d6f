/*
 * Dialog that collects a name, email and password and creates a server account. The positive
 * button's click is replaced after the dialog shows, so a failed validate leaves it open. The same
 * validate-then-createAccount step runs from the password field's done key. createAccount starts a
 * WebMethod with this dialog as callback. A successful response stores the credentials in the
 * application object, tells the listener and dismisses, while failures show an alert and keep the
 * dialog.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;

import java.util.Locale;

public class CreateAccountDialog extends BaseDialog implements WebMethod.WebMethodCallback {

    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private CheckBox showPassword;
    /**
     * Set only by newInstance and kept outside the arguments bundle; it may be null, so each use
     * checks it.
     */
    private CreateAccountDialogListener listener;

    public interface CreateAccountDialogListener {
        void onCreateAccountCompleted(CreateAccountDialog dialog, String username, String password);
        void onCreateAccountFailed(CreateAccountDialog dialog, String username, String password);
    }

    public static CreateAccountDialog newInstance(CreateAccountDialogListener listener, String title)
    {
        CreateAccountDialog f = new CreateAccountDialog();
        f.listener = listener;

        // Supply the title as an argument.
        Bundle args = new Bundle();
        args.putString("Title", title);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(args.getCharSequence("Title"));

        View dialogView = View.inflate(getActivity(), R.layout.createaccount, null);

        builder.setView(dialogView);

        firstName = dialogView.findViewById(R.id.fname);
        lastName = dialogView.findViewById(R.id.lname);
        email = dialogView.findViewById(R.id.email);
        // On the keyboard's next action an invalid address raises an alert and consumes the event,
        // keeping focus on email; a valid one returns false so the default move to the next field
        // happens.
        email.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                String emailStr = email.getText().toString();
                if (!RaceUtils.validateEmail(emailStr)) {
                    String message = String.format(Locale.getDefault(), getString(R.string.error_invalid_email), email.getText().toString());
                    showAlert(message, true);
                    return true;
                }
            }
            // Return false if we didn't handle the event, so that other actions can be taken.
            return false;
        });

        password = (EditText) dialogView.findViewById(R.id.password);
        password.setOnEditorActionListener((view, actionId, event) -> {
            // IME_NULL covers the enter key; the event is consumed whether or not validation
            // passes.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                if (validate())
                    createAccount(email.getText().toString().trim(), password.getText().toString(),
                            firstName.getText().toString().trim(), lastName.getText().toString().trim());
                return true;
            }
            return false;
        });

        showPassword = (CheckBox) dialogView.findViewById(R.id.showpassword);
        showPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The selection is saved and restored around the swap so toggling between masked and
            // plain text keeps the cursor where it was.
            int start = password.getSelectionStart();
            int end = password.getSelectionEnd();
            if (isChecked) {
                password.setTransformationMethod(null);
            } else {
                password.setTransformationMethod(new PasswordTransformationMethod());
            }

            password.setSelection(start, end);
        });

        builder.setPositiveButton(R.string.createaccount, (dialog, which) -> {
            // Can't override proper behavior here as it would dismiss the dialog.
            // Instead we override the button click in the onShowListener of the alert
            // dialog.
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            // Unused.
        });

        // Create the AlertDialog object, and return it
        final AlertDialog dialog = builder.create();
        // The button exists only once the dialog is shown, and the new listener never dismisses,
        // so dismissal happens only in webMethodCompleted on success.
        dialog.setOnShowListener(dialog1 -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                if (validate())
                    createAccount(email.getText().toString().trim(), password.getText().toString(),
                            firstName.getText().toString().trim(), lastName.getText().toString().trim());
            });
        });
        return dialog;
    }

    /**
     * Checks, in order, that both names are non-empty, that the email is valid, and that the
     * password has at least 6 characters. The first failure shows its alert and returns false.
     * Length counts raw characters, so spaces count toward the 6.
     */
    private boolean validate() {
        if (firstName.getText().length() == 0 || lastName.getText().length() == 0) {
            showAlert(getString(R.string.fill_all_fields), true);
            return false;
        }
        if (!RaceUtils.validateEmail(email.getText().toString())) {
            String message = String.format(Locale.getDefault(), getString(R.string.error_invalid_email), email.getText().toString());
            showAlert(message, true);
            return false;
        }
        else if (password.getText().length() < 6) {
            showAlert(getString(R.string.password_length_error), true);
            return false;
        }
        return true;
    }

    /**
     * retainObject holds the WebMethod until webMethodCompleted or webMethodFailed releases it.
     */
    private void createAccount(String acctEmail, String acctPassword, String acctFirstName, String acctLastName) {
        WebMethod webMethod = new WebMethod(this, true);
        theApp.retainObject(webMethod);
        webMethod.createAccount(acctEmail, acctPassword, acctFirstName, acctLastName, theApp.isProTimer());
    }

    @Override
    public void webMethodCompleted(WebMethod webMethod, Object response) {
        // Status 0 means success; -7 selects the duplicate-email message and any other non-zero
        // status the generic server error.
        WebMethod.CreateAccountResponse resp = (WebMethod.CreateAccountResponse) response;
        if (resp.Status == 0) {
            // Values are reread from the fields when the response arrives: email is trimmed, while
            // the password and the stored names are not.
            theApp.setAccountName(email.getText().toString().trim());
            theApp.setAccountPassword(password.getText().toString());
            theApp.setAccountId(resp.UserId);
            theApp.setFirstName(firstName.getText().toString());
            theApp.setLastName(lastName.getText().toString());
            theApp.commitAccount();
            Log.d("CAD", String.format("Created new account, user id:%d", theApp.getAccountId()));
            if (listener != null)
                listener.onCreateAccountCompleted(this, theApp.getAccountName(), theApp.getAccountPassword());
            dismiss();
        } else {
            String message = getString(R.string.unexpected_server_error);
            if (resp.Status == -7)
                message = getString(R.string.error_duplicate_email);
            // The failure listener gets the trimmed email and raw password, then the alert shows
            // and the dialog stays open for another try.
            if (listener != null)
                listener.onCreateAccountFailed(this, email.getText().toString().trim(), password.getText().toString());
            showAlert(getString(R.string.create_account_error), message, true);
        }
        theApp.releaseObject(webMethod);
    }

    @Override
    public void webMethodFailed(WebMethod webMethod, String error, int responseCode) {
        // Network or HTTP failures only show the given error; the listener is not told.
        showAlert(getString(R.string.create_account_error), error, true);
        theApp.releaseObject(webMethod);
    }
}
