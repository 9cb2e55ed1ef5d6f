/*
 * Settings screen for interval starts. It shows the current race's racers per interval and
 * smallest start interval in two selection views, and edits them through number and time picker
 * dialogs. A positive click in either dialog writes the value to the current race, refreshes that
 * row and saves the race. A switch is shown only when isPromo is true, or when isPro is true and
 * isSplitSubscription is false. Toggling it stores the split-timer mode in preferences and on the
 * application, then sets the race up for split timing or back to an accuracy of 10.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IntervalOptionsFragment extends Fragment implements NumberPickerDialog.NumberPickerDialogListener,
        TimePickerDialog.TimePickerDialogListener,
        SelectionView.SelectionViewListener {
    private SelectionView rpi;
    private SelectionView si;
    private WsSwitch uiMode;
    private TextView uiModeNote;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.interval_start_details, container, false);

        si = rootView.findViewById(R.id.smallest_interval);
        si.setListener(this);

        rpi = rootView.findViewById(R.id.interval_layout);
        rpi.setListener(this);

        uiMode = rootView.findViewById(R.id.uimode);
        uiMode.setOnCheckedChangeListener((button, checked) -> {
            FenraroApplication app = FenraroApplication.getInstance();
            int value = app.encodeProSplitMode(checked);
            SharedPreferences p = app.getPreferences();
            SharedPreferences.Editor editor = p.edit();
            // The encoded mode is saved under the ProSplitTimer key and also set on the
            // application object, so both places hold the same value.
            editor.putInt("ProSplitTimer", value);
            editor.apply();
            app.setProSplitTimer(value);
            // The mode is read back through decodeProSplitMode rather than taken from checked, and
            // that decoded value drives both the race setup and the note.
            boolean splits = app.decodeProSplitMode();
            if (splits) {
                app.getCurrentRace().initForSplitTiming();
            } else {
                app.getCurrentRace().setAccuracy(10);
            }
            // The note shows only while the switch itself is visible and split mode is on.
            uiModeNote.setVisibility(uiMode.getVisibility() == View.VISIBLE && splits ? View.VISIBLE : View.GONE);

        });

        FenraroApplication app = FenraroApplication.getInstance();
        uiMode.setVisibility(app.isPromo() || app.isPro() && !app.isSplitSubscription() ? View.VISIBLE : View.GONE);

        uiModeNote = rootView.findViewById(R.id.uimode_note);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The rows are refreshed from the current race on every start, so the values shown match
        // the race whenever the fragment becomes visible.
        Race race = FenraroApplication.getInstance().getCurrentRace();
        rpi.setSelection(String.format("%d", race.getRacersPerInterval()));
        si.setSelection(RaceUtils.formatTimeLong(race.getStartInterval()));
        boolean splits = FenraroApplication.getInstance().decodeProSplitMode();
        uiMode.set(splits);
        uiModeNote.setVisibility(uiMode.getVisibility() == View.VISIBLE && splits ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDialogPositiveClick(NumberPickerDialog dialog) {
        Race race = FenraroApplication.getInstance().getCurrentRace();
        race.setRacersPerInterval(dialog.getSelectedValue());
        rpi.setSelection(String.format("%d", race.getRacersPerInterval()));
        race.save(false);
    }

    @Override
    public void onDialogNegativeClick(NumberPickerDialog dialog) {

    }

    @Override
    public void onDialogPositiveClick(TimePickerDialog dialog) {
        // The picker returns minutes and seconds separately, and they are combined as minutes
        // times 60 plus seconds; for example, 1 and 30 give 90. The 60L makes the arithmetic long
        // before the cast back to int.
        long time = dialog.getSelectedMinutes() * 60L + dialog.getSelectedSeconds();
        Race race = FenraroApplication.getInstance().getCurrentRace();
        race.setStartInterval((int) time);
        si.setSelection(RaceUtils.formatTimeLong(race.getStartInterval()));
        race.save(false);
    }

    @Override
    public void onDialogNegativeClick(TimePickerDialog dialog) {

    }

    @Override
    public void svOnSelectionClicked(SelectionView selectionView, TextView view) {
        if (selectionView == rpi) {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            // In split-timer mode the picker allows 1 to 2 racers; otherwise it allows 1 to 100.
            boolean splits = FenraroApplication.getInstance().isSplitTimer();
            NumberPickerDialog dialog = NumberPickerDialog.newInstance(getResources()
                    .getString(R.string.select_racer_count), race.getRacersPerInterval(), 1, splits ? 2 : 100);
            dialog.setRequestCode(R.id.interval_layout);
            dialog.setListener(this);
            ((BaseActivity) getActivity()).showDialog(dialog, "numberpicker");
        } else if (selectionView == si) {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            TimePickerDialog dialog = TimePickerDialog.newInstance(getResources().
                    getString(R.string.select_smallest_interval), race.getStartInterval(), false, false, true, 100);

            // The two positive-click handlers are overloads chosen by dialog type, so this
            // fragment can be the listener for both pickers.
            dialog.setListener(this);
            ((BaseActivity) getActivity()).showDialog(dialog, "timepicker");
        }
    }
}
