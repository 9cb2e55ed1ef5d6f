/*
 * Lets the user edit the current race's Lynx connection settings: the address, the port and a sync
 * source. Values come in two ways: typed through the listener callbacks, or picked in ListPicker
 * and returned to onActivityResult. The view ids double as the request codes for the picker. Each
 * change is written into the Race.IpAddress returned by getLynxSettings, which creates an entry
 * when none exists. The code then calls saveAddresses and redraws through updateControls, which
 * re-reads the stored values and also runs on every onStart.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class LynxSetup extends BaseActivity implements InputView.InputViewListener, SelectionView.SelectionViewListener {

    private InputView ipAddress;
    private InputView portNumber;
    private SelectionView syncSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lynx_setup);

        navBar.setTitle(getString(R.string.lynx_setup));

        navBar.setLeftButtonText(getString(R.string.Chip));

        navBar.hideRightButton(true);

        addToolbarHelpAndSettings();
        setGestureHandler();

        this.ipAddress = findViewById(R.id.ipaddress);
        this.ipAddress.setListener(this);
        // The no-suggestions flag stops the keyboard from offering word completions while an
        // address is typed.
        ipAddress.getSelectionView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.portNumber = findViewById(R.id.port);
        this.portNumber.setListener(this);
        // A numeric keyboard keeps most input parseable by Integer.parseInt in onInputViewDone.
        this.portNumber.getSelectionView().setInputType(InputType.TYPE_CLASS_NUMBER);
        this.syncSource = findViewById(R.id.sync_source);
        this.syncSource.setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateControls();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d("LYNX", String.format("Request code:%d", requestCode));
        // A cancelled picker leaves the settings untouched.
        if (resultCode != RESULT_OK) {
            return;
        }

        // This runs before the request code is checked, so any result with RESULT_OK can create a
        // reader address entry.
        Race.IpAddress settings = getLynxSettings();

        // These ids match the request codes passed to startActivityForResult in showAddressPicker
        // and svOnSelectionClicked.
        if (requestCode == R.id.ipaddress) {
            // The picker is single-select, so only the first returned string is used.
            final String[] addresses = data.getStringArrayExtra("Selected");
            if (addresses != null && addresses.length > 0) {
                settings.lynxAddress = addresses[0];
                theApp.getCurrentRace().saveAddresses();
                updateControls();
            }
        } else if(requestCode == R.id.sync_source) {
            // The "Indexes" values are positions in the syncsources array, and that index is
            // stored as the sync type.
            final int[] selection = data.getIntArrayExtra("Indexes");
            if(selection != null && selection.length > 0) {
                settings.lynxSyncType = selection[0];
                theApp.getCurrentRace().saveAddresses();
            }
            updateControls();
        }
    }


    /**
     * Uses findLynxSettings, which never creates an entry, so null is handled on every branch. An
     * empty address or a port of 0 or less shows the "specify" placeholder.
     */
    private void updateControls() {
        Race currentRace = theApp.getCurrentRace();
        Race.IpAddress settings = currentRace.findLynxSettings();

        if (settings != null && !TextUtils.isEmpty(settings.lynxAddress)) {
            this.ipAddress.setSelection(settings.lynxAddress);
        } else {
            this.ipAddress.setSelection(getString(R.string.specify));
        }

        if (settings != null && settings.lynxPort > 0) {
            this.portNumber.setSelection(Integer.toString(settings.lynxPort));
        } else {
            this.portNumber.setSelection(getString(R.string.specify));
        }

        String [] modes = getResources().getStringArray(R.array.syncsources);

        if (settings != null) {
            // An out-of-range index is reset before it is used. For example, a stored 5 with three
            // modes becomes 0. The reset is only in memory and is not saved here.
            if (settings.lynxSyncType >= modes.length) {
                settings.lynxSyncType = 0;
            }

            this.syncSource.setSelection(modes[settings.lynxSyncType]);
        } else {
            this.syncSource.setSelection(modes[LynxConnector.LynxSyncType.Internal.toInteger()]);
        }
    }

    @Override
    public void onInputViewCancel(final InputView view) {

    }

    /**
     * The typed text is displayed first and validated afterwards. Every path that passes the null
     * guard ends in saveAddresses and updateControls, which redraw from what was stored.
     */
    @Override
    public void onInputViewDone(final InputView view, final String newValue) {
        String value = newValue;

        view.setSelection(value);

        Race.IpAddress settings = getLynxSettings();
        if (settings == null) {
            return;
        }

        try {
            if (view == ipAddress) {
                if (!TextUtils.isEmpty(value)) {
                    if (!Patterns.IP_ADDRESS.matcher(value).matches()) {
                        showAlert(String.format(Locale.getDefault(), getResources().getString(R.string.error_invalid_ipaddress), value), true);
                        onInputViewCancel(view);
                        return;
                    }

                    // A valid address is recorded in the name database as an IP-address name, so
                    // showAddressPicker can list it later.
                    FenraroApplication app = FenraroApplication.getInstance();
                    NameObject addressName = new NameObject(value, NameObject.NAME_TYPE_IPADDRESS);
                    app.getDatabase().addNewName(addressName);
                }

                // An empty value clears the stored address, and updateControls then shows the
                // placeholder.
                settings.lynxAddress = value;
            } else {
                if (!TextUtils.isEmpty(value)) {
                    // A blank port is stored as 0, which updateControls shows as "specify".
                    settings.lynxPort = Integer.parseInt(value);
                } else {
                    settings.lynxPort = 0;
                }
            }
        } catch (Exception ex) {
            // A port that fails to parse, such as "99999999999", which overflows int, puts the
            // previously stored port back in the field. Saving still follows.
            if(view == portNumber) {
                view.setSelection(String.format("%d", settings.lynxPort));
            }
        }

        theApp.getCurrentRace().saveAddresses();

        updateControls();
    }

    @Override
    public void onInputViewFocusChanged(final InputView view, final boolean hasFocus) {
        if (hasFocus) {
            // When the field gains focus, the placeholder text is cleared so the user starts
            // typing in an empty field.
            if(view.getSelection().compareTo(getString(R.string.specify)) == 0) {
                view.setSelection("");
            }
        }
    }

    @Override
    public void onInputViewDrawableClicked(final InputView view) {
        if(view == ipAddress) {
            showAddressPicker();
        } else if(view == portNumber) {
            portNumber.getSelectionView().requestFocus();
            // The soft keyboard is raised only when no hardware keyboard is present.
            if(!RaceUtils.hasHardwareKeyboard()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(portNumber.getSelectionView(), 0);
                }
            }
        }
    }

    @Override
    public void svOnSelectionClicked(final SelectionView view, final TextView textView) {
        if(view == syncSource) {
            Race.IpAddress settings = theApp.getCurrentRace().findLynxSettings();
            if(settings == null) {
                return;
            }

            Intent intent = new Intent(this, ListPicker.class);
            HashMap<String, Object> params = new HashMap<>();

            Resources res = getResources();
            params.put("Title", res.getString(R.string.select_sync_source));
            params.put("Help", res.getString(R.string.select_source_from_list));
            params.put("MultiSelect", false);
            params.put("Unselect", false);
            params.put("First", 1);
            params.put("Last", 0);

            String [] modes = res.getStringArray(R.array.syncsources);
            ArrayList<String> modeArray = new ArrayList<>(Arrays.asList(modes));
            params.put("Extras", modeArray);

            ArrayList<String> checked = new ArrayList<>();
            // The current mode is pre-checked only when its index is within the array.
            if(settings.lynxSyncType < modes.length) {
                checked.add(modes[settings.lynxSyncType]);
            }

            params.put("Checked", checked);

            addExtrasFromHash(intent, params);

            startActivityForResult(intent, R.id.sync_source);
        }
    }


    /**
     * Lists previously saved address names from the database in a single-select picker and
     * pre-checks the one equal to the current address. The choice comes back through
     * onActivityResult under R.id.ipaddress.
     */
    private void showAddressPicker() {

        Intent i = new Intent(this, ListPicker.class);

        HashMap<String, Object> params = new HashMap<>();

        Resources res = getResources();
        params.put("Title", res.getString(R.string.select_address));
        params.put("Help", res.getString(R.string.select_address_from_list));
        params.put("MultiSelect", false);
        params.put("Unselect", false);
        params.put("First", 1);
        params.put("Last", 0);

        FenraroApplication app = FenraroApplication.getInstance();
        ArrayList<NameObject> addresses = app.getDatabase().getNames(18);

        String [] as = new String[addresses.size()];
        int index = 0;

        Race race = theApp.getCurrentRace();
        String currentName = null;
        Race.IpAddress settings = null;
        if(race != null) {
            settings = race.findLynxSettings();
        }

        for(NameObject address : addresses){
            as[index++] = address.getName();
            if(settings != null && !TextUtils.isEmpty(settings.lynxAddress) && settings.lynxAddress.compareTo(address.getName()) == 0) {
                currentName = address.getName();
            }
        }

        ArrayList<String> extras = new ArrayList<>(Arrays.asList(as));
        params.put("Extras", extras);

        ArrayList<String> selected = new ArrayList<>();
        if(currentName != null) {
            selected.add(currentName);
        }
        params.put("Checked", selected);

        addExtrasFromHash(i, params);
        i.putExtra("RequestCode", R.id.ipaddress);
        startActivityForResult(i, R.id.ipaddress);
    }

    /**
     * Prefers findLynxSettings and otherwise falls back to the first reader address. When the list
     * is null or empty, an array holding one new IpAddress is installed first. Callers change the
     * returned object in place, and saveAddresses persists it.
     */
    private Race.IpAddress getLynxSettings() {
        Race currentRace = theApp.getCurrentRace();
        Race.IpAddress settings = currentRace.findLynxSettings();

        if(settings == null) {
            if(currentRace.getReaderAddresses() == null || currentRace.getReaderAddresses().length == 0) {
                currentRace.setReaderAddresses( new Race.IpAddress[]{new Race.IpAddress()});
            }

            settings = currentRace.getReaderAddresses()[0];
        }

        return settings;
    }
}
