package com.fenraro.webscorerforandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import standin.web.WebServiceStandIn;

/** How the tests drive the app: the web stand-in, launching screens as the app does, waiting. */
final class AppFlow {
    private static String baseUrl;

    /** Starts the web service stand-in once and points the app's WebServiceUrl preference at it. */
    static String webService() {
        try {
            if (baseUrl == null)
                baseUrl = WebServiceStandIn.start(0, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        FenraroApplication.setWebServiceUrl(baseUrl);
        return baseUrl;
    }

    /**
     * The launcher's start: MainActivity with the web service at the stand-in, after its start-up
     * licence check has been answered (the stand-in refuses: the app is in its limited mode).
     */
    static MainActivity launchMain() {
        webService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        FenraroApplication app = FenraroApplication.getInstance();
        waitFor(() -> app.isAppinitialized() && app.isPromo());
        return main;
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Builds the activity that from started last (the intent it sent), as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        return launch(expected, intent);
    }

    static void clickRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds (background tasks post their results there). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /**
     * Waits until list shows rows and condition holds. A web list (RaceList) fills its adapter on
     * the download's thread and tells the list at the end, on the main looper: only then is the
     * download over and a click on a row its own (a click before is taken for the list download).
     */
    static void waitForRows(ListView list, BooleanSupplier condition) {
        waitFor(() -> list.getCount() > 0 && list.getCount() == list.getAdapter().getCount() && condition.getAsBoolean());
    }

    /** All text shown in a view and its children. */
    static String texts(View view) {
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
}
