/*
 * Shows either a sign-in fragment or an account fragment, depending on whether the shared
 * application object holds a valid account, and swaps them whenever sign-in, sign-out or a server
 * reply changes that state. Intent extras supply the nav bar button texts, the animation and
 * auto-navigation flags, and a context value that is echoed back in the result intent. On start it
 * may request subscription info from the server (web method context 0). On Done it may send edited
 * first and last names (context 1). The callbacks update the application object and then call
 * showFragments followed by updateView, so the fragments, the delete-account toolbar button and
 * the status text stay in step.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MyAccount extends BaseActivity implements WebMethod.WebMethodCallback, AccountFragment.AccountFragmentListener, SignInFragment.SignInFragmentListener
{

    private boolean animate;
    /**
     * When true, onSignIn closes the screen shortly after a successful sign-in.
     */
    private boolean autoNavigate;
    private SignInFragment signInFragment;
    private AccountFragment accountFragment;
    /**
     * Passed to a new AccountFragment and blocks the subscription refresh in onStart. It is
     * cleared on both sign-in and sign-out.
     */
    private boolean invalidPassword;
    /**
     * Id returned by addToolbarButton for the delete-account button. A value of 0 means no button
     * is present, which stops showFragments from adding it twice or deleting one that doesn't
     * exist.
     */
    private int deleteAccountButton;
    private String leftButton;
    private String rightButton;
    /**
     * Read from the "Context" extra and returned unchanged in the result intent on both Done and
     * Cancel.
     */
    private int logonContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myaccount);
        Intent intent = getIntent();
        leftButton = intent.getStringExtra("LeftButton");
        rightButton = intent.getStringExtra("RightButton");
        invalidPassword = intent.getBooleanExtra("InvalidPassword", false);
        logonContext = intent.getIntExtra("Context", 0);
        animate = intent.getBooleanExtra("Animate", true);
        autoNavigate = intent.getBooleanExtra("AutoNavigate", false);
        navBar.setTitle(getString(R.string.my_account));
        // A missing or empty LeftButton extra gives the default Cancel button; otherwise the
        // supplied text is used.
        if (TextUtils.isEmpty(leftButton))
            navBar.createLeftCancelButton();
        else
            navBar.setLeftButtonText(leftButton);

        // With no RightButton text the default Done button is created. Custom text is shown only
        // while signed in, and updateView later shows or hides it as the sign-in state changes.
        if (TextUtils.isEmpty(rightButton))
            navBar.createRightDoneButton();
        else if (FenraroApplication.getInstance().hasValidAccount())
            navBar.setRightButtonText(rightButton);
        else
            navBar.hideRightButton(true);

        setRightButtonOnClickListener(v ->
        {
            doneClicked();
            return false;
        });
        setLeftButtonOnClickListener(v ->
        {
            cancelClicked();
            return false;
        });

        addToolbarHelp();

        // On first creation the fragments are built. After recreation the fragment manager has
        // restored them, so only the references are looked up.
        if (savedInstanceState == null)
            showFragments();
        else
            getFragments();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        updateView();
        // The refresh runs only for a promo or not-yet-initialized app, with a signed-in account,
        // and only when this screen was not opened for an invalid password.
        if ((theApp.isPromo() || !theApp.isAppinitialized()) && theApp.hasValidAccount() && !invalidPassword)
            updateSubscriptionInfo();
    }

    /**
     * Names are saved and sent only when signed in, both entered names are non-empty, and either
     * stored name is empty or differs. Example: stored Ann/Lee with entered Ann/Li runs the
     * update; Ann with an empty last name skips it. The activity finishes right away, and the
     * context 1 reply changes no state in webMethodCompleted.
     */
    private void doneClicked()
    {
        if ((accountFragment != null) && theApp.hasValidAccount())
        {
            String firstName = accountFragment.getFirstName();
            String lastName = accountFragment.getLastName();
            if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))
                if (TextUtils.isEmpty(theApp.getFirstName()) || (firstName.compareTo(theApp.getFirstName()) != 0) || TextUtils.isEmpty(theApp.getLastName()) || (lastName.compareTo(theApp.getLastName()) != 0))
                {
                    Log.d("MYACC", String.format("Update first/last:%s %s", firstName, lastName));
                    theApp.setFirstName(firstName);
                    theApp.setLastName(lastName);
                    theApp.commitAccount();
                    getAccountInfo(firstName, lastName);
                }
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Context", logonContext);
        setResult(Activity.RESULT_OK, returnIntent);
        stopNonResumableActivity(true, animate);

    }

    /**
     * Finishes with RESULT_CANCELED and still returns logonContext; no account data is touched.
     */
    private void cancelClicked()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Context", logonContext);
        setResult(Activity.RESULT_CANCELED, returnIntent);
        stopNonResumableActivity(true);
    }

    /**
     * Places exactly one fragment: the account fragment in account_layout when signed in,
     * otherwise the sign-in fragment in signin_layout. The other fragment is removed in the same
     * transaction and its field is set to null. The delete-account button is added or removed
     * alongside it.
     */
    private void showFragments()
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (theApp.hasValidAccount())
        {
            accountFragment = new AccountFragment();
            accountFragment.setInvalidPassword(invalidPassword);
            transaction.replace(R.id.account_layout, accountFragment);
            if (signInFragment != null)
                transaction.remove(signInFragment);
            signInFragment = null;
            if (deleteAccountButton == 0)
                deleteAccountButton = addToolbarButton("deleteracer", getString(R.string.delete_account), view -> accountFragment.showDeleteAccountDialog());

        } else
        {
            signInFragment = new SignInFragment();
            transaction.replace(R.id.signin_layout, signInFragment);
            if (accountFragment != null)
                transaction.remove(accountFragment);
            accountFragment = null;
            if (deleteAccountButton != 0)
            {
                deleteToolbarButton(deleteAccountButton);
                deleteAccountButton = 0;
            }
        }
        transaction.commit();
    }

    /**
     * Either reference may come back null if that container held no fragment.
     */
    private void getFragments()
    {
        FragmentManager manager = getFragmentManager();
        signInFragment = (SignInFragment) manager.findFragmentById(R.id.signin_layout);
        accountFragment = (AccountFragment) manager.findFragmentById(R.id.account_layout);
    }

    // setup the interface visibility based on whether the user is signed in or not
    private void updateView()
    {
        if (theApp.hasValidAccount())
        {
            if (!TextUtils.isEmpty(rightButton))
            {
                navBar.setRightButtonText(rightButton);
                navBar.hideRightButton(false);
            }

            // Appends the version and a domain marker to the status text. Domain 1 adds " (dev)",
            // domain 2 adds " (dbg)", and any other value adds nothing. Example: buildVersion
            // "5.1", version code 42 and domain 0 give "<update text>, v5.1.42".
            int domain = FenraroApplication.getDomain();
            String domainString = (domain == 1) ? " (dev)" : ((domain == 2) ? " (dbg)" : "");
            String statusMessage = getResources().getString(R.string.update_account);
            Integer currentVersion = theApp.getAppVersionCode();
            setStatusText(String.format("%s, v%s.%d%s", statusMessage, FenraroApplication.buildVersion, currentVersion, domainString));

        } else
        {
            // Only a custom right button is hidden here; the default Done button stays visible
            // when signed out.
            if (!TextUtils.isEmpty(rightButton))
                navBar.hideRightButton(true);
            setStatusText(getString(R.string.choose_option_to_continue));
        }
    }

    /**
     * Rechecks the promo/uninitialized condition, then requests account info with no arguments.
     * Context 0 marks the reply as a subscription refresh in webMethodCompleted. The app retains
     * the web method until a callback releases it.
     */
    private void updateSubscriptionInfo()
    {
        if ((theApp.isPromo() || !theApp.isAppinitialized()))
        {
            WebMethod webMethod = new WebMethod(this, true);
            webMethod.setContext(0);
            webMethod.setUseParallelExecutor(true);
            theApp.retainObject(webMethod);
            webMethod.getAccountInfo(null, 2);
        }
    }

    /**
     * Sends the stored credentials plus the fn and ln names over a secure session with context 1.
     */
    private void getAccountInfo(String firstName, String lastName)
    {
        String webArgs = String.format("%s&fn=%s&ln=%s", RaceUtils.addAccountDeviceToQueryArgs(theApp.getAccountName(), theApp.getAccountPassword(), ""), firstName, lastName);
        WebMethod webMethod = new WebMethod(this);
        webMethod.setContext(1);
        webMethod.setUseParallelExecutor(true);
        theApp.retainObject(webMethod);
        webMethod.setSecureSession();
        webMethod.getAccountInfo(webArgs, 2);
    }

