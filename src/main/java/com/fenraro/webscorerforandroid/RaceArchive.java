/*
 * Activity that lists race archive categories and opens RaceList for the chosen one. List rows and
 * category constants differ: mapPosition converts rows to categories according to the pro and
 * split-subscription flags, and the adapter and click handler both rely on it. The UseAsTemplate
 * extra switches between the plain archive and choosing a start-list source, and it is forwarded
 * to RaceList. onStart can skip this menu by reopening RaceList from the resume stack or for the
 * race being viewed.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class RaceArchive extends BaseActivity {

	
	/**
	 * Category numbers sent to RaceList as ListType. ALL_LOCAL_RACEOBJECTS is reached only by
	 * long-pressing the first row.
	 */
	public static final int MY_RESULTS=0;
	public static final int MY_STARTLISTS=1;
	public static final int MY_REGISTRATIONS=2;
	public static final int DOWNLOADED_RESULTS=3;
	public static final int DOWNLOADED_STARTLISTS=4;
	public static final int DOWNLOADED_REGISTRATIONS=5;
	public static final int ALL_LOCAL_RACEOBJECTS=6;
	public static final int MAX_POSITION=5;
	public static final int SELFTIMED_REGISTERED=20;
	public static final int SELFTIMED_ALL=21;
	public static final int TRACKED_REGISTERED=22;

	private ListView listView;
	private Race.UseAs useAsTemplate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.racearchive);

		Intent intent = getIntent();
		// A missing extra defaults to AsIs, which gives the plain archive title and the Home
		// button.
		useAsTemplate = Race.UseAs.fromInteger(intent.getIntExtra("UseAsTemplate", Race.UseAs.AsIs.toInteger()));
		
		Resources resources = getResources();
		if (useAsTemplate == Race.UseAs.AsIs) {
			navBar.setLeftButtonText(resources.getString(R.string.home));
			navBar.setTitle(resources.getString(R.string.race_archive));
		}
		else {
			navBar.setLeftButtonText(resources.getString(R.string.select));
			navBar.setTitle(resources.getString(R.string.start_list_source));
			setStatusText(resources.getString(R.string.choose_startlist_type));
			
		}

		navBar.hideRightButton(true, navBar.getLeftButtonText());
		this.setGestureHandler();

		// The title spinner is shown only when choosing a template.
		if (useAsTemplate != Race.UseAs.Template)
			((SpinnerNavBar)navBar).hideSpinner();
		else
			((SpinnerNavBar)navBar).setTitleMenu(this,null);

		// Show help and settings
		if (theApp.isProTimer()) {
			addToolbarHelpAndSettings();
		}

		listView = (ListView)findViewById(R.id.options);
		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				// Pro timers show six categories, or four with a split subscription; everyone else
				// sees four. mapPosition must give valid categories for exactly these row counts.
				if (theApp.isProTimer())
					return 6 - (theApp.isSplitSubscription() ? 2 : 0);
				return 4;
			}

			@Override
			public Object getItem(int position) {
				position = mapPosition(position);
				String text = null;
				Resources resources = getResources();
				switch(position) {
					case MY_RESULTS:
						text = resources.getString(R.string.myresults);
						break;
					case MY_STARTLISTS:
						text = resources.getString(R.string.mystartlists);
						break;
					case DOWNLOADED_RESULTS:
						text = resources.getString(R.string.downloadedresults);
						break;
					case DOWNLOADED_STARTLISTS:
						text = resources.getString(R.string.downloadedstartlists);
						break;
					case DOWNLOADED_REGISTRATIONS:
						text = resources.getString(R.string.downloadedregistrations);
						break;
					case MY_REGISTRATIONS:
						text = resources.getString(R.string.myregistrationlists);
						break;
					default:
						break;
				}
				return text;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.listrow, parent, false);

				// getItem maps the row itself, so it receives the raw row. The position is mapped
				// afterwards only to pick the icon.
				String text = (String)getItem(position);
				((TextView)convertView.findViewById(R.id.rowview)).setText(text);

				ImageView imageView = (ImageView)convertView.findViewById(R.id.rowimage);
				position = mapPosition(position);
				switch(position) {
				case SELFTIMED_ALL:
					break;
				case SELFTIMED_REGISTERED:
					break;
				case MY_RESULTS:
					imageView.setImageResource(R.drawable.myresults);
					break;
				case MY_STARTLISTS:
				case MY_REGISTRATIONS:
					imageView.setImageResource(R.drawable.mystartlists);
					break;
				case DOWNLOADED_RESULTS:
					imageView.setImageResource(R.drawable.downloadedresults);
					break;
				case DOWNLOADED_STARTLISTS:
				case DOWNLOADED_REGISTRATIONS:
					imageView.setImageResource(R.drawable.downloadedstartlists);
					break;
				default:
					break;
				}
				return convertView;
			}
			
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				startNextActivity(mapPosition(position));
			}
			
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row 0 maps to My Results in every mode; a long press on it opens all local race
				// objects instead.
				if (position == 0) {
					startNextActivity(ALL_LOCAL_RACEOBJECTS);
					return true;
				}
				return false;
			}
			
		});
		// Without a split subscription, the pro split mode is reset to the value encoded for false
		// each time the screen is created.
		if (!theApp.isSplitSubscription()) {
			theApp.setProSplitTimer(theApp.encodeProSplitMode(false));
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();

        // getCount reads the app flags on every call, so notifying here lets the rows follow flag
        // changes made while the screen was hidden.
        if (listView.getAdapter() != null)
            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

        // A saved RaceList state reopens RaceList with its saved category; any other saved
        // activity clears the resume stack.
        if(theApp.canResume()){
            FenraroApplication.ActivityState temp = theApp.getNextResumeActivcity();
            int racePosition = temp.getSelection();
            if(temp.getActivityId().compareTo(RaceList.class.getName())==0){
				startNextActivity(racePosition);
            }
			else{
				theApp.clearResumeStack();
			}
        }

        else{
			if(theApp.getViewRace()!=null){
				Race race = theApp.getViewRace();
				// A race, template or registration gives 0, 1 or 2 (anything else gives 0), and a
				// downloaded race adds 3. For example, a downloaded template gives 4,
				// DOWNLOADED_STARTLISTS. These are categories, not rows, so they skip mapPosition.
				int position = race.isRace()? 0:(race.isTemplate()? 1:(race.isRegistration()? 2: 0));
				startNextActivity(race.isDownloaded()?position+3:position);
			}
		}

	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Passes the category number both to the startActivity helper and as the ListType extra, along
	 * with the UseAsTemplate mode.
	 */
	private void startNextActivity(int position) {
		HashMap<String,Object> values = new HashMap<>();
		values.put("ListType", position);
		values.put("UseAsTemplate", useAsTemplate.toInteger());
		startActivity(RaceList.class, position, values);
	}
	
	/**
	 * Without pro, rows 0..3 become 0, 3, 4, 5: My Results, then the downloaded lists. Pro with a
	 * split subscription maps 0..3 to 0, 1, 3, 4, skipping My Registrations. Plain pro leaves rows
	 * unchanged.
	 */
	public int mapPosition(int pos) {
		if (!theApp.isProTimer())
			return pos > 0 ? (pos + 2) : pos;
		
		return (theApp.isSplitSubscription() && pos > 1) ? (pos + 1) : pos;
	}
}
