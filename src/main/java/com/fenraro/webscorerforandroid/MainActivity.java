/*
 * Builds the app's home screen, a list of race timing, tracking, archive and help options plus a
 * toolbar, and sends the user to the activity for the chosen option. On create it restores the
 * last active race from preferences or the database, and on start it either replays the
 * application's resume stack or acts on a pending race template or view race. It also checks the
 * subscription against the server through WebMethod callbacks, which feed the server's time of day
 * back into checkProSubscription. State is shared with other screens through FenraroApplication:
 * the current race, the race template, activity state stacks and stored preferences.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.fenraro.webscorerforandroid.WebMethod.AccountInfo;
import com.fenraro.webscorerforandroid.FenraroApplication.ActivityState;

import java.io.IOException;
import java.util.HashMap;

/**
 * Main activity with options to time and track races
 */
public class MainActivity extends Activity implements WebMethod.WebMethodCallback, BaseNavigateInterface, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Selection ids for home list rows. They are compared with list positions directly in pro mode
	 * and with basicToProMap entries otherwise. The SECTION*_HEADER values fill the gaps 0, 5 and
	 * 8 with non-clickable header rows.
	 */
	private final static int RACE_WITH_STARTLIST = 1;
	private final static int RACE_WITHOUT_STARTLIST = 2;
	private final static int RACE_SELFTIMED = 3;
	private final static int RACE_GPSTRACKED = 4;
	private final static int RACE_ARCHIVE = 6;
	private final static int DOWNLOAD_RACES = 7;
	private final static int HELP_RESOURCES = 9;
	/**
	 * Passed to restoreCurrentRace when a timing option is picked.
	 */
	private final static int TIME_A_RACE = 0;
	private final static int TIME_CHECK = 1;
	private static final int UPDATE_SUBSCRIPTION = 10;
	private final static int SECTION1_HEADER = 0;
	private final static int SECTION2_HEADER = 5;
	private final static int SECTION3_HEADER = 8;
	/**
	 * Request codes for MyAccount sign-in results. They share values with the permission request
	 * codes below, but Android reports the two kinds through separate callbacks, so they never
	 * collide.
	 */
	public final static int SIGNIN_REQUEST = 1;
	public final static int SIGNIN_SELFTIME_REQUEST = 2;
	public final static int SIGNIN_TRACKED_REQUEST = 3;
	public final static int REQUEST_FINE_LOCATION_PERMISSIONS = 2;
	public final static int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS = 1;
	public final static int REQUEST_POST_NOTIFICATION_PERMISSION = 3;
	public static final int REQUEST_APP_SETTINGS = 111;
	
	/**
	 * One day in milliseconds, 24*60*60*1000 = 86,400,000. The long suffixes keep the product from
	 * overflowing int arithmetic.
	 */
	private final static long MSDAY = 24l*60l*60l*1000l;
	/**
	 * Maps a basic-mode list position to the pro selection id, because the basic list has no
	 * start-list timing row. For example, position 1 maps to 2 (RACE_WITHOUT_STARTLIST), position
	 * 4 to 5 (the second header), position 7 to 9 (HELP_RESOURCES) and position 8 to 8 (the third
	 * header). Positions past its length are left unmapped.
	 */
	private final static int basicToProMap[] = {0, 2, 3, 4, 5, 6, 7, 9, 8, 9, 10};
	private FenraroApplication theApp;
	/**
	 * Set when onCreate finishes early, so that onDestroy leaves the application's
	 * main-activity-created flag alone.
	 */
	private boolean forcedExit;
	/**
	 * Forwarded as the "Continue" extra to the next timing activity, then reset by
	 * startNextActivity after each dispatch.
	 */
	private boolean continueExisting;
	/**
	 * Set while resuming an unfinished race that is not a valid fan race. It makes the start-list
	 * path open SelectTemplate even when the account is not pro.
	 */
	private boolean resumeActiveProRace;
	/**
	 * Instance field, so the storage permission prompt runs at most once per activity instance.
	 */
	private boolean permissionChecked;
	private String options[];
	private ToolBar toolBar;
	private ListView listView;
	
	public MainActivity()
	{
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A launcher intent that arrives while the task already holds other activities would stack
		// a second home screen on top. Finishing here returns the user to the existing task
		// instead.
		if(!isTaskRoot())
		{
			final Intent intent = getIntent();
			if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
					intent.getAction() != null &&
					Intent.ACTION_MAIN.equals(intent.getAction()))
			{
				Log.d("Main", "Main Activity is not the root. Finishing Main Activity instead of launching.");
				forcedExit = true;
				finish();
				return;
			}
		}
		// Normal creation starts here. The account stored in preferences is copied into the
		// application before the toolbar and list are built, because both read account and pro
		// state.
		setContentView(R.layout.activity_main);
		Log.d("MAIN", String.format("Flags %x", getIntent().getFlags()));
		theApp = FenraroApplication.getInstance();
		theApp.setMainActivityCreated(true);
		final SharedPreferences prefs = theApp.getPreferences();
		
		// allow disk and network access on the main thread
		final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	
		final DatabaseOpenHelper database =  theApp.getDatabase();
		final HandicapDatabaseHelper handicapDatabase = theApp.getHandicapDatabase();
		
		// A failure to create the handicap database is only logged; startup goes on without it.
		try 
		{
			handicapDatabase.createDataBase();
		} 
		catch (IOException e1) 
		{
			Log.d("MAIN","Unable to create handicap database");
		}
		
		final String accountName = prefs.getString("AccountName", "");
		final String password = prefs.getString("AccountPassword", "");
		theApp.setAccountName(accountName);
		theApp.setAccountPassword(password);
		theApp.setAccountId(prefs.getInt("AccountId", 0));
		Log.d("MAIN", String.format("%s account id %d", theApp.getAccountName(), theApp.getAccountId()));
		toolBar = (ToolBar)findViewById(R.id.toolbar);
		initToolbar();
		
		loadOptions();
		
		listView = (ListView)findViewById(R.id.options);		
		listView.setAdapter(new OptionListAdapter());
		
		// Item clicks remap basic-mode positions through basicToProMap, so the switch below always
		// sees pro selection ids.
		listView.setOnItemClickListener((a, v, position, id) ->
		{
			int selection = position;
			if (!theApp.isProTimer() && position < basicToProMap.length)
			{
				selection = basicToProMap[position];
			}

			switch(selection)
			{
			case RACE_WITH_STARTLIST:
			case RACE_WITHOUT_STARTLIST:
				RFIDReader.removeAllPersistedLastDetections();
				// The current race is restored unless the user switches between the two timing
				// options (root selection 1 to 2, or 2 to 1). A switch keeps whatever race is
				// already loaded.
				if (!(
						(theApp.getRootSelection() == 1 && selection ==2) ||
						(theApp.getRootSelection() == 2 && selection == 1))
				)
				{
					theApp.restoreCurrentRace(TIME_A_RACE);
				}
				startNextActivity(selection);
				break;
				
			case RACE_SELFTIMED:					
				// The current race is saved under the self-timed key first; a self-timed race is
				// then dropped so SelfTimedRaces starts without it.
				theApp.saveCurrentRace(RACE_SELFTIMED);
				final Race currentRace = theApp.getCurrentRace();

				if (currentRace != null && currentRace.isSelfTimed())
				{
					theApp.setCurrentRace(null);
				}
				startNextActivity(RACE_SELFTIMED);
				break;

			default:
				theApp.saveCurrentRace(selection);
				startNextActivity(selection);
				break;
			}
		});
		
		// Race restoration runs when there is a resume stack, or when there is neither a pending
		// template nor a race to view. The race id comes from the "CurrentRace" preference, or
		// else from the first unfinished race in the database.
		if (theApp.canResume() || (theApp.getRaceTemplate() == null && theApp.getViewRace() == null))
		{
			long raceId = 0;
			raceId = prefs.getLong("CurrentRace", 0);
			
			Race currentRace = null;
			
			boolean saveCurrentRaceId = false;
			
			if (raceId == 0)
			{
				raceId = database.getFirstUnfinishedRace();
				if (raceId != 0)
				{
					Log.d("MAIN", "Load unfinished race from database!");
					theApp.getSpp().beep();
					// A race found only in the database has its id written back to preferences
					// further down, so the next launch finds it directly.
					saveCurrentRaceId = true;
				}
			}
			
			if (raceId != 0)
			{
				currentRace = database.getRaceById(raceId, 127);
			}
					
			Log.d("MAIN", "Found active race");
			theApp.setCurrentRace(currentRace);
			// clear stuff, since we aren't restoring the race
			if (currentRace == null && raceId != 0)
			{
				final Editor edit = prefs.edit();
				edit.remove("CurrentRace");
				edit.apply();
				if (theApp.canResume())
				{
					final ActivityState state = theApp.peekResumeActivity();
					Log.d("MAIN", String.format("Top resume activity %s", state.getActivityId()));
					if (state.getActivityId().compareTo(TrackedRaces.class.getName()) != 0)
					{
						theApp.clearResumeStack();
					}
				}
			}
			else if (saveCurrentRaceId)
			{
				theApp.saveCurrentRaceId(currentRace);
			}
		}	
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		refreshHomeScreen();

		// The subscription is checked against the server when an account exists or the app is not
		// yet initialized. checkProSubscription with now 0 starts the network request.
		if (theApp.hasValidAccount() || !theApp.isAppinitialized())
		{
			checkProSubscription(0, null, 0);			
		}
		
		continueExisting = false;
		resumeActiveProRace = false;
		
		// Resume replays the application's stack: the next saved activity id picks which option to
		// reopen. Timing activities reopen only while the current race is unfinished; self-timed
		// races reopen either way. Any other case clears the race and the stack.
		if (theApp.canResume())
		{				
			final ActivityState state = theApp.getNextResumeActivcity();
			Log.d("MAIN", String.format("Resume activity %s", state.getActivityId()));
			if (state.getActivityId().compareTo(SelectTemplate.class.getName()) == 0 ||
					state.getActivityId().compareTo(SimpleRace.class.getName()) == 0 ||
					state.getActivityId().compareTo(SelfTimedRaces.class.getName()) == 0)
			{
				final Race race = theApp.getCurrentRace();
				
				if (race != null && !race.completed())
				{
					Log.d("MAIN", "Resuming active race");
					
					if (!race.isValidFanRace())
					{
						resumeActiveProRace = true;
					}
					
					if (state.getActivityId().compareTo(SelfTimedRaces.class.getName()) == 0)
					{
						startNextActivity(RACE_SELFTIMED);
					}
					else
					{
						startNextActivity(state.getActivityId().compareTo(SelectTemplate.class.getName()) == 0 ?
							RACE_WITH_STARTLIST : RACE_WITHOUT_STARTLIST);
					}
				}
				else if (state.getActivityId().compareTo(SelfTimedRaces.class.getName()) == 0)
				{
					startNextActivity(RACE_SELFTIMED);
				}
				else
				{
					theApp.clearCurrentRace();
					theApp.clearResumeStack();
				}
			}
			else if (state.getActivityId().compareTo(TrackedRaces.class.getName()) == 0)
			{
				startNextActivity(RACE_GPSTRACKED);
			}
			else if (state.getActivityId().compareTo(RaceArchive.class.getName()) == 0)
			{
				startNextActivity(RACE_ARCHIVE);
			}
			else if (state.getActivityId().compareTo(DownloadRaces.class.getName()) == 0)
			{
				startNextActivity(DOWNLOAD_RACES);
			}
			else if (state.getActivityId().compareTo(HelpResources.class.getName()) == 0)
			{
				startNextActivity(HELP_RESOURCES);
			}
			else
			{
				theApp.clearResumeStack();
			}
		}		
		else 
		{
			// A completed current race is swapped for the unfinished race that was saved before
			// going to the archive or downloads, if there is one. That saved id is consumed here.
			Race race = theApp.getCurrentRace();
			
			if (race != null && race.completed())
			{
				long unfinishedRaceId = theApp.getUnfinishedRaceId();
				if (unfinishedRaceId != 0)
				{
					race = theApp.getDatabase().getRaceById(unfinishedRaceId, 127);
					theApp.removeUnfinishedRaceId();
				}
				theApp.setCurrentRace(race);
			}
			
			// A pending race template replaces the current race when the current race is missing,
			// not a local race, completed, or deletable. Otherwise the user picks what to do with
			// the unfinished race in the finish option dialog.
			if (theApp.getRaceTemplate() != null)
			{			
				if (race == null || !race.isRace() || !race.isLocal() || race.completed() || 
						theApp.maybeDeleteCurrentRace(race))
				{
					theApp.clearCurrentRace();
					theApp.setCurrentRace(theApp.getRaceTemplate());
					theApp.saveCurrentRaceId(theApp.getRaceTemplate());
					theApp.clearActivityStack();
					if (theApp.getCurrentRace().isSelfTimed())
					{
						startNextActivity(RACE_SELFTIMED);
					}
					else
					{
						startNextActivity(RACE_WITH_STARTLIST);
					}
				}
				else
				{
					theApp.clearActivityStack();
					showFinishOptionDialog(theApp.getRaceTemplate().isSelfTimed() ? RACE_SELFTIMED : RACE_WITH_STARTLIST);
					return;
				}
			}	
			else if (theApp.getViewRace() != null)
			{
				theApp.setCurrentRace(null);
				theApp.saveCurrentRaceId(theApp.getViewRace());
				theApp.clearActivityStack();
				startNextActivity(RACE_ARCHIVE);
			}	
			else if (!permissionChecked)
			{
				// request storage permissions
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R
						&& ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
					ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS);
				}
				permissionChecked= true;
			}
			else if (theApp.isAppinitialized())
			{
				// The review prompt is only considered once the app is initialized, the permission
				// check is done, and a full pro timer is active without a promo.
				if (theApp.isProTimer())
				{
					if (!theApp.isPromo())
					{
						requestReview();
					}
				}
			}			
		}
		Log.d("Main", String.format("Screen height %ddp", RaceUtils.getScreenDPHight()));
	}
	
	@Override
	public void onStop()
	{
		Log.d("MAIN", "onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		Log.d("MAIN", String.format("onDestroy, forced exit %b", forcedExit));
		// The application-wide flag is reset only when this activity was really created, not when
		// onCreate finished it early.
		FenraroApplication instance = FenraroApplication.getInstance();
		if (instance != null && !forcedExit)
		{
			instance.setMainActivityCreated(false);
		}
		forcedExit = false;
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent i)
	{
		super.onNewIntent(i);
	}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// A copy of the configuration is changed, so the base context's own configuration stays
		// untouched. Font scale is capped at 1.1, for example a system scale of 1.3 becomes 1.1,
		// and the override is applied before the base context is attached.
		final Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
		if (configuration.fontScale > 1.1f)
		{
			Log.d("FONTSCALE", "fontScale=" + configuration.fontScale + ", font too big scale down to 1.1" );
			configuration.fontScale = 1.1f;
			applyOverrideConfiguration(configuration);
		}
	    super.attachBaseContext(newBase);
	}
	
	/**
	 * The first call only records "UpgradeDate". Later calls launch the review flow once more than
	 * 2*MSDAY (172,800,000 ms) have passed and "ReviewVersion" differs from the running version.
	 * Saving the version when the flow completes limits prompting to once per app version.
	 */
	private void requestReview()
	{
		long upgradeDate = theApp.getPreferences().getLong("UpgradeDate", 0);
		if (upgradeDate > 0)
		{
			long now = System.currentTimeMillis();
			if ((now - upgradeDate) > 2*MSDAY)
			{
				String version = theApp.getPreferences().getString("ReviewVersion", "");
				if (!version.equalsIgnoreCase(theApp.getAppVersion()))
				{
					// The flow runs after 2000 ms and only if MainActivity is still the current
					// activity by then.
					new Handler(Looper.getMainLooper()).postDelayed(() -> {
						if (theApp.getCurrentActivity() instanceof MainActivity)
						{
							final ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
							Task<ReviewInfo> request = manager.requestReviewFlow();
							request.addOnCompleteListener(task1 -> {
								if (task1.isSuccessful())
								{
									ReviewInfo reviewInfo = task1.getResult();
									Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
									flow.addOnCompleteListener(task3 -> {
										final Editor editor = theApp.getPreferences().edit();
										editor.putString("ReviewVersion", theApp.getAppVersion());
										editor.apply();
									});
								}
							});
						}
					}, 2000);
				}		
			}
		}
		else
		{
			final Editor editor = theApp.getPreferences().edit();
			editor.putLong("UpgradeDate", System.currentTimeMillis());
			editor.apply();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS){
			// A denied or cancelled request, which gives an empty result array, only shows a
			// toast.
			if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
				Toast.makeText(this, getString(R.string.write_extstorage_permission_denied), Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == REQUEST_FINE_LOCATION_PERMISSIONS)
		{
			// Fine and coarse location were requested together, so either grant is enough. On
			// Android 13 and later, notification permission is asked for next before tracking
			// opens.
			if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED))
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
						&& ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATION_PERMISSION);
				}
				else
				{
					startNextActivity(RACE_GPSTRACKED);
				}
			}
			else
			{
				showLocationPermissionDeniedDialog();
			}
		}
		else if (requestCode == REQUEST_POST_NOTIFICATION_PERMISSION)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startNextActivity(RACE_GPSTRACKED);
			}
			else
			{
				// Tracking still opens when notifications are refused. The "Notifications" extra
				// tells TrackedRaces not to rely on them, and the activity state is pushed so the
				// screen can be resumed.
				Log.d("MAIN", "Starting TrackedRaces activity with no NOTIFICATION_PERMISSION");
				final Intent intent = new Intent(MainActivity.this, TrackedRaces.class);
				intent.putExtra("Notifications", false);
				theApp.pushActivityState(TrackedRaces.class.getName(), RACE_GPSTRACKED);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		}
	}
	
	private void showLocationPermissionDeniedDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.location_permission_denied);

		// The clickable span opens this app's system settings page so the user can grant location
		// there.
		final SpannableString s = new SpannableString(getString(R.string.permission_link));
		s.setSpan(new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(intent, REQUEST_APP_SETTINGS);
			}

		}, 6, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setMessage(s);
		builder.setPositiveButton(getString(R.string.OK), (dialog, id) ->
		{
			dialog.dismiss();
		});
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		// The message view exists only after show(). Its movement method is set so taps on the
		// span are delivered.
		final TextView view = (TextView) dialog.findViewById(android.R.id.message);
		if (view != null)
		{
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}		
	}
			
	private void loadOptions(){
		// The pro and basic home lists come from different string arrays. Their row orders differ,
		// which is what basicToProMap makes up for.
		if(theApp.isProTimer()){
			options = getResources().getStringArray(R.array.pro_homescreen);
		} else {
			options = getResources().getStringArray(R.array.homescreen);
		}	
	}
	/**
	 * Rebuilds everything that depends on pro and account state. Toolbar buttons are deleted first
	 * because initToolbar only adds buttons, and the adapter is notified because getCount reads
	 * options and account state.
	 */
	public void refreshHomeScreen(){
		updateLogo();
		updateVersionText();
		toolBar.deleteAllButtons();
		initToolbar();
		loadOptions();
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	}
	private void updateVersionText(){		
		final TextView versionText = (TextView)findViewById(R.id.separator);
		
		String version = theApp.getAppVersion();
		
		// A trailing ".0" is dropped, so "3.2.0" shows as "3.2", and a domain suffix of " dev" or
		// " dbg" is appended. The pro line adds the enabled features and the timing label.
		if (version.endsWith(".0"))
		{
			version = version.substring(0, version.length() - 2);
		}
		
		int domain = FenraroApplication.getDomain();

		String appendVersion = "";
		if (domain == 1)
		{			
			appendVersion = " dev";
		}
		else if (domain == 2)
		{
			appendVersion = " dbg";
		}
		
		if(theApp.isPromo())
		{
			versionText.setText(String.format("v%s%s", version, appendVersion));
		}
		else if (theApp.isPro() && theApp.isAppinitialized() && theApp.isProTimer())
		{
			versionText.setText(String.format("v%s %s %s%s%s", version, theApp.featuresToString(),
					getString(R.string.timing_lower), 
					"",
					appendVersion)
			);
		} 
		else 
		{
			versionText.setText(String.format("v%s%s", version, appendVersion));
		}
	}
		
	private void updateLogo()
	{
		ImageView logoView = (ImageView)findViewById(R.id.logo);
		// A screen width of 600dp or more selects the large drawables; the pro logo is shown only
		// for a pro timer that is not a promo.
		boolean largeLogo = (RaceUtils.getScreenDPWidth() >= 600) ? true : false;
		if(theApp.isProTimer() && !theApp.isPromo()){
			if(largeLogo){
				logoView.setImageResource(R.drawable.logopro_large);
			} else {
				logoView.setImageResource(R.drawable.logopro);
			}
		} else {
			if(largeLogo){
				logoView.setImageResource(R.drawable.logo_large);
			} else {
				logoView.setImageResource(R.drawable.logo);
			}
		}
	}
	
	private void initToolbar()
	{
		// Help and settings buttons appear only for a pro timer. The help file depends on whether
		// the account itself is pro.
		if (theApp.isProTimer())
		{
			toolBar.addButton("help_tb", getString(R.string.help), view -> {
				final Intent intent = new Intent(MainActivity.this, WebViewPanel.class);
				intent.putExtra("Title", getString(R.string.Help));
				if (theApp.isPro())
				{
					intent.putExtra("FileName", "ProTutorials.htm");

				}
				else
				{
					intent.putExtra("FileName", "FanTutorials.htm");
				}
				intent.putExtra("Help", true);
				startActivity(intent);
			});
		}
		
		toolBar.addButton("blogtb", getString(R.string.howto), (view) -> {
			
			try 
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.racetiming.example/blog")));
			}
			catch(Exception e)
			{
				Log.d("MAIN", e.toString());
			}			
		});
		if (theApp.isProTimer())
		{
			toolBar.addButton("settings_tb", getString(R.string.settings), view -> {
				Intent intent = new Intent(MainActivity.this, Settings.class);
				startActivity(intent);
			});
		}
		toolBar.addButton("myaccount_tb", "My account", view -> {
			Intent intent = new Intent(MainActivity.this, MyAccount.class);
			intent.putExtra("AutoNavigate", false);	
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		});
	}

	/**
	 * Opens MyAccount for a result, so that onActivityResult can retry the option that needed
	 * sign-in. rightButton labels the destination.
	 */
	private void startMyAccountActivity(int requestCode, String rightButton)
	{
		final Intent intent = new Intent(MainActivity.this, MyAccount.class);		
		intent.putExtra("LeftButton", getString(R.string.home));
		intent.putExtra("RightButton", rightButton);
		intent.putExtra("AutoNavigate", false);
		startActivityForResult(intent, requestCode);		
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	/**
	 * Central dispatcher for home options. A branch either returns early to ask for sign-in or a
	 * permission, leaves intent null after showing a dialog, or builds an intent and pushes the
	 * activity state so onStart can resume it later. continueExisting is cleared after every
	 * dispatch that does not return early.
	 */
	private void startNextActivity(int activityId)
	{
		Intent intent = null;
		switch(activityId)
		{
		case RACE_WITH_STARTLIST:
			// Sign-in is required only once the app is initialized and there is neither a valid
			// account nor a promo.
			if (!(theApp.hasValidAccount() || theApp.isPromo()) && theApp.isAppinitialized())
			{
				startMyAccountActivity(SIGNIN_REQUEST, getString(R.string.select));
				return;
			}
			if (!theApp.isPro())
			{
				theApp.setRaceTemplate(null);
			}
			
			Class<?> cls;
			
			// Pro accounts, or a resumed pro race, choose a template first; others go straight to
			// SimpleRace. The resume flag is used once and then cleared.
			if (theApp.isPro() || resumeActiveProRace)
			{
				cls = SelectTemplate.class;
			}
			else
			{
				cls = SimpleRace.class;
			}
			resumeActiveProRace = false;
			
			intent = new Intent(MainActivity.this, cls);
			intent.putExtra("Continue", continueExisting);
			theApp.pushActivityState(cls.getName(), activityId);
			break;
			
		case RACE_WITHOUT_STARTLIST:
			Race currentRace = theApp.getCurrentRace();
			// An unfinished local race that uses a start list blocks a race without a start list,
			// unless maybeDeleteCurrentRace removes it. If it is not removed, the dialog decides
			// and the break leaves intent null.
			if (currentRace != null && currentRace.isRace() && !currentRace.completed() && currentRace.isLocal())
			{
				if (!currentRace.useStartList())
				{
					intent = ((startSimpleRace(activityId)));				
				}
				else
				{
					if (theApp.maybeDeleteCurrentRace(currentRace))
					{
						intent = startSimpleRace(activityId);
					}
					else
					{
						showFinishOptionDialog(activityId);
						break;
					}
				}
			}
			else
			{
				intent = (startSimpleRace(activityId));
			}
			break;
			
		case RACE_SELFTIMED:
			if (!theApp.hasValidAccount() && !theApp.isPromo())
			{
				startMyAccountActivity(SIGNIN_SELFTIME_REQUEST, getString(R.string.qrcode));
				return;
			}
			intent = new Intent(MainActivity.this, SelfTimedRaces.class);
			theApp.pushActivityState(SelfTimedRaces.class.getName(), activityId);
			break;
			
		case RACE_GPSTRACKED:
			
			// Location is requested only when neither fine nor coarse is granted.
			// onRequestPermissionsResult calls back into this method once access is given.
			if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_FINE_LOCATION_PERMISSIONS);
				return;
			}			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 
			{
				if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) 
				{
					ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATION_PERMISSION);
					return;
				}
			}
			
			// The account check follows the permission checks, so sign-in is asked for only after
			// the needed permissions are settled.
			if (!(theApp.hasValidAccount() || theApp.isPromo()))
			{
				startMyAccountActivity(SIGNIN_TRACKED_REQUEST, getString(R.string.gps_races));
				return;
			}
			
			Log.d("MAIN", "Starting TrackedRaces activity");
			intent = new Intent(MainActivity.this, TrackedRaces.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
					&& ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) 			
			{
				intent.putExtra("Notifications", false);
			}
			theApp.pushActivityState(TrackedRaces.class.getName(), activityId);
			break;
			
		case RACE_ARCHIVE:
			currentRace = theApp.getCurrentRace();
			
			// remember the unfinished race so it can be restored on return
			if (currentRace != null && !currentRace.completed())
			{
				theApp.saveUnfinishedRaceId(currentRace);
			}
			intent = new Intent(MainActivity.this, RaceArchive.class);
			theApp.pushActivityState(RaceArchive.class.getName(), activityId);
			break;
			
		case DOWNLOAD_RACES:
			currentRace = theApp.getCurrentRace();
			
			// remember the unfinished race so it can be restored on return
			if (currentRace != null && !currentRace.completed())
			{
				theApp.saveUnfinishedRaceId(currentRace);
			}		
			intent = new Intent(MainActivity.this, DownloadRaces.class);
			theApp.pushActivityState(DownloadRaces.class.getName(), activityId);
			break;
		
		case HELP_RESOURCES:
			intent = new Intent(MainActivity.this, HelpResources.class);
			theApp.pushActivityState(HelpResources.class.getName(), activityId);
			break;
			
		case UPDATE_SUBSCRIPTION:
			// A pro timer opens the subscription page with the stored account credentials; other
			// users are offered a pro trial.
			if (theApp.isProTimer())
			{
				final UrlNavigator helpNavigator = new UrlNavigator(this);
				helpNavigator.navigate(FenraroApplication.subscriptionUrl(),
						theApp.getAccountName(), theApp.getAccountPassword(), 
						getString(R.string.update_subscription), getString(R.string.home));
			}
			else
			{
				showActivateProDialog();
			}
			break;
			
		default:
			break;
		}
		
		if (intent != null)
		{
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		continueExisting = false;
	}

	/**
	 * Builds the SimpleRace intent and pushes its resume state. The caller starts the activity.
	 */
	private Intent startSimpleRace(int activityId)
	{
		final Intent intent = new Intent(MainActivity.this, SimpleRace.class);
		intent.putExtra("Continue", continueExisting);
		theApp.pushActivityState(SimpleRace.class.getName(), activityId);
		return intent;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case SIGNIN_REQUEST:
		case SIGNIN_SELFTIME_REQUEST:
		case SIGNIN_TRACKED_REQUEST:
			// A cancelled sign-in does nothing. After a successful one, the option that asked for
			// sign-in is retried by mapping its request code back to an option id.
			if (resultCode == RESULT_CANCELED)
			{
				return;
			}
			
			if (theApp.hasValidAccount())
			{
				if (requestCode == SIGNIN_TRACKED_REQUEST)
				{
					startNextActivity(RACE_GPSTRACKED);
				}
				else
				{
					startNextActivity(requestCode == SIGNIN_REQUEST ? RACE_WITH_STARTLIST : RACE_SELFTIMED);
				}
			}
			break;
		}
	}
	
	private void discardSaveContinue(int option, int activityId)
	{
		// The fan option list has one entry fewer and starts with the same first option, so fan
		// choices above 0 shift up by one. For example, fan item 1 runs case 2 and fan item 2 runs
		// case 3.
		if (!theApp.isPro() && option > 0)
		{
			option += 1;
		}
		switch (option)
		{
		case 1:
			// Case 1 turns the current race into a start list and finishes it, then loads the
			// template if there is one. Without a template, only a race without a start list is
			// opened.
			final Race currentRace = theApp.getCurrentRace();
		
			if (currentRace != null)
			{
				currentRace.setObjectType(RaceHeader.ObjectType.Startlist);
				currentRace.finish();				
			}
			theApp.clearCurrentRace();
			theApp.setCurrentRace(theApp.getRaceTemplate());
			if (theApp.getRaceTemplate() != null)
			{
				theApp.saveCurrentRaceId(theApp.getRaceTemplate());
				startNextActivity(activityId);
			}
			else
			{
				if (activityId == RACE_WITHOUT_STARTLIST)
				{
					startNextActivity(activityId);
				}
			}
			break;
			
		case 0:
			// Case 0 deletes the current race and continues with the template, if any.
			theApp.deleteCurrentRace(false);
			if (theApp.getRaceTemplate() != null)
			{				
				theApp.setCurrentRace(theApp.getRaceTemplate());
				theApp.saveCurrentRaceId(theApp.getRaceTemplate());
				
			}
			startNextActivity(activityId);
			break;
			
		case 2:
			// Case 2 drops the template and continues the existing race through the start-list
			// path, with "Continue" set. Case 3 only drops the template and stays on the home
			// screen.
			if (theApp.getRaceTemplate() != null)
			{
				Race.deleteRace(theApp.getRaceTemplate());
			}	
			theApp.setRaceTemplate(null);
			continueExisting = true;
			startNextActivity(RACE_WITH_STARTLIST);
			break;
			
		case 3:
			if (theApp.getRaceTemplate() != null)
			{
				Race.deleteRace(theApp.getRaceTemplate());
			}
			theApp.setRaceTemplate(null);
			break;
		}
	}
	
	/**
	 * Expects a non-null current race, whose name fills the title format. The dialog can only be
	 * closed by choosing an option, because outside touches are ignored.
	 */
	private void showFinishOptionDialog(final int activityId) 
	{
		Resources res = getResources();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final String title = res.getString(R.string.discard_continue_race);
		final TextView textView = new TextView(this);
		textView.setPadding(10,5,5,5);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.alert_text_size));
		textView.setText(String.format(title, theApp.getCurrentRace().getRaceName()));
		builder.setCustomTitle(textView);
		builder.setItems(theApp.isPro() ? R.array.existing_race_option : R.array.fan_existing_race_option,(d, pos) -> {
			// Only the first four items reach discardSaveContinue; any further item just closes
			// the dialog.
			if (pos <= 3)
			{
				discardSaveContinue(pos, activityId);
			}
			d.dismiss();
		});
		AlertDialog discardSaveDialog = builder.create();
		discardSaveDialog.setCanceledOnTouchOutside(false);
		discardSaveDialog.show();
	}
	
	private void showActivateProDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String message = String.format(getString(R.string.activate_trial), theApp.getPromoRacerLimit());
		builder.setMessage(message);
		builder.setTitle(R.string.activate_trial_title);
		builder.setPositiveButton(R.string.activate, (dialog, which) -> {				
			// Activation switches to pro timer mode before the account info request returns. That
			// request's result arrives in webMethodCompleted under opCode 3.
			theApp.setProTimer();
			final WebMethod webMethod = new WebMethod(this, true);
			webMethod.setUseParallelExecutor(true);
			theApp.retainObject(webMethod);
			webMethod.getAccountInfo(null, 3);
			refreshHomeScreen();
			dialog.dismiss();
		});			
		
		builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
			dialog.dismiss();
		});
		builder.create().show();	
	}
	
	/**
	 * Called with now 0, it either starts a server request or falls back to the device clock. The
	 * request path returns here through webMethodCompleted with the server's time of day and
	 * account info. The webMethod is retained on the application until the callback releases it.
	 */
	private void checkProSubscription(long now, final AccountInfo accountInfo, final int opCode)
	{
		String message = null;
		
		if (now == 0)
		{
			long lastTimeCheck = theApp.getPreferences().getLong("LastTimeCheck", 0);
			
			// The server is asked when pro features are incomplete, when a promo is active, or
			// when more than 2000 ms have passed since "LastTimeCheck". Promo and fan accounts
			// fetch account info; others fetch the expiration date.
			if ((theApp.isPro() && !theApp.areAllProFeaturesEnabled()) || 
				theApp.isPromo() ||
				Math.abs(System.currentTimeMillis() - lastTimeCheck) > 2000
			   )
			{
				WebMethod webMethod = new WebMethod(this, true);
				webMethod.setOpCode(0);
				webMethod.setUseParallelExecutor(true);
				theApp.retainObject(webMethod);
				
				if (theApp.isPromo() || theApp.isFan())
				{
					webMethod.getAccountInfo(null, 2);
				}
				else
				{
					webMethod.getExpirationDate(null);
				}
				return;
			}
			else
			{
				now = System.currentTimeMillis();
			}
		}

		
	    // Both times are reduced to midnight, so expiry is compared by whole days.
	    long today = RaceUtils.milliSecondsAtMidnight(now);
	    long expiration = RaceUtils.milliSecondsAtMidnight(theApp.getExpirationDate());
	    
	    if (today > expiration)
	    {
	    	if (!theApp.isPromo())
	    	{
	    		message = getString(R.string.subscription_expired);
	    	}
	    	// Expiry always downgrades; promo users are not shown the expired message. A full
	    	// promo feature set is recorded after the downgrade.
	    	downgradeAndShowPopup(message);
	    	if (accountInfo != null && theApp.isFullPromoSet(accountInfo.getProFeatures()))
	    	{
	    		theApp.setFullPromo(true);
	    	}
	    }
	    else if (accountInfo != null)
	    {
	    	// When opCode 2 info reports the device limit as reached, a fan account is downgraded
	    	// and no further updates are applied.
	    	if (opCode == 2)
	    	{
	    		if (accountInfo.getMaxDevices())
	    		{
	    			if (theApp.isFan())
	    			{
	    				theApp.downgrade(true);
	    			}
	    			refreshHomeScreen();
	    			return;
	    		}
	    	}
	    	else if (opCode == 0)
	    	{
	    		// Under opCode 0, a device removed from an initialized non-promo account signs out
	    		// and downgrades with a message.
	    		if (!theApp.isPromo() && theApp.isAppinitialized() && accountInfo.isDeviceRemoved())
	    		{
	    			theApp.signOut();
	    			message = getString(R.string.device_removed);
	    			downgradeAndShowPopup(message);
	    			return;
	    		}
	    	}
	    	long interval = MSDAY;
	    	// Days left counting today. An expiration three days after today gives 3+1 = 4;
	    	// expiring today gives 1, which halves the notice interval to 12 hours.
	    	long delta = ((expiration - today) / MSDAY) + 1;
	    	if (delta < 2)
	    	{
	    		interval /= 2;
	    	}
	    	final SharedPreferences prefs = theApp.getPreferences();
	    	long previous = prefs.getLong("LastExpirationNotice", 0);
	    	long now1 = System.currentTimeMillis();

	    	// A non-pro account with an unexpired subscription is upgraded with the server's
	    	// expiration date and promo data before the feature set is updated.
	    	if (!theApp.isPro())
	    	{
	    		theApp.upgradeToPro(accountInfo.getExpirationDate().getTime(), 
	    				(accountInfo.getPromoUpgrade() != 0), accountInfo.getPromoRacers());
	    	}    	
	    	
	    	((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	    	theApp.updateFeatureSet(accountInfo.getProFeatures());
	    	theApp.updateTagWriteFeature(accountInfo.getChipWriting(), accountInfo.getChipWritingExpiration().getTime());
	    	theApp.setPromo((accountInfo.getPromoUpgrade() != 0));
	    	theApp.setProTimer();
	    	refreshHomeScreen();

	    	// The expiring notice shows when fewer than 10 days remain and more than the interval
	    	// has passed since "LastExpirationNotice". The time is stored when it is shown, which
	    	// limits how often it repeats.
	    	if (now1-previous > interval && delta < 10 && theApp.isAppinitialized())
	    	{
	    		final Resources resources = getResources();
	    		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    		builder.setMessage(resources.getQuantityString(R.plurals.subscription_expiring, (int)delta, (int)delta));
	    		builder.setPositiveButton(resources.getString(R.string.OK), (dialog, id) -> {
	    			dialog.dismiss();
	    		});
	    		final AlertDialog dialog = builder.create();
	    		dialog.setCanceledOnTouchOutside(false);
	    		dialog.show();

	    		final Editor edit = prefs.edit();
	    		edit.putLong("LastExpirationNotice", System.currentTimeMillis());
	    		edit.apply();
	    	}
	    }
	}

	@Override
	public void webMethodCompleted(WebMethod webMethod, Object result)
	{
		// Every result except opCode 3 is cast to AccountInfo. It records the initialized flag,
		// the expiration date and the time of the check, then rechecks the subscription using the
		// server's time of day.
		if (webMethod.getOpCode() != 3)
		{
			AccountInfo accountInfo = (AccountInfo)result;
			theApp.setAppInitilaized(accountInfo.isShowPromo());
			theApp.setExpirationDate(accountInfo.getExpirationDate().getTime());
			Editor editor = theApp.getPreferences().edit();
			editor.putLong("LastTimeCheck", System.currentTimeMillis());
			editor.apply();
						
			checkProSubscription(accountInfo.getTimeOfDay().getTime(), accountInfo, webMethod.getOpCode());
		}
		else
		{
			Log.d("MAIN", "Activate trial succeeded");
			if (result instanceof AccountInfo)
			{
				final AccountInfo info = (AccountInfo)result;
				theApp.setPromoRacerLimit(info.getPromoRacers());
			}
		}
		// Each completed request is released from the application, which retained it when it was
		// created.
		theApp.releaseObject(webMethod);
	}

	@Override
	public void webMethodFailed(WebMethod webMethod, String error, int status)
	{
		int opCode = webMethod.getOpCode();
		theApp.releaseObject(webMethod);
		Log.d("MAIN", String.format("Request %d failed, error %d", webMethod.getOpCode(), status));
		// The invalid-password case is recognized by comparing the error with the localized
		// string. The stored password is cleared, and the sign-in button signs out and opens
		// MyAccount with "InvalidPassword" set.
		if (error != null && error.equalsIgnoreCase(getString(R.string.invalid_password)))
		{
			Log.d("MAIN", "Invalid account/password");
			theApp.setAccountPassword(null);
			theApp.commitAccount();
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.invalid_password));
			builder.setTitle(getString(R.string.signin_error));
			builder.setPositiveButton(getString(R.string.signin), 
	    		(dialog,id) -> {				
	    			dialog.dismiss();
	    			theApp.signOut();
	    			refreshHomeScreen();
	    			HashMap<String, Object> extra = new HashMap<>();
	    			extra.put("InvalidPassword", true);
		    		startNonResumableActivity(MyAccount.class, extra, true);
	    		}
	    	);
			builder.create().show();
		}
		// When an opCode 1 request fails and an expiration date is already stored, the check is
		// repeated with the device clock instead.
		if (opCode == 1 && theApp.getExpirationDate() > 0)
		{
			long now = System.currentTimeMillis();
			checkProSubscription(now, null, opCode);
		}
	}
	
	@Override
	public void startNonResumableActivity(Class<?> cls, HashMap<String, Object> extra, boolean animate)
	{
		final Intent intent = new Intent(this, cls);
		if (extra != null)
		{
			BaseActivity.addExtrasFromHash(intent, extra);
		}
		startActivity(intent);
		if (animate)
		{
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	private void downgradeAndShowPopup(String message)
	{
		theApp.downgrade(true);
		refreshHomeScreen();
		if (!TextUtils.isEmpty(message) && theApp.isAppinitialized())
		{
			final Resources resources = getResources();
			final Activity currentActivity = theApp.getCurrentActivity();
			// The popup is attached to the application's current activity when there is one, so it
			// shows even when another screen covers the home screen.
			final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity == null ? this : currentActivity);
			builder.setMessage(message);
			builder.setPositiveButton(resources.getString(R.string.OK), (dialog, id) -> {
				dialog.dismiss();
			});
			final AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
		
	public class OptionListAdapter extends ListViewAdapter
	{	
		@Override
		public int getCount() 
		{
			// Pro timer users who lack a valid account or an initialized app do not see the last
			// option.
			if (theApp.isProTimer())
			{
				if (theApp.hasValidAccount() && theApp.isAppinitialized())
				{
					return options.length;								
				}
				return options.length-1;
			}
			return options.length;
		}

		@Override
		public Object getItem(int position) 
		{
			// Positions beyond the options array return null.
			return position < options.length ? options[position] : null;
		}
		
		public View getView(int position, View curView, ViewGroup parent) 
		{
			int mappedPosition = position;
			final LayoutInflater layoutInflater=getLayoutInflater();
			// Basic-mode positions are mapped the same way as in the click handler. Mapped ids 0,
			// 5 and 8 are section headers with no icon.
			if (!theApp.isProTimer() && position < basicToProMap.length)
			{
				mappedPosition = basicToProMap[position];
			}
			if(mappedPosition == 0 || mappedPosition == 5 || mappedPosition == 8)
			{
				final View headerView=layoutInflater.inflate(R.layout.homesection_header, parent, false);
				final TextView textView=(TextView)headerView.findViewById(R.id.section);
				textView.setText((String)getItem(position));
				return headerView;
			}
			final View rowView=layoutInflater.inflate(R.layout.homerow, parent, false);
			final TextView textView=(TextView)rowView.findViewById(R.id.rowview);
			textView.setText((String)getItem(position));
			// Row icons use the same 600dp width threshold as the logo.
			boolean largeImage = (RaceUtils.getScreenDPWidth() >= 600) ? true : false;
			
			final ImageView iconView= (ImageView)rowView.findViewById(R.id.rowimage);
			switch(mappedPosition)
			{
				case RACE_WITH_STARTLIST:
					iconView.setImageResource(largeImage ? R.drawable.timeracestartlist_large : R.drawable.timeracestartlist);
					break;
				case RACE_WITHOUT_STARTLIST:
					iconView.setImageResource(largeImage ? R.drawable.timerace_large : R.drawable.timerace);
					break;
				case RACE_SELFTIMED:
					iconView.setImageResource(largeImage ? R.drawable.home_selftimed_large : R.drawable.home_selftimed);
					break;
				case RACE_GPSTRACKED:
					iconView.setImageResource(largeImage ? R.drawable.home_gps_large : R.drawable.home_gps);
					break;
				case RACE_ARCHIVE:
					iconView.setImageResource(largeImage ? R.drawable.racearchive_large : R.drawable.racearchive);
					break;
				case DOWNLOAD_RACES:
					iconView.setImageResource(largeImage ? R.drawable.racedownload_large : R.drawable.racedownload);
					break;
				case HELP_RESOURCES:
					iconView.setImageResource(largeImage ? R.drawable.support_large : R.drawable.support);
					break;
				case UPDATE_SUBSCRIPTION:
					iconView.setImageResource(largeImage ? R.drawable.upgradetopro_large : R.drawable.upgradetopro);
					break;
				default:
					break;
			}					 
			return rowView;
		}

		@Override
		public long getItemId(int arg0)
		{
		    return arg0;
		}
	}
}
