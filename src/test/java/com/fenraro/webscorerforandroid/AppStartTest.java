/*
 * Checks a cold start through the launcher: the Robolectric application object must be
 * FenraroApplication, the app must come up in limited mode (isPromo without isFullPromo), and
 * MainActivity must show the race archive option and a toolbar with "My account".
 */
package com.fenraro.webscorerforandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: the app starts as the launcher starts it and shows its home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsHomeListAndToolbar() {
        // Robolectric builds the application class named in the manifest, so this fails if the
        // manifest points at another class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof FenraroApplication);
        MainActivity main = AppFlow.launchMain();
        FenraroApplication app = FenraroApplication.getInstance();
        // the start-up licence check reached the stand-in, which refuses a paid subscription:
        // the app is in its limited (expired) mode
        assertTrue(app.isPromo());
        // Limited mode is isPromo true with isFullPromo false; the tag writer test in
        // ChipTimingJobsTest depends on this mode for its limit of five writes.
        assertFalse(app.isFullPromo());

        ListView options = main.findViewById(R.id.options);
        StringBuilder home = new StringBuilder();
        // Each row is built through getView with no parent layout pass, so the text of every
        // option is collected even if the list has not laid out its rows.
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            home.append(AppFlow.texts(options.getAdapter().getView(i, null, options)));
        String toolbar = AppFlow.texts(main.findViewById(R.id.toolbar));
        System.out.println("Home screen:\n" + home + "Toolbar:\n" + toolbar);
        assertTrue(home.toString().contains(main.getString(R.string.race_archive)));
        assertTrue(toolbar.contains("My account"));
    }
}