/////////////////////////////////////////////////////////////////
//  WebMethod callback interface
/////////////////////////////////////////////////////////////////

    @Override
    public void webMethodCompleted(WebMethod webMethod, Object result)
    {
        // Only non-null context 0 replies change state, and isDestroyed() keeps fragment work from
        // running after teardown. Every completed call is released at the end.
        WebMethod.AccountInfo accountInfo = (WebMethod.AccountInfo) result;
        Log.d("WEBM", String.format("Web method %d:%d completed", webMethod.getOpCode(), webMethod.getContext()));
        if ((accountInfo != null) && (webMethod.getContext() == 0) && !isDestroyed())
        {
            // For an expired or device-limited account, the screen is rebuilt only if the
            // initialized flag changed. An active subscription always updates expiry, features,
            // promo state and the timer, then rebuilds the screen.
            boolean oldAppinitialized = theApp.isAppinitialized();
            theApp.setAppInitilaized(accountInfo.isShowPromo());
            if (accountInfo.isExpired() || accountInfo.getMaxDevices())
            {
                if (oldAppinitialized != theApp.isAppinitialized())
                {
                    showFragments();
                    updateView();
                }
            } else
            {
                // valid account, active subscription
                theApp.setExpirationDate(accountInfo.getExpirationDate().getTime());
                theApp.updateFeatureSet(accountInfo.getProFeatures());
                theApp.updateTagWriteFeature(accountInfo.getChipWriting(), accountInfo.getChipWritingExpiration().getTime());
                theApp.setPromo(accountInfo.getPromoUpgrade() != 0);
                theApp.setProTimer();
                showFragments();
                updateView();
            }
            // Applied to every context 0 reply, whether or not the subscription is active.
            theApp.setPromoRacerLimit(accountInfo.getPromoRacers());
            if (theApp.isFullPromoSet(accountInfo.getProFeatures()))
                theApp.setFullPromo(true);
        }
        theApp.releaseObject(webMethod);
    }

    @Override
    public void webMethodFailed(WebMethod webMethod, String error, int errorCode)
    {
        // Released first so every failure frees the web method. Only an error matching the
        // invalid_password text signs out, warns the user and switches back to the sign-in view;
        // other failures are ignored.
        theApp.releaseObject(webMethod);
        if ((error != null) && error.equalsIgnoreCase(getString(R.string.invalid_password)))
        {
            Log.d("MYACC", "Invalid account/password");
            theApp.signOut();
            showConfirmDialog(getString(R.string.signin_error), getString(R.string.invalid_password), 1L, getString(R.string.OK), null);
            showFragments();
            updateView();
        }
    }

