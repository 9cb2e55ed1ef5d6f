/*
 * Screen where the user sets how results are built and shown for the current race: which result
 * groupings appear, team scoring, penalties, handicaps, excluded laps, results order and timing
 * precision. onCreate first corrects options that conflict, then hides the switches that do not
 * apply and connects every switch to one listener. That listener writes the toggle into the Race,
 * keeps at least one display option on, saves, and refreshes the option fragments and the right
 * button. The "Results" extra switches between setup mode (0) and results mode (nonzero), which
 * changes button labels, the screens launched and the checks run on leaving. Picker dialogs report
 * back through request codes 1 to 3, and confirm dialogs through results 1 to 4.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ResultOptions extends BaseActivity implements SelectionView.SelectionViewListener, NamePicker.NamePickerListener {

  /**
   * Zero in setup mode, nonzero when opened from results; read from the "Results" extra (default
   * 0) and forwarded in the extras of every setup screen launched from here.
   */
  private int results;
  /**
   * Reloaded in onStart, so edits made on child screens are seen when this screen returns to the
   * front.
   */
  private Race race;
  private WsSwitch categoryResults;
  private WsSwitch overallResults;
  private WsSwitch genderResults;
  private WsSwitch allRacersResults;
  private WsSwitch teamScoring;
  private WsSwitch penalties;
  private WsSwitch handicaps;
  private WsSwitch excludeLaps;
  private SelectionView resultsOrder;
  private SelectionView timingPrecision;
  /**
   * One listener shared by all switches; updateResultsOption works out which switch fired by
   * calling isMyButton on each.
   */
  private CompoundButton.OnCheckedChangeListener onChanged;

  /**
   * True only while onStart copies race values into the switches, so showAllRacersPopup does
   * nothing if those updates reach the change listener.
   */
  private boolean noPopups;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.resultoptions);

    Intent data = getIntent();
    results = data.getIntExtra("Results", 0);
    race = theApp.getCurrentRace(true);
    boolean splitTimer = theApp.isSplitTimer();
    // Runs before any view reads the race, so switch visibility and state are based on options
    // that have already been corrected and saved.
    validateRaceOptions(race);

    Resources res = getResources();
    // The left label names the screen Back returns to. In setup mode it is chosen by timing setup:
    // chip first, then an external timer without an external trigger, then hardware when not in
    // split-timer mode, otherwise racer or team depending on relay. In results mode it reads
    // "view" when the race has several result sets.
    if (results == 0) {
      if (race.chipTiming()) {
        navBar.setLeftButtonText(res.getString(R.string.Chip));
      }
      else if (race.useExternalTimer() && !race.useExternalTrigger()) {
        navBar.setLeftButtonText(res.getString(R.string.Timer));
      }
      else if (!theApp.isSplitTimer()) {
        navBar.setLeftButtonText(res.getString(R.string.Hardware));
      }
      else if (!race.relayRace()) {
        navBar.setLeftButtonText(res.getString(R.string.racer));
      }
      else {
        navBar.setLeftButtonText(res.getString(R.string.team));
      }
    }
    else {
      if (race.hasMultipleResultSets()) {
        navBar.setLeftButtonText(res.getString(R.string.view));
      }
      else {
        navBar.setLeftButtonText(res.getString(R.string.results));
      }
    }
    setRightNavButtonText();
    navBar.setTitle(res.getString(R.string.result_options));
    if (results == 0) {
      ((SpinnerNavBar)navBar).setTitleMenu(this, null);
    }
    else {
      ((SpinnerNavBar)navBar).hideSpinner();
    }

    // Goes to the first setup screen that applies, in the same order setRightNavButtonText uses
    // for its label. For example, with team scores and penalties both on, TeamScoringSetup opens
    // and penalties are reached from there. Excluded laps only count in results mode.
    setRightButtonOnClickListener((view) -> {
      HashMap<String, Object> extras = new HashMap<>();
      extras.put("Results", results);
      Race race = theApp.getCurrentRace();
      if (results != 0 && race.excludedLaps()) {
        if (race.multiDistance()) {
          startDistanceConfigActivity();
        }
        else {
          startExcludeLapsActivity();
        }
      }
      else if (race.teamScores()) {
        startActivity(TeamScoringSetup.class, 0, extras);
      }
      else if (race.penalties()) {
        startActivity(PenaltySetup.class, 0, extras);
      }
      else if (race.handicaps()) {
        startActivity(HandicapSetup.class, 0, extras);
      }
      else if (race.multiCategory()) {
        startActivity(CategorySetup.class, 0);
      }
      else if (race.isWaveStart()) {
        startActivity(WaveSetup.class, 0);
      }
      else if (!race.useNames()) {
        if (!showBibList(race)) {
          startActivity(StartList.class, 0);
        }
        else {
          startActivity(BibRange.class, 0);
        }
      }
      else if (!nameListShown && showNameList(race)) {
        showNamePicker();
      }
      else {
        startActivity(StartList.class, 0);
      }
      // Returning true lets the navigation go ahead.
      return true;
    });

    setLeftButtonOnClickListener((view) -> {
      if (results != 0) {
        // In results mode, an invalid team, penalty or handicap setup keeps the user here while
        // the confirm dialog offers to turn that feature off.
        if (!validateRaceConfiguration(race)) {
          return false; // Do not exit activity
        }
        // Gender results on a started race need every racer to have a gender, so racers without
        // one are given FemaleMale before results are rebuilt.
        if (race.isStarted() && race.genderResults()) {
          setValidGender();
        }
        // Asks an active live race's timer to rebuild with the new options.
        if (race.liveRace() && race.isRaceActive() && theApp.getRaceTimer() != null) {
          theApp.getRaceTimer().raceUpdated(true, false);
        }
      }
      return true;
    });

    addToolbarHelpBlogAndSettings(null);
    setGestureHandler();

    resultsOrder= (SelectionView)findViewById(R.id.results_order);
    resultsOrder.setListener(this);

    // Fragment visibility depends on the toggles, so the fragments are refreshed after each change
    // is saved.
    onChanged = (button, isChecked) -> {
      updateResultsOption(button);
      showRemoveFragment(theApp.getCurrentRace());
    };

    categoryResults = (WsSwitch)findViewById(R.id.category_results);
    categoryResults.setOnCheckedChangeListener(onChanged);
    if (!race.multiCategory()) {
      categoryResults.setVisibility(View.GONE);
    }

    overallResults = (WsSwitch)findViewById(R.id.distance_results);
    // With a single distance, per-distance results are the overall results, so the switch is
    // retitled.
    if (race.raceDistances().size() == 1) {
      overallResults.setTitle(res.getString(R.string.overall_results));
    }
    overallResults.setOnCheckedChangeListener(onChanged);

    genderResults = (WsSwitch)findViewById(R.id.gender_results);
    genderResults.setOnCheckedChangeListener(onChanged);
    // Gender results are hidden for relays and for split-timer mode unless the race records racer
    // gender.
    if (race.relayRace() && !race.racerGender() || splitTimer && !race.racerGender()) {
      genderResults.setVisibility(View.GONE);
    }

    allRacersResults = (WsSwitch)findViewById(R.id.all_results);
    allRacersResults.setOnCheckedChangeListener(onChanged);
    if (!race.multiDistance()) {
      allRacersResults.setVisibility(View.GONE);
    }

    timingPrecision = (SelectionView)findViewById(R.id.precision);
    timingPrecision.setListener(this);

    teamScoring = (WsSwitch)findViewById(R.id.team_scoring);
    teamScoring.setOnCheckedChangeListener(onChanged);
    // Team scoring is not offered for relays, and validateRaceOptions clears it for them.
    if (splitTimer || race.relayRace() || race.mixedRelayRace()) {
      teamScoring.setVisibility(View.GONE);
    }

    penalties = (WsSwitch)findViewById(R.id.penalties);
    penalties.setOnCheckedChangeListener(onChanged);
    // Predicted-time ordering rules out penalties and handicaps; onNamePickerResult shows and
    // hides these switches again when the order changes.
    if (splitTimer || race.getResultsOrder() == Race.ResultsOrder.PredictedTime) {
      penalties.setVisibility(View.GONE);
    }

    handicaps = (WsSwitch)findViewById(R.id.handicaps);
    handicaps.setOnCheckedChangeListener(onChanged);
    if (race.relayRace() || splitTimer || race.getResultsOrder() == Race.ResultsOrder.PredictedTime) {
      handicaps.setVisibility(View.GONE);
    }

    excludeLaps = (WsSwitch)findViewById(R.id.exclude_laps);
    excludeLaps.setOnCheckedChangeListener(onChanged);

    resultsOrder.setVisibility(splitTimer ? View.GONE : View.VISIBLE);
    timingPrecision.setVisibility(splitTimer ? View.GONE : View.VISIBLE);
    // Excluding laps is only offered in results mode for a completed, multi-lap race that is not
    // time limited and not in split-timer mode; its divider line is hidden with it.
    if (splitTimer || results == 0 || !race.completed() || !race.multiLap() || race.timeLimited()) {
      excludeLaps.setVisibility(View.GONE);
      findViewById(R.id.hline3).setVisibility(View.GONE);
    }

    if (splitTimer) {
      findViewById(R.id.hline).setVisibility(View.GONE);
      findViewById(R.id.hline2).setVisibility(View.GONE);
    }
    showRemoveFragment(race);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The flag is set around the state copy and cleared at the end, including after any resume
    // launch.
    noPopups = true;
    race = theApp.getCurrentRace();
    setRightNavButtonText();
    resultsOrder.setSelection(RaceUtils.resultsOrderToString(race.getResultsOrder(), getResources()));
    categoryResults.set(race.categoryResults());
    overallResults.set(race.overallResults());
    // Gender uses setSilent where the other switches use set.
    genderResults.setSilent(race.genderResults());
    allRacersResults.set(race.allRacersResults());
    teamScoring.set(race.teamScores());
    penalties.set(race.penalties());
    handicaps.set(race.handicaps());
    excludeLaps.set(race.excludedLaps());
    timingPrecision.setSelection(accuracyToString());

    // Reopens the screen recorded as next on the resume stack by comparing class names. An id of
    // ExcludeTopxFragment reopens ExcludeLaps, and an unknown id clears the whole stack.
    if (theApp.canResume()) {
      FenraroApplication.ActivityState top = theApp.getNextResumeActivcity();
      HashMap<String, Object> extras = new HashMap<>();
      extras.put("Results", results);
      if (top.getActivityId().compareTo(ExcludeTopxFragment.class.getName()) == 0) {
        startExcludeLapsActivity();
      }
      else if (top.getActivityId().compareTo(DistanceConfig.class.getName()) == 0) {
        startDistanceConfigActivity();
      }
      else if (top.getActivityId().compareTo(TeamScoringSetup.class.getName()) == 0) {
        startActivity(TeamScoringSetup.class, 0, extras);
      }
      else if (top.getActivityId().compareTo(PenaltySetup.class.getName()) == 0) {
        startActivity(PenaltySetup.class, 0, extras);
      }
      else if (top.getActivityId().compareTo(HandicapSetup.class.getName()) == 0) {
        startActivity(HandicapSetup.class, 0, extras);
      }
      else if (top.getActivityId().compareTo(CategorySetup.class.getName()) == 0) {
        startActivity(CategorySetup.class, 0);
      }
      else if (top.getActivityId().compareTo(WaveSetup.class.getName()) == 0) {
        startActivity(WaveSetup.class, 0);
      }
      else if (top.getActivityId().compareTo(BibRange.class.getName()) == 0) {
        startActivity(BibRange.class, 0);
      }
      else if (top.getActivityId().compareTo(StartList.class.getName()) == 0) {
        startActivity(StartList.class, 0);
      }
      else {
        theApp.clearResumeStack();
      }
    }
    noPopups = false;
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Repairs saved options before the screen shows them. With no display option on, overall results
   * is turned on. Predicted-time order clears penalties and handicaps together. Team scores are
   * cleared for relays. The race is saved only if something changed.
   */
  private void validateRaceOptions(Race race) {
    boolean saveRaceReq = false;
    if (!race.anyDisplayOptionOn()) {
      race.setOverallResults(true);
      saveRaceReq = true;
    }
    if (race.getResultsOrder() == Race.ResultsOrder.PredictedTime) {
      if (race.penalties() || race.handicaps()) {
        race.setPenalties(false);
        race.setHandicaps(false);
        saveRaceReq = true;
      }
    }
    if (race.teamScores() && (race.relayRace() || race.mixedRelayRace())) {
      race.setTeamScores(false);
      saveRaceReq = true;
    }
    if (saveRaceReq) {
      race.save(false);
    }
  }

  /**
   * Extras start from the default distance's excluded-lap map. Setup mode launches a resumable
   * screen; results mode uses a non-resumable one.
   */
  private void startExcludeLapsActivity() {
    HashMap<String, Object> extras = race.getDefaultDistance().initExcludedHashMap();
    extras.put("Results", results);
    if (results == 0) {
      startActivity(ExcludeLaps.class, 0, extras);
    }
    else {
      startNonResumableActivity(ExcludeLaps.class, extras, true);
    }
  }

  private void startDistanceConfigActivity() {
    HashMap<String, Object> extras = new HashMap<>();
    // Mode 0 is passed as given; its meaning is decided by DistanceConfig.
    extras.put("Mode", 0);
    extras.put("Results", results);
    if (results == 0) {
      startActivity(DistanceConfig.class, 0, extras, true);
    }
    else {
      startNonResumableActivity(DistanceConfig.class, extras, true);
    }
  }

  /**
   * Team scores, penalties and handicaps take the right button before the setup chain in both
   * modes. In results mode, if none of these nor excluded laps is on, no text is set and the
   * button is hidden.
   */
  private void setRightNavButtonText() {
    Resources res = getResources();
    if (results != 0 && race.excludedLaps()) {
      navBar.setRightButtonText(res.getString(R.string.exclude));
    }
    else if (race.teamScores()) {
      navBar.setRightButtonText(res.getString(R.string.team));
    }
    else if (race.penalties()) {
      navBar.setRightButtonText(res.getString(R.string.penalty));
    }
    else if (race.handicaps()) {
      navBar.setRightButtonText(res.getString(R.string.handicap));
    }
    else if (results == 0){
      if (race.multiCategory()) {
        navBar.setRightButtonText(res.getString(R.string.categories));
      }
      else if (race.isWaveStart()) {
        navBar.setRightButtonText(res.getString(R.string.waves));
      }
      else if (!race.useNames()) {
        // showBibList picks between a bib range screen and the start list, matching the right
        // button handler.
        if (showBibList(race)) {
          navBar.setRightButtonText(res.getString(R.string.bib_list));
        }
        else {
          navBar.setRightButtonText(res.getString(R.string.start_list));
        }
      }
      else if (!nameListShown && showNameList(race)) {
        navBar.setRightButtonText(res.getString(R.string.name_list));
      }
      else {
        navBar.setRightButtonText(res.getString(R.string.start_list));
      }
    }
    if (results != 0) {
      navBar.hideRightButton(!race.teamScores() && !race.penalties() && !race.handicaps() && !race.excludedLaps());
    }
  }

  /**
   * Applies the toggled switch to the race, applies its linked rules, then keeps the display
   * options valid and saves once at the end.
   */
  private void updateResultsOption(CompoundButton button) {
    if (categoryResults.isMyButton(button)) {
      race.setCategoryResults(button.isChecked());
    }
    else if (overallResults.isMyButton(button)) {
      race.setOverallResults(button.isChecked());
    }
    else if (genderResults.isMyButton(button)) {
      race.setGenderResults(button.isChecked());
      // Gender results need recorded gender, so racer gender is switched on with them.
      if (race.genderResults()) {
        race.setRacerGender(true);
      }
    }
    else if (allRacersResults.isMyButton(button)) {
      boolean allRacersPopup = theApp.getPreferences().getBoolean("AllRacersPopup", false);
      // Turning all-racers off, or turning it on once the popup has been answered, applies at
      // once. Before that, turning it on only shows the popup, and confirmedClicked sets the
      // option.
      if (allRacersPopup || !button.isChecked()) {
        race.setAllRacersResults(button.isChecked());
      }
      else {
        if (race.multiDistance() && allRacersResults.getVisibility() == View.VISIBLE) {
          showAllRacersPopup();
        }
      }
    }
    else if (teamScoring.isMyButton(button)) {
      race.setTeamScores(button.isChecked());
      // Team scoring type 1 is reset to type 0 when the race is time limited.
      if (race.teamScores() && race.timeLimited() && race.getTeamScoring().getType() == 1) {
        race.getTeamScoring().setType(0);
      }
    }
    else if (penalties.isMyButton(button)) {
      race.setPenalties(button.isChecked());
    }
    else if (handicaps.isMyButton(button)) {
      // Handicaps are refused for mixed relays, and the switch is set back off before anything is
      // saved.
      if (race.mixedRelayRace()) {
        showAlert(getString(R.string.relay_no_handicaps), true);
        handicaps.set(false);
        return;
      }
      race.setHandicaps(button.isChecked());
      // An age handicap needs each racer's age, so age is turned on and year of birth made
      // mandatory.
      if (race.handicaps() && race.getHandicap() != null && race.getHandicap().isAgeHandicap()) {
        race.setRacerAge(true);
        race.setAgeYobOptional(false);
      }
    }
    else if (excludeLaps.isMyButton(button)) {
      race.setExcludedLaps(button.isChecked());
    }

    // At least one display option must stay on; on a multi-distance race, all-racers results
    // counts as one. For example, if only category results were on and the user turns them off,
    // overall results is turned back on and its switch updated.
    if (!race.categoryResults() && !race.overallResults() && !race.genderResults() &&
       (!race.multiDistance() || !race.allRacersResults())) {
      race.setOverallResults(true);
      overallResults.set(race.overallResults());
    }
    // Excluding top finishers needs overall or gender results, so it is cleared when both are off.
    if (race.excludeTop() && !race.overallResults() && !race.genderResults()) {
      race.setExcludeTop(false);
    }

    setRightNavButtonText();
    race.save(false);
  }

  /**
   * Brings the three option containers in line with the race in one committed transaction. Each
   * one is either replaced with a new fragment or has its current fragment removed. Time-limited
   * options follow timeLimited, and predicted-time options follow the results order. Exclude-top
   * options need multiple categories, category results, overall or gender results, and not
   * split-timer mode.
   */
  private void showRemoveFragment(Race race) {
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    boolean splitTimer = theApp.isSplitTimer();
    if (race.timeLimited()) {
      transaction.replace(R.id.timelimited_container, new TimeLimitedOptionsFragment());
    }
    else {
      Fragment fragment = fragmentManager.findFragmentById(R.id.timelimited_container);
      if (fragment != null) {
        transaction.remove(fragment);
      }
    }
    if (!splitTimer && race.multiCategory() && race.categoryResults() && (race.overallResults() || race.genderResults())) {
      transaction.replace(R.id.exclude_container, new ExcludeTopxFragment());
    }
    else {
      Fragment fragment = fragmentManager.findFragmentById(R.id.exclude_container);
      if (fragment != null) {
        transaction.remove(fragment);
      }
    }
  
    if (race.getResultsOrder() == Race.ResultsOrder.PredictedTime) {
      transaction.replace(R.id.predicted_container, new PredictedTimeFragment());
    }
    else {
      Fragment fragment = fragmentManager.findFragmentById(R.id.predicted_container);
      if (fragment != null) {
        transaction.remove(fragment);
      }
    }
    
    transaction.commit();
  }

  private void showAllRacersPopup() {
    if (noPopups) {
      return;
    }
    // Uses result 1, which confirmedClicked and cancelConfirmClicked handle.
    showConfirmDialog(getResources().getString(R.string.all_racers_popup), 1L, true, true);
  }

  /**
   * Wraps all racer saves in one database transaction. endTransaction sits in finally so the
   * transaction is closed even if a save throws before it is marked successful.
   */
  private void setValidGender() {
    DatabaseOpenHelper db = theApp.getDatabase();
    db.beginTransaction();
    try {
      for (Racer racer : race.getRacers()) {
        if (racer.getGender() == Racer.Gender.None) {
          racer.setGender(Racer.Gender.FemaleMale);
          racer.save(false);
        }
      }
      db.setTransactionSuccessful();
    }
    finally {
      db.endTransaction();
    }
  }

  /**
   * Checks team scoring, then penalties, then handicaps, and only the first enabled feature that
   * fails is reported. Its dialog result (2, 3 or 4) tells confirmedClicked which feature to turn
   * off. The method returns false whenever a dialog was shown.
   */
  private boolean validateRaceConfiguration(Race race) {
    String errorMessage = null;
    String disableButtonText = null;
    int buttonResult = 0; 
    if (race.teamScores() && Validator.validateTeamScoringSettings(race) != Validator.Status.Success) {
      errorMessage = getString(R.string.error_teamscoring_config);
      disableButtonText = getString(R.string.teamscores_off);
      buttonResult = 2;
    }
    else if (race.penalties() && Validator.validatePenaltySettings(race) != Validator.Status.Success) {
      errorMessage = getString(R.string.error_penalties_config);
      disableButtonText = getString(R.string.penalties_off);
      buttonResult = 3;
    }
    else if (race.handicaps() && Validator.validateHandicapSettings(race) != Validator.Status.Success) {
      errorMessage = getString(R.string.error_handicaps_config);
      disableButtonText = getString(R.string.handicaps_off);
      buttonResult = 4;
    }
    if (errorMessage != null) {
      showConfirmDialog(errorMessage, buttonResult, disableButtonText, getString(R.string.Cancel));
    }
    return errorMessage == null;
  }

  @Override
  protected void confirmedClicked(long result) {
    // Result 1 is the all-racers popup accepted; results 2 to 4 come from
    // validateRaceConfiguration and turn off the failing feature. The race is saved for every
    // result.
    switch ((int)result) {
     case 1:
       race.setAllRacersResults(true);
       allRacersResults.set(race.allRacersResults());
       // Recording the answer stops the popup from appearing again.
       updateAllRacersPopupPreference();
      break;
     case 2:
       race.setTeamScores(false);
      break;
     case 3:
       race.setPenalties(false);
      break;
     case 4:
       race.setHandicaps(false);
      break;
    }
    race.save(false);

    // After turning off a broken feature from results mode, the screen closes as the left button
    // had intended.
    if (result >= 2 && result <= 4) {
      stopNonResumableActivity(true);
    }
  }

  @Override
  protected void cancelConfirmClicked(long result) {
    // Declining the all-racers popup also records the preference, so either answer shows the popup
    // only once.
    if (result == 1) {
      race.setAllRacersResults(false);
      race.save(false);
      allRacersResults.set(race.allRacersResults());
      updateAllRacersPopupPreference();
    }
  }

  private void updateAllRacersPopupPreference() {
    final SharedPreferences.Editor editor = theApp.getPreferences().edit();
    editor.putBoolean("AllRacersPopup", true);
    editor.apply();
  }

  /**
   * Opens a multi-select name list with the race's start-list names pre-checked; the picker
   * reports back under request code 2.
   */
  private void showNamePicker() {
    Intent intent = new Intent(this, NamePicker.class);
    HashMap<String, Object> hash = new HashMap<>();
    hash.put("ListType", 0);
    hash.put("ChoiceMode", 2);
    hash.put("AllowUnselect", true);

    ArrayList<CharSequence> checkedNames = new ArrayList<>();
    race.addStartListNames(checkedNames);
    hash.put("Checked", checkedNames);
    if (theApp.isPromo()) {
      // In promo mode the picker is capped at the racers still allowed. For example, a limit of 50
      // with 45 names checked allows 5 more, and 60 checked is clamped to 0.
      int remaining = theApp.getPromoRacerLimit() - checkedNames.size();
      if (remaining < 0) {
        remaining = 0;
      }
      hash.put("MaxSelected", remaining);
    }
    addExtrasFromHash(intent, hash);

    NamePicker picker = NamePicker.newInstance(intent, 2);
    picker.setListener(this);
    picker.show(getFragmentManager(), "name_picker");
  }

  @Override
  public void svOnSelectionClicked(SelectionView view, TextView titleView) {
    Intent intent = new Intent(this, NamePicker.class);
    HashMap<String, Object> hash = new HashMap<>();
    hash.put("ChoiceMode", 1);
    hash.put("AllowUnselect", false);
    hash.put("DismissOnSelect", true);
    hash.put("BackButtonText", getString(R.string.resultoptions));
    int code;
    if (view == resultsOrder) {
      code = 1;
      hash.put("ListType", 7);
      hash.put("Laps", race.multiLap());
      ArrayList<CharSequence> checked = new ArrayList<>();
      checked.add(RaceUtils.resultsOrderToString(race.getResultsOrder(), getResources()));
      hash.put("Checked", checked);
    }
    else {
      code = 3;
      hash.put("ListType", 19);
      ArrayList<CharSequence> checked = new ArrayList<>();
      checked.add(RaceUtils.timingPrecisionToString(race.getAccuracy(), getResources()));
      hash.put("Checked", checked);
    }
    hash.put("CurrentSelection", 0);
    addExtrasFromHash(intent, hash);

    NamePicker picker = NamePicker.newInstance(intent, code);
    picker.setListener(this);
    picker.show(getFragmentManager(), "name_picker");
  }

  @Override
  public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      // Code 1: new results order. If the new order is no longer by laps, lap penalties are turned
      // off and each distance's penalty count is reset to 1.
      if (requestCode == 1) {
        String selected = data.getStringExtra("Selection");
        if (!TextUtils.isEmpty(selected)) {
          resultsOrder.setSelection(selected);
          race.setResultsOrder(RaceUtils.stringToResultsOrder(selected, getResources()));
          if (!race.lapOrder() && race.lapPenalties()) {
            race.getPenalty().setLapPenalty(false);
            for (Distance distance : race.getDistances()) {
              distance.setPenaltyCount(1);
              distance.save();
            }
          }
          // Predicted time clears penalties and handicaps and hides their switches. Other orders
          // show penalties, and show handicaps unless the race is a relay.
          if (race.getResultsOrder() == Race.ResultsOrder.PredictedTime) {
            race.setPenalties(false);
            race.setHandicaps(false);
            penalties.setVisibility(View.GONE);
            handicaps.setVisibility(View.GONE);
          }
          else {
            penalties.setVisibility(View.VISIBLE);
            if (!race.relayRace()) {
              handicaps.setVisibility(View.VISIBLE);
            }
          }
          race.save(false);
          showRemoveFragment(race);
          setRightNavButtonText();
        }
      }
      else if (requestCode == 2) {
        nameListShown = true;
        String[] selectedNames = data.getStringArrayExtra("Selected");
        if (selectedNames != null) {
          for (String name : selectedNames) {
            race.addRacer(name, null);
          }
        }
        navBar.setRightButtonText(getResources().getString(R.string.start_list));
        startActivity(StartList.class, 0);
      }
      else if (requestCode == 3) {
        String selected = data.getStringExtra("Selection");
        race.setAccuracy(RaceUtils.stringToTimingPrecision(selected, getResources()));
        race.save(false);
        timingPrecision.setSelection(accuracyToString());
      }
    }
    else {
      // Closing the name picker without OK still moves on to the start list unless it reports
      // Cancelled; a missing flag counts as cancelled.
      if (requestCode == 2 && !data.getBooleanExtra("Cancelled", true)) {
        nameListShown = true;
        navBar.setRightButtonText(getResources().getString(R.string.start_list));
        startActivity(StartList.class, 0);
      }
    }
  }

  @Override
  public void onNamePickerNext(NamePicker picker, int requestCode, Intent data) {}

  @Override
  public void onNameAdded(NamePicker picker, String addedValue, int addCount) {}

  /**
   * Accuracy is in units per second, and the decimal count is log10 of it. For accuracy 100, log10
   * gives 2, so the format has two decimals and 1.0/100 shows as "0.01 secs". If formatting
   * throws, the label falls back to "1/100s"; accuracy 1 gives "1 sec".
   */
  private String accuracyToString() {
    if (race.getAccuracy() != 1) {
      try {
        String timingPrecision = RaceUtils.formatString("%%.%df secs", (int)Math.log10(race.getAccuracy()));
        return String.format(Locale.getDefault(), timingPrecision, 1.0/race.getAccuracy());
      }
      catch (Exception ex) {
        return String.format(Locale.getDefault(), "1/%ds", race.getAccuracy());
      }
    }
    return "1 sec";
  }
}
