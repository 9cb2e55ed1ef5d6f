/*
 * Shared helpers for the Robolectric tests: start the web service once and point the app at it,
 * launch activities from the intents they were started with as Android would, and run the main
 * looper until a condition holds. The app's background work posts its results to the main looper,
 * which runs only when idled here. Every wait therefore loops through sleep, looper step and
 * check, within a 20 second limit. View helpers walk the view tree depth first to read text or
 * find toolbar buttons, racer boxes and number-pad keys. The remaining helpers build races in a
 * known state and call the service over HTTP with JSON bodies, as another client would.
 */
package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import standin.web.WebServiceStandIn;

/** How the tests drive the app: the web stand-in, launching screens as the app does, waiting. */
final class AppFlow {
    /**
     * Base URL of the running service, set on first use and kept for the rest of the run, so all
     * test classes share one service and its accounts.
     */
    private static String baseUrl;

    /** Starts the web service stand-in once and points the app's WebServiceUrl preference at it. */
    static String webService() {
        try {
            if (baseUrl == null)
                baseUrl = WebServiceStandIn.start(0, null);
        } catch (Exception e) {
            // Any start failure becomes an AssertionError, so callers need not handle a checked
            // exception.
            throw new AssertionError(e);
        }
        // Set on every call, not only when the service starts, so a call from any test points the
        // app at it again.
        FenraroApplication.setWebServiceUrl(baseUrl);
        return baseUrl;
    }

    /**
     * The launcher's start: MainActivity with the web service at the stand-in, after its start-up
     * licence check has been answered (the stand-in refuses: the app is in its limited mode).
     */
    static MainActivity launchMain() {
        // Called before the activity is built, so the start-up licence check already goes to the
        // service.
        webService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume and makes it visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        FenraroApplication app = FenraroApplication.getInstance();
        // The licence answer comes back on the main looper; initialised plus promo mode is the
        // state the refused check leaves.
        waitFor(() -> app.isAppinitialized() && app.isPromo());
        return main;
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return launch(cls, intent, screen -> { });
    }

