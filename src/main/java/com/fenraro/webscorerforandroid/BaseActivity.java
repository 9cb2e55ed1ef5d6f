/*
 * Serves as the shared base for the app's screens. It wires the layout's navigation bar, toolbar
 * and status bar, and sends the back key, Ctrl+arrow keys and swipes to the same left and right
 * handlers. It starts and finishes activities while keeping the application's activity-state stack
 * in step, and it carries a progress dialog across recreation through the saved-state bundle.
 * While started it listens for race broadcasts. The sort helpers share sortColumns and sortColumn,
 * so initSortColumns must run before sort, sortLapResult, nextSortColumn, setSortColumn or
 * getSortOrder.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Subclasses change behaviour by overriding the empty hooks onRaceSaved, onKeyboardStateChanged,
 * confirmedClicked, cancelConfirmClicked and cancelProgressClicked, and by setting left and right
 * handlers. Layouts must be set through setContentView here, because it looks up the bars that
 * other methods use.
 */
public class BaseActivity extends Activity implements BaseNavigateInterface {
    /**
     * The boolean means different things for each side. The left handler returns true to let the
     * activity stop itself, while every caller ignores what the right handler returns.
     */
    public interface OnNavBarClickListener {
        public boolean onClick(View view);
    }

    /**
     * Optional; when null, the left button and the back key simply stop the activity, and
     * Ctrl+Left does too while the left label is visible.
     */
    private OnNavBarClickListener onLeftClick;
    /**
     * Optional; when null, the right button, swipe left and Ctrl+Right do nothing.
     */
    private OnNavBarClickListener onRightClick;
    protected NavigationBar navBar;
    protected ToolBar toolBar;
    protected TextView statusBar;
    protected ProgressDialog pDialog;
    /**
     * Updated by the layout listener that setContentView installs; it stays false if the layout
     * has no root child.
     */
    protected boolean keyboardVisible;
    private View activityRootView;
    protected FenraroApplication theApp;
    /**
     * True only while onBackPressed is running the left handler, so that handler can tell a
     * hardware back press from a nav-bar tap through isBackClicked.
     */
    private boolean backClicked;
    /**
     * Height-difference threshold for keyboard detection, set in onCreate from the screen dpi; it
     * is used as pixels before Android Q and as dp from Q on.
     */
    private int minSoftkbDiff;

    /**
     * Null until setGestureHandler runs, and reset to null if no root view is found, which turns
     * off gesture forwarding in dispatchTouchEvent.
     */
    private OnSwipeTouchListener onSwipeTouchListener;
    /**
     * Sort codes offered by the current screen, built by initSortColumns; each code is one of the
     * cases handled by sort.
     */
    protected int[] sortColumns;
    /**
     * An index into sortColumns, not a sort code; onCreate resets it to 0.
     */
    protected int sortColumn;
    protected boolean nameListShown;

    /**
     * When true, onBackPressed returns at once without calling the left handler.
     */
    private boolean disableBackButton;

    /**
     * Only one pending code is held, so showing a second confirm dialog before the first is
     * answered makes both dialogs report the newer code.
     */
    private long confirmRequestCode;

    // Progress dialog state kept across recreation
    private boolean showProgress;
    private String progressMsg;

    /**
     * Non-null only between onStart and onStop.
     */
    private RaceBroadcastReceiver broadcastReceiver;

    // for dispatching gestures to the listener
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch first, but its result is ignored, so the normal dispatch
        // below still runs and the event still reaches the views.
        if (onSwipeTouchListener != null) {
            onSwipeTouchListener.getGestureDetector().onTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    protected void setGestureHandler() {
        // Call this after setContentView, because both swipes read navBar. Swipe right runs
        // whatever listener the nav bar holds for its left button, which setContentView sets to
        // the left-handler logic, so a swipe can stop the activity just as a tap would.
        onSwipeTouchListener = new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                Log.d("SWIPE", "Swipe right detected");
                if (navBar.getLeftButtonOnClickListener() != null) {
                    navBar.getLeftButtonOnClickListener().onClick(navBar.getLeftButtonView());
                }
            }

            public void onSwipeLeft() {
                Log.d("SWIPE", "Swipe left detected");
                // Unlike swipe right, this calls the right handler directly, and only while the
                // right button is visible.
                if (onRightClick != null && navBar.getRightButtonVisibility() == View.VISIBLE) {
                    onRightClick.onClick(navBar.getRightButtonView());
                }
            }
        };

