/*
 * Runs the lap setup screen for the current race. Four switches (multi-distance, relay, mixed
 * relay, record laps) write their flags straight into the Race and save it. Each change then
 * refreshes the other switches, the help texts, the right nav button and the lap options fragment.
 * The right button goes to the next setup screen, picked from the race flags in a fixed order:
 * distances, lap names, exclude laps, then racer setup. A relay or mixed change that would alter
 * the race while racers exist goes through a confirm dialog. Confirming deletes all racers before
 * applying the change, and cancelling puts the switch back. onStart also turns off race options
 * whose app features are disabled and resumes into a saved child screen.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class DetailSetup extends BaseActivity implements LapTimesOptionsFragment.LapTimesOptionsListener {
    /**
     * Holds the fragment placed in lap_settings, or null while laps are off.
     */
    private LapTimesOptionsFragment lapTimesOptionsFragment;

    private WsSwitch multiDistance;
    private WsSwitch relayRace;
    private TextView relayHelp;
    private WsSwitch mixedRace;
    private TextView mixedHelp;
    private WsSwitch recordLaps;

    /**
     * Lets the skip-laps popup appear at most once for each instance of this activity.
     */
    private boolean skipPopupShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailsetup);

        Race race = theApp.getCurrentRace(true);
        Resources r = getResources();
        boolean isSplitTimer = theApp.isSplitTimer();

        navBar.setLeftButtonText(r.getString(R.string.setup));
        setRightNavButtonText();
        navBar.setTitle(r.getString(R.string.lap_setup));
        ((SpinnerNavBar) navBar).setTitleMenu(this, null);

        // Before moving on, a split-time race that has intervals but no laps is switched to normal
        // timing with the race start recorded, then saved. The destination order matches
        // setRightNavButtonText, so the button label names the screen it opens.
        setRightButtonOnClickListener(v -> {
            Race race1 = theApp.getCurrentRace();
            if (race1.getTimingMode() == Race.TimingMode.SplitTime && race1.hasIntervals() && !race1.multiLap()) {
                race1.setTimingMode(Race.TimingMode.Normal);
                race1.setOriginalTimingMode(Race.TimingMode.Normal);
                race1.setRecordRaceStart(true);
                race1.save(false);
            }
            if (theApp.getCurrentRace().multiDistance()) {
                startActivity(DistanceSetup.class, 0);
            } else if (theApp.getCurrentRace().customLapNames()) {
                startActivity(LapNames.class, 0);
            } else if (theApp.getCurrentRace().excludedLaps() && !theApp.getCurrentRace().timeLimited()) {
                startExcludeLapsActivity();
            } else {
                startActivity(RacerSetup.class, 0);
            }
            return true;
        });

        addToolbarHelpBlogAndSettings(null);

        setGestureHandler();

        multiDistance = (WsSwitch) findViewById(R.id.multi_distance_switch);
        relayRace = (WsSwitch) findViewById(R.id.relay_switch);
        relayHelp = (TextView) findViewById(R.id.relay_help);
        mixedRace = (WsSwitch) findViewById(R.id.mixed_relay_switch);
        mixedHelp = (TextView) findViewById(R.id.mixed_help);
        recordLaps = (WsSwitch) findViewById(R.id.lap_switch);

        // The relay switch is hidden for split timers. The mixed switch is also hidden for
        // interval or pursuit races.
        relayRace.setVisibility(isSplitTimer ? View.GONE : View.VISIBLE);
        // These values are set before any listeners are attached, so loading them does not run the
        // change handlers below.
        multiDistance.set(race.multiDistance());
        relayRace.set(race.relayRace());
        mixedRace.set(race.mixedRelayRace());
        recordLaps.set(race.multiLap());

        if (isSplitTimer || race.isIntervalOrPursuit()) {
            mixedRace.setVisibility(View.GONE);
        }

        // Turning multi-distance off clears skipped laps and all-racers results. It copies the
        // race's time-limited flag onto the default distance and resets the racers' distance.
        // Wave-start races then get a wave type that fits the new distance setting.
        multiDistance.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race1 = theApp.getCurrentRace();

            race1.setMultiDistance(isChecked);
            if (!race1.multiDistance()) {
                race1.setSkippedLaps(false);
                race1.setAllRacersResults(false);
                Distance defaultDistance = race1.getDefaultDistance();
                defaultDistance.setTimeLimited(race1.timeLimited());
                defaultDistance.save();

                race1.resetRacersDistance();
            }
            if (race1.isWaveStart()) {
                resetWaveType();
            }
            race1.save(false);

            setRightNavButtonText();

            if (race1.multiLap()) {
                showRemoveLapFragment(race1);
            }
        });

        relayRace.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race1 = theApp.getCurrentRace();
            // The change applies at once when there are no racers or when the switch already
            // matches relayRace. Otherwise it needs confirming. Example: 5 racers, relay off,
            // switch checked gives isChecked && !relayRace true, so the confirm dialog opens with
            // option 1.
            if (race1.getRacers().size() == 0 || !(isChecked && !race1.relayRace() || !isChecked && race1.relayRace())) {
                relayOptionChanged(isChecked);
            } else {
                confirmRelayChange(relayRace, isChecked);
            }
        });

        mixedRace.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race1 = theApp.getCurrentRace();
            // Confirmation is needed only when mixed is turned on while the race is a relay with
            // racers. Turning it off, having no racers, or having relay off applies the change
            // directly.
            if (race1.getRacers().size() == 0 || !isChecked || !race1.relayRace()) {
                mixedOptionChanged(isChecked);
            } else {
                confirmRelayChange(mixedRace, isChecked);
            }
        });

        recordLaps.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race1 = theApp.getCurrentRace();

            // Turning laps off resets every lap-dependent option. The shortest lap rises to at
            // least 10, so 3 becomes 10 while 25 stays. Turning laps on only clears
            // names-in-any-order.
            race1.setMultiLap(isChecked);
            if (!race1.multiLap()) {
                // Lap-order results fall back to fastest-time order.
                if (race1.lapOrder()) race1.setResultsOrder(Race.ResultsOrder.FastestTime);
                if (race1.lapPenalties()) race1.getPenalty().setLapPenalty(false);
                race1.setSkippedLaps(false);
                race1.setExcludedLaps(false);
                race1.setTimeLimited(false);
                race1.setCustomLapNames(false);
                race1.setShortestLap(Math.max(race1.getShortestLap(), 10));

                if (race1.isSplitTime() && race1.getRecordedLaps() != null) {
                    race1.setRecordedLaps(null);
                }

                // Reset multi-laps setting to defaults.
                ArrayList<Distance> distances = race1.getDistances();
                // Every distance goes back to one lap and one penalty, with no timed or skipped
                // laps.
                for (Distance distance : distances) {
                    distance.setTimeLimited(false);
                    distance.setLapCount(1);
                    distance.setPenaltyCount(1);
                    distance.setTimedLaps(null);
                    distance.setSkippedLaps(null);
                    distance.save();
                }
            } else {
                race1.setNamesInAnyOrder(false);
            }

            race1.save(false);

            // The relay and mixed switches and their help texts are reloaded from the saved race.
            relayRace.set(race1.relayRace());
            mixedRace.set(race1.mixedRelayRace());
            mixedHelp.setVisibility(race1.mixedRelayRace() ? View.VISIBLE : View.GONE);
            relayHelp.setVisibility(race1.relayRace() ? View.VISIBLE : View.GONE);

            showRemoveLapFragment(race1);

            setRightNavButtonText();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        Race race = theApp.getCurrentRace();

        // The race is saved only when validateFeatures turned something off.
        boolean dirty = validateFeatures(race);
        if (dirty) {
            race.save(false);
        }

        setRightNavButtonText();

        showRemoveLapFragment(theApp.getCurrentRace());

        mixedHelp.setVisibility(race.mixedRelayRace() ? View.VISIBLE : View.GONE);
        relayHelp.setVisibility(race.relayRace() ? View.VISIBLE : View.GONE);

        if (theApp.canResume()) {
            // The saved activity id is matched against class names. A match opens that screen, and
            // any other id clears the whole resume stack.
            FenraroApplication.ActivityState resumeState = theApp.getNextResumeActivcity();
            if (resumeState.getActivityId().compareTo(RacerSetup.class.getName()) == 0) {
                startActivity(RacerSetup.class, 0);
            }
            else if (resumeState.getActivityId().compareTo(DistanceSetup.class.getName()) == 0) {
                startActivity(DistanceSetup.class, 0);
            }
            else if (resumeState.getActivityId().compareTo(ExcludeLaps.class.getName()) == 0) {
                startExcludeLapsActivity();
            }
            else if (resumeState.getActivityId().compareTo(LapNames.class.getName()) == 0) {
                startActivity(LapNames.class, 0);
            }
            else {
                // Unknown activity Id - clear the resume states
                theApp.clearResumeStack();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onRaceSaved() {
        // A save made elsewhere may change the flags that choose the right button's label.
        setRightNavButtonText();
    }

    /**
     * The label follows the same order as the right button's navigation. When no earlier case
     * applies, relay races show Team and all others show Racer.
     */
    private void setRightNavButtonText() {
        Race race = theApp.getCurrentRace();
        Resources r = getResources();
        if (shouldHideRightButton(race)) {
            navBar.hideRightButton(true);
        } else {
            navBar.hideRightButton(false);
            if (race.multiDistance()) {
                navBar.setRightButtonText(r.getString(R.string.distances));
            } else if (race.customLapNames()) {
                navBar.setRightButtonText(r.getString(R.string.Lap_Names));
            } else if (race.excludedLaps() && !race.timeLimited()) {
                navBar.setRightButtonText(r.getString(R.string.exclude));
            } else if (!race.relayRace()) {
                navBar.setRightButtonText(r.getString(R.string.racer));
            } else {
                navBar.setRightButtonText(r.getString(R.string.team));
            }
        }
    }

    /**
     * Each block turns off a race option whose feature is not enabled in the app and marks the
     * race dirty. Chip timing stays only if chip timing or tag writing is enabled.
     */
    private boolean validateFeatures(Race race) {
        boolean dirty = false;

        if (!theApp.isChipTimingEnabled() && !theApp.isTagWriteEnabled() && race.chipTiming()) {
            race.setChipTiming(false);
            race.setChipTimingInitialized(false);
            dirty = true;
        }

        if (!theApp.isExternalTimerEnabled() && race.useExternalTimer()) {
            race.setUseExternalTimer(false);
            // A Cronopic timer also drops its external trigger. The photocell type then resets to
            // AlgeTiming and must be initialised again.
            if (race.getPcType() == PhotoCellTimer.PhotoCellType.Cronopic) {
                race.setUseExternalTrigger(false);
            }
            race.setPcType(PhotoCellTimer.PhotoCellType.AlgeTiming);
            race.setPhotoCellInitialized(false);
            dirty = true;
        }

        if (!theApp.isScannerEnabled() && race.useScanner()) {
            race.setUseScanner(false);
            race.setScannerTypeInitialized(false);
            dirty = true;
        }

        if (!theApp.isSmartButtonEnabled() && race.useExternalTrigger()) {
            race.setUseExternalTrigger(false);
            race.setUseFlicButton(false);
            race.setIsFlic2Button(false);
            dirty = true;
        }

        return dirty;
    }

    /**
     * The button hides for a single-distance lap race that is not time-limited and has a lap count
     * of 1. It also hides when the scanner is on and the scan code length is 0.
     */
    private boolean shouldHideRightButton(Race theRace) {
        boolean retVal = (!theRace.multiDistance() && theRace.multiLap()
                && !theRace.timeLimited() && theRace.getLapCount() == 1);
        if (!retVal) {
            retVal = theRace.useScanner() && theRace.getScanCodeLength() == 0;
        }
        return retVal;
    }

    /**
     * The new wave type follows the distance and category flags. When none of the cases apply, the
     * method returns without touching the waves. Otherwise auto-created waves are deleted, looping
     * from the end so that shrinking the list cannot skip a wave.
     */
    private void resetWaveType() {
        Race selectedRace = theApp.getCurrentRace();
        if (selectedRace.multiDistance() && selectedRace.getWaveType() == Race.WaveType.Category) {
            selectedRace.setWaveType(Race.WaveType.Distance);
        } else if (!selectedRace.multiDistance() && selectedRace.multiCategory() && (selectedRace.getWaveType() == Race.WaveType.Distance || selectedRace.getWaveType() == Race.WaveType.DistCat)) {
            selectedRace.setWaveType(Race.WaveType.Category);
        } else if (!selectedRace.multiDistance() && !selectedRace.multiCategory() && selectedRace.getWaveType() != Race.WaveType.Custom) {
            selectedRace.setWaveType(Race.WaveType.Custom);
        } else {
            return;
        }

        ArrayList<Wave> waves = selectedRace.getWaves();
        for (int i = waves.size() - 1; i >= 0; --i) {
            Wave wave = waves.get(i);
            if (wave.isAutoCreated()) {
                selectedRace.deleteWave(wave);
            }
        }
    }

    private void confirmRelayChange(WsSwitch whichSwitch, boolean isChecked) {
        // Option ids encode both the switch and the new state: relay uses 0 or 1 and mixed uses 2
        // or 3, adding 1 when checked. Example: checking mixed gives 0 + 1 + 2 = 3.
        int optionId = (isChecked ? 1 : 0);
        String msg = getResources().getString(R.string.confirm_relay_change);
        String replaceString;
        if (whichSwitch == relayRace) {
            // Turning relay on names racers in the message, and turning it off names teams. The
            // mixed message always names teams.
            replaceString = (isChecked ? getResources().getString(R.string.racers) : getResources().getString(R.string.teams));
        } else {
            replaceString = getResources().getString(R.string.teams);
            optionId += 2;
        }

        showConfirmDialog(RaceUtils.formatString(msg, replaceString), optionId, true, true);
    }

    @Override
    protected void confirmedClicked(long optionId) {
        // Ids below 100 come from confirmRelayChange, so all racers are deleted before the change
        // is applied. Id 100 opens the subscription page with the account name and password.
        if (optionId < 100) {
            Race race = theApp.getCurrentRace();
            race.deleteAllRacers(0);
            if (optionId <= 1) { // Relay Switch
                // Ids 0 and 1 belong to the relay switch, and 1 means checked. For the mixed
                // switch, 3 means checked.
                relayOptionChanged((optionId > 0 ? true : false));
            } else { // Mixed Relay Switch
                mixedOptionChanged((optionId > 2 ? true : false));
            }
        } else if (optionId == 100) {
            new UrlNavigator(this).navigate(FenraroApplication.subscriptionUrl(), theApp.getAccountName(), theApp.getAccountPassword(), getString(R.string.update_subscription), getString(R.string.lap_setup));
        }
    }

    @Override
    protected void cancelConfirmClicked(long optionId) {
        // The race was never changed, so each switch is reset from the race's current value.
        if (optionId < 100) {
            Race race = theApp.getCurrentRace();
            if (optionId <= 1) { // Relay Switch
                relayRace.set(race.relayRace());
            } else { // Mixed Relay Switch
                mixedRace.set(race.mixedRelayRace());
            }
        }
    }

    /**
     * Turning relay on switches off mixed relay, names in any order, and time limits on the race
     * and every distance. The other switches, help texts, fragment and button are then refreshed.
     */
    private void relayOptionChanged(boolean isChecked) {
        Race race = theApp.getCurrentRace();

        race.setRelayRace(isChecked);
        if (race.relayRace()) {
            race.setMixedRelayRace(false);
            race.setNamesInAnyOrder(false);
            race.setTimeLimited(false);
            ArrayList<Distance> theDistances = race.getDistances();
            for (Distance theDistance : theDistances) {
                theDistance.setTimeLimited(false);
                theDistance.save();
            }
        }
        race.save(false);

        mixedRace.set(race.mixedRelayRace());
        recordLaps.set(race.multiLap());
        mixedHelp.setVisibility(race.mixedRelayRace() ? View.VISIBLE : View.GONE);
        relayHelp.setVisibility(race.relayRace() ? View.VISIBLE : View.GONE);
        showRemoveLapFragment(race);
        setRightNavButtonText();
    }

    private void mixedOptionChanged(boolean isChecked) {
        Race race = theApp.getCurrentRace();

        // Turning mixed relay on switches off plain relay, names in any order and handicaps.
        race.setMixedRelayRace(isChecked);
        if (race.mixedRelayRace()) {
            race.setRelayRace(false);
            race.setNamesInAnyOrder(false);
            race.setHandicaps(false);
        }
        race.save(false);

        relayRace.set(race.relayRace());
        recordLaps.set(race.multiLap());
        mixedHelp.setVisibility(race.mixedRelayRace() ? View.VISIBLE : View.GONE);
        relayHelp.setVisibility(race.relayRace() ? View.VISIBLE : View.GONE);

        showRemoveLapFragment(race);
        setRightNavButtonText();
    }

    /**
     * With laps on, a new fragment replaces any existing one on every call. With laps off,
     * whatever sits in lap_settings is removed.
     */
    private void showRemoveLapFragment(Race selectedRace) {
        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (selectedRace.multiLap()) {
            lapTimesOptionsFragment = new LapTimesOptionsFragment();
            ft.replace(R.id.lap_settings, lapTimesOptionsFragment);
        } else {
            Fragment fragment = fragmentManager.findFragmentById(R.id.lap_settings);
            if(fragment != null) {
                ft.remove(fragment);
            }
            lapTimesOptionsFragment = null;
        }
        ft.commit();
    }

    private void startExcludeLapsActivity() {
        Race openRace = theApp.getCurrentRace();
        Distance defaultDistance = openRace.getDefaultDistance();

        // The default distance's excluded-lap map is passed to ExcludeLaps.
        startActivity(ExcludeLaps.class, 0, defaultDistance.initExcludedHashMap());
    }

    @Override
    public void onExcludeLaps(boolean excluded) {
        Race race = theApp.getCurrentRace();
        // With multi-distance on, the label is always Distances, so lap changes only need a
        // refresh for single-distance races.
        if (!race.multiDistance()) {
            setRightNavButtonText();
        }
    }

    @Override
    public void onSkipLaps(boolean skip) {
        // Linkify makes links in the message clickable.
        if(skip && !skipPopupShown) {
            skipPopupShown = true;

            SpannableString message = new SpannableString(getString(R.string.skip_popup));
            Linkify.addLinks(message, Linkify.ALL);
            showAlert(message, true);
        }
    }

    @Override
    public void onLapNames(boolean customNames) {
        Race race = theApp.getCurrentRace();
        // Same rule as onExcludeLaps: only single-distance races can change label here.
        if (!race.multiDistance()) {
            setRightNavButtonText();
        }
    }

    @Override
    public void onLapCount(int lapCount) {
        Race race = theApp.getCurrentRace();
        // A lap count of 1 can hide the right button, so the button state is rechecked here.
        if (!race.multiDistance()) {
            setRightNavButtonText();
        }
    }
}
