/*
 * Drives a screen for editing the current race's team scoring settings, reading and writing the
 * TeamScoring object that the race holds. onCreate wires the selection rows and switches and sets
 * the nav buttons from the "Results" intent extra. onStart copies the saved settings into the
 * controls and may relaunch the next activity on the app's resume stack. Taps on selection rows
 * open a NamePicker or NumberPickerDialog, whose callbacks update TeamScoring, refresh the
 * dependent controls and save. A points fragment is shown only for scoring type 2 and is rebuilt
 * when the type or custom flag changes.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as listener for its own selection rows and for the name and number pickers it opens, so
 * every edit returns through the callback methods below.
 */
public class TeamScoringSetup extends BaseActivity implements SelectionView.SelectionViewListener, NumberPickerDialog.NumberPickerDialogListener, NamePicker.NamePickerListener {
    /**
     * Shared by all switches, so each toggle runs updateTeamOptions and then saves the race as
     * well.
     */
    private CompoundButton.OnCheckedChangeListener onChecked;
    /**
     * Value of the "Results" extra, 0 when absent; it picks the nav button texts and the way the
     * next screen is launched.
     */
    private int results;
    /**
     * Gates the scorer versus minimum-member cross-check in onDialogPositiveClick; with it false,
     * both counts are accepted as picked.
     */
    private boolean validateMinMembers = false;
    private Race race;
    /**
     * Set only while a CustomPointsFragment is shown, so activity and permission results can be
     * forwarded to it.
     */
    private CustomPointsFragment pointsFragment;
    private SelectionView scoreType;
    private SelectionView members;
    private SelectionView scorers;
    private TextView shortTeamNote;
    private SelectionView displacers;
    private TextView displacerNote;
    private WsSwitch combinedResults;
    private RelativeLayout combinePanel;
    private WsSwitch assignByGender;
    private SelectionView combineType;
    private WsSwitch categoryResults;
    private WsSwitch overallResults;
    private WsSwitch genderResults;
    private WsSwitch allRacersResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before findViewById calls further down can return the rows
        // and switches.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teamscoring);

        Intent intent = getIntent();
        // Example: when no "Results" extra is passed, results is 0, which shows the title spinner
        // and the result options back text.
        results = intent.getIntExtra("Results", 0);

        race = theApp.getCurrentRace(true);
        // Returning early leaves every view field unset, so nothing below may run without a race.
        if (race == null) {
            stopActivity();
            return;
        }
        Resources resources = getResources();

        if (!race.racerGender() && race.getTeamScoring().isCombinedGenderResults()) {
            /*
             * Go back to non-gender scoring when gender not available.
             */
            race.getTeamScoring().setCombineType(race.getTeamScoring().toNonGenderMethod());
            race.getTeamScoring().save();
        }

        // Case 2 always uses the team scores text; any value other than 0 and 2 uses the exclude
        // text only when the race has excluded laps.
        switch (results) {
            case 2:
                navBar.setLeftButtonText(resources.getString(R.string.team_scores));
                break;

            case 0:
                navBar.setLeftButtonText(resources.getString(R.string.resultoptions));
                break;

            default:
                if (race.excludedLaps())
                    navBar.setLeftButtonText(getString(R.string.exclude));
                else
                    navBar.setLeftButtonText(resources.getString(R.string.resultoptions));
        }

        // Only with results 0 does the title spinner get a menu; otherwise it is hidden.
        if (results == 0) {
            ((SpinnerNavBar) navBar).setTitleMenu(this, null);

        } else
            ((SpinnerNavBar) navBar).hideSpinner();

        setRightNavButtonText();

