/*
 * Shows the outcome of posting a race or start list to the web, and the follow-up actions.
 * onCreate reads the post result from the launching intent and loads the race. It then fills the
 * header views, the nav bar and a two-row action list; on failure it shows the error text and
 * hides the list instead. onStart runs after onCreate: for a failed post flagged as a sign-in
 * error, it clears the saved password and asks the user to sign in again, and confirmedClicked
 * handles the answer. The failed flag is shared by these steps and is reset in onStart.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class PostCompleted extends BaseActivity
{
    private ListView listView;
    /**
     * Set by the launching intent; when true the left button gets the web label even for
     * self-timed races.
     */
    private boolean postResults;
    /**
     * True when the post failed or the race could not be loaded; it drives the row count, the
     * status text and the sign-in check in onStart.
     */
    private boolean failed;
    /**
     * Zero means the race is not archived, which is the only case where the nav bar's home screen
     * is set.
     */
    private int archived;
    private Race race;
    private long raceId;
    private TextView details;
    private TextView posted;
    private TextView viewAt;
    private TextView raceName;
    private TextView raceDate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.postcompleted);
        Intent intent = getIntent();

        archived = intent.getIntExtra("Archive", 0);
        postResults = intent.getBooleanExtra("PostResults", false);
        failed = intent.getBooleanExtra("Failed", false);
        raceId = intent.getLongExtra("RaceId", 0);

        // A missing race falls back to the app's current race so the screen can still be filled,
        // but it is then treated as a failed post.
        race = theApp.getDatabase().getRaceById(raceId, 0);

        if (race == null)
        {
            race = theApp.getCurrentRace();
            failed = true;
        }

        Resources resources = getResources();

        // Non-self-timed races, and any screen reached to post results, get the web label; only a
        // self-timed race reached otherwise gets the post label.
        if (race.isSelfTimed() == false || postResults)
        {
            navBar.setLeftButtonText(resources.getString(R.string.toweb));
        }
        else
        {
            navBar.setLeftButtonText(resources.getString(R.string.post));
        }

        navBar.hideRightButton(true, navBar.getLeftButtonText());

        if (race.isRace())
        {
            navBar.setTitle(resources.getString(R.string.results_posted));
        }
        else
        {
            navBar.setTitle(resources.getString(R.string.startlist_posted));
        }

        if (archived == 0)
        {
            ((SpinnerNavBar)navBar).setHomeActivity(RaceFinish.class);
            ((SpinnerNavBar)navBar).setGoToMainActivity(archived == 0 && !race.isRaceActive());
        }

        ((SpinnerNavBar)navBar).setTitleMenu(this, null);

        if (race.isSelfTimed() == false)
        {
            addToolbarHelp();
        }

        setGestureHandler();

        raceName = (TextView)findViewById(R.id.racename);
        raceName.setText(race.getRaceName());

        raceDate = (TextView)findViewById(R.id.racetime);
        raceDate.setText(race.formatFirstRacerStartTime(this));

        details = (TextView)findViewById(R.id.post_details);
        posted = (TextView)findViewById(R.id.results_posted);
        viewAt = (TextView)findViewById(R.id.view_results);

        listView = (ListView)findViewById(R.id.options);

        listView.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                // Two rows (email the URL, view on the web) on success; none on failure, which
                // matches the hidden list.
                return (failed == false ? 2 : 0);
            }

            @Override
            public Object getItem(int position)
            {
                Resources resources = PostCompleted.this.getResources();

                switch (position)
                {
                case 0: return resources.getString(R.string.email_url);
                case 1:
                    // The wording of the second row follows whether the item is a race or a start
                    // list.
                    if (PostCompleted.this.race.isRace())
                        return resources.getString(R.string.view_results_on_web);
                    else
                        return resources.getString(R.string.view_startlist_on_web);
                }

                return null;
            }

            @Override
            public long getItemId(int position) { return position; }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                // Rows are recycled, so the text and image are set on every call, not only after
                // inflating.
                if (convertView == null)
                {
                    LayoutInflater inflater = getLayoutInflater();
                    convertView = inflater.inflate(R.layout.listrow_imgright, parent, false);
                }

                TextView tv = (TextView)convertView.findViewById(R.id.rowview);
                tv.setText((String)getItem(position));

                ImageView iv = (ImageView)convertView.findViewById(R.id.rowimage);
                iv.setImageResource(R.drawable.arrowlarge);

                return convertView;
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> startNextActivity(position));

        if (failed == false)
        {
            // Templates swap the default success wording for start-list wording; the URL shown
            // below applies either way.
            if (race.isRaceTemplate())
            {
                posted.setText(R.string.startlist_post_succeeded);
                viewAt.setText(R.string.view_startlist_at);
            }

            if (race.getUrl() != null)
            {
                details.setText(race.getUrl());
            }
            else
            {
                // Clears any placeholder text from the layout when the race has no URL.
                details.setText("");
            }
        }
        else
        {
            posted.setText(R.string.post_failed);
            viewAt.setVisibility(View.GONE);

            String errorMessage = intent.getStringExtra("ErrorMessage");
            // The screenshot hint is left off when the error text contains the no-network message;
            // such an error shows only the message followed by two line breaks.
            boolean networkError = errorMessage != null && errorMessage.contains(getString(R.string.error_no_network));
            details.setText(intent.getStringExtra("ErrorMessage") + "\n\n" + (networkError ? "" : getString(R.string.take_screenshot)));

            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (failed)
        {
            // on a sign-in error, clear the stored password and offer to sign in again
            Intent intent = getIntent();
            // Only a failed post that the caller flagged as a sign-in error leads to the password
            // reset and the sign-in prompt.
            boolean showSignInError = intent.getBooleanExtra("ShowSignInError", false);

            if (showSignInError)
            {
                theApp.setAccountPassword(null);
                theApp.commitAccount();

                // Code 1 ties this dialog to the branch in confirmedClicked.
                showConfirmDialog(getString(R.string.signin_error), intent.getStringExtra("ErrorMessage"), 1, getString(R.string.signin), null);
            }

            // Reset so the sign-in prompt is not shown again when the activity restarts.
            failed = false;
        }
    }

    @Override
    protected void confirmedClicked(long code)
    {
        if (code == 1)
        {
            // Signs out first, then opens the account screen with the InvalidPassword flag set.
            theApp.signOut();
            
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("InvalidPassword", true);

            startNonResumableActivity(MyAccount.class, extras, true);
        }
    }

    private void startNextActivity(int rowIndex)
    {
        switch (rowIndex)
        {
        case 0:
            emailRaceUrl(race);
            break;
        default:
            // Any row other than 0 opens the race URL with the account name and password; it does
            // nothing when the post failed or no URL is set.
            if (failed == false && race.getUrl() != null)
            {
                UrlNavigator nav = new UrlNavigator(this);
                nav.navigate(race.getUrl(), theApp.getAccountName(), theApp.getAccountPassword(), null, null);
            }
            break;
        }
    }
}
