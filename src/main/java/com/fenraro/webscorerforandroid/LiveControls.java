/*
 * Shows a dialog for live publishing of the current race: turning it on or off, marking its
 * results private and choosing its sport. Switch changes are saved to the race at once, but live
 * processing waits for Apply, which compares the live flag with a snapshot taken when the dialog
 * opened or at the last Apply. Close writes that snapshot back, so switch changes made since the
 * last Apply are undone. While the race is live, a java.util.Timer refreshes the URL and status
 * text every two seconds by posting to the UI thread. Screen orientation is locked while the
 * dialog is built and unlocked on Close or cancel.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LiveControls extends DialogFragment implements
        SelectionView.SelectionViewListener, NamePicker.NamePickerListener {
    private Race race;
    private Timer timer;
    private WsSwitch liveRace;
    private WsSwitch privateResults;
    private SelectionView sportType;
    private TextView liveStatus;
    private TextView raceUrl;
    /**
     * Live and private values as last applied. Close restores them, and Apply compares liveState
     * with the race to decide whether live updates must change.
     */
    private boolean liveState;
    private boolean privateState;

    /**
     * The title is kept in the fragment arguments under "Title", and onCreateDialog shows it as
     * the dialog message.
     */
    static LiveControls newInstance(String title) {
        LiveControls controls = new LiveControls();

        Bundle args = new Bundle();
        args.putString("Title", title);
        controls.setArguments(args);

        return controls;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(args.getCharSequence("Title"));
        ((BaseActivity) getActivity()).lockOrientation();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.livecontrols, null);
        builder.setView(view);
        Resources resources = getResources();

        // The positive button gets an empty handler here; it is replaced
        // below so that applying does not close the dialog.
        builder.setPositiveButton(resources.getString(R.string.apply),
                (dialog, which) -> {
                });
        // Closing restores the snapshot values and saves them. It then stops the refresh timer and
        // releases the orientation lock before dismissing.
        builder.setNegativeButton(resources.getString(R.string.close),
                (dialog, which) -> {
                    race.setLiveRace(liveState);
                    race.setPrivate(privateState);
                    race.save(false);
                    if (timer != null) timer.cancel();
                    ((BaseActivity) getActivity()).unlockOrientation();
                    dialog.dismiss();
                });

        race = FenraroApplication.getInstance().getCurrentRace();
        // In the promo version the race is made private before the snapshot is taken, so
        // privateState starts as true.
        if (FenraroApplication.getInstance().isPromo()
                && !race.isPrivate()) {
            race.setPrivate(true);
            race.save(false);
        }
        liveState = race.liveRace();
        privateState = race.isPrivate();
        liveRace = view.findViewById(R.id.live_switch);
        liveRace.set(race.liveRace());
        // A toggle saves the race flag at once and shows or hides the dependent controls and
        // timer. Live updates on the race timer only start or stop when Apply is pressed.
        liveRace.setOnCheckedChangeListener((switchView, isChecked) -> {
            race.setLiveRace(isChecked);
            race.save(false);
            showRemoveLiveOptions(race);
        });
        privateResults = view.findViewById(R.id.private_switch);
        privateResults.set(race.isPrivate());
        // In the promo branch the race is never changed, because it was already forced private
        // when the dialog opened.
        privateResults.setOnCheckedChangeListener((switchView, isChecked) -> {
            if (!FenraroApplication.getInstance().isPromo()) {
                race.setPrivate(isChecked);
                race.save(false);
            }
            // In the promo version the setting cannot be changed
            else if (!isChecked) {
                privateResults.set(true);
            }
        });
        sportType = view.findViewById(R.id.sport_type);
        sportType.setListener(this);
        if (!TextUtils.isEmpty(race.getSport()))
            sportType.setSelection(race.getSport());
        else
            sportType.setSelection(getResources().getString(R.string.specify_sport));

        raceUrl = view.findViewById(R.id.raceurl);
        liveStatus = view.findViewById(R.id.livestatus);
        if (RaceUtils.getScreenDPWidth() < 600) {
            raceUrl.setLines(2);
        }
        // Sets the starting visibility and starts the refresh timer if the race is already live.
        showRemoveLiveOptions(race);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Replace the positive button handler after show so that applying
        // keeps the dialog open
        Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(v -> {
            RaceTimer rt = FenraroApplication.getInstance().getRaceTimer();
            // Nothing happens unless the live flag differs from the snapshot. For example, if the
            // dialog opened with live off and the switch is now on, live updates start. If it
            // opened with live on and the switch is now off, split-time races only stop their
            // updates, while other races have their live data erased.
            if (rt != null && liveState != race.liveRace()) {
                if (race.liveRace())
                    rt.startLiveUpdates();
                else {
                    if (race.isSplitTime()) {
                        rt.stopLiveUpdates();
                    } else
                        rt.eraseLiveData();
                }
            }
            // Refreshing the snapshot means a second Apply without further toggles does nothing,
            // and a later Close keeps the applied values.
            liveState = race.liveRace();
            privateState = race.isPrivate();
            updateStatus();
        });
        return alertDialog;
    }

    /**
     * Runs when the dialog is dismissed by back or an outside touch rather than Close. The
     * activity may already be gone, so the orientation lock is released only if it is still
     * attached.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (getActivity() != null)
            ((BaseActivity) getActivity()).unlockOrientation();
    }

    /**
     * With live on, all live controls are shown and a single timer is created; the null check
     * stops repeated toggles from stacking timers. The first refresh runs without delay and then
     * every 2000 ms. With live off, the timer is cancelled and the controls are hidden. The status
     * line stays visible only if the race timer reports a live abort, so its reason can still be
     * read.
     */
    private void showRemoveLiveOptions(Race race) {
        if (race.liveRace()) {
            privateResults.setVisibility(View.VISIBLE);
            sportType.setVisibility(View.VISIBLE);
            raceUrl.setVisibility(View.VISIBLE);
            liveStatus.setVisibility(View.VISIBLE);
            if (race.getUrl() != null)
                raceUrl.setText("URL: " + race.getUrl());
            liveStatus.setText("");

            if (timer == null) {
                timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the timer thread. An exception escaping run would end the
                            // Timer thread and stop all later refreshes, so errors are ignored
                            // here.
                            updateStatus();
                        } catch (Exception ignored) {
                        }
                    }
                };
                timer.scheduleAtFixedRate(timerTask, 0, 2000);
            }
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            privateResults.setVisibility(View.GONE);
            sportType.setVisibility(View.GONE);
            raceUrl.setVisibility(View.GONE);
            RaceTimer rt = FenraroApplication.getInstance().getRaceTimer();
            if (rt != null && rt.getLiveAbort() != null) {
                liveStatus.setVisibility(View.VISIBLE);
                updateStatus();
            } else {
                liveStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Can be called from the timer thread. Attachment is checked before posting and again on the
     * UI thread, because the fragment can detach in between. The URL text is rewritten only when
     * it is empty or no longer contains the race URL.
     */
    private void updateStatus() {
        Activity activity = getActivity();
        if (activity == null || !isAdded())
            return;
        activity.runOnUiThread(() -> {
            if (!isAdded()) return;
            if (race.getUrl() != null && (TextUtils.isEmpty(raceUrl.getText())
                    || !raceUrl
                    .getText().toString()
                    .contains(race.getUrl())))
                raceUrl.setText("URL: " + race.getUrl());
            RaceTimer rt = FenraroApplication.getInstance().getRaceTimer();
            if (rt != null) {
                long lastUpdate = rt.getLastLiveUpdate();
                String lastStatus = rt.getLastLiveStatus();
                // Priority order: an explicit last status, then a live abort reason, then the time
                // of the last successful update, then blank. For example, with no status, no abort
                // and a lastUpdate of epoch milliseconds, the line shows the last-update label and
                // that moment as local HH:mm:ss.
                if (lastStatus == null) {
                    if (rt.getLiveAbort() != null) {
                        liveStatus.setText(getResources().getString(R.string
                                .status_with_colon) + " " + rt
                                .getLiveAbort());
                    } else if (lastUpdate > 0) {
                        String dateTime = new SimpleDateFormat("HH:mm:ss",
                                Locale.getDefault())
                                .format(new Date(lastUpdate));
                        liveStatus.setText(getResources().getString(R.string
                                .last_update) + " " + dateTime);
                    } else
                        liveStatus.setText("");
                } else {
                    liveStatus.setText(getResources().getString(R.string
                            .status_with_colon) + " " + lastStatus);
                }
            }
        });
    }

    /**
     * Opens NamePicker as list type 11 in single-choice mode, with the current sport pre-checked
     * if one is set. The result comes back through onNamePickerResult.
     */
    @Override
    public void svOnSelectionClicked(SelectionView view, TextView textView) {
        if (getActivity() == null)
            return;
        Intent intent = new Intent(getActivity(), NamePicker.class);
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("ListType", 11);
        hm.put("ChoiceMode", ListView.CHOICE_MODE_SINGLE);
        ArrayList<String> checked = new ArrayList<>();
        if (!TextUtils.isEmpty(race.getSport()))
            checked.add(race.getSport());
        hm.put("Checked", checked);
        BaseActivity.addExtrasFromHash(intent, hm);
        NamePicker namePicker = NamePicker.newInstance(intent, R.id.sport);
        namePicker.setListener(this);
        namePicker.show(getFragmentManager(), "name_picker");
    }

    /**
     * Only an OK result is used. The selection is saved even if it is empty, and an empty sport
     * shows the placeholder text again.
     */
    @Override
    public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String selection = data.getStringExtra("Selection");
            race.setSport(selection);
            race.save(false);
            if (!TextUtils.isEmpty(selection))
                sportType.setSelection(selection);
            else
                sportType.setSelection(getResources().getString(R
                        .string.specify_sport));
        }
    }

    /**
     * Required by the listener interface; sport picking uses only the result callback.
     */
    @Override
    public void onNameAdded(NamePicker np, String result, int requestID) {
    }

    @Override
    public void onNamePickerNext(NamePicker np, int requestID, Intent data) {
    }
}
