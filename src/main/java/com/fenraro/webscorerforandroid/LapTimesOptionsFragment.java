/*
 * Lets the user edit a race's lap settings: excluded laps, skipped (per-distance) laps, custom lap
 * names, and the lap count or time-limited mode chosen through a number picker. Each switch
 * handler fetches the current race again, changes it and its distances, and saves them. It then
 * tells the host activity through LapTimesOptionsListener, which onAttach requires the activity to
 * implement. updateControls re-derives switch states and visibility from the race, and runs on
 * start and after most changes. The lap-count selector exists only in the single-distance layout,
 * so nLaps is null otherwise and every use checks it.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

// Editing of laps-related details in race details.
public class LapTimesOptionsFragment extends Fragment implements NumberPickerDialog.NumberPickerDialogListener, SelectionView.SelectionViewListener {

    /**
     * Lap-count selector; null in a multi-distance race, where the other layout is used.
     */
    private SelectionView nLaps;
    private WsSwitch excludeLaps;
    private WsSwitch skipLaps;
    private WsSwitch lapNames;
    private TextView extimeNote;
    private LapTimesOptionsListener listener;

    public interface LapTimesOptionsListener {
        void onExcludeLaps(boolean newValue);
        void onSkipLaps(boolean newValue);
        void onLapNames(boolean newValue);
        void onLapCount(int lapCount);
    }

    @Override
    public void onAttach(final Activity parentActivity) {
        super.onAttach(parentActivity);
        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming it, instead of later inside a handler.
            listener = (LapTimesOptionsListener) parentActivity;
        } catch (final ClassCastException ignored) {
            throw new ClassCastException(parentActivity + " must implement LapTimesOptionsListener");
        }
    }

    /**
     * Create the view for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final Race race = FenraroApplication.getInstance().getCurrentRace();
        final boolean multiDistance = race.multiDistance();
        View v;
        // Single-distance races get the layout with the lap-count selector; multi-distance races
        // get the other layout.
        if ( !multiDistance )
            v = inflater.inflate(R.layout.laptimes_details, container, false);
        else
            v = inflater.inflate(R.layout.multilaps_options, container, false);

        excludeLaps = v.findViewById(R.id.excludelaps_switch);
        excludeLaps.set(race.excludedLaps());
        excludeLaps.setOnCheckedChangeListener( (b,state)->{
            Race race1 = FenraroApplication.getInstance().getCurrentRace();
            race1.setExcludedLaps(state);
            // In a multi-distance race only the time-limited distances are changed.
            for( Distance distance : race1.raceDistances()) {
                // The second condition makes a single-distance race update every one of its
                // distances.
                if ( distance.isTimeLimited() || !race1.multiDistance()) {
                    distance.setExcludedLaps(state);
                    distance.save();
                }
            }
            if (race1.excludedLaps()) {
                // When turning on excluded laps, lap naming is on only if the race is not time limited.
                race1.setCustomLapNames(!race1.timeLimited());
            }
            race1.save(false);
            updateControls();

            if (listener != null && isAdded()) {
                listener.onExcludeLaps(race1.excludedLaps());
            }
        });

        skipLaps = v.findViewById(R.id.skiplaps_switch);
        skipLaps.set(race.skippedLaps());
        skipLaps.setVisibility(race.multiDistance() ? View.VISIBLE : View.GONE );
        skipLaps.setOnCheckedChangeListener((b,state)-> {
            Race race2 = FenraroApplication.getInstance().getCurrentRace();
            // The previous value tells a fresh switch-on apart from a repeat of the same state.
            boolean oldState = race2.skippedLaps();
            race2.setSkippedLaps(state);
            // Turning skip laps on forces custom lap names. If the race was time-limited, every
            // distance reverts to a fixed count of 2 laps, the selector shows 2 and the lap names
            // list is cleared. Turning the switch off only clears the flag before saving.
            if (race2.skippedLaps()) {
                race2.setCustomLapNames(true);
                if (race2.timeLimited()) {
                    // Cancel time limited lap count.
                    race2.setTimeLimited(false);
                    for (Distance distance : race2.getDistances()) {
                        distance.setLapCount(2);
                        distance.setTimeLimited(false);
                        distance.save();
                    }
                    if ( nLaps != null )
                        nLaps.setSelection("2");

                    race2.getLapNames().clear();
                }
                else if (!oldState && race2.multiDistance()) {
                    // When turning on choosing different laps for different distance,
                    // default the distances to the current default lap count.
                    int lapCount = race2.getLapCount();
                    // Example: with a race lap count of 4, each race distance is set to 4 laps and
                    // is no longer time-limited.
                    for (Distance distance : race2.raceDistances()) {
                        distance.setLapCount(lapCount);
                        distance.setTimeLimited(false);
                        distance.save();
                    }
                }
            }

            race2.save(false);
            updateControls();
            if (listener != null && isAdded()) {
                listener.onSkipLaps(race2.skippedLaps());
            }
        });

        lapNames = v.findViewById(R.id.lapnames_switch);
        lapNames.set(race.customLapNames());
        lapNames.setOnCheckedChangeListener((b,state)-> {
            Race race3 = FenraroApplication.getInstance().getCurrentRace();
            // While skip laps is on, custom names stay on whatever the switch says, and an attempt
            // to switch them off is undone on screen.
            if ( race3.skippedLaps()) {
                race3.setCustomLapNames(true);
                if (!state) {
                    // Do not allow turning off custom lap names if skip laps is on.
                    lapNames.set(race3.customLapNames());
                }
            }
            else
                race3.setCustomLapNames(state);
            if (race3.customLapNames() && race3.timeLimited()) {
                // Cancel time limited lap count if custom lap names is on.
                race3.setTimeLimited(false);
                for (Distance distance : race3.getDistances()) {
                    distance.setTimeLimited(false);
                    distance.save();
                }
                if (nLaps != null)
                    nLaps.setSelection(Integer.toString(race3.getLapCount()));
            }
            race3.save(false);
            if (listener != null)
                listener.onLapNames(race3.customLapNames());
        });

        // updateControls checks this note for null before using it.
        extimeNote = v.findViewById(R.id.timelimited_excluded_help);
        nLaps = null;
        if (!multiDistance) {
            nLaps = v.findViewById(R.id.lapcount_layout);
            nLaps.setListener(this);
        }

        if (FenraroApplication.getInstance().isSplitTimer()) {
            // Handle cases where the item is not applicable in a split-time timer.
            excludeLaps.setVisibility(View.GONE);
            skipLaps.setVisibility(View.GONE);
            lapNames.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateControls();
    }


    /**
     * Cancels time-limited mode on the race and on each time-limited distance, then shows the
     * fixed lap count in the selector; a race that is not time-limited is left unchanged.
     */
    private void turnOffExcludedLaps(Race race) {
        if ( race.timeLimited() ) {
            race.setTimeLimited(false);
            for( Distance distance : race.getDistances()) {
                if ( distance.isTimeLimited()) {
                    distance.setTimeLimited(false);
                    distance.save();
                }
            }
            if ( nLaps != null )
                nLaps.setSelection(Integer.toString(race.getLapCount()));
        }
    }

    public void updateControls() {
        Race race = FenraroApplication.getInstance().getCurrentRace();

        // Skip laps is offered only outside split timing, and only in a multi-distance race that
        // is not time-limited.
        if ( !FenraroApplication.getInstance().isSplitTimer())
            skipLaps.setVisibility(race.multiDistance() && !race.timeLimited() ? View.VISIBLE : View.GONE);
        else
            skipLaps.setVisibility(View.GONE);
        excludeLaps.set(race.excludedLaps());
        skipLaps.set(race.skippedLaps());
        lapNames.set(race.customLapNames());
        // Hide config items that don't apply to split-time timing
        excludeLaps.setVisibility(FenraroApplication.getInstance().isSplitTimer() ? View.GONE : View.VISIBLE);
        // Lap names are hidden for time-limited races as well as in split timing.
        lapNames.setVisibility(race.timeLimited() || FenraroApplication.getInstance().isSplitTimer() ? View.GONE : View.VISIBLE );

        if ( extimeNote != null) {
            // The note appears only for a single-distance, time-limited race with excluded laps.
            extimeNote.setVisibility(race.timeLimited() && race.excludedLaps() && !race.multiDistance() ? View.VISIBLE : View.GONE);
        }

        // isAdded guards the getResources calls below, which need the fragment to be attached.
        if ( nLaps != null && isAdded()) {
            if (!race.timeLimited()) {
                // Example: a count of 0 or 1 shows the select prompt and 5 shows "5"; in a
                // multi-distance race the number is shown even when below 2.
                int lapNumber = race.getLapCount();
                if (!race.multiDistance() && lapNumber < 2)
                    // It's not meaningful to have 1 lap, which means to have no lap.
                    // This is just a way to set up the default.
                    nLaps.setSelection(getResources().getString(R.string.select));
                else
                    nLaps.setSelection(String.format("%d", lapNumber));
            }
            else {
                nLaps.setSelection(getResources().getString(R.string.timelimited));
            }
        }
    }

    @Override
    public void onDialogPositiveClick(NumberPickerDialog dialog) {
        Race race = FenraroApplication.getInstance().getCurrentRace();

        // Only the lap-count dialog changes settings here, but the default distance and race are
        // saved, and the listener is told, for any request code.
        if ( dialog.getRequestCode() == R.id.lapcount_layout ) {

            // Setting the lap count.

            if ( race.customLapNames() || !dialog.isOptionChecked()) {
                // A fixed count is taken when custom names are on or the time-limited option is
                // unchecked; time-limited mode is then cleared on every distance.
                int newCount = dialog.getSelectedValue();
                race.setTimeLimited(false);
                for (Distance distance : race.getDistances()) {
                    distance.setTimeLimited(false);
                    distance.save();
                }
                // The default distance's excluded laps are captured before setLapCount and
                // reapplied after it, but only if the count did not shrink; otherwise null is
                // applied. Example: going from 5 laps to 8 keeps the list, going from 8 to 5
                // clears it.
                Distance defaultDistance = race.getDefaultDistance();
                ArrayList excludedLaps = null;
                if ( defaultDistance._getLapCount() <= newCount)
                    excludedLaps = defaultDistance.getExcludedLaps();
                race.setLapCount(newCount);
                defaultDistance.setExcludedLaps(excludedLaps);
            }
            else {
                // Time limited.
                race.setTimeLimited(true);
                // Time-limited mode drops the default distance's excluded laps and turns off skip
                // laps and custom names.
                if ( race.getDefaultDistance().hasExcludedLaps())
                    race.getDefaultDistance().setExcludedLaps(null); // Erase the old value.
                race.getDefaultDistance().setTimeLimited(true);
                race.setSkippedLaps(false); // Conflicting config.
                race.setCustomLapNames(false); // Conflicting config.
            }
            updateControls();
        }

        race.getDefaultDistance().save();
        race.save(false);
        if ( listener != null && isAdded())
            listener.onLapCount(race.getLapCount());
    }

    @Override
    public void onDialogNegativeClick(NumberPickerDialog dialog) {
        // No action.
    }

    @Override
    public void svOnSelectionClicked(SelectionView view, TextView tv) {
        Race race = FenraroApplication.getInstance().getCurrentRace();
        Resources res = getResources();
        // The picker starts at 2 for a time-limited race; otherwise it starts at the lap count
        // raised to at least 2, so 0 becomes 2 and 7 stays 7. Values range from 2 to 200.
        int defaultValue = 2;
        int minValue = 2;
        if (race.timeLimited())
            defaultValue = minValue;
        else
            defaultValue = Math.max( race.getLapCount(), minValue);

        NumberPickerDialog dialog = NumberPickerDialog.newInstance(res.getString(
                R.string.select_lap_count), defaultValue, minValue, 200);

        // The time-limited option is offered only outside split timing, without custom lap names
        // and for non-relay races; it starts checked when the race is already time-limited.
        dialog.setShowOption(!FenraroApplication.getInstance().isSplitTimer()
                && !race.customLapNames() && !race.relayRace());
        dialog.setOptionChecked(race.timeLimited());
        // This request code routes the result into the lap-count branch of onDialogPositiveClick.
        dialog.setRequestCode(R.id.lapcount_layout);
        dialog.setListener(this);
        BaseActivity parentActivity = (BaseActivity)getActivity();
        parentActivity.showDialog(dialog, "numberpicker");
    }
}
