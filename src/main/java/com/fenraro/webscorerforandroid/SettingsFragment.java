/*
 * A settings screen that ties a set of switches and two interval pickers to keys in the
 * application's shared preferences. onCreateView finds the controls and hides the ones that do not
 * fit the current pro and split-timer state. It also attaches listeners that save each change with
 * apply() and then broadcast a settings-changed event. onStart then fills the controls from the
 * stored values through updateControls. Each interval picker stores an index into a string array
 * loaded from resources: a tap launches a ListPicker activity, and onActivityResult saves the
 * chosen index. removeProOptions and addRemoveOptions let a caller redo visibility after the
 * subscription changes.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFragment extends BaseDialog implements SelectionView.SelectionViewListener {

    private FenraroApplication theApp;
    private SelectionView liveUpdate;
    private SelectionView livePost;
    private WsSwitch appMode;
    private BinarySwitch numpadLayout;
    private BinarySwitch boxLayout;
    private WsSwitch showDistance;
    private WsSwitch audibleBeep;
    private WsSwitch hideWaves;
    private WsSwitch suppressPopups;
    private WsSwitch sameTime;

    /**
     * Display strings for the two interval pickers; the stored preference is an index into these
     * arrays, not the string itself.
     */
    private String[] _updateValues;
    private String[] _postValues;
    /**
     * Current indexes into _updateValues and _postValues, read in updateControls and replaced when
     * the picker returns a choice.
     */
    private int _updateInterval;
    private int _postInterval;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_settings, container, false);
        theApp = FenraroApplication.getInstance();
        boolean isSplitTimer = theApp.isSplitTimer();

        // Loaded here because updateControls, run later from onStart, and showListPicker both
        // index into these arrays.
        _updateValues = getResources().getStringArray(R.array.live_update);
        _postValues = getResources().getStringArray(R.array.live_post);

        liveUpdate = (SelectionView)v.findViewById(R.id.liveupdate);
        liveUpdate.setListener(this);
        liveUpdate.setVisibility(View.VISIBLE);

        livePost = (SelectionView)v.findViewById(R.id.livepost);
        livePost.setListener(this);
        // The post-interval picker appears only for pro users who are not in split-timer mode.
        livePost.setVisibility(isSplitTimer || !theApp.isPro() ? View.GONE : View.VISIBLE);

        appMode = (WsSwitch)v.findViewById(R.id.appmode);
        appMode.setVisibility(View.GONE);

        numpadLayout = (BinarySwitch)v.findViewById(R.id.keypadlayout);
        // The listener receives the clicked RadioButton and writes only when it is checked; the
        // onoff_on button stores true under Phone and any other button stores false.
        numpadLayout.setOnClickListener(view -> {
            if (((RadioButton)view).isChecked()) {
                boolean keypadOn = (view.getId() == R.id.onoff_on);
                SharedPreferences.Editor prefs = theApp.getPreferences().edit();
                prefs.putBoolean("Phone", keypadOn);
                prefs.apply();
                broadcastSettingsChanged();
            }
        });
        numpadLayout.setVisibility(isSplitTimer ? View.GONE : View.VISIBLE);

        boxLayout = (BinarySwitch)v.findViewById(R.id.boxlayout);
        boxLayout.setOnClickListener(view -> {
            if (((RadioButton)view).isChecked()) {
                // Same pattern as the keypad switch, with the onoff_on button storing true under
                // Vertical.
                boolean vertical = (view.getId() == R.id.onoff_on);
                SharedPreferences.Editor prefs = theApp.getPreferences().edit();
                prefs.putBoolean("Vertical", vertical);
                prefs.apply();
                broadcastSettingsChanged();
            }
        });


        showDistance = (WsSwitch)v.findViewById(R.id.statusswitch);
        int orientation = this.getResources().getConfiguration().orientation;
        // The distance switch is offered only to pro users with enough room: at least 600 dp wide
        // in portrait or at least 500 dp high in landscape, so a 550 dp wide portrait screen hides
        // it.
        if (theApp.isPro() && (((orientation == Configuration.ORIENTATION_PORTRAIT) && (RaceUtils.getScreenDPWidth() >= 600)) ||
                ((orientation == Configuration.ORIENTATION_LANDSCAPE) && (RaceUtils.getScreenDPHight() >= 500)))) {
            // The listener is attached only in this branch; a hidden switch never writes
            // ShowDistance.
            showDistance.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SharedPreferences.Editor prefs = theApp.getPreferences().edit();
                prefs.putBoolean("ShowDistance", isChecked);
                prefs.apply();
                broadcastSettingsChanged();
            });
        } else {
            showDistance.setVisibility(View.GONE);
        }


        audibleBeep = (WsSwitch)v.findViewById(R.id.beepswitch);
        audibleBeep.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor prefs = theApp.getPreferences().edit();
            prefs.putBoolean("AudibleBeep", isChecked);
            prefs.apply();
            broadcastSettingsChanged();
        });
        // The beep switch is shown to pro users only, whatever the timer mode.
        audibleBeep.setVisibility(theApp.isPro() ? View.VISIBLE : View.GONE);


        hideWaves = (WsSwitch)v.findViewById(R.id.hidewavesswitch);
        hideWaves.setVisibility(View.GONE);

        suppressPopups = (WsSwitch)v.findViewById(R.id.suppressswitch);
        suppressPopups.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor prefs1 = theApp.getPreferences().edit();
            prefs1.putBoolean("SuppressNoBibPopups", isChecked);
            prefs1.apply();
            broadcastSettingsChanged();
        });
        // Shown only for pro users outside split-timer mode; sameTime below uses the same rule
        // written the other way round.
        suppressPopups.setVisibility(theApp.isPro() && !isSplitTimer ? View.VISIBLE : View.GONE);

        sameTime = (WsSwitch)v.findViewById(R.id.sametimeswitch);
        sameTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor prefs = theApp.getPreferences().edit();
            prefs.putBoolean("ShowOnlySameTime", isChecked);
            prefs.apply();
            broadcastSettingsChanged();
        });
        sameTime.setVisibility(!theApp.isPro() || isSplitTimer ? View.GONE : View.VISIBLE);


        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing in onStart rather than onCreateView loads the stored values each time the
        // fragment starts, after the controls and value arrays exist.
        updateControls();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void svOnSelectionClicked(SelectionView selectView, TextView textView) {
        // Both SelectionViews share this listener; showListPicker tells them apart by comparing
        // against liveUpdate.
        showListPicker(selectView);
    }

    // Subscription changed so hide the pro options
    public void removeProOptions() {
        // Also hides the controls that need a pro subscription; liveUpdate stays visible because
        // onCreateView offers it to every user.
        appMode.setVisibility(View.GONE);
        liveUpdate.setVisibility(View.VISIBLE);
        livePost.setVisibility(View.GONE);
        showDistance.setVisibility(View.GONE);
        audibleBeep.setVisibility(View.GONE);
        hideWaves.setVisibility(View.GONE);
        suppressPopups.setVisibility(View.GONE);
        sameTime.setVisibility(View.GONE);
    }

    // Subscription changed so show add/remove timer options
    public void addRemoveOptions() {
        // In split-timer mode the keypad, popup and same-time controls are hidden, as onCreateView
        // does; in the other mode the same three are made visible.
        if (theApp.isSplitTimer()) {
            if (!theApp.isPromo() && theApp.isSplitSubscription()) {
                appMode.setVisibility(View.GONE);
            }
            hideWaves.setVisibility(View.GONE);
            numpadLayout.setVisibility(View.GONE);
            suppressPopups.setVisibility(View.GONE);
            sameTime.setVisibility(View.GONE);
        } else {
            appMode.setVisibility(View.GONE);
            hideWaves.setVisibility(View.GONE);
            numpadLayout.setVisibility(View.VISIBLE);
            suppressPopups.setVisibility(View.VISIBLE);
            sameTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads each preference with the key its listener writes. It falls back to true for Vertical,
     * Phone, ShowDistance and AudibleBeep, false for the popup and same-time options, and index 1
     * for both intervals. It must run after onCreateView, which sets up the controls and arrays it
     * uses.
     */
    public void updateControls() {
        SharedPreferences settings = theApp.getPreferences();
        boolean vertical = settings.getBoolean("Vertical", true);
        boxLayout.set(vertical);

        boolean phone = settings.getBoolean("Phone", true);
        numpadLayout.set(phone);

        boolean showStatusBarInfo = settings.getBoolean("ShowDistance", true);
        showDistance.set(showStatusBarInfo);

        boolean audibleBeep = settings.getBoolean("AudibleBeep", true);
        this.audibleBeep.set(audibleBeep);

        boolean suppressPopups = settings.getBoolean("SuppressNoBibPopups", false);
        this.suppressPopups.set(suppressPopups);

        boolean sameTime = settings.getBoolean("ShowOnlySameTime", false);
        this.sameTime.set(sameTime);

        _updateInterval = settings.getInt("UpdateInterval", 1);
        // With no stored value the picker shows the entry at index 1, the second in the array.
        liveUpdate.setSelection(_updateValues[_updateInterval]);
        _postInterval = settings.getInt("LivePostInterval", 1);
        livePost.setSelection(_postValues[_postInterval]);
    }

    // Display a ListPicker so that the user can select an item
    private void showListPicker(SelectionView selectView) {
        BaseActivity baseActivity = (BaseActivity)getActivity();
        Intent i = new Intent(baseActivity, ListPicker.class);
        // The parameters go into a map that addExtrasFromHash copies into the intent; each
        // liveUpdate comparison below picks the help text, entries or checked item for the control
        // that was tapped.
        HashMap<String, Object> parms = new HashMap<>();
        Resources resources = getResources();
        parms.put("Title", resources.getString(R.string.select_interval));
        if (selectView == liveUpdate) {
            parms.put("Help", resources.getString(R.string.select_interval_help));
        } else {
            parms.put("Help", resources.getString(R.string.select_post_interval_help));
        }
        parms.put("First", 1);
        parms.put("Last", 0);
        parms.put("MultiSelect", false);
        parms.put("Unselect", false);
        // Extras holds every entry of the chosen array in order, so an index returned by the
        // picker maps straight back into _updateValues or _postValues.
        ArrayList<String> extras = new ArrayList<>(10);
        if (selectView == liveUpdate) {
            java.util.Collections.addAll(extras, _updateValues);
        } else {
            java.util.Collections.addAll(extras, _postValues);
        }
        parms.put("Extras", extras);

        // Checked carries the current choice as its display string so the picker can mark it.
        ArrayList<String> checked = new ArrayList<>();
        if (selectView == liveUpdate) {
            checked.add(_updateValues[_updateInterval]);
        } else {
            checked.add(_postValues[_postInterval]);
        }
        parms.put("Checked", checked);

        BaseActivity.addExtrasFromHash(i, parms);
        // Request code 1 marks the update interval and 2 the post interval; onActivityResult
        // treats any code other than 1 as the post interval.
        startActivityForResult(i, selectView == liveUpdate ? 1 : 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ListPicker callback for the update or post interval selection
        if (resultCode == Activity.RESULT_OK) {
            SharedPreferences.Editor settings = theApp.getPreferences().edit();
            // The picker returns positions under Indexes; only the first is used, since
            // MultiSelect was set to false.
            int[] selection = data.getIntArrayExtra("Indexes");
            if (selection != null && selection.length > 0) {
                if (requestCode == 1) {
                    // The assignment updates the field and the stored value in one step; picking
                    // the third entry, for example, stores 2 under UpdateInterval.
                    settings.putInt("UpdateInterval", _updateInterval = selection[0]);
                    liveUpdate.setSelection(_updateValues[_updateInterval]);
                } else {
                    settings.putInt("LivePostInterval", _postInterval = selection[0]);
                    livePost.setSelection(_postValues[_postInterval]);
                }
            }
            // apply() and the broadcast run on every OK result, even when no index came back.
            settings.apply();
            broadcastSettingsChanged();
        }
    }

    // Broadcast that the settings have changed
    private void broadcastSettingsChanged() {
        // The intent's action is the Settings class name, the event kind travels in the eventtype
        // extra, and it is sent through the application instance.
        Intent settingsIntent = new Intent(Settings.class.getName());
        settingsIntent.putExtra("eventtype", RaceEvent.EVENT_TYPE_SETTINGS_CHANGED);
        FenraroApplication.getInstance().sendBroadcast(settingsIntent);
    }
}
