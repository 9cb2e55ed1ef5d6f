/*
 * Stand-in for the Flic SDK's manager (io.flic.lib, first-generation buttons), which no registry
 * serves here. The real manager talks to the Flic app; here there is none. Grabbing a button
 * opens nothing: a test or run hands the grab result to the activity's onActivityResult with
 * request code GRAB_REQUEST_CODE, RESULT_OK and an Intent whose EXTRA_BUTTON_ID names the button.
 * Button events then arrive as broadcasts (see FlicBroadcastReceiver).
 */
package io.flic.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class FlicManager {
    public static final int GRAB_REQUEST_CODE = 52875;
    public static final String EXTRA_BUTTON_ID = "buttonId";

    private static final FlicManager instance = new FlicManager();
    private static String appId;

    private FlicManager() {
    }

    public static void setAppCredentials(String appId, String appSecret, String appName) {
        FlicManager.appId = appId;
    }

    static boolean hasAppCredentials() {
        return appId != null;
    }

    /** Calls the callback at once with the manager. */
    public static void getInstance(Context context, FlicManagerInitializedCallback callback) {
        callback.onInitialized(instance);
    }

    public void initiateGrabButton(Activity activity) {
        Log.d("FlicManager", "No Flic app here to grab a button");
    }

    /** The grabbed button, or null when the result is not a successful grab. */
    public FlicButton completeGrabButton(int requestCode, int resultCode, Intent data) {
        if (requestCode != GRAB_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null)
            return null;
        String buttonId = data.getStringExtra(EXTRA_BUTTON_ID);
        return (buttonId == null) ? null : new FlicButton(buttonId);
    }
}
