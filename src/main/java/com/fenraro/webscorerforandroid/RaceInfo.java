/*
 * Shows the details screen for the current race, start list, registration or series, with a menu
 * of actions chosen by the race's kind and state. onCreate finds the race (falling back to the id
 * saved under "ViewRace"), wires the navigation bar and name editor, and builds the option rows.
 * onStart fills the header, rebuilds the rows when reinit is set, and replays a pending resume
 * entry. A tapped row maps through its option code in startNextActivity to another screen, an
 * asynchronous clone or a Bluetooth share or split collection. Clone, Bluetooth, permission and
 * activity-result callbacks come back here and share state through clone, deleteClone, keepDns,
 * currentSelection and objects retained in the application store.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements the clone and Bluetooth listener interfaces so the clone task and the sender and
 * receiver dialogs report back to this screen.
 */
public class RaceInfo extends BaseActivity implements AsyncCloneRace.AsyncCloneRaceCallback, BluetoothSender.BluetoothSenderListener, BluetoothReceiver.BluetoothReceiverListener
{
    private static final boolean   FAN_TEMPLATES          =  false;
    /**
     * Option codes kept in each OptionMap and dispatched by startNextActivity. A code stays fixed
     * while the row showing it moves, because initOptions adds rows according to the race's kind
     * and state.
     */
    private static final int       VIEW_RESULTS           =      0;
    private static final int       VIEW_MULTI_RESULTS     =      1;
    private static final int       VIEW_STARTLIST         =      2;
    private static final int       VIEW_TEAM_RESULTS      =      3;
    private static final int       VIEW_TAPS              =      4;
    private static final int       VIEW_STANDINGS         =      5;

    private static final int       USE_AS_STARTLIST       =      6;
    private static final int       SHARE_RESULTS          =      7;
    private static final int       SHARE_STARTLIST        =      8;
    private static final int       POST_RESULTS           =      9;
    private static final int       POST_STARTLIST         =     10;
    private static final int       ERASE_RESULTS          =     11;
    private static final int       ERASE_STARTLIST        =     12;
    private static final int       EMAIL_RESULTS_LINK     =     13;
    private static final int       EMAIL_STARTLIST_LINK   =     14;
    private static final int       EMAIL_SERIES_LINK      =     15;
    private static final int       COLLECT_SPLITS         =     16;
    private static final int       VIEW_LIVE_RESULTS      =     17;
    private static final int       VIEW_RESULTS_ON_WEB    =     18;
    private static final int       VIEW_TOP_FINISHERS     =     19;

    /**
     * Request codes for the runtime Bluetooth permission requests, so onRequestPermissionsResult
     * knows whether to resume a collect or a share.
     */
    private static final int       REQUEST_COLLECT_PERMISSION = 3001;
    private static final int       REQUEST_SHARE_PERMISSION = 3002;

    /**
     * Key for the BluetoothSender kept in the application object store, so the permission callback
     * can reach it. It is released when a send completes, when the sender is cancelled, or after
     * that permission result.
     */
    private static final String    ObjectStoreKey         = "info_bluetooth_sender";

    private Race                   race;
    private ViewGroup              raceInfo;
    private TextView               startType;
    private TextView               typeLabel;
    private TextView               nRacers;
    private TextView               racersLabel;
    private ViewGroup              raceHeader;
    private ViewGroup              editHeader;
    private TextView               raceName;
    private EditText               editName;
    private TextView               raceDate;
    private TextView               sport;
    private TextView               postedLabel;
    private TextView               postedDate;
    private TextView               visibilityLabel;
    private TextView               visibility;
    private ListView               listView;
    /**
     * True while the name editor replaces the header. Only toggleEdit flips it.
     */
    private boolean                edit;
    /**
     * Set true by the left (cancel) button and false by the edit button. toggleEdit saves the
     * typed name only when it ends editing with this flag false.
     */
    private boolean                cancelled;
    private ImageViewEx            editButton;
    /**
     * True when the activity was recreated from saved state, so onStart reattaches this instance
     * to a clone task that may still be running.
     */
    private boolean                restart;
    private boolean                searchRaces;
    /**
     * Set before launching screens that can change the race, so onStart rebuilds the option rows
     * on return. It is cleared after each onStart.
     */
    private boolean                reinit;
    private ArrayList<OptionMap>   options;
    /**
     * Row position of the last selection. The permission callback reuses it as the
     * startActivityForResult request code, so onActivityResult can map the result back to an
     * option.
     */
    private int                    currentSelection;

    /**
     * Pairs a row label with its option code. The list order is the display order, so a row
     * position indexes straight into the list.
     */
    private static class OptionMap
    {
        private final String         key;
        private final int            option;

        public OptionMap(String key, int option)
        {
            this.key = key;
            this.option = option;
        }

        public int getOption()
        {
            return(option);
        }

