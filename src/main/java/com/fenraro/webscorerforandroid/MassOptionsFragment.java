/*
 * A fragment that lets the user choose how a mass-start race records finishers, using three radio
 * buttons: use the start list, record names, or record bibs. A click updates the current Race,
 * saves it and reports the segment to the host activity through MassOptionsListener. Leaving
 * start-list mode on a race that was modified since creation first stores the target segment in
 * selectedSegment and shows a dialog. discardSaveContinue then applies the choice from that
 * dialog. updateControl re-derives the checked button from the race on start and after the dialog.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public class MassOptionsFragment extends Fragment {

    private SegmentedRadioGroup options;
    private MassOptionsListener listener;

    public interface MassOptionsListener {
        void onMassOptionChanged(final MassOptionsFragment fragment, final int selectedSegment);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            listener = (MassOptionsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement MassOptionsListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mass_start_details, container, false);

        this.options = view.findViewById(R.id.radiogrp_massoptions);
        // Each child is cast to RadioButton. The child order 0, 1, 2 is the segment order that
        // updateControl relies on.
        for (int i = 0; i < options.getChildCount(); i++) {
            RadioButton button = (RadioButton) options.getChildAt(i);
            button.setOnClickListener(v -> {
                boolean checked = ((RadioButton) v).isChecked();
                int segment = 0;
                Race currentRace = FenraroApplication.getInstance().getCurrentRace();

                switch (v.getId()) {
                    case R.id.radio_use_startlist:
                        if (checked) {
                            currentRace.setUseStartList(true);
                        }
                        break;
                    case R.id.radio_record_names:
                        if (checked) {
                            // The target segment is remembered and the method returns before
                            // saving or notifying. The button stays checked until the dialog
                            // outcome or updateControl corrects it.
                            if (currentRace.useStartList() && currentRace.modifiedSinceCreation()) {
                                selectedSegment = 1;
                                showContinueDiscardDialog();
                                return;
                            }

                            currentRace.setRecordNamesAtFinish(true);
                            segment = 1;
                        }

                        break;
                    case R.id.radio_record_bibs:
                        if (checked) {
                            if (currentRace.useStartList() && currentRace.modifiedSinceCreation())
                            {
                                selectedSegment = 2;
                                showContinueDiscardDialog();
                                return;
                            }

                            currentRace.setRecordBibsAtFinish(true);

                            segment = 2;
                        }

                        break;
                    default:
                        break;
                }

                // Leaving start-list mode resets every advanced option and deletes the racers
                // through clearAdvancedOptions, before the race is saved.
                if(!currentRace.useStartList()){
                    clearAdvancedOptions(currentRace);
                }
                currentRace.save(false);

                // The listener hears only about checked buttons. Segment 0 is reported for the
                // start list.
                if(checked && listener != null) {
                    listener.onMassOptionChanged(this, segment);
                }
            });
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateControl();
    }

    /**
     * The checks run in order: start list gives child 0, otherwise recording names gives child 1,
     * otherwise child 2.
     */
    private void updateControl() {
        Race race = FenraroApplication.getInstance().getCurrentRace();

        RadioButton selected =
                race.useStartList() ? (RadioButton) options.getChildAt(0) : (race.recordNamesAtFinish() ? (RadioButton) options.getChildAt(1) : (RadioButton) options.getChildAt(2));
        options.check(selected.getId());
    }

    public SegmentedRadioGroup getOptions() {
        return options;
    }

    /**
     * Holds 1 for record names or 2 for record bibs. It is set just before the dialog and read by
     * discardSaveContinue.
     */
    private int selectedSegment;

    public void showContinueDiscardDialog() {
        android.content.res.Resources res = getResources();
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        Race race = FenraroApplication.getInstance().getCurrentRace();


        String message = res.getString(R.string.discard_continue_race);
        TextView title = new TextView(getActivity());

        // The padding values are raw pixels, not density-independent units.
        int padLeft = 10; // in pixels
        int padTop = 5;
        int padRight = 5;
        int padBottom = 5;

        title.setPadding(padLeft, padTop, padRight, padBottom);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
        title.setText(String.format(message, race.getRaceName()));

        b.setCustomTitle(title);

        // which indexes existing_startlist_option. Indices 0 to 2 reach discardSaveContinue, but
        // only 0 and 1 change the race there. The others just save and refresh.
        b.setItems(R.array.existing_startlist_option, (dialog, which) -> {
            if (which <= 2) {
                discardSaveContinue(which);
            }

            dialog.dismiss();
        });

        AlertDialog alert = b.create();
        alert.setCanceledOnTouchOutside(false);
        // Cancelling, for example with Back, restores the radio group to the race's real mode.
        // Touching outside the dialog cannot cancel it.
        alert.setOnCancelListener(dialog -> updateControl());

        alert.show();
    }


    /**
     * Case 0 keeps the same race, resets its name and switches the recording mode. Case 1 stores
     * the current race as a finished Startlist and installs a new race as current in the chosen
     * mode. Afterwards the race is cleaned up, saved and redrawn.
     */
    private void discardSaveContinue(final int which) {
        FenraroApplication app = FenraroApplication.getInstance();
        Race race = app.getCurrentRace();

        switch (which) {

            case 0:    // continue
                race.setDefaultName();
                if(selectedSegment == 1) {
                    race.setRecordNamesAtFinish(true);
                } else {
                    race.setRecordBibsAtFinish(true);
                }
                break;

            case 1:    // discard as new startlist
                race.setObjectType(RaceHeader.ObjectType.Startlist);
                race.finish();
                race.save(false);

                app.clearCurrentRace();

                race = Race.createNewRace();
                app.setCurrentRace(race);
                app.saveCurrentRaceId(race);

                if(selectedSegment == 1) {
                    race.setRecordNamesAtFinish(true);
                } else {
                    race.setRecordBibsAtFinish(true);
                }

            default:
                break;
        }

        if(!race.useStartList()){
            clearAdvancedOptions(race);
        }

        race.save(false);
        updateControl();

        // The segment stored before the dialog is reported, because which is the dialog row rather
        // than a segment.
        if(!race.useStartList() && listener != null) {
            listener.onMassOptionChanged(this, selectedSegment);
        }
    }

    /**
     * Resets the race to plain settings: one lap, normal timing, no sync, fastest-time order and
     * every optional feature off. It also deletes the racers and saves the default distance. The
     * race itself is saved by the callers afterwards.
     */
    private void clearAdvancedOptions(Race race) {
        race.setMultiLap(false);
        race.setMultiDistance(false);
        race.setMultiCategory(false);
        race.setExcludedLaps(false);
        race.setTimeLimited(false);
        race.setTimingMode(Race.TimingMode.Normal);
        race.setOriginalTimingMode(Race.TimingMode.Normal);
        race.setSynchMode(Race.SynchMode.None);
        race.setResultsOrder(Race.ResultsOrder.FastestTime);
        race.setLiveRace(false);
        race.setPenalties(false);
        race.setHandicaps(false);
        race.setTeamScores(false);

        race.getDefaultDistance().setLapCount(1);
        race.deleteAllRacers(0);
        race.getDefaultDistance().save();

        race.setChipTiming(false);
    }
}
