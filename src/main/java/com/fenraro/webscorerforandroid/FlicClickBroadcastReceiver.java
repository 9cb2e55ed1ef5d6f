/*
 * Receives presses from classic Flic buttons and records each qualifying press-down as a saved tap
 * on the race timer. A press is first offered to StartRace when that screen is current. Otherwise
 * it is recorded only while the race is started and the racer view is in fast-tap mode.
 * Credentials are supplied on request by the application object.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.util.Log;

import io.flic.lib.FlicBroadcastReceiver;
import io.flic.lib.FlicButton;

public class FlicClickBroadcastReceiver extends FlicBroadcastReceiver {
    private final FenraroApplication theApp;
    private final Race race;


    public FlicClickBroadcastReceiver(Race race) {
        super();
        theApp = FenraroApplication.getInstance();
        this.race = race;
    }

    @Override
    protected void onRequestAppCredentials(Context context) {
        theApp.setFlicCredentials();
    }

    @Override
    public void onButtonUpOrDown(Context context, FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown) {
        long clickTime = System.currentTimeMillis();

        // Release events are ignored, and so is every press while no race timer exists.
        if (!isDown || theApp.getRaceTimer()==null)
            return;
        Log.d("FlicClickReceiver", String.format("Button down (%d)", timeDiff));
        if (race == null)
            return;

        if (theApp.getCurrentActivity() instanceof StartRace) {
            Log.d("FlicClickReceiver", "Button clicked while StartRace active");
            // A queued press with a non-zero delay is passed to StartRace as a start signal.
            if (((StartRace) theApp.getCurrentActivity()).onFlicButtonClicked(clickTime, wasQueued && timeDiff != 0))
                return;
        }

        if (!race.isStarted())
            return;

        if (!theApp.isRacerViewInFasttapMode())
            return;

        theApp.getSpp().beep();
        // timeDiff is subtracted here. For example, clickTime 20000, timeDiff 300 and start 5000
        // give a tap time of 14700.
        long tapTime = clickTime - timeDiff - race.getLocalStartTime();
        Tap tap = race.createNonPersistedTap(tapTime);
        RaceEvent raceEvent = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
        raceEvent.setTap(tap);
        // The tap is saved without a racer before it is handed to the timer as an event.
        tap.save();
        theApp.getRaceTimer().addEvent(raceEvent);
    }

    @Override
    public void onButtonRemoved(Context context, FlicButton button) {
        Log.d("FlicClickReceiver", "Button removed");
    }

}