        public String getKey()
        {
            return(key);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.raceinfo);
        Intent intent = getIntent();
        searchRaces = intent.getBooleanExtra("SearchRaces", false);
        // Uses the application's current race. Failing that, it loads the id stored under
        // "ViewRace" and makes that race current.
        if((race = theApp.getCurrentRace()) == null)
        {
            long raceId = theApp.getPreferences().getLong("ViewRace", 0);
            if(raceId != 0)
            {
                DatabaseOpenHelper db = theApp.getDatabase();
                race = db.getRaceById(raceId, 127);
                if(race != null)
                {
                    theApp.setCurrentRace(race);
                }
            }
            // Without a race the activity stops and returns before any view is bound. The rest of
            // onCreate and every later method assume race is non-null.
            if(race == null)
            {
                stopActivity(true);
                return;
            }
        }
        Resources res = getResources();
        if(searchRaces)
        {
            navBar.setLeftButtonText(res.getString(R.string.search));
        }
        else
        {
            navBar.setLeftButtonText(res.getString(R.string.racelist));
        }
        navBar.hideRightButton(true, navBar.getLeftButtonText());
        if(race.isRace())
        {
            navBar.setTitle(res.getString(R.string.results_info));
        }
        else if(race.isStartList())
        {
            navBar.setTitle(res.getString(R.string.startlist_info));
        }
        else if (race.isRegistration())
        {
            navBar.setTitle(res.getString(R.string.registration_info));
        }
        else
        {
            navBar.setTitle(res.getString(R.string.series_info));
        }
        ((SpinnerNavBar)navBar).setTitleMenu(this, activity ->
        {
            if (keyboardVisible)
            {
                InputMethodManager imm = (InputMethodManager) editName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                }
            }
            else if (edit)
            {
                toggleEdit();
            }
        });
        setLeftButtonOnClickListener(v ->
        {
            // Captured before toggleEdit flips edit, so it reflects the state at the moment of the
            // tap: true only when the screen was not in edit mode.
            boolean rc = !edit;

            // Marks this exit as a cancel, so ending edit mode this way discards the typed name.
            cancelled = true;
            if (keyboardVisible)
            {
                InputMethodManager imm = (InputMethodManager) editName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                }
            }
            else if (edit)
            {
                toggleEdit();
            }
            return (rc);
        });
        if(!race.isSelfTimed())
        {
            addToolbarHelpAndSettings();
        }
        setGestureHandler();
        // Only timed races that are not self-timed get the start-list toolbar button. It opens the
        // group selector when the race has more than one start-list group.
        if (race.isRace()&& !race.isSelfTimed())
        {
            addToolbarButton("startlist",getString(R.string.start_list_tb), v->
            {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Archive",1);
                params.put("Results",1);
                params.put("FinishView", false);
                if(race.hasMultipleStartlistGroups())
                {
                    startNonResumableActivity(StartlistSelection.class, params);
                }
                else
                {
                    startNonResumableActivity(StartList.class, params);
                }
            });
        }
        raceInfo   = findViewById(R.id.raceinfo);
        startType  = findViewById(R.id.starttype);
        typeLabel  = findViewById(R.id.typelabel);
        nRacers    = findViewById(R.id.racers);
        racersLabel = findViewById(R.id.racerslabel);
        sport      = findViewById(R.id.sport);
        raceHeader = findViewById(R.id.raceheader);
        editHeader = findViewById(R.id.editheader);
        raceName   = findViewById(R.id.racename);
        raceDate   = findViewById(R.id.racetime);
        editButton = findViewById(R.id.edit);
        editButton.setOnClickListener(v ->
        {
            cancelled = false;
            toggleEdit();
        });
        // Renaming is offered only for local races that are not self-timed. INVISIBLE keeps the
        // button's space in the layout.
        if(!race.isLocal() || race.isSelfTimed())
        {
            editButton.setVisibility(View.INVISIBLE);
        }
        editName   = findViewById(R.id.editracename);
        editName.setOnTouchListener((v1,  e) ->
        {
            if(e.getAction() == MotionEvent.ACTION_UP)
            {
                if(editName.hasFocus())
                {
                    // index 2 is the right-hand compound drawable, used as a clear button
                    Drawable[] d = editName.getCompoundDrawables();
                    if(d.length > 2)
                    {
                        if(d[2] != null)
                        {
                            // The clear action fires only for an ACTION_UP inside the rightmost
                            // strip of the field, as wide as the drawable. Returning true consumes
                            // the event so the touch does not also move the caret.
                            if(e.getRawX() >= (editName.getRight() - d[2].getBounds().width()))
                            {
                                editName.setText("");
                                return (true);
                            }
                        }
                    }
                }
            }
            return(false);
        });
        // With a hardware keyboard, Done or Enter (IME_NULL) ends editing. cancelled was cleared
        // when editing began, so this path saves the name.
        if(RaceUtils.hasHardwareKeyboard())
        {
            editName.setOnEditorActionListener((v1, actionId, event) ->
            {
                if((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL))
                {
                    if (edit)
                    {
                        toggleEdit();
                        return (true);
                    }
                }
                return (false);
            });
        }
        postedLabel = findViewById(R.id.posted_label);
        postedDate = findViewById(R.id.posted);
        visibilityLabel = findViewById(R.id.visibility_label);
        visibility = findViewById(R.id.visibility);
        // The rows are built just below, so onStart need not rebuild them on first start.
        reinit = false;
        options = initOptions();
        listView = findViewById(R.id.options);
        listView.setAdapter(new BaseAdapter()
        {
            public int getCount()
            {
                return(options.size());
            }

            public Object getItem(int pos)
            {
                return(options.get(pos).getKey());
            }

            public long getItemId(int pos)
            {
                return(pos);
            }

            public View getView(int pos, View child, ViewGroup parent)
            {
                if(child == null)
                {
                    child = getLayoutInflater().inflate(R.layout.listrow_imgright, parent, false);
                }
                TextView view = child.findViewById(R.id.rowview);
                view.setText((String)getItem(pos));
                ImageView image = child.findViewById(R.id.rowimage);
                image.setImageResource(R.drawable.arrowlarge);
                return(child);
            }
        });
        // The tapped position indexes options directly. startNextActivity turns it into an option
        // code.
        listView.setOnItemClickListener((parent, view, position, id) -> startNextActivity(position));
        // A non-null saved state means a recreation, such as after rotation, so onStart must look
        // for a retained clone task.
        restart = (savedInstanceState != null);
    }

    @Override
    public void onStart()
    {
        String details;
        Resources res = getResources();
        super.onStart();
        if(restart)
        {
            // The clone task is retained under this class name by cloneRaceAsynchronously.
            // Pointing its delegate at this instance lets asyncCloneRaceCompleted reach the live
            // screen.
            AsyncCloneRace task = (AsyncCloneRace)theApp.findObject(RaceInfo.class.getName());
            if(task != null)
            {
                task.setDelegate(this);
            }
            restart = false;
        }
        // For live results the race is read again from the application, since the current race
        // object can be replaced while this screen is away.
        if(race.isLiveResults())
        {
            race = theApp.getCurrentRace();
        }
        if(race.isSeries())
        {
            details = race.formatRaceDateOnly(this);
        }
        else
        {
            details  = race.formatFirstRacerStartTime(this);
            if(race.isLiveResults())
            {
                details += " - " + res.getString(R.string.LIVE);
            }
        }
        raceDate.setTextColor(res.getColor(R.color.header_green));
        raceDate.setText(details);
        raceName.setText(race.getRaceName());
        if(!race.isSeries())
        {
            startType.setText(race.getStartType().toString());
            ArrayList<Racer> racers = race.getRacers(race.isLocal());
            // Mixed relay results count teams, not individual racers. uniqueTeams drops duplicate
            // team members first.
            if (race.mixedRelayRace() && !race.isStartList())
            {
                nRacers.setText(String.format("%d", uniqueTeams(racers)));
            }
            else
            {
                nRacers.setText(String.format("%d", racers.size()));
            }
            postedLabel.setText((race.isStartList() ? R.string.startlistposted : R.string.resultsposted));
        }
        else
        {
            typeLabel.setText(R.string.series_type);
            racersLabel.setText(R.string.races);
            postedLabel.setText(R.string.series_updated);
            String  label;
            int     type   = ((Series) race).getPointsType();

            // Maps the series points type to a 1-based index into series_types. 0 becomes 1 and
            // any value past the array length becomes 5, then types[type - 1] is shown. Type 0
            // shows types[0] and type 3 shows types[2].
            if (type == 0)
            {
                type = 1;
            }
            String[] types = res.getStringArray(R.array.series_types);
            if(type > types.length)
            {
                type = 5;
            }
            startType.setText(types[type - 1]);
            // The "best n of m" label is used only when 0 < best < total. Best 5 of 8 gives the
            // formatted label in smaller text, while best 0 or best 8 of 8 shows just "8". Either
            // way the completed count, from getRaces().size(), is appended.
            if((((Series)race).getBestRaces() > 0) && (((Series)race).getBestRaces() < ((Series)race).getNumRaces()))
            {
                float size = res.getDimension(R.dimen.ri_small_text);
                nRacers.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                label = RaceUtils.formatString(res.getString(R.string.best_n_of_m), ((Series) race).getBestRaces(), ((Series) race).getNumRaces());
            }
            else
            {
                label = Integer.toString(((Series) race).getNumRaces());
            }
            label += RaceUtils.formatString(res.getString(R.string.completed_n), ((Series) race).getRaces().size());
            nRacers.setText(label);
        }
        sport.setText(race.getSport());
        // Rebuilds the rows after a screen launched with reinit set, since posting, erasing or
        // viewing can change which options apply.
        if(reinit)
        {
            options = initOptions();
            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
        raceInfo.setVisibility(race.isSelfTimed() ? View.GONE : View.VISIBLE);
        if(!race.isSeries())
        {
            // The posted date shows only when the race has a URL. The public/private line also
            // requires a local race, because show is reassigned from isLocal inside the first
            // branch.
            boolean show = !TextUtils.isEmpty(race.getUrl());
            postedLabel.setVisibility(show ? View.VISIBLE : View.GONE);
            postedDate.setVisibility(show ? View.VISIBLE : View.GONE);
            if(show)
            {
                postedDate.setText(RaceUtils.formatDate(this, new Date(race.getPostedLocalTime())));
                show = race.isLocal();
            }
            visibilityLabel.setVisibility(show ? View.VISIBLE : View.GONE);
            visibility.setVisibility(show ? View.VISIBLE : View.GONE);
            if(show)
            {
                if (race.isPrivate())
                {
                    visibility.setText(res.getString(R.string.Private));
                }
                else
                {
                    visibility.setText(res.getString(R.string.Public));
                }
            }
        }
        else
        {
            visibilityLabel.setVisibility(View.GONE);
            visibility.setVisibility(View.GONE);
            postedDate.setText(RaceUtils.formatDate(this, new Date(race.getPostedLocalTime())));
        }
        // Local timed races that are not self-timed, use a start list and have more racers than
        // the promo limit get a yellow warning in the status bar. All other cases clear the status
        // bar.
        if(race.isRace() && race.isLocal() && !race.isSelfTimed() && theApp.isLimitedPromo() && race.useStartList() && (race._getRacers().size() > theApp.getPromoRacerLimit()))
        {
            setStatusBackgroundColor(getResources().getColor(R.color.bright_yellow));
            setStatusText(res.getString(R.string.view_no_subscription));
        }
        else
        {
            setStatusBackgroundColor(getResources().getColor(R.color.white_gray));
            setStatusText("");
        }
        reinit = false;
        // When a resume stack is pending and its next entry is one of the screens this activity
        // launches, the saved selection is replayed as a row position. Any other entry clears the
        // whole resume stack.
        if(theApp.canResume())
        {
            FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
            int option = state.getSelection();
            if((state.getActivityId().compareTo(RaceResults.class.getName()) == 0) ||
                    (state.getActivityId().compareTo(ResultSelection.class.getName()) == 0) ||
                    (state.getActivityId().compareTo(SelfTimeTimingPoints.class.getName()) == 0) ||
                    (state.getActivityId().compareTo(TapsRecorded.class.getName()) == 0) ||
                    (state.getActivityId().compareTo(TeamResults.class.getName()) == 0) ||
                    (state.getActivityId().compareTo(StartlistSelection.class.getName()) == 0) ||
                    (state.getActivityId().compareTo(StartList.class.getName()) == 0) ||
                    (state.getActivityId().compareTo(PostResults.class.getName()) == 0) ||
                    (state.getActivityId().compareTo(EraseResults.class.getName()) == 0) ||
                    (state.getActivityId().compareTo(SeriesStandings.class.getName()) == 0) ||
                    (state.getActivityId().compareTo(SeriesResultSelection.class.getName()) == 0) ||
                    (state.getActivityId().compareTo(RaceWinners.class.getName()) == 0))
            {
                startNextActivity(option);
            }
            else
            {
                theApp.clearResumeStack();
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    private ArrayList<OptionMap> initOptions()
    {
        Resources res = getResources();
        String    key;
        ArrayList<OptionMap> options = new ArrayList<>();
        // A series offers only standings and the series link email.
        if(race.isSeries())
        {
            key = res.getString(R.string.viewstandings);
            options.add(new OptionMap(key, VIEW_STANDINGS));
            key = res.getString(R.string.emailseries);
            options.add(new OptionMap(key, EMAIL_SERIES_LINK));
        }
        else
        {
            if(race.isRace())
            {
                // A local split-time race with at most one collected split offers only the
                // recorded taps, in place of results, live splits and their variants.
                if(race.isLocal() && race.isSplitTime() && (race.collectedSplitCount() <= 1))
                {
                    key = res.getString(R.string.viewtaps);
                    options.add(new OptionMap(key, VIEW_TAPS));
                }
                else
                {
                    // The results label depends on the race: an editable results view for local
                    // timed races (view-only beyond the promo limit), the racer's own results for
                    // completed self-timed races, view-only for other completed races, and
                    // preliminary results otherwise.
                    if(race.isLocal() && !race.isSelfTimed())
                    {
                        if(race.useStartList() && theApp.isLimitedPromo() && (race._getRacers().size() > theApp.getPromoRacerLimit()))
                        {
                            key = res.getString(R.string.viewonlyresults);
                        }
                        else
                        {
                            key = res.getString(R.string.viewresults);
                        }
                    }
                    else if(race.completed())
                    {
                        if(race.isSelfTimed())
                        {
                            key = res.getString(race.isQREditable() ? R.string.viewedit_myresults : R.string.viewmyresults);
                        }
                        else
                        {
                            key = res.getString(R.string.viewonlyresults);
                        }
                    }
                    else
                    {
                        key = res.getString(R.string.viewpreliminaryresults);
                    }
                    // Multiple result sets route through a selector screen, a single set straight
                    // to the results list.
                    if(race.hasMultipleResultSets())
                    {
                        options.add(new OptionMap(key, VIEW_MULTI_RESULTS));
                    }
                    else
                    {
                        options.add(new OptionMap(key, VIEW_RESULTS));
                    }
                    if ((race.isLiveResults() || race.multiLap()) && !race.isSelfTimed())
                    {
                        key = res.getString(R.string.viewsplits);
                        options.add(new OptionMap(key, VIEW_LIVE_RESULTS));
                    }
                }
                if(race.teamScores())
                {
                    key = res.getString(R.string.viewteamresults);
                    options.add(new OptionMap(key, VIEW_TEAM_RESULTS));
                }
            }
            else if (race.isStartList())
            {
                key = race.isLocal() ? res.getString(R.string.viewstartlist) : res.getString(R.string.viewonlystartlist);
                options.add(new OptionMap(key, VIEW_STARTLIST));
            }
            else
            {
                key = race.isLocal() ? res.getString(R.string.view_editregistrations) : res.getString(R.string.viewregistrations);
                options.add(new OptionMap(key, VIEW_STARTLIST));
            }
            // Any race that is not self-timed can be cloned into a new start list on a pro timer.
            if(!race.isSelfTimed() && theApp.isProTimer())
            {
                key = res.getString(R.string.useasstartlist);
                options.add(new OptionMap(key, USE_AS_STARTLIST));
            }
            // Local non-practice races can be posted, and can collect splits when the race allows
            // it. Races that are not local and not practice can be shared over Bluetooth, while
            // practice races get neither.
            if((race.isLocal() && !race.isPractice()))
            {
                if(race.isRace())
                {
                    if(race.isSplitTime())
                    {
                        key = res.getString(R.string.postsplits);
                    }
                    else
                    {
                        key = (race.isSelfTimed() ? res.getString(R.string.postmyresults) : res.getString(R.string.postrace));
                    }
                    options.add(new OptionMap(key, POST_RESULTS));
                }
                else
                {
                    key = (race.isStartList() ? res.getString(R.string.poststartlist) : res.getString(R.string.postasstartlist));
                    options.add(new OptionMap(key, POST_STARTLIST));
                }
                if (race.canCollectSplits())
                {
                    key = res.getString(R.string.collectsplits);
                    options.add(new OptionMap(key, COLLECT_SPLITS));
                }
            }
            else if(!race.isPractice())
            {
                if(race.isRace())
                {
                    key = res.getString(R.string.shareresults);
                    options.add(new OptionMap(key, SHARE_RESULTS));
                }
                else if (race.isStartList())
                {
                    key = res.getString(R.string.sharestartlist);
                    options.add(new OptionMap(key, SHARE_STARTLIST));
                }
                else
                {
                    key = res.getString(R.string.shareregistrations);
                    options.add(new OptionMap(key, SHARE_STARTLIST));
                }
            }
            // Link emailing needs a posted URL. Self-timed races also get a link to the overall
            // web results. Registrations never get a start-list link.
            if(race.isRace())
            {
                if (!TextUtils.isEmpty(race.getUrl()))
                {
                    if(race.isSelfTimed())
                    {
                        key = res.getString(R.string.viewoverallwebresults);
                        options.add(new OptionMap(key, VIEW_RESULTS_ON_WEB));
                        key = res.getString(R.string.emailresultsurl);
                        options.add(new OptionMap(key, EMAIL_RESULTS_LINK));
                    }
                    else
                    {
                        key = res.getString(R.string.emailresults);
                        options.add(new OptionMap(key, EMAIL_RESULTS_LINK));
                    }
                }
            }
            else if(!TextUtils.isEmpty(race.getUrl()) && !race.isRegistration())
            {
                key = res.getString(R.string.emailstartlist);
                options.add(new OptionMap(key, EMAIL_STARTLIST_LINK));
            }
            // Erasing posted data is offered only for local races that are not self-timed and have
            // a URL. Registrations are excluded.
            if(race.isLocal() && !race.isSelfTimed() && !TextUtils.isEmpty(race.getUrl()))
            {
                if(race.isRace())
                {
                    key = res.getString(R.string.eraseresults);
                    options.add(new OptionMap(key, ERASE_RESULTS));
                }
                else if (!race.isRegistration())
                {
                    key = res.getString(R.string.erasestartlist);
                    options.add(new OptionMap(key, ERASE_STARTLIST));
                }
            }
            // Top finishers apply only to timed races that are not split-time and not self-timed
            // and that are broken down by distance, category or gender.
            if(race.isRace() && !race.isSelfTimed() && !race.isSplitTime() && (race.multiDistance() || race.categoryResults() || race.genderResults()))
            {
                key = res.getString(R.string.view_top_finishers);
                options.add(new OptionMap(key, VIEW_TOP_FINISHERS));
            }
        }
        return(options);
    }

    private void toggleEdit()
    {
        // Entering edit mode saves the current navigation buttons and replaces them with Cancel
        // and Done. popButtons restores them when editing ends.
        if(!edit)
        {
            navBar.pushButtons();
            navBar.createLeftCancelButton();
            navBar.createRightDoneButton();
            setRightButtonOnClickListener(v -> {
                // Done hides the keyboard if it is up and lets onKeyboardStateChanged end editing,
                // or ends editing directly when no keyboard is shown. cancelled stays false, so
                // the name is saved.
                if(keyboardVisible)
                {
                    InputMethodManager imm = (InputMethodManager)editName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null)
                    {
                        imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
                    }
                }
                else
                {
                    toggleEdit();
                }
                return(false);
            });

            raceHeader.setVisibility(View.GONE);
            editHeader.setVisibility(View.VISIBLE);
            // The editor starts with the current name and the caret at its end. The option list is
            // disabled so no other screen can be opened mid-edit.
            editName.setText(raceName.getText());
            editName.setSelection(editName.getText().length());
            editName.requestFocus();
            listView.setEnabled(false);
            if(!RaceUtils.hasHardwareKeyboard())
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if(imm != null)
                {
                    imm.showSoftInput(editName, 0);
                }
            }
        }
        else
        {
            navBar.popButtons();
            editHeader.setVisibility(View.GONE);
            raceHeader.setVisibility(View.VISIBLE);
            listView.setEnabled(true);
            if(!cancelled)
            {
                String trim = editName.getText().toString().trim();
                // The trimmed name must be at least 4 characters. "  ab " trims to "ab" (length 2)
                // and raises the alert with the race unchanged, while " Race 1 " is saved as "Race
                // 1".
                if(trim.length() >= 4)
                {
                    raceName.setText(trim);

                    race.setName(trim);
                    race.save(false);
                }
                else
                {
                    showAlert(RaceUtils.minLengthError("Race name", 4), true);
                }
            }
            // Cleared so the next edit session starts from the header text, not from stale input.
            editName.setText("");
        }
        // Flipped last so both branches above test the state from before the call.
        edit = !edit;
    }

    @Override
    public void onKeyboardStateChanged(boolean shown)
    {
        // Hiding the soft keyboard flips the edit state. Done, the title menu and the left button
        // rely on this by hiding the keyboard rather than calling toggleEdit themselves.
        if(!shown)
        {
            toggleEdit();
        }
    }

    private boolean validRace()
    {
        // True only on a pro account.
        if(theApp.isPro())
        {
            return(true);
        }
        return(false);
    }

    private int uniqueTeams(ArrayList<Racer> racers)
    {
        // Counts the list that Team.dropDuplicateMembers returns, which gives the number shown for
        // mixed relay races.
        return(Team.dropDuplicateMembers(racers).size());
    }

    private void startNextActivity(int position)
    {
        // Positions outside the current rows are ignored. A replayed resume selection can exceed
        // the rows once initOptions has rebuilt a shorter list.
        if((position >= 0) && (position < options.size()))
        {
            // Cleared so a DNS choice from an earlier clone dialog does not carry into this
            // selection.
            keepDns = false;
            // Kept for the permission callback, which reuses it as the activity request code.
            currentSelection = position;
            int option = options.get(position).getOption();
            // View screens set reinit, since the user can change the race there. Each one receives
            // Archive=1 and the row position passed to startActivity.
            if((option == VIEW_RESULTS) || (option == VIEW_MULTI_RESULTS) || (option == VIEW_STARTLIST) || (option == VIEW_LIVE_RESULTS) || (option == VIEW_TOP_FINISHERS))
            {
                reinit = true;
                HashMap<String, Object> params = new HashMap<>();
                params.put("Archive",1);
                switch(option)
                {
                    case VIEW_RESULTS:
                        if(race.isSelfTimed())
                        {
                            startActivity(SelfTimeTimingPoints.class, position, params);
                        }
                        else
                        {
                            startActivity(RaceResults.class, position, params);
                        }
                        break;

                    case VIEW_MULTI_RESULTS:
                        if(race.isSelfTimed())
                        {
                            startActivity(SelfTimeTimingPoints.class, position, params);
                        }
                        else
                        {
                            startActivity(ResultSelection.class, position, params);
                        }
                        break;

                    case VIEW_STARTLIST:
                        if((race.getType() == 1) && race.hasMultipleStartlistGroups())
                        {
                            startActivity(StartlistSelection.class, position, params);
                        }
                        else
                        {
                            startActivity(StartList.class, position, params);
                        }
                        break;

                    case VIEW_LIVE_RESULTS:
                        params.put("LiveResults", true);
                        startActivity(SplitView.class, position, params);
                        break;

                    case VIEW_TOP_FINISHERS:
                        startActivity(RaceWinners.class, position, params);
                        break;
                }
            }
            else if(option == VIEW_TEAM_RESULTS)
            {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Archive",1);
                startActivity(TeamResults.class, position, params);
            }
            else if(option == VIEW_TAPS)
            {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Archive",1);
                startActivity(TapsRecorded.class, 0, params);
            }
            else if(option == VIEW_STANDINGS)
            {
                HashMap<String, Object> params = new HashMap<>();
                params.put("Archive",1);
                Series series = (Series)race;
                if(series.hasMultipleResultSets())
                {
                    startActivity(SeriesResultSelection.class, position, params);
                }
                else
                {
                    // With no result sets there is nothing to show and the selection does nothing.
                    if(series.getResultSets().size() == 0)
                    {
                        return;
                    }
                    // The standings screen gets the first series result set's results, plus the
                    // first distance key in the map's iteration order and the first category of
                    // that distance. A missing set for that distance falls back to Gender.None
                    // with ranking type 0.
                    HashMap<String, Series.ResultSet> sets = series.initResultSets();
                    SeriesResultSet set = (SeriesResultSet)series.getResultSets().get(0);
                    try
                    {
                        theApp.setSeriesResults(set.getResults());
                        if((sets != null) && (sets.size() > 0))
                        {
                            String distance = (String)sets.keySet().toArray()[0];
                            params.put("Distance", distance);
                            Series.ResultSet resultSet = sets.get(distance);
                            if(resultSet != null)
                            {
                                Series.GenderCategory genderCategory = resultSet.categories.get(0);
                                params.put("Category", genderCategory.getCategory());
                                params.put("Gender", genderCategory.getGender().toInteger());
                                params.put("RankingType", series.rankingType(distance, genderCategory.getCategory()));
                            }
                            else
                            {
                                params.put("Gender", Racer.Gender.None.toInteger());
                                params.put("RankingType", 0);
                            }
                        }
                        startActivity(SeriesStandings.class, position, params);
                    }
                    catch(Exception e)
                    {
                        // Any failure while preparing standings is only logged and the standings
                        // screen is not opened.
                        Log.d("RINFO", e.toString());

                    }
                }
            }
            else if(option == USE_AS_STARTLIST)
            {
                // A pro user without a split subscription has the split timer mode reset before
                // cloning.
                if(theApp.isPro() && !theApp.isSplitSubscription())
                {
                    theApp.setProSplitTimer(theApp.encodeProSplitMode(false));
                }
                // When reached from the archive or downloaded races and the race is a start list,
                // the user is first asked about DNS racers, then, for split-time, at-finish or
                // synched races, about reusing the race GUID. Otherwise it clones at once with a
                // new GUID.
                if((theApp.stackContainsActivity(RaceArchive.class.getName()) || theApp.stackContainsActivity(DownloadRaces.class.getName())) && race.isStartList())
                {
                    if (race.anyDNSRacers())
                    {
                        showClearKeepDNSOptionDialog();
                        return;
                    }
                    else if(race.getTimingMode() == Race.TimingMode.SplitTime || race.isAtFinishTimingMode() || race.isSynchOn())
                    {
                        showReuseRaceGUIDOptionDialog();
                        return;
                    }
                }
                cloneRaceAsynchronously(false, false);
            }
            else if((option == POST_RESULTS) || (option == POST_STARTLIST))
            {
                reinit = true;
                HashMap<String, Object> params = new HashMap<>();
                params.put("Archive",1);
                params.put("StartList", (option == POST_STARTLIST ? 1 : 0));
                params.put("ShowCollectSplits", false);
                startActivity(PostResults.class, position, params);
            }
            else if((option == ERASE_RESULTS) || (option == ERASE_STARTLIST))
            {
                reinit = true;
                HashMap<String, Object> params = new HashMap<>();
                params.put("RaceId", race.getId());
                startActivity(EraseResults.class, position, params);
            }
            else if((option == EMAIL_RESULTS_LINK) || (option == EMAIL_STARTLIST_LINK) || (option == EMAIL_SERIES_LINK))
            {
                if(race.isSelfTimed())
                {
                    emailRaceUrl(race);
                }
                else
                {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("RaceId", race.getId());
                    startActivity(ViewEmailUrl.class, position, params);
                }
            }
            else if(option == VIEW_RESULTS_ON_WEB)
            {
                UrlNavigator navigator = new UrlNavigator(this);
                navigator.navigate(race.getUrl(), theApp.getAccountName(), theApp.getAccountPassword(), null, null);
            }
            else if (option == SHARE_RESULTS || option == SHARE_STARTLIST)
            {
                // With Bluetooth already on, sharing starts at once. Otherwise, on Android 12 and
                // later, scan and connect permissions are requested first. If
                // requestBluetoothPermissions returns false, onRequestPermissionsResult sends the
                // same enable request under REQUEST_SHARE_PERMISSION.
                if (BluetoothManager.bluetoothAvailable())
                {
                    BluetoothManager bt = new BluetoothManager();
                    if (bt.isEnabled())
                    {
                        p2pExchange(option);
                    }
                    else
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                            requestBluetoothPermissions(REQUEST_SHARE_PERMISSION, new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}))
                        {
                            Intent requestBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // The row position is the request code, so onActivityResult can look
                            // up which option to continue.
                            startActivityForResult(requestBTIntent, position);
                        }
                    }
                }
            }
            else if (option == COLLECT_SPLITS)
            {
                if (BluetoothManager.bluetoothAvailable())
                {
                    // Collecting asks to make the device discoverable, after advertise and connect
                    // permissions on Android 12 and later. p2pExchange runs only once
                    // onActivityResult receives a result that is not cancelled.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                        requestBluetoothPermissions(REQUEST_COLLECT_PERMISSION, new String[] {Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}))
                    {
                        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        startActivityForResult(discoverableIntent, position);
                    }
                }
            }
        }
    }

    private void cloneRaceAsynchronously(boolean useCurrentGUID, boolean keepDnsRacers)
    {
        // The progress dialog stays up until asyncCloneRaceCompleted dismisses it.
        showProgressDialog(getResources().getString(R.string.wait_clone));

        AsyncCloneRace task = new AsyncCloneRace(this);
        Race[] races = {race};
        task.setReuseGuid(useCurrentGUID);
        // The keep-DNS flag sent to the task is read from the keepDns field, which the DNS dialog
        // sets and startNextActivity resets.
        task.setKeepDns(keepDns);
        // Retained under the class name so a recreated instance can reattach in onStart.
        // asyncCloneRaceCompleted releases it.
        theApp.retainObject(RaceInfo.class.getName(), task);
        task.execute(races);
    }

    private void showReuseRaceGUIDOptionDialog()
    {
        Resources res = getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = res.getString(R.string.share_guid);
        TextView titleView = new TextView(this);
        titleView.setPadding(10, 5, 5, 5);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
        titleView.setText(title);
        builder.setCustomTitle(titleView);
        // Items 0 and 1 both clone, and only item 0 reuses the current GUID. Any later item just
        // closes the dialog. setCanceledOnTouchOutside(false) means only a list item closes it.
        builder.setItems(R.array.share_guid_option, (dialog, whichItem) ->
        {
            if(whichItem <= 1)
            {
                cloneRaceAsynchronously((whichItem == 0), keepDns);
            }
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showClearKeepDNSOptionDialog()
    {
        Resources res = getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = res.getString(R.string.keep_dns);
        TextView titleView = new TextView(this);
        titleView.setPadding(10, 5, 5, 5);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
        titleView.setText(title);
        builder.setCustomTitle(titleView);
        // Item 1 keeps DNS racers and item 0 clears them. Split-time, at-finish and synched races
        // then go on to the GUID question, and other races clone with a new GUID.
        builder.setItems(R.array.dns_options, (dialog, whichItem) ->
        {
            if(whichItem <= 1)
            {
                keepDns = (whichItem == 1);
                if((race.getTimingMode() == Race.TimingMode.SplitTime) || race.isAtFinishTimingMode() || race.isSynchOn())
                {
                    showReuseRaceGUIDOptionDialog();
                }
                else
                {
                    cloneRaceAsynchronously(false, keepDns);
                }
            }
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void p2pExchange(int option)
    {
        // The sender dialog is retained under ObjectStoreKey so the permission callback with code
        // 1001 can continue or close it.
        if((option == SHARE_RESULTS) || (option == SHARE_STARTLIST))
        {
            BluetoothSender bluetooth = BluetoothSender.newInstance(getString(R.string.share_via_bt), 0, Race.UseAs.AsIs);
            theApp.retainObject(ObjectStoreKey, bluetooth);
            showDialog(bluetooth, "Bluetoothsender", false);
        }
        else if (option == COLLECT_SPLITS)
        {
            // With no collected laps yet, collectSplitData supplies a new race to merge into,
            // which must be deleted if the receive is cancelled. Otherwise received splits merge
            // into the current race, which is kept.
            if (race.getCollectedLaps() == null)
            {
                clone = race.collectSplitData();
                deleteClone = true;
            }
            else
            {
                clone = theApp.getCurrentRace();
                deleteClone = false;
            }
            BluetoothReceiver receiver = BluetoothReceiver.newInstance(getString(R.string.download_via_bt), 0, Race.UseAs.CollectSplits);
            showDialog(receiver, "Bluetoothreceiver", false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // granted ends true only when every result is granted, because the loop stops at the first
        // denial. An empty grantResults leaves it false.
        boolean granted = false;
        for (int result: grantResults)
        {
            if (result == PackageManager.PERMISSION_GRANTED)
            {
                granted = true;
            }
            else
            {
                granted = false;
            }
            if (!granted)
            {
                break;
            }
        }
        if (requestCode == REQUEST_COLLECT_PERMISSION || requestCode == REQUEST_SHARE_PERMISSION)
        {
            if (granted)
            {
                Intent requestBTIntent;
                if (requestCode == REQUEST_COLLECT_PERMISSION)
                {
                    requestBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                }
                else
                {
                    requestBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                }
                // currentSelection stands in for the row position that startNextActivity would
                // have passed, so onActivityResult finds the same option.
                startActivityForResult(requestBTIntent, currentSelection);
            }
            else
            {
                Toast.makeText(this, getString(R.string.bluetooth_permission_denied), Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == 1001)
        {
            // permission request raised by the Bluetooth sender dialog
            BluetoothSender bluetooth = (BluetoothSender)theApp.findObject(ObjectStoreKey);
            if(bluetooth != null)
            {
                if(granted)
                {
                    bluetooth.continueDiscovery();
                }
                else
                {
                    Toast.makeText(this, getString(R.string.bluetooth_permission_denied), Toast.LENGTH_LONG).show();
                    bluetooth.close(true);
                }
                // The sender is released after either outcome. Later permission results with this
                // code then find nothing and do nothing.
                theApp.releaseObject(ObjectStoreKey);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_CANCELED continues the Bluetooth flow. The request code is
        // a row position, so it indexes options to recover the option code.
        if(resultCode != RESULT_CANCELED)
        {
            int option = options.get(requestCode).getOption();

            if((option == SHARE_RESULTS) || (option == SHARE_STARTLIST))
            {
                p2pExchange(option);
            }
            else if (option == COLLECT_SPLITS)
            {
                p2pExchange(option);
            }
        }
    }

    @Override
    public void asyncCloneRaceCompleted(AsyncCloneRace task, Race result)
    {
        // The dismiss and the release at the end run even when the clone failed and result is
        // null.
        dismissProgressDialog();
        if(result != null)
        {
            DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
            // The flag resets, the save and the clearing of finish statuses share one transaction.
            // endTransaction in finally rolls everything back if any step throws before
            // setTransactionSuccessful.
            db.beginTransaction();
            try
            {
                // The clone starts as a fresh, unfinished race that is not live and needs no
                // check-in, with its current timing mode recorded as the original.
                result.setCompleted(false);
                result.setLiveRace(false);
                result.setCheckInRequired(false);
                result.setOriginalTimingMode(result.getTimingMode());
                // A clone of a local start list or registration that has a server race id is
                // linked to that id as its template, first-generation template and peer.
                if ((task.getSource().getWsRaceId() > 0) && (task.getSource().isStartList() || task.getSource().isRegistration()) && task.getSource().isLocal())
                {
                    result.setTemplateId(Race.createWSTemplateId(task.getSource().getWsRaceId()));
                    result.setGen0TemplateId(task.getSource().getWsRaceId());
                    result.setPeerId(task.getSource().getWsRaceId());
                }
                if(race.isRegistration())
                {
                    result.setOriginRegistration(true);
                }
                result.save(false);

                // Unless the user chose to keep them, every DNF, DNS or DSQ mark copied from the
                // source is cleared and saved.
                if(!task.isKeepDns())
                {
                    for (Racer racer : result.getRacers())
                    {
                        if (racer.isDnfDnsDsq())
                        {
                            racer.clearDnsDnfDsq();
                            racer.save(false);
                        }
                    }
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
            // When the GUID is reused, a local unfinished race first prompts a keep-or-discard
            // choice. If there is no such race, or it is not a local unfinished race, the stored
            // id is dropped and timing setup opens directly.
            if(task.isReuseGuid())
            {
                long id = theApp.getUnfinishedRaceId();

                if(id != 0)
                {
                    Race unfinishedRace = theApp.getDatabase().getRaceById(id, 0);
                    if((unfinishedRace != null) && unfinishedRace.isRace() && unfinishedRace.isLocal() && !unfinishedRace.completed())
                    {
                        showFinishOptionDialog(result, unfinishedRace);
                    }
                    else
                    {
                        id = 0;
                    }
                }
                if(id == 0)
                {
                    theApp.removeUnfinishedRaceId();
                    navigateToTimingMode(result);
                }
            }
            else
            {
                // Without GUID reuse the clone becomes the template for a new race and the main
                // screen is shown.
                theApp.setRaceTemplate(result);
                returnToMainActivity();
            }
        }
        theApp.releaseObject(RaceInfo.class.getName());
    }

    private void showFinishOptionDialog(Race newRace, Race oldRace)
    {
        Resources res = getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = res.getString(R.string.discard_continue_race);
        TextView titleView = new TextView(this);
        titleView.setPadding(10, 5, 5, 5);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
        titleView.setText(String.format(title, oldRace.getRaceName()));
        builder.setCustomTitle(titleView);
        // Item 0 deletes the unfinished race and item 1 turns it into a finished start list. Both
        // then open timing setup for the new race. Any other item deletes the new clone and stays
        // on this screen.
        builder.setItems(R.array.existing_startlist_option, (dialog, whichItem) ->
        {
            if(whichItem <= 1)
            {
                if(whichItem == 0)
                {
                    Race.deleteRace(oldRace);
                }
                else
                {
                    oldRace.setObjectType(RaceHeader.ObjectType.Startlist);
                    oldRace.finish();
                }
                theApp.removeUnfinishedRaceId();
                navigateToTimingMode(newRace);
            }
            else
            {
                Race.deleteRace(newRace);
            }
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void navigateToTimingMode(Race newRace)
    {
        // Loads a resume stack of SelectTemplate, AdvancedSetup and TimingModeSetup for the new
        // race, makes it current and saves its id before returning to the main activity.
        ArrayList<Class<?>> activities = new ArrayList<>();

        activities.add(SelectTemplate.class);
        activities.add(AdvancedSetup.class);
        theApp.buildActivityStackForActivity(TimingModeSetup.class, newRace, activities);
        theApp.loadResumeStack();
        theApp.clearCurrentRace();
        theApp.setCurrentRace(newRace);
        theApp.saveCurrentRaceId(newRace);
        returnToMainActivity(false, false);
    }

    /**
     * The race that received split data is merged into during a Bluetooth collect. It is set in
     * p2pExchange and cleared after a successful receive or a cancel of a race it created.
     */
    private Race clone;
    /**
     * True only when clone came from collectSplitData, so cancelling the receiver must delete it.
     */
    private boolean deleteClone;
    /**
     * Choice from the DNS dialog, passed to the clone task. startNextActivity resets it on every
     * selection.
     */
    private boolean keepDns;

    @Override
    public void onSendCompleted(BluetoothSender bluetoothSender)
    {
        theApp.releaseObject(ObjectStoreKey);
    }

    @Override
    public void onDialogNegativeClick(BluetoothSender bluetoothSender)
    {
        theApp.releaseObject(ObjectStoreKey);
    }

    @Override
    public void onDeviceSelected(BluetoothSender bluetoothSender, BluetoothDevice device)
    {

    }

    @Override
    public void onReceiveCompleted(BluetoothReceiver bluetoothReceiver, Object object)
    {
        // Received splits are merged into clone, then the received temporary race is deleted. A
        // null object or no clone shows the receiver's error in the status bar instead.
        if ((object != null) && (clone != null))
        {
            Race collectedSplits = (Race)object;

            clone.mergeSplitData(collectedSplits);
            Race.deleteRace(collectedSplits);
            // A newly created clone becomes the current race and this screen's race, and the
            // header is refreshed to show it.
            if (clone != theApp.getCurrentRace())
            {
                theApp.setCurrentRace(clone);
                race = clone;
                raceName.setText(race.getRaceName());
                raceDate.setText(race.formatFirstRacerStartTime(this));
            }
            // In normal timing mode the merged race is shown from the main screen. Other modes
            // stay here and rebuild the rows, since the collected split count decides between the
            // taps view and the results options.
            if (clone.getTimingMode() == Race.TimingMode.Normal)
            {
                theApp.setViewRace(clone);
                returnToMainActivity();
            }
            else
            {
                options = initOptions();
                ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                // Laps that are still missing are reported in an alert built by
                // missingLapsToString.
                ArrayList<Integer> missingLaps = clone.getMissingLaps();
                if (missingLaps.size() > 0)
                {
                    showAlert(String.format(getString(R.string.collect_ok),missingLapsToString(this, missingLaps)), true);
                }
            }
            clone = null;
            deleteClone = false;
        }
        else
        {
            if (!TextUtils.isEmpty(bluetoothReceiver.getError()))
            {
                setStatusText(bluetoothReceiver.getError());
            }
        }
    }

    public static String missingLapsToString(Context ctx, ArrayList<Integer> missingLaps)
    {
        // Builds a comma list from the start label S and the lap label L, adding the lap label
        // only once. [0, 2, 3] gives "S, " then "L 2, " then "3, ", and the trailing ", " is cut,
        // leaving "S, L 2, 3". An empty list gives "".
        String result = "";

        if (missingLaps.size() > 0)
        {
            String lap = ctx.getString(R.string.Lap) + " ";

            for (int lapNr: missingLaps)
            {
                if (lapNr == 0)
                {
                    result += ctx.getString(R.string.start) + ", ";
                }
                else
                {
                    if(!result .contains(lap))
                    {
                        result += lap;
                    }
                    result += String.format("%d, ", lapNr);
                }
            }
            result = result.substring(0, result.length() - 2);
        }
        return(result);
    }

    @Override
    public void onDialogNegativeClick(BluetoothReceiver bluetoothReceiver)
    {
        // Only a clone created for this collection is deleted. The current race, used as the merge
        // target, is kept.
        if (deleteClone)
        {
            Race.deleteRace(clone);
            clone = null;
        }
    }

    @Override
    public Activity getActivity(BluetoothReceiver fragment)
    {
        // Gives the Bluetooth dialog fragments this activity as their host.
        return(this);
    }

    @Override
    public Activity getActivity(BluetoothSender fragment)
    {
        return(this);
    }
}