        navBar.setTitle(resources.getString(R.string.team_scoring_setup));
        // Tapping the right button first checks the settings and stays on this screen with an
        // alert if points for first, custom points or a combine method are missing.
        setRightButtonOnClickListener(view -> {
            Validator.Status status;
            status = Validator.validateTeamScoringSettings(race);
            if (status == Validator.Status.MissingPointsForFirst) {
                showAlert(getString(R.string.error_missing_pointsfor1st), true);
                return true;
            } else if (status == Validator.Status.MissingCustomPoints) {
                showAlert(getString(R.string.error_missing_custompoints), true);
                return true;
            } else if (status == Validator.Status.MissingCombineType) {
                showAlert(getString(R.string.error_missing_combinetype), true);
                return true;
            }

            Class<?> activity = null;

            // Penalty and handicap setup take precedence, in the same order that
            // setRightNavButtonText uses to label this button.
            if (race.penalties())
                activity = PenaltySetup.class;

            else if (race.handicaps())
                activity = HandicapSetup.class;
            else {
                // These three screens are launched here directly without the Results bundle, so
                // activity stays null and the block below is skipped.
                if (race.multiCategory())
                    startActivity(CategorySetup.class, 0);

                else if (race.isWaveStart())
                    startActivity(WaveSetup.class, 0);

                else
                    startActivity(StartList.class, 0);
            }

            if (activity != null) {

                HashMap<String, Object> bundle = new HashMap<>();
                bundle.put("Results", results);

                // A nonzero results value launches the next screen as non-resumable; with 0 it
                // goes through the normal start, which takes part in resuming.
                if (results != 0)
                    startNonResumableActivity(activity, bundle, true);

                else
                    startActivity(activity, 0, bundle);
            }

            return true;
        });

        addToolbarHelp();
        addToolbarBlog();

        setGestureHandler();
        // Registered before the switches are found, because every switch below takes this same
        // listener.
        onChecked = (view, isChecked) -> {
            updateTeamOptions(view);
            theApp.getCurrentRace().save(false);
        };

        scoreType = findViewById(R.id.scoretype);
        scoreType.setListener(this);

        members = findViewById(R.id.minimummembers);
        members.setListener(this);

        scorers = findViewById(R.id.scorersperteam);
        scorers.setListener(this);
        shortTeamNote = findViewById(R.id.shortteamnote);

        displacers = findViewById(R.id.displacersperteam);
        displacers.setListener(this);
        displacerNote = findViewById(R.id.displacernote);
        // Type 1 takes the time strings in updateScoringTypeControl, and both the displacer row
        // and the combined switch are hidden for it.
        if (race.getTeamScoring().getType() == 1)
            displacers.setVisibility(View.GONE);
        // The note always mirrors the displacer row, here and wherever that row's visibility
        // changes.
        displacerNote.setVisibility(displacers.getVisibility());


        combinedResults = findViewById(R.id.combined_results);
        combinedResults.setOnCheckedChangeListener(onChecked);
        if (race.getTeamScoring().getType() == 1)
            combinedResults.setVisibility(View.GONE);

        combinePanel = findViewById(R.id.combined_panel);

        combineType = findViewById(R.id.combine_type);
        combineType.setListener(this);

        assignByGender = findViewById(R.id.assign_points);
        assignByGender.setOnCheckedChangeListener(onChecked);
        // The combine panel stays visible only when the combined switch is shown and combined
        // results are already on.
        if (combinedResults.getVisibility() == View.GONE || !race.getTeamScoring().combinedResults())
            combinePanel.setVisibility(View.GONE);
        // The gender assignment switch is shown only when the race records racer gender.
        assignByGender.setVisibility(race.racerGender() ? View.VISIBLE : View.GONE);

        categoryResults = findViewById(R.id.category_results);
        categoryResults.setOnCheckedChangeListener(onChecked);
        if (!race.multiCategory())
            categoryResults.setVisibility(View.GONE);

        overallResults = findViewById(R.id.overall_results);
        overallResults.setOnCheckedChangeListener(onChecked);
        // With more than one race distance, the overall switch is retitled as distance results.
        if (race.raceDistances().size() > 1) {
            overallResults.setTitle(getString(R.string.distance_results));
        }

        genderResults = findViewById(R.id.gender_results);
        genderResults.setOnCheckedChangeListener(onChecked);

