/*
 * Offers ways to get a Pro subscription: two rows that open help pages, promo buttons for a free
 * Pro or split-timer upgrade, a yearly-subscription button that opens the subscription web page,
 * and a button that activates an existing subscription. Every server call is a WebMethod whose op
 * code picks the branch in webMethodCompleted: 1 refreshes the promo buttons, 2 activates an
 * existing subscription on this device, and 3 applies a promo upgrade. Calls made with login true
 * first show a LogonDialog when the stored name or password is empty; its logon context carries
 * the op code so onLogonDialogPositiveClick can retry. Each WebMethod is retained by the
 * application until either callback releases it.
 */
package com.fenraro.webscorerforandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class SubscribeToPro extends BaseActivity implements WebMethod.WebMethodCallback, LogonDialog.LogonDialogListener{
    private Button promo;
    private Button splitPromo;
    private Button year;
    private Button existing;
    private ListView listView;
    /**
     * Set only after an op-1 account query completes, so onStart queries again on every start
     * until one succeeds.
     */
    private boolean queryAccountDone;
    /**
     * Upgrade codes sent to upgradeRequest: the promo button sends 7 and the split-timer promo
     * button sends 10. The op-3 result compares upgradeType with 7 to choose between enabling all
     * features and enabling only the split timer.
     */
    public static final int FENRARO_PRO_PROMO_UPGRADECODE = 7;
    public static final int FENRARO_PRO_YEAR_UPGRADECODE = 6;
    public static final int FENRARO_SPLITTIMER_PROMO_UPGRADECODE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscribetopro);

        queryAccountDone = false;

        Resources res = getResources();

        navBar.setLeftButtonText(res.getString(R.string.home));
        navBar.hideRightButton(true);
        navBar.setTitle(res.getString(R.string.subscribe_topro));
        addToolbarHelpAndSettings();

        listView = findViewById(R.id.list);

        // Fixed two-row list: features and pricing.
        listView.setAdapter(new BaseAdapter() {
            public int getCount() { return 2; }
            public Object getItem(int i) {
                Resources res = getResources();
                switch (i) {
                    case 0: return res.getString(R.string.pro_features);
                    case 1: return res.getString(R.string.pricing_info);
                    default: return null;
                }
            }
            public long getItemId(int arg0) { return arg0; }

            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Recycled rows are reused; only text and image are reset.
                if ( view == null ) {
                    view = getLayoutInflater().inflate(R.layout.listrow, parent, false);
                }

                TextView rowText = view.findViewById(R.id.rowview);
                rowText.setText((String) getItem(position));

                ImageView imgView = view.findViewById(R.id.rowimage);
                imgView.setImageResource( R.drawable.upgradetopro );

                return view;
            }
        });

        // Both rows open WebViewPanel with Subscribe set. Row 0 names a fixed features page and
        // version, and row 1 uses entry 14 of the HelpResources key and version tables.
        listView.setOnItemClickListener((parent, item, pos, id) -> {
            HashMap<String, Object> map = new HashMap<>();
            switch ( pos ) {
                case 0:
                    map.put( "Title", getString( R.string.PRO_features ) );
                    map.put( "FileName", "UpgradeFeatures.htm" );
                    map.put( "FileVersion", "1.62" );
                    map.put("Subscribe", true);
                    break;
                case 1:
                    map.put( "Title", getString( R.string.Pricing_info ) );
                    map.put( "FileName", HelpResources.keys[14] + ".htm" );
                    map.put( "FileVersion", HelpResources.versions[14] );
                    map.put("Subscribe", true);
                    break;
            }
            startNonResumableActivity(WebViewPanel.class, map, true);
        });

        promo = findViewById(R.id.promo);
        // Labels start from the locally stored promo racer limit and are rewritten once the op-1
        // account query returns.
        promo.setText(String.format( getString(R.string.subscribe_promo), theApp.getPromoRacerLimit()  ) );
        promo.setOnClickListener(v -> promoClicked());
        splitPromo = findViewById(R.id.splitpromo);
        splitPromo.setText(String.format( getString(R.string.subscribe_split_promo), theApp.getPromoRacerLimit()  ) );
        splitPromo.setOnClickListener(v -> splitPromoClicked());
        year = findViewById(R.id.year);
        year.setOnClickListener(v -> yearClicked());
        existing = findViewById(R.id.existing);
        existing.setOnClickListener(v -> existingClicked());

    }

    /**
     * The background query uses login false, so it never pops a logon dialog; its failures are
     * also kept silent in webMethodFailed.
     */
    public void onStart() {
        super.onStart();

        if ( !queryAccountDone )
            getAccountInfo( false, 1 );

    }

    private void promoClicked() {
        promoUpgrade(true, FENRARO_PRO_PROMO_UPGRADECODE);
    }

    private void splitPromoClicked() {
        promoUpgrade(true, FENRARO_SPLITTIMER_PROMO_UPGRADECODE);
    }

    /**
     * Opens the subscription page through UrlNavigator, passing the stored account name and
     * password.
     */
    private void yearClicked() {
        UrlNavigator navigator = new UrlNavigator(this);
        navigator.navigate( FenraroApplication.subscriptionUrl(), theApp.getAccountName(), theApp.getAccountPassword(),
                                    getString(R.string.update_subscription), getString(R.string.subscribe));
    }

    private void existingClicked() {
        // Login true with op code 2: prompts for credentials if needed, then activates the
        // account's subscription on this device.
        getAccountInfo(true, 2);
    }

    /**
     * opcode labels the WebMethod, which selects the branch in webMethodCompleted, and is also
     * sent with the request. When login is true and the name or password is empty, the logon
     * dialog is shown instead, with opcode as its logon context for the retry.
     */
    private void getAccountInfo( boolean login, int opcode ) {
        if ( login && ( TextUtils.isEmpty(theApp.getAccountName()) || TextUtils.isEmpty(theApp.getAccountPassword())) ) {
            Resources res = getResources();
            LogonDialog dialog = LogonDialog.newInstance( res.getString( R.string.fenraro_signin ), theApp.getAccountName(), theApp.getAccountPassword(), false );
            dialog.setLogonContext(opcode);
            showDialog(dialog, "logondialog" );
            return;
        }

        WebMethod webMethod = new WebMethod( this, true);
        // Kept by the application while the request is pending; both webMethodCompleted and
        // webMethodFailed release it.
        theApp.retainObject( webMethod );
        webMethod.setOpCode(opcode);
        webMethod.getAccountInfo("", opcode);
    }

    /**
     * The dialog stores logon context 3 and the upgrade code as user context, so after sign-in the
     * same upgrade is retried with login false.
     */
    private void promoUpgrade( boolean login, int upgrade ) {
        if ( login && ( TextUtils.isEmpty(theApp.getAccountName()) || TextUtils.isEmpty(theApp.getAccountPassword())) ) {
            Resources res = getResources();
            LogonDialog dialog = LogonDialog.newInstance( res.getString( R.string.fenraro_signin ), theApp.getAccountName(), theApp.getAccountPassword(), false );
            dialog.setLogonContext( 3 );
            dialog.setUserContext(upgrade);
            showDialog( dialog, "logondialog" );
            return;
        }

        sendUpgradeRequest(upgrade);
    }

    private void sendUpgradeRequest(int upgrade) {
        WebMethod webMethod = new WebMethod( this, true);
        theApp.retainObject( webMethod );
        // Op code 3 for every upgrade type; the result's upgradeType tells them apart later.
        webMethod.setOpCode(3);
        webMethod.upgradeRequest(upgrade);
    }

    @Override
    public void webMethodCompleted(WebMethod webMethod, Object result) {
        // Stores the server's promo racer limit and rewrites both labels. The promo button stays
        // visible only when isFreeUpgrade is positive, and the split-timer promo button is hidden
        // in both cases.
        if ( webMethod.getOpCode() == 1 ) {
            WebMethod.AccountInfo accountInfo = (WebMethod.AccountInfo) result;

            theApp.setPromoRacerLimit( accountInfo.getPromoRacers() );
            promo.setText(String.format(getString(R.string.subscribe_promo), theApp.getPromoRacerLimit()));
            splitPromo.setText(String.format(getString(R.string.subscribe_split_promo), theApp.getPromoRacerLimit()));

            if ( accountInfo.isFreeUpgrade() > 0 ) {
                promo.setVisibility(View.VISIBLE);
                splitPromo.setVisibility(View.GONE);
            } else {
                promo.setVisibility(View.GONE);
                splitPromo.setVisibility(View.GONE);
            }
            queryAccountDone = true;
        } else if ( webMethod.getOpCode() == 2 ) {
            Resources res = getResources();
            WebMethod.AccountInfo accountInfo = (WebMethod.AccountInfo) result;

            // Only a positive user id replaces the stored account id.
            if ( accountInfo.getUserId() > 0 ) {
                theApp.setAccountId( accountInfo.getUserId() );
                theApp.commitAccount();
            }

            // The tag-write feature is updated before validity is checked, so it applies even for
            // expired or device-limited accounts.
            theApp.updateTagWriteFeature( accountInfo.getChipWriting(), accountInfo.getChipWritingExpiration().getTime() );

            // Activation needs an unexpired subscription and getMaxDevices false. An expired
            // account gets the no-subscription alert naming the account; an unexpired one at its
            // device limit gets the device-limit alert.
            if ( !accountInfo.isExpired() && !accountInfo.getMaxDevices() ) {
                theApp.upgradeToPro( accountInfo.getExpirationDate().getTime(), accountInfo.getPromoUpgrade() != 0, accountInfo.getPromoRacers() );
                theApp.updateFeatureSet(accountInfo.getProFeatures());
                DateFormat dfDate = android.text.format.DateFormat.getMediumDateFormat( this );
                // A new-device activation reports device count, limit and expiry; otherwise the
                // enabled features and expiry are shown.
                if ( accountInfo.getNewDevice() == 1 )
                    showConfirmDialog( RaceUtils.formatString( res.getString( R.string.newdevice ), accountInfo.getDeviceCount(), accountInfo.getDeviceLimit(), dfDate.format( accountInfo.getExpirationDate() ) ), 0, false );
                else {
                    String featuresString = theApp.featuresToString();
                    showConfirmDialog( RaceUtils.formatString( res.getString( R.string.subscription_valid ), featuresString, dfDate.format( accountInfo.getExpirationDate() ) ), 0, false );
                }
            } else {
                if ( !accountInfo.isExpired() ) {
                    showAlert( RaceUtils.formatString( res.getString( R.string.devicelimit_error ),  accountInfo.getDeviceLimit() ), true );
                } else
                    showAlert( RaceUtils.formatString( res.getString( R.string.nosubscription_error ), theApp.getAccountName() ), true );
            }
        } else if ( webMethod.getOpCode() == 3 ) {
            WebMethod.UpgradeInfo upgradeInfo = ( WebMethod.UpgradeInfo ) result;
            Resources res = getResources();

            // Only promo results with promoUpgrade 1 are handled. promoStatus 0 upgrades the
            // account; status 8 shows the pro-subscription error and any other status the promo
            // error.
            if ( upgradeInfo.promoUpgrade == 1 ) {
                if ( upgradeInfo.promoStatus == 0 ) {
                    theApp.upgradeToPro( upgradeInfo.expirationDate, true, upgradeInfo.promoRacers );
                    // Code 7 enables all features; any other type, such as 10 from the split-timer
                    // button, enables the split timer only.
                    if ( upgradeInfo.upgradeType == FENRARO_PRO_PROMO_UPGRADECODE ) {
                        theApp.enableAllFeatures( );
                    } else {
                        theApp.enableSplitTimer( );
                    }
                    DateFormat dfDate = android.text.format.DateFormat.getMediumDateFormat( this );
                    String featuresString = getString(R.string.pro);
                    // Split-timer accounts name their subscription type in the message instead of
                    // the plain Pro label.
                    if ( theApp.isSplitTimer() )
                        featuresString = theApp.subscriptionTypeToString( );

                    showConfirmDialog( RaceUtils.formatString( res.getString( R.string.promo_subscription_succeeded), featuresString, dfDate.format( new Date( upgradeInfo.expirationDate ) ) ), 0, false );
                } else {
                    if ( upgradeInfo.promoStatus == 8 )
                        showAlert( res.getString( R.string.prosubscription_error ), true );
                    else
                        showAlert( res.getString( R.string.promo_error ), true );
                    // After a refused promo, both promo buttons are hidden so the request cannot
                    // be repeated from this screen.
                    promo.setVisibility(View.GONE);
                    splitPromo.setVisibility(View.GONE);
                }
            }
        }

        // Released for every op code, including ones no branch handled.
        theApp.releaseObject( webMethod );
    }

    @Override
    public void webMethodFailed(WebMethod webMethod, String message, int responseCode) {
        // Op 1 is the silent background query, so only user-started requests show the failure
        // message.
        if ( webMethod.getOpCode() != 1) {
            showAlert( message, true );

            // A 403 clears the saved password, so the next login-true call prompts for credentials
            // again.
            if ( responseCode == 403 ) {
                theApp.setAccountPassword( "" );
                theApp.commitAccount();
            }
        }

        theApp.releaseObject( webMethod );
    }

    @Override
    public void onLogonDialogPositiveClick(LogonDialog dialog, String username, String password) {
        // Credentials are saved before the retry, so the retried request runs with login false and
        // skips the empty-credential check.
        theApp.setAccountName( username );
        theApp.setAccountPassword( password );
        theApp.commitAccount();

        // Contexts 1 and 2 rerun the account query with the same op code; context 3 reruns the
        // promo upgrade with the code kept in the user context.
        switch (dialog.getLogonContext()) {
            case 1:
            case 2:
                getAccountInfo(false, dialog.getLogonContext());
                break;
            case 3:
                promoUpgrade( false,  dialog.getUserContext());
                break;
        }
    }

    @Override
    public void onLogonDialogNegativeClick(LogonDialog dialog) {

    }

    @Override
    protected void confirmedClicked(long tag) {
        returnToMainActivity();
    }
}
