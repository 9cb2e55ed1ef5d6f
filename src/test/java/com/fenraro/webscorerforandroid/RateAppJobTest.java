/*
 * Checks the two ways the app asks for a rating. From the home screen, Help and resources > Rate
 * the app must start a view intent for the app's store page. A later return to the home screen in
 * limited mode must neither ask for a review nor record one. setUp launches the home screen and
 * fetches the application object for both tests.
 */
package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Rate the app (Help and resources > Rate the app; the in-app review prompt). */
@RunWith(RobolectricTestRunner.class)
public class RateAppJobTest {
    private MainActivity main;
    private FenraroApplication app;

    @Before
    public void setUp() {
        // Both tests read from the activity and the application instance fetched here.
        main = AppFlow.launchMain();
        app = FenraroApplication.getInstance();
    }

    /** Home > Help and resources > Rate the app opens the app's store page. */
    @Test
    public void rateTheApp() {
        ListView home = main.findViewById(R.id.options);
        // This assertion guards the fixed position: if the home list is reordered, the test fails
        // here instead of clicking the wrong row.
        assertEquals("Help and resources", home.getAdapter().getItem(9));
        AppFlow.clickRow(home, 9);
        HelpResources help = AppFlow.next(main, HelpResources.class);

        ListView rows = help.findViewById(R.id.list);
        assertEquals("Rate the app", rows.getAdapter().getItem(1));
        AppFlow.clickRow(rows, 1);
        // Robolectric only records started activities, so the store intent is read from the shadow
        // rather than opened.
        Intent store = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    /**
     * The in-app review is asked for on a later start of the home screen of a paid, non-promo
     * subscription only; in the limited mode the licence stand-in leaves, the home screen comes
     * back without asking (and the review stand-in has no flow to give).
     */
    @Test
    public void noReviewPromptInLimitedMode() {
        // A launcher intent is used so the home screen starts as it does from the device launcher.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // This cycle brings the same home screen back to the front. That is the later start on
        // which the review would be asked for.
        home.pause().stop().restart().start().resume();
        AppFlow.idle();

        // Neither preference key may be written in limited mode, and no dialog may appear.
        assertTrue(app.isPromo());
        assertFalse(app.getPreferences().contains("UpgradeDate"));
        assertFalse(app.getPreferences().contains("ReviewVersion"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(home.get().isFinishing());
    }
}
