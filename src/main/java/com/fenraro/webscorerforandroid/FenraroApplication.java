/*
 * Acts as the process-wide singleton that holds the app's shared state: preferences, the two
 * database helpers, the current race and timer, racer lists, account fields and the pro feature
 * bitmask. onCreate must run before anything else, because it sets the singleton, installs the
 * crash handler and loads every persisted value from one SharedPreferences file. Screens record
 * their path by pushing ActivityState entries, and each public push or pop writes the whole stack
 * to preferences as JSON. On the next launch, setMainActivityCreated moves that stored stack into
 * a resume list, which is handed back one entry at a time from the bottom. If the same screen
 * crashes twice within 20 seconds, the next start trims the stored stack, relaunches MainActivity
 * and ends the process.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.flic.flic2libandroid.Flic2Manager;
import io.flic.lib.FlicManager;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

public class FenraroApplication extends Application {

	/**
	 * Assigned at the start of onCreate, so getInstance and getContext return null before that
	 * point.
	 */
	private static FenraroApplication singleton;
	public static final String LivePostInterval = "LivePostInterval";
	/**
	 * The three core bits combined: 0x1 | 0x2 | 0x4 = 0x7. The split timer, tag write and full
	 * promo bits sit outside this mask and are checked on their own.
	 */
	private static final int PRO_FEATURE_ALL_FEATURES = 0x7;
	private static final int PRO_FEATURE_CHIP_TIMING = 0x1;
	private static final int PRO_FEATURE_EXTERNAL_TIMER = 0x2;
	private static final int PRO_FEATURE_MULTI_DEVICE_TIMING = 0x4;
	private static final int PRO_FEATURE_TAG_WRITE = 0x10;
	private static final int PRO_FEATURE_SPLIT_TIMER = 0x8;
	private static final int PRO_FEATURE_FULL_PROMO = 0x20;
	/**
	 * Value of the "eventtype" extra in the broadcast that queryProFeatures sends after a
	 * successful refresh.
	 */
	public static final int PRO_FEATURES_UPDATED = 1;
	public static final String LiveUpdateInterval = "UpdateInterval";
	public static final String SuppressNoBibPopups = "SuppressNoBibPopups";
	public static final boolean INCLUDE_RACE_RESULT = true;
	public static boolean INCLUDE_WTP_READER = false;
	public static final int OSTYPE = 1;
	public static final int PROSPLIT_NORMAL = 0;
	public static final int PROSPLIT_SPLIT = 1;
	public static final int PROSPLIT_PRO = 2;
	public static final String LLRPTraceFile = "llrplog.txt";

	public static final int LARGE_SCREEN_WIDTH	= 600;
	public static final int LARGE_RACE	= 200;
	public static final String ProTimerKey	= "ProTimer";

	public static final String ServerAddressKey = "BluetoothServerAddress";
	public static final String AppInitilaizedKey = "AppInitialized";
	public static final String ChipSettingsKey = "ChipSettings";
	public static final String WebServiceUrlKey = "WebServiceUrl";
	public static final String HideInactiveWaves = "HideInactiveWaves";
	public static final String audibleBeep = "AudibleBeep";
	public static final String ShowDifferenceKey = "ShowDifference";
	public static final String ShowDistanceKey = "ShowDistance";
	public static final String ShowOnlySameTime = "ShowOnlySameTime";
	public static final String ProSplitTimerKey = "ProSplitTimer";
	public static final String PromoRacerLimitKey = "PromoRacerLimit";
	public static final String PromoUpgradeKey = "PromoUpgrade";
	public static final String lastExpirationNoticeKey = "LastExpirationNotice";
	public static final String timeCheckKey = "LastTimeCheck";
	public static final String featuresKey = "ProFeatures";
	public static final String tagWriteCountKey = "TagWriteCount";
	public static final String tagWriteExpirationKey = "TagWriteExpirationDate";

	public static final String AccountName = "AccountName";
	public static final String AccountPassword = "AccountPassword";
	public static final String AccountId = "AccountId";
	public static final String FirstName = "FirstName";
	public static final String LastName = "LastName";

	public static final int PRODUCT_TYPE_FAN = 1;
	public static final int PRODUCT_TYPE_PRO = 2;

	public static final String apiPath	= "racetimer/webscorerapi/";
	public static final String devUrl	= "http://dev-api.racetiming.example/" + apiPath;
	public static final String dbgUrl	= "http://192.168.1.13:8008/" + apiPath;
	public static final String stageUrl	= "http://stage-api.racetiming.example/" + apiPath;
	public static final String liveUrl	= "http://api.racetiming.example/" + apiPath;

	/**
	 * Mutable, unlike the constants around it: onCreate replaces it with the stored value,
	 * setWebServiceUrl changes it, and getDomain and the URL helpers below read it.
	 */
	public static String	webServiceUrl	= liveUrl;

	public static final String amazon = "amazon";

	public static final String unattached = "unattached";

	public static final String webResourceUrl	= "http://www.racetiming.example/resources/";

	public static final String blogUrl	= "https://www.racetiming.example/blog";
	private static final String subscriptionUrl	= "https://www.racetiming.example/members/secure/subscribehistory";
	private static final String devicesUrl	= "https://www.racetiming.example/members/managedevices";
	public static final String registerUrl	= "https://www.racetiming.example/register?pid=1&raceid=";
	public static final String resultUrl	= "https://www.racetiming.example/race?pid=1&raceid=";
	private static final String followUrl	= "https://www.racetiming.example/racemap/viewracers?pid=1&raceid=%d";

	static public String subscriptionUrl() {
		if (getDomain() == 0) {
			return subscriptionUrl;
		}
		return subscriptionUrl.replace("//www.", "//dev-www.");
	}

	static public String devicesUrl() {
		if (getDomain() == 0) {
			return devicesUrl;
		}
		return devicesUrl.replace("//www.", "//dev-www.");
	}

	static public String registerUrl() {
		if (getDomain() == 0) {
			return registerUrl;
		}
		return registerUrl.replace("//www.", "//dev-www.");
	}

	static public String resultUrl() {
		if (getDomain() == 0) {
			return resultUrl;
		}
		return resultUrl.replace("//www.", "//dev-www.");
	}

	/**
	 * The result still contains a %d for the race id, so callers must pass it through
	 * String.format.
	 */
	static public String followUrl() {
		if (getDomain() == 0) {
			return followUrl;
		}
		return followUrl.replace("//www.", "//dev-www.");
	}

	/**
	 * Maps the platform's "unknown" manufacturer to an empty string so it never reaches the UI.
	 */
	static public String deviceManufacturer()	{
		String manufacturer = Build.MANUFACTURER;

		return (manufacturer.contentEquals("unknown")) ? "" : manufacturer;
	}

	/**
	 * On API 25 and up this reads the user-set device name from global settings. If that is
	 * missing or empty, or on older releases, it falls back to manufacturer plus model. It relies
	 * on getInstance, so onCreate must have run.
	 */
	public static String getDeviceName() {
		String deviceName = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			deviceName = Settings.Global.getString(getInstance().getContentResolver(), Settings.Global.DEVICE_NAME);

		if (TextUtils.isEmpty(deviceName)) {
			deviceName = Build.MANUFACTURER + " " + Build.MODEL;
		}

		return deviceName;
	}

	/**
	 * Starts MainActivity in a fresh task and clears the existing one. The crash-recovery path in
	 * onCreate uses these flags.
	 */
	public static final int RELAUNCH_FLAGS = (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

	/**
	 * The crash handler sets crashKey and crashActivity. The next onCreate reads them, then copies
	 * the activity into lastCrashedActivity and stamps lastCrashTime, so two crashes in a row can
	 * be compared.
	 */
	private static final String crashKey = "AppCrashed";
	private static final String crashActivity = "CrashedActivity";
	private static final String lastCrashedActivity = "LastCrashedActivity";
	private static final String lastCrashTime = "LastCrashTime";


	public static final int PROMO_TAGWRITE_LIMIT	= 5;

	/**
	 * Fallback promo racer limit, used when none is stored, when upgradeToPro gets a non-positive
	 * limit, or when setPromoRacerLimit finds zero.
	 */
	private static final int PROMO_RACER_LIMIT		= 5;

	private static final String preferencesFile = "Fenraro_preferences";
	private static final String versionKey = "AppVersion";
	private static final String typeKey = "ProductType";
	private static final String expirationKey = "ExpirationDate";
	private static final String activityKey = "ActivityStack";
	private static final String currentRaceKey = "CurrentRace";
	private static final String unfinishedRaceKey = "UnfinishedRace";
	/**
	 * activityStack is the live record of the screen path and is written to preferences under
	 * activityKey on each public change. resumeStack holds what was stored at startup and is
	 * consumed from index 0. listStack holds racer lists set aside by pushCurrentList.
	 */
	private Stack<ActivityState> activityStack;
	private ArrayList<ActivityState> resumeStack;
	private Stack<ArrayList<Racer>> listStack;

	/**
	 * A screen's class name paired with an int selection. JsonBuilder writes these entries and
	 * JsonParser reads them back through the activityKey preference.
	 */
	public static class ActivityState {
		private String activityId;
		private int selection;

		public ActivityState(String activityId, int selection) {
			this.activityId = activityId;
			this.selection = selection;
		}

		public String getActivityId() {
			return activityId;
		}

		public void setActivityId(String activityId) {
			this.activityId = activityId;
		}

		public int getSelection() {
			return selection;
		}

		public void setSelection(int selection) {
			this.selection = selection;
		}
	}

	private DatabaseOpenHelper database;
	private HandicapDatabaseHelper handicapDatabase;
	private BluetoothNFC bluetoothNFC;
	/**
	 * objectStore holds strong references until releaseObject, keyed either by the object itself
	 * or by a string. weakReferenceHashMap lets its values be garbage collected while the key
	 * stays.
	 */
	private HashMap<Object, Object> objectStore;
	private HashMap<String, WeakReference<Object>> weakReferenceHashMap;
	private SharedPreferences sharedPreferences;

	private String accountName, accountPassword, firstName, lastName;
	private int accountId;
	public static String appVersion = "1.0.0", buildVersion = "1.0.0";
	public static int  appVersionCode;
	private RaceUpdater raceUpdater;

	private Race currentRace, raceInMemory;

	/**
	 * The id given to saveCurrentRace or restoreCurrentRace. clearCurrentRace resets it to 0.
	 */
	private int rootSelection;
	private Race raceTemplate;
	private Race viewRace;
	private RaceTimer raceTimer;
	/**
	 * Activities in the order they were started. The lifecycle callbacks in onCreate keep it up to
	 * date.
	 */
	private ArrayList<Activity> navigationStack;
	private ArrayList<Racer> currentList;
	private ArrayList<RaceHeader> searchResults;
	private ArrayList<SeriesResult> seriesResults;
	public static String packageName = "com.fenraro.webscorerforandroid";
	private int promoRacerLimit;

	private int featureSet;
	private long expirationDate;
	private String oldActivityStack;
	private boolean resumeDone;
	private SoundPoolPlayer spp;
	private Activity currentActivity;
	private int productType;
	private int proSplitTimer;
	private boolean racerViewInFasttapMode;
	private boolean racerViewShowNames;
	private boolean mainActivityCreated;
	private Application.ActivityLifecycleCallbacks lifecycleCallbacks;


	public int getRootSelection() {
		return rootSelection;
	}


	/**
	 * Null until onCreate has assigned singleton.
	 */
	public static FenraroApplication getInstance() {
		return singleton;
	}

	public static Context getContext() {
		return singleton;
	}

	public static void setWebServiceUrl(String url) {
		if (!url.endsWith("/")) {
			url += "/";
		}
		webServiceUrl = url;
		SharedPreferences preferences = getInstance().getSharedPreferences(preferencesFile, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(WebServiceUrlKey, url);
		editor.apply();
	}


	/**
	 * Classifies the service URL by substring, checking "dev-api" before "192.168". A URL
	 * containing "dev-api" gives 1, one containing "192.168" gives 2, and anything else gives 0.
	 */
	public static int getDomain() {
		if (webServiceUrl.contains("dev-api")) {
			return 1;
		}
		if (webServiceUrl.contains("192.168")) {
			return 2;
		}
		return 0;
	}


	/**
	 * Order matters here: the singleton and crash handler come first, then preferences, then the
	 * product type (which may be converted), then feature state, databases and account fields. The
	 * pending-crash check runs last because it may end the process.
	 */
	@Override
	public final void onCreate() {
		super.onCreate();
		singleton = this;

		// Set up an exception handler
		final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		// commit is used rather than apply because the process is about to die. apply writes to
		// disk asynchronously, so the crash flag could be lost. The previous default handler still
		// runs afterwards.
		Thread.UncaughtExceptionHandler handler = (thread, ex) -> {
			SharedPreferences preferences = getSharedPreferences(preferencesFile, MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			editor.putBoolean(crashKey, true);
			String activity;
			ActivityState state = topActivityState();
			if (state != null) {
				activity = state.getActivityId();
				editor.putString(crashActivity, activity);
			} else {
				editor.remove(crashActivity);
			}
			editor.commit();

			// The exception is dumped to a file only when external storage write permission is
			// granted. Otherwise only the preference flags record the crash.
			if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				FileUtils.saveExceptionToFile(thread, ex);
			}

			if (oldHandler != null) {
				oldHandler.uncaughtException(thread, ex);
			}
		};

		Thread.setDefaultUncaughtExceptionHandler(handler);

		lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

			}

			@Override
			public void onActivityStarted(@NonNull Activity activity) {
				currentActivity = activity;

				// An activity that stops and starts again is already in the list, so it is not
				// added a second time.
				if (!navigationStack.isEmpty() && navigationStack.contains(activity)) {
					return;
				}
				navigationStack.add(activity);
			}

			@Override
			public void onActivityResumed(@NonNull Activity activity) {
			}

			@Override
			public void onActivityPaused(@NonNull Activity activity) {

			}

			@Override
			public void onActivityStopped(@NonNull Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(@NonNull Activity activity) {
				// Clears currentActivity only when the destroyed instance is the one recorded, so
				// a newer activity that started earlier is kept.
				if (currentActivity == activity) {
					currentActivity = null;
				}

				if (!navigationStack.isEmpty()) {
					navigationStack.remove(activity);
				}
			}
		};
		// The list is created before the callbacks are registered, so the callbacks never see a
		// null list.
		navigationStack = new ArrayList<>();
		registerActivityLifecycleCallbacks(lifecycleCallbacks);

		// Installs a process-wide in-memory cookie store, which HttpURLConnection uses to keep
		// session cookies across requests.
		CookieHandler.setDefault(new CookieManager());

		sharedPreferences = getSharedPreferences(preferencesFile, MODE_PRIVATE);
		PackageManager pm = this.getPackageManager();

		packageName =  this.getPackageName();

		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			buildVersion = pi.versionName;
			appVersionCode = pi.versionCode;

			// appVersion is the build version unless setAppVersion has stored an override.
			appVersion = sharedPreferences.getString(versionKey, buildVersion);
			isAmazon();
		} catch (PackageManager.NameNotFoundException nfe) {
		}

		// On a first run with no product type stored, the app records PRO with the promo flag on.
		// A stored FAN type is converted by downgrade(true) into a limited-promo PRO in pro timer
		// mode.
		if (!sharedPreferences.contains(typeKey)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(typeKey, PRODUCT_TYPE_PRO);
			editor.putBoolean(PromoUpgradeKey, true);
			editor.apply();
		}
		productType = sharedPreferences.getInt(typeKey, PRODUCT_TYPE_PRO);
		if (productType == PRODUCT_TYPE_FAN) {
			Log.d("WEBAPP", "Transform FAN -> PRO Trial");
			downgrade(true);
		}
		// These reads come after the possible downgrade. apply updates the in-memory preference
		// map at once, so they already see what downgrade wrote.
		expirationDate = sharedPreferences.getLong(expirationKey, 0);
		featureSet = sharedPreferences.getInt(featuresKey, 0);
		promoRacerLimit	= sharedPreferences.getInt(PromoRacerLimitKey, PROMO_RACER_LIMIT);
		webServiceUrl = sharedPreferences.getString(WebServiceUrlKey, liveUrl);
		proSplitTimer = sharedPreferences.getInt(ProSplitTimerKey, PROSPLIT_NORMAL);
		// On a pro install whose screen is narrower than 600 dp, the distance display preference
		// is switched off at every start.
		if (isPro() && RaceUtils.getScreenDPWidth() < LARGE_SCREEN_WIDTH) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			editor.putBoolean(ShowDistanceKey, false);
			editor.apply();
		}

		database = new DatabaseOpenHelper(getApplicationContext());
		handicapDatabase = new HandicapDatabaseHelper(getApplicationContext());

		activityStack = new Stack<>();
		objectStore = new HashMap<>();
		weakReferenceHashMap	= new HashMap<>();
		listStack = new Stack<>();
		raceUpdater = new RaceUpdater();

		accountName = sharedPreferences.getString(AccountName, "");
		accountPassword = sharedPreferences.getString(AccountPassword, "");
		accountId = sharedPreferences.getInt(AccountId, 0);
		firstName = sharedPreferences.getString(FirstName, "");
		lastName = sharedPreferences.getString(LastName, "");

		final LifecycleOwner processLifecycleOwner = ProcessLifecycleOwner.get();
		processLifecycleOwner.getLifecycle().addObserver(new FenraroDefaultLifeCycleObserver());

		if (!TextUtils.isEmpty(accountName)) {
			FirebaseCrashlytics.getInstance().setUserId(accountName);
		}

		spp = new SoundPoolPlayer(this);

		setFlicCredentials();
		Flic2Manager.initAndGetInstance(getApplicationContext(), new Handler());

		// A crash flag left by the handler means the last run died, so the flag is cleared and the
		// crash time and activity are recorded for the next comparison.
		if (sharedPreferences.getBoolean(crashKey, false)) {

			long time = sharedPreferences.getLong(lastCrashTime, 0);
			String lastActivity = sharedPreferences.getString(crashActivity, null);
			String lastLastActivity = sharedPreferences.getString(lastCrashedActivity, null);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(crashKey, false);
			editor.putLong(lastCrashTime, System.currentTimeMillis());
			editor.putString(lastCrashedActivity, lastActivity);
			editor.commit();

			// A repeat crash is one whose activity id matches the previously recorded crash, with
			// the earlier crash less than 20000 ms ago. For example, a crash 15 s after an earlier
			// one in the same screen qualifies, while a crash 30 s later does not.
			if (!TextUtils.isEmpty(lastActivity) && !TextUtils.isEmpty(lastLastActivity) && lastLastActivity.compareTo(lastActivity) == 0 &&
				(System.currentTimeMillis() - time < 20000)) {
				// Second crash in quick succession. Fix the stack
				Stack<ActivityState> stack = loadActivityStack();

				// The top entry, which is the screen that keeps crashing, is dropped. If StartRace
				// lies directly beneath it, that entry is dropped too, so resuming does not
				// re-enter the same path.
				if (!stack.isEmpty()) {
					stack.pop();
					if (!stack.isEmpty() && stack.peek().getActivityId().equalsIgnoreCase(StartRace.class.getName())) {
						stack.pop();
					}
					saveActivityStack(stack);
				}
			}
			// MainActivity is relaunched in a clean task. The process then pauses briefly and
			// exits with status 10, so nothing in this half-initialised process carries on.
			Intent i = new Intent(this, MainActivity.class);
			i.addFlags(RELAUNCH_FLAGS);
			startActivity(i);
			try {
				Thread.sleep(250);
			} catch (InterruptedException ignored) {
			}
			System.exit(10);
		}
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public final void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Closes the writable database and releases the sound pool before unregistering the activity
	 * callbacks.
	 */
	@Override
	public final void onTerminate() {
		database.getWritableDatabase().close();
		spp.release();
		super.onTerminate();
		unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	public boolean isMainActivityCreated() {
		return mainActivityCreated;
	}

	/**
	 * Only the call made while the flag is still false loads the resume stack, which also empties
	 * the stored stack. Later calls just update the flag, so resume data is loaded once unless the
	 * flag is set back to false.
	 */
	public void setMainActivityCreated(boolean mainActivityCreated) {
		Log.d("APP", String.format("Main activity created:%b", mainActivityCreated));
		if (!this.mainActivityCreated) {
			loadResumeStack();
		}
		this.mainActivityCreated = mainActivityCreated;
	}

	// Routines for releasing messy connections from one activity to another.

	public void retainObject(Object object) {
		objectStore.put(object, object);
	}

	/**
	 * The entry is keyed by the string, so it is removed by passing that same string to
	 * releaseObject.
	 */
	public void retainObject(String className, Object object) {
		objectStore.put(className, object);
	}

	public void releaseObject(Object object) {
		objectStore.remove(object);
	}

	public Object findObject(Object key) { return objectStore.get(key); }

	public Collection<Object> getObjects() {
		return objectStore.values();
	}

	/**
	 * A null key is ignored. The log shows the map size after the call.
	 */
	public void putWeakReference(String key, Object object) {
		if (key != null) {
			weakReferenceHashMap.put(key, new WeakReference<>(object));
		}
		Log.d("PWR", String.format("%d references", weakReferenceHashMap.size()));
	}

	/**
	 * Returns null for a null key, an unknown key, or a referent that has already been collected.
	 * The stale entry itself stays in the map until removeWeakReference.
	 */
	public  Object getWeakReference(String key) {

		if (key == null) {
			return null;
		}

		Object object = null;
		WeakReference<Object> reference = weakReferenceHashMap.get(key);

		if (reference != null) {
			object	= reference.get();
		}
		return object;
	}

	public void removeWeakReference(String key) {
		if (key != null) {
			weakReferenceHashMap.remove(key);
		}
		Log.d("RWR", String.format("%d references", weakReferenceHashMap.size()));
	}
	// Activity Stack methods for resuming in an interrupted order

	public boolean canResume() {
		return ((resumeStack != null) && (resumeStack.size() > 0));
	}

	/**
	 * Rebuilds a stack from the stored JSON without touching activityStack. List elements are
	 * pushed in order, so the last element ends up on top. Crash recovery uses this to edit the
	 * stored copy.
	 */
	private Stack<ActivityState> loadActivityStack() {
		Stack<ActivityState> stack = new Stack<>();

		String activities = getPreferences().getString(activityKey, null);
		if (activities != null) {
			JsonParser parser = new JsonParser();
			ArrayList<ActivityState> jsonStack = parser.activitiesFromString(activities);

			for (ActivityState state : jsonStack) {
				stack.push(state);
			}
		}
		return stack;
	}


	/**
	 * Moves the stored stack into resumeStack and keeps the raw string so restoreActivityStack can
	 * write it back. It then clears both the live and stored stacks, so new navigation builds a
	 * fresh record. With nothing stored, resumeStack becomes an empty list.
	 */
	public void loadResumeStack() {
		String activities = getPreferences().getString(activityKey, null);

		if (activities != null) {
			JsonParser parser = new JsonParser();
			resumeStack = parser.activitiesFromString(activities);
			oldActivityStack = activities;

			clearActivityStack();
		} else {
			resumeStack = new ArrayList<>();
		}
	}


	/**
	 * Puts back only the stored preference string. resumeStack and activityStack are left as they
	 * are.
	 */
	public void restoreActivityStack() {
		if (!TextUtils.isEmpty(oldActivityStack)) {
			SharedPreferences.Editor editor = getPreferences().edit();

			editor.putString(activityKey, oldActivityStack);
			editor.apply();
		}
	}

	public void saveActivityStack() {
		saveActivityStack(activityStack);
	}

	/**
	 * An empty stack removes the key rather than storing an empty array, so loadResumeStack later
	 * sees null and creates an empty resume list.
	 */
	private void saveActivityStack(Stack<ActivityState> stack) {

		if (!stack.empty()) {
			JsonBuilder builder = new JsonBuilder();
			String activityString = builder.activityStackToString(stack);
			SharedPreferences.Editor editor = getPreferences().edit();

			editor.putString(activityKey, activityString);
			editor.apply();
		} else {
			SharedPreferences.Editor editor = getPreferences().edit();

			editor.remove(activityKey);
			editor.apply();
		}
	}

	public void pushActivityState(String activityName, int selection) {
		ActivityState state = new ActivityState(activityName, selection);

		activityStack.push(state);
		saveActivityStack();
	}

	/**
	 * Pushes without saving, so buildActivityStackForActivity can push many entries and write
	 * preferences once.
	 */
	private void _pushActivityState(String activityName, int selection) {
		ActivityState state = new ActivityState(activityName, selection);

		activityStack.push(state);
	}

	public ActivityState popActivityState() {
		ActivityState state;

		if (!activityStack.empty()) {
			state = activityStack.pop();
			saveActivityStack();
		} else {
			state = null;
		}
		return state;
	}

	/**
	 * The top entry is popped, and persisted, only when its id equals name exactly
	 * (case-sensitive). Otherwise the stack is untouched and null is returned.
	 */
	public ActivityState popActivityStateIfTopmost(String name) {
		ActivityState state = topActivityState();

		if ((state != null) && (0 == state.getActivityId().compareTo(name))) {
			state = popActivityState();
		} else {
			state = null;
		}
		return state;
	}

	/**
	 * Pops until the named screen is on top. If that screen is not in the stack, the stack is
	 * emptied, and each pop writes preferences.
	 */
	public void popToActivity(String activityName) {
		ActivityState state = topActivityState();

		while (state != null) {
			if (0 != state.getActivityId().compareTo(activityName)) {
				popActivityState();
				state = topActivityState();
			} else {
				break;
			}
		}
	}

	public ActivityState topActivityState() {
		return (!activityStack.empty()) ? activityStack.peek() : null;
	}

	public boolean stackContainsActivity(String activityName) {
		boolean found = false;

		if (!activityStack.empty()) {
			// Iterates over an array snapshot of the stack, checking entries from bottom to top.
			for (Object object : activityStack.toArray()) {
				if (0 == ((ActivityState)object).getActivityId().compareTo(activityName)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	public void clearActivityStack() {
		activityStack.clear();
		saveActivityStack();
	}


	/**
	 * Acts only when the target is TimingModeSetup and is a no-op for any other class. It replaces
	 * the stack with the setup path this race would have taken, from bottom to top: any intercept
	 * screens first, then detail and distance or lap screens, racer, hardware, timer, options and
	 * optional scoring screens, then StartList and StartRace, with TimingModeSetup on top. race
	 * must be non-null.
	 */
	public void buildActivityStackForActivity(Class<?> activityClass, Race race, ArrayList<Class<?>> intercept) {
		if (!activityClass.getName().equalsIgnoreCase(TimingModeSetup.class.getName())) {
			return;
		}
		clearActivityStack();

		if (intercept != null) {
			for (Class<?> activity : intercept) {
				_pushActivityState(activity.getName(), 0);
			}
		}

		_pushActivityState(DetailSetup.class.getName(), 0);
		// In a multi-distance race, DistanceConfig is pushed for excluded laps with selection 0,
		// or for skipped laps only with selection 5. The ExcludeLaps screen is used only in
		// single-distance races that are not time-limited.
		if (race.multiDistance()) {
			_pushActivityState(DistanceSetup.class.getName(), 0);
			if (race.customLapNames()) {
				_pushActivityState(LapNames.class.getName(), 0);
			}
			if (race.excludedLaps()) {
				_pushActivityState(DistanceConfig.class.getName(), 0);
			} else if (race.skippedLaps()) {
				_pushActivityState(DistanceConfig.class.getName(), 5);
			}

		} else {
			if (race.customLapNames()) {
				_pushActivityState(LapNames.class.getName(), 0);
			}
			if (race.excludedLaps() && !race.timeLimited()) {
				_pushActivityState(ExcludeLaps.class.getName(), 0);
			}
		}
		_pushActivityState(RacerSetup.class.getName(), 0);
		_pushActivityState(HardwareSetup.class.getName(), 0);
		if (race.chipTiming()) {
			_pushActivityState(RfidSetup.class.getName(), 0);
		} else if (race.useExternalTimer()) {
			_pushActivityState(ExternalTimerSetup.class.getName(), 0);
		}
		_pushActivityState(ResultOptions.class.getName(), 0);
		if (race.teamScores()) {
			_pushActivityState(TeamScoringSetup.class.getName(), 0);
		}
		if (race.penalties()) {
			_pushActivityState(PenaltySetup.class.getName(), 0);
		}
		if (race.handicaps()) {
			_pushActivityState(HandicapSetup.class.getName(), 0);
		}
		if (race.multiCategory()) {
			_pushActivityState(CategorySetup.class.getName(), 0);
		}
		if (race.isWaveStart()) {
			_pushActivityState(WaveSetup.class.getName(), 0);
		}
		_pushActivityState(StartList.class.getName(), 0);
		if (race.isIntervalWaveStart()) {
			_pushActivityState(WaveStartTimes.class.getName(), 0);
		}

		_pushActivityState(StartRace.class.getName(), 0);
		_pushActivityState(TimingModeSetup.class.getName(), 0);

		// A single save at the end writes the whole rebuilt path, because _pushActivityState never
		// persists.
		saveActivityStack();
	}


	/**
	 * Removes and returns index 0, which is the bottom of the stored stack, so resume replays
	 * screens in the order they were first opened. Returns null when the list is empty or was
	 * never loaded.
	 */
	public ActivityState getNextResumeActivcity() {

		ActivityState state;

		if (canResume()) {
			state = resumeStack.get(0);
			resumeStack.remove(0);
		} else {
			state	= null;
		}

		return state;
	}


	public ActivityState peekResumeActivity() {

		// Same entry as getNextResumeActivcity, but it is left in place.
		return (canResume()) ? resumeStack.get(0) : null;
	}


	public void clearResumeStack() {
		if (resumeStack != null) {
			resumeStack.clear();
		}
	}
	// Current race methods

	public void saveCurrentRace(int activityId) {

		raceInMemory = currentRace;
		rootSelection = activityId;
	}

	public void restoreCurrentRace(int activityId) {

		if (rootSelection != activityId) {
			currentRace = raceInMemory;
			rootSelection = activityId;
		}
	}

	public void clearCurrentRace() {
		currentRace = null;
		raceInMemory = null;
		rootSelection = 0;
	}

	/**
	 * If the snapshot pointed at the same race as currentRace, it is moved to the new race too, so
	 * a later restore does not bring back the replaced object.
	 */
	public void replaceCurrentRace(Race newRace) {

		if (raceInMemory == currentRace) {
			raceInMemory = newRace;
		}
		currentRace = newRace;
	}


	/**
	 * A null argument falls back to currentRace, and one of the two must be non-null.
	 * getCurrentRace(true) reads this id.
	 */
	public void saveCurrentRaceId(Race race) {

		if (null == race) {
			race	= currentRace;
		}

		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(currentRaceKey, race.getId());

		editor.apply();
	}

	public void saveUnfinishedRaceId(Race race) {
		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putLong(unfinishedRaceKey, race.getId());
		editor.apply();
	}

	/**
	 * Returns 0 when no unfinished race id is stored.
	 */
	public long getUnfinishedRaceId() {

		return getPreferences().getLong(unfinishedRaceKey, 0);
	}


	public void removeUnfinishedRaceId() {

		SharedPreferences.Editor editor = getPreferences().edit();

		editor.remove(unfinishedRaceKey);
		editor.apply();
	}


	/**
	 * Loaded lazily, so callers get the preference file even if this runs before onCreate has
	 * assigned the field.
	 */
	public SharedPreferences getPreferences() {

		if (sharedPreferences == null) {
			sharedPreferences = getSharedPreferences(preferencesFile, MODE_PRIVATE);
		}

		return sharedPreferences;
	}


	/**
	 * The app counts as initialised when the key exists, whatever its value.
	 * setAppInitilaized(false) removes the key rather than storing false.
	 */
	public boolean isAppinitialized() {
		return (getPreferences().contains(AppInitilaizedKey));
	}


	public void setAppInitilaized(boolean appInitilaized) {
		SharedPreferences.Editor editor = getPreferences().edit();

		if (appInitilaized) {
			editor.putBoolean(AppInitilaizedKey, true);
		} else {
			editor.remove(AppInitilaizedKey);
		}
		editor.apply();
	}


	public boolean isAndroid_x86() {
		return Build.BRAND.equalsIgnoreCase("Android-x86");
	}


	public boolean isPro() {
		return (productType == PRODUCT_TYPE_PRO);
	}

	public boolean isFan() {
		return (productType == PRODUCT_TYPE_FAN);
	}

	/**
	 * For FAN, setProSplitTimer stores PROSPLIT_NORMAL through its own editor, and then this
	 * editor's apply removes the key. Either way, a later read falls back to PROSPLIT_NORMAL.
	 */
	public void setProductType(int productType) {
		this.productType = productType;

		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putInt(typeKey, this.productType);
		if (productType == PRODUCT_TYPE_FAN) {
			editor.remove(ProSplitTimerKey);
			setProSplitTimer(PROSPLIT_NORMAL);
		}
		editor.apply();
	}

	/**
	 * Stores PRO with the new expiry and stamps both the time-check and expiration-notice times
	 * with the current time. A promo upgrade with a racer limit of 0 or less stores the default of
	 * 5. Only the stored limit changes here; the promoRacerLimit field keeps its value.
	 */
	public void upgradeToPro(long newExpirationDate, boolean isPromo, int racerLimit) {
		this.productType = PRODUCT_TYPE_PRO;
		this.expirationDate = newExpirationDate;

		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putInt(typeKey, productType);
		editor.putLong(expirationKey, this.expirationDate);
		editor.putLong(timeCheckKey, System.currentTimeMillis());
		editor.putLong(lastExpirationNoticeKey, System.currentTimeMillis());
		editor.putBoolean(PromoUpgradeKey, isPromo);
		if (isPromo) {
			if (racerLimit <= 0) {
				racerLimit	= PROMO_RACER_LIMIT;
			}
			editor.putInt(PromoRacerLimitKey, racerLimit);
		}
		editor.apply();
	}

	/**
	 * All three conditions must hold: PRO product, app initialised, and the stored promo flag set.
	 */
	public boolean isPromo() {
		return (isPro() && isAppinitialized() &&
				getPreferences().getBoolean(PromoUpgradeKey, false));
	}

	public void setPromo(boolean promo) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(PromoUpgradeKey, promo);
		editor.apply();
	}

	/**
	 * Reads the in-memory featureSet, so it reflects the last updateFeatureSet, setFullPromo,
	 * updateTagWriteFeature or setFeatureSet call.
	 */
	public boolean isFullPromo() {
		return (isPromo() && ((featureSet & PRO_FEATURE_FULL_PROMO) != 0));
	}

	public boolean isFullPromoSet(int features) {
		return ((features & PRO_FEATURE_FULL_PROMO) != 0);
	}

	/**
	 * Starts from the stored bits, not featureSet, flips only the full-promo bit, and writes the
	 * result to both memory and preferences.
	 */
	public void setFullPromo(boolean promo) {
		int features	= getPreferences().getInt(featuresKey, 0);
		if (promo) {
			features	|= PRO_FEATURE_FULL_PROMO;
		} else {
			features	&= ~PRO_FEATURE_FULL_PROMO;
		}
		featureSet	= features;
		Log.d("APP", String.format("Full promo:%b", promo));

		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putInt(featuresKey, features);
		editor.apply();
	}

	public boolean isLimitedPromo() {
		return (isPromo() && !isFullPromo());
	}

	public int getPromoRacerLimit() {
		return promoRacerLimit;
	}

	/**
	 * A positive limit replaces the current one. Zero or less keeps the current limit, except that
	 * a current limit of 0 becomes the default 5. The resulting limit is stored every time.
	 */
	public void setPromoRacerLimit(int limit)	{
		if (limit > 0) {
			promoRacerLimit = limit;
		} else if (promoRacerLimit == 0)	{
			promoRacerLimit	= PROMO_RACER_LIMIT;
		}
		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putInt(PromoRacerLimitKey, promoRacerLimit);
		editor.apply();
	}

	/**
	 * Before the app is initialised this reports pro timer mode. After that it needs a PRO product
	 * and the stored flag.
	 */
	public boolean isProTimer() {
		return (!isAppinitialized() || (isPro() && getPreferences().getBoolean(ProTimerKey, false)));
	}

	public void setProTimer() {
		Log.d("WEBAPP", "Switching to PRO mode");
		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putBoolean(ProTimerKey, true);
		editor.apply();
	}

	public void resetProTimer() {
		SharedPreferences.Editor editor = getPreferences().edit();

		editor.remove(ProTimerKey);
		editor.apply();
	}

	public boolean hideSplits() {
		return getPreferences().getBoolean("HideSplitView", false);
	}

	public void setHideSplits(boolean hideSplits) {
		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putBoolean("HideSplitView", hideSplits);
		editor.apply();
	}

	/**
	 * Leaves the product as PRO with all three core features and the promo flag on, but full promo
	 * off, which gives the limited promo state. setFullPromo(false) runs after enableAllFeatures
	 * so the full-promo bit is left cleared.
	 */
	public void downgrade(boolean setProMode) {
		setProductType(FenraroApplication.PRODUCT_TYPE_PRO);
		enableAllFeatures();
		setPromo(true);
		setFullPromo(false);

		if (setProMode) {
			setProTimer();
		}
	}

	/**
	 * Every core feature check below follows the same rule: it answers true before initialisation,
	 * under any promo, or when its bit is set in featureSet.
	 */
	public boolean isChipTimingEnabled() {
		return (!isAppinitialized()) || (((featureSet & PRO_FEATURE_CHIP_TIMING) != 0) ||
				this.isPromo());
	}

	public boolean isExternalTimerEnabled() {
		return (!isAppinitialized()) || (((featureSet & PRO_FEATURE_EXTERNAL_TIMER) != 0) ||
				this.isPromo());
	}

	public boolean isScannerEnabled() {
		return (((featureSet & PRO_FEATURE_MULTI_DEVICE_TIMING) != 0) ||
				!isAppinitialized() || this.isPromo());
	}

	public boolean isSmartButtonEnabled() {
		return (((featureSet & PRO_FEATURE_MULTI_DEVICE_TIMING) != 0) ||
				!isAppinitialized()	|| this.isPromo());
	}

	public boolean isMultiDeviceTimingEnabled() {
		return (((featureSet & PRO_FEATURE_MULTI_DEVICE_TIMING) != 0) ||
				!isAppinitialized()	|| this.isPromo());
	}

	/**
	 * With a split subscription, split timing is the default and is switched off only by
	 * PROSPLIT_PRO under a promo. For example, a subscription with PRO mode and promo gives false,
	 * and the same without promo gives true. Without a subscription, only PROSPLIT_SPLIT gives
	 * true.
	 */
	public boolean isSplitTimer() {
		if (isSplitSubscription()) {
			return (proSplitTimer != PROSPLIT_PRO || !isPromo());
		}
		return proSplitTimer == PROSPLIT_SPLIT;
	}

	public boolean isSplitSubscription() {
		return ((featureSet & PRO_FEATURE_SPLIT_TIMER) != 0);
	}

	public void enableSplitTimer() {
		updateFeatureSet(PRO_FEATURE_SPLIT_TIMER);
	}

	/**
	 * All three core bits are needed: 0x3 fails, while 0x7 or more passes.
	 */
	public boolean areAllProFeaturesEnabled() {
		return (((featureSet & PRO_FEATURE_ALL_FEATURES) == PRO_FEATURE_ALL_FEATURES) ||
				!isAppinitialized()	|| this.isPromo());
	}

	public void enableAllFeatures() {
		updateFeatureSet(PRO_FEATURE_ALL_FEATURES);
	}

	/**
	 * The WebMethod is kept in objectStore so it survives until its callback runs. It is released
	 * only in the branch that handles HTTP 200 with account info. That branch updates the core and
	 * tag-write features, then broadcasts with the class name as action and PRO_FEATURES_UPDATED
	 * as the event type.
	 */
	public void queryProFeatures() {
		WebMethod webMethod	= new WebMethod(null, true);

		webMethod.setUseParallelExecutor(true);
		retainObject(webMethod);
		webMethod.getProFeatures((webMethod1, responseCode, data) -> {
			WebMethod.AccountInfo info = (WebMethod.AccountInfo)data;

			if ((responseCode == HttpURLConnection.HTTP_OK) && (info != null)) {
				Log.d("APP", String.format("PRO features:%d, tag write:%d, exp:%s", info.getProFeatures(),
											info.getChipWriting(), info.getChipWritingExpiration().toString()));
				updateFeatureSet(info.getProFeatures());
				updateTagWriteFeature(info.getChipWriting(), info.getChipWritingExpiration().getTime());
				Intent intent = new Intent(FenraroApplication.class.getName());

				intent.putExtra("eventtype", PRO_FEATURES_UPDATED);
				getInstance().sendBroadcast(intent);
				releaseObject(webMethod1);
			}
		});
	}

	/**
	 * The given bits replace the core, split and full-promo bits, while other stored bits such as
	 * tag write are carried over. For example, stored 0x3F with server value 0x5 gives 0x5 | (0x3F
	 * & ~0x2F) = 0x5 | 0x10 = 0x15.
	 */
	public void updateFeatureSet(int proFeatures) {
		int oldProFeatures = getPreferences().getInt(featuresKey, 0);
		int newProFeatures = proFeatures | (oldProFeatures & ~(PRO_FEATURE_ALL_FEATURES | PRO_FEATURE_SPLIT_TIMER |
															   PRO_FEATURE_FULL_PROMO));
		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putInt(featuresKey, newProFeatures);
		editor.apply();
		featureSet	= newProFeatures;
		Log.d("APP", String.format("Features:%X", featureSet));
	}

	/**
	 * Before initialisation or under a promo, tag writing is always enabled. Otherwise the bit
	 * must be set and the expiry not yet past.
	 */
	public boolean isTagWriteEnabled() {
		if ((!isAppinitialized()) || isPromo()) {
			return true;
		}

		boolean enabled = ((featureSet & PRO_FEATURE_TAG_WRITE) != 0);

		if (enabled) {
			// Both times are rounded to midnight, so the check works by day. An expiry never
			// stored reads as 0 and fails.
			long now = RaceUtils.milliSecondsAtMidnight(System.currentTimeMillis());
			long expiration = RaceUtils.milliSecondsAtMidnight(this.getTagWriteExpirationDate());

			// If it expires today it is still valid
			enabled = (expiration >= now);
		}

		return enabled;
	}

	/**
	 * Starts from the stored bits, sets or clears only the tag-write bit, and stores the expiry
	 * alongside it.
	 */
	public void updateTagWriteFeature(int chipWriting, long expiration) {
		int newProFeatures = getPreferences().getInt(featuresKey, 0);

		if (chipWriting != 0) {
			newProFeatures	|= PRO_FEATURE_TAG_WRITE;
		} else {
			newProFeatures	&= ~PRO_FEATURE_TAG_WRITE;
		}
		featureSet	= newProFeatures;

		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putInt(featuresKey, newProFeatures);
		editor.putLong(tagWriteExpirationKey, expiration);
		editor.apply();
	}

	public int getTagWriteCount() {
		int writeCount = getPreferences().getInt(tagWriteCountKey, 0);

		Log.d("APP", String.format("Write count %d", writeCount));
		return writeCount;
	}

	public void setTagWriteCount(int chipCount) {
		Log.d("APP", String.format("New chip write count %d", chipCount));
		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putInt(tagWriteCountKey, chipCount);
		editor.apply();
	}

	/**
	 * Checks run in priority order: split, then automated, then multi-device, then single device.
	 * Chip timing also reports true under any promo, so promo users without split timing are shown
	 * the automated label.
	 */
	public String subscriptionTypeToString() {
		if (!isPro()) {
			return "";
		}
		if (isSplitTimer()) {
			return getString(R.string.PRO) + " " + getString(R.string.split_timing);
		}
		if (isChipTimingEnabled() || isExternalTimerEnabled()) {
			return getString(R.string.PRO) + " " + getString(R.string.automated_timing);
		}
		if (isMultiDeviceTimingEnabled()) {
			return getString(R.string.PRO) + " " + getString(R.string.multidevice_timing);
		}

		return getString(R.string.PRO) + " " + getString(R.string.singledevice_timing);
	}

	public String featuresToString() {
		if (!isPro()) {
			return "";
		}
		// Checks the subscription bit, not the current split mode, so a split subscriber working
		// in PRO mode still gets the split label.
		if (isSplitSubscription()) {
			return getString(R.string.split_timing);
		}
		if (isChipTimingEnabled() || isExternalTimerEnabled()) {
			return getString(R.string.automated_timing);
		}
		if (isMultiDeviceTimingEnabled()) {
			return getString(R.string.multidevice_timing);
		}

		return getString(R.string.singledevice_timing);
	}

	public int getProSplitTimer() {
		return proSplitTimer;
	}

	public void setProSplitTimer(int splitTimer) {
		proSplitTimer	= splitTimer;
		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putInt(ProSplitTimerKey, splitTimer);
		editor.apply();
	}

	/**
	 * With a split subscription the stored encoding flips: split maps to PROSPLIT_NORMAL and
	 * non-split to PROSPLIT_PRO. Without one, split maps to PROSPLIT_SPLIT and non-split to
	 * PROSPLIT_NORMAL. decodeProSplitMode reverses this mapping.
	 */
	public int encodeProSplitMode(boolean isSplitTimer) {
		int splitTimer	= (isSplitTimer) ? PROSPLIT_SPLIT : PROSPLIT_NORMAL;

		if (isSplitSubscription()) {
			splitTimer	= (splitTimer != PROSPLIT_NORMAL) ? PROSPLIT_NORMAL : PROSPLIT_PRO;
		}
		return splitTimer;
	}

	public boolean decodeProSplitMode() {
		// Reads the stored value, not the proSplitTimer field.
		int proSplitTimer	= getPreferences().getInt(ProSplitTimerKey, PROSPLIT_NORMAL);
		boolean isSplitTimer;

		if (isSplitSubscription()) {
			isSplitTimer	= (proSplitTimer != PROSPLIT_PRO);
		} else {
			isSplitTimer	= (proSplitTimer == PROSPLIT_SPLIT);
		}
		return isSplitTimer;
	}
	public String deviceId() {
		return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public DatabaseOpenHelper getDatabase() {
		return database;
	}

	public Race getCurrentRace() {
		return currentRace;
	}

	/**
	 * With no race in memory and loadIfMissing set, this loads the race by the stored id and makes
	 * it current. A stored id of 0 or a race that cannot be found returns null.
	 */
	public Race getCurrentRace(boolean loadIfMissing) {

		Race race = getCurrentRace();

		if ((race == null) && loadIfMissing) {
			long currentRaceId = getPreferences().getLong(currentRaceKey, 0);

			if (currentRaceId != 0) {
				race = database.getRaceById(currentRaceId, 127);
				if (race != null) {
					setCurrentRace(race);
				}
			}
		}
		return race;
	}

	/**
	 * The current race is discarded when it is unmodified since creation, has no start list, is
	 * self-timed or is a practice race. deleteCurrentRace(false) deletes only a race that is not
	 * completed, and it always clears the current race.
	 */
	public boolean maybeDeleteCurrentRace(Race race) {

		boolean delete;

		if (!race.modifiedSinceCreation() || !race.useStartList() || race.isSelfTimed() || race.isPractice()) {
			Log.d("APP", String.format("Discard current race:%s", race.getName()));
			deleteCurrentRace(false);
			delete = true;
		} else {
			delete = false;
		}
		return delete;
	}

	public void setCurrentRace(Race race) {
		currentRace	= race;
	}

	public HandicapDatabaseHelper getHandicapDatabase() {
		return handicapDatabase;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountPassword() {
		return accountPassword;
	}

	public void setAccountPassword(String accountPassword) {
		this.accountPassword = accountPassword;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Passing null to SharedPreferences putString removes the key, so the next onCreate reads
	 * empty names and id 0.
	 */
	public void signOut() {

		accountName = null;
		accountPassword = null;
		accountId = 0;
		firstName = null;
		lastName = null;

		commitAccount();
	}


	/**
	 * Both the account name and the password must be non-empty.
	 */
	public boolean hasValidAccount() {
		return !TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountPassword);
	}

	public void commitAccount() {
		SharedPreferences.Editor editor = getPreferences().edit();

		editor.putString(AccountName, accountName);
		editor.putString(AccountPassword, accountPassword);
		editor.putInt(AccountId, accountId);
		editor.putString(FirstName, firstName);
		editor.putString(LastName, lastName);
		editor.apply();
	}

	public void deleteCurrentRace(boolean includeIncomplete) {
		// Races that are not completed are always deleted. Passing true also deletes a completed
		// one. The in-memory references are cleared in every case.
		if ((currentRace != null) && (!currentRace.completed() || includeIncomplete)) {
			Race.deleteRace(currentRace);
		}
		clearCurrentRace();
	}

	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * An empty or null version drops the override, and the build version applies again.
	 */
	public void setAppVersion(String version) {
		SharedPreferences.Editor editor = getPreferences().edit();

		if (!TextUtils.isEmpty(version)) {
			appVersion = version;
			editor.putString(versionKey, appVersion);
		} else {
			appVersion = buildVersion;
			editor.remove(versionKey);
		}
		editor.apply();
	}

	public int getAppVersionCode() {
		return appVersionCode;
	}

	public RaceTimer getRaceTimer() {
		return raceTimer;
	}

	public void setRaceTimer(RaceTimer raceTimer) {
		this.raceTimer = raceTimer;
	}

	/**
	 * Reuses one RaceTimer, points it at currentRace and reloads the race on every call. The first
	 * call creates it.
	 */
	public RaceTimer getRaceTimerForCurrentRace() {

		if (raceTimer == null) {

			raceTimer = new RaceTimer(currentRace, null);
		} else {

			raceTimer.setRace(currentRace);
		}

		raceTimer.loadRace();

		return raceTimer;
	}

	/**
	 * Always returns false. The call in onCreate only produces the log line.
	 */
	public boolean isAmazon() {
		boolean amazonBuild = false;

		Log.d("APP", String.format("Build %s-%s, DEBUG=%b", "release", "Google", amazonBuild));
		return amazonBuild;
	}

	public String mosType() {

		String mosId = getString(R.string.mos);

		Log.d("APP", String.format("mos=%s", mosId));
		return mosId;
	}

	public Race getRaceTemplate() {
		return raceTemplate;
	}

	public void setRaceTemplate(Race raceTemplate) {
		this.raceTemplate = raceTemplate;
	}

	public Race getViewRace() {
		return viewRace;
	}

	public void setViewRace(Race viewRace) {
		this.viewRace = viewRace;
	}

	/**
	 * Never returns null. The empty list returned when nothing is set is not stored, so anything
	 * added to it is lost. _getCurrentList gives the raw value, which may be null.
	 */
	public ArrayList<Racer> getCurrentList() {
		return (currentList != null) ? currentList : new ArrayList<>();
	}

	public ArrayList<Racer> _getCurrentList() {
		return currentList;
	}

	public void setCurrentList(ArrayList<Racer> currentList) {
		this.currentList = currentList;
	}

	/**
	 * The previous list is saved only if there was one. popCurrentList restores the most recently
	 * saved list, and leaves the current list unchanged when none is saved.
	 */
	public void pushCurrentList(ArrayList<Racer> currentList) {
		if (this.currentList != null) {
			listStack.push(this.currentList);
		}

		this.currentList = currentList;
	}

	public void popCurrentList() {
		if (!listStack.empty()) {
			this.currentList = listStack.pop();
		}
	}


	public ArrayList<RaceHeader> getSearchResults() {
		return searchResults;
	}

	public void setSearchResults(ArrayList<RaceHeader> searchResults) {
		this.searchResults = searchResults;
	}


	/**
	 * A zero expiry in memory triggers a reread from preferences, which also returns 0 when
	 * nothing is stored.
	 */
	public long getExpirationDate() {
		if (expirationDate == 0) {
			expirationDate = getPreferences().getLong(expirationKey, 0);
		}

		return expirationDate;
	}

	public void setExpirationDate(long expirationDate) {

		this.expirationDate = expirationDate;

		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putLong(expirationKey, expirationDate);
		editor.apply();
	}

	public long getTagWriteExpirationDate() {

		return getPreferences().getLong(tagWriteExpirationKey, 0);
	}

	public String getChipTimingSettings() {

		return getPreferences().getString(ChipSettingsKey, null);
	}

	public void setChipTimingSettings(String values) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(ChipSettingsKey, values);
		editor.apply();
	}


	public BluetoothNFC getBluetoothNFC() {
		return bluetoothNFC;
	}


	public void setBluetoothNFC(BluetoothNFC bluetoothNFC) {
		this.bluetoothNFC = bluetoothNFC;
	}

	public ArrayList<SeriesResult> getSeriesResults() {
		return seriesResults;
	}

	public void setSeriesResults(ArrayList<SeriesResult> seriesResults) {
		this.seriesResults = seriesResults;
	}


	public SoundPoolPlayer getSpp() {
		return spp;
	}


	public void setSpp(SoundPoolPlayer spp) {
		this.spp = spp;
	}


	public int getFeatureSet() {
		return featureSet;
	}


	/**
	 * Changes only the in-memory bits. updateFeatureSet, setFullPromo and updateTagWriteFeature
	 * start from the stored value, so bits set only here are not carried into their results.
	 */
	public void setFeatureSet(int featureSet) {
		this.featureSet = featureSet;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public boolean isRacerViewInFasttapMode() {
		return racerViewInFasttapMode;
	}

	public void setRacerViewInFasttapMode(boolean mode) {
		this.racerViewInFasttapMode = mode;
	}

	public boolean isRacerViewShowNames() {
		return racerViewShowNames;
	}

	public void setRacerViewShowNames(boolean show) {
		this.racerViewShowNames = show;
	}


	public void setFlicCredentials() {
		FlicManager.setAppCredentials("YOUR_FLIC_APP_ID", "YOUR_FLIC_APP_SECRET", "RaceTiming");
	}

	public boolean isResumeDone() {
		return resumeDone;
	}

	public void setResumeDone(boolean resumeDone) {
		this.resumeDone = resumeDone;
	}

	public RaceUpdater getRaceUpdater() {
		return raceUpdater;
	}

	public ArrayList<Activity> getNavigationStack() {
		return navigationStack;
	}


	/**
	 * Watches the whole process rather than one activity. Each time the app comes to the
	 * foreground, onStart asks the RaceUpdater for updates.
	 */
	public class FenraroDefaultLifeCycleObserver implements DefaultLifecycleObserver {

		@Override
		public void onResume(@NonNull LifecycleOwner owner) {
			Log.d("WDLCO", "Resume");
		}

		@Override
		public void onStart(@NonNull LifecycleOwner owner) {
			Log.d("WDLCO", "Start");
			if (raceUpdater != null) {
				raceUpdater.doUpdates(false);
			}
		}

		@Override
		public void onStop(@NonNull LifecycleOwner owner) {
			Log.d("WDLCO", "Stop");
		}

		@Override
		public void onPause(@NonNull LifecycleOwner owner) {
			Log.d("WDLCO", "Pause");
		}
	}
}
