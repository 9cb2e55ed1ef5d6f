/*
 * Shows a dialog that asks for the account password and asks the server to delete the current
 * account. Pressing Delete or the keyboard's done or Enter action calls deleteAccount, which
 * starts a WebMethod request with this dialog as its callback and keeps that request retained in
 * theApp. The outcome arrives in webMethodCompleted or webMethodFailed. Each of these tells the
 * listener, shows an alert only while the fragment is attached, releases the request and dismisses
 * the dialog.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class DeleteAccountDialog extends BaseDialog implements WebMethod.WebMethodCallback {
    private EditText oldPassword;
    private CheckBox showPassword;
    private DeleteAccountDialogListener listener;

    /**
     * The title goes into the arguments under "Title", where onCreateDialog reads it back as the
     * message; the listener is only held in a field.
     */
    public static DeleteAccountDialog newInstance(DeleteAccountDialogListener listener, String title) {
        DeleteAccountDialog dialog = new DeleteAccountDialog();
        dialog.setListener(listener);
        Bundle args = new Bundle();
        args.putString("Title", title);
        dialog.setArguments(args);
        return dialog;
    }

    public DeleteAccountDialogListener getListener() {
        return listener;
    }

    public void setListener(DeleteAccountDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(bundle.getCharSequence("Title"));
        View contentView = View.inflate(getActivity(), R.layout.deleteaccount, null);
        builder.setView(contentView);

        oldPassword = (EditText) contentView.findViewById(R.id.password);
        // IME_NULL covers the Enter key and IME_ACTION_DONE the soft keyboard's done action.
        // Returning true consumes the event, and every press sends a new request.
        oldPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                deleteAccount(theApp.getAccountName(), oldPassword.getText().toString());
                return true;
            }
            return false;
        });

        showPassword = (CheckBox) contentView.findViewById(R.id.showpassword);
        showPassword.setOnCheckedChangeListener((buttonView, isChecked) -> showHidePassword(oldPassword, isChecked));

        builder.setPositiveButton(R.string.delete, (dialog, id) -> {
            // Replaced in the show listener so that the click doesn't close the dialog
        });

        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            DeleteAccountDialog.this.dismiss();
        });

        // Create the AlertDialog object and return it
        final AlertDialog d = builder.create();
        // AlertDialog buttons exist only once the dialog is shown, so the positive button's click
        // handler can only be swapped here.
        d.setOnShowListener(dialog -> {
            Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> deleteAccount(theApp.getAccountName(), oldPassword.getText().toString()));
        });

        return d;
    }

    /**
     * The selection is saved before the transformation changes and restored afterwards, so the
     * cursor keeps its place. A null transformation shows the text as plain characters.
     */
    private void showHidePassword(EditText theEditText, boolean showPassword) {
        int start = theEditText.getSelectionStart();
        int end = theEditText.getSelectionEnd();
        if (showPassword) {
            // Show password
            theEditText.setTransformationMethod(null);
        } else {
            // Hide password
            theEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
        theEditText.setSelection(start, end);
    }

    private void deleteAccount(String userName, String oldPassword) {
        WebMethod webMethod = new WebMethod(this, true);
        // The request stays retained until one of the callbacks releases it.
        theApp.retainObject(webMethod);
        webMethod.deleteAccount(userName, oldPassword);
    }

    @Override
    public void webMethodCompleted(WebMethod method, Object result) {
        // Status 0 means the account was deleted. Status -3 shows the invalid-password message,
        // and any other value shows the unexpected-server-error message; both use the
        // delete-account error title.
        WebMethod.ChangeAccountResponse response = (WebMethod.ChangeAccountResponse) result;
        if (response.Status == 0) {
            if(listener != null) listener.onDeleteAccountCompleted(this);
            // The listener is told even when the fragment is detached; getString and showAlert are
            // only used while it is added.
            if (this.isAdded()) {
                showAlert(null, getString(R.string.account_deleted), true);
            }
        } else {
            if(listener != null) listener.onDeleteAccountFailed(this);
            if (this.isAdded()) {
                String message = getString(R.string.unexpected_server_error);
                if (response.Status == -3) {
                    message = getString(R.string.invalid_password);
                }

                showAlert(getString(R.string.delete_account_error), message, true);
            }
        }

        // Both branches end here, so the request is released and the dialog dismissed whatever the
        // status was.
        theApp.releaseObject(method);
        dismiss();
    }

    @Override
    public void webMethodFailed(WebMethod method, String message, int errorCode) {
        if(listener != null) listener.onDeleteAccountFailed(this);
        // The message from the failed request is shown unchanged under the delete-account error
        // title.
        if (this.isAdded()) showAlert(getString(R.string.delete_account_error), message, true);
        theApp.releaseObject(method);
        dismiss();
    }

    public interface DeleteAccountDialogListener {
        void onDeleteAccountCompleted(DeleteAccountDialog dialog);

        void onDeleteAccountFailed(DeleteAccountDialog dialog);
    }
}
