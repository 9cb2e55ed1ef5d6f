/*
 * Edits the trigger settings of the application's current race: the flicType switch, a dead time
 * selection, a timer-block switch and a field that records a hardware key. updateControls shows
 * each control only when the race uses that kind of trigger, and it is run again in onStart so the
 * controls reflect the stored Race. Each change is written straight to the current Race and saved
 * with save(false). Key capture works only if the host activity forwards its key events to
 * dispatchKeyEvent. The dead time is picked in a ListPicker activity whose result returns under
 * the request code R.id.dead_time.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TriggerOptionsFragment extends Fragment implements SelectionView.SelectionViewListener {
    private static final String TRIGGER_TYPE = "TriggerType";
    /**
     * A button key of 0 means no key has been recorded. It decides both the prompt label and
     * whether onStart moves focus to the key field.
     */
    private static final int KEY_CODE_NONE = 0;

    private BinarySwitch flicType;
    private TextView flicNote;
    private SelectionView deadTime;
    private WsSwitch blockSignals;
    private TextView blockNote;
    private RelativeLayout keyCodeLayout;
    private EditText keyCode;
    private LinearLayout llRoot;

    /**
     * Read only from the arguments set in newInstance, and 0 if none were given. A value of 2
     * enables key capture.
     */
    private int triggerType;

    public static TriggerOptionsFragment newInstance(int triggerType) {
        TriggerOptionsFragment fragment = new TriggerOptionsFragment();
        Bundle args = new Bundle();
        args.putInt(TRIGGER_TYPE, triggerType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            triggerType = getArguments().getInt(TRIGGER_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trigger_options, container, false);

        flicType = (BinarySwitch) view.findViewById(R.id.flic_type);
        // Acts only when the clicked radio button is checked and belongs to this switch. Choosing
        // the onoff_off side stores isFlic2Button as true, matching the inverted set in
        // updateControls, which then refreshes the note's visibility.
        flicType.setOnClickListener(v -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();

            if (((RadioButton) v).isChecked() && flicType.isMyButton(v)) {
                race.setIsFlic2Button(v.getId() == R.id.onoff_off);
                race.save(false);
                updateControls(race);
            }
        });
        flicNote = (TextView) view.findViewById(R.id.flic_note);

        deadTime = (SelectionView) view.findViewById(R.id.dead_time);
        deadTime.setListener(this);

        blockSignals = (WsSwitch) view.findViewById(R.id.block_switch);
        blockSignals.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Race race = FenraroApplication.getInstance().getCurrentRace();
            race.setTimerBlocked(isChecked);
            race.save(false);
        });
        blockNote = (TextView) view.findViewById(R.id.block_note);

        keyCodeLayout = (RelativeLayout) view.findViewById(R.id.keycode_layout);
        keyCode = (EditText) view.findViewById(R.id.keycode);
        // Focusing the field shows the press-a-button prompt. The next key-down while it stays
        // focused is recorded by dispatchKeyEvent.
        keyCode.setOnFocusChangeListener((v, hasFocus) -> {
            Log.d("KEYCODE", String.format("Has focus:%b", hasFocus));

            if (hasFocus) {
                keyCode.setText(R.string.press_button);
            }
        });

        llRoot = (LinearLayout) view.findViewById(R.id.layout_root);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Race race = FenraroApplication.getInstance().getCurrentRace();
        updateControls(race);

        // With key capture enabled and no key stored, focus goes to the field so the user's first
        // press is recorded.
        if ((triggerType == 2) && (race.getButtonKey() == KEY_CODE_NONE)) {
            keyCode.requestFocus();
        }
    }

    /**
     * Returns true to consume the event only while capturing. Otherwise it returns false so the
     * host handles the key normally.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Race race = FenraroApplication.getInstance().getCurrentRace();

        if ((triggerType == 2) &&
                (event.getAction() == KeyEvent.ACTION_DOWN) &&
                keyCode.hasFocus()) {

            race.setButtonKey(event.getKeyCode());

            // Modifier bit mask: 1 = Alt, 2 = Shift, 4 = Ctrl
            int alt_shift_ctrl = 0;

            // Example: Shift and Ctrl together give 2|4 = 6, so a key code of 66 is shown as
            // "(S+C) 66".
            alt_shift_ctrl |= event.isAltPressed() ? 1 : 0;
            alt_shift_ctrl |= event.isShiftPressed() ? 2 : 0;
            alt_shift_ctrl |= event.isCtrlPressed() ? 4 : 0;

            race.setAltShiftCtrl(alt_shift_ctrl);
            race.save(false);

            String alt_shift_ctrl_name = "";

            if ((alt_shift_ctrl & 1) != 0) {
                alt_shift_ctrl_name = "(A";
            }

            if ((alt_shift_ctrl & 2) != 0) {
                alt_shift_ctrl_name += alt_shift_ctrl_name.length() > 0 ? "+S" : "(S";
            }

            if ((alt_shift_ctrl & 4) != 0) {
                alt_shift_ctrl_name += alt_shift_ctrl_name.length() > 0 ? "+C" : "(C";
            }

            if (alt_shift_ctrl_name.length() > 0) {
                alt_shift_ctrl_name += ") ";
            }

            keyCode.setText(String.format("%s%d", alt_shift_ctrl_name, event.getKeyCode()));

            // One second later the raw code gives way to the recorded label, and focus moves to
            // the root layout through its parent. This takes focus off the field so later keys are
            // not captured again.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                keyCode.setText(R.string.recorded);
                ViewParent scrollView = llRoot.getParent();
                scrollView.requestChildFocus(llRoot, llRoot);
                llRoot.requestFocus();
            }, 1000);

            return true;
        } else {
            return false;
        }
    }

    private void updateControls(Race race) {
        // The switch is set to the inverse of isFlic2Button. The note shows only when the switch
        // is visible and the race is not using the second button type.
        flicType.set(!race.isFlic2Button());
        flicType.setVisibility(race.useFlicButton() ? View.VISIBLE : View.GONE);
        flicNote.setVisibility((flicType.getVisibility() == View.VISIBLE) && !race.isFlic2Button() ? View.VISIBLE : View.GONE);

        deadTime.setSelection(ExternalTimerSetup.deadTimeToString(getActivity(), race.getPcDeadTime()));
        deadTime.setVisibility(race.useCronopic() ? View.VISIBLE : View.GONE);

        blockSignals.setVisibility(race.useCronopic() ? View.VISIBLE : View.GONE);
        blockSignals.set(race.isTimerBlocked());
        // The block note always follows the block switch's visibility, and both depend on
        // useCronopic().
        blockNote.setVisibility(blockSignals.getVisibility());

        keyCodeLayout.setVisibility(race.usePushButton() ? View.VISIBLE : View.GONE);

        if (race.getButtonKey() != KEY_CODE_NONE) {
            keyCode.setText(R.string.recorded);
        } else {
            keyCode.setText(R.string.press_button);
        }
    }

    @Override
    public void svOnSelectionClicked(SelectionView view, TextView selectionView) {
        Race race = FenraroApplication.getInstance().getCurrentRace();

        // Only the deadTime view is handled. It opens a single-select picker over the dead time
        // strings with the current value pre-checked, and the result is routed back by
        // R.id.dead_time.
        if (view == deadTime) {
            Intent dialogIntent = new Intent(getActivity(), ListPicker.class);
            HashMap<String, Object> extras = new HashMap<String, Object>();
            Resources resources = getResources();

            extras.put("Title", resources.getString(R.string.select_min_time));
            extras.put("Help", resources.getString(R.string.select_signal_mintime));
            extras.put("MultiSelect", false);
            extras.put("Unselect", false);
            extras.put("First", 1);
            extras.put("Last", 0);
            extras.put("Extras", new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.deadtimes))));
            ArrayList<String> checked = new ArrayList<>();
            checked.add(ExternalTimerSetup.deadTimeToString(getActivity(), race.getPcDeadTime()));
            extras.put("Checked", checked);

            BaseActivity.addExtrasFromHash(dialogIntent, extras);

            startActivityForResult(dialogIntent, R.id.dead_time);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        Log.d("TOPTIONS", String.format("Request code:%d", request));
        switch (request) {
            case R.id.dead_time: {
                if (result == Activity.RESULT_OK) {
                    // The picker returns positions in R.array.deadtimes, which then index
                    // ExternalTimerSetup.deadTimes, so both arrays must list the same times in the
                    // same order. The selected text is shown as the picker returned it.
                    int indices[] = intent.getIntArrayExtra("Indexes");

                    if ((indices != null) && (indices.length > 0)) {
                        Race race = FenraroApplication.getInstance().getCurrentRace();
                        race.setPcDeadTime(ExternalTimerSetup.deadTimes[indices[0]]);
                        race.save(false);

                        String selected[] = intent.getStringArrayExtra("Selected");

                        deadTime.setSelection(selected[0]);
                    }

                }
            }
        }
    }
}