        allRacersResults = findViewById(R.id.all_results);
        allRacersResults.setOnCheckedChangeListener(onChecked);
        // Hidden unconditionally here and never shown again in this class, though its value is
        // still loaded in onStart.
        allRacersResults.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Settings are reloaded on every start, so values changed on later screens show up when
        // the user returns.
        race = theApp.getCurrentRace();
        TeamScoring t = race.getTeamScoring();
        updateScoringTypeControl(t);
        updateCombineTypeControl(t);
        members.setSelection(String.format(Locale.getDefault(), "%d", t.getMinMembers()));
        scorers.setSelection(String.format(Locale.getDefault(), "%d", t.getScoringMembers()));
        displacers.setSelection(String.format(Locale.getDefault(), "%d", t.getMaxDisplacers()));
        updateShortTeamControl(t);
        // Calling set here may reach the shared onChecked listener and save again; the values
        // written match the saved ones.
        combinedResults.set(t.combinedResults());
        assignByGender.set(t.isCombinedGenderResults());
        categoryResults.set(t.categoryResults());
        overallResults.set(t.overallResults());
        genderResults.set(t.genderResults());
        allRacersResults.set(t.allRacersResults());
        // Runs on every start, so a fresh fragment instance replaces any earlier one for type 2.
        showRemoveFragment();

