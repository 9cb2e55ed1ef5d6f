/*
 * A dialog that takes an email and password, checks them locally and signs in through an
 * asynchronous WebMethod request, with a side path for a password reset. The positive button and
 * the keyboard's done action both call validate and then getAccountInfo. getAccountInfo retains
 * the WebMethod in the application until webMethodCompleted or webMethodFailed releases it. A
 * completed request is routed by its request code; accountInfoCompleted saves the account, chooses
 * between the pro, expired and device-limit cases, and notifies the listener. The dialog dismisses
 * itself after any completed request, and a password reset is sent only after the user confirms
 * it.
 */
package com.fenraro.webscorerforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Locale;

public class SignInDialog extends BaseDialog implements WebMethod.WebMethodCallback {
    /**
     * Set by newInstance as a plain field rather than through the arguments bundle, so a dialog
     * recreated by the system has none; every call site checks it for null.
     */
    private SignInDialogListener listener;

    private EditText email;
    private EditText password;
    private CheckBox showPassword;
    private Button resetPassword;
    private BaseActivity baseActivity;
    /**
     * When true, the success alerts after sign-in are skipped, but the listener is still notified.
     */
    private boolean quiet;

    /**
     * Detail value given to showConfirmDialog and matched in confirmedClicked to recognise the
     * reset confirmation.
     */
    private static final int CONFIRM_RESET_PASSWORD = 1;


    /**
     * The title and quiet flag go into the arguments bundle, which onCreateDialog reads back.
     */
    public static SignInDialog newInstance(SignInDialogListener listener, String title, boolean quiet) {
        SignInDialog dialog = new SignInDialog();
        dialog.setListener(listener);
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putBoolean("Quiet", quiet);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * onSignInCompleted is called from accountInfoCompleted and from the device-limit menu.
     */
    public interface SignInDialogListener {
        void onSignInCompleted(SignInDialog dlg, String email, String password);
        void onSignInFailed(SignInDialog dlg, String email, String password);
    }

    public SignInDialogListener getListener() {
        return listener;
    }

    public void setListener(SignInDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        // Quiet is forced on while the application is not yet initialized, even if the caller
        // passed false.
        quiet = args.getBoolean("Quiet", false) || !theApp.isAppinitialized();
        baseActivity = (BaseActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(args.getCharSequence("Title"));

        View v = View.inflate(getActivity(), R.layout.signin, null);
        builder.setView(v);

        email = (EditText)v.findViewById(R.id.email);
        // On next with an invalid address an alert is shown and true is returned, which consumes
        // the action so the default move to the next field does not happen.
        email.setOnEditorActionListener((exampleView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                String emailString = email.getText().toString();
                if (!RaceUtils.validateEmail(emailString)) {
                    showAlert(String.format(Locale.getDefault(), getString(R.string.error_invalid_email), email.getText().toString()), true);
                    return true;
                }
            }
            return false;
        });

        password = (EditText)v.findViewById(R.id.password);
        password.setOnEditorActionListener((exampleView, actionId, event) -> {
            // IME_NULL covers the enter key on a hardware keyboard; the action is consumed whether
            // or not validation passes.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                if (validate()) {
                    getAccountInfo();
                }
                return true;
            }
            return false;
        });


        showPassword = (CheckBox)v.findViewById(R.id.showpassword);
        // The selection is saved and restored around the transformation change so the cursor keeps
        // its place.
        showPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Save the selection start and end
            int start = password.getSelectionStart();
            int end = password.getSelectionEnd();

            // Set the transformation method according to the checkbox
            if (isChecked) {
                password.setTransformationMethod(null);
            } else {
                password.setTransformationMethod(new PasswordTransformationMethod());
            }

