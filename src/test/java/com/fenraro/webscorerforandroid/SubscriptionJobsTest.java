/*
 * Robolectric tests that take the app from a launched MainActivity to a signed-in account, then to
 * the devices and subscription web pages, and check the licence state the app holds after its
 * start-up check. setUp gives each test its own new email address. signedIn creates that account
 * at the service and signs in through My account. A test then clicks a button or home row and gets
 * the started WebPagePanel through nextPage. restart relaunches MainActivity and waits for the new
 * start's licence check, so later asserts read that check's result.
 */
package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The devices and subscription pages opened with a user token, and the subscription
 * state against the licence stand-in, which refuses every paid subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {
    /**
     * Static, so the count runs across every test in the class; each setUp gets a new number.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final String PASSWORD = "secret77";
    /**
     * Regex for the token suffix: exactly 32 lowercase hex digits. It is appended to a quoted
     * prefix, and String.matches needs the whole url to match, so nothing may follow the token.
     */
    private static final String TOKEN = "&token=[0-9a-f]{32}";

    private MainActivity main;
    private FenraroApplication app;
    private String email;

    @Before
    public void setUp() {
        main = AppFlow.launchMain();
        app = FenraroApplication.getInstance();
        // Number plus nanoTime keeps addresses from clashing with accounts earlier tests or runs
        // left at the service, e.g. "sub1.<nanos>@example.org".
        email = "sub" + COUNT.incrementAndGet() + "." + System.nanoTime() + "@example.org";
    }

    /** Manage devices on the account screen opens the service's page with a user token. */
    @Test
    public void manageDevicesPage() throws Exception {
        MyAccount account = signedIn();
        View button = account.findViewById(R.id.managedevices);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        WebPagePanel page = nextPage(account);

        String url = page.getIntent().getStringExtra("Url");
        // Pattern.quote makes the '?' and '.' of the base url and address literal, so only the
        // token part may vary.
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(FenraroApplication.devicesUrl() + "?emailaddress=" + email) + TOKEN));
        // Checks that the WebView really loaded the url, not just that the intent carried it.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(page.getString(R.string.manage_devices), page.navBar.getTitle());
        assertEquals(page.getString(R.string.my_account), page.navBar.getLeftButtonText());
    }

    /** With a plus sign in the address, the devices page gets the address with the plus encoded. */
    @Test
    public void manageDevicesPageForAnAddressWithAPlus() throws Exception {
        email = email.replaceFirst("sub", "sub+");
        MyAccount account = signedIn();
        account.findViewById(R.id.managedevices).performClick();
        String url = nextPage(account).getIntent().getStringExtra("Url");
        // Only the plus is expected as %2B; the '@' and '.' of the address stay as typed.
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(FenraroApplication.devicesUrl() + "?emailaddress=" + email.replace("+", "%2B")) + TOKEN));
    }

    /** Rule: when the service refuses the token (password changed elsewhere) the page opens without it. */
    @Test
    public void pageWithoutTokenWhenRefused() throws Exception {
        MyAccount account = signedIn();
        // The change comes after sign-in, so the app still holds the old password when it asks for
        // a token.
        AppFlow.changePasswordAtService(email, PASSWORD, "changed99");
        account.findViewById(R.id.updatesubscription).performClick();
        WebPagePanel page = nextPage(account);
        // An exact match: the url must end at the address, with no token suffix at all.
        assertEquals(FenraroApplication.subscriptionUrl() + "?emailaddress=" + email, page.getIntent().getStringExtra("Url"));
    }

    /**
     * The start-up licence check. The stand-in refuses: the app is in its limited mode, with
     * the promo racer limit. Signed in, the next start checks the account and the home list offers
     * Update subscription, which opens the subscription page (the trial offer is for a non-pro-timer
     * start only, which the limited mode never is).
     */
    @Test
    public void startUpCheckAndUpdateSubscription() throws Exception {
        assertTrue(app.isAppinitialized());
        assertTrue(app.isPromo());
        assertFalse(app.isFullPromo());
        assertTrue(app.isProTimer());
        // A refused check leaves the expiration date in the past even though pro-timer is set.
        assertTrue(app.getExpirationDate() < System.currentTimeMillis());
        assertEquals(5, app.getPromoRacerLimit());
        ListView home = main.findViewById(R.id.options);
        assertEquals(10, home.getAdapter().getCount());
        // No alert at all on the first start, so the limited mode is entered silently.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        signedIn();
        MainActivity again = restart();
        assertTrue(app.isPromo());
        assertTrue(app.hasValidAccount());
        home = again.findViewById(R.id.options);
        // Signing in adds one row to the ten; Update subscription is the last one, at index 10.
        assertEquals(11, home.getAdapter().getCount());
        assertEquals(again.getString(R.string.update_subscription), home.getAdapter().getItem(10));

        AppFlow.clickRow(home, 10);
        WebPagePanel page = nextPage(again);
        String url = page.getIntent().getStringExtra("Url");
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(FenraroApplication.subscriptionUrl() + "?emailaddress=" + email) + TOKEN));
        assertEquals(page.getString(R.string.home), page.navBar.getLeftButtonText());
        // Only alert dialogs are looked at; none of them may carry the trial title.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog)
                assertFalse(again.getString(R.string.activate_trial_title).equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())));
        assertTrue(app.isPromo());
    }

    /** Rule: a stored password the service refuses at start-up asks the user to sign in again. */
    @Test
    public void startUpCheckWithRefusedPassword() throws Exception {
        signedIn();
        AppFlow.changePasswordAtService(email, PASSWORD, "changed99");
        // Launched directly rather than through restart, because the end of the refused check is
        // seen through the dialog, not through LastTimeCheck.
        MainActivity again = AppFlow.launch(MainActivity.class, launcher());
        AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && again.getString(R.string.invalid_password).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.signin_error), String.valueOf(shadowOf(alert).getTitle()));
        // The stored password is cleared as soon as the refusal shows, before the user answers.
        assertEquals("", app.getPreferences().getString("AccountPassword", ""));

        // Confirming the alert must also drop the account name and open My account in its sign-in
        // state.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertFalse(app.hasValidAccount());
        assertEquals("", app.getPreferences().getString("AccountName", ""));
        MyAccount account = AppFlow.next(again, MyAccount.class);
        assertTrue(account.getIntent().getBooleanExtra("InvalidPassword", false));
        assertNotNull(account.findViewById(R.id.signin));
    }

    /**
     * SubscribeToPro (no screen of the app opens it; launched as an activity of the app).
     * The service offers no free upgrade, refuses the promo upgrade tapped while the screen opens,
     * and finds no subscription for the account.
     */
    @Test
    public void subscribeToProRefused() throws Exception {
        signedIn();
        // setup drives the activity through create, start and resume, so its own service requests
        // begin here.
        SubscribeToPro subscribe = Robolectric.buildActivity(SubscribeToPro.class, new Intent(main, SubscribeToPro.class)).setup().get();
        // Tapped right after setup, while the screen's opening requests may still be running.
        subscribe.findViewById(R.id.promo).performClick();
        String promoError = subscribe.getString(R.string.promo_error);
        // Both conditions must hold together: the refusal message is shown and the promo button is
        // hidden.
        AppFlow.waitFor(() -> promoError.equals(AppFlow.alertMessage())
                && subscribe.findViewById(R.id.promo).getVisibility() == View.GONE);
        assertEquals(View.GONE, subscribe.findViewById(R.id.splitpromo).getVisibility());

        subscribe.findViewById(R.id.existing).performClick();
        // The message names the signed-in address, filled into the string resource's format.
        String none = String.format(subscribe.getString(R.string.nosubscription_error), email);
        AppFlow.waitFor(() -> none.equals(AppFlow.alertMessage()));
        // Neither refusal may change the licence state: still limited mode with the five-racer
        // limit.
        assertTrue(app.isPromo());
        assertFalse(app.isFullPromo());
        assertEquals(5, app.getPromoRacerLimit());
    }

    // ------------------------------------------------------------------ helpers

    private static Intent launcher() {
        // The same launcher intent a home-screen start sends, so MainActivity runs its normal
        // start-up path.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The next start of the app, after its licence check has been answered. */
    private MainActivity restart() {
        // Taken before launching, so a LastTimeCheck from an earlier start is always older and
        // cannot end the wait.
        long before = System.currentTimeMillis();
        MainActivity again = AppFlow.launch(MainActivity.class, launcher());
        AppFlow.waitFor(() -> app.getPreferences().getLong("LastTimeCheck", 0) >= before);
        return again;
    }

    private static WebPagePanel nextPage(Activity from) {
        // The click does not start the page at once, so this polls until a started activity is
        // queued.
        AppFlow.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return AppFlow.next(from, WebPagePanel.class);
    }

    /** A service account, signed in through My account > Sign in; returns the account screen. */
    private MyAccount signedIn() throws Exception {
        // The account exists at the service before the sign-in dialog submits it.
        AppFlow.serviceAccount(email, PASSWORD, "Ada", "Lovelace");
        AppFlow.toolbar(main, "My account");
        MyAccount account = AppFlow.next(main, MyAccount.class);
        AppFlow.signInDialog(account, email, PASSWORD);
        // Waits for both the account state and the signed-in layout, whose manage-devices button
        // the tests click.
        AppFlow.waitFor(() -> app.hasValidAccount() && account.findViewById(R.id.managedevices) != null);
        return account;
    }
}