        // The listener goes on the window's root view; if none is found, the field is cleared so
        // dispatchTouchEvent skips the detector.
        View rootView = findViewById(android.R.id.content).getRootView();
        if (rootView != null) {
            rootView.setOnTouchListener(onSwipeTouchListener);
        } else {
            onSwipeTouchListener = null;
        }
    }

    /**
     * Hook run by RaceBroadcastReceiver when a race-saved event arrives while the activity is
     * started; it is empty here.
     */
    protected void onRaceSaved() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        theApp = FenraroApplication.getInstance();
        sortColumn = 0;
        // Runs before the rest of setup. If the main activity was never created, it may finish
        // this activity and start MainActivity, and the remaining steps of this method still run.
        relaunchMainActivity();

        int dpi = RaceUtils.getScreenDpi();
        // Devices at 640 dpi or more get a threshold of 200 and others get 100; the layout
        // listener in setContentView decides the unit.
        if (dpi >= 640) {
            minSoftkbDiff = 200;
        } else {
            minSoftkbDiff = 100;
        }

        // Reads back what onSaveInstanceState wrote, so onStart can reopen the progress dialog
        // with the same message after recreation.
        if (savedInstanceState != null) {
            showProgress = savedInstanceState.getBoolean("base_ProgressDialog", false);
            progressMsg = savedInstanceState.getString("base_ProgressMsg", null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag is cleared after one use, so later restarts of the same instance do not show
        // the dialog again.
        if (showProgress) {
            showProgressDialog(progressMsg);
        }
        showProgress = false;

        // A new receiver is registered on every start and removed in onStop, so race-saved events
        // reach only started activities. The action it matches is the fully qualified name of the
        // Race class.
        broadcastReceiver = new BaseActivity.RaceBroadcastReceiver();
        IntentFilter iff = new IntentFilter(Race.class.getName());
        // From Tiramisu on, a receiver registered at runtime must state whether it is exported;
        // this one passes RECEIVER_EXPORTED, and older versions take no flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, iff, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, iff);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check pairs each unregister with one registration, since unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the dialog before its window goes away; if recreation follows,
        // onSaveInstanceState has already recorded it.
        dismissProgressDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records whether a dialog is open right now, not whether one was requested.
        // dismissProgressDialog clears both pDialog and progressMsg, so a closed dialog saves
        // false and null.
        outState.putBoolean("base_ProgressDialog", pDialog != null);
        outState.putString("base_ProgressMsg", progressMsg);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Every layout passed here must contain a nav bar and a toolbar with these ids, since both
        // are later used without null checks. statusBar may be missing; setStatusText and
        // setStatusBackgroundColor check for that.
        navBar = (NavigationBar) findViewById(R.id.navbar);
        toolBar = (ToolBar) findViewById(R.id.toolbar);
        statusBar = (TextView) findViewById(R.id.statusbar);

        // The left button stops the activity when no handler is set or the handler returns true; a
        // handler that returns false keeps the activity open.
        navBar.setLeftButtonOnClickListener(v -> {
            if (onLeftClick == null || onLeftClick.onClick(v)) {
                stopActivity();
            }
        });
        navBar.setRightButtonOnClickListener(v -> {
            if (onRightClick != null) {
                onRightClick.onClick(v);
            }
        });

        // The first child of the content frame is the root of the inflated layout, and keyboard
        // detection measures against it.
        View vg = ((ViewGroup) this
                .findViewById(android.R.id.content)).getChildAt(0);
        activityRootView = vg;
        if (activityRootView != null) {
            vg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            activityRootView.getWindowVisibleDisplayFrame(r);
                            // Root height minus visible frame height is the area covered by system
                            // UI and the keyboard. For example, a 1920 px root with a 1000 px
                            // visible frame gives 920, well above either threshold.
                            int diff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                            int minSoftkbDiffInPx = minSoftkbDiff;
                            // From Q on, the threshold is converted from dp to pixels; for
                            // example, 100 dp at density 2.625 gives 262.5, which the int cast
                            // makes 262 px. Earlier versions compare against the raw number.
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                minSoftkbDiffInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minSoftkbDiff, getResources().getDisplayMetrics());
                            }
                            if (diff > minSoftkbDiffInPx) { // a large enough height difference is taken to be the soft keyboard
                                keyboardVisible = true;
                                // The visible state is reported on every layout pass while the
                                // keyboard is up, not only when it appears, so overrides must cope
                                // with repeated calls.
                                onKeyboardStateChanged(true);

                            } else {
                                // Hidden is reported only on the change from visible, so layout
                                // passes without a keyboard do not call the hook.
                                boolean hadKeyboard = keyboardVisible;

                                keyboardVisible = false;
                                if (hadKeyboard) {
                                    onKeyboardStateChanged(false);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Caps the font scale of a given configuration at 1.1. For example, 1.3 becomes 1.1 and
     * scaledDensity becomes 1.1 times density, and the result is pushed into the base context's
     * resources. Scales of 1.1 or less are left alone.
     */
    public void adjustFontScale(Configuration configuration) {
        if (configuration.fontScale > 1.1f) {
            Log.d("FONTSCALE", "fontScale=" + configuration.fontScale + ", font too big scale down to 1.1");
            configuration.fontScale = 1.1f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Works on a copy, so the incoming context's configuration is left unchanged. The override
        // is applied before the base context is attached, ahead of any use of resources, which
        // applyOverrideConfiguration requires.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        if (configuration.fontScale > 1.1f) {
            Log.d("FONTSCALE", "fontScale=" + configuration.fontScale + ", font too big scale down to 1.1");
            configuration.fontScale = 1.1f;
            applyOverrideConfiguration(configuration);
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public void onBackPressed() {
        // While disabled, back is ignored entirely, and the left handler is not called either.
        if (disableBackButton) {
            return;
        }
        boolean stopActivity = true;

        // The flag brackets the handler call, so isBackClicked reads true only inside it.
        backClicked = true;
        if (onLeftClick != null) {
            stopActivity = onLeftClick.onClick(navBar.getLeftButtonView());
        }
        backClicked = false;

        if (stopActivity) {
            stopActivity();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Ctrl+Right without Shift acts as the right nav button, but only while its label is
        // visible; the key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.isCtrlPressed() && !event.isShiftPressed()) {
            if (onRightClick != null && navBar.getRightLabelVisibility() == View.VISIBLE) {
                onRightClick.onClick(navBar.getRightLabel());
            }
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.isCtrlPressed() && !event.isShiftPressed()) {
            // Ctrl+Left without Shift follows the same rule as the left button: it stops the
            // activity unless the handler returns false. It also consumes the key when the label
            // is hidden.
            if (navBar.getLeftLabelVisibility() == View.VISIBLE) {
                boolean stopActivity = true;
                if (onLeftClick != null) {
                    stopActivity = onLeftClick.onClick(navBar.getLeftLabel());
                }
                if (stopActivity) {
                    stopActivity();
                }
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    // If the main activity hasn't been created, restart the app with a clean stack,
    // but not more than once within 10 seconds
    private void relaunchMainActivity() {
        // onCreate sets theApp first; this fallback covers the case where the singleton lookup
        // gave null.
        if (theApp == null) {
            theApp = (FenraroApplication) getApplication();
        }
        // Skipped once the main activity exists. Otherwise the timestamp saved in preferences
        // limits how often restarts happen: 4000 ms after the last one it returns without acting,
        // and at 10000 ms or more it restarts again.
        if (!theApp.isMainActivityCreated()) {
            long lastForcedRestart = theApp.getPreferences().getLong("LastForcedRestart", 0);
            Log.d("BASE", String.format("Last forced restart %d", System.currentTimeMillis() - lastForcedRestart));
            if (System.currentTimeMillis() - lastForcedRestart < 10000) {
                return;
            }
            Log.d("BASE", "About to restart app with clean stack!");
            // commit is synchronous, so the new timestamp is written before the task is cleared,
            // and an instance created right after the restart reads it.
            SharedPreferences.Editor editor = theApp.getPreferences().edit();
            editor.putLong("LastForcedRestart", System.currentTimeMillis());
            editor.commit();
            // The saved activity stack is restored before MainActivity is launched in a cleared
            // task, and then this activity finishes itself.
            theApp.restoreActivityStack();
            Intent intent1 = new Intent(this, MainActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent1);
            finish();
        }
    }

    public void addToolbarHelpAndSettings() {
        addToolbarHelpAndSettings(null);
    }

    /**
     * A null help link opens the bundled tutorial page instead of a browser.
     */
    public void addToolbarHelpAndSettings(String helpLink) {
        addToolbarHelp(helpLink);
        addToolbarSettings();
    }

    public void addToolbarHelpBlogAndSettings(String helpLink) {
        addToolbarHelp(helpLink);
        addToolbarBlog();
        addToolbarSettings();
    }

    public int addToolbarHelp() {
        return addToolbarHelp(null);
    }

    /**
     * Returns the value that toolBar.addButton gives. With a link, the help button opens it
     * through ACTION_VIEW; without one, it opens WebViewPanel on the pro or fan tutorial file,
     * chosen by theApp.isPro().
     */
    public int addToolbarHelp(String helpLink) {
        return toolBar.addButton("help_tb", getString(R.string.help), v -> {
            if (helpLink != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpLink));
                startActivity(browserIntent);
            } else {
                HashMap<String,Object> hash = new HashMap<>();
                hash.put("Title", "Help");
                if (theApp.isPro()) {
                    hash.put("FileName", "ProTutorials.htm");
                } else {
                    hash.put("FileName", "FanTutorials.htm");
                }
                hash.put("Help", true);
                startNonResumableActivity(WebViewPanel.class, hash, false);
            }
        });
    }

    public void addToolbarSettings() {
        toolBar.addButton("settings_tb", getString(R.string.settings), v -> startNonResumableActivity(Settings.class));
    }

    public void addToolbarBlog() {
        // Opens a fixed web address through ACTION_VIEW.
        toolBar.addButton("blogtb", getString(R.string.howto), v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.racetiming.example/blog"));
            startActivity(browserIntent);
        });
    }


    public void startNonResumableActivity(Class<?> cls) {
        startNonResumableActivity(cls, null, false);
    }

    public void startNonResumableActivity(Class<?> cls, HashMap<String, Object> hash) {
        startNonResumableActivity(cls, hash, false);
    }

    /**
     * Non-resumable starts do not push onto the application's activity-state stack, so closing
     * them needs no pop. The slide animation runs only when haveJustFinished is true, and both
     * shorter overloads pass false.
     */
    @Override
    public void startNonResumableActivity(Class<?> cls, HashMap<String, Object> hash, boolean haveJustFinished) {
        Intent intent = new Intent(this, cls);
        if (hash != null) {
            addExtrasFromHash(intent, hash);
        }
        startActivity(intent);
        if (haveJustFinished) {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    public void startActivity(Class<?> cls, int state) {
        startActivity(cls, state, null,true);
    }

    public void startActivity(Class<?> cls, int state, HashMap<String, Object> hash) {
        startActivity(cls, state, hash,true);
    }

    /**
     * Pushes the target's class name and state onto the application's activity-state stack before
     * starting it; stopActivity in the target later removes that entry. The shorter overloads
     * always animate.
     */
    public void startActivity(Class<?> cls, int state, HashMap<String, Object> hash, boolean animate) {
        Intent intent = new Intent(this, cls);
        theApp.pushActivityState(cls.getName(), state);
        if (hash != null) {
            addExtrasFromHash(intent, hash);
        }
        startActivity(intent);
        if (animate) {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }


    /**
     * Makes the same stack push as startActivity, and the result comes back to onActivityResult
     * under requestCode.
     */
    public void startActivityForResult(Class<?> cls, int requestCode, int state, HashMap<String, Object> hash, boolean animate) {
        Intent intent = new Intent(this, cls);
        theApp.pushActivityState(cls.getName(), state);
        if (hash != null) {
            addExtrasFromHash(intent, hash);
        }
        startActivityForResult(intent, requestCode);
        if (animate) {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Starts an activity for a result without touching the activity-state stack.
     */
    public void startNonResumableActivityForResult(Class<?> cls, int requestCode, HashMap<String, Object> hash, boolean animate) {
        Intent intent = new Intent(this, cls);
        if (hash != null) {
            addExtrasFromHash(intent, hash);
        }
        startActivityForResult(intent, requestCode);
        if (animate) {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * Copies each entry by its runtime type. Values of any other type, and null values, match no
     * branch and are dropped without notice. Any ArrayList is passed as a CharSequence list, so
     * its elements must be CharSequences for the receiver to read them. Integer, Long, Double and
     * Boolean are unboxed into primitive extras.
     */
    protected static void addExtrasFromHash(Intent intent, HashMap<String, Object> hash) {
        for (String key : hash.keySet()) {
            Object o = hash.get(key);
            if (o instanceof String) {
                intent.putExtra(key, (String) o);
            } else if (o instanceof Integer) {
                intent.putExtra(key, (int) o);
            } else if (o instanceof Long) {
                intent.putExtra(key, (long) o);
            } else if (o instanceof Double) {
                intent.putExtra(key, (double) o);
            } else if (o instanceof Boolean) {
                intent.putExtra(key, (boolean) o);
            } else if (o instanceof ArrayList) {
                intent.putCharSequenceArrayListExtra(key, (ArrayList<CharSequence>) o);
            } else if (o instanceof Parcelable) {
                intent.putExtra(key, (Parcelable) o);
            }
        }
    }

    public void stopActivity() {
        stopActivity(true);
    }

    public void stopActivity(boolean haveJustFinished) {
        // Matches the push made by startActivity. The backward slide animation runs only when
        // haveJustFinished is true.
        theApp.popActivityStateIfTopmost(this.getClass().getName());
        finish();
        if (haveJustFinished) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Finishes without touching the activity-state stack, which matches startNonResumableActivity.
     */
    public void stopNonResumableActivity(boolean haveJustFinished) {
        finish();
        if (haveJustFinished) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * isForwards picks the slide animation; otherwise 0, 0 turns the transition off, so the
     * activity disappears with no animation. Both apply only when haveJustFinished is true.
     */
    public void stopNonResumableActivity(boolean haveJustFinished, boolean isForwards) {
        finish();
        if (haveJustFinished) {
            if (isForwards) {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                overridePendingTransition(0, 0);
            }
        }
    }

    public void returnToMainActivity() {
        returnToMainActivity(false);
    }

    /**
     * Always clears the resume stack; the three-argument form lets the caller keep it.
     */
    public void returnToMainActivity(boolean raceCompleted) {
        startMainActivity(raceCompleted,true);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void returnToMainActivity(boolean raceCompleted, boolean clearResumeStack) {
        startMainActivity(raceCompleted,clearResumeStack);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void startMainActivity() {
        startMainActivity(false,true);
    }

    /**
     * After a completed race, pro split mode is switched off unless the user has a split
     * subscription. The activity stack is always cleared. CLEAR_TOP with SINGLE_TOP brings an
     * existing MainActivity forward, finishing the activities above it, and delivers the intent to
     * its onNewIntent instead of creating a new instance.
     */
    public void startMainActivity(boolean raceCompleted, boolean clearResumeStack) {
        if (raceCompleted) {
            // without a split subscription, leave pro split mode after the race
            if (!theApp.isSplitSubscription()) {
                theApp.setProSplitTimer(theApp.encodeProSplitMode(false));
            }
        }
        theApp.clearActivityStack();
        if (clearResumeStack) {
            theApp.clearResumeStack();
        }

        Intent intent1 = new Intent(this, MainActivity.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent1);
    }

    /**
     * The nav-bar lambdas read this field at click time, so a handler set before or after
     * setContentView takes effect without reinstalling anything.
     */
    public void setLeftButtonOnClickListener(OnNavBarClickListener listener) {
        onLeftClick = listener;
    }

    public void setRightButtonOnClickListener(OnNavBarClickListener listener) {
        onRightClick = listener;
    }

    public void hideLeftButton(boolean hide) {
        navBar.hideLeftButton(hide);
    }

    public void hideRightButton(boolean hide) {
        navBar.hideRightButton(hide);
    }

    public int addToolbarButton(String tag, String label, View.OnClickListener listener) {
        return toolBar.addButton(tag, label, listener);
    }

    public void deleteToolbarButton(int index) {
        toolBar.deleteButton(index);
    }

    public void setStatusText(String text) {
        if (statusBar != null) {
            statusBar.setText(text);
        }
    }

    public void setStatusBackgroundColor(int color) {
        if (statusBar != null) {
            statusBar.setBackgroundColor(color);
        }
    }

    public void onKeyboardStateChanged(boolean visible) {
    }

    public boolean isDisableBackButton() {
        return disableBackButton;
    }

    public void setDisableBackButton(boolean disable) {
        disableBackButton = disable;
    }

    public boolean isBackClicked() {
        return backClicked;
    }

    /**
     * A bib list is offered only for a race that has no racers yet, is not a relay, uses bibs, and
     * does not use alphanumeric bibs.
     */
    public boolean showBibList(Race race) {
        return race._getRacers().size() <= 0 && !race.relayRace() && race.useBibs() && !race.isAlphaNumBibs();
    }

    /**
     * A name list is offered for a race that has no racers yet and is not a relay, when
     * getNameCount(0) is above zero.
     */
    public boolean showNameList(Race race) {
        return (race._getRacers().size() <= 0 && !race.relayRace() && theApp.getDatabase().getNameCount(0) > 0);
    }

    public void slideInFromRight(final View slide) {
        slide(slide, slide.getWidth(), 0, 0, 0);
    }

    public void slideInFromLeft(final View slide) {
        slide(slide, -slide.getWidth(), 0, 0, 0);
    }

    public void slideUp(final View slide) {
        slide(slide, 0, 0, slide.getHeight(), 0);
    }

    public void slideDown(final View slide) {
        slide(slide, 0, 0, 0, slide.getHeight());
    }

    /**
     * Makes the view visible, then moves it over 500 ms, and fillAfter keeps it at the end offset.
     * The offsets come from the current width or height, so a view not yet laid out, with size 0,
     * does not move. slideUp enters from one height below; slideDown moves the view one height
     * down from where it is.
     */
    private void slide(final View slide, float fromX, float todX, float fromY, float toY) {
        slide.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(
                fromX,
                todX,
                fromY,
                toY);
        animate.setDuration(500);
        animate.setFillAfter(true);
        slide.startAnimation(animate);
    }

    /**
     * Static, so code without a BaseActivity can use it. Nothing is shown for a null activity or
     * fragment, or for a finishing or destroyed activity. Any fragment already using the tag is
     * removed in the same transaction, so at most one dialog holds that tag, and exceptions from
     * show are logged and swallowed.
     */
    public static void showDialogFragment(Activity activity, DialogFragment dialogFragment, String tag) {
        if (activity != null && dialogFragment != null && !activity.isFinishing() && !activity.isDestroyed()) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment frg = activity.getFragmentManager().findFragmentByTag(tag);
            if (frg != null) {
                ft.remove(frg);
            }
            try {
                dialogFragment.show(ft, tag);
            } catch (Exception e) {
                Log.d("BASE", e.toString());
            }
        }
    }

    public void showDialog(DialogFragment dialogFragment, String tag) {
        showDialog(dialogFragment, tag, true);
    }

    /**
     * Removes an older fragment under the same tag the same way. With addToBackStack, the
     * transaction goes on the back stack so a back press can reverse it.
     */
    public void showDialog(DialogFragment dialogFragment, String tag, boolean addToBackStack) {
        if (dialogFragment == null) {
            return;
        }
        if (!isFinishing() && !isDestroyed()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment frg = getFragmentManager().findFragmentByTag(tag);
            if (frg != null) {
                ft.remove(frg);
            }
            if (addToBackStack) {
                ft.addToBackStack(null);
            }
            try {
                dialogFragment.show(ft, tag);
            } catch (Exception e) {
                Log.d("BASE", e.toString());
            }
        }
    }


    public AlertDialog showAlert(final String msg, final boolean positive, DialogInterface.OnClickListener okListener) {
        return showAlert(null, msg, positive, okListener);
    }



    /**
     * Returns null and shows nothing when the activity is finishing. positive picks an OK button
     * and otherwise a Cancel button; either way okListener gets the click.
     */
    public AlertDialog showAlert(final String title, final String msg, final boolean positive, DialogInterface.OnClickListener okListener) {
        if (isFinishing()) {
            return null;
        }
        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        if (title != null) {
            builder.setTitle(title);
        }
        if (positive) {
            builder.setPositiveButton(resources.getString(R.string.OK), okListener);
        } else {
            builder.setNegativeButton(resources.getString(R.string.Cancel), okListener);
        }

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    public AlertDialog showAlert(String title, SpannableString spannableString, boolean positive, DialogInterface.OnClickListener okListener) {
        if (isFinishing()) {
            return null;
        }
        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(spannableString);
        if (title != null) {
            builder.setTitle(title);
        }
        if (positive) {
            builder.setPositiveButton(resources.getString(R.string.OK), okListener);
        } else {
            builder.setNegativeButton(resources.getString(R.string.Cancel), okListener);
        }

        AlertDialog dialog = builder.create();
        dialog.show();
        // The message view exists only after show, so links are made clickable afterwards.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return dialog;
    }
    public AlertDialog showAlert(final String msg, final boolean positive) {
        return showAlert(null, msg, positive);
    }

    public AlertDialog showAlert(final SpannableString msg, final boolean positive) {
        // The default listener only dismisses the dialog.
        return showAlert(null, msg, positive, (dialog, id) -> dialog.dismiss());
    }

    public AlertDialog showAlert(final String title, final String msg, final boolean positive) {
        return showAlert(title, msg, positive, (dialog, id) -> dialog.dismiss());
    }

    // Subclasses receive the result through confirmedClicked and
    // cancelConfirmClicked, together with the request code.
    protected AlertDialog showConfirmDialog(final String msg, int code) {
        // The int form always gives Yes and No buttons.
        return showConfirmDialog(msg, code, true, false);
    }

    protected AlertDialog showConfirmDialog(final String msg, long code, boolean twoDialogButtons) {
        return showConfirmDialog(msg, code, twoDialogButtons, false);
    }

    protected AlertDialog showConfirmDialog(final String msg, long code, boolean twoDialogButtons, boolean third) {
        Resources resources = getResources();
        // The labels follow from the two flags: two buttons without third gives Yes and No, two
        // buttons with third gives OK and Cancel, and a single button gives OK alone, because a
        // null negative label adds no negative button.
        String yes = resources.getString((twoDialogButtons && !third) ? R.string.Yes : R.string.OK);
        String no = twoDialogButtons ? resources.getString(third ? R.string.Cancel : R.string.No) : null;
        return showConfirmDialog(msg, code, yes, no);
    }

    protected AlertDialog showConfirmDialog(final String msg, long code, final String pos, final String neg) {
        return showConfirmDialog(null, msg, code, pos, neg);
    }

    protected AlertDialog showConfirmDialog(final String title, final String msg, long code, final String pos, final String neg) {
        // The code is stored before the dialog is built; the button lambdas read the field when
        // clicked, not when created.
        confirmRequestCode = code;
        return _showConfirmDialog(null, title, msg, pos, neg);
    }

    protected AlertDialog showConfirmDialog(final String title, final SpannableString spannableString, long code, final String pos, final String neg) {
        confirmRequestCode = code;

        AlertDialog dialog = _showConfirmDialog(null, title, spannableString, pos, neg);
        // _showConfirmDialog has already shown the dialog, so the message view can be found and
        // its links made clickable.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return dialog;
    }


    /**
     * Builds its own TextView so the text can be selected and web addresses become links. Padding
     * is in raw pixels, and the text size is read from a dimension in pixels.
     */
    protected AlertDialog showConfirmDialogSelectable(final String title, final String msg, long code, final String pos, final String neg) {
        confirmRequestCode = code;
        TextView textView = new TextView(this);
        textView.setText(msg);
        textView.setTextIsSelectable(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alert_text_size));
        textView.setPadding(20, 10, 20, 5);
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setLinksClickable(true);

        return _showConfirmDialog(textView, title, null, pos, neg);
    }

    private AlertDialog _showConfirmDialog(TextView textView, final String title, final CharSequence msg, final String pos, final String neg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (textView != null) {
            builder.setView(textView);
        } else {
            builder.setMessage(msg);
        }
        if (title != null) {
            builder.setTitle(title);
        }
        // Each button dismisses the dialog before calling its hook with confirmRequestCode.
        // Closing the dialog with back or an outside tap calls neither hook.
        builder.setPositiveButton(pos, (dialog, id) -> {
            dialog.dismiss();
            confirmedClicked(confirmRequestCode);
        });
        if (neg != null) {
            builder.setNegativeButton(neg, (dialog, id) -> {
                dialog.dismiss();
                cancelConfirmClicked(confirmRequestCode);
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    protected void confirmedClicked(long request) {
    }

    protected void cancelConfirmClicked(long request) {
    }

    protected void showProgressDialog(final String msg) {
        showProgressDialog(msg, false);
    }

    /**
     * Stores the message for onSaveInstanceState. Outside taps never cancel the dialog; back
     * cancels it only when cancelable is true, and that then calls cancelProgressClicked.
     */
    protected void showProgressDialog(final String msg, boolean cancelable) {
        progressMsg = msg;

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(msg);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(cancelable);
        if (cancelable) {
            pDialog.setOnCancelListener(this::cancelProgressClicked);
        }
        pDialog.show();
    }

    protected void cancelProgressClicked(DialogInterface dialogInterface) {
    }

    /**
     * Does nothing when no dialog is open. Clearing progressMsg as well means a later save records
     * no message.
     */
    protected void dismissProgressDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
            progressMsg = null;
        }
    }


    /**
     * Reads the system auto-rotate setting. Only 1 means rotation follows the sensor; any other
     * value, including the default 0 when the setting is missing, counts as locked.
     */
    protected boolean isOrientationLocked() {
        int uiOptions = android.provider.Settings.System.getInt(this.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
        Log.d("IOL", String.format("Screen rotation locked = %b", uiOptions != 1));
        return uiOptions != 1;
    }

    /**
     * When the user has locked rotation, the activity leaves its orientation alone. Otherwise it
     * pins the current orientation while still letting the sensor flip between that orientation's
     * two directions.
     */
    public void lockOrientation() {
        if (isOrientationLocked()) {
            return;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Goes back to sensor-driven rotation, again only when the user has not locked rotation
     * system-wide.
     */
    public void unlockOrientation() {
        if (isOrientationLocked()) {
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public View textForListViewRow(String text) {
        return textForListViewRow(text, 0);
    }

    /**
     * Takes text size, left margin and row height from dimension resources; a resourceId of 0
     * means no background.
     */
    public View textForListViewRow(String text, int resourceId) {

        float labelTextSize = getResources().getDimensionPixelSize(R.dimen.label_text_size);
        int left = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int lineHeight = getResources().getDimensionPixelSize(R.dimen.list_row_detail_height);

        return textForListViewRow(text, lineHeight, labelTextSize, left, resourceId);
    }

    /**
     * Wraps a bold, vertically centred TextView of the given height in a RelativeLayout. The text
     * size is in pixels, and the view gets a generated id.
     */
    public View textForListViewRow(String text, int lineHeight, float textSize, int left, int resourceId) {
        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView textView = new TextView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, lineHeight);
        layoutParams.leftMargin = left;
        textView.setLayoutParams(layoutParams);
        textView.setId(RaceUtils.generateViewId());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setText(text);
        if (resourceId > 0) {
            textView.setBackgroundResource(resourceId);
        }
        layout.addView(textView);

        return layout;
    }

    /**
     * Shares the race URL as text/html through any ACTION_SEND handler, with a results or
     * start-list subject chosen by isRace. When no app can take it, the failure is only logged.
     */
    public void emailRaceUrl(Race _race) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/html");
        Resources resources = getResources();
        intent.putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.send_link));
        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString((_race.isRace() ? R.string.Raceresults : R.string.race_startlist)));
        intent.putExtra(Intent.EXTRA_TEXT, _race.getUrl());

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("emailRaceUrl", String.format("Intent.ACTION_SEND failed: %s", e.getLocalizedMessage()));
        }
    }

    /**
     * Returns true when the permission is already granted. Otherwise it requests the permission
     * and returns false, and the answer arrives later in onRequestPermissionsResult with
     * requestCode.
     */
    public boolean requestOldBluetoothPermission(int requestCode) {
        // Coarse location before Android M, fine location from M on
        String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }

        if (ContextCompat.checkSelfPermission(FenraroApplication.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        } else {
            return true;
        }
    }

    public void requestBatteryOptimizationOff() {
        return;
    }

    /**
     * Null or empty input counts as granted. The first missing permission triggers one request for
     * the whole array, including permissions already held, and the method returns false; the
     * outcome comes back through onRequestPermissionsResult.
     */
    public boolean requestBluetoothPermissions(int requestCode, String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return true;
        } else {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(FenraroApplication.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted, request all of them
                    ActivityCompat.requestPermissions(this, permissions, requestCode);
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Builds a bit mask from the event, with Alt as 1, Shift as 2 and Ctrl as 4, and requires an
     * exact match. For example, Ctrl+Alt gives 5, so meta 4 fails when Alt is also held.
     */
    public boolean modifiersMatch(int meta, KeyEvent event) {
        int myMeta = 0;
        myMeta = myMeta | (event.isAltPressed() ? 1 : 0);
        myMeta = myMeta | (event.isShiftPressed() ? 2 : 0);
        myMeta = myMeta | (event.isCtrlPressed() ? 4 : 0);
        return meta == myMeta;
    }

    /**
     * Split lists always offer the time sort and leave out distance, category and team grouping.
     */
    public int[] initSplitSortColumns() {
        return initSortColumns(true, false, true, false);
    }

    public int[] initSortColumns(boolean sortTime, boolean sortRandom) {
        return initSortColumns(sortTime, sortRandom, false, false);
    }

    public int[] initSortColumns(boolean sortTime, boolean sortRandom, boolean sortTeam) {
        return initSortColumns(sortTime, sortRandom, false, sortTeam);
    }

    /**
     * Works in two passes that must test the same conditions: the first counts entries and the
     * second fills them. Changing one pass without the other overflows the array or leaves
     * trailing zeros, and a 0 entry means the name sort. Example: a race with bibs, names and
     * interval start, with sortTime false and sortRandom true, counts 1+2+1+1 = 5 and fills [1, 0,
     * 2, 16, 6]. A current race must exist in theApp.
     */
    public int[] initSortColumns(boolean sortTime, boolean sortRandom, boolean singleGroup, boolean sortTeam) {
        Race race = theApp.getCurrentRace();

        int cnt = 0;
        if (sortRandom) {
            cnt++; // for the sort random option
        }
        if (sortTime) {
            cnt++; // for the sort time option
        }

        if (race.useBibs()) {
            cnt += 2; // for bib number, and sort bib
        }
        if (race.useNames()) {
            cnt++; // for sort name
        }
        // The interval sort is left out whenever the time sort is offered.
        if (race.isIntervalOrPursuit() && !sortTime) {
            cnt++; // for sort interval
        }
        if (race.multiDistance() && !singleGroup) {
            cnt++; // for distances
        }
        if (race.multiCategory() && !singleGroup) {
            cnt++; // for categories
        }
        if (race.mixedRelayRace() && !singleGroup) {
            cnt++; // for teams
        }

        boolean sortGender = false;
        // Gender sorts are added only when sortTeam is true, and always as a pair.
        if (sortTeam && (race.racerGender() || race.hasAnyGender())) {
            cnt += 2; // for the two gender sorts
            sortGender = true;
        }

        int[] tmp = new int[cnt];
        cnt = 0;
        // The codes must match the cases in sort. Bibs add both the ascending code 1 and the
        // reversed code 16, which is placed near the end.
        if (race.useBibs()) {
            tmp[cnt++] = 1;
        }
        if (race.useNames()) {
            tmp[cnt++] = 0;
        }
        if (race.isIntervalOrPursuit() && !sortTime) {
            tmp[cnt++] = 2;
        }
        if (race.multiDistance() && !singleGroup) {
            tmp[cnt++] = 3;
        }
        if (race.multiCategory() && !singleGroup) {
            tmp[cnt++] = 4;
        }
        if (sortTime) {
            tmp[cnt++] = 5;
        }
        if (race.mixedRelayRace() && !singleGroup) {
            tmp[cnt++] = 8;
        }
        if (sortGender) {
            tmp[cnt++] = 14;
            tmp[cnt++] = 15;
        }
        if (race.useBibs()) {
            tmp[cnt++] = 16;
        }
        if (sortRandom) {
            // Random, when requested, is always the last entry, so no later index is needed.
            tmp[cnt] = 6;
        }

        // The array is stored as well as returned. The current sortColumn index is kept, so it may
        // now point at a different code in the new array.
        sortColumns = tmp;
        return tmp;
    }

    /**
     * True when no columns are set, when the index is past the end of the array, or when the
     * current code is 5, the time sort.
     */
    public boolean sortedByTime() {
        if (sortColumns != null) {
            if (sortColumns.length > sortColumn && sortColumns[sortColumn] != 5) {
                return false;
            }
        }
        return true;
    }

    /**
     * initSortColumns must have run first, since sortColumns is read without a null check.
     */
    public void sort(ArrayList<Racer> racers) {
        sort(racers, sortColumns[sortColumn]);
    }

    /**
     * The parameter is a sort code and hides the index field of the same name. Codes not listed
     * leave the list in its current order. Collections.sort is stable, so racers that compare
     * equal keep their relative order.
     */
    public void sort(ArrayList<Racer> racers, int sortColumn) {

        switch (sortColumn) {
            case 0:
                Collections.sort(racers, new RacerNameComparator());
                break;
            case 1:
                Collections.sort(racers, new RacerBibComparator());
                break;
            case 2:
                Collections.sort(racers, new RacerIntervalComparator());
                break;
            case 3:
                Collections.sort(racers, new RacerDistanceComparator());
                break;
            case 4:
                Collections.sort(racers, new RacerCategoryComparator());
                break;
            case 5:
                // The time order may then be flipped by the current race's reverseResults setting.
                Collections.sort(racers, new RacerTimeComparator());
                Race race = theApp.getCurrentRace();
                if (race.reverseResults()) {
                    race.reverseOrderResultList(racers);
                }
                break;
            case 6:
                RaceUtils.sortArrayRandomly(racers);
                break;
            case 8:
                Collections.sort(racers, new RacerTeamComparator());
                break;
            case 14:
                Collections.sort(racers, new RacerGenderReverseComparator());
                break;
            case 15:
                Collections.sort(racers, new RacerGenderComparator());
                break;
            case 16: // bib number, reversed
                Collections.sort(racers, new RacerBibComparator());
                // Reversing the ascending bib order puts the highest bib first.
                RaceUtils.reverseSubArray(racers, 0, racers.size() - 1);
                break;
        }
    }

    public void sortLapResult(Race race, ArrayList<LapResult> lapresults, boolean lapTimes) {
        sortLapResult(race, lapresults, sortColumns[sortColumn], lapTimes);
    }

    /**
     * Only codes 0, 1, 5 and 16 apply to lap results; any other code, such as 2 or 6, leaves the
     * list unchanged. For code 5, lapTimes picks lap-time order over total-time order, and the
     * total-time comparator also takes the race's time-limited flag.
     */
    public void sortLapResult(Race race, ArrayList<LapResult> lapresults, int sortColumn, boolean lapTimes) {

        // lapsortorder values are:
        // 0, sort by name
        // 1, sort by bib number
        // 5, sort by lap time or time
        // 16, sort by bib number, reversed
        switch (sortColumn) {
            case 0:
                Collections.sort(lapresults, new LapResultNameComparator());
                break;
            case 1:
                Collections.sort(lapresults, new LapResultBibComparator());
                break;
            case 5:
                if (lapTimes) {
                    Collections.sort(lapresults, new LapResultLapTimeComparator());
                } else {
                    Collections.sort(lapresults, new LapResultTimeComparator(race.timeLimited()));
                }
                break;
            case 16:
                Collections.sort(lapresults, new LapResultBibComparator());
                RaceUtils.reverseSubArray(lapresults, 0, lapresults.size() - 1);
                break;
        }
    }

    /**
     * Wraps around: with five columns, index 4 moves to 5 % 5 = 0. The result is an index, not a
     * sort code.
     */
    public int nextSortColumn() {
        sortColumn++;
        sortColumn = sortColumn % sortColumns.length;

        return sortColumn;
    }

    /**
     * Finds the index of sort code s. When s is not offered, the current index stays as it is;
     * with duplicates, the first match wins.
     */
    public void setSortColumn(int s) {
        for (int i = 0; i < sortColumns.length; i++) {
            if (sortColumns[i] == s) {
                sortColumn = i;
                break;
            }
        }
    }

    /**
     * Returns -1 for an index past the end; negative indexes are not checked.
     */
    public int getSortOrder(int i) {
        if (i < sortColumns.length) {
            return sortColumns[i];
        }
        return -1;
    }

    /**
     * An inner class, so onReceive calls onRaceSaved on the activity that registered it. An intent
     * without the eventtype extra reads as 0 before being compared with the race-saved type.
     */
    public class RaceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("eventtype", 0) == RaceEvent.EVENT_TYPE_RACE_SAVED) {
                onRaceSaved();
            }
        }

    }
}
