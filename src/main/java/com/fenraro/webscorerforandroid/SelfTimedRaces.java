/*
 * Presents a four-row menu for QR self-timed races and sends each tapped row, a pending resume, or
 * a self-timed race already in progress to the matching next screen. The list adapter maps row
 * positions 0 to 3 to label strings and icons. The click listener passes the position straight to
 * startNextActivity, which also uses it as the request code for the activity it launches. onStart
 * either replays a saved resume by matching the resumed activity's class name to a menu code, or,
 * on the first start only, jumps into timing when the current race is self-timed. Rows that need
 * an account open MyAccount first, and onActivityResult retries the original row once the user
 * returns with a valid account.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class SelfTimedRaces extends BaseActivity {

    /**
     * Row positions 0 to 3 double as request codes for startActivity and are compared again in
     * onActivityResult, so their values must match the cases in getItem and getView.
     */
    private static final int REGISTERED_RACES = 0;
    private static final int SELFTIME_RACES = 1;
    private static final int SELFTIME_PRACTICE = 2;
    private static final int SELFTIME_ORGANIZE = 3;
    /**
     * Not a list row but an internal code accepted by startNextActivity that opens the timing
     * screen directly; its value sits outside the 0 to 3 row range so it can never collide with a
     * tapped position.
     */
    private static final int SELFTIME_RUN = 10;
    private ListView listView;
    /**
     * True only until the first onStart finishes, so the automatic jump into a self-timed race
     * happens once per creation and not again when the user comes back to this screen.
     */
    private boolean navigateForward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.self_timed_races);
        navigateForward = true;
        navBar.setLeftButtonText(getString(R.string.home));
        navBar.setTitle(getString(R.string.qrcode_races));
        navBar.hideRightButton(true, navBar.getLeftButtonText());
        addToolbarHelp();
        setGestureHandler();
        listView = findViewById(R.id.options);
        // Anonymous adapter with fixed rows; getItem returns null for any position outside 0 to 3.
        listView.setAdapter(new ListViewAdapter() {
            @Override
            public Object getItem(int position) {
                Resources res = getResources();
                switch (position) {
                    case REGISTERED_RACES:
                        return res.getString(R.string.my_upcoming_races);
                    case SELFTIME_RACES:
                        return res.getString(R.string.register_race);
                    case SELFTIME_PRACTICE:
                        return res.getString(R.string.practice_selftiming);
                    case SELFTIME_ORGANIZE:
                        return res.getString(R.string.organize_selftiming);
                }
                return null;
            }

            @Override
            public int getCount() {
                // Must stay equal to the number of cases in getItem and getView; a larger count
                // would pass a null label to setText.
                return 4;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int groupPosition, View convertView, ViewGroup parent) {
                Holder holder;

                // View-holder recycling: a new row view is inflated once and its two child views
                // are cached in the tag, so recycled rows skip the findViewById lookups.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.listrow, parent, false);

                    holder = new Holder();
                    holder.textView = convertView.findViewById(R.id.rowview);
                    holder.imageView = convertView.findViewById(R.id.rowimage);
                    convertView.setTag(holder);
                }
                else {
                    holder = (Holder) convertView.getTag();
                }


                holder.textView.setText((String)getItem(groupPosition));
                switch (groupPosition) {
                    case REGISTERED_RACES:
                        holder.imageView.setImageResource(R.drawable.qrraces_upcoming);
                        break;
                    case SELFTIME_RACES:
                        holder.imageView.setImageResource(R.drawable.qrraces_register);
                        break;
                    case SELFTIME_PRACTICE:
                        holder.imageView.setImageResource(R.drawable.qrraces_practice);
                        break;
                    case SELFTIME_ORGANIZE:
                        holder.imageView.setImageResource(R.drawable.qrraces_howto);
                        break;
                }
                return convertView;
            }

            class Holder {
                public TextView textView;
                public ImageView imageView;
            }
        });

        // The list position is passed unchanged as the menu code, which is why the row constants
        // equal their positions.
        listView.setOnItemClickListener((adapter, view, position, id) -> startNextActivity(position));
    }

    @Override
    public void onStart() {
        super.onStart();
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        // Clears any race template, which RaceList and SearchRaces receive a UseAsTemplate setting
        // for.
        theApp.setRaceTemplate(null);
        // With a resume pending, the class name of the next saved activity chooses the screen to
        // reopen; an unrecognised name clears the whole resume stack instead.
        if (theApp.canResume()) {
            FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
            Log.d("STR", String.format("Resume activity %s", state.getActivityId()));
            if (state.getActivityId().compareTo(SelfTimeTimingPoints.class.getName()) == 0) {
                startNextActivity(SELFTIME_RUN);
            }
            else if (state.getActivityId().compareTo(SelfTimePractice.class.getName()) == 0) {
                startNextActivity(SELFTIME_PRACTICE);
            }
            else if (state.getActivityId().compareTo(RaceList.class.getName()) == 0) {
                startNextActivity(REGISTERED_RACES);
            }
            else if (state.getActivityId().compareTo(SearchRaces.class.getName()) == 0) {
                startNextActivity(SELFTIME_RACES);
            }
            else {
                theApp.clearResumeStack();
            }
        }
        else {
            Log.d("STR", String.format("No resume, navigate forward %b", navigateForward));
            // Without a resume, a current self-timed race opens the timing screen, but only on the
            // first start after onCreate.
            if (theApp.getCurrentRace() != null && theApp.getCurrentRace().isSelfTimed()) {
                if (navigateForward) {
                    startNextActivity(SELFTIME_RUN);
                }
            }
            // Requests race updates on normal entry; the resume branch skips this call.
            theApp.getRaceUpdater().doUpdates(true);
        }
        // Cleared after both branches so later starts, such as a return from a child screen, do
        // not launch the timing screen again.
        navigateForward = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Dispatches a menu code to its screen. The code is also the request code given to
     * startActivity, except that SELFTIME_RUN launches with 0 and SELFTIME_ORGANIZE opens a web
     * page instead of an activity.
     */
    private void startNextActivity(int position) {
        HashMap<String, Object> launchParams = new HashMap<>();

        switch (position) {
            case REGISTERED_RACES:
                if (theApp.hasValidAccount()) {
                    // Requests an update with a 30000 millisecond argument before the
                    // registered-races list opens.
                    theApp.getRaceUpdater().doUpdates(false, 30000L);
                    launchParams.put("ListType", RaceArchive.SELFTIMED_REGISTERED);
                    launchParams.put("UseAsTemplate", Race.UseAs.Template.toInteger());
                    startActivity(RaceList.class, position, launchParams);
                }
                else {
                    // Without a valid account, MyAccount is opened with this row's code so that
                    // onActivityResult can retry the same row.
                    startMyAccountActivity(position, getString(R.string.races_uc));
                }
                break;

            case SELFTIME_PRACTICE:
                startActivity(SelfTimePractice.class, position);
                break;

            case SELFTIME_RACES:
                if (theApp.hasValidAccount()) {
                    launchParams.put("ListType", DownloadRaces.SELFTIMED_ALL);
                    launchParams.put("SearchType", 3);
                    launchParams.put("UseAsTemplate", Race.UseAs.AsIs.toInteger());
                    startActivity(SearchRaces.class, position, launchParams);
                }
                else {
                    startMyAccountActivity(position, getString(R.string.register));
                }
                break;

            case SELFTIME_ORGANIZE:
                new UrlNavigator(this).navigate("https://www.racetiming.example/blog/organize-qr-self-timed-race",
                                                null,
                                                null,
                                                getString(R.string.blog),
                                                getString(R.string.qrcode));
                break;

            case SELFTIME_RUN:
                startActivity(SelfTimeTimingPoints.class, 0);
                break;
        }
    }

    /**
     * Only the two account-gated rows are retried. A result other than cancel, combined with an
     * account that is now valid, re-runs startNextActivity with the same code; a cancel or a still
     * invalid account leaves the user on this menu.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REGISTERED_RACES:
            case SELFTIME_RACES:
                if (resultCode != Activity.RESULT_CANCELED) {
                    if (theApp.hasValidAccount()) {
                        startNextActivity(requestCode);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Opens the account screen for a result, tagged with the code of the row that needed it; the
     * right button is labelled after that row's destination and AutoNavigate is set to false.
     */
    private void startMyAccountActivity(int originatingRequestId, String rightButtonText) {
        HashMap<String, Object> launchInfo = new HashMap<String, Object> ();
        launchInfo.put("LeftButton", getString(R.string.qrcode));
        launchInfo.put("RightButton", rightButtonText);
        launchInfo.put("AutoNavigate", false);
        startNonResumableActivityForResult(MyAccount.class, originatingRequestId, launchInfo, true);
    }

}
