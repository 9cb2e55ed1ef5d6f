/*
 * Shows the live-results setup screen for the current race: a switch that turns live results on or
 * off, and an embedded settings fragment for editing live options. Turning the switch on without a
 * valid account opens the account screen first, and the result arrives in onActivityResult. Every
 * switch change is saved to the race by updateLiveState, which also shows or removes the settings
 * fragment. While the fragment reports an edit in progress, the nav bar turns into Cancel/Done and
 * forwards both buttons to the fragment. Leaving through the left button validates the settings,
 * then brings the race timer's live updates in line with the change made on this screen.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

public class LiveSetup extends BaseActivity implements LiveSettingsFragment.OnLiveSettingsListener {

    private static final int REQUEST_SIGNIN = 1;

    private WsSwitch liveRace;
    private LiveSettingsFragment liveSettings;
    /**
     * True between the fragment's onBeginEdit and onEndEdit callbacks; it decides whether the nav
     * buttons act as Cancel/Done, and it is saved across recreation.
     */
    private boolean edit = false;
    /**
     * The race's live flag as it was when the screen first opened; it is assigned only in onCreate
     * (updateLiveState's parameter shadows it), so on leaving it tells whether the user changed
     * live mode here.
     */
    private boolean liveState;
    /**
     * Comes from the launching intent and picks the left button's label, "timing" or "Start", both
     * on creation and after editing ends.
     */
    private boolean raceActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.live_setup);

        Race race = theApp.getCurrentRace();

        // Without a current race there is nothing to configure, so the screen closes before any
        // view or listener is set up.
        if (race == null) {
            stopActivity();
            return;
        }

        raceActive = getIntent().getBooleanExtra("RaceActive", false);

        // On first creation the baseline comes from the race; after recreation the saved values
        // are used so that an edit in progress and the original live flag survive, for example, a
        // rotation.
        if (savedInstanceState == null) {
            edit = false;
            liveState = race.liveRace();
        } else {
            edit = savedInstanceState.getBoolean("Edit", false);
            liveState = savedInstanceState.getBoolean("LiveState", race.liveRace());
        }

        // In promo mode a public race is forced to private and saved at once, before the user can
        // change anything.
        if (theApp.isPromo() && !race.isPrivate()) {
            race.setPrivate(true);
            race.save(false);
        }

        Resources resources = getResources();

        if (raceActive) {
            navBar.setLeftButtonText(resources.getString(R.string.timing));
        } else {
            navBar.setLeftButtonText(resources.getString(R.string.Start));
        }
        navBar.hideRightButton(true);
        navBar.setTitle(resources.getString(R.string.live_results));
        addToolbarHelp();
        addToolbarBlog();

        // While editing, the left button is Cancel and is handed to the fragment; otherwise it
        // validates first, and the handler returns false in both of those cases.
        setLeftButtonOnClickListener(v -> {
            if (edit) {
                if (liveSettings != null) {
                    liveSettings.cancelClicked(v);
                }
                return false;
            }
            if (!validateSettings()) {
                return false;
            }
            Race currentRace = theApp.getCurrentRace();
            // Validation only checks the language for live races that are not completed, so other
            // races that send email get "en" filled in here instead.
            if (currentRace.isSendEmail() && TextUtils.isEmpty(currentRace.getLanguage())) {
                currentRace.setLanguage("en");
                currentRace.save(false);
            }

            if (currentRace.isRaceActive()) {
                RaceTimer raceTimer = FenraroApplication.getInstance().getRaceTimer();
                if (raceTimer != null) {
                    // Acts only when live mode differs from the opening value: for example, opened
                    // live, then switched off, a split-time race gets stopLiveUpdates while any
                    // other race has its live data erased; switched on gets startLiveUpdates.
                    if (liveState != currentRace.liveRace()) {
                        if (currentRace.liveRace()) {
                            raceTimer.startLiveUpdates();
                        } else {
                            if (currentRace.isSplitTime()) {
                                raceTimer.stopLiveUpdates();
                            } else {
                                raceTimer.eraseLiveData();
                            }
                        }
                    }
                    // Any race that is still live has its update pushed and its live version
                    // bumped, whether or not the switch changed, because the live settings may
                    // have been edited.
                    if (currentRace.liveRace()) {
                        raceTimer.raceUpdated(false, false);
                        raceTimer.incrementLiveVersion();
                    }
                }
            }
            return true;
        });

        // The right button is hidden outside edit mode; inside it, it means Done, and with no
        // fragment the edit state is simply ended here.
        setRightButtonOnClickListener(v -> {
            if (edit) {
                if (liveSettings != null) {
                    liveSettings.doneClicked(v);
                } else {
                    onEndEdit(null, null);
                }
            }
            return true;
        });
        setGestureHandler();

        liveRace = findViewById(R.id.live_switch);
        // Switching on without a valid account starts sign-in and does not save the race; the race
        // becomes live only if onActivityResult confirms an account.
        liveRace.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isChecked() && !theApp.hasValidAccount()) {
                startMyAccountActivity(REQUEST_SIGNIN);
                return;
            }
            updateLiveState(buttonView.isChecked());
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Race race = theApp.getCurrentRace();
        if (race != null) {
            liveRace.set(race.liveRace());
            showRemoveFragment(race);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("Edit", edit);
        outState.putBoolean("LiveState", liveState);
    }

    /**
     * The settings fragment is needed only while the race is live or active and the switch is
     * visible; it is created at most once, and otherwise it is removed and the reference is
     * cleared.
     */
    private void showRemoveFragment(Race race) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if ((race.liveRace() || race.isRaceActive()) && liveRace.getVisibility() == View.VISIBLE) {
            if (liveSettings == null) {
                liveSettings = new LiveSettingsFragment();
                // The fragment is retained so its state outlives activity recreation; the listener
                // and active flag are set before it is attached.
                liveSettings.setRetainInstance(true);
                liveSettings.setListener(this);
                liveSettings.setActiveRace(raceActive);
                fragmentTransaction.replace(R.id.live_settings, liveSettings);
            }
        } else {
            Fragment fragment = fragmentManager.findFragmentById(R.id.live_settings);
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
            }
            liveSettings = null;
        }
        // Commits even when nothing was added or removed, for example when the fragment already
        // exists.
        fragmentTransaction.commit();
    }

    @Override
    public void onBeginEdit(LiveSettingsFragment f, EditText popupAnchor) {
        // The guard makes repeated begin-edit calls harmless, so the nav bar is rebuilt only once
        // per edit.
        if (edit) return;

        edit = true;

        navBar.createLeftCancelButton();
        navBar.hideRightButton(false);
        navBar.createRightDoneButton();
    }

    @Override
    public void onEndEdit(LiveSettingsFragment f, EditText popupAnchor) {
        if (!edit) return;

        edit = false;

        navBar.setDefaultImages();
        // Restores the same label onCreate chose, since createLeftCancelButton replaced it.
        navBar.setLeftButtonText(getResources().getString(raceActive ? R.string.timing : R.string.Start));
        navBar.hideRightButton(true);
    }

    @Override
    public void onStatusChanged(LiveSettingsFragment f, int status, String provider) {
        Race race = theApp.getCurrentRace();
        if (race != null) {
            liveRace.set(race.liveRace());
        }
    }

    /**
     * Returns false and shows an alert on the first missing field; races that are not live or are
     * already completed pass without any checks.
     */
    private boolean validateSettings() {

        Race race = theApp.getCurrentRace();

        if (race.liveRace() && !race.completed()) {
            if (TextUtils.isEmpty(race.getSport())) {
                showAlert(getString(R.string.error_no_sport), true);
                return false;
            }
            if (race.isSendEmail() && TextUtils.isEmpty(race.getLanguage())) {
                showAlert(getString(R.string.error_no_language), true);
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the new live flag right away, then refreshes the fragment from the stored race and
     * clears any status text it showed.
     */
    private void updateLiveState(boolean liveState) {

        Race race = theApp.getCurrentRace();
        if (race == null) {
            return;
        }

        race.setLiveRace(liveState);
        race.save(false);

        showRemoveFragment(theApp.getCurrentRace());

        if (liveSettings != null) {
            liveSettings.setStatus("");
        }
    }

    private void startMyAccountActivity(int requestCode) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("AutoNavigate", false);
        // AutoNavigate false is passed to the account screen, which is started for a result under
        // the given request code.
        startNonResumableActivityForResult(MyAccount.class, requestCode, extra, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results are handled; any other result code leaves the switch as it is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_SIGNIN:
                // The account is checked again because the account screen can return OK without
                // one; in that case the switch is turned back off.
                if (theApp.hasValidAccount()) {
                    updateLiveState(true);
                } else {
                    liveRace.set(false);
                }
                break;
        }
    }
}