    /** As launch, handing the screen's controller to keep (a test's list of screens to end at the end). */
    static <T extends Activity> T launch(Class<T> cls, Intent intent, Consumer<ActivityController<T>> keep) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        // The controller is handed over before idling, so the caller can end the screen later.
        keep.accept(screen);
        // Idling lets whatever the activity posted during start-up run before the screen is
        // returned.
        idle();
        return screen.get();
    }

    /** Builds the activity that from started last (the intent it sent), as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        return launch(expected, startedIntent(from, expected));
    }

    /** The intent from started last, taken off its list; it must start expected. */
    static Intent startedIntent(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity takes the intent off the shadow's list, so each started intent
        // can be claimed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent fails here, before getComponent could be called on it.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        return intent;
    }

    static void clickRow(ListView list, int position) {
        // The row view is built by the adapter with no recycled view, then clicked with the
        // adapter's item id, as a tap on that row would be.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds (background tasks post their results there). */
    static void waitFor(BooleanSupplier condition) {
        // Sleeps 20 ms of real time between looper runs.
        waitFor(condition, 20, AppFlow::idle);
    }

    /**
     * Like waitFor, and lets the main looper's clock move on by clockMillis after each pause of
     * sleepMillis, so delayed posts (countdown ticks, timers) run with real time.
     */
    static void runUntil(BooleanSupplier condition, long sleepMillis, long clockMillis) {
        // idleFor moves the looper clock on by clockMillis and runs what becomes due; for example,
        // runUntil(c, 100, 1000) sleeps 100 ms and advances the clock one second per round.
        waitFor(condition, sleepMillis, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMillis)));
    }

    private static void waitFor(BooleanSupplier condition, long sleepMillis, Runnable step) {
        // One 20 second deadline for every wait, measured in wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        // The condition is tested before the first sleep, so a condition that already holds
        // returns at once without running step.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            step.run();
        }
    }

    /**
     * Waits until list shows rows and condition holds. A web list (RaceList) fills its adapter on
     * the download's thread and tells the list at the end, on the main looper: only then is the
     * download over and a click on a row its own (a click before is taken for the list download).
     */
    static void waitForRows(ListView list, BooleanSupplier condition) {
        // A count above zero alone could pass while rows are still being added; the equality with
        // the adapter's count holds only once the list has been told.
        waitFor(() -> list.getCount() > 0 && list.getCount() == list.getAdapter().getCount() && condition.getAsBoolean());
    }

    /** The first row of list whose text holds text. */
    static int rowOf(ListView list, String text) {
        // Every row is built from the adapter, so rows that are not on screen are searched too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text))
                return i;
        }
        throw new AssertionError("no row " + text);
    }

    /** All text shown in a view and its children. */
    static String texts(View view) {
        // A TextView is a leaf whose text is followed by a newline; views that are neither
        // TextView nor ViewGroup add nothing.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                text.append(texts(group.getChildAt(i)));
        }
        return text.toString();
    }

    /** "Club race" of this start type, racers "Racer 1" to "Racer n" on its start list, made the current race. */
    static Race race(Race.StartType type, int racers) {
        FenraroApplication app = FenraroApplication.getInstance();
        Race race = Race.createNewRace("Club race", type);
        race.setUseStartList(true);
        race.setUseBibs(true);
        for (int i = 1; i <= racers; i++)
            race.createNewRacer("Racer " + i, Integer.valueOf(i), false, false);
        race.save(true);
        app.setCurrentRace(race);
        app.saveCurrentRaceId(race);
        return race;
    }

    /**
     * The race made a two-lap split-time race as TimingModeSetup leaves it: this device times that
     * lap only, the race start not recorded here.
     */
    static Race splitTime(Race race, int lap) {
        race.setSport("Running");
        race.setMultiLap(true);
        race.getDefaultDistance().setLapCount(2);
        // The lap count belongs to the default distance, which is saved on its own after the
        // change.
        race.getDefaultDistance().save();
        race.setTimingMode(Race.TimingMode.SplitTime);
        race.setOriginalTimingMode(Race.TimingMode.SplitTime);
        race.setRecordRaceStart(false);
        // The single lap is wrapped in an ArrayList, so the race gets a list it can change rather
        // than the fixed List.of.
        race.setRecordedLaps(new ArrayList<>(List.of(lap)));
        race.save(false);
        return race;
    }

    /** The app's sound pool, its sounds reported loaded so that they play. */
    static ShadowSoundPool loadedSounds() throws Exception {
        // Reads the private soundPool field of the app's SoundPoolPlayer by reflection to reach
        // the SoundPool it loaded.
        Field field = SoundPoolPlayer.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) field.get(FenraroApplication.getInstance().getSpp()));
        // Each listed raw resource is reported loaded with success; a sound missing from this
        // array stays unloaded.
        for (int raw : new int[] {R.raw.beep, R.raw.longbeep, R.raw.tock, R.raw.chimebell, R.raw.fuzzybeep, R.raw.silence})
            sounds.notifyResourceLoaded(raw, true);
        return sounds;
    }

    /** Taps the toolbar button whose text holds this label. */
    static void toolbar(Activity activity, String label) {
        // Takes the first ToolbarButton, depth first, whose text contains label; a partial match
        // is enough here, unlike clickTool.
        ToolbarButton button = findView(activity.findViewById(R.id.toolbar), ToolbarButton.class, b -> texts(b).contains(label));
        assertNotNull("toolbar button " + label, button);
        button.performClick();
        idle();
    }

    /** Clicks the toolbar button labelled with the string, as a finger does. */
    static void clickTool(Activity activity, int label) {
        // A label resource may hold a newline between its two lines; a space replaces it to match
        // the joined form that toolButton compares.
        clickTool(activity, activity.getString(label).replace("\n", " "));
    }

    /** Clicks the toolbar button labelled wanted (its two lines joined by a space, or its main line). */
    static void clickTool(Activity activity, String wanted) {
        ToolbarButton button = toolButton(activity, wanted);
        if (button == null)
            throw new AssertionError("no toolbar button " + wanted + " in " + toolLabels(activity));
        button.performClick();
        idle();
    }

    static ToolbarButton toolButton(Activity activity, int label) {
        return toolButton(activity, activity.getString(label).replace("\n", " "));
    }

    static ToolbarButton toolButton(Activity activity, String wanted) {
        List<ToolbarButton> buttons = new ArrayList<>();
        collect(activity.findViewById(R.id.toolbar), ToolbarButton.class, buttons);
        for (ToolbarButton button : buttons) {
            // Joins text2, a space and text1, then trims; text2 "A" with text1 "B" gives "A B",
            // and an empty text2 leaves just "B".
            String text = (button.getText2().getText() + " " + button.getText1().getText()).trim();
            // The main line alone, text1, also counts as a match.
            if (text.equals(wanted) || button.getText1().getText().toString().equals(wanted))
                return button;
        }
        return null;
    }

    static String toolLabels(Activity activity) {
        List<ToolbarButton> buttons = new ArrayList<>();
        collect(activity.findViewById(R.id.toolbar), ToolbarButton.class, buttons);
        StringBuilder all = new StringBuilder();
        for (ToolbarButton button : buttons)
            all.append("[").append(button.getText2().getText()).append("|").append(button.getText1().getText()).append("]");
        return all.toString();
    }

    /** Every view of class cls in view and its children, into out. */
    static <T extends View> void collect(View view, Class<T> cls, List<T> out) {
        // The view is added before its children, so out ends in depth-first pre-order.
        if (cls.isInstance(view))
            out.add(cls.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), cls, out);
        }
    }

    /** The shown box of the racer on the screen. */
    static RacerBox box(Activity activity, Racer racer) {
        List<RacerBox> boxes = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), RacerBox.class, boxes);
        for (RacerBox box : boxes)
            if (box.getRacer() == racer && box.isShown())
                return box;
        StringBuilder all = new StringBuilder();
        // Describes every box for the failure message: racer name or -, "same" for this racer,
        // "hidden" with the visibility value, and "noparent" when detached.
        for (RacerBox box : boxes)
            all.append("[").append(box.getRacer() == null ? "-" : box.getRacer().getDisplayName()).append(box.getRacer() == racer ? " same" : "").append(box.isShown() ? "" : " hidden").append(box.getVisibility()).append(box.getParent() == null ? " noparent" : "").append("]");
        throw new AssertionError("no box for " + racer.getDisplayName() + " in " + all);
    }

    /** A finger on the view (a racer box): down, then up, as the screen delivers a tap. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events land at point (1,1), with the up 50 ms after the down, well below the
        // long-press timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** The button of a number pad with this digit as its tag. */
    static View findTagged(View view, int tag) {
        // The tag is compared by value through Integer.equals, so only an Integer tag equal to the
        // digit matches.
        return findView(view, android.widget.Button.class, button -> Integer.valueOf(tag).equals(button.getTag()));
    }

    /** The first view of class cls that passes test: view itself, else its children in order, depth first; null if none. */
    static <T extends View> T findView(View view, Class<T> cls, Predicate<T> test) {
        // The predicate runs only on views that pass the isInstance check, so it can use T's
        // methods.
        if (cls.isInstance(view) && test.test(cls.cast(view)))
            return cls.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), cls, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last, an AlertDialog. */
    static void clickLatestDialogButton(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** The message of the alert shown last, or null when none. */
    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing message into the text "null", which differs from the null
        // returned when there is no alert at all.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** My account > Sign in: the dialog filled with the credentials and its OK pressed. */
    static void signInDialog(MyAccount account, String email, String password) {
        account.findViewById(R.id.signin).performClick();
        idle();
        // The dialog shown last after the click is taken to be the sign-in dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // OK is pressed without idling, so the caller must run the looper, for example through
        // waitFor, to see the result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Makes an account at the web service as the user would on its site; returns its UserId. */
    static int serviceAccount(String email, String password, String first, String last) throws Exception {
        // Field names as the service's createaccount method reads them.
        JSONObject body = new JSONObject().put("EmailAddress", email).put("Password", password)
                .put("FirstName", first).put("LastName", last);
        JSONObject reply = post("createaccount", body);
        // Any Status other than 0 fails the test.
        assertEquals(0, reply.getInt("Status"));
        return reply.getInt("UserId");
    }

    /** Another device changes the password at the service. */
    static void changePasswordAtService(String email, String password, String newPassword) throws Exception {
        // Posted to passwordrequest with RequestCode 1 and the current and new passwords; any
        // Status other than 0 fails the test.
        JSONObject body = new JSONObject().put("RequestCode", 1).put("EmailAddress", email)
                .put("Password", password).put("NewPassword", newPassword);
        assertEquals(0, post("passwordrequest", body).getInt("Status"));
    }

    /** A POST of body to a web service method of the stand-in; its JSON answer. */
    static JSONObject post(String method, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(webService() + method).openConnection();
        // setDoOutput(true) makes HttpURLConnection send the request as a POST carrying the body.
        connection.setDoOutput(true);
        // Closing the stream ends the request body before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any HTTP status other than 200 fails before the body is read.
        assertEquals(200, connection.getResponseCode());
        // The whole reply is read as UTF-8 and parsed as a single JSON object.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
