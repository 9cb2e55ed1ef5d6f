/*
 * Lets the user pick a handicap system for the current race and shows the matching settings
 * fragment under the picker. onCreate sets up the nav bar, the forward button and the system
 * picker. The picker's callback stores the chosen type, saves it and swaps the fragment through
 * showRemoveFragment. The forward button runs the validator and moves on to categories, waves or
 * the start list only once the settings pass. onStart refreshes the system label from the stored
 * race, then either replays a pending resume target or closes the screen when the race no longer
 * uses handicaps.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class HandicapSetup extends BaseActivity
     implements NamePicker.NamePickerListener {
  /**
   * This activity provides selection of handicap system for Handicap races and shows edit screen for
   * Age, time, cat factors, percentages as required.
   *
   */

  /** Race object being displayed. */
  private Race race;
  /** The system view. */
  private TextView system;
  /** Results flag. Non-zero if displaying results screen, zero if setup screen */
  private int results;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    /** Set screen layout which holds the container for the handicap option fragments */
    setContentView(R.layout.handicapsetup);
    // A missing extra defaults to 0, so a plain launch opens the setup variant, which has the
    // title spinner and a forward button.
    results = getIntent().getIntExtra("Results", 0);
    race = theApp.getCurrentRace(true);
    // Without a current race nothing here can be shown, so the activity stops before any code
    // below touches race.
    if (race == null) {
      stopActivity(true);
      return;
    }

    Resources resources = getResources();
    setLeftNavButtonText();
    setRightNavButtonText();

    navBar.setTitle(resources.getString(R.string.handicap_setup));
    if (results == 0) {
      ((SpinnerNavBar) navBar).setTitleMenu(this, null);
    } else {
      ((SpinnerNavBar) navBar).hideSpinner();
    }
    // Each of the five recognised failure statuses shows its own alert and keeps the user on this
    // screen. Any other status falls through to navigation.
    setRightButtonOnClickListener(
        (v) -> {
          Validator.Status status = Validator.validateHandicapSettings(race);
          if (status == Validator.Status.MissingHandicapType) {
            showAlert(getString(R.string.error_handicap_system), true);
            return true;
          }
          if (status == Validator.Status.MissingLength) {
            showAlert(getString(R.string.error_phrftod_handicap), true);
            return true;
          }
          if (status == Validator.Status.MissingAorBFactor) {
            showAlert(getString(R.string.error_phrftot_handicap), true);
            return true;
          }
          if (status == Validator.Status.MissingEventType) {
            showAlert(getString(R.string.error_handicap_table), true);
            return true;
          }
          if (status == Validator.Status.MissingAutoMode) {
            showAlert(getString(R.string.error_time_handicap), true);
            return true;
          }
          // Same priority as setRightNavButtonText (categories before waves, waves before the
          // start list), so the button label and where it goes stay in step.
          if (race.multiCategory())
            startActivity(CategorySetup.class, 0);
          else if (race.isWaveStart())
            startActivity(WaveSetup.class, 0);
          else startActivity(StartList.class, 0);
          return true;
        });
    addToolbarHelp();
    addToolbarBlog();
    setGestureHandler();

    /** Show panel of handicap systems to select. */
    system = findViewById(R.id.handicap_system);
    system.setOnClickListener(
        (b) -> {
          Intent intent = new Intent(this, NamePicker.class);
          HashMap<String, Object> extras = new HashMap<>();
          extras.put("ListType", 9);
          extras.put("ChoiceMode", 1);
          Handicap handicap = race.getHandicap();
          ArrayList<String> checked = new ArrayList<>();
          // Type 0 means no system chosen yet (onStart labels it "choose one"), so the picker then
          // opens with no row checked.
          if (handicap.getType() != 0) {
            checked.add(RaceUtils.handicapTypeToString(handicap.getType(), getResources()));
          }
          extras.put("Checked", checked);
          addExtrasFromHash(intent, extras);
          NamePicker namePicker = NamePicker.newInstance(intent, 1);
          namePicker.setListener(this);
          namePicker.show(getFragmentManager(), "name_picker");
        });
    // Shows the settings panel for the type the race already has, so reopening the screen restores
    // the last layout.
    showRemoveFragment(race.getHandicap());
  }

  @Override
  public void onStart() {
    super.onStart();
    // Re-reads the current race on every start, rather than keeping the one from onCreate, before
    // labelling the system view.
    race = theApp.getCurrentRace();
    int handicapType = race.getHandicap().getType();
    if (handicapType == 0) system.setText(getResources().getString(R.string.choose_one));
    else system.setText(RaceUtils.handicapTypeToString(handicapType, getResources()));
    // When a resume sequence is pending, the next saved activity is launched only if it is one of
    // the three forward screens. Any other id clears the resume stack instead.
    if (theApp.canResume()) {
      final FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
      if (state.getActivityId().compareTo(CategorySetup.class.getName()) == 0)
        startActivity(CategorySetup.class, 0);
      else if (state.getActivityId().compareTo(WaveSetup.class.getName()) == 0)
        startActivity(WaveSetup.class, 0);
      else if (state.getActivityId().compareTo(StartList.class.getName()) == 0)
        startActivity(StartList.class, 0);
      else theApp.clearResumeStack();
    } else if (!race.handicaps()) {
      // A race that no longer uses handicaps has nothing to set here, so the screen closes.
      stopActivity(true);
    }
  }

  /**
   * In results mode (results non-zero) the forward button is hidden. Otherwise its label follows
   * the same order as the forward navigation.
   */
  private void setRightNavButtonText() {
    Resources resources = getResources();
    if (results == 0) {
      if (race.multiCategory()) {
        navBar.setRightButtonText(resources.getString(R.string.categories));
      } else if (race.isWaveStart()) {
        navBar.setRightButtonText(resources.getString(R.string.waves));
      } else {
        navBar.setRightButtonText(resources.getString(R.string.start_list));
      }
    } else navBar.hideRightButton(true);
  }

  /**
   * The back label follows a fixed priority: penalties, then team scores, then excluded laps
   * (results mode only), else result options.
   */
  private void setLeftNavButtonText() {
    Resources resources = getResources();
    if (race.penalties()) {
      navBar.setLeftButtonText(resources.getString(R.string.penalty));
    } else if (race.teamScores()) {
      navBar.setLeftButtonText(resources.getString(R.string.team));
    } else if (results != 0 && race.excludedLaps()) {
      navBar.setLeftButtonText(resources.getString(R.string.exclude));
    } else {
      navBar.setLeftButtonText(resources.getString(R.string.resultoptions));
    }
  }

  /**
   * Puts at most one settings fragment in the container, by type: 3, 4 and 12 share the option
   * fragment, 13 uses the factors fragment, and 5 uses the time fragment only when the race has
   * intervals. Any other type removes the fragment present, leaving just the picker. For example,
   * type 5 without intervals shows no panel.
   */
  private void showRemoveFragment(Handicap handicap) {
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    if (handicap.getType() == 4
        || handicap.getType() == 3
        || handicap.getType() == 12) {
      fragmentTransaction.replace(R.id.handicap_container, new HandicapOptionFragment());
    } else if (race.getHandicap().getType() == 13) {
      fragmentTransaction.replace(R.id.handicap_container, new HandicapFactorsFragment());
    } else if (race.getHandicap().getType() == 5 && race.hasIntervals()) {
      fragmentTransaction.replace(R.id.handicap_container, new TimeHandicapFragment());
    } else {
      Fragment existingFragment = fragmentManager.findFragmentById(R.id.handicap_container);
      if (existingFragment != null) {
        fragmentTransaction.remove(existingFragment);
      }
    }
    fragmentTransaction.commit();
  }

  @Override
  public void onNamePickerNext(NamePicker namePicker, int requestCode, Intent data) {}

  @Override
  public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
    // A cancelled or empty pick leaves the stored type untouched.
    if (resultCode == RESULT_OK) {
      String selection = data.getStringExtra("Selection");
      if (!TextUtils.isEmpty(selection)) {
        Handicap handicap = race.getHandicap();
        // The label is turned back into a type code through the same resource-based mapping that
        // pre-checks the picker row. The handicap is then saved on its own.
        handicap.setType(RaceUtils.stringToHandicap(selection, getResources()));
        handicap.save();
        // An age handicap turns racer age on and makes the age/YOB entry required, then saves the
        // race itself as well.
        if (handicap.isAgeHandicap()) {
          race.setRacerAge(true);
          race.setAgeYobOptional(false);
          race.save(false);
        }
        system.setText(selection);
        showRemoveFragment(handicap);
      }
    }
  }

  @Override
  public void onNameAdded(NamePicker namePicker, String name, int requestCode) {}
}
