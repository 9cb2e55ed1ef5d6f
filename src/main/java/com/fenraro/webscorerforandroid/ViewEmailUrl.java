/*
 * Screen for the current race's posted web address. It shows the race name, a date or first start
 * time, and the URL above a two-row menu. Row 0 emails the URL. Row 1 opens it in an external
 * browser through UrlNavigator with the saved account credentials, labelled as results, series or
 * start list by race kind. With no current race the activity stops before any view is filled.
 */
package com.fenraro.webscorerforandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

public class ViewEmailUrl extends BaseActivity {

    private TextView raceName;
    private TextView raceDate;
    private TextView url;
    private ListView listView;
    private Race race;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewemailurl);
        race = theApp.getCurrentRace();
        if (race == null) {
            // The return keeps the rest of onCreate from using the null race.
            stopActivity(true);
            return;
        }
        Resources resources = getResources();
        // The back button label follows the race kind: series, results, or race info otherwise.
        if (race.isSeries())
            navBar.setLeftButtonText(resources.getString(R.string.seriesinfo));
        else if (race.isRace())
            navBar.setLeftButtonText(resources.getString(R.string.results_info));
        else
            navBar.setLeftButtonText(resources.getString(R.string.raceinfo));
        navBar.hideRightButton(true, navBar.getLeftButtonText());
        navBar.setTitle(resources.getString(R.string.email_link));

        addToolbarHelp();

        raceName = findViewById(R.id.racename);
        raceName.setText(race.getRaceName());
        raceDate = findViewById(R.id.racetime);
        // A series shows its date only; any other race shows its first racer's start time.
        if (race.isSeries())
            raceDate.setText(race.formatRaceDateOnly(this));
        else
            raceDate.setText(race.formatFirstRacerStartTime(this));
        url = findViewById(R.id.url);
        String postedUrl = String.format(Locale.getDefault(), "URL: %s", race.getUrl());
        url.setText(postedUrl);
        listView = findViewById(R.id.options);

        BaseAdapter listAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                // Always two rows, matching the two cases in getItem and startNextActivity.
                return 2;
            }

            @Override
            public Object getItem(int position) {
                Resources resources = getResources();
                switch (position) {
                    case 0:
                        return resources.getString(R.string.email_posted_url);
                    case 1:
                        // Race is tested before series, so a race that is both gets the results
                        // label.
                        if (race.isRace())
                            return resources.getString(R.string.view_results_on_web);
                        if (race.isSeries())
                            return resources.getString(R.string.view_series_on_web);
                        else
                            return resources.getString(R.string.view_startlist_on_web);
                }
                // Reached only for positions other than 0 and 1.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup container) {
                // Rows are inflated only when the list does not hand back a recycled view.
                if (view == null) {
                    LayoutInflater li = getLayoutInflater();
                    view = li.inflate(R.layout.listrow_imgright, container, false);
                }
                TextView rowView = view.findViewById(R.id.rowview);
                rowView.setText((String)getItem(position));
                return view;
            }
        };
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            startNextActivity(position);
        });
    }

    private void startNextActivity(int menuIndex) {
        if (menuIndex == 0)
            emailRaceUrl(race);
        else {
            // An empty URL makes row 1 do nothing.
            if (!TextUtils.isEmpty(race.getUrl())) {
                UrlNavigator navigator = new UrlNavigator(this);
                // A null title makes UrlNavigator open an external browser; the credentials add
                // the email and, when obtained, a token.
                navigator.navigate(race.getUrl(), theApp.getAccountName(), theApp.getAccountPassword(), null, null);
            }
        }

    }


}
