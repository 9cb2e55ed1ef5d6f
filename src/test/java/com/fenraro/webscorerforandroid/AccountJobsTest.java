/*
 * Drives the My account screen of a launched MainActivity against the web service that AppFlow
 * starts. It covers sign-in, account creation, password reset and change, e-mail change, deletion
 * and sign-out. Each test either makes the account directly at the service or creates it through
 * the screen, then types into the latest dialog and presses its positive button. Refusals made in
 * the app show their alert as soon as the looper idles, while answers from the service arrive
 * later, so those are awaited on the alert message with AppFlow.waitFor. Each outcome is checked
 * in the app's preferences and state, and at the service through userTokenStatus.
 */
package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

/** Sign in, create an account, passwords, e-mail, delete account, sign out (web stand-in). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Joined with System.nanoTime in setUp so that no two tests use the same address at the
     * service, which AppFlow starts only once per run.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();
    /**
     * Long enough for the app's length rule; signInRefusals shows that a three-letter password is
     * refused with password_length_error.
     */
    private static final String PASSWORD = "secret77";

    private MainActivity main;
    private FenraroApplication app;
    private String email;

    @Before
    public void setUp() throws Exception {
        // launchMain returns only after the app is initialised and in promo mode, so every test
        // starts from that state.
        main = AppFlow.launchMain();
        app = FenraroApplication.getInstance();
        // A fresh address for every test: the third test, for example, gets a name starting with
        // timer3 followed by the current nanoTime.
        email = "timer" + COUNT.incrementAndGet() + "." + System.nanoTime() + "@example.org";
    }

    /** My account > Sign in with an account the service knows; the account screen shows it. */
    @Test
    public void signIn() throws Exception {
        // The account exists at the service before the app sees it; the returned UserId is the
        // value the app must end up storing.
        int userId = AppFlow.serviceAccount(email, PASSWORD, "Ada", "Lovelace");
        MyAccount account = signInThroughDialog();

        assertEquals(email, app.getPreferences().getString("AccountName", ""));
        assertEquals(userId, app.getAccountId());
        assertEquals("Ada", app.getFirstName());
        // On success the sign-in dialog closes, whereas a refusal keeps it open (see
        // signInRefusals).
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String shown = AppFlow.texts(account.findViewById(R.id.account_layout));
        assertTrue(shown, shown.contains(email));
        // the licence stand-in sold nothing: no subscription, the promo racer limit
        assertTrue(shown, shown.contains(account.getString(R.string.no_subscription)));
        // no_expiration is a format string, filled here with the promo racer limit as the screen
        // is expected to fill it.
        assertTrue(shown, shown.contains(String.format(account.getString(R.string.no_expiration), app.getPromoRacerLimit())));
        // Delete account appears on the toolbar only while signed in, and deleteAccount checks
        // that it goes away again.
        assertTrue(AppFlow.texts(account.findViewById(R.id.toolbar)).contains(account.getString(R.string.delete_account)));
    }

    /** Rules: a bad address and a short password are refused here, a wrong password by the service. */
    @Test
    public void signInRefusals() throws Exception {
        AppFlow.serviceAccount(email, PASSWORD, "Ada", "Lovelace");
        MyAccount account = openMyAccount();
        // One dialog serves all three attempts, because a refusal leaves it open; each attempt
        // overwrites only the fields it changes.
        Dialog signIn = clickAndGetDialog(account.findViewById(R.id.signin));

        type(signIn, R.id.email, "no-address");
        type(signIn, R.id.password, PASSWORD);
        positive(signIn);
        // The app checks the address itself, so its alert is already shown after positive() idles
        // and no wait is needed.
        assertEquals(String.format(account.getString(R.string.error_invalid_email), "no-address"), AppFlow.alertMessage());

        type(signIn, R.id.email, email);
        type(signIn, R.id.password, "abc");
        positive(signIn);
        assertEquals(account.getString(R.string.password_length_error), AppFlow.alertMessage());

        // The address is still the valid one typed above; only the password changes, so the
        // request reaches the service.
        type(signIn, R.id.password, "wrong-password");
        positive(signIn);
        // The service answers off the main thread, so the looper is pumped until this alert
        // appears.
        AppFlow.waitFor(() -> account.getString(R.string.invalid_password).equals(AppFlow.alertMessage()));
        assertEquals(account.getString(R.string.signin_error), alertTitle());
        // A refusal by the service keeps the dialog open for another try and leaves no valid
        // account.
        assertTrue(signIn.isShowing());
        assertFalse(app.hasValidAccount());
    }

    /** A stored password the service no longer takes signs the account screen out. */
    @Test
    public void storedPasswordRefusedOnAccountScreen() throws Exception {
        signedIn();
        // Changes the password at the service without the app knowing, so the password the app
        // stored at sign-in is now wrong.
        AppFlow.changePasswordAtService(email, PASSWORD, "changed99");

        // A fresh MyAccount is launched directly; the test expects it to check the stored
        // credentials and sign the app out.
        MyAccount account = AppFlow.launch(MyAccount.class, new android.content.Intent(main, MyAccount.class));
        AppFlow.waitFor(() -> !app.hasValidAccount());
        assertEquals(account.getString(R.string.invalid_password), AppFlow.alertMessage());
        assertEquals("", app.getPreferences().getString("AccountName", ""));
        // The sign-in button is present again, so the screen shows its signed-out layout.
        assertNotNull(account.findViewById(R.id.signin));
    }

    /** My account > Create account; the app is signed in to the new account at the service. */
    @Test
    public void createAccount() throws Exception {
        MyAccount account = openMyAccount();
        Dialog create = clickAndGetDialog(account.findViewById(R.id.createaccount));
        type(create, R.id.fname, "Grace");
        type(create, R.id.lname, "Hopper");
        type(create, R.id.email, email);
        type(create, R.id.password, PASSWORD);
        positive(create);
        // Creation is answered by the service, hence the wait instead of a single idle.
        AppFlow.waitFor(() -> app.hasValidAccount());

        assertFalse(create.isShowing());
        assertEquals(email, app.getPreferences().getString("AccountName", ""));
        assertEquals("Hopper", app.getLastName());
        // The UserId comes from the service; any positive number passes.
        assertTrue(app.getAccountId() > 0);
        assertTrue(AppFlow.texts(account.findViewById(R.id.account_layout)).contains(email));
        // A 200 from usertoken proves that the service keeps the new account with this password.
        assertEquals(200, userTokenStatus(email, PASSWORD));
    }

    /** Rules: every field is needed, and an address the service knows is refused. */
    @Test
    public void createAccountRefusals() throws Exception {
        // The address is made known to the service first, so that the second attempt runs into the
        // duplicate rule.
        AppFlow.serviceAccount(email, PASSWORD, "Ada", "Lovelace");
        MyAccount account = openMyAccount();
        Dialog create = clickAndGetDialog(account.findViewById(R.id.createaccount));
        // The last name is left empty for the first attempt only.
        type(create, R.id.fname, "Grace");
        type(create, R.id.email, email);
        type(create, R.id.password, PASSWORD);
        positive(create);
        // The empty field is caught in the app before any request is sent.
        assertEquals(account.getString(R.string.fill_all_fields), AppFlow.alertMessage());

        // With every field filled, the request goes out and the service refuses the address it
        // already knows.
        type(create, R.id.lname, "Hopper");
        positive(create);
        AppFlow.waitFor(() -> account.getString(R.string.error_duplicate_email).equals(AppFlow.alertMessage()));
        assertEquals(account.getString(R.string.create_account_error), alertTitle());
        // A refused creation leaves the dialog open and the app without an account.
        assertTrue(create.isShowing());
        assertFalse(app.hasValidAccount());
    }

    /** Reset password from the sign-in dialog; the service replaces the password. */
    @Test
    public void resetPassword() throws Exception {
        AppFlow.serviceAccount(email, PASSWORD, "Ada", "Lovelace");
        MyAccount account = openMyAccount();
        Dialog signIn = clickAndGetDialog(account.findViewById(R.id.signin));
        // With the e-mail field still empty, reset only asks for an address.
        signIn.findViewById(R.id.resetpassword).performClick();
        AppFlow.idle();
        assertEquals(account.getString(R.string.fill_in_emailaddress), AppFlow.alertMessage());

        type(signIn, R.id.email, email);
        signIn.findViewById(R.id.resetpassword).performClick();
        AppFlow.idle();
        // confirm_password_reset is filled with the OK label and the address; pressing its
        // positive button sends the reset request.
        assertEquals(String.format(account.getString(R.string.confirm_password_reset), account.getString(R.string.OK), email), AppFlow.alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = String.format(account.getString(R.string.password_reset_completed), email);
        AppFlow.waitFor(() -> done.equals(AppFlow.alertMessage()));
        // After the reset, the old password no longer gets a token.
        assertEquals(403, userTokenStatus(email, PASSWORD));
    }

    /** Change password on the account screen; the app and the service take the new one. */
    @Test
    public void changePassword() throws Exception {
        MyAccount account = signedIn();
        Dialog change = clickAndGetDialog(account.findViewById(R.id.changepassword));
        type(change, R.id.oldpassword, PASSWORD);
        type(change, R.id.newpassword, "newpass12");
        positive(change);
        AppFlow.waitFor(() -> account.getString(R.string.password_changed).equals(AppFlow.alertMessage()));

        // The new password is kept both in memory and in the AccountPassword preference.
        assertEquals("newpass12", app.getAccountPassword());
        assertEquals("newpass12", app.getPreferences().getString("AccountPassword", ""));
        assertEquals(200, userTokenStatus(email, "newpass12"));
        // The old password is now refused at the service.
        assertEquals(403, userTokenStatus(email, PASSWORD));
    }

    /** Rules: a short new password is refused here, a wrong old one by the service. */
    @Test
    public void changePasswordRefusals() throws Exception {
        MyAccount account = signedIn();
        Dialog change = clickAndGetDialog(account.findViewById(R.id.changepassword));
        type(change, R.id.oldpassword, PASSWORD);
        type(change, R.id.newpassword, "abc");
        positive(change);
        // The app itself refuses a new password that is too short, so nothing reaches the service.
        assertEquals(account.getString(R.string.password_length_error), AppFlow.alertMessage());

        // The second attempt uses a dialog opened again from the button, with a new password long
        // enough that only the old one can fail.
        change = clickAndGetDialog(account.findViewById(R.id.changepassword));
        type(change, R.id.oldpassword, "not-the-password");
        type(change, R.id.newpassword, "newpass12");
        positive(change);
        String failed = String.format(account.getString(R.string.password_change_failed), "-3");
        AppFlow.waitFor(() -> failed.equals(AppFlow.alertMessage()));
        // The refusal must leave both the app's stored password and the service's password
        // untouched.
        assertEquals(PASSWORD, app.getAccountPassword());
        assertEquals(200, userTokenStatus(email, PASSWORD));
    }

    /** Change e-mail; the account moves to the new address at the service and in the app. */
    @Test
    public void changeEmail() throws Exception {
        MyAccount account = signedIn();
        // Prefixing the unique address keeps the new one unique as well.
        String newEmail = "moved." + email;
        Dialog change = clickAndGetDialog(account.findViewById(R.id.changeemail));
        // The dialog opens with the current address already filled in.
        assertEquals(email, ((EditText) change.findViewById(R.id.email)).getText().toString());
        type(change, R.id.newemail, newEmail);
        type(change, R.id.password, PASSWORD);
        positive(change);
        AppFlow.waitFor(() -> account.getString(R.string.account_email_changed).equals(AppFlow.alertMessage()));

        assertEquals(newEmail, app.getPreferences().getString("AccountName", ""));
        assertTrue(AppFlow.texts(account.findViewById(R.id.account_layout)).contains(newEmail));
        assertEquals(200, userTokenStatus(newEmail, PASSWORD));
        // The old address no longer gets a token, so the account has moved and was not copied.
        assertEquals(403, userTokenStatus(email, PASSWORD));
    }

    /** Rule: an address another account has is refused by the service; nothing changes. */
    @Test
    public void changeEmailToTakenAddress() throws Exception {
        // A second account at the service owns the target address before this one signs in.
        String other = "other." + email;
        AppFlow.serviceAccount(other, "otherpass", "Other", "Timer");
        MyAccount account = signedIn();
        Dialog change = clickAndGetDialog(account.findViewById(R.id.changeemail));
        type(change, R.id.newemail, other);
        type(change, R.id.password, PASSWORD);
        positive(change);
        AppFlow.waitFor(() -> account.getString(R.string.error_duplicate_email).equals(AppFlow.alertMessage()));
        assertEquals(account.getString(R.string.change_account_error), alertTitle());
        // After the refusal, getAccountName still gives the original address.
        assertEquals(email, app.getAccountName());
        assertEquals(200, userTokenStatus(email, PASSWORD));
    }

    /** Delete account; the service forgets it and the app is signed out. */
    @Test
    public void deleteAccount() throws Exception {
        MyAccount account = signedIn();
        Dialog delete = clickAndGetDialog(account.findViewById(R.id.deleteAccount));
        type(delete, R.id.password, PASSWORD);
        positive(delete);
        AppFlow.waitFor(() -> account.getString(R.string.account_deleted).equals(AppFlow.alertMessage()));

        assertFalse(app.hasValidAccount());
        assertEquals("", app.getPreferences().getString("AccountName", ""));
        assertNotNull(account.findViewById(R.id.signin));
        // Once signed out, Delete account is gone from the toolbar.
        assertFalse(AppFlow.texts(account.findViewById(R.id.toolbar)).contains(account.getString(R.string.delete_account)));
        // A 403 for the old credentials shows that the service no longer has the account.
        assertEquals(403, userTokenStatus(email, PASSWORD));
    }

    /** Rule: a wrong password does not delete the account. */
    @Test
    public void deleteAccountWrongPassword() throws Exception {
        MyAccount account = signedIn();
        Dialog delete = clickAndGetDialog(account.findViewById(R.id.deleteAccount));
        type(delete, R.id.password, "not-the-password");
        positive(delete);
        AppFlow.waitFor(() -> account.getString(R.string.invalid_password).equals(AppFlow.alertMessage()));
        assertEquals(account.getString(R.string.delete_account_error), alertTitle());
        // The app stays signed in after the refusal, and the service still accepts the password.
        assertTrue(app.hasValidAccount());
        assertEquals(200, userTokenStatus(email, PASSWORD));
    }

    /** Sign out; the account is forgotten by the app, not by the service. */
    @Test
    public void signOut() throws Exception {
        MyAccount account = signedIn();
        account.findViewById(R.id.signout).performClick();
        AppFlow.idle();
        // The confirmation alert carries the sign_out string; its positive button carries out the
        // sign-out.
        assertEquals(account.getString(R.string.sign_out), AppFlow.alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();

        assertFalse(app.hasValidAccount());
        assertEquals("", app.getPreferences().getString("AccountName", ""));
        assertNotNull(account.findViewById(R.id.signin));
        // The sign-out button is gone along with the signed-in layout.
        assertNull(account.findViewById(R.id.signout));
        // Without an account, the app is back in promo mode.
        assertTrue(app.isPromo());
        // Signing out is local: the service still issues a token for the same credentials.
        assertEquals(200, userTokenStatus(email, PASSWORD));
    }

    // ------------------------------------------------------------------ helpers

    /** A service account, signed in through My account > Sign in; returns the account screen. */
    private MyAccount signedIn() throws Exception {
        AppFlow.serviceAccount(email, PASSWORD, "Ada", "Lovelace");
        // Every caller then runs against the address and PASSWORD of this test.
        return signInThroughDialog();
    }

    private MyAccount signInThroughDialog() {
        MyAccount account = openMyAccount();
        AppFlow.signInDialog(account, email, PASSWORD);
        // Waits for both a valid account and the sign-out button, so the screen has switched to
        // its signed-in layout before the caller reads it.
        AppFlow.waitFor(() -> app.hasValidAccount() && account.findViewById(R.id.signout) != null);
        return account;
    }

    private MyAccount openMyAccount() {
        // Taps the main screen's My account button, then builds the MyAccount activity from the
        // intent that tap started.
        AppFlow.toolbar(main, "My account");
        return AppFlow.next(main, MyAccount.class);
    }

    private static Dialog clickAndGetDialog(View button) {
        // After the click and a looper run, the dialog shown last is taken to be the one this
        // button opened; the test fails if there is none.
        button.performClick();
        AppFlow.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static String alertTitle() {
        // The title of the latest alert; the service refusals are checked against the error title
        // each one should carry.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the app's own checks show their alert before the caller
        // reads it; answers from the service still need waitFor.
        AppFlow.idle();
    }

    /** The HTTP status the service gives these credentials for a user token (200 taken, 403 refused). */
    private static int userTokenStatus(String email, String password) throws Exception {
        // Both values are URL-encoded, so characters such as @ survive in the query string.
        String query = "emailaddress=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(AppFlow.webService() + "usertoken?" + query).openConnection();
        // Only the status code is read; 200 means the credentials got a token and 403 means they
        // were refused.
        return connection.getResponseCode();
    }
}
