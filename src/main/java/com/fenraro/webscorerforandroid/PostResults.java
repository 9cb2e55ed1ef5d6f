/*
 * Shows the list of actions for the current race: save it locally as a template, save or email its
 * results as text, post it to the web, show merge information, share it over Bluetooth, or collect
 * split data from a peer. onCreate reads the intent extras, loads the race and fills optionList. A
 * row click goes through startNextActivity, which starts an async task, a dialog or another
 * activity. Their results come back through the listener callbacks, onActivityResult and
 * onRequestPermissionsResult. Fields carry state between these steps: path, txtPath and uri for
 * file output, clone and deleteClone for split collection, requestPending for the series query. A
 * broadcast receiver is registered in onStart and unregistered in onStop.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the listener interfaces of the pickers, Bluetooth dialogs and async tasks it starts,
 * so each of them reports back to this activity instead of returning a value.
 */
public class PostResults extends BaseActivity implements SelectionView.SelectionViewListener,
        NamePicker.NamePickerListener,
        BluetoothSender.BluetoothSenderListener,
        BluetoothReceiver.BluetoothReceiverListener,
        AsyncTextBuilder.AsyncTextBuilderCallback,
        AsyncWebRequest.WebRequestCallback,
        AsyncSaveAsTemplate.AsyncSaveAsTemplateCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Option codes serve three purposes: they are the values in optionList, the request codes
     * passed to startActivityForResult for Bluetooth, and, plus one, the permission request codes
     * for file writing. For example, SAVE_FILE + 1 is 2, and onRequestPermissionsResult subtracts
     * one to get SAVE_FILE back.
     */
    private static final int   SAVE_FILE                       = 1;
    /**
     * SAVE_LOCALLY is 0, below the chain that starts at SAVE_FILE. The chain gives EMAIL_TEXT 2,
     * POST_PUBLIC 3, POST_PRIVATE 4, MERGE_RESULTS 5, SHARE_WITH_PEER 6, COLLECT_SPLITS 7 and
     * POST_OPTIONS 8.
     */
    private static final int   SAVE_LOCALLY                    = 0;
    private static final int   EMAIL_TEXT                      = SAVE_FILE + 1;
    private static final int   POST_PUBLIC                     = EMAIL_TEXT + 1;
    private static final int   POST_PRIVATE                    = POST_PUBLIC + 1;
    private static final int   MERGE_RESULTS                   = POST_PRIVATE + 1;
    private static final int   SHARE_WITH_PEER                 = MERGE_RESULTS + 1;
    private static final int   COLLECT_SPLITS                  = SHARE_WITH_PEER + 1;
    /**
     * POST_OPTIONS is used only as the initial capacity of optionList.
     */
    private static final int   POST_OPTIONS                    = COLLECT_SPLITS + 1;
    /**
     * Request code for the ACTION_CREATE_DOCUMENT picker. onActivityResult tests it before any
     * other code, and it is set well apart from the option values.
     */
    private static final int   CREATE_FILE                     = 20;

    /**
     * Permission request codes for the Bluetooth permissions asked for on Android S and later. The
     * answer restarts the enable or discoverable request.
     */
    private static final int   REQUEST_COLLECT_PERMISSION      = 901;
    private static final int   REQUEST_SHARE_PERMISSION        = 902;

    /**
     * Key under which the BluetoothSender dialog is kept in the application object store, so that
     * the permission result with code 1001 and the sender callbacks can find and release it.
     */
    private static final String ObjectStoreKey = "post_bluetooth_sender";

    /**
     * Option codes in display order. Row i of the list view is optionList.get(i). initOptionList
     * clears and refills it on create and on every start.
     */
    private ArrayList<Integer> optionList;
    /**
     * Toolbar button handles, where 0 means not added. initToolbar deletes both and re-adds them
     * as needed.
     */
    private int myAccountButton;
    private int raceIdButton;
    /**
     * A nonzero value selects start-list wording and labels, and AsyncTextBuilder is created with
     * its flag false.
     */
    private int startList;
    /**
     * 0 means the current live race and 1 means an archived race. The value decides which race
     * getCurrentRace returns and which option rows appear.
     */
    private int archived;
    private ViewGroup raceHeader;
    private ViewGroup editHeader;
    private SelectionView  sportType;
    private ListView listView;
    private TextView raceName;
    private TextView raceDate;
    private ImageViewEx editButton;
    private EditText editName;
    private String backButton;
    private String statusText;
    private Race race;
    /**
     * Set when the activity is recreated from saved state, so that onStart reattaches the retained
     * AsyncSaveAsTemplate to this new instance.
     */
    private boolean restart;
    private boolean edit;
    private PostRaceBroadcastReceiver broadcastReceiver;
    /**
     * While true, startPostToWeb does not start a second self-timed post. The broadcast receiver
     * and onStop clear it.
     */
    private boolean posting;
    /**
     * Tells toggleEdit whether to drop the typed name when leaving edit mode. The left (cancel)
     * button sets it true and the edit button sets it false.
     */
    private boolean cancelled;
    /**
     * Set when results were written for email. onDestroy then deletes the attachment files.
     */
    private boolean deleteFileOnDestroy;
    /**
     * File being written by saveResults. It is null when writing to a document URI.
     */
    private File path;
    /**
     * Holds the tab-delimited file while its comma-delimited copy is written, so both can be
     * attached to an email.
     */
    private File txtPath;
    private boolean showCollectSplits = true;
    /**
     * Guards against a second open-series query while one is pending. It is cleared when the query
     * completes or fails, or when the sign-in step is cancelled.
     */
    private boolean requestPending;
    private RaceHeader.ObjectType postAs;
    /**
     * Open race series parsed from the series query response. A non-empty list sends the post
     * through RaceSeriesSelection.
     */
    private ArrayList<RaceHeader> races;
    /**
     * Records that the share row was long-pressed, so BluetoothSender gets that flag. A normal
     * click resets it.
     */
    private boolean longPress = false;
    /**
     * Race that receives merged split data during collection. It is either a copy made by
     * collectSplitData or the current race itself.
     */
    private Race clone;
    /**
     * True when clone is a temporary copy that must be deleted if collection is cancelled.
     */
    private boolean deleteClone;
    /**
     * Target document chosen in the create-document picker. While non-null,
     * asyncTextBuilderCompleted writes to it instead of to path.
     */
    private Uri uri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postresults);
        final Resources resources = getResources();
        final Intent intent = getIntent();
        // Extras fall back to defaults when missing: Archive 0, ShowCollectSplits true, PostAs
        // Race, StartList 0.
        archived = intent.getIntExtra("Archive", 0);
        showCollectSplits = intent.getBooleanExtra("ShowCollectSplits", true);
        postAs =  RaceHeader.ObjectType.fromInteger(intent.getIntExtra("PostAs", RaceHeader.ObjectType.Race.toInteger()));
        startList = intent.getIntExtra("StartList",0);
        backButton = intent.getStringExtra("BackButton");
        optionList = new ArrayList<Integer>(POST_OPTIONS);
        // Without a race the activity stops and returns before any view is set up. The rest of the
        // class therefore assumes race is non-null.
        race = theApp.getCurrentRace(archived == 0);
        if (race == null) {
            stopActivity();
            return;
        }
        // Must run after the null check, because the options depend on the race, postAs and
        // archived.
        initOptionList();

        initNavBarButtons(backButton);
        // Only a live race sets the home activity, and it enables going to the main activity only
        // when the race is not active.
        if (archived == 0) {
            ((SpinnerNavBar)navBar).setHomeActivity(RaceFinish.class);
            ((SpinnerNavBar)navBar).setGoToMainActivity(archived == 0 && !race.isRaceActive());
        }

        ((SpinnerNavBar) navBar).setTitleMenu(this, (activity1) -> {
            // The first title tap only hides the soft keyboard. Leaving edit mode then happens
            // through onKeyboardStateChanged, or through this branch when the keyboard is already
            // hidden.
            if (keyboardVisible) {
                final InputMethodManager imm = (InputMethodManager) editName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                }
            } else if (edit) {
                toggleEdit();
            }
            return;
        });

        setLeftButtonOnClickListener((view) -> {
            // Captures whether edit mode was off before toggleEdit flips it, and returns that to
            // the nav bar. cancelled is set first so that toggleEdit discards the typed name.
            boolean b = !edit;
            cancelled = true;
            if (keyboardVisible) {
                final InputMethodManager imm = (InputMethodManager) editName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                }
            } else if (edit) {
                toggleEdit();
            }
            return b;
        });

        setGestureHandler();
        // Start-list wording is used when the StartList extra is set, or when the race is not a
        // timed race and is not being posted as a start list.
        if (startList != 0 || (!race.isRace() && postAs != RaceHeader.ObjectType.Startlist)) {
            navBar.setTitle(resources.getString(R.string.post_startlist));  // Post start list
            statusText = resources.getString(R.string.select_startlist_action); // Select action
        } else {
            navBar.setTitle(resources.getString(R.string.post_results));    // Post results
            statusText = resources.getString(R.string.select_results_action); // Select action
        }
        setStatusText(statusText);

        if (!race.isSelfTimed()) {
            addToolbarHelpAndSettings();
        }

        raceHeader = findViewById(R.id.raceheader);
        editHeader = findViewById(R.id.editheader);
        raceName = findViewById(R.id.racename);
        raceName.setText(race.getRaceName());    // Race name
        raceDate = findViewById(R.id.racetime);
        raceDate.setText(race.formatFirstRacerStartTime(this));
        editButton = findViewById(R.id.edit);
        // The name cannot be edited for self-timed races, or for races that have started and do
        // not record a last lap.
        if (race.isSelfTimed() || (!race.recordLastLap() && race.isStarted())) {
            editButton.setVisibility(View.GONE);
        }
        editButton.setOnClickListener((view) -> {
            cancelled = false;
            toggleEdit();
        });

        editName = findViewById(R.id.editracename);
        editName.setOnTouchListener((view, motionEvent) -> {
            // Handles a tap on the clear icon of the name field. The compound drawable array is
            // ordered left, top, right, bottom.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && editName.hasFocus()) {
                final Drawable[] drawables = editName.getCompoundDrawables();
                // Index 2 is the right-hand (clear) drawable.
                if (drawables.length > 2 && drawables[2] != null) {
                    final int width = drawables[2].getBounds().width();
                    // Compares the raw touch X with the field's right edge minus the icon width.
                    // For example, a right edge of 1000 and an icon width of 48 clear the text for
                    // touches at 952 or more.
                    if (motionEvent.getRawX() >= (editName.getRight() - width)) {
                        editName.setText("");
                        return true;
                    }
                }
            }
            return false;
        });
        // With a hardware keyboard no keyboard-hidden event ends editing, so Done or Enter
        // (IME_NULL) leaves edit mode through toggleEdit.
        if (RaceUtils.hasHardwareKeyboard()) {
            editName.setOnEditorActionListener((view, actionId, keyEvent) -> {
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) && edit) {
                    toggleEdit();
                    return true;
                }
                return false;
            });
        }

        sportType = findViewById(R.id.sport);
        sportType.setListener(this);
        listView = findViewById(R.id.options);
        listView.setAdapter(new ListViewAdapter() {
            @Override
            public int getCount() {
                // Row count follows optionList, so the adapter must be told after initOptionList
                // refills it.
                return optionList.size();
            }

            @Override
            public Object getItem(int i) {
                final Resources resources = getResources();
                String s = "";
                // An index outside optionList returns an empty string instead of throwing.
                if (i < optionList.size()) {
                    int option = optionList.get(i);
                    switch (option) {
                        case SAVE_LOCALLY:
                            s = resources.getString(R.string.savelocally);
                            break;
                        case EMAIL_TEXT:
                            s = resources.getString(R.string.emailtext);
                            break;
                        case POST_PUBLIC:
                            s = resources.getString(R.string.postresultsto);
                            // Self-timed races get no public or private suffix, because they only
                            // offer the public post row.
                            if (!race.isSelfTimed()) {
                                s += option == POST_PUBLIC ? " (public)" : " (private)";
                            }
                            break;
                        case POST_PRIVATE:
                            s = resources.getString(R.string.postresultsto);
                            if (!race.isSelfTimed()) {
                                s += option == POST_PUBLIC ? " (public)" : " (private)";
                            }
                            break;
                        case SHARE_WITH_PEER:
                            s = resources.getString(R.string.sharewithpeer);
                            break;
                        case MERGE_RESULTS:
                            s = resources.getString(R.string.merge_race_results);
                            break;
                        case COLLECT_SPLITS:
                            s = resources.getString(R.string.collectsplits);
                            break;
                        case SAVE_FILE:
                            s = resources.getString(R.string.savetofile);
                            break;
                    }
                }
                return s;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // An out-of-range index falls back to POST_PRIVATE, which picks the details layout
                // for non-self-timed races.
                int option = i < optionList.size() ? optionList.get(i) : POST_PRIVATE;
                LayoutInflater inflater = getLayoutInflater();
                View ret;
                // The post and merge rows of non-self-timed races use the layout with a help line.
                // Other rows use the image-only layout.
                if ((option == POST_PUBLIC || option == POST_PRIVATE || option == MERGE_RESULTS) && !race.isSelfTimed()) {
                    ret = inflater.inflate(R.layout.listrow_details, viewGroup, false);
                } else {
                    ret = inflater.inflate(R.layout.listrow_imgright, viewGroup, false);
                }
                TextView textView = ret.findViewById(R.id.rowview);
                textView.setText((String)getItem(i));
                textView = ret.findViewById(R.id.help);
                // The help text is set only when the inflated layout has a help view. The final
                // else covers MERGE_RESULTS, the only other option that uses the details layout.
                if (textView != null) {
                    if (option == POST_PUBLIC) {
                        textView.setText(R.string.post_public);
                    } else if (option == POST_PRIVATE) {
                        textView.setText(R.string.post_private);
                    } else {
                        textView.setText(R.string.using_multiple_devices);
                    }
                }
                ImageView imageView = ret.findViewById(R.id.rowimage);
                imageView.setImageResource(R.drawable.arrowlarge);
                return ret;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }
        });
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
                        // A normal click clears the long-press flag, so only a real long press
                        // reaches BluetoothSender as true.
                        longPress = false;
                        if (i < optionList.size()) {
                            startNextActivity(optionList.get(i));
                        }
                    });
        listView.setOnItemLongClickListener((adapterView, view, i, l) -> {
                        // Long press is handled only for the share row. Returning true consumes
                        // the event, so the click listener does not fire as well.
                        if (i < optionList.size() && optionList.get(i) == SHARE_WITH_PEER) {
                            longPress = true;
                            startNextActivity(optionList.get(i));
                            return true;
                        } else {
                            return false;
                        }
                    });
        // Without a sport no actions are offered. onActivityResult shows the list again once a
        // sport is picked.
        if (TextUtils.isEmpty(race.getSport())) {
            listView.setVisibility(View.GONE);
        }

        if (savedInstanceState != null) {
            restart = true;
            boolean edit = savedInstanceState.getBoolean("Edit", false);
            // edit starts false in a new instance, so toggleEdit re-enters edit mode when the
            // saved state had it on.
            if (edit) {
                toggleEdit();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initToolbar();
        // After recreation, the AsyncSaveAsTemplate kept under this class name gets the new
        // instance as its delegate, so its completion callback reaches a live activity.
        if (restart) {
            final AsyncSaveAsTemplate asyncTask = (AsyncSaveAsTemplate) theApp.findObject(PostResults.class.getName());
            if (asyncTask != null) {
                asyncTask.setDelegate(this);
            }
            restart = false;
        }
        final Resources resources = getResources();
        // A set sport can be changed except for self-timed races. Without a sport, the placeholder
        // is shown and the selector is always enabled.
        if (!TextUtils.isEmpty(race.getSport())) {
            sportType.setSelection(race.getSport());
            sportType.setEnable(!race.isSelfTimed());
        } else {
            sportType.setSelection(resources.getString(R.string.specify_sport));
            sportType.setEnable(true);
        }
        // Rebuilt on every start because account and pro status may change while another activity
        // is shown.
        initOptionList();
        ((ListViewAdapter)listView.getAdapter()).dataSetChanged();

        // If the next activity on the resume stack is PostToWeb, the saved option is replayed
        // through startNextActivity. Any other entry clears the stack.
        if (theApp.canResume()) {
            final FenraroApplication.ActivityState activity = theApp.getNextResumeActivcity();
            final int selection = activity.getSelection();
            if (activity.getActivityId().compareTo(PostToWeb.class.getName()) == 0) {
                startNextActivity(selection);

            } else {
                theApp.clearResumeStack();
            }
        }
        // Registered on each start and unregistered in onStop, so post results are received only
        // while visible. From Android T a registration must state the export flag, and
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        broadcastReceiver = new PostRaceBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, new IntentFilter(PostRace.class.getName()), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter(PostRace.class.getName()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        // Clears the posting guard so a new self-timed post can start after the activity returns.
        posting = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putBoolean("Edit", edit);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the email attachment files written by saveResults. Delete failures are ignored,
        // and the fields are reset either way.
        if (deleteFileOnDestroy) {
            try {
                if (path != null) {
                    path.delete();
                }
                if (txtPath != null) {
                    txtPath.delete();
                }
            } catch (Exception e) {
            }
            deleteFileOnDestroy = false;
            path = null;
            txtPath = null;
        }
    }

    private void initNavBarButtons(String backButton) {
        // The left button label comes from the BackButton extra if one is given. Otherwise a live
        // race shows Results (or Taps for split timing) once started and Start before, and an
        // archived race shows Race info or Start list.
        if (!TextUtils.isEmpty(backButton)) {
            navBar.setLeftButtonText(backButton);
        } else {
            final Resources resources = getResources();
            if (archived == 0) {
                if (race.isStarted()) {
                    if (!race.isSplitTime()) {
                        navBar.setLeftButtonText(resources.getString(R.string.results));
                    } else {
                        navBar.setLeftButtonText(resources.getString(R.string.Taps));
                    }
                } else {
                    navBar.setLeftButtonText(resources.getString(R.string.start));
                }
            } else {
                if (startList == 0) {
                    navBar.setLeftButtonText(resources.getString(R.string.raceinfo));
                } else {
                    navBar.setLeftButtonText(resources.getString(R.string.start_list));
                }
            }
        }
        navBar.hideRightButton(true, navBar.getLeftButtonText());
    }

    private void initToolbar() {
        // Deletes any earlier buttons first, so repeated onStart calls do not add duplicates.
        deleteToolbarButton(raceIdButton);
        deleteToolbarButton(myAccountButton);
        raceIdButton = 0;
        myAccountButton = 0;
        if (!race.isSelfTimed()) {
            if (!theApp.hasValidAccount()) {
                // Offered only without a valid account, and never for self-timed races.
                myAccountButton = toolBar.addButton("myaccount_tb", "My account", (view) -> startNonResumableActivity(MyAccount.class));
            }
            if (theApp.isPro() && !theApp.isSplitTimer() && race.useStartList()) {
                raceIdButton = addToolbarButton("viewraceid", getString(R.string.device_race_id_tb), (view) -> startNonResumableActivity(RaceGuid.class));
            }
        }
    }

    private void initOptionList() {
        optionList.clear();
        // The first check is an intentionally empty branch. Example: a pro user, not a split
        // timer, with a local, single-lap, normal-mode timed race that uses a start list and can
        // collect splits gets SAVE_FILE, EMAIL_TEXT, POST_PUBLIC, POST_PRIVATE, MERGE_RESULTS,
        // SHARE_WITH_PEER and COLLECT_SPLITS.
        if ((race.isRace() && postAs == RaceHeader.ObjectType.Race) || archived == 1) {
            // Normal timed races and archived races get no save locally option.
        } else {
            optionList.add(SAVE_LOCALLY);
        }
        if (theApp.isPro()) {
            if (!theApp.isSplitTimer()) {
                optionList.add(SAVE_FILE);
            }
            optionList.add(EMAIL_TEXT);
        }
        // Self-timed races get only the public post row. startPostToWeb also forces public privacy
        // for them.
        if (race.isSelfTimed()) {
            optionList.add(POST_PUBLIC);
        } else {
            optionList.add(POST_PUBLIC);
            optionList.add(POST_PRIVATE);
        }
        // The merge row is shown only when every condition holds: pro, a local timed race posted
        // as a race, a start list, not self-timed, normal timing mode and a single lap.
        if (theApp.isPro() && race.isRace() && postAs == RaceHeader.ObjectType.Race && race.isLocal() && race.useStartList() &&
                !race.isSelfTimed() && race.getTimingMode() == Race.TimingMode.Normal && !race.multiLap()) {
            optionList.add(MERGE_RESULTS);
        }
        // Share with peer is always added, so the list is never empty.
        optionList.add(SHARE_WITH_PEER);
        if (showCollectSplits && race.isRace() && postAs == RaceHeader.ObjectType.Race && race.canCollectSplits()) {
            optionList.add(COLLECT_SPLITS);
        }
    }

    private void toggleEdit() {
        // Entering edit mode pushes the current nav buttons so that popButtons can restore them on
        // exit. It then swaps the headers and disables the list and sport selector while the name
        // is edited.
        if (!edit) {
            navBar.pushButtons();
            navBar.createLeftCancelButton();
            if (navBar.getRightButtonVisibility() != View.VISIBLE) {
                navBar.hideRightButton(true, navBar.getLeftButtonText());
            }
            navBar.createRightDoneButton();
            setRightButtonOnClickListener((view) -> {
                // Done with the keyboard showing only hides it. The keyboard-hidden callback then
                // calls toggleEdit. With no keyboard showing, it leaves edit mode directly.
                if (keyboardVisible) {
                    final InputMethodManager imm = (InputMethodManager) editName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                    }
                } else {
                    toggleEdit();
                }
                return false;
            });
            raceHeader.setVisibility(View.GONE);
            editHeader.setVisibility(View.VISIBLE);
            editName.setText(raceName.getText());
            editName.setSelection(editName.getText().length());
            editName.requestFocus();
            listView.setEnabled(false);
            sportType.setEnable(false);
            if (!RaceUtils.hasHardwareKeyboard()) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editName, 0);
                }
            }
        } else {
            navBar.popButtons();
            editHeader.setVisibility(View.GONE);
            raceHeader.setVisibility(View.VISIBLE);
            sportType.setEnable(true);
            listView.setEnabled(true);
            // The name is saved only when not cancelled and at least 4 characters after trimming.
            // For example, "  5K " becomes "5K", length 2, so an alert is shown and the old name
            // stays.
            if (!cancelled) {
                final String name = editName.getText().toString().trim();
                if (name.length() >= 4) {
                    raceName.setText(name);
                    race.setName(name);
                    race.save(false);
                    // An active live race tells the race timer that the race changed, so the new
                    // name is picked up.
                    if (race.liveRace() && race.isRaceActive() && theApp.getRaceTimer() != null) {
                        theApp.getRaceTimer().raceUpdated(true, false);
                    }
                } else {
                    final String msg = RaceUtils.minLengthError("Race name", 4);
                    showAlert(msg, true);
                }
            }
            editName.setText("");
        }
        // edit flips only at the end, so both branches above see the state from before the toggle.
        edit = !edit;
    }

    // Collapse the edit box if the keyboard is hidden.
    @Override
    public void onKeyboardStateChanged(boolean visible) {
        // Reaches toggleEdit whenever the keyboard hides, which is how the title, left and Done
        // buttons finish leaving edit mode after hiding it.
        if (!visible) {
            toggleEdit();
        }
    }

    /**
     * Dispatches a chosen option code. It is also called again from onRequestPermissionsResult and
     * from the resume stack in onStart.
     */
    private void startNextActivity(int index) {
        if (index == SAVE_LOCALLY) { //Save locally
            showProgressDialog(getResources().getString(R.string.wait_archive));
            // The task is retained under this class name so that a recreated activity can reattach
            // to it in onStart. asyncSaveAsTemplateCompleted releases it.
            final Race[] params = new Race[]{race};
            final AsyncSaveAsTemplate task = new AsyncSaveAsTemplate(this);
            task.setKeepRaceId(false);
            theApp.retainObject(PostResults.class.getName(), task);
            task.execute(params);
        } else if (index == POST_PUBLIC || index == POST_PRIVATE) {
            // Promo accounts posting a timed race publicly see the subscription dialog instead.
            if (index == POST_PUBLIC && race.isRace() && postAs == RaceHeader.ObjectType.Race && theApp.isPromo() && !race.isSelfTimed()) {
                showSubscriptionDialog();
            } else {
                // Pro users with a single-mode timed race that is not a relay and not already in a
                // series first query open series, which may lead to RaceSeriesSelection.
                // Everything else goes straight to PostToWeb, and self-timed races always post as
                // public.
                if (theApp.isPro() && race.isRace() && race.getTimingMode() != Race.TimingMode.SplitTime && !race.isSelfTimed()
                        && postAs == RaceHeader.ObjectType.Race && !race.relayRace() && !race.mixedRelayRace() && !race.isMemberOfSeries()) {
                    getOpenRaceSeries(index);
                } else {
                    startPostToWeb((race.isSelfTimed() ? POST_PUBLIC : index));
                }
            }
        } else if (index == SAVE_FILE) {
            // Before Android R, writing to external storage needs a runtime permission. The
            // request code SAVE_FILE + 1 (2) brings the result back to this option.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        SAVE_FILE + 1);
            } else {
                // From Android R the user chooses a document location through showFileTypeDialog.
                // Older versions write the .txt file, and then a .csv copy, to the external
                // document directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    showFileTypeDialog();
                } else {
                    final File dir = FileUtils.getExternalDocumentDirectory(this);
                    if (dir != null) {
                        saveResults(dir, SAVE_FILE, ".txt", true);
                    } else {
                        showAlert(getString(R.string.error_external_storage), true);
                    }
                }
            }
        } else if (index == EMAIL_TEXT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        EMAIL_TEXT + 1);
            } else {
                // Email writes into the app files directory. The files are attached in
                // asyncTextBuilderCompleted and deleted in onDestroy.
                final File dir = FileUtils.getFilesDir(this);
                if (dir != null) {
                    saveResults(dir, EMAIL_TEXT, ".txt", true);
                } else {
                    showAlert(getString(R.string.error_external_storage), true);
                }
            }
        } else if (index == MERGE_RESULTS) {
            // Merging is not started here. The row only explains how to merge.
            showAlert(getString(R.string.merge_info), true);
        } else {
            // Remaining codes are SHARE_WITH_PEER and COLLECT_SPLITS. Nothing else happens when
            // Bluetooth is unavailable.
            setStatusText(statusText);
            if (BluetoothManager.bluetoothAvailable()) {
                if (index == SHARE_WITH_PEER) {
                    final BluetoothManager manager = new BluetoothManager();
                    // When the adapter is off, the system enable request is started with
                    // SHARE_WITH_PEER as request code, and onActivityResult passes that code to
                    // p2pExchange. When it is on, sharing starts at once.
                    if (!manager.isEnabled()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // When requestBluetoothPermissions returns false the flow stops here.
                            // onRequestPermissionsResult restarts it with the enable request if
                            // the permissions are granted.
                            if (!requestBluetoothPermissions(REQUEST_SHARE_PERMISSION, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})) {
                                return;
                            }
                        }
                        final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, index);
                    } else {
                        p2pExchange(index);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!requestBluetoothPermissions(REQUEST_COLLECT_PERMISSION, new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT})) {
                            return;
                        }
                    }
                    // Collecting always asks for discoverability with COLLECT_SPLITS as request
                    // code. The result reaches p2pExchange through onActivityResult.
                    final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    startActivityForResult(intent, index);
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //                  Save to file dialog
    //------------------------------------------------------------------------------------------------------------------

    // For text files use Intent.ACTION_CREATE_DOCUMENT

    private void showFileTypeDialog() {
        final Resources resources = getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String dialogTitle = resources.getString(R.string.select_file_type);
        TextView textView = new TextView(this);
        textView.setPadding(10, 5, 5, 5);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.alert_text_size));
        textView.setText(String.format(dialogTitle, theApp.getCurrentRace().getRaceName()));
        builder.setCustomTitle(textView);
        builder.setItems(R.array.file_type_option, (dialog, which) -> {
            // Item 0 creates a plain text file and item 1 a CSV file. Any later entry only closes
            // the dialog.
            if (which <= 1) {
                final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (which == 0) {
                    intent.setType("text/plain");
                } else {
                    intent.setType("text/csv");
                }
                final String name = race.getName();
                // Slashes are stripped from the suggested name. For example, "A/B Race" with item
                // 1 becomes "AB Race.csv". The picked document returns as CREATE_FILE.
                intent.putExtra(Intent.EXTRA_TITLE, name.replace("\\", "").replace("/", "") + (which == 0 ? ".txt" : ".csv"));
                startActivityForResult(intent, CREATE_FILE);
            }
            dialog.dismiss();
        });
        AlertDialog prompt = builder.create();
        prompt.setCanceledOnTouchOutside(false);
        prompt.show();
    }

    //------------------------------------------------------------------------------------------------------------------
    //                  Post dialog
    //------------------------------------------------------------------------------------------------------------------

    private void startPostToWeb(int postType) {
        // Privacy 0 means public and 1 means private. The option code is passed as the activity's
        // request code.
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("PostResults", true);
        params.put("Archive", archived);
        if (race.isSelfTimed()) {
            // Self-timed posts are always public and posted as a race, and they are skipped while
            // an earlier post is still running.
            if (!posting) {
                params.put("Privacy", 0);
                params.put("PostAs", RaceHeader.ObjectType.Race.toInteger());
                params.put("SelfTimed", true);
                startActivity(PostToWeb.class, postType, params);
            }
        } else {
            params.put("Privacy", postType == POST_PUBLIC ? 0 : 1);
            params.put("PostAs", postAs.toInteger());
            startActivity(PostToWeb.class, postType, params);
        }
    }

    private void showSubscriptionDialog() {
        final Resources resources = getResources();
        // Tag 100 identifies this dialog in confirmedClicked.
        showConfirmDialog(resources.getString(R.string.post_feature), 100L, resources.getString(R.string.go_fenraro_to_purchase), resources.getString(R.string.close));
    }

    @Override
    protected void confirmedClicked(long tag) {
        if (tag == 100) {
            final UrlNavigator navigator = new UrlNavigator(this);
            // Opens the subscription page with the stored account name and password.
            navigator.navigate(FenraroApplication.subscriptionUrl(), theApp.getAccountName(), theApp.getAccountPassword(),
                    getString(R.string.update_subscription), getString(R.string.post));
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //                  Post race
    //------------------------------------------------------------------------------------------------------------------

    private void postSelfTimedResults(Race race) {
        // Sets the posting guard and shows progress. PostRaceBroadcastReceiver, which listens on
        // an action named after PostRace, clears both when the result arrives.
        posting = true;
        showProgressDialog(getResources().getString(R.string.wait_post));
        final PostRace task = new PostRace(race);
        task.asyncPost();
    }

    private void getOpenRaceSeries(int typeIndex) {
        // The guard is set before branching, so taps during sign-in or the query are ignored until
        // a completion, failure or cancel path clears it.
        if (requestPending) {
            return;
        }
        requestPending = true;
        // Redirect people to sign into the account.
        if (!theApp.hasValidAccount()) {
            // The option code travels as the Context extra, and onActivityResult reads it back
            // under R.id.options to send the query after sign-in.
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("Context", typeIndex);
            params.put("Animate", false);
            startNonResumableActivityForResult(MyAccount.class, R.id.options, params, true);
        } else {
            sendQuerySeries(typeIndex);
        }
    }

    private void sendQuerySeries(int typeIndex) {
        // The account and device arguments are added to this query. No post data is set, and the
        // response is parsed through asyncWebRequestParseJsonResponse. The option code is stored
        // as the task context so the completion callbacks know which post was chosen.
        String command = "objecttype=10";
        AsyncWebRequest task = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        command = task.addAccountDeviceToQueryArgs(command);
        task.setPostData(null);
        task.setParseResponse(true);
        task.setContext(typeIndex);
        task.execute("race", command);
    }

    //------------------------------------------------------------------------------------------------------------------
    //                  Save results in txt file
    //------------------------------------------------------------------------------------------------------------------

    private void saveResults(File exportDir, int postType, String extension, boolean showDialog) {
        final String name = race.getName();
        // Slashes are stripped from the race name. If the file exists, a numeric suffix starting
        // at 2 is tried. For example, with "Race.txt" present the next tries are "Race-2.txt",
        // then "Race-3.txt".
        String s = name.replace("\\", "").replace("/", "");
        String fileName = s + extension;
        path = new File(exportDir, fileName);
        int index = 1;
        while (path.exists()) {
            index += 1;
            fileName = String.format(Locale.getDefault(), "%s-%d%s", s, index, extension);
            path = new File(exportDir, fileName);
        }
        Log.d("saveResults", String.format("Path %s", path));
        if (showDialog) {
            showProgressDialog(getResources().getString(R.string.wait_write));
        }
        final AsyncTextBuilder task = new AsyncTextBuilder(this, startList == 0);
        // .txt output is tab-delimited and anything else is comma-delimited.
        // asyncTextBuilderCompleted uses the delimiter to decide whether a CSV copy is still to be
        // written.
        if (extension.equalsIgnoreCase(".txt")) {
            task.setDelimiter('\t');
        } else {
            task.setDelimiter(',');
        }

        // The option code rides along as the task context, so the completion knows whether to show
        // a saved message or send email.
        task.setContext(postType);
        task.execute(race);
    }

    //------------------------------------------------------------------------------------------------------------------
    //                  Save race results to URI
    //------------------------------------------------------------------------------------------------------------------

    private void saveResultsToUri(Intent intent) {
        // A null intent leaves uri null and writes nothing. Clearing path makes the completion
        // take the URI branch.
        uri = null;
        if (intent != null) {
            path = null;
            uri = intent.getData();
            showProgressDialog(getResources().getString(R.string.wait_write));
            final StringBuilder fileName = new StringBuilder(DocumentFile.fromSingleUri(this, uri).getName());
            Log.d("saveToUri", String.format("Uri:%s, File:%s", uri.getPath(), fileName));
            final AsyncTextBuilder task = new AsyncTextBuilder(this, startList == 0);
            // The delimiter follows the name the document actually got, which the user may have
            // changed in the picker.
            if (fileName.toString().endsWith(".txt")) {
                task.setDelimiter('\t');
            } else {
                task.setDelimiter(',');
            }

            task.setContext(SAVE_FILE);
            task.execute(race);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //                  Callback from async file save delegate
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void asyncTextBuilderCompleted(AsyncTextBuilder task, String txt) {
        // URI mode writes the whole text into the chosen document with the platform default
        // charset. A failure only shows its message, and no CSV copy is made.
        if (uri != null) {
            // Write text to uri location
            String message = null;
            if (task.getContext() == SAVE_FILE && txt != null) {
                try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w"); FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
                    fileOutputStream.write(txt.getBytes());
                } catch (Exception e) {
                    Log.d("POST", e.toString());
                    message = e.getLocalizedMessage();
                }
            }
            uri = null;
            dismissProgressDialog();
            if (!TextUtils.isEmpty(message)) {
                showAlert(message, false);
            }
            return;
        }
        final StringBuilder errors = new StringBuilder();
        // Fails when there is no text, no path, or saveToFile reports a failure. An alert appears
        // only if errors were collected or the text is missing.
        if (txt == null || path == null || !FileUtils.saveToFile(path, txt, errors)) {
            dismissProgressDialog();
            if (errors.length() > 0) {
                showAlert(errors.toString(), false);
            } else if (txt == null) {
                showAlert(getString(R.string.error_post_failed), task.getError(), false);
            }
            return;
        }
        // Result saved to file.
        if (task.getDelimiter() == '\t') {
            // We saved tab delimited text file, also save a copy in comma delimited format.
            txtPath = path;
            final File exportDir = FileUtils.getExternalDocumentDirectory(this);
            saveResults(exportDir, task.getContext(), ".csv", false);
        } else {
            dismissProgressDialog();
            final Resources resources = getResources();
            // For save-to-file, the message names the external files root plus the CSV file name,
            // and both paths are then cleared.
            if (task.getContext() == SAVE_FILE) {
                final int msgId = startList == 0 ? R.string.results_saved_to_file : R.string.startlist_saved_to_file;
                final String message = String.format(Locale.getDefault(), resources.getString(msgId), FileUtils.getExternalFilesRoot(this) + path.getName());
                showAlert(message, true);
                path = null;
                txtPath = null;
            } else {
                // Post email intent
                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("vnd.android.cursor.dir/email");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.send_text));
                if (startList == 0) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", race.getName(), resources.getString(R.string.results)));
                } else {
                    intent.putExtra(Intent.EXTRA_SUBJECT, race.getName());
                }
                // Set before the intent is built, so the attachment files are deleted when the
                // activity is destroyed even if sending fails.
                deleteFileOnDestroy = true;
                try {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    // Both files are shared as content URIs from the FileProvider.
                    // FLAG_GRANT_READ_URI_PERMISSION lets the chosen mail app read them.
                    uris.add(FileProvider.getUriForFile(this, "com.fenraro.fileprovider", path));
                    if (txtPath != null) {
                        uris.add(FileProvider.getUriForFile(this, "com.fenraro.fileprovider", txtPath));
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        // A missing mail app is only logged, and the files are still deleted on
                        // destroy.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.d("PostEmail", String.format("Intent.ACTION_SEND failed: %s", e.getLocalizedMessage()));
                    }
                } catch (Exception ex) {
                    Log.d("ASYNC", ex.toString());
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------
    //                  Name picker delegate
    // ------------------------------------------------------------------------------------------------------------------------

    @Override
    public void svOnSelectionClicked(SelectionView sv, TextView tv) {
        // The sport of a self-timed race cannot be changed.
        if (race.isSelfTimed()) {
            return;
        }
        final Intent intent = new Intent(this, NamePicker.class);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        // Single-choice list with the current sport pre-checked. R.id.sport is the request code
        // under which onNamePickerResult hands the result to onActivityResult.
        params.put("ListType", 11);
        params.put("ChoiceMode", AbsListView.CHOICE_MODE_SINGLE);
        final ArrayList<String> checked = new ArrayList<String>();
        if (!TextUtils.isEmpty(race.getSport())) {
            checked.add(race.getSport());
        }
        params.put("Checked", checked);
        addExtrasFromHash(intent, params);
        final NamePicker dialog = NamePicker.newInstance(intent, R.id.sport);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "name_picker");
    }

    @Override
    public void onNameAdded(NamePicker namePicker, String name, int id) {

    }

    @Override
    public void onNamePickerNext(NamePicker namePicker, int requestCode, Intent data) {

    }

    @Override
    public void onNamePickerResult(int requestCode, int resultCode, Intent data) {
        // Routes the picker result through onActivityResult, so the sport is handled in the same
        // place as other results.
        onActivityResult(requestCode, resultCode, data);
    }

    //------------------------------------------------------------------------------------------------------------------------
    //                  Activity results
    //------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The create-document result is handled before anything else and never passed to the
        // superclass.
        if (requestCode == CREATE_FILE) {
            if (resultCode != RESULT_CANCELED) {
                saveResultsToUri(data);
            }
            return;
        }
        // The sport result comes from the name picker, so it is not passed to the superclass.
        if (requestCode != R.id.sport) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // A cancel is ignored, except under R.id.options, where requestPending must still be
        // cleared.
        if (resultCode == RESULT_CANCELED && requestCode != R.id.options) {
            return;
        }
        if (requestCode == R.id.sport) {
            // Saves the picked sport. An empty pick hides the action list, and a non-empty one
            // shows it.
            final String sport = data.getStringExtra("Selection");
            race.setSport(sport);
            race.save(false);
            if (!TextUtils.isEmpty(sport)) {
                sportType.setSelection(sport);
                listView.setVisibility(View.VISIBLE);
            } else {
                sportType.setSelection(getResources().getString(R.string.specify_sport));
                listView.setVisibility(View.GONE);
            }
        } else if (requestCode == R.id.options) {
            if (resultCode != RESULT_CANCELED && theApp.hasValidAccount()) {
                // After sign-in the query resumes with the option code sent in the Context extra,
                // falling back to POST_PUBLIC.
                final int context = data != null ? data.getIntExtra("Context", POST_PUBLIC) : POST_PUBLIC;
                sendQuerySeries(context);
            } else {
                requestPending = false;
            }
        } else {
            // P2pExchange
            p2pExchange(requestCode);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //                  Bluetooth
    //------------------------------------------------------------------------------------------------------------------

    private void p2pExchange(int index){
        if (index == SHARE_WITH_PEER) {
            // A race posted as a start list is shared as a template, and anything else as is. The
            // dialog is retained so later permission results and callbacks can reach it.
            final BluetoothSender dialog = BluetoothSender.newInstance(getString(R.string.share_via_bt), 0,
                    postAs != RaceHeader.ObjectType.Startlist ? Race.UseAs.AsIs : Race.UseAs.Template, longPress);
            theApp.retainObject(ObjectStoreKey, dialog);
            longPress = false;
            showDialog(dialog, "Bluetoothsender", false);
        } else {
            // With no collected laps yet, collectSplitData makes a temporary copy that is deleted
            // if collection is cancelled. Otherwise the current race collects in place and is
            // kept.
            if (race.getCollectedLaps() == null) {
                clone = race.collectSplitData();
                deleteClone = true;
            } else {
                clone = theApp.getCurrentRace();
                deleteClone = false;
            }
            final BluetoothReceiver dialog = BluetoothReceiver.newInstance(getString(R.string.download_via_bt), 0, Race.UseAs.CollectSplits);
            showDialog(dialog, "Bluetoothreceiver", false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean permissionGranted = false;
        // Stops at the first denial. An empty grantResults, as when a request is interrupted,
        // leaves permissionGranted false.
        for (int grantResult : grantResults) {
            permissionGranted = grantResult == PackageManager.PERMISSION_GRANTED;
            if (!permissionGranted) {
                break;
            }
        }
        if (requestCode == SAVE_FILE + 1 || requestCode == EMAIL_TEXT + 1) {
            if (permissionGranted) {
                // Subtracting one turns the request code back into the option, for example 3 into
                // EMAIL_TEXT (2), and the option starts again now that writing is allowed.
                startNextActivity(requestCode - 1);
            } else {
                Toast.makeText(this, getString(R.string.write_extstorage_permission_denied), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_COLLECT_PERMISSION || requestCode == REQUEST_SHARE_PERMISSION) {
            if (permissionGranted) {
                if (requestCode == REQUEST_COLLECT_PERMISSION) {
                    final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    startActivityForResult(intent, COLLECT_SPLITS);
                } else {
                    final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, SHARE_WITH_PEER);
                }
            } else {
                Toast.makeText(this, getString(R.string.bluetooth_permission_denied), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1001) {
            // Code 1001 is routed to the retained BluetoothSender. It continues discovery when
            // granted, or closes when denied, and the stored reference is released either way.
            final BluetoothSender sender = (BluetoothSender) theApp.findObject(ObjectStoreKey);
            if (sender != null) {
                if (permissionGranted) {
                    sender.continueDiscovery();
                } else {
                    Toast.makeText(this, getString(R.string.bluetooth_permission_denied), Toast.LENGTH_LONG).show();
                    sender.close(true);
                }
                theApp.releaseObject(ObjectStoreKey);
            }
        }
    }

    // BluetoothSender.BluetoothSenderListener

    @Override
    public Activity getActivity(BluetoothSender sender) {
        return this;
    }

    @Override
    public void onDeviceSelected(BluetoothSender sender, BluetoothDevice device) {

    }

    @Override
    public void onSendCompleted(BluetoothSender sender) {
        // Drops the retained sender once the send finishes.
        theApp.releaseObject(ObjectStoreKey);
    }

    @Override
    public void onDialogNegativeClick(BluetoothSender sender) {
        // Deletes a temporary split-collection copy if one is pending, and releases the retained
        // sender.
        if (clone != null && deleteClone) {
            Race.deleteRace(clone);
            clone = null;
            deleteClone = false;
        }
        theApp.releaseObject(ObjectStoreKey);
    }

    // BluetoothReceiver.BluetoothReceiverListener

    @Override
    public Activity getActivity(BluetoothReceiver receiver) {
        return this;
    }

    @Override
    public void onReceiveCompleted(BluetoothReceiver receiver, Object o) {
        // The received race is merged into clone and then deleted. A temporary clone becomes the
        // current race, and the header shows its name and start time.
        if (o != null && clone != null) {
            // We received data from receiver
            final Race merge = (Race) o;
            clone.mergeSplitData(merge);
            Race.deleteRace(merge);
            if (clone != theApp.getCurrentRace()) {
                theApp.setCurrentRace(clone);
                race = clone;
                raceName.setText(race.getRaceName());
                raceDate.setText(race.formatFirstRacerStartTime(this));
            }
            // Normal timing mode opens the merged race on the main screen. Other modes stay here
            // and list the laps still missing, if any.
            if (clone.getTimingMode() == Race.TimingMode.Normal) {
                theApp.setViewRace(clone);
                returnToMainActivity();
            } else {
                // Other timing modes: show which laps are still missing
                final ArrayList<Integer> missing = clone.getMissingLaps();
                if (missing.size() > 0) {
                    final String missingLaps = RaceInfo.missingLapsToString(this, missing);
                    final String msg = String.format(getString(R.string.collect_ok), missingLaps);
                    showAlert(msg, true);
                }
            }
            // Once merged, clone is no longer temporary, so a later cancel must not delete it.
            clone = null;
            deleteClone = false;
        } else if (!TextUtils.isEmpty(receiver.getError())) {
            // Without data, any receiver error is shown in the status line.
            setStatusText(receiver.getError());
        }
    }

    @Override
    public void onDialogNegativeClick(BluetoothReceiver receiver) {
        // Deletes clone on cancel only when it was a temporary copy.
        if (deleteClone) {
            Race.deleteRace(clone);
            clone = null;
        }
    }


    //------------------------------------------------------------------------------------------------------------------------
    //               Async get open race series task/context
    //------------------------------------------------------------------------------------------------------------------------

    // AsyncWebRequest.WebRequestCallback

    @Override
    public String asyncWebRequestGetPostData(AsyncWebRequest task) {
        // Returning null sends the series query without a body.
        return null;
    }

    @Override
    public Object asyncWebRequestParseJsonResponse(AsyncWebRequest task, String response) {
        // Fills races with the open series parsed from the JSON and replaces any earlier list. The
        // raw response string is returned as the result object.
        final JsonParser parser = new JsonParser();
        final ArrayList<RaceHeader> openSeries = new ArrayList<>();
        parser.raceListFromJsonString(response, openSeries, false);
        races = new ArrayList<>();
        races.addAll(openSeries);
        return response;
    }

    @Override
    public void asyncWebRequestCompleted(AsyncWebRequest task, String url, Object o) {
        // Clears the guard first, so another query can start whatever happens next.
        requestPending = false;
        final int context = (Integer) task.getContext();
        // Promo accounts posting publicly get the subscription dialog here too.
        if (context == POST_PUBLIC && race.isRace() && postAs == RaceHeader.ObjectType.Race && theApp.isPromo()) {
            showSubscriptionDialog();
        } else {
            // If open series exist they are handed to RaceSeriesSelection through the app's search
            // results, along with privacy, post type, archive flag and race state. Otherwise
            // posting goes straight to PostToWeb.
            if (races != null && !races.isEmpty()) {
                final HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("Privacy", context == POST_PUBLIC ? 0 : 1);
                params.put("PostAs", postAs.toInteger());
                params.put("Archive", archived);
                params.put("RaceActive", race != null ? race.isRaceActive() : false);
                theApp.setSearchResults(races);
                startActivity(RaceSeriesSelection.class, context, params);
            } else {
                startPostToWeb(context);
            }
        }
    }

    @Override
    public void asyncWebRequestFailed(AsyncWebRequest task, String url, int responsCode) {
        requestPending = false;
        final int context = (Integer) task.getContext();
        // A response matching the invalid-password text clears the stored password so the user
        // must sign in again. Posting then proceeds without a series choice.
        if (url != null && url.equalsIgnoreCase(getString(R.string.invalid_password))) {
            Log.d("POST", "Invalid account/password");
            theApp.setAccountPassword(null);
            theApp.commitAccount();
        }
        startPostToWeb(context);
    }

    //------------------------------------------------------------------------------------------------------------------------
    //               Async save template
    //------------------------------------------------------------------------------------------------------------------------

    @Override
    public void asyncSaveAsTemplateCompleted(AsyncSaveAsTemplate task, Race template) {
        // Hides the progress dialog, confirms the save, and releases the task retained in
        // startNextActivity.
        dismissProgressDialog();
        showAlert(getResources().getString(R.string.startlist_saved_locally), true);
        theApp.releaseObject(PostResults.class.getName());
    }

    //------------------------------------------------------------------------------------------------------------------------
    //               Broadcast receivers for remote posting activity
    //------------------------------------------------------------------------------------------------------------------------

    class PostRaceBroadcastReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // Ends the self-timed posting state and always opens PostCompleted with the race id. A
            // failure adds the error text, and flags a sign-in error when that text matches the
            // invalid-password message.
            posting = false;
            dismissProgressDialog();
            final int eventType = intent.getIntExtra("eventtype", -1);
            final long raceId = intent.getLongExtra("raceid", 0);
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("RaceId", raceId);
            // Event type 1 means the post succeeded.
            if (eventType != 1) {
                final String error = intent.getStringExtra("error");
                params.put("Failed", true);
                params.put("ErrorMessage", error);
                if (error != null) {
                    params.put("ShowSignInError", error.equalsIgnoreCase(getString(R.string.invalid_password)));
                }
            }
            startNonResumableActivity(PostCompleted.class, params);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }
}