            // Restore the selection start and end
            password.setSelection(start, end);
        });

        resetPassword = (Button)v.findViewById(R.id.resetpassword);
        resetPassword.setOnClickListener(view -> {
            // The address is trimmed before checking, and confirmedClicked trims it the same way
            // before sending the reset.
            String strVal = email.getText().toString().trim();
            if ((strVal.length() > 0) && RaceUtils.validateEmail(strVal)) {
                // The soft keyboard is hidden before the confirmation dialog appears.
                InputMethodManager imm = (InputMethodManager)(email.getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                }
                // The message is formatted with the OK label first and the address second, so the
                // string resource must use its placeholders in that order.
                showConfirmDialog(null,
                        String.format(getString(R.string.confirm_password_reset), getString(R.string.OK), strVal),
                        CONFIRM_RESET_PASSWORD, getString(R.string.OK),
                        getString(R.string.Cancel));
            } else {
                showAlert(getString(R.string.fill_in_emailaddress), true);
            }
        });

        // The empty handlers only create the buttons. The real sign-in handler is set in the show
        // listener below, because a builder button closes the dialog even when validation fails.
        builder.setPositiveButton(R.string.signin, (dialog, id) -> {});

        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {});
        AlertDialog ad = builder.create();
        ad.setOnShowListener(dialogInterface -> {
            Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
            // Replacing the positive button's click listener keeps the dialog open on invalid
            // input; it closes only in webMethodCompleted.
            b.setOnClickListener(view -> {
                if (validate()) {
                    // All is well so do the deed
                    getAccountInfo();
                }
            });
        });


        return ad;
    }

        /**
         * Checks the email format first and then a password of at least six characters, alerting
         * on the first failure; a five-character password fails and an eight-character one passes.
         */
        private boolean validate() {
        String emailString = email.getText().toString();
        if (!RaceUtils.validateEmail(emailString)) {
            showAlert(String.format(Locale.getDefault(), getString(R.string.error_invalid_email), email.getText().toString()), true);
            return false;
        }
        if (password.getText().length() < 6) {
            showAlert(getString(R.string.password_length_error), true);
            return false;
        }
        return true;
    }

    @Override
    protected void confirmedClicked(long detail) {
        // Only the reset-password confirmation acts here, reading the address from the field
        // again.
        if (detail == CONFIRM_RESET_PASSWORD) {
            resetAccountPassword(email.getText().toString().trim());
        }
    }

    // Perform a login operation
    private void getAccountInfo() {
        // signin is 2 when the app is already a pro timer and 1 otherwise, and it is sent with the
        // trimmed email, the password and the device details.
        int signin = theApp.isProTimer() ? 2 : 1;
        String parms = RaceUtils.addAccountDeviceToQueryArgs(email.getText().toString().trim(), password.getText().toString(), "signin=" + signin);

        // The method is retained in the application so it stays referenced until a callback
        // releases it.
        WebMethod method = new WebMethod(this);
        theApp.retainObject(method);
        method.setSecureSession();
        method.getAccountInfo(parms, 2);
    }

    // Perform a password reset request
    private void resetAccountPassword(String emailAddress) {
        WebMethod method = new WebMethod(this, true);
        theApp.retainObject(method);
        method.resetPassword(emailAddress);
    }

    // Account info request has succeeded
    private void accountInfoCompleted(WebMethod.AccountInfo response, int opCode)
    {
        // The credentials are stored and committed before any account check, so an expired or
        // over-limit account still leaves them saved unless the device-limit menu clears them.
        theApp.setAccountName(email.getText().toString().trim());
        theApp.setAccountPassword(password.getText().toString());
        theApp.setAccountId(response.getUserId());
        theApp.setFirstName(response.getFirstName());
        theApp.setLastName(response.getLastName());
        theApp.commitAccount();

        // Tag-writing is updated from the response in every case, before the expiry and device
        // checks.
        theApp.updateTagWriteFeature(response.getChipWriting(), response.getChipWritingExpiration().getTime());

        // Perform the login if the account is valid, otherwise notify the user and reset the account login details
        if (response.isExpired() || response.getMaxDevices()) {
            // The device limit is tested first, so an account that is both expired and over its
            // limit takes the device-limit path.
            if (response.getMaxDevices()) {
                if (theApp.isAppinitialized()) {
                    showDeviceCountExceededDialog(response.getDeviceLimit());
                } else {
                    // Not initialized so if this is the first startup do the sign in
                    if (listener != null) {
                        listener.onSignInCompleted(this, email.getText().toString(), password.getText().toString());
                    }
                }
            } else {
                // See if this a full pro account
                if (theApp.isFullPromoSet(response.getProFeatures())) {
                    theApp.setFullPromo(true);
                }
                // Account present, but expired.
                if (listener != null) listener.onSignInCompleted(this, email.getText().toString(), password.getText().toString());
            }
        } else {
            // Only a valid account is upgraded to pro here; the flag passed in is true whenever
            // the promo upgrade value is non-zero.
            theApp.upgradeToPro(response.getExpirationDate().getTime(), response.getPromoUpgrade() != 0, response.getPromoRacers());
            theApp.updateFeatureSet(response.getProFeatures());
            theApp.setProTimer();
            // With quiet set no alert is shown, but the listener below is still told.
            if (!quiet) {
                DateFormat df = android.text.format.DateFormat.getMediumDateFormat(FenraroApplication.getContext());
                // A new device is announced with the device count, limit and expiry date;
                // otherwise the message lists the enabled features and the expiry date.
                if (response.getNewDevice() == 1) {
                    showAlert(RaceUtils.formatString(getString(theApp.isPromo() ? R.string.promo_newdevice : R.string.newdevice), response.getDeviceCount(),
                                    response.getDeviceLimit(), df.format(response.getExpirationDate())), true);
                } else {
                    String features = theApp.featuresToString();
                    showAlert(RaceUtils.formatString(getString(R.string.subscription_valid), features, df.format(response.getExpirationDate())), true);
                }
            }
            if (listener != null) {
                listener.onSignInCompleted(this, email.getText().toString(), password.getText().toString());
            }
        }
    }

    // Password reset response
    private void passwordRequestCompleted(WebMethod.PasswordResponse response, int opCode)
    {
        // A null response ends here with nothing stored and no alert.
        if (response == null) {
            return;
        }

        // Clear the stored password once the reset has succeeded
        if (opCode == 2) {
            // Only status 0 counts as success; any other status shows nothing and keeps the stored
            // password.
            if (response.Status == 0) {
                theApp.setAccountPassword(null);
                theApp.commitAccount();
                showAlert(String.format(getString(R.string.password_reset_completed), email.getText().toString()), true);
            }
        }
    }

    // WebMethod callback
    @Override
    public void webMethodCompleted(WebMethod sender, Object result) {
        // The request code chooses the cast: 3 is handled as account info and 7 as a password
        // response, while any other code is only released.
        if (sender.getRequestCode() == 3) {
            accountInfoCompleted((WebMethod.AccountInfo)result, sender.getOpCode());
        } else if (sender.getRequestCode() == 7) {
            passwordRequestCompleted((WebMethod.PasswordResponse)result, sender.getOpCode());
        }
        // Release comes after handling so the method stays retained while its result is used; the
        // dialog then closes whichever request finished.
        theApp.releaseObject(sender);
        dismiss();
    }

    // WebMethod callback
    @Override
    public void webMethodFailed(WebMethod sender, String message, int errorCode) {
        // Error code 409 is reported as a disabled account and any other code shows the message
        // passed in; the dialog stays open so the user can try again.
        if (errorCode == 409) {
            showAlert(getString(R.string.signin_error), getString(R.string.account_disabled), true);
        } else {
            showAlert(getString(R.string.signin_error), message, true);
        }
        theApp.releaseObject(sender);
    }

    // Allow device removal or change of plan
    public void showDeviceCountExceededDialog(int limit) {
        // Shows the subscription options under a title holding the device limit; a limit of 3, for
        // example, is formatted into the devicelimit_message placeholder.
        Resources res = getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String message = res.getString(R.string.devicelimit_message);

        { // Adding Custom Title
            TextView tv = new TextView(getActivity());
            tv.setPadding(10, 10, 5, 10);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
            tv.setText(String.format(message, limit));
            builder.setCustomTitle(tv);
        }

        final BaseActivity ba = (BaseActivity)getActivity();
        // Items 0 and 1 open the subscription page or the device page, signed in with the stored
        // account; any other item clears the stored name and password.
        builder.setItems(R.array.subscription_options, (dialog, which) -> {
            switch (which) {
                case 0:
                case 1:
                    UrlNavigator nav = new UrlNavigator(baseActivity);
                    String url;
                    String name;
                    if (which == 0) {
                        url = FenraroApplication.subscriptionUrl();
                        name = baseActivity.getString(R.string.update_subscription);
                    } else {
                        url = FenraroApplication.devicesUrl();
                        name = baseActivity.getString(R.string.manage_devices);
                    }
                    nav.navigate(url, theApp.getAccountName(), theApp.getAccountPassword(), name, baseActivity.getString(R.string.my_account));
                    break;

                default:
                    // Reset the account by trashing the username and password
                    theApp.setAccountName(null);
                    theApp.setAccountPassword(null);
                    theApp.commitAccount();
                    break;
            }

            // Dismiss the alert and signal completion
            dialog.dismiss();
            // The listener is told after any choice, with the credentials the application holds at
            // that point.
            if (listener != null) {
                listener.onSignInCompleted(this, theApp.getAccountName(), theApp.getAccountPassword());
            }
        });
        AlertDialog ad = builder.create();
        // A touch outside the dialog does not dismiss it, so the user is led to pick an option.
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }
}
