/*
 * Stand-in for the Flic SDK's broadcast receiver (io.flic.lib), which no registry serves here. A
 * plain BroadcastReceiver for ACTION broadcasts; a test or run sends one made by
 * buttonUpOrDownIntent or buttonRemovedIntent, and the receiver calls the matching method. If the
 * app's Flic credentials are not set (e.g. after a process restart), onRequestAppCredentials is
 * called first.
 */
package io.flic.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class FlicBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "io.flic.FLICLIB_EVENT";

    private static final String EXTRA_EVENT = "event";
    private static final String EVENT_UP_OR_DOWN = "buttonUpOrDown";
    private static final String EVENT_REMOVED = "buttonRemoved";

    public static Intent buttonUpOrDownIntent(String buttonId, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown) {
        return new Intent(ACTION)
                .putExtra(EXTRA_EVENT, EVENT_UP_OR_DOWN)
                .putExtra(FlicManager.EXTRA_BUTTON_ID, buttonId)
                .putExtra("wasQueued", wasQueued)
                .putExtra("timeDiff", timeDiff)
                .putExtra("isUp", isUp)
                .putExtra("isDown", isDown);
    }

    public static Intent buttonRemovedIntent(String buttonId) {
        return new Intent(ACTION)
                .putExtra(EXTRA_EVENT, EVENT_REMOVED)
                .putExtra(FlicManager.EXTRA_BUTTON_ID, buttonId);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction()))
            return;
        if (!FlicManager.hasAppCredentials())
            onRequestAppCredentials(context);
        FlicButton button = new FlicButton(intent.getStringExtra(FlicManager.EXTRA_BUTTON_ID));
        String event = intent.getStringExtra(EXTRA_EVENT);
        // Only up/down and removal events are dispatched; the library's receiver also has click,
        // hold and double-click methods.
        if (EVENT_UP_OR_DOWN.equals(event)) {
            onButtonUpOrDown(context, button, intent.getBooleanExtra("wasQueued", false),
                    intent.getIntExtra("timeDiff", 0), intent.getBooleanExtra("isUp", false),
                    intent.getBooleanExtra("isDown", false));
        } else if (EVENT_REMOVED.equals(event)) {
            onButtonRemoved(context, button);
        }
    }

    protected abstract void onRequestAppCredentials(Context context);

    public void onButtonUpOrDown(Context context, FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown) {
    }

    public void onButtonRemoved(Context context, FlicButton button) {
    }
}
