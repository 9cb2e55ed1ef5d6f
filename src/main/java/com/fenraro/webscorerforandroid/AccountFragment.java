/*
 * Account dialog that fills its views from FenraroApplication and offers buttons for the
 * subscription and device web pages, email change, password change, sign-out and account deletion.
 * The host activity must implement AccountFragmentListener, which onAttach enforces. A confirmed
 * sign-out and a completed deletion both downgrade the app, sign out and notify the listener. A
 * password change runs through a WebMethod that the app retains until the completion or failure
 * callback releases it. The requested password is held in newPassword until the server reports
 * status 0.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;

public class AccountFragment extends BaseDialog 
		implements ChangePasswordDialog.ChangePasswordDialogListener,
		ChangeAccountDialog.ChangeAccountDialogListener,
		DeleteAccountDialog.DeleteAccountDialogListener,
		WebMethod.WebMethodCallback
{
	public interface AccountFragmentListener {
	    void onSignOut(AccountFragment dialog);
	}
	
	/**
	 * A server status meaning the new password was rejected for its length; it is mapped to a
	 * localized message.
	 */
	private static final int PASSWORD_LENGTH_ERROR = -5;
	
	/**
	 * The id given to the sign-out confirmation; confirmedClicked does not examine the id it
	 * receives.
	 */
	private static final int CONFIRM_SIGNOUT = 1;

	private Button updateSubscription;
	private Button manageDevices;
	private Button changeEmail;
	private Button changePassword;
	private Button signOut;
	private Button deleteAccount;
	private RelativeLayout subscriptionLayout;
	private EditText firstName;
	private EditText lastName;
	private TextView email;
	private TextView subscription;
	private TextView expiration;
	private TextView subscription_label;
	private TextView expiration_label;
	/**
	 * While true, updateViews shows the invalid-password text in the expiration row. A successful
	 * password change clears it.
	 */
	private boolean invalidPassword;
	/**
	 * Held between the request and the response; it is written to the app only on status 0 and set
	 * to null on failure.
	 */
	private String newPassword;

	private FenraroApplication theApp;

	private AccountFragmentListener listener;

    public boolean isInvalidPassword() {
		return invalidPassword;
	}

	public void setInvalidPassword(boolean invalidPassword) {
		this.invalidPassword = invalidPassword;
	}
	
    /**
     * Returns the trimmed text, so "  Ann " gives "Ann"; onCreateView must have run first.
     */
    public String getFirstName() {
		return firstName.getText().toString().trim();
	}

	public String getLastName() {
		return lastName.getText().toString().trim();
	}
	
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	// The cast fails when the host does not implement the listener, and the rethrow names
        	// the activity in the message.
        	listener = (AccountFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity + " must implement AccountFragmentListener");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;

		// Cached for the click handlers and web callbacks, which read credentials and account
		// state from it.
		theApp = FenraroApplication.getInstance();

		v = inflater.inflate(R.layout.myaccount_account, container, false);
		updateSubscription = (Button) v.findViewById(R.id.updatesubscription);
		// Both web buttons pass the stored account name and password to UrlNavigator, which needs
		// the host activity to be a BaseActivity.
		updateSubscription.setOnClickListener(clicked -> {
            UrlNavigator navigator = new UrlNavigator((BaseActivity) getActivity());
            navigator.navigate(FenraroApplication.subscriptionUrl(), theApp.getAccountName(), theApp.getAccountPassword(), getString(R.string.update_subscription), getString(R.string.my_account));

        });

		manageDevices = (Button) v.findViewById(R.id.managedevices);
		manageDevices.setOnClickListener(clicked -> {
            UrlNavigator navigator = new UrlNavigator((BaseActivity) getActivity());
            navigator.navigate(FenraroApplication.devicesUrl(), theApp.getAccountName(), theApp.getAccountPassword(), getString(R.string.manage_devices), getString(R.string.my_account));

        });

		changeEmail = (Button) v.findViewById(R.id.changeemail);
		// This fragment is passed in as the listener, so a completed change reaches
		// onChangeAccountCompleted and refreshes the views.
		changeEmail.setOnClickListener(clicked -> showDialog(ChangeAccountDialog.newInstance(AccountFragment.this, getString(R.string.change_account_title), theApp.getAccountName()), "changeaccount"));

		changePassword = (Button) v.findViewById(R.id.changepassword);
		changePassword.setOnClickListener(clicked -> showDialog(ChangePasswordDialog.newInstance(AccountFragment.this, getString(R.string.change_password_title)), "changepassword"));

		signOut = (Button) v.findViewById(R.id.signout);
		// OK in the confirmation leads to confirmedClicked, which performs the sign-out.
		signOut.setOnClickListener(clicked -> showConfirmDialog("", getString(R.string.sign_out), CONFIRM_SIGNOUT, getString(R.string.OK), getString(R.string.Cancel)));

		deleteAccount = (Button) v.findViewById(R.id.deleteAccount);
		deleteAccount.setOnClickListener(clicked -> showDeleteAccountDialog());
		
		subscriptionLayout = (RelativeLayout) v.findViewById(R.id.subscription_layout);

		firstName = (EditText) v.findViewById(R.id.firstname);
		lastName = (EditText) v.findViewById(R.id.lastname);
		email = (TextView) v.findViewById(R.id.account);
		subscription = (TextView) v.findViewById(R.id.subscription);
		expiration = (TextView) v.findViewById(R.id.expiration);
		subscription_label = (TextView) v.findViewById(R.id.subscription_label);
		expiration_label = (TextView) v.findViewById(R.id.expiration_label);

		return v;
	}

    @Override
    public void onStart() {
        super.onStart();
        // The views are refreshed on each start so they reflect account changes made while the
        // dialog was away.
        updateViews();
    }
    
	public void updateViews() {

		FenraroApplication theApp = FenraroApplication.getInstance();

		// Pro-timer accounts see the subscription rows; promo accounts hide the expiration date.
		if (theApp.isAppinitialized() && theApp.isProTimer()) {
			updateSubscription.setVisibility(View.VISIBLE);
			manageDevices.setVisibility(View.VISIBLE);
			subscription.setVisibility(View.VISIBLE);
			expiration.setVisibility(theApp.isPromo() ? View.GONE : View.VISIBLE);
			subscription_label.setVisibility(View.VISIBLE);
			// The label copies the visibility set on the line above, so these two lines must stay
			// in this order.
			expiration_label.setVisibility(expiration.getVisibility());
		} else {
			updateSubscription.setVisibility(View.GONE);
			manageDevices.setVisibility(View.GONE);
			subscription.setVisibility(View.GONE);
			expiration.setVisibility(View.GONE);
			subscription_label.setVisibility(View.GONE);
			expiration_label.setVisibility(View.GONE);
		}

		if (theApp.hasValidAccount()) {
			firstName.setText(theApp.getFirstName());
			lastName.setText(theApp.getLastName());
			email.setText(theApp.getAccountName());
			// For promo accounts the pro text is replaced by the no-subscription string.
			String accountInfo = String.format(getString(R.string.pro_subscription), theApp.featuresToString());
			accountInfo = theApp.isPromo() ? getString(R.string.no_subscription) : accountInfo;
			subscription.setText(accountInfo);
			if (!invalidPassword) {
				if (theApp.isPromo()) {
					expiration.setText(String.format(getString(R.string.no_expiration), theApp.getPromoRacerLimit()));
				} else {
					java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
					String expires = dateFormat.format(theApp.getExpirationDate());
					expiration.setText(expires);
				}
			} else {
				// The row is forced visible even when the block above hid it, so the warning shows
				// for every valid account.
				expiration.setVisibility(View.VISIBLE);
				expiration.setText(getString(R.string.invalid_password));
			}

		} else {
			// Without a valid account every text field is blanked, so no earlier account's data
			// remains.
			firstName.setText("");
			lastName.setText("");
			email.setText("");
			subscription.setText("");
			expiration.setText("");
		}
	}
	
	@Override
	protected void confirmedClicked(long id) {
		// The id is ignored; the app is downgraded before signing out, and the listener is told
		// last.
		theApp.downgrade(false);
		theApp.signOut();
		listener.onSignOut(this);
	}

	@Override
	public void onChangePasswordPositiveClick(ChangePasswordDialog dialog, String old, String newPassword) {
		// Kept so the new password can be stored once the server accepts it.
		this.newPassword = newPassword;
		changePassword(old, newPassword);
	}

	@Override
	public void onChangePasswordNegativeClick(ChangePasswordDialog dialog) {
		
	}
	
	@Override
	public void onChangeAccountCompleted(ChangeAccountDialog dialog, String userName, String password) {
		updateViews();
	}

	@Override
	public void onChangeAccountFailed(ChangeAccountDialog dialog, String userName, String password) {
		
	}

	@Override
	public void onDeleteAccountCompleted(DeleteAccountDialog dialog) {
		theApp.downgrade(false);
		theApp.signOut();
		listener.onSignOut(this);
	}

	@Override
	public void onDeleteAccountFailed(DeleteAccountDialog dialog) {
		
	}
	
	@Override
	public void webMethodCompleted(WebMethod webMethod, Object data) {
		// Released first, so the app drops its reference on every completion, whatever the request
		// code.
		theApp.releaseObject(webMethod);
		switch (webMethod.getRequestCode()) {
		// Account request
		case 7:
			passwordRequestCompleted((WebMethod.PasswordResponse) data, webMethod.getOpCode());
			break;
		}
	}

	@Override
	public void webMethodFailed(WebMethod webMethod, String error, int statusCode) {
		theApp.releaseObject(webMethod);
		switch (webMethod.getRequestCode()) {
		// Account request
		case 7:
			// Change password
			if (webMethod.getOpCode() == 1) {
				newPassword = null;
				passwordChangeError(error);			
	    		}
		    break;
		}
	}
    
	public void showDeleteAccountDialog() {
		showDialog(DeleteAccountDialog.newInstance(this, getString(R.string.delete_account_title)), "deleteaccount");
	}

	private void changePassword(String oldPassword, String newPassword) {
		WebMethod webMethod = new WebMethod(this, true);
		// The app holds the WebMethod until a completion or failure callback releases it.
		theApp.retainObject(webMethod);
		webMethod.changePassword(theApp.getAccountName(), oldPassword, newPassword);
	}

	private void passwordRequestCompleted(WebMethod.PasswordResponse response, int opCode) {

		// A null response leaves newPassword and the stored password unchanged.
		if (response == null) {
			return;
		}

		theApp = FenraroApplication.getInstance();

		// 1 = change password, 2 = reset password
		if (opCode == 1) {
			if (response.Status == 0) {
				invalidPassword = false;
				// The accepted password is stored and committed; the cleared flag takes effect the
				// next time updateViews runs.
				theApp.setAccountPassword(newPassword);
				theApp.commitAccount();
				showAlert(getString(R.string.password_changed), true);
			} else {
				newPassword = null;
				// Status -5 shows the length message, and any other nonzero value, for example -3,
				// is inserted as "-3" into the failure text.
				if (response.Status == PASSWORD_LENGTH_ERROR) {
					passwordChangeError(getString(R.string.password_length_error));
				} else {
					passwordChangeError(Integer.toString(response.Status));
				}
			}
    	} else if (opCode == 2) {
			if (response.Status == 0) {
				// A reset clears the stored password, and the alert names the account it was sent
				// for.
				theApp.setAccountPassword(null);
				theApp.commitAccount();
		        String alertText = String.format(getString(R.string.password_reset_completed), theApp.getAccountName());
				showAlert(alertText, true);
			}
		}
	}

	private void passwordChangeError(String error) {
		// Fills the failure template with the server error or status text and shows it as an
		// alert.
		String alertText = String.format(getString(R.string.password_change_failed), error);
		showAlert(alertText, true);
	}
	
}
