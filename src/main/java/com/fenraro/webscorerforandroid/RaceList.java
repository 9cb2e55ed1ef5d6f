/*
 * Shows a list of races, start lists or registrations chosen by the "ListType" intent extra, and
 * acts on the row the user taps. loadRaces fills the shared races list from one of three sources:
 * a local database query (asyncDatabaseQueryCompleted), a web service request (the asyncWebRequest
 * callbacks), or search results already held by the application object. RaceAdapter draws from
 * that same list. A tap opens the race, clones it as a template, downloads it, opens a
 * registration page or starts tracking. The state field tells the shared web callbacks whether a
 * reply is the list or one race, and is reset to 0 after completion, failure or onStop.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RaceList extends BaseActivity implements AsyncDatabaseQuery.AsyncDatabaseQueryCallback, AsyncWebRequest.WebRequestCallback, AsyncCloneRace.AsyncCloneRaceCallback {
   /**
    * The adapter is always a RaceAdapter, set in onCreate, so the casts of getAdapter() elsewhere
    * depend on that.
    */
   private ListView listView;
   /**
    * Read from the "ListType" intent extra, defaulting to RaceArchive.MY_RESULTS. It drives the
    * load source, the title, the navigation text and what a row tap does.
    */
   private int listType = 0;
   /**
    * True for list types above 2 except ALL_LOCAL_RACEOBJECTS. When true, rows use the detail
    * layout with sport, location and id fields. For example, type 3 gives true and type 2 gives
    * false.
    */
   private boolean details;
   /**
    * Handle returned by addToolbarButton. It is set to 0 while edit mode has removed the button.
    */
   private int editButton;
   /**
    * Index of the row whose delete control is shown, or -1 when no row shows one.
    */
   private int deletePosition = -1;
   private boolean edit;
   /**
    * True from onStop until the next onStart. asyncWebRequestFailed checks it so no dialogs are
    * shown for a stopped screen.
    */
   private boolean stopped;
   /**
    * Set after the first database load has consulted the resume stack, so at most one resume is
    * attempted per activity instance.
    */
   private boolean resumeDone;
   /**
    * True only for list types 105 through 107 inclusive. These show the filter bar and a
    * filtered/none label.
    */
   private boolean recentRaces;
   /**
    * Backing list for RaceAdapter. Every path that changes it calls dataSetChanged afterwards so
    * the ListView stays in step.
    */
   private ArrayList<RaceHeader> races;
   /**
    * Count reported by the parser or the query, or the "TotalRaces" extra for search lists. It can
    * exceed races.size(), which the "out of" status texts show.
    */
   private int total;
   
   /**
    * Request codes matched in onActivityResult.
    */
   private final static int MYACCOUNT_REQUEST = 11;
   private final static int SHOWFILTER_REQUEST = 10;
   private final static int TRACK_REQUEST = 12;
   
   private TextView filtered;
   private RelativeLayout filterLayout;
   
   /**
    * 0 when idle, otherwise DOWNLOADING_RACELIST or DOWNLOADING_RACE. The web callbacks branch on
    * it, and they do nothing list- or race-specific while it is 0.
    */
   private int state;
   private final static int DOWNLOADING_RACELIST = 1;
   private final static int DOWNLOADING_RACE = 2;
   
   /**
    * The navigation button texts are saved when edit mode starts and restored when it ends.
    */
   private String leftNavText;
   private String rightNavText;
   
   /**
    * Format string for the race id shown in detail rows.
    */
   private String raceIdFormat;
   
   /**
    * comparators and rhSortColumnMap are parallel. rhSortColumn indexes both, picking the
    * comparator and the column code used in the "sorted by" status text.
    */
   private ArrayList<Comparator<RaceHeader>> comparators;
   private int rhSortColumn;
   private int[] rhSortColumnMap;
   /**
    * Handle of the delete-all toolbar button, or 0 when it is not shown.
    */
   private int deleteAllButton;
   
   /**
    * Race produced by a download or clone that is still waiting for the DNS option dialog or for
    * navigation.
    */
   private Race downloadedRace;
   /**
    * From the "UseAsTemplate" extra. AsIs opens races directly; any other value clones or marks
    * the race as a template and returns to the main activity.
    */
   private Race.UseAs useAsTemplate;
   /**
    * Created only for the local archive lists that get the edit button. While null,
    * swipe-to-delete is off.
    */
   private SwipeDetector swipeDetector;
   /**
    * When set, onStart clears and reloads the list. It is set before leaving for race details, and
    * by OK results from the filter and account screens.
    */
   private boolean reloadRaces;
   /**
    * Time the race list reply was parsed. It is passed to TrackRacer as "LoadTime".
    */
   private long loadTime;
   /**
    * Registered only for SELFTIMED_REGISTERED lists, between onStart and onStop.
    */
   private RegistrationUpdatedBroadcastReceiver updatedBroadcastReceiver;
   
   /**
    * Ids passed to showConfirmDialog and matched again in confirmedClicked.
    */
   final private static int CONFIRM_DELETEALL = 1;
   final private static int CONFIRM_SIGNIN_ERROR = 2;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.racelist);
      
      // Both flags are reset for a new instance, so the resume check in
      // asyncDatabaseQueryCompleted can run once.
      stopped = false;
      resumeDone = false;
      
      races = new ArrayList<>();
      
      final Intent intent = this.getIntent();
      listType = intent.getIntExtra("ListType", RaceArchive.MY_RESULTS);
      useAsTemplate = Race.UseAs.fromInteger(intent.getIntExtra("UseAsTemplate", Race.UseAs.AsIs.toInteger()));
      
      // Worked values: type 3 gives true, type 2 gives false, and ALL_LOCAL_RACEOBJECTS gives
      // false even though its value may exceed 2.
      details = listType > 2 && listType != RaceArchive.ALL_LOCAL_RACEOBJECTS;
      // The inclusive range 105 to 107 marks the lists that get the search filter bar below.
      recentRaces = (listType >= 105 && listType <= 107);
      
      final Resources resources = this.getResources();
      raceIdFormat = resources.getString(R.string.raceid_format);
      
      // Search-type lists fill races synchronously here, before the adapter is attached below, so
      // the new adapter sees them at once. The other types complete later through the async
      // callbacks.
      loadRaces(listType);
      
      // The first matching condition wins. For example, a type of 108 or above gets the search
      // label before the archive and download checks are reached. Both registered self-timed types
      // share the QR code label.
      if (listType == DownloadRaces.SELFTIMED_REGISTERED || listType == RaceArchive.SELFTIMED_REGISTERED)
         navBar.setLeftButtonText(resources.getString(R.string.qrcode));
      else if (listType == DownloadRaces.TRACKED_REGISTERED)
         navBar.setLeftButtonText(resources.getString(R.string.tracking));
      else if (listType >= 108)
         navBar.setLeftButtonText(resources.getString(R.string.search));
      else if (useAsTemplate == Race.UseAs.AsIs && (listType <= 5 || listType == RaceArchive.ALL_LOCAL_RACEOBJECTS))
         navBar.setLeftButtonText(resources.getString(R.string.archive));
      else if (useAsTemplate == Race.UseAs.AsIs)
         navBar.setLeftButtonText(resources.getString(R.string.download));
      else
         navBar.setLeftButtonText(resources.getString(R.string.source));
      
      if (listType >= 101)
         navBar.hideRightButton(true, navBar.getLeftButtonText());
      else
         navBar.hideRightButton(true, navBar.getLeftButtonText());
      // listTypeToTitle falls back to the "my results" title for any type it does not name.
      navBar.setTitle(resources.getString(listTypeToTitle(listType)));
      
      // Casting assumes the base class created a SpinnerNavBar. Any other navigation bar type
      // throws ClassCastException here.
      final SpinnerNavBar spinnerNavBar = (SpinnerNavBar)navBar;
      spinnerNavBar.setTitleMenu(this, null);
      
      if (theApp.isProTimer())
         addToolbarHelp();
      
      // Only these list-type ranges get the sort button. Other types keep the order set by the
      // loader.
      if ((listType >= 0 && listType <= 5) || (listType >= 101 && listType <= 103) || (listType >= 105 && listType <= 107) || (listType >= 108 && listType <= 110)) {
         addToolbarButton("sortlist", getString(R.string.sort_list), v -> {
            if (comparators.size() > 0) {
               // Pre-increment, then modulo, cycles through the comparators. With five
               // comparators, index 4 becomes 5 % 5 = 0. Because the index starts at 0, the first
               // press sorts by name (index 1).
               rhSortColumn = ++rhSortColumn%comparators.size();
               Collections.sort(races, comparators.get(rhSortColumn));
               // The start-time comparator (index 0) is applied and then reversed, so that column
               // shows in descending order of the comparator.
               if (rhSortColumn == 0)
                  Collections.reverse(races);
               final RaceAdapter raceAdapter = (RaceAdapter)listView.getAdapter();
               raceAdapter.dataSetChanged();
               final Resources resources1 = this.getResources();
               final String formatStr = resources1.getString(R.string.racelist_sorted);
               // rhSortColumnMap turns the comparator index into the column code that
               // RaceUtils.sortColumnToString names. For example, index 2 maps to code 10.
               final String column = RaceUtils.sortColumnToString(rhSortColumnMap[rhSortColumn], resources1);
               setStatusText(String.format(Locale.getDefault(), formatStr, column));
            }
         });
      }
      
      // Only the local archive lists get the edit button and the swipe detector, so only they
      // support deleting rows.
      switch (listType)
      {
         case RaceArchive.MY_RESULTS:
         case RaceArchive.MY_REGISTRATIONS:
         case RaceArchive.DOWNLOADED_RESULTS:
         case RaceArchive.DOWNLOADED_REGISTRATIONS:
         case RaceArchive.ALL_LOCAL_RACEOBJECTS: {
            addEditButton();
            swipeDetector = new SwipeDetector();
            break;
         }
         case RaceArchive.MY_STARTLISTS:
         case RaceArchive.DOWNLOADED_STARTLISTS: {
            addEditButton();
            swipeDetector = new SwipeDetector();
            break;
         }
      }
      
      // Remote lists show a "downloading" text here. It is replaced by asyncWebRequestCompleted or
      // asyncWebRequestFailed.
      updateStatusText(listType);

      filterLayout = findViewById(R.id.filter_layout);
      filtered = findViewById(R.id.filtered);
      if (recentRaces) {
         final SharedPreferences preferences = theApp.getPreferences();
         // Split timers get the second entry of the start types array as a default, but only when
         // no start type is stored yet. After this write, isFiltered returns true for
         // non-registration lists, because SearchStartType is now present.
         if (theApp.isSplitTimer() && !preferences.contains("SearchStartType")) {
            final SharedPreferences.Editor editor = preferences.edit();
            final String[] starttypes = this.getResources().getStringArray(R.array.starttypes);
            editor.putString("SearchStartType", starttypes[1]);
            editor.apply();
         }
         // The label reflects whether any search preference is stored, as isFiltered decides.
         // onStart refreshes it after the filter screen returns.
         if (isFiltered()) {
            filtered.setText(R.string.filtered);
         } else {
            filtered.setText(R.string.none);
         }
         filterLayout.setVisibility(View.VISIBLE);
         filterLayout.setOnClickListener(view1 -> showFilterView());
         // Highlights the filter bar while it is pressed. Returning false lets the click listener
         // still receive the touch and open the filters.
         filterLayout.setOnTouchListener((view12, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
               filterLayout.setBackgroundColor(RaceList.this.getResources().getColor(R.color.gray));
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
               filterLayout.setBackgroundColor(RaceList.this.getResources().getColor(R.color.white));
            }
            return false;
         });
      }

      listView = findViewById(R.id.races);
      final RaceAdapter raceAdapter = new RaceAdapter();
      listView.setAdapter(raceAdapter);
      
      // The swipe detector sees touches first and records the gesture. The item click handler
      // below reads that record.
      if (swipeDetector != null)
         listView.setOnTouchListener(swipeDetector);

      // The steps run in order. In edit mode a tap only closes an open delete control. A
      // right-to-left swipe reveals the delete control on that row. Any open delete control is
      // closed by the next tap. Only after these does the list type pick the row action.
      listView.setOnItemClickListener((parent, view1, position, id) -> {
         if (edit)
         {
            if (deletePosition >= 0)
            {
               deletePosition = -1;
               RaceAdapter adapter = (RaceAdapter)listView.getAdapter();
               adapter.dataSetChanged();
            }
            return;
         }

         if (swipeDetector != null && swipeDetector.swipeDetected())
         {
            // Only a right-to-left swipe reveals delete. Its action is left set, so the next tap
            // is still read as that swipe, which re-selects a row.
            if (swipeDetector.getAction() == SwipeDetector.Action.RL)
            {
               deletePosition = position;
               RaceAdapter adapter = (RaceAdapter)listView.getAdapter();
               adapter.dataSetChanged();
               Log.d("onClick", String.format("Delete item %d!", position));
               return;
            }
            // Other swipe directions are cleared so they do not affect the next tap. The tap then
            // falls through to the normal action.
            swipeDetector.clearAction();
         }

         if (deletePosition >= 0)
         {
            deletePosition = -1;
            RaceAdapter adapter = (RaceAdapter)listView.getAdapter();
            adapter.dataSetChanged();
            return;
         }
         switch (listType) {
            case DownloadRaces.SELFTIMED_ALL:
            case DownloadRaces.TRACKED_ALL: {
               final RaceHeader rh = races.get(position);
               final String fmt = "%s%d";
               // The registration page is the register base URL with the Fenraro race id
               // appended.
               final String url = String.format(fmt, FenraroApplication.registerUrl(), rh.getWsRaceId());
               Log.d("RLIST", String.format("Register for race:%s", url));
               final UrlNavigator navigator = new UrlNavigator(this);
               // The page opens with the signed-in account name and password. The two strings
               // label the navigator's title and back target.
               navigator.navigate(url, theApp.getAccountName(), theApp.getAccountPassword(), getString(R.string.register), getString(R.string.racelist));
               break;
            }

            case RaceArchive.SELFTIMED_REGISTERED: {
               final DatabaseOpenHelper db = theApp.getDatabase();
               // Loads the full race by its local id with option 127. A missing race makes the tap
               // do nothing.
               final Race race = db.getRaceById(races.get(position).getId(), 127);
               if (race != null) {
                  useRaceAsTemplate(race);
               }
               break;
            }
            case DownloadRaces.TRACKED_REGISTERED: {
               final RaceHeader rh = races.get(position);
               // A Course is built from the header's timing fields and saved, so its id exists
               // before it is passed to TrackRacer. TrackRacer's result comes back through
               // TRACK_REQUEST.
               final Course course = Course.createCourse(rh.getRaceName(), rh.getWsRaceId(), theApp.getAccountId(), rh.getRaceDate(), rh.getCloseTime(), rh.getLocationReportFreq(), rh.hasCourse(), rh.hasCreateResults(), rh.isMultiLap());
               course.setDistanceStart(rh.getDistanceStart());
               course.setShortestLap(rh.getMinLapTime());
               course.setTimeLimited(rh.isTimeLimited());
               course.setTimeLimit(rh.getTimeLimit());
               Log.d("RLIST", String.format("Course time limited %b, limit %ds, shortest lap %ds", course.getTimeLimit(), course.getTimeLimit(), course.getShortestLap()));
               course.save();

               final HashMap<String, Object> extra = new HashMap<>();
               extra.put("CourseId", course.getId());
               extra.put("LoadTime", loadTime);
               extra.put("WSRaceId", rh.getWsRaceId());
               startActivityForResult(TrackRacer.class, TRACK_REQUEST, position, extra, true);
               break;
            }
            default: {
               // Types below 101 are local rows. AsIs opens race details and asks onStart to
               // reload on return. Template use clones the race instead.
               if (listType < 101) {
                  final DatabaseOpenHelper db = theApp.getDatabase();
                  final Race race = db.getRaceById(races.get(position).getId(), 127);
                  if (race != null) {
                     if (useAsTemplate == Race.UseAs.AsIs) {
                        reloadRaces = true;
                        theApp.setCurrentRace(race);
                        startRaceInfo(race, position, true);
                     } else {
                        useRaceAsTemplate(race);
                     }
                  }
               } else {
                  // Remote rows are downloaded. state is set before execute so both callbacks take
                  // the race branch. The request is retained under "DOWNLOADING_RACE" so
                  // cancelProgressClicked can find it, and the header is stored as context so the
                  // parser can tell a series from a race.
                  state = DOWNLOADING_RACE;
                  final RaceHeader rh = races.get(position);
                  final AsyncWebRequest getRace = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
                  String args = String.format(Locale.ENGLISH, "raceid=%d&objecttype=all", rh.getWsRaceId());
                  // Only the registered self-timed list adds usage=1 to the download query.
                  if (listType == DownloadRaces.SELFTIMED_REGISTERED) {
                     args += "&usage=1";
                  }
                  final String qry = getRace.addAccountDeviceToQueryArgs(args);
                  getRace.setPostData(null);
                  getRace.setParseResponse(true);
                  getRace.setContext(rh);
                  theApp.retainObject("DOWNLOADING_RACE", getRace);
                  updateStatusText(listType);
                  showProgressDialog(getResources().getString(R.string.wait_download_cancelable), true);
                  getRace.execute("results", qry);
               }
               break;
            }
         }
      });
      // Comparators are built last. The sort button's listener reads them only when pressed, so
      // building them after it is registered is enough.
      initRaceHeaderSortColumns();
   }

   @Override
   public void onStart() {
      super.onStart();
      stopped = false;
      Log.d("RLIST", String.format("List type %d", listType));
      // Lists of type 101 and above clear the resume stack, so resuming is left to the local
      // lists.
      if (listType >= 101)
         theApp.clearResumeStack();
      if (listType == RaceArchive.SELFTIMED_REGISTERED) {
         // The receiver is registered once per start and cleared in onStop. From Android 13 the
         // call takes an export flag; here the receiver is registered as exported.
         if (updatedBroadcastReceiver == null) {
            updatedBroadcastReceiver = new RegistrationUpdatedBroadcastReceiver();
            final IntentFilter filter = new IntentFilter(RaceUpdater.class.getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
               FenraroApplication.getInstance().registerReceiver(updatedBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
               FenraroApplication.getInstance().registerReceiver(updatedBroadcastReceiver, filter);
            }
         }
         // The race updater timer runs only while this registered self-timed list is started.
         // onStop stops it.
         theApp.getRaceUpdater().startTimer(600L);
      }

      if (recentRaces) {
         if (isFiltered()) {
            filtered.setText(R.string.filtered);
         } else {
            filtered.setText(R.string.none);
         }
      }
      // The list is cleared and redrawn before the reload, so stale rows are not shown while the
      // async query or request runs.
      if (reloadRaces) {
         races.clear();
         RaceAdapter adapter = (RaceAdapter)listView.getAdapter();
         adapter.dataSetChanged();
         loadRaces(listType);
      }
      // Reset even when no reload happened, so a flag set elsewhere applies only once.
      reloadRaces = false;
   }

   @Override
   public void onStop() {
      super.onStop();
      // Unregistering and nulling the receiver lets the next onStart register a fresh one.
      if (updatedBroadcastReceiver != null) {
         FenraroApplication.getInstance().unregisterReceiver(updatedBroadcastReceiver);
         updatedBroadcastReceiver = null;
      }
      if (listType == RaceArchive.SELFTIMED_REGISTERED) {
         theApp.getRaceUpdater().stopTimer();
      }
      stopped = true;
      // With state 0, replies from requests still in flight fall through both branches of the web
      // callbacks and leave the list and race untouched.
      state = 0;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      switch (requestCode) {
         case RaceList.SHOWFILTER_REQUEST:
         case RaceList.MYACCOUNT_REQUEST:
            // The filter and account screens trigger a reload only when they return OK. The reload
            // happens in the following onStart.
            reloadRaces = resultCode == Activity.RESULT_OK;
            break;
         case RaceList.TRACK_REQUEST:
            // A finished tracked race returns its course id. Only a positive id opens CourseInfo,
            // posted 500 ms later on a new Handler, with CourseFinished set.
            if (resultCode == Activity.RESULT_OK && intent != null) {
               long courseId = intent.getLongExtra("CourseId", 0);
               Log.d("RLIST", String.format("GPS race %d completed, navigate to CourseInfo", courseId));
               if (courseId > 0) {
                  final Handler handler = new Handler();
                  handler.postDelayed(() -> {
                     HashMap<String, Object> extra = new HashMap<>();
                     extra.put("CourseId", courseId);
                     extra.put("CourseFinished", true);
                     startActivity(CourseInfo.class, 0, extra);
                  }, 500);
               }
            }
            break;
      }
   }

   private void updateStatusText(int listType) {
      switch (listType) {
         case DownloadRaces.MY_POSTED_RESULTS:
            setStatusText(getString(R.string.downloading_my_results));
            break;
         case DownloadRaces.MY_POSTED_STARTLISTS:
            setStatusText(getString(R.string.downloading_my_startlists));
            break;
         case DownloadRaces.RECENT_RESULTS:
            setStatusText(getString(R.string.downloading_recent_results));
            break;
         case DownloadRaces.RECENT_STARTLISTS:
            setStatusText(getString(R.string.downloading_recent_startlists));
            break;
         case RaceArchive.MY_RESULTS:
         case RaceArchive.DOWNLOADED_RESULTS:
         case RaceArchive.ALL_LOCAL_RACEOBJECTS:
            setStatusText(getString(R.string.choose_race));
            break;
         case RaceArchive.MY_STARTLISTS:
         case RaceArchive.DOWNLOADED_STARTLISTS:
            setStatusText(getString(R.string.choose_startlist));
            break;
         case RaceArchive.MY_REGISTRATIONS:
         case RaceArchive.DOWNLOADED_REGISTRATIONS:
            setStatusText(getString(R.string.choose_registration));
            break;
         case DownloadRaces.SEARCH_RESULTS:
         case DownloadRaces.SEARCH_STARTLISTS:
         case DownloadRaces.SEARCH_REGISTRATIONS:
            // The search lists report "shown out of total", or "no matching races" when both
            // counts are zero. For example, 25 rows from a total of 140 gives that format filled
            // with 25, the kind of object, and 140.
            if (total <= 0 && races.size() <= 0)
               setStatusText(getString(R.string.no_matching_races));
            else {
               String s = getString(R.string.results_lc);
               if (listType == DownloadRaces.SEARCH_REGISTRATIONS)
                  s = getString(R.string.registration_lists);
               else if (listType == DownloadRaces.SEARCH_STARTLISTS)
                  s = getString(R.string.startlists);
               final String postedText = String.format(Locale.getDefault(), getString(R.string.most_recent_results_outof), races.size(), s, total);
               setStatusText(postedText);
            }
            break;
         // These registration and tracking lists use the generic "races" word in the same "out of"
         // format.
         case DownloadRaces.SELFTIMED_ALL:
         case DownloadRaces.TRACKED_REGISTERED:
         case DownloadRaces.TRACKED_ALL:
            if (total <= 0 && races.size() <= 0)
               setStatusText(getString(R.string.no_matching_races));
            else {
               final String s = getString(R.string.races_lc);
               final String postedText = String.format(Locale.getDefault(), getString(R.string.most_recent_results_outof), races.size(), s, total);
               setStatusText(postedText);
            }
            break;
      }
   }

   public void addEditButton()
   {
      // The handle is kept so toggleEditMode can remove this button while edit mode shows
      // delete-all instead.
      editButton = addToolbarButton("delete", getString(R.string.delete), v -> toggleEditMode());
   }

   public void addDeleteAllButton()
   {
      // Delete-all first asks for confirmation. confirmedClicked then receives CONFIRM_DELETEALL.
      deleteAllButton = addToolbarButton("deleteall", getString(R.string.delete_all), v -> showConfirmDialog(getResources().getString(R.string.delete_all_races), RaceList.CONFIRM_DELETEALL));
   }

   private boolean isFiltered() {
      boolean filtered;
      final SharedPreferences preferences = theApp.getPreferences();
      // Recent registrations count only country and sport as filters. This matches addFilters,
      // which stops before start type and features for registration lists.
      if (listType == DownloadRaces.RECENT_REGISTRATIONS) {
         filtered = preferences.contains("SearchCountry") || preferences.contains("SearchSport");
      } else {
         filtered = preferences.contains("SearchCountry") || preferences.contains("SearchSport") || preferences.contains("SearchStartType") || preferences.contains("SearchFeatures");
      }
      return filtered;
   }

   private void showFilterView() {
      HashMap<String, Object> extra = new HashMap<>();
      extra.put("ListType", listType);
      final Intent filterIntent = new Intent(this, RaceFilters.class);
      // The filter screen gets the list type, so it can offer the matching options. An OK result
      // makes onStart reload the list.
      addExtrasFromHash(filterIntent, extra);
      startActivityForResult(filterIntent, RaceList.SHOWFILTER_REQUEST);
   }

   private void startRaceInfo(final Race race, int position, boolean resumable) {
      // The race id is stored under "ViewRace" before RaceInfo starts. Resumable starts also pass
      // the row position, which the resume stack can later use as a selection.
      final SharedPreferences.Editor editor = theApp.getPreferences().edit();
      editor.putLong("ViewRace", race.getId());
      editor.apply();
      if (resumable)
         startActivity(RaceInfo.class, position);
      else
         startNonResumableActivity(RaceInfo.class, null, true);
   }

   protected void toggleEditMode()
   {
      // Toggling always closes any open delete control.
      edit = !edit;
      deletePosition = -1;
      final Resources resources = this.getResources();
      if (edit)
      {
         // Entering edit mode saves the navigation texts, hides the left button and turns the
         // right one into Done, which calls back here. The edit button is swapped for delete-all,
         // but only when there are rows to delete.
         leftNavText = navBar.getLeftButtonText();
         rightNavText = navBar.getRightButtonText();
         navBar.hideLeftButton(true);

         navBar.hideRightButton(false);
         navBar.createRightDoneButton();
         setRightButtonOnClickListener(view -> {
            toggleEditMode();
            return true;
         });
         deleteToolbarButton(editButton);
         editButton = 0;
         if (races.size() > 0)
            addDeleteAllButton();
         setStatusText(resources.getString(R.string.delete_race));
      }
      else {
         // Leaving edit mode restores the saved texts. The right button stays hidden when its
         // saved text was empty. Delete-all is removed and the edit button is added back.
         navBar.hideLeftButton(false);
         navBar.setDefaultImages();
         navBar.setLeftButtonText(leftNavText);
         navBar.setRightButtonText(rightNavText);
         navBar.hideRightButton(TextUtils.isEmpty(rightNavText));
         if (deleteAllButton != 0) {
            deleteToolbarButton(deleteAllButton);
            deleteAllButton = 0;
         }
         addEditButton();
         setStatusText(resources.getString(R.string.choose_race));
      }
      // Redrawing the rows shows or hides the minus and delete controls for the new mode.
      RaceAdapter adapter = (RaceAdapter)listView.getAdapter();
      adapter.dataSetChanged();
   }

   @Override
   protected void confirmedClicked(long id) {
      if (id == RaceList.CONFIRM_DELETEALL) {
         // Deletion is posted 100 ms later, so the progress dialog can appear before the work runs
         // on the same thread.
         showProgressDialog(getResources().getQuantityString(R.plurals.wait_delete, 2));
         handler.postDelayed(deleteRaces, 100);
      } else if (id == RaceList.CONFIRM_SIGNIN_ERROR) {
         // A sign-in error signs the user out and opens the account screen marked as an invalid
         // password. Its OK result triggers a reload through MYACCOUNT_REQUEST.
         theApp.signOut();
         HashMap<String, Object> extra = new HashMap<>();
         extra.put("InvalidPassword", true);
         startNonResumableActivityForResult(MyAccount.class, RaceList.MYACCOUNT_REQUEST, extra, true);
      }
   }

   /**
    * Only Race objects are deleted, from storage and then from the list. Plain headers, such as
    * rows from web lists, are left untouched.
    */
   protected void deleteObject(final RaceHeader rh) {
      if (rh instanceof Race) {
         final Race race = (Race) rh;
         Race.deleteRace(race);
         races.remove(race);
      }
   }

   private void clearObjects()
   {
      // Iterates from the end because deleteObject removes entries from races. Walking forward
      // would skip the entry after each removal.
      for (int i = races.size() - 1; i >= 0; i--)
         deleteObject(races.get(i));
   }

   private void loadRaces(int listType) {
      // Set first so the web callbacks treat the reply as a list. The synchronous search branch
      // resets it to 0 below.
      state = DOWNLOADING_RACELIST;
      if (listType == RaceArchive.MY_RESULTS) {
         // The option bits combine 1 with 8 only when the race is used as is. AsIs gives 9, and
         // template use gives 1.
         int options = (useAsTemplate != Race.UseAs.AsIs ? 0 : 8) | 1;
         final AsyncDatabaseQuery adb = new AsyncDatabaseQuery(this);
         // The first element picks the query group and the second the options, as each branch
         // below shows. Some lists pass a third value, such as the account id for registered
         // self-timed races.
         adb.execute(new Integer[]{0, options});
      } else if (listType == RaceArchive.MY_STARTLISTS) {
         final AsyncDatabaseQuery adb = new AsyncDatabaseQuery(this);
         adb.execute(new Integer[]{0, 2});
      } else if (listType == RaceArchive.MY_REGISTRATIONS) {
         final AsyncDatabaseQuery adb = new AsyncDatabaseQuery(this);
         adb.execute(new Integer[]{0, 4, 0});
      } else if (listType == RaceArchive.ALL_LOCAL_RACEOBJECTS) {
         final AsyncDatabaseQuery adb = new AsyncDatabaseQuery(this);
         adb.execute(new Integer[]{0, -2});
      } else if (listType == RaceArchive.DOWNLOADED_RESULTS) {
         int options = (useAsTemplate != Race.UseAs.AsIs ? 0 : 8) | 1;
         final AsyncDatabaseQuery adb = new AsyncDatabaseQuery(this);
         adb.execute(new Integer[]{1, options});
      } else if (listType == RaceArchive.DOWNLOADED_STARTLISTS) {
         final AsyncDatabaseQuery adb = new AsyncDatabaseQuery(this);
         adb.execute(new Integer[]{1, 2});
      } else if (listType == RaceArchive.DOWNLOADED_REGISTRATIONS) {
         final AsyncDatabaseQuery adb = new AsyncDatabaseQuery(this);
         adb.execute(new Integer[]{1, 4});
      } else if (listType == RaceArchive.SELFTIMED_REGISTERED) {
         final AsyncDatabaseQuery adb = new AsyncDatabaseQuery(this);
         adb.execute(new Integer[]{0, 20, theApp.getAccountId()});
      } else if (listType == DownloadRaces.MY_POSTED_RESULTS) {
         final AsyncWebRequest getList = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
         final String args = getList.addAccountDeviceToQueryArgs("objecttype=0");
         getList.setPostData(null);
         getList.setParseResponse(true);
         getList.execute("race", args);
      } else if (listType == DownloadRaces.MY_POSTED_STARTLISTS || listType == DownloadRaces.MY_REGISTRATIONLISTS) {
         final String args = listType == DownloadRaces.MY_POSTED_STARTLISTS ? "objecttype=1" : "Online=1";
         final AsyncWebRequest getList = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
         final String qry = getList.addAccountDeviceToQueryArgs(args);
         getList.setPostData(null);
         getList.setParseResponse(true);
         getList.execute("template", qry);
      } else if (listType == DownloadRaces.RECENT_RESULTS) {
         final AsyncWebRequest getList = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
         String args = "objecttype=0";
         if (isFiltered()) {
            args = addFilters(args, listType, true);
         }
         final String qry = RaceUtils.addAccountDeviceToQueryArgs(args);
         getList.setPostData(null);
         getList.setParseResponse(true);
         getList.execute("results", qry);
      } else if (listType == DownloadRaces.RECENT_STARTLISTS || listType == DownloadRaces.RECENT_REGISTRATIONS) {
         final AsyncWebRequest getList = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
         String args = "objecttype=" + (listType == DownloadRaces.RECENT_STARTLISTS ? "1" : "2");
         if (isFiltered()) {
            args = addFilters(args, listType, false);
         }
         final String qry = RaceUtils.addAccountDeviceToQueryArgs(args);
         getList.setPostData(null);
         getList.setParseResponse(true);
         getList.execute("results", qry);
      } else if (listType >= 108 && listType <= 110 || listType == DownloadRaces.SELFTIMED_ALL || listType == DownloadRaces.TRACKED_ALL) {
         // These lists use search results already held by the application, so nothing is fetched.
         // Series are dropped only for template use. total comes from the "TotalRaces" extra, or
         // the copied count when the extra is absent.
         if (theApp.getSearchResults() != null) {
            races.addAll(theApp.getSearchResults());
            if (useAsTemplate == Race.UseAs.Template)
               dropSeries(races);
         }
         total = this.getIntent().getIntExtra("TotalRaces", races.size());
         state = 0;
      } else if (listType == DownloadRaces.SELFTIMED_REGISTERED) {
         final AsyncWebRequest getList = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
         String args = "registered=1";
         final String qry = getList.addAccountDeviceToQueryArgs(args);
         getList.setPostData(null);
         getList.setParseResponse(true);
         getList.execute("selftimed", qry);
      } else if (listType >= 122) {
         final AsyncWebRequest getList = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
         String args = "registered=1";
         final String qry = getList.addAccountDeviceToQueryArgs(args);
         getList.setPostData(null);
         getList.setParseResponse(true);
         getList.execute("tracked", qry);
      }
   }

   private String addFilters(String args, int listType, boolean includesAllObjectTypes) {
      // Each parameter is preceded by "&" only when the builder is not empty. For example,
      // "objecttype=0" with a stored sport becomes "objecttype=0&type=" plus the URL-encoded
      // sport.
      final StringBuilder sb = new StringBuilder(args);
      final SharedPreferences preferences = theApp.getPreferences();

      String value = preferences.getString("SearchSport", null);
      if (value != null) {
         sb.append(String.format(Locale.getDefault(), "%stype=%s", sb.length() > 0 ? "&" : "", RaceUtils.URLEncode(value)));
      }

      value = preferences.getString("SearchCountry", null);
      if (value != null) {
         sb.append(String.format(Locale.getDefault(), "%scountry=%s", sb.length() > 0 ? "&" : "", RaceUtils.URLEncode(value)));
         // The country code falls back to "US" when only a country name is stored. The state
         // parameter is added only alongside a country.
         sb.append(String.format(Locale.getDefault(), "&ccode=%s", preferences.getString("SearchCountryCode", "US")));
         if (preferences.getString("SearchState", null) != null) {
            String s = RaceUtils.URLEncode(preferences.getString("SearchState", ""));
            sb.append(String.format(Locale.getDefault(), "&state=%s", s));
         }
      }

      // Registration lists return here, so start type and features are not sent for them.
      if (listType == DownloadRaces.RECENT_REGISTRATIONS || listType == DownloadRaces.SEARCH_REGISTRATIONS) // No start type or feature filters
         return sb.toString();

      value = preferences.getString("SearchStartType", null);
      if (value != null) {
         value = RaceUtils.URLEncode(preferences.getString("SearchStartType", ""));
         sb.append(String.format(Locale.getDefault(), "%sstarttype=%s", sb.length() > 0 ? "&" : "", value));
      }

      int defaultValue;
      if (includesAllObjectTypes) {
         defaultValue = 0x7FFFFFFF;
      } else {
         defaultValue = 0x3EFFFBFF;
      }
      // The stored features are masked by the default, and only values that differ are sent. With
      // no stored value the result equals the default and is omitted. A stored 0x7FFFFFFF with
      // includesAllObjectTypes false masks down to the default and is also omitted.
      final int features = preferences.getInt("SearchFeatures", defaultValue) & defaultValue;
      if (features != defaultValue) {
         sb.append(String.format(Locale.getDefault(), "%sfeatures=%d", sb.length() > 0 ? "&" : "", features));
      }

      return sb.toString();
   }
   
   private int listTypeToTitle(final int listType) {
      // Maps a list type to its title string resource. Unnamed types, including MY_RESULTS and
      // ALL_LOCAL_RACEOBJECTS, get the "my results" title.
      final int title;
      switch (listType) {
         case RaceArchive.MY_STARTLISTS:
            title = R.string.my_startlists;
            break;
         case RaceArchive.MY_REGISTRATIONS:
            title = R.string.my_registrations;
            break;
         case RaceArchive.DOWNLOADED_RESULTS:
            title = R.string.downloaded_results;
            break;
         case RaceArchive.DOWNLOADED_STARTLISTS:
            title = R.string.downloaded_startlists;
            break;
         case RaceArchive.DOWNLOADED_REGISTRATIONS:
            title = R.string.downloaded_registrations;
            break;
         case RaceArchive.SELFTIMED_REGISTERED:
            title = R.string.registered_races;
            break;
         case DownloadRaces.MY_POSTED_RESULTS:
            title = R.string.my_posted_results;
            break;
         case DownloadRaces.MY_POSTED_STARTLISTS:
            title = R.string.my_posted_startlists;
            break;
         case DownloadRaces.MY_REGISTRATIONLISTS:
            title = R.string.my_registrationlists;
            break;
         case DownloadRaces.RECENT_RESULTS:
            title = R.string.recent_results;
            break;
         case DownloadRaces.RECENT_STARTLISTS:
            title = R.string.recent_startlists;
            break;
         case DownloadRaces.RECENT_REGISTRATIONS:
            title = R.string.recent_registrations;
            break;
         case DownloadRaces.SEARCH_RESULTS:
            title = R.string.select_race;
            break;
         case DownloadRaces.SEARCH_STARTLISTS:
            title = R.string.select_startlist;
            break;
         case DownloadRaces.SEARCH_REGISTRATIONS:
         case DownloadRaces.SELFTIMED_ALL:
         case DownloadRaces.TRACKED_ALL:
            title = R.string.select_registration;
            break;
         case DownloadRaces.SELFTIMED_REGISTERED:
            title = R.string.registered_races;
            break;
         case DownloadRaces.TRACKED_REGISTERED:
            title = R.string.registered_races;
            break;
         default:
            title = R.string.my_results;
            break;
      }
      return title;
   }

   private void initRaceHeaderSortColumns() {
      // Index 0 is the start-time comparator with column code 11. Because rhSortColumn starts at
      // 0, the sort button's first press moves to the name comparator.
      comparators = new ArrayList<>();
      rhSortColumnMap = new int[5];
      comparators.add(new RaceHeaderStartTimeComparator());
      rhSortColumnMap[0] = 11;
      comparators.add(new RaceHeaderNameComparator());
      rhSortColumnMap[1] = 0;
      comparators.add(new RaceHeaderWsIdComparator());
      rhSortColumnMap[2] = 10;
      comparators.add(new RaceHeaderSportComparator());
      rhSortColumnMap[3] = 12;
      comparators.add(new RaceHeaderLocationComparator());
      rhSortColumnMap[4] = 13;
      rhSortColumn = 0;
   }

   private void useRaceAsTemplate(final Race race) {
      // The clone runs as a retained task under the progress dialog. asyncCloneRaceCompleted
      // dismisses the dialog and releases the task.
      showProgressDialog(getResources().getString(R.string.wait_clone));
      final Race[] sources = new Race[]{race};
      AsyncCloneRace clonetask = new AsyncCloneRace(this);
      theApp.retainObject(clonetask);
      clonetask.execute(sources);
   }

   @Override
   public void asyncCloneRaceCompleted(AsyncCloneRace sender, final Race race) {
      dismissProgressDialog();
      // The clone is reset to not completed and not requiring check-in before it is saved. When
      // the clone failed (null), only the dialog is dismissed and the task released.
      if (race != null) {
         race.setCompleted(false);
         race.setCheckInRequired(false);
         // Only lists 1, 2 and 20 link the clone to its Fenraro source, and only when that
         // source has an id above 0.
         if ((listType == RaceArchive.MY_STARTLISTS || listType == RaceArchive.MY_REGISTRATIONS || listType == RaceArchive.SELFTIMED_REGISTERED) && sender.getSource().getWsRaceId() > 0) {
            race.setTemplateId(Race.createWSTemplateId(sender.getSource().getWsRaceId()));
            race.setGen0TemplateId(sender.getSource().getWsRaceId());
         }
         race.save(false);
         // Start lists with DNS racers wait for the keep/clear choice in the dialog, which then
         // sets the template and returns.
         if (listType == RaceArchive.MY_STARTLISTS && race.anyDNSRacers()) {
            downloadedRace = race;
            showClearKeepDNSOptionDialog();
         } else {
            if (race.isSelfTimed()) {
               // Self-timing uses the signed-in account id when it is positive, otherwise the
               // race's own account id. The peer id links the clone to the source's server id.
               race.initForSelfTiming(theApp.getAccountName(), (theApp.getAccountId() > 0) ? theApp.getAccountId() : race.getAccountId());
               race.setPeerId(sender.getSource().getWsRaceId());
               race.save(false);
            }
            theApp.setRaceTemplate(race);
            returnToMainActivity();
         }
      }
      // Released in every case, including a failed clone.
      theApp.releaseObject(sender);
   }
   
   @Override
   public void asyncDatabaseQueryCompleted(final ArrayList<Race> list) {
      races.clear();
      races.addAll(list);
      // total is taken before the expired registrations below are removed, so it can exceed the
      // rows shown.
      total = list.size();
      if (listType == RaceArchive.SELFTIMED_REGISTERED) {
         Log.d("ADBQ", String.format("Found %d self-timed registrations", races.size()));
         // Registrations whose close time is before today's midnight are deleted from the database
         // and the list. The loop runs backwards so removals do not shift the indexes still to be
         // visited.
         final long date = RaceUtils.milliSecondsAtMidnight(System.currentTimeMillis());
         final DatabaseOpenHelper database = theApp.getDatabase();
         for (int index = list.size() - 1; index >= 0; --index) {
            final RaceHeader race = races.get(index);
            if (date > race.getCloseTime()) {
               database.deleteRace(race.getId());
               races.remove(index);
            }
         }
      }
      // Sorted by date and server id, then reversed into descending order.
      Collections.sort(races, new RaceHeaderDateWsIdComparator());
      Collections.reverse(races);
      RaceAdapter adapter = (RaceAdapter)listView.getAdapter();
      adapter.dataSetChanged();
      Log.d("ADBQ", String.format("Resume done %b, can resume %b", resumeDone, theApp.canResume()));
      // A race the application asked to view is opened first. Its row is found by local id, with
      // row 0 used when it is not in the list. Live-result races make the list reload on return.
      if (theApp.getViewRace() != null) {
         final Race viewRace = theApp.getViewRace();
         int position;
         for (position = 0; position < races.size(); ++position) {
            if (races.get(position).getId() == viewRace.getId())
               break;
         }
         if (position >= races.size())
            position = 0;
         theApp.setCurrentRace(viewRace);
         theApp.setViewRace(null);
         if (viewRace.isRace() && viewRace.isLiveResults())
            reloadRaces = true;
         startRaceInfo(viewRace, position, true);
      } else if (!resumeDone && theApp.canResume()) {
         final FenraroApplication.ActivityState resumeActivity = theApp.getNextResumeActivcity();
         int selection = resumeActivity.getSelection();
         Log.d("ADBQ", String.format("Selection %d", selection));
         if (selection < races.size() && resumeActivity.getActivityId().compareTo(RaceInfo.class.getName()) == 0) {
            final DatabaseOpenHelper db = theApp.getDatabase();
            final Race resumeOn = db.getRaceById(races.get(selection).getId(), 127);
            theApp.setCurrentRace(resumeOn);
            if (resumeOn.isRace() && resumeOn.isLiveResults())
               reloadRaces = true;
            startRaceInfo(resumeOn, selection, true);
         } else {
            theApp.clearResumeStack();
         }
         resumeDone = true;
      }
   }
   
   @Override
   public Object asyncWebRequestParseJsonResponse(final AsyncWebRequest sender, final String result) {
      // List replies are parsed into a separate list. The swap into races is posted with
      // runOnUiThread, so the adapter's backing list changes on the UI thread.
      if (state == DOWNLOADING_RACELIST) {
         final JsonParser parser = new JsonParser();
         final ArrayList<RaceHeader> list = new ArrayList<>();
         // total is the parser's return value, which can differ from the rows parsed, as the "out
         // of" status texts show.
         total = parser.raceListFromJsonString(result, list, listType == DownloadRaces.RECENT_REGISTRATIONS);
         loadTime = System.currentTimeMillis();
         // Posted and recent results drop series when they will be used as templates.
         if ((listType == DownloadRaces.MY_POSTED_RESULTS || listType == DownloadRaces.RECENT_RESULTS) && useAsTemplate != Race.UseAs.AsIs)
            dropSeries(list);
         this.runOnUiThread(() -> {
            races.clear();
            races.addAll(list);
            final RaceAdapter adapter = (RaceAdapter)listView.getAdapter();
            adapter.dataSetChanged();
         });
      } else if (state == DOWNLOADING_RACE) {
         final JsonParser parser = new JsonParser();
         // The header stored as request context decides whether the reply is parsed as a series or
         // a race. Any non-AsIs use is parsed as a template.
         if (((RaceHeader)sender.getContext()).getObjectType() != RaceHeader.ObjectType.Series)
            downloadedRace = parser.raceFromJsonString(result, useAsTemplate == Race.UseAs.AsIs ? Race.UseAs.AsIs : Race.UseAs.Template);
         else
            downloadedRace = parser.seriesFromJsonString(result);
         if (downloadedRace != null) {
            if (useAsTemplate == Race.UseAs.AsIs) {
               final DatabaseOpenHelper db = theApp.getDatabase();
               // Another local race with the same Fenraro id is treated as an older copy of this
               // download and is normally deleted, so only one copy remains.
               final Race dup = db.getOtherRaceByFenraroId(downloadedRace.getWsRaceId(), downloadedRace.getId(), 0);
               if (dup != null && dup.getId() != downloadedRace.getId()) {
                  // Context flag bit 1 changes how a duplicate is handled. If the duplicate is
                  // local and completed, the download is deleted and reported as an error.
                  // Otherwise the bit is cleared and the duplicate deleted. Without the bit, the
                  // duplicate is simply deleted.
                  if ((downloadedRace.getContextFlags() & 1) != 0) {
                     if (dup.isLocal() && dup.isCompleted()) {
                        this.runOnUiThread(() -> showAlert(getString(R.string.error_live_local), true));
                        Race.deleteRace(downloadedRace);
                        downloadedRace = null;
                        // Setting a parse error leaves downloadedRace null.
                        // asyncWebRequestCompleted then shows "download failed" with this message.
                        sender.setParseError(getString(R.string.error_internal_state));
                     } else {
                        downloadedRace.setContextFlags(downloadedRace.getContextFlags() & ~1);
                        db.deleteRace(dup);
                     }
                  } else {
                     db.deleteRace(dup);
                  }
               }
            } else {
               // Template downloads are marked not completed. Duplicates are checked only for AsIs
               // downloads.
               downloadedRace.setCompleted(false);
            }
         } else {
            sender.setParseError(parser.getError());
         }
      }
      // The raw text is returned as the parsed result. The outcome is carried in races, total and
      // downloadedRace instead.
      return result;
   }
   
   @Override
   public void asyncWebRequestCompleted(final AsyncWebRequest sender, final String result, final Object parsedResult) {
      // The status text reports total for the "my" lists and the row count for the recent and
      // registration lists. For example, 12 recent results gives the recent-results format with
      // 12.
      if (state == DOWNLOADING_RACELIST) {
         final RaceAdapter adapter = (RaceAdapter)listView.getAdapter();
         adapter.dataSetChanged();
         String postedText;
         final Resources resources = this.getResources();
         if (listType == DownloadRaces.MY_POSTED_RESULTS) {
            postedText = resources.getString(R.string.my_results_format);
            setStatusText(String.format(Locale.getDefault(), postedText, total));
         } else if (listType == DownloadRaces.MY_POSTED_STARTLISTS) {
            postedText = resources.getString(R.string.my_startlists_format);
            setStatusText(String.format(Locale.getDefault(), postedText, total));
         } else if (listType == DownloadRaces.MY_REGISTRATIONLISTS) {
            postedText = resources.getString(R.string.my_registrations_format);
            setStatusText(String.format(Locale.getDefault(), postedText, total));
         } else if (listType == DownloadRaces.RECENT_RESULTS) {
            postedText = resources.getString(R.string.most_recent_results);
            setStatusText(String.format(Locale.getDefault(), postedText, races.size()));
         } else if (listType == DownloadRaces.RECENT_STARTLISTS) {
            postedText = resources.getString(R.string.most_recent_startlists);
            setStatusText(String.format(Locale.getDefault(), postedText, races.size()));
         } else if (listType == DownloadRaces.RECENT_REGISTRATIONS) {
            postedText = resources.getString(R.string.most_recent_registrations);
            setStatusText(String.format(Locale.getDefault(), postedText, races.size()));
         } else if (listType == DownloadRaces.SELFTIMED_REGISTERED || listType == RaceArchive.SELFTIMED_REGISTERED) {
            postedText = resources.getQuantityString(R.plurals.selftimed_registered, races.size());
            setStatusText(String.format(Locale.getDefault(), postedText, races.size()));
         } else if (listType == DownloadRaces.SELFTIMED_ALL) {
            postedText = resources.getQuantityString(R.plurals.selftimed_all, races.size());
            setStatusText(String.format(Locale.getDefault(), postedText, races.size()));
         } else if (listType == DownloadRaces.TRACKED_REGISTERED) {
            postedText = resources.getQuantityString(R.plurals.tracked_registered, races.size());
            setStatusText(String.format(Locale.getDefault(), postedText, races.size()));
         } else if (listType == DownloadRaces.TRACKED_ALL) {
            postedText = resources.getQuantityString(R.plurals.tracked_all, races.size());
            setStatusText(String.format(Locale.getDefault(), postedText, races.size()));
         }
         // state returns to idle so later replies are not read as list replies.
         state = 0;
      } else if (state == DOWNLOADING_RACE) {
         state = 0;
         // Releases the request retained when the row was tapped, so cancelProgressClicked no
         // longer finds it.
         theApp.releaseObject("DOWNLOADING_RACE");
         dismissProgressDialog();
         if (downloadedRace != null) {
            // The source type follows the list type. Start list and result lists get their own
            // type, and every other list is treated as registrations.
            if (listType == DownloadRaces.MY_POSTED_STARTLISTS
                  || listType == DownloadRaces.RECENT_STARTLISTS
                  || listType == DownloadRaces.SEARCH_STARTLISTS)
               downloadedRace.setSourceType(Race.SourceType.StartList);
            else if (listType == DownloadRaces.MY_POSTED_RESULTS
                  || listType == DownloadRaces.RECENT_RESULTS
                  || listType == DownloadRaces.SEARCH_RESULTS)
               downloadedRace.setSourceType(Race.SourceType.Results);
            else
               downloadedRace.setSourceType(Race.SourceType.Registration);
            // As-is downloads open race details as a non-resumable activity.
            if (useAsTemplate == Race.UseAs.AsIs) {
               theApp.setCurrentRace(downloadedRace);
               startRaceInfo(downloadedRace, 0, false);
            } else {
               // Split-time templates drop recorded laps and race-start recording, and are saved
               // before use.
               if (downloadedRace.getTimingMode() == Race.TimingMode.SplitTime) {
                  downloadedRace.setRecordedLaps(null);
                  downloadedRace.setRecordRaceStart(false);
                  downloadedRace.save(false);
               }
               // Start lists and registration lists with DNS racers ask whether to keep them. The
               // dialog then sets the template and returns.
               if ((listType == DownloadRaces.MY_POSTED_STARTLISTS || listType == DownloadRaces.RECENT_STARTLISTS || listType == DownloadRaces.MY_REGISTRATIONLISTS) && downloadedRace.anyDNSRacers()) {
                  showClearKeepDNSOptionDialog();
               } else {
                  if (listType == DownloadRaces.SELFTIMED_REGISTERED)
                     downloadedRace.initForSelfTiming(theApp.getAccountName(), (theApp.getAccountId() > 0) ? theApp.getAccountId() : downloadedRace.getAccountId());
                  theApp.setRaceTemplate(downloadedRace);
                  returnToMainActivity();
               }
            }
         } else {
            // A null race here means parsing failed or a duplicate was rejected. The parser's
            // message is appended when there is one.
            final String postedText = getResources().getString(R.string.error_download_failed);
            if (!TextUtils.isEmpty(sender.getParseError()))
               setStatusText(postedText + ": " + sender.getParseError());
            else
               setStatusText(postedText);
         }
      }
   }

   @Override
   protected void cancelProgressClicked(DialogInterface dialog) {
      // Only single-race downloads are retained under this key, so only they can be cancelled from
      // the progress dialog.
      final AsyncWebRequest getRace = (AsyncWebRequest)theApp.findObject("DOWNLOADING_RACE");
      if (getRace != null)
         getRace.cancel(true);
   }

   @Override
   public String asyncWebRequestGetPostData(final AsyncWebRequest sender) {
      // No post body is supplied for any request made here.
      return null;
   }
   
   @Override
   public void asyncWebRequestFailed(final AsyncWebRequest sender, final String error, final int responseCode) {
      // The dialog is dismissed before the stopped check, so it does not outlive a failed request.
      dismissProgressDialog();
      
      if (state == DOWNLOADING_RACELIST) {
         // A failed list load empties the list. A failed race download drops any partial race and
         // releases the retained request.
         races.clear();
         final RaceAdapter adapter = (RaceAdapter)listView.getAdapter();
         adapter.dataSetChanged();
      } else if (state == DOWNLOADING_RACE) {
         downloadedRace = null;
         theApp.releaseObject("DOWNLOADING_RACE");
      }
      state = 0;
      // Nothing more is shown for a stopped or finishing activity.
      if (stopped || RaceList.this.isFinishing())
         return;
      
      setStatusText(error);
      // 503 shows a plain alert, 403 offers sign-in through CONFIRM_SIGNIN_ERROR, and 409 reports
      // a disabled account. Other codes only set the status text.
      if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
         showAlert(getString(R.string.request_failed), error, true);
      } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
         showConfirmDialog(getString(R.string.signin_error), error, RaceList.CONFIRM_SIGNIN_ERROR, getString(R.string.signin), null);
      } else if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
         showAlert(getString(R.string.signin_error), getString(R.string.account_disabled), true);
      }
   }
   
   private void showClearKeepDNSOptionDialog() {
      final Resources resources = this.getResources();
      final AlertDialog.Builder bld = new AlertDialog.Builder(this);
      final String title = resources.getString(R.string.keep_dns);
      final TextView titleView = new TextView(this);
      titleView.setPadding(10, 5, 5, 5);
      // A custom title view is used so the title size comes from the alert_text_size dimension.
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.alert_text_size));
      titleView.setText(title);
      bld.setCustomTitle(titleView);
      // Item 0 clears DNS racers and item 1 keeps them. Both then set the template and return. Any
      // other item only closes the dialog. Nothing happens when downloadedRace is null.
      bld.setItems(R.array.dns_options, (dialog, which) -> {
         if (which <= 1) {
            if (downloadedRace != null) {
               if (which == 0)
                  downloadedRace.clearAllDNS();
               theApp.setRaceTemplate(downloadedRace);
               returnToMainActivity();
            }
         }
         dialog.dismiss();
      });

      final AlertDialog alert = bld.create();
      // Touching outside does not cancel the dialog, so the choice must be made from the list.
      alert.setCanceledOnTouchOutside(false);
      alert.show();
    }

   private void dropSeries(ArrayList<RaceHeader> race) {
      // Walks backwards so removing a series does not skip the next entry.
      for (int index = race.size() - 1; index >= 0; --index) {
         if (race.get(index).isSeries())
            race.remove(index);
      }
   }

   public class RaceAdapter extends ListViewAdapter {
      public RaceAdapter() {
      }
      
      public int getCount() {
         return races.size();
      }
      
      public Object getItem(int position) {
         return races.get(position);
      }
      
      /**
       * Item ids are row positions, so they change when the list is re-sorted or rows are deleted.
       */
      public long getItemId(int position) {
         return position;
      }
      
      public View getView(int position, View convertView, ViewGroup parent) {
         Holder holder;
         final Resources resources = RaceList.this.getResources();
         // New rows inflate the layout chosen by details and cache their views in a Holder.
         // Detail-only fields stay null in the plain layout.
         if (convertView == null) {
            final LayoutInflater inflater = getLayoutInflater();
            if (details) {
               convertView = inflater.inflate(R.layout.racelistrow_detail, parent, false);
            } else {
               convertView = inflater.inflate(R.layout.racelistrow, parent, false);
            }

            holder = new Holder();
            holder.nameView = convertView.findViewById(R.id.racename);
            holder.dateView = convertView.findViewById(R.id.racedate);
            holder.imageView = convertView.findViewById(R.id.rowimage);
            holder.minusView = convertView.findViewById(R.id.minus);
            holder.deleteView = convertView.findViewById(R.id.delete);
            if (details) {
               holder.typeView = convertView.findViewById(R.id.racetype);
               holder.locationView = convertView.findViewById(R.id.racelocation);
               holder.idView = convertView.findViewById(R.id.raceid);
               if (listType > 5)
                  holder.imageView.setImageResource(R.drawable.download_race);
            }
            convertView.setTag(holder);
         } else {
            // Recycled rows are reset first, because colour and visibility from a live or
            // delete-mode row would otherwise carry over.
            holder = (Holder) convertView.getTag();
            holder.dateView.setTextColor(resources.getColor(R.color.black));
            holder.imageView.setVisibility(View.VISIBLE);
            holder.minusView.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.GONE);
         }
         
         final RaceHeader race = (RaceHeader)getItem(position);
         
         holder.nameView.setText(race.getRaceName());
         final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
         String s;
         // A non-zero posted start is shown in race-local time. Otherwise the local race date is
         // used.
         if (race.getPostedStart() != 0)
            s = df.format(new Date(race.dateToRaceLocalTime(race.getPostedStart())));
         else
            s = df.format(new Date(race.getLocalRaceDate()));
         // Registration and tracking lists append the close time. Other detail rows may append
         // live, series or preliminary labels; a live race that is not completed is also shown in
         // green.
         if (listType == RaceArchive.SELFTIMED_REGISTERED || listType == DownloadRaces.SELFTIMED_REGISTERED
               || listType == DownloadRaces.SELFTIMED_ALL || listType == DownloadRaces.TRACKED_REGISTERED
               || listType == DownloadRaces.TRACKED_ALL) {
            s += " - " + df.format(new Date(race.dateToRaceLocalTime(race.getCloseTime())));
         } else {
            if (details && race.liveRace() && !race.isCompleted()) {
               s += " - " + resources.getString(R.string.LIVE_Results);
               holder.dateView.setTextColor(resources.getColor(R.color.header_green));
            } else if (details && race.isSeries()) {
               s += " - " + resources.getString(R.string.seriesstandings);
            } else if (details && !race.isCompleted() && race.isRace()) {
               s += " - " + resources.getString(R.string.preliminaryresults);
            }
         }
         holder.dateView.setText(s);
         if (details) {
            holder.typeView.setText(race.getSport());
            holder.locationView.setText(race.getLocation());
            // The id line is set only for a non-zero server id. A recycled row can therefore keep
            // a previous row's id text.
            if (race.getWsRaceId() != 0)
               holder.idView.setText(String.format(Locale.getDefault(), raceIdFormat, race.getWsRaceId()));
         }
         // In edit mode each row shows a minus control that opens its delete control. The position
         // is stored as a view tag so the listeners read the row they were bound for.
         if (edit)
         {
            holder.minusView.setVisibility(View.VISIBLE);
            holder.minusView.setTag(position);
            holder.minusView.setOnClickListener(view -> {
               deletePosition = (int)view.getTag();
               RaceAdapter adapter1 = (RaceAdapter)listView.getAdapter();
               adapter1.dataSetChanged();
            });
            holder.imageView.setVisibility(View.GONE);
            holder.deleteView.setVisibility(position == deletePosition ? View.VISIBLE : View.GONE);
            holder.deleteView.setTag(position);
            holder.deleteView.setOnClickListener(view -> {
               int index = (int)view.getTag();
               // The index is checked against the current size, because the list can shrink
               // between binding and clicking. Deletion is posted 50 ms later so the progress
               // dialog can show first.
               if (index < RaceList.this.races.size()) {
                  final RaceHeader race1 = (RaceHeader) getItem(index);
                  showProgressDialog(RaceList.this.getResources().getQuantityString(R.plurals.wait_delete, 1));
                  deletePosition = -1;
                  handler.postDelayed(new DeleteRunnable(race1), 50);
               }
            });
         }
         else if (position == deletePosition)
         {
            holder.imageView.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.deleteView.setTag(position);
            holder.deleteView.setOnClickListener(view -> {
               int index = (int)view.getTag();
               if (index < RaceList.this.races.size()) {
                  final RaceHeader race1 = (RaceHeader) getItem(index);
                  showProgressDialog(RaceList.this.getResources().getQuantityString(R.plurals.wait_delete, 1));
                  deletePosition = -1;
                  handler.postDelayed(new DeleteRunnable(race1), 50);
               }
            });
         }
         
         return convertView;
      }
      
      /**
       * Caches a row's child views. typeView, locationView and idView are set only for the detail
       * layout.
       */
      private class Holder {
         public TextView nameView;
         public TextView dateView;
         public ImageView imageView;
         public ImageView minusView;
         public ImageView deleteView;
         public TextView typeView;
         public TextView locationView;
         public TextView idView;
      }
   }

   /**
    * Deletes one header from storage and the list on the handler thread, then redraws and closes
    * the progress dialog.
    */
   public class DeleteRunnable implements Runnable
   {
      private final RaceHeader rh;

      public DeleteRunnable(final RaceHeader rh)
      {
         this.rh = rh;
      }

      public void run()
      {
         deleteObject(rh);
         RaceAdapter adapter = (RaceAdapter)listView.getAdapter();
         adapter.dataSetChanged();
         dismissProgressDialog();
      }
   }

   /**
    * Created with the activity, so it posts to the looper of the thread constructing the activity.
    * The delayed deletions run through it.
    */
   private final Handler handler = new Handler();
   /**
    * Deletes every Race in the list after the delete-all confirmation, then redraws and closes the
    * dialog.
    */
   private final Runnable deleteRaces = new Runnable()
   {
      public void run()
      {
         clearObjects();
         RaceAdapter adapter = (RaceAdapter)listView.getAdapter();
         adapter.dataSetChanged();
         dismissProgressDialog();
      }
   };

   /**
    * Reloads the registered self-timed list when the race updater broadcasts event type 1. It is
    * registered only in onStart for that list type.
    */
   class RegistrationUpdatedBroadcastReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         int eventType = intent.getIntExtra("eventtype", -1);
         if (eventType == 1 && listType == RaceArchive.SELFTIMED_REGISTERED) {
            Log.d("RLIST", "Reload self-timed registrations");
            loadRaces(listType);
         }
      }
   }
}