        // When resuming, the stored activity id is matched against class names (compareTo equal to
        // 0 means an exact match) and that screen is started; an unknown id clears the whole
        // resume stack.
        if (theApp.canResume()) {
            FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
            if (state.getActivityId().compareTo(PenaltySetup.class.getName()) == 0) {
                startActivity(PenaltySetup.class, 0);

            } else if (state.getActivityId().compareTo(HandicapSetup.class.getName()) == 0) {
                startActivity(HandicapSetup.class, 0);

            } else if (state.getActivityId().compareTo(CategorySetup.class.getName()) == 0) {
                startActivity(CategorySetup.class, 0);

            } else if (state.getActivityId().compareTo(WaveSetup.class.getName()) == 0) {
                startActivity(WaveSetup.class, 0);

            } else if (state.getActivityId().compareTo(StartList.class.getName()) == 0) {
                startActivity(StartList.class, 0);

            } else {
                theApp.clearResumeStack();
            }
        }
    }

    /*
     * CREATES/ADDS OR REMOVES THE 'HIGH POINTS' SETTINGS FRAGMENT DEPENDING ON THE SETTING
     */
    private void showRemoveFragment() {

        // A transaction is always committed, even when it holds no operation because no fragment
        // is present.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        TeamScoring t = race.getTeamScoring();

        Fragment f;

        // Type 2 is the high points family; customHighPoints chooses the custom list fragment over
        // the plain one.
        if (t.getType() == 2) {

            if (t.customHighPoints()) {

                f = new CustomPointsFragment();

                pointsFragment = (CustomPointsFragment) f;
            } else {

                f = new HighPointsFragment();
            }

            fragmentTransaction.replace(R.id.highpoints_container, f);
        } else {
            // For other types, whatever fragment sits in the container is removed and the
            // reference dropped, so results are no longer forwarded.
            f = fm.findFragmentById(R.id.highpoints_container);
            if (f != null) {

                fragmentTransaction.remove(f);
            }

            pointsFragment = null;
        }

        fragmentTransaction.commit();
    }

    private void updateShortTeamControl(TeamScoring t) {
        // The short team note appears only for type 0; the minimum members row is hidden for type
        // 1, where minimum members is kept equal to scorers.
        shortTeamNote.setVisibility(t.getType() == 0 ? View.VISIBLE : View.GONE);
        members.setVisibility(t.getType() == 1 ? View.GONE : View.VISIBLE);
        members.setSelection(String.format(Locale.getDefault(), "%d", t.getMinMembers()));
    }

    /*
     * UPDATES THE 'SCORING METHOD' SELECTIONV WITH THE CURRENT SETTING
     */
    private void updateScoringTypeControl(TeamScoring t) {

        Resources resources = getResources();
        String value = "";
        // The string is built from the type plus its sub-flags; an unknown type leaves value
        // empty, which blanks the row.
        switch (t.getType()) {
            case 0:
                if (t.isPlaceOverall())
                    value = resources.getString(R.string.Points_overall);
                else
                    value = resources.getString(R.string.Points_team);

                break;

            case 1:

                if (t.isTimeScoreAvg())
                    value = resources.getString(R.string.Average_time);

                else if (t.isTimeScoreSlowest())
                    value = resources.getString(R.string.Slowest_time);

                else
                    value = resources.getString(R.string.Total_time);

                break;

            case 2:
                if (t.customHighPoints()) {

                    if (t.isPlaceOverall())
                        value = resources.getString(R.string.Custompoints_overall);

                    else
                        value = resources.getString(R.string.Custompoints_team);
                } else {

                    if (t.isPlaceOverall())
                        value = resources.getString(R.string.Highpoints_overall);

                    else
                        value = resources.getString(R.string.Highpoints_team);
                }

                break;
        }

        scoreType.setSelection(value);
    }

    /*
     * UPDATES THE 'COMBINE METHOD' SELECTION WITH THE CURRENT SETTING
     */
    private void updateCombineTypeControl(TeamScoring t) {
        Resources resources = getResources();
        String value = "";
        // Values 1 and 3 both show by distance and 2 and 4 both show by category, the higher pair
        // being what onNamePickerResult stores when gender assignment is on; 0 or any other value
        // shows the select prompt or nothing.
        switch (t.getCombineType()) {

            case 0:
                value = resources.getString(R.string.select);
                break;

            case 1:
                value = resources.getString(R.string.by_distance);
                break;

            case 2:
                value = resources.getString(R.string.by_category);
                break;

            case 3:
                value = resources.getString(R.string.by_distance);
                break;

            case 4:
                value = resources.getString(R.string.by_category);
                break;
        }

        combineType.setSelection(value);
    }

    /*
     * UPDATE THE CONTROLS ACCORDING TO WHAT CONTROLS MAKE SENSE WHERE 'COMBINED RESULTS' ENABLED/DISABLED
     */
    private void updateControls() {
        TeamScoring t = race.getTeamScoring();
        // Turning combined results on hides the category, overall and gender result switches and
        // the displacer row; category results also needs a multi-category race.
        combinePanel.setVisibility(t.combinedResults() ? View.VISIBLE : View.GONE);
        assignByGender.setVisibility(race.racerGender() ? View.VISIBLE : View.GONE);
        categoryResults.setVisibility(race.multiCategory() && !t.combinedResults() ? View.VISIBLE : View.GONE);
        overallResults.setVisibility(t.combinedResults() ? View.GONE : View.VISIBLE);
        genderResults.setVisibility(t.combinedResults() ? View.GONE : View.VISIBLE);
        if (t.combinedResults())
            displacers.setVisibility(View.GONE);

        else
            displacers.setVisibility(t.getType() == 1 ? View.GONE : View.VISIBLE);
        displacerNote.setVisibility(displacers.getVisibility());
    }

    private void setRightNavButtonText() {
        // With results 2 the right button is always hidden; for other nonzero values it is shown
        // only when penalties or handicaps come next.
        if (results == 2) {
            navBar.hideRightButton(true);

        } else {
            Resources resources = getResources();

            if (race.penalties())
                navBar.setRightButtonText(resources.getString(R.string.penalty));

            else if (race.handicaps())
                navBar.setRightButtonText(resources.getString(R.string.handicap));

            else if (results == 0) {
                if (race.multiCategory())
                    navBar.setRightButtonText(resources.getString(R.string.categories));

                else if (race.isWaveStart())
                    navBar.setRightButtonText(resources.getString(R.string.waves));

                else
                    navBar.setRightButtonText(resources.getString(R.string.start_list));

            } else
                navBar.hideRightButton(true);
        }
    }

    private void updateTeamOptions(CompoundButton v) {
        TeamScoring t = race.getTeamScoring();
        // isMyButton maps the raw CompoundButton back to the owning switch, so each branch changes
        // exactly one setting.
        if (combinedResults.isMyButton(v)) {

            t.setCombinedResults(v.isChecked());
            if (t.combinedResults()) {

                // Combined results force displacers to 0 in both the settings and the row,
                // matching the hidden row from updateControls.
                t.setMaxDisplacers(0);
                displacers.setSelection("0");
            }

            updateControls();
        } else if (assignByGender.isMyButton(v)) {

            // Toggling keeps the distance or category choice and only swaps between its gender and
            // non-gender code.
            if (v.isChecked()) t.setCombineType(t.toGenderMethod());

            else t.setCombineType(t.toNonGenderMethod());

            Log.d("TSS", String.format("New combine method %d", t.getCombineType()));

        } else if (categoryResults.isMyButton(v)) t.setCategoryResults(v.isChecked());

        else if (overallResults.isMyButton(v)) t.setOverallResults(v.isChecked());

        else if (genderResults.isMyButton(v)) t.setGenderResults(v.isChecked());

        else if (allRacersResults.isMyButton(v)) t.setAllRacersResults(v.isChecked());

        // Saved after every switch change, including one that matches no branch.
        t.save();
    }

    @Override
    public void svOnSelectionClicked(SelectionView sv, TextView tv) {
        Intent intent;
        HashMap<String, Object> bundle;
        TeamScoring t = race.getTeamScoring();
        if (sv == scoreType) {
            Resources resources = getResources();
            intent = new Intent(this, NamePicker.class);
            bundle = new HashMap<>();
            // list type 8: scoring methods
            bundle.put("ListType", 8);
            bundle.put("ChoiceMode", ListView.CHOICE_MODE_SINGLE);

            int i;
            String[] a = resources.getStringArray(R.array.scoringmethods);
            ArrayList<Object> checked = new ArrayList<>();
            // Index into the scoringmethods array mirrors the mapping in onNamePickerResult, so
            // the current method shows as checked. Worked example: type 2, custom, overall gives i
            // = 2 + 5 + 1 = 8; type 1 slowest gives 1 + 1 + 2 = 4; type 0 overall gives 1.
            if (t.getType() >= 0 && t.getType() < a.length) {
                i = t.getType();

                if (i == 0) {

                    if (t.isPlaceOverall()) i++;

                } else if (i == 1) {
                    i++;

                    if (t.isTimeScoreAvg()) i++;

                    else if (t.isTimeScoreSlowest()) i += 2;
                } else {

                    i += t.customHighPoints() ? 5 : 3;

                    if (t.isPlaceOverall()) i++;
                }

                checked.add(a[i]);
            }

            bundle.put("Checked", checked);
            addExtrasFromHash(intent, bundle);

            NamePicker picker = NamePicker.newInstance(intent, 8);
            picker.setListener(this);
            picker.show(getFragmentManager(), "name_picker");
        } else if (sv == members) {
            // Minimum members and scorers both range from 1 to 100; displacers below allow 0.
            NumberPickerDialog npd = NumberPickerDialog.newInstance(getResources().getString(R.string.select_member_count), t.getMinMembers(), 1, 100);
            npd.setRequestCode(R.id.minimummembers);
            npd.setListener(this);
            showDialog(npd, "numberpicker");
        } else if (sv == scorers    ) {
            // The request codes reuse the row view ids so onDialogPositiveClick can tell the three
            // number pickers apart.
            NumberPickerDialog npd = NumberPickerDialog.newInstance(getResources().getString(R.string.select_racer_count), t.getScoringMembers(), 1, 100);
            npd.setRequestCode(R.id.scorersperteam);
            npd.setListener(this);
            showDialog(npd, "numberpicker");
        } else if (sv == displacers) {
            // While combined results are on, tapping the displacer row does nothing, keeping
            // displacers at 0.
            if (!t.combinedResults()) {
                NumberPickerDialog npd = NumberPickerDialog.newInstance(getResources().getString(R.string.select_racer_count), t.getMaxDisplacers(), 0, 100);
                npd.setRequestCode(R.id.displacersperteam);
                npd.setListener(this);
                showDialog(npd, "numberpicker");
            }
        } else if (sv == combineType) {
            Resources resources = getResources();
            intent = new Intent(this, NamePicker.class);
            bundle = new HashMap<>();
            // list type 23: combine methods
            bundle.put("ListType", 23);
            bundle.put("ChoiceMode", ListView.CHOICE_MODE_SINGLE);
            bundle.put("Title", resources.getString(R.string.combine_method));
            bundle.put("Help", resources.getString(R.string.combine_help));

            int i;
            String[] a = resources.getStringArray(R.array.combinemethods);
            ArrayList<Object> checked = new ArrayList<>();

            // The non-gender code 1 or 2 is checked as entry 0 or 1 of combinemethods; 0 or any
            // code past the array end checks nothing.
            i = t.toNonGenderMethod();
            if (i > 0 && (i - 1) < a.length) checked.add(a[i - 1]);

            bundle.put("Checked", checked);

            addExtrasFromHash(intent, bundle);

            NamePicker picker = NamePicker.newInstance(intent, 23);
            picker.setListener(this);
            picker.show(getFragmentManager(), "name_picker");
        }
    }

    @Override
    public void onNamePickerResult(int listType, int buttonId, Intent data) {
        // Cancelled pickers and empty selections leave the settings untouched.
        if (buttonId != RESULT_OK) return;

        String s = data.getStringExtra("Selection");
        if (TextUtils.isEmpty(s))
            return;

        boolean found = false;
        int i = 0;
        Resources resources = getResources();
        TeamScoring t = race.getTeamScoring();

        // Selections are matched case-insensitively against scoringmethods by position: 0 and 1
        // are points by team or overall, 2 to 4 total, average and slowest time, 5 and 6 high
        // points by team or overall, 7 and 8 custom points by team or overall.
        if (listType == 8) {
            // The old type is kept in i so the fragment is rebuilt below only when the method
            // family really changed.
            i = t.getType();
            boolean wasHighPoints = t.customHighPoints();

            // The custom flag is cleared first, so only the two custom-points choices set it
            // again, and a refused time choice restores it.
            t.setCustomHighPoints(false);
            String[] a = resources.getStringArray(R.array.scoringmethods);

            if (s.equalsIgnoreCase(a[0])) {

                scoreType.setSelection(resources.getString(R.string.Points_team));

                t.setType(0);
                t.setPlaceOverall(false);
                displacers.setVisibility(View.VISIBLE);
                combinedResults.setVisibility(View.VISIBLE);

            } else if (s.equalsIgnoreCase(a[1])) {

                scoreType.setSelection(resources.getString(R.string.Points_overall));

                t.setType(0);
                t.setPlaceOverall(true);
                displacers.setVisibility(View.VISIBLE);
                combinedResults.setVisibility(View.VISIBLE);

            } else if (s.equalsIgnoreCase(a[2]) || s.equalsIgnoreCase(a[3]) || s.equalsIgnoreCase(a[4])) {

                // A time-limited race refuses every time choice; type, flags and controls keep
                // their old values, but the code below still refreshes and saves.
                if (race.timeLimited()) {//Can't score by 'time.

                    showAlert(String.format(getString(R.string.error_no_combining_times), s), true);
                    t.setCustomHighPoints(wasHighPoints);
                } else {

                    // Time scoring cannot be combined, so combined results are switched off and
                    // the switch hidden before the type changes.
                    t.setCombinedResults(false);
                    combinedResults.set(false);
                    combinedResults.setVisibility(View.GONE);

                    // Only one of the two sub-flags can end up true; both false means total time.
                    t.setTimeScoreAvg(s.equalsIgnoreCase(a[3]));
                    t.setTimeScoreSlowest(s.equalsIgnoreCase(a[4]));
                    t.setType(1);
                    t.setPlaceOverall(false);

                    // Time scoring keeps minimum members equal to scorers, which is why the
                    // minimum row is hidden for type 1.
                    t.setMinMembers(t.getScoringMembers());

                    if (t.isTimeScoreAvg()) scoreType.setSelection(resources.getString(R.string.Average_time));

                    else if (t.isTimeScoreSlowest()) scoreType.setSelection(resources.getString(R.string.Slowest_time));

                    else scoreType.setSelection(resources.getString(R.string.Total_time));

                    displacers.setVisibility(View.GONE);
                }
            } else if (s.equalsIgnoreCase(a[5])) {
                scoreType.setSelection(resources.getString(R.string.Highpoints_team));

                t.setType(2);
                t.setPlaceOverall(false);

                displacers.setVisibility(View.VISIBLE);
                combinedResults.setVisibility(View.VISIBLE);

            } else if (s.equalsIgnoreCase(a[6])) {
                scoreType.setSelection(resources.getString(R.string.Highpoints_overall));

                t.setType(2);
                t.setPlaceOverall(true);

                displacers.setVisibility(View.VISIBLE);
                combinedResults.setVisibility(View.VISIBLE);

            } else if (s.equalsIgnoreCase(a[7])) {
                scoreType.setSelection(resources.getString(R.string.Custompoints_team));

                t.setType(2);
                t.setCustomHighPoints(true);
                t.setPlaceOverall(false);

                displacers.setVisibility(View.VISIBLE);
                combinedResults.setVisibility(View.VISIBLE);

            } else if (s.equalsIgnoreCase(a[8])) {
                scoreType.setSelection(resources.getString(R.string.Custompoints_overall));

                t.setType(2);
                t.setCustomHighPoints(true);
                t.setPlaceOverall(true);

                displacers.setVisibility(View.VISIBLE);
                combinedResults.setVisibility(View.VISIBLE);
            }

            displacerNote.setVisibility(displacers.getVisibility());

            // updateControls runs after the branch so combined results can override the
            // visibilities that the branch just set.
            updateControls();
            t.save();

            // Refreshes the short team note and minimum row for the new type, and shows the
            // possibly changed minimum count.
            updateShortTeamControl(t);
            // Example: moving from high points by team (type 2, not custom) to custom points by
            // team keeps type 2 but flips the custom flag, so the fragment is swapped for
            // CustomPointsFragment.
            if (i != t.getType() || wasHighPoints != t.customHighPoints())//When
                //scoring
                //method changes
                showRemoveFragment();

        } else if (listType == 23) {
            found = false;

            String[] a = resources.getStringArray(R.array.combinemethods);

            // Example: picking entry 1 (by category) stores 4 when gender assignment is on or
            // already in use, and 2 when it is off.
            int offset = (t.isCombinedGenderResults() || assignByGender.isOn()) ? 3 : 1;

            // Only the first two entries of combinemethods are matched; a selection matching
            // neither leaves found false and changes nothing.
            for (i = 0; i < 2; i++) {
                if (s.equalsIgnoreCase(a[i])) {

                    found = true;
                    break;
                }
            }

            if (found) {
                t.setCombineType(offset + i);
                t.save();
                updateCombineTypeControl(t);

                Log.d("TSS", String.format("Changed combine method to %d", t.getCombineType()));
            }
        }
    }

    @Override
    public void onNameAdded(NamePicker picker, String newName, int position) {
    }

    @Override
    public void onNamePickerNext(NamePicker picker, int listType, Intent data) {
    }

    @Override
    public void onDialogPositiveClick(NumberPickerDialog dialog) {
        TeamScoring t = race.getTeamScoring();

        if (dialog.getRequestCode() == R.id.minimummembers) {
            // With the check on, a minimum below the scorer count is refused and an alert shows
            // both numbers.
            if (validateMinMembers && dialog.getSelectedValue() < t.getScoringMembers()) {
                showAlert(String.format(getString(R.string.error_team_min_members),
                        dialog.getSelectedValue(),
                        t.getScoringMembers()), true);
            } else {

                t.setMinMembers(dialog.getSelectedValue());
                members.setSelection(String.format(Locale.getDefault(), "%d", t.getMinMembers()));
            }
        } else if (dialog.getRequestCode() == R.id.scorersperteam) {
            // Same rule from the other side: scorers may not exceed the current minimum when the
            // check is on.
            if (validateMinMembers && dialog.getSelectedValue() > t.getMinMembers()) {
                showAlert(String.format(getString(R.string.error_team_min_members), t.getMinMembers(), dialog.getSelectedValue()), true);
            } else {

                t.setScoringMembers(dialog.getSelectedValue());
                // Under time scoring, a new scorer count also becomes the minimum, so the two
                // cannot drift apart.
                if (t.getType() == 1)
                    /* When scoring by time, only the scoring # or members on a team is used. */
                    t.setMinMembers(t.getScoringMembers());
                scorers.setSelection(String.format(Locale.getDefault(), "%d", t.getScoringMembers()));
            }
        } else if (dialog.getRequestCode() == R.id.displacersperteam) {
            t.setMaxDisplacers(dialog.getSelectedValue());
            displacers.setSelection(String.format(Locale.getDefault(), "%d", t.getMaxDisplacers()));
        }

        // Saved after every positive click, including a refused value, which leaves the settings
        // as they were.
        t.save();
    }

    @Override
    public void onDialogNegativeClick(NumberPickerDialog dialog) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results are handed only to the custom points fragment; when another fragment or none is
        // shown, they are dropped here.
        if (pointsFragment != null) pointsFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results follow the same rule and reach the custom points fragment only while
        // it is shown.
        if (pointsFragment != null) pointsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
