/*
 * Shows a fixed six-row menu of GPS tracking features and starts the screen behind the row the
 * user taps. Each row's position is its text and icon key and also the request code handed to the
 * started screen. Taps, resumes and account results all go through startNextActivity. Rows that
 * need an account send the user to MyAccount first when no valid account exists, and
 * onActivityResult then replays the same request. onStart reads the application's saved resume
 * stack and reopens the screen the user last left, clearing the stack when no row matches.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class TrackedRaces extends BaseActivity {
    private ListView listView;

    /**
     * These six values serve as list positions, as the switch keys in getItem and getView, and as
     * request codes. They must stay 0..5 and contiguous to match the fixed count of 6 in getCount.
     */
    private static final int UPCOMING_RACES = 0;
    private static final int REGISTER_RACES = 1;
    private static final int CREATE_GPX_FILE = 2;
    private static final int GPS_ARCHIVE = 3;
    private static final int ORGANIZE_TRACKING = 4;
    private static final int ORGANIZE_RACE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trackedraces);

        navBar.setLeftButtonText(getString(R.string.home));
        navBar.setTitle(getString(R.string.gps_tracking));
        navBar.hideRightButton(true, navBar.getLeftButtonText());

        addToolbarHelp();
        setGestureHandler();

        listView = (ListView) findViewById(R.id.options);
        listView.setAdapter(new ListViewAdapter() {
            @Override
            public Object getItem(int position) {
                Resources resources = getResources();

                switch (position) {
                    // Positions outside 0..5 give null.
                    default: return null;
                    case ORGANIZE_RACE: return resources.getString(R.string.organize_gps_race);
                    case ORGANIZE_TRACKING: return resources.getString(R.string.organize_gps_tracking);
                    case GPS_ARCHIVE: return resources.getString(R.string.my_gps_archive);
                    case CREATE_GPX_FILE: return resources.getString(R.string.create_gpx_file);
                    case REGISTER_RACES: return resources.getString(R.string.register_gps_race);
                    case UPCOMING_RACES: return resources.getString(R.string.my_gps_races);
                }
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getCount() {
                // Covers UPCOMING_RACES through ORGANIZE_RACE. Adding a row needs a new constant,
                // a getItem case, an icon case and a larger count here.
                return 6;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Recycled rows already carry a Holder in their tag, so inflation and the view
                // lookups happen only for new rows.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.listrow, parent, false);

                    Holder holder = new Holder();

                    holder.textView = (TextView) convertView.findViewById(R.id.rowview);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.rowimage);

                    convertView.setTag(holder);
                }

                Holder holder = (Holder) convertView.getTag();

                holder.textView.setText((String) getItem(position));

                switch (position) {
                    default: break;
                    // Both organize rows fall through to share one icon.
                    case ORGANIZE_RACE:
                    case ORGANIZE_TRACKING: {
                        holder.imageView.setImageResource(R.drawable.qrraces_howto);
                        break;
                    }
                    case GPS_ARCHIVE: {
                        holder.imageView.setImageResource(R.drawable.racearchive);
                        break;
                    }
                    case CREATE_GPX_FILE: {
                        holder.imageView.setImageResource(R.drawable.qrraces_gpx);
                        break;
                    }
                    case REGISTER_RACES: {
                        holder.imageView.setImageResource(R.drawable.qrraces_register);
                        break;
                    }
                    case UPCOMING_RACES: {
                        holder.imageView.setImageResource(R.drawable.qrraces_upcoming);
                        break;
                    }
                }

                return convertView;
            }

            class Holder {
                public TextView textView;
                public ImageView imageView;
            }
        });

        // The tapped position is passed on as the request code. forResume is false, so
        // CREATE_GPX_FILE always creates a fresh course from a tap.
        listView.setOnItemClickListener((parent, view, position, id) -> startNextActivity(position, false));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The next saved activity's class name is matched against the screens this menu opens, and
        // the matching row is started with forResume true. Names are compared with compareTo equal
        // to 0, which is plain string equality.
        if (theApp.canResume()) {
            FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
            Log.d("TR", String.format("Resume activity %s", state.getActivityId()));
            if (state.getActivityId().compareTo(RecordedCourses.class.getName()) == 0) {
                startNextActivity(GPS_ARCHIVE, true);
            } else if (state.getActivityId().compareTo(SearchRaces.class.getName()) == 0) {
                startNextActivity(REGISTER_RACES, true);
            } else if (state.getActivityId().compareTo(TrackRacer.class.getName()) == 0) {
                startNextActivity(CREATE_GPX_FILE, true);
            } else if (state.getActivityId().compareTo(RaceList.class.getName()) == 0) {
                // RaceList is only resumed as a path to the tracker. Only when the following saved
                // entry is TrackRacer is the stack cleared and the GPX tracker reopened; otherwise
                // the stack is just cleared.
                state = theApp.peekResumeActivity();
                if ((state != null) && state.getActivityId().compareTo(TrackRacer.class.getName()) == 0) {
                    theApp.clearResumeStack();
                    startNextActivity(CREATE_GPX_FILE, true);
                } else {
                    theApp.clearResumeStack();
                }
            } else {
                theApp.clearResumeStack();
            }
        }
    }

    /**
     * Each account-gated case fills extras and starts its screen with request as the code. Without
     * a valid account it opens MyAccount with the same request, so onActivityResult can re-enter
     * here once an account exists. Unknown codes do nothing.
     */
    private void startNextActivity(int request, boolean forResume) {
        HashMap<String, Object> extras = new HashMap<String, Object>();

        switch (request) {
            default: break;
            case UPCOMING_RACES: {
                if (theApp.hasValidAccount()) {
                    extras.put("ListType", DownloadRaces.TRACKED_REGISTERED);
                    extras.put("UseAsTemplate", Race.UseAs.Template.toInteger());
                    startActivity(RaceList.class, request, extras);
                } else {
                    startMyAccountActivity(request, getString(R.string.gps_races));
                }
                break;
            }
            case REGISTER_RACES: {
                if (theApp.hasValidAccount()) {
                    extras.put("ListType", DownloadRaces.TRACKED_ALL);
                    extras.put("SearchType", 4);
                    extras.put("UseAsTemplate", Race.UseAs.AsIs.toInteger());
                    startActivity(SearchRaces.class, request, extras);
                } else {
                    startMyAccountActivity(request, getString(R.string.register));
                }
                break;
            }
            case CREATE_GPX_FILE: {
                if (theApp.hasValidAccount()) {
                    // On resume, the first unfinished course of the current account is reused. If
                    // there is none, course stays null and nothing is started.
                    Course course = forResume ? theApp.getDatabase().findFirstUnfinishedCourse(theApp.getAccountId()) : null;

                    if (!forResume) {
                        // A new course is titled with the current date and time in the locale's
                        // medium date and short time format. It is marked private and saved before
                        // TrackRacer receives its id.
                        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                        String courseTitle = df.format(new Date(System.currentTimeMillis()));
                        course = Course.createCourse(courseTitle, 0, theApp.getAccountId(), 0, 0, 0,false, false, false);
                        course.setPrivate(true);
                        course.save();
                    }

                    if (course != null) {
                        extras.put("CourseId", course.getId());
                        startActivity(TrackRacer.class, request, extras);
                    }
                } else {
                    startMyAccountActivity(request, getString(R.string.gpx_file));
                }
                break;
            }
            case GPS_ARCHIVE: {
                if (theApp.hasValidAccount()) {
                    startActivity(RecordedCourses.class, request, extras);
                } else {
                    startMyAccountActivity(request, getString(R.string.archive));
                }
                break;
            }
            case ORGANIZE_TRACKING: {
                // The two organize rows need no account; they open a web page through
                // UrlNavigator, labelled with the blog and GPS strings.
                UrlNavigator navigator = new UrlNavigator(this);
                navigator.navigate("https://www.racetiming.example/blog/post/2023/08/18/gps-tracking-of-racers", null, null, getString(R.string.blog), getString(R.string.gps));
                break;
            }
            case ORGANIZE_RACE: {
                UrlNavigator navigator = new UrlNavigator(this);
                navigator.navigate("https://www.racetiming.example/blog/post/2024/02/13/gps-timing-of-race", null, null, getString(R.string.blog), getString(R.string.gps));
                break;
            }
        }
    }

    private void startMyAccountActivity(int request, String next) {
        HashMap<String, Object> extras = new HashMap<String, Object>();
        // The left button always reads as the GPS races label, and the right button names the
        // feature the user was heading to.
        extras.put("LeftButton", getString(R.string.gps_races));
        extras.put("RightButton", next);
        extras.put("AutoNavigate", false);
        startNonResumableActivityForResult(MyAccount.class, request, extras, true);
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        // A cancelled result, or an account that is still not valid, leaves the user on the menu.
        // Otherwise the original row's request is run again as a fresh start.
        if ((result != Activity.RESULT_CANCELED) && theApp.hasValidAccount()) {
            startNextActivity(request, false);
        }
    }
}
