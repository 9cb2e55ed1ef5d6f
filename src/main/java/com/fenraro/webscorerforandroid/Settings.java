/*
 * Runs the account and settings screen. onCreate reads the intent extras, wires the fields and
 * buttons, shows or hides the sign-in and subscription sections, and attaches fragments. Account
 * actions send WebMethod requests that theApp retains until webMethodCompleted or webMethodFailed
 * releases them and dispatches on request code (3 account info, 7 password) and then op code. The
 * flags checkSubscription and validateAccount link saveChanges to those replies: a save that needs
 * the server stores the credentials but stays open, and accountInfoCompleted clears the flags and
 * runs saveChanges again to finish. Confirm dialogs come back through confirmedClicked by tag.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;

public class Settings extends BaseActivity implements WebMethod.WebMethodCallback,
	ChangePasswordDialog.ChangePasswordDialogListener {

	/**
	 * Starts true when the app is not pro. While set, saveChanges goes through autoAddDevice and a
	 * failed account request finishes the activity.
	 */
	private boolean checkSubscription;
	/**
	 * Set when a finger lifts on the email or password field. It means the next save must query
	 * the server before closing.
	 */
	private boolean validateAccount;
	/**
	 * Taken from the intent. With stored credentials, true makes the password button offer a reset
	 * instead of a change. Any completed request clears it.
	 */
	private boolean invalidPassword;
	/**
	 * Error text from the intent. When not null it suppresses the startup account check and is
	 * shown in place of the expiration in onStart.
	 */
	private String accountStatus;
	private boolean myAccount;
	private SettingsFragment settingsFragment;
	private SubscriptionFragment subscriptionFragment;
	private NamesFragment namesFragment;
	private Button signOut;
	private LinearLayout subscription;
	private Button passwordControl;
	private EditText emailAddress;
	private EditText password;
	private TextView expiration;
	private TextView expirationTitle;
	/**
	 * Only set in my-account mode. The subscription section and fragment also require a pro app.
	 */
	private boolean showSubscription = false;

	/**
	 * Tags passed to showConfirmDialog and matched in confirmedClicked.
	 */
	private static final int CONFIRM_ADD_DEVICE = 0;
	private static final int CONFIRM_SIGNOUT = 1;
	private static final int CONFIRM_RESET_PASSWORD = 2;

	/**
	 * Status the server returns for a new password that is too short. It is mapped to a localized
	 * message.
	 */
	private static final int PASSWORD_LENGTH_ERROR = -5;
	/**
	 * Holds the new password from the dialog click until the server replies, so a success can
	 * store it. A failure nulls it.
	 */
	private String iNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);
		Intent intent = getIntent();
		// Chooses between the account screen and the general settings screen for the whole
		// activity.
		myAccount = intent.getBooleanExtra("MyAccount", false);
		accountStatus = intent.getStringExtra("AccountStatus");
		invalidPassword = intent.getBooleanExtra("InvalidPassword", false);
		checkSubscription = !theApp.isPro();
		Resources res = getResources();
		// Nav bar
		navBar.createLeftCancelButton();
		navBar.createRightDoneButton();
		if (myAccount) {
			showSubscription = true;
			navBar.setTitle(res.getString(R.string.my_account));
			findViewById(R.id.hline2).setVisibility(View.GONE);
		} else {
			// Hide sign in section
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.signin);
			rl.setVisibility(View.GONE);
			navBar.setTitle(res.getString(R.string.settings));
		}
		addToolbarHelp();
		// Done saves. Cancel returns RESULT_CANCELED without storing anything.
		setRightButtonOnClickListener(v -> {
            saveChanges();
            return false;
        });
		setLeftButtonOnClickListener(v -> {
            setResult(RESULT_CANCELED, null);
            stopNonResumableActivity(myAccount);
            return false;
        });
		signOut = (Button) findViewById(R.id.signout);
		passwordControl = (Button) findViewById(R.id.passwordcontrol);
		// Without a stored name or password there is nothing to sign out of, so the button offers
		// a reset.
		if (TextUtils.isEmpty(theApp.getAccountName())
				|| TextUtils.isEmpty(theApp.getAccountPassword())) {
			signOut.setVisibility(View.INVISIBLE);
			passwordControl.setText(R.string.reset_password);
		} else {
			signOut.setVisibility(View.VISIBLE);
			if (invalidPassword) {
				passwordControl.setText(R.string.reset_password);
			}
		}
		signOut.setOnClickListener(v -> showConfirmDialog(getString(R.string.sign_out),
                CONFIRM_SIGNOUT, true));
		emailAddress = (EditText) findViewById(R.id.emailaddress);
		password = (EditText) findViewById(R.id.password);
		expiration = (TextView) findViewById(R.id.expiration);
		expirationTitle = (TextView) findViewById(R.id.expirationtitle);
		emailAddress.setText(theApp.getAccountName());
		// Touching either credential field means they may change, so the next save must validate
		// the account.
		emailAddress.setOnTouchListener((v, event) -> {
            if (MotionEvent.ACTION_UP == event.getAction()) {
                validateAccount = true;
            }
            return false;
        });
		emailAddress.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                password.setCursorVisible(true);
            }
            return false;
        });
		password.setText(theApp.getAccountPassword());
		password.setOnTouchListener((v, event) -> {
            if (MotionEvent.ACTION_UP == event.getAction()) {
                validateAccount = true;
                ((TextView) v).setCursorVisible(true);
            }
            return false;
        });
		// Action id 0 is EditorInfo.IME_NULL. Either action hides the keyboard, queries the
		// account at once and clears validateAccount, so a later save does not query again.
		password.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_DONE)
                    || (actionId == 0)) {
                // Hide keyboard
                v.clearFocus();
                InputMethodManager im = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) {
                    im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                getAccountInfo();
                validateAccount = false;
            }
            return false;
        });
		// The button's current label picks the mode. Change opens the dialog. Reset first needs a
		// well-formed email, then asks for confirmation under CONFIRM_RESET_PASSWORD.
		passwordControl.setOnClickListener(v -> {
            if (passwordControl.getText().toString()
                    .compareTo(getString(R.string.change_password)) == 0) {
                ChangePasswordDialog fragment = ChangePasswordDialog
                        .newInstance(Settings.this,
                                getString(R.string.change_password_title));
                showDialog(fragment, "changepassword");
            } else {
                String accountName = emailAddress.getText().toString().trim();
                if ((accountName.length() > 0) && RaceUtils.validateEmail(accountName)) {
                    // Hide keyboard
                    InputMethodManager im = (InputMethodManager) emailAddress
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    if (im != null) {
                        im.hideSoftInputFromWindow(
                                emailAddress.getWindowToken(), 0);
                    }
                    showConfirmDialog(
                            String.format(
                                    getString(R.string.confirm_password_reset),
                                    getString(R.string.OK), accountName),
                            CONFIRM_RESET_PASSWORD, getString(R.string.OK),
                            getString(R.string.Cancel));

                } else {
                    showAlert(getString(R.string.fill_in_emailaddress), true);
                }
            }
        });
		subscription = (LinearLayout) findViewById(R.id.subscription);
		// The subscription section needs both a pro app and my-account mode.
		if ((!theApp.isPro()) || (!showSubscription)) {
			subscription.setVisibility(View.GONE);
			findViewById(R.id.hline2).setVisibility(View.GONE);
		}

		// On recreation the FragmentManager has already restored the fragments, so only the
		// references are re-bound.
		if (savedInstanceState == null) {
			showFragments();
		} else {
			// Tie fragments to member variables
			getFragments();
		}

		// Check subscription on a pro version
		if (theApp.isPro() && accountStatus == null
				&& theApp.getAccountName() != null
				&& theApp.getAccountPassword() != null) {
			// For a pro app with stored credentials and no passed-in error, an empty query with op
			// code 0 refreshes the subscription. The reply goes to the refresh branch of
			// accountInfoCompleted.
			WebMethod wsreq = new WebMethod(this);
			// The request is kept referenced until a callback releases it.
			theApp.retainObject(wsreq);
			wsreq.getAccountInfo("", 0);
		}

	}
	@Override
	public void onStart() {

		super.onStart();

		Resources res = getResources();
		// Display version
		String buildVersion;
		// Builds the status line. For example, settings mode, build version 2.1, version code 45
		// and domain 2 give "<edit_settings>, v2.1.45 (dbg)".
		if (!myAccount) {
			buildVersion = res.getString(R.string.edit_settings);
		} else {
			buildVersion = res.getString(R.string.update_account);
		}
		int domain = FenraroApplication.getDomain();
		String addText;
		if (domain == 1) {
			addText = " (dev)";
		} else if (domain == 2) {
			addText = " (dbg)";
		} else {
			addText = "";
		}
		// A passed-in error replaces the expiration display.
		if (accountStatus != null) {
			expirationTitle.setText(getString(R.string.subscription_error));
			expiration.setText(accountStatus);
		}
		Integer versionCode = theApp.getAppVersionCode();
		setStatusText(String.format("%s, v%s.%d%s", buildVersion, FenraroApplication.buildVersion, versionCode, addText));
	}
	/**
	 * A non-pro account screen has no fragments. Otherwise one transaction adds the subscription
	 * fragment in pro account mode, adds names (pro only) and settings in settings mode, and
	 * removes leftover names and settings fragments in account mode. accountInfoCompleted calls it
	 * again after an upgrade.
	 */
	private void showFragments() {

		if (myAccount && !theApp.isPro()) {
			return;
		}
		// Add subscription fragment
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (theApp.isPro() && showSubscription) {
			subscriptionFragment = new SubscriptionFragment();
			ft.replace(R.id.buysubscription, subscriptionFragment);
		}

		if (!myAccount) {
			// Add names management fragment
			if (theApp.isPro()) {
				// Show list of names
				namesFragment = new NamesFragment();
				ft.replace(R.id.names, namesFragment);
			}

			// Add settings fragment
			settingsFragment = new SettingsFragment();
			ft.replace(R.id.settings, settingsFragment);
		} else {
			// Remove names fragment
			Fragment frag = fm.findFragmentById(R.id.names);
			if (frag != null) {
				ft.remove(frag);
			}

			// Remove settings fragment
			frag = fm.findFragmentById(R.id.settings);
			if (frag != null) {
				ft.remove(frag);
			}
		}
		ft.commit();
	}
	/**
	 * Same early exit as showFragments. Any slot without a fragment leaves its field null.
	 */
	private void getFragments() {

		if (myAccount && !theApp.isPro()) {
			return;
		}
		// Tie fragments to member variables
		FragmentManager fm = getFragmentManager();
		settingsFragment = (SettingsFragment) fm.findFragmentById(R.id.settings);
		subscriptionFragment = (SubscriptionFragment) fm.findFragmentById(R.id.buysubscription);
		namesFragment = (NamesFragment) fm.findFragmentById(R.id.names);
	}
	/**
	 * Removes both pro-only fragments in one transaction and nulls the references, so
	 * accountInfoCompleted later skips refreshing them. The settings fragment stays but drops its
	 * pro options.
	 */
	private void removeProFragments() {

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Remove subscription fragment
		if (subscriptionFragment != null) {
			ft.remove(subscriptionFragment);
		}

		// Remove names fragment
		if (namesFragment != null) {
			ft.remove(namesFragment);
		}
		ft.commit();
		subscriptionFragment = null;
		namesFragment = null;

		// Remove pro specific options in settings fragment
		if (settingsFragment != null) {
			settingsFragment.removeProOptions();
		}
	}
	/**
	 * Clears and commits the stored credentials, empties the fields, downgrades with the expired
	 * flag, and strips the pro UI.
	 */
	private void signOutAndDowngrade() {

		theApp.setAccountName(null);
		theApp.setAccountPassword(null);
		theApp.commitAccount();
		emailAddress.setText("");
		password.setText("");
		signOut.setVisibility(View.INVISIBLE);
		// Downgrade app to include expired flag
		theApp.downgrade(true);
		subscription.setVisibility(View.GONE);
		removeProFragments();
	}
	/**
	 * With an empty name, both flags clear, an empty name and password are stored, and the screen
	 * closes. An invalid email alerts and returns before anything is stored. An empty password, or
	 * no check or validation pending, stores and closes. A pending subscription check sends
	 * autoAddDevice. A pending validation calls getAccountInfo, which keeps validateAccount set.
	 */
	private void saveChanges() {

		String accountName = emailAddress.getText().toString().trim();
		if (accountName.length() > 0) {
			if (!RaceUtils.validateEmail(accountName)) {
				showAlert(String.format(Locale.getDefault(),
						getResources().getString(R.string.error_invalid_email),
						accountName), true);
				return;
			}
			String accountPassword = password.getText().toString();
			if ((!checkSubscription && !validateAccount)
					|| TextUtils.isEmpty(accountPassword)) {
				validateAccount = false;
				checkSubscription = false;
			} else if (checkSubscription) {
				validateAccount = false;
				autoAddDevice(accountName, accountPassword);
			} else {
				getAccountInfo();
			}
		} else {
			validateAccount = false;
			checkSubscription = false;
		}
		// Store account
		theApp.setAccountName(accountName);
		if (accountName.length() > 0) {
			theApp.setAccountPassword(password.getText().toString());
		} else {
			theApp.setAccountPassword("");
		}
		theApp.commitAccount();
		// Closes only when no server request is pending. Otherwise accountInfoCompleted re-enters
		// this method.
		if (!checkSubscription && !validateAccount) {
			setResult(RESULT_OK, null);
			stopNonResumableActivity(myAccount);
		}
	}
	/**
	 * Does nothing and returns true unless both fields are filled. A non-pro or promo app uses a
	 * secure session and op code 2, the upgrade branch of accountInfoCompleted. A full pro app
	 * uses op code 0, the refresh branch. It returns false only for an invalid email.
	 */
	private boolean getAccountInfo() {

		boolean validEmail = true;
		String accountName = emailAddress.getText().toString();
		String accountPassword = password.getText().toString();
		if (!TextUtils.isEmpty(accountName)
				&& !TextUtils.isEmpty(accountPassword)) {
			accountStatus = null;
			accountName = accountName.trim();
			if (!RaceUtils.validateEmail(accountName)) {
				showAlert(String.format(Locale.getDefault(),
						getResources().getString(R.string.error_invalid_email),
						accountName), true);
				validEmail = false;
			} else {
				String deviceId = "";
				String query = RaceUtils
						.addAccountDeviceToQueryArgs(accountName, accountPassword,
								deviceId);
				WebMethod wsreq = new WebMethod(this);
				theApp.retainObject(wsreq);
				if (!theApp.isPro() || theApp.isPromo()) {
					checkSubscription = false;
					wsreq.setSecureSession();
					wsreq.getAccountInfo(query, 2);
				} else {
					wsreq.getAccountInfo(query, 0);
				}
			}
		}
		return validEmail;
	}
	/**
	 * Op code 2 sends the reply through the upgrade branch of accountInfoCompleted.
	 */
	private void autoAddDevice(String accountName, String accountPassword) {
		// Authorise the current device as account holder
		String deviceId = "";
		String query = RaceUtils.addAccountDeviceToQueryArgs(accountName, accountPassword,
                deviceId);
		WebMethod wsreq = new WebMethod(this, true);
		theApp.retainObject(wsreq);
		wsreq.getAccountInfo(query, 2);
	}
	/**
	 * Uses the email field's text as it stands, not trimmed.
	 */
	private void changePassword(String currentPassword, String newPassword) {

		WebMethod wsreq = new WebMethod(this, true);
		theApp.retainObject(wsreq);
		wsreq.changePassword(emailAddress.getText().toString(), currentPassword,
				newPassword);
	}
	private void resetPassword(String resetEmail) {

		WebMethod wsreq = new WebMethod(this, true);
		theApp.retainObject(wsreq);
		wsreq.resetPassword(resetEmail);
	}
	/**
	 * The title template depends on split-timer and promo state and is filled with the feature
	 * list. A null date shows no_subscription.
	 */
	private void updateSubscriptionData(Date expirationDate) {

		java.text.DateFormat df = android.text.format.DateFormat
				.getMediumDateFormat(this);
		String featureList = theApp.featuresToString();
		if (!theApp.isSplitTimer()) {
			String featuresMessage;
			if (theApp.isPromo()) {
				featuresMessage = getString(R.string.promo_subscription);
			} else {
				featuresMessage = getString(R.string.subscription);
			}
			expirationTitle.setText(RaceUtils.formatString(featuresMessage,
					featureList));
		} else {
			expirationTitle.setText(RaceUtils.formatString(getString(
					R.string.split_subscription), featureList));
		}
		if (expirationDate != null) {
			expiration.setText(df.format(expirationDate));
		} else {
			expiration.setText(getString(R.string.no_subscription));
		}
	}
	/**
	 * Releases the retained request first, then passes the op code on, so each handler can tell
	 * the request kinds apart.
	 */
	public void webMethodCompleted(WebMethod wsreq, Object result) {
		theApp.releaseObject(wsreq);
		invalidPassword = false;
		if (wsreq.getRequestCode() == 3) {
			accountInfoCompleted((WebMethod.AccountInfo) result, wsreq.getOpCode());
		} else if (wsreq.getRequestCode() == 7) {
			passwordRequestCompleted((WebMethod.PasswordResponse) result, wsreq.getOpCode());
		}
	}
	/**
	 * Account errors show in the expiration view when the subscription section is visible,
	 * otherwise in the status line. The op code branches do not check the request code.
	 */
	public void webMethodFailed(WebMethod wsreq, String error,
                                int errorCode) {
		theApp.releaseObject(wsreq);
		if (wsreq.getRequestCode() == 3) {
			expirationTitle.setText(getString(R.string.subscription_error));
			if (subscription.getVisibility() == View.VISIBLE) {
				expiration.setText(error);
			} else {
				setStatusText(error);
			}
			// During a subscription check a failure closes the activity. 403 shows the server's
			// message, 409 shows account_disabled, and both switch the button to reset. Other
			// errors only clear validateAccount.
			if (checkSubscription) {
				// Exit application
				finish();
			} else if ((errorCode == 403)
					|| (errorCode == 409)) {
				String dialogMessage;
				if (errorCode == 403) {
					dialogMessage = error;
				} else {
					dialogMessage = getString(R.string.account_disabled);
				}
				showAlert(getString(R.string.signin_error), dialogMessage,
						true);

				passwordControl.setText(R.string.reset_password);
			} else {
				validateAccount = false;
			}
		} else if (wsreq.getOpCode() == 1) {
			iNewPassword = null;
			passwordChangeError(error);
		} else if (wsreq.getOpCode() == 2) {
			passwordResetError(error);
		}
	}
	/**
	 * The add-device dialog closes the activity only if checkSubscription is still set when
	 * confirmed. Signing out sets checkSubscription, so the next save re-verifies through
	 * autoAddDevice.
	 */
	protected void confirmedClicked(long tag) {
		if (tag == CONFIRM_ADD_DEVICE) {
			if (checkSubscription) {
				// Exit application
				finish();
			}
		} else if (tag == CONFIRM_SIGNOUT) {
			signOutAndDowngrade();
			checkSubscription = true;
			invalidPassword = false;
			passwordControl.setText(R.string.reset_password);
		} else if (tag == CONFIRM_RESET_PASSWORD) {
			invalidPassword = false;
			String email = emailAddress.getText().toString().trim();
			resetPassword(email);
		}
	}
	/**
	 * Op code 2 is the upgrade path. It is ignored when the reply is null or the app is already
	 * pro. An unexpired reply with getMaxDevices false upgrades the app, stores the field
	 * credentials and user id, and confirms with either device count, limit and expiry, or
	 * features and expiry. Other op codes refresh a pro app: null shows no_subscription and
	 * returns early, and expiry downgrades.
	 */
	private void accountInfoCompleted(WebMethod.AccountInfo accountInfo, int opCode) {
		invalidPassword = false;
		if (opCode == 2) {
			if (accountInfo == null || theApp.isPro()) {
				return;
			}
			theApp.updateTagWriteFeature(accountInfo.getChipWriting(),
					accountInfo.getChipWritingExpiration().getTime());
			if (!accountInfo.isExpired()) {
				if (!accountInfo.getMaxDevices()) {
					// Upgrade to pro version
					theApp.upgradeToPro(accountInfo.getExpirationDate()
									.getTime(),
							(accountInfo.getPromoUpgrade() != 0), accountInfo.getPromoRacers());
					theApp.updateFeatureSet(accountInfo.getProFeatures());
					theApp.setProTimer();
					theApp.setAccountName(emailAddress.getText().toString());
					theApp.setAccountPassword(password.getText().toString());
					theApp.setAccountId(accountInfo.getUserId());
					theApp.commitAccount();
					signOut.setVisibility(View.VISIBLE);

					java.text.DateFormat df = android.text.format.DateFormat
							.getMediumDateFormat(this);
					String Message;
					if (accountInfo.getNewDevice() == 1) {
						if (theApp.isPromo()) {
							Message = getString(R.string.promo_newdevice);
						} else {
							Message = getString(R.string.newdevice);
						}
						Message = RaceUtils.formatString(Message,
								accountInfo.getDeviceCount(),
								accountInfo.getDeviceLimit(),
								df.format(accountInfo.getExpirationDate()));
					} else {
						String list = theApp.featuresToString();
						Message = RaceUtils.formatString(getString(R.string.subscription_valid),
								list,
								df.format(accountInfo.getExpirationDate()));
					}
					showConfirmDialog(Message, CONFIRM_ADD_DEVICE, false);
					// Outside a subscription check the pro UI appears at once, because the screen
					// stays open.
					if (!checkSubscription) {
						updateSubscriptionData(accountInfo.getExpirationDate());
						subscription.setVisibility(View.VISIBLE);
						// Add fragments
						showFragments();
					}
				}
			}
		} else {
			if (accountInfo == null) {
				expiration.setText(getString(R.string.no_subscription));
				return;
			}
			if (accountInfo.isExpired()) {
				theApp.downgrade(true);
				}
            else {
				theApp.updateFeatureSet(accountInfo.getProFeatures());
				theApp.updateTagWriteFeature(accountInfo.getChipWriting(), 
					accountInfo.getChipWritingExpiration().getTime());
				theApp.setPromo(accountInfo.getPromoUpgrade() != 0);
				theApp.setProTimer();
			}
			theApp.setPromoRacerLimit(accountInfo.getPromoRacers());
			// An expired account shows no_subscription rather than its old date.
			updateSubscriptionData(accountInfo.isExpired() ? null
					: accountInfo.getExpirationDate());
			if (myAccount) {
				// Ensure sign out button available
				if (TextUtils.isEmpty(theApp.getAccountName())
						|| TextUtils.isEmpty(theApp.getAccountPassword())) {
					signOut.setVisibility(View.INVISIBLE);
				} else {
					signOut.setVisibility(View.VISIBLE);
				}
			}
			// Refresh pro options
			if (namesFragment != null) {
				namesFragment.refresh();
			}
			if (settingsFragment != null) {
				settingsFragment.addRemoveOptions();
				settingsFragment.updateControls();
			}
		}
		// Finishes a pending save. For example, a non-pro user edits the password and taps Done.
		// saveChanges sends autoAddDevice and stays open. The op code 2 reply upgrades the app,
		// then the flags clear here and saveChanges stores the credentials and closes with
		// RESULT_OK.
		if (validateAccount || checkSubscription) {
			validateAccount = false;
			checkSubscription = false;
			saveChanges();
		}
		// A successful account reply shows the credentials work, so the button now offers a
		// change.
		passwordControl.setText(R.string.change_password);
	}
	/**
	 * Op code 1 is a change. Status 0 stores the new password in the field and the app. -5 maps to
	 * the length message, and any other status is shown as its number. Op code 2 is a reset.
	 * Status 0 clears the stored password and reports the email. A non-zero reset status shows
	 * nothing.
	 */
	private void passwordRequestCompleted(WebMethod.PasswordResponse passwordInfo, int opCode) {

		if (passwordInfo == null) {
			return;
		}
		invalidPassword = false;
		if (opCode == 1) {
			if (passwordInfo.Status == 0) {
				password.setText(iNewPassword);
				theApp.setAccountPassword(iNewPassword);
				theApp.commitAccount();
				showAlert(getString(R.string.password_changed), true);
			} else {
				iNewPassword = null;
				if (passwordInfo.Status == PASSWORD_LENGTH_ERROR) {
					passwordChangeError(getString(R.string.password_length_error));
				} else {
					passwordChangeError(Integer.toString(passwordInfo.Status));
				}
			}
		} else if (opCode == 2) {
			if (passwordInfo.Status == 0) {
				theApp.setAccountPassword(null);
				theApp.commitAccount();
				showAlert(String.format(
						getString(R.string.password_reset_completed),
						emailAddress.getText().toString()), true);
			}
		}
	}
	/**
	 * Keeps the new password until the reply decides whether to store it.
	 */
	public void onChangePasswordPositiveClick(ChangePasswordDialog dialog,
                                              String oldPassword, String newPassword) {

		iNewPassword = newPassword;
		changePassword(oldPassword, newPassword);
	}
	public void onChangePasswordNegativeClick(ChangePasswordDialog dialog) { }
	/**
	 * Fills the failure template with the server text or mapped status.
	 */
	private void passwordChangeError(String errorMessage) {

		showAlert(String.format(getString(R.string.password_change_failed), errorMessage),
				true);
	}
	private void passwordResetError(String errorMessage) {

		showAlert(String
				.format(getString(R.string.password_reset_failed), errorMessage),
				true);
	}
}
