/*
 * A screen with one start button. It creates a practice race for self-timing that is open for one
 * day, saves it, hands it to the app as the race template and returns to the main activity.
 */
package com.fenraro.webscorerforandroid;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SelfTimePractice extends BaseActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selftime_practice);

        navBar.setLeftButtonText(getString(R.string.qrcode));
        navBar.hideRightButton(true,navBar.getLeftButtonText());
        navBar.setTitle(getString(R.string.practice_timing));

        Button button = findViewById(R.id.start_button);
        button.setOnClickListener((View v) -> startPracticeRace());
    }

    private void startPracticeRace(){
        Race race = Race.createNewRace("Practice race", Race.StartType.Individual);
        race.setPractice(true);
        race.setSport("Running");
        race.setLocation("Close to you");
        race.initForSelfTiming(theApp.getAccountName(), theApp.getAccountId());
        race.setLiveRace(false);
        race.setOpenTime(System.currentTimeMillis());
        // Closes one day after opening: 24*60*60*1000 = 86,400,000 ms.
        race.setCloseTime(race.getOpenTime()+ 24*60*60*1000);
        race.setLapNameForLap(0, "Start", "Start");
        race.setLapNameForLap(1, "Finish", "Finish");
        race.save(false);
        // Handed over as a template rather than set as the current race, then control returns to
        // the main activity.
        theApp.setRaceTemplate(race);
        returnToMainActivity();
    }
}