/////////////////////////////////////////////////////////////////
//  SignInFragment callback interface
/////////////////////////////////////////////////////////////////

    @Override
    public void onSignIn(SignInFragment signInFragment)
    {
        // Starts race updates, then swaps to the account fragment and moves focus to the right
        // button.
        invalidPassword = false;
        theApp.getRaceUpdater().doUpdates(true);
        showFragments();
        updateView();
        navBar.setFocusRight();
        FirebaseCrashlytics.getInstance().setUserId(theApp.getAccountName());
        // With autoNavigate set, after 100 ms it calls Done if the right button is visible,
        // otherwise Cancel. By then updateView has already set that visibility.
        if (autoNavigate)
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                if (navBar.getRightButtonVisibility() == View.VISIBLE)
                    doneClicked();
                else
                    cancelClicked();
            }, 100);
    }

/////////////////////////////////////////////////////////////////
//  AccountFragment callback interface
/////////////////////////////////////////////////////////////////

    @Override
    public void onSignOut(AccountFragment accountFragment)
    {
        // resetProTimer is called before setProTimer. Then the screen swaps to the sign-in
        // fragment and focus moves to the left button.
        invalidPassword = false;
        theApp.resetProTimer();
        theApp.setProTimer();
        showFragments();
        updateView();
        navBar.setFocusLeft();
    }

}
