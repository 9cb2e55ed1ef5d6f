/*
 * Shows a series' result groupings as one flat list, with a header row for each distance followed
 * by one row per gender or category, and opens the standings screen for a tapped category row. The
 * distance keys come from race.initResultSets() and are sorted with SeriesDistanceComparator.
 * Every position lookup walks the distances in that order, subtracting each group's size (its
 * categories plus one header) until the position falls inside a group. A tap stores the matching
 * SeriesResultSet's results in the application object and passes distance, category, gender and
 * ranking type to SeriesStandings.
 */
package com.fenraro.webscorerforandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SeriesResultSelection extends BaseActivity {
	
	// Members
	private Series race;   // Current race of the app
	private ListView listView;
	private ResultListAdapter listAdapter;
	private TextView raceName;
	private TextView raceDate;
	private HashMap<String, Series.ResultSet> resultSets;
	private ArrayList<String> distances;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raceresults);
		
		// Without a current race the activity stops and returns before any view is bound, so
		// nothing below runs with a null race.
		race = (Series)theApp.getCurrentRace();
		if(race == null) {
			stopActivity(); 
			return;
		}
	
		Resources res = getResources();
		navBar.setLeftButtonText(res.getString(R.string.raceinfo));
		navBar.hideRightButton(true, navBar.getLeftButtonText());
		navBar.setTitle(res.getString(R.string.view_standings));
		((SpinnerNavBar)navBar).hideSpinner();
		this.addToolbarHelp();
		
		setStatusText(res.getString(R.string.select_standings));
		
		raceName = (TextView)findViewById(R.id.racename);
		raceName.setText(race.getRaceName());
		raceDate = (TextView)findViewById(R.id.racetime);
		raceDate.setText(race.formatRaceDateOnly(this));
		
		ImageViewEx editViewImage = (ImageViewEx)findViewById(R.id.edit);
		editViewImage.setVisibility(View.GONE);
		LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams)raceName.getLayoutParams();
		rlp.leftMargin = 0;
		raceName.setLayoutParams(rlp);
		
		listView = (ListView)findViewById(R.id.results);
		// Distance header rows are ignored; only category rows open standings.
		listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
			if(!listAdapter.isHeader(position)) {
				showSelection(position);
			}
		});
		// The adapter reads distances, which initResultSets fills only after setAdapter; until
		// then getCount returns 0.
		listAdapter = new ResultListAdapter();
		
		listView.setAdapter(listAdapter);
		initResultSets();
	}
	
	public void onStart() {
		super.onStart();
		// When the app is restoring its saved activity stack, a RaceResults entry is reopened with
		// its saved selection, and any other entry clears the resume stack.
		if(theApp.canResume()) {
			FenraroApplication.ActivityState state = theApp.getNextResumeActivcity();
			int selection = state.getSelection();
			if(state.getActivityId().compareTo(RaceResults.class.getName()) == 0)
				startActivity(RaceResults.class, selection);
			else
				theApp.clearResumeStack();
		}
	}

	private void initResultSets() {
		resultSets = race.initResultSets();
		distances = new ArrayList<>();
		// distances holds the map keys in display order; the adapter and showSelection both depend
		// on this same ordering to map positions.
		distances.addAll(resultSets.keySet());
		Collections.sort(distances, new SeriesDistanceComparator());
	}
	
	public void showSelection(int position) {
		String currentDistance = null;
		// Worked example: with 5K having 2 categories and 10K having 3, position 4 is not below 3
		// (the 5K group), so pos becomes 1. That is below 4 (the 10K group), and the decrement
		// gives index 0, the first 10K category.
		int pos = position;
		for(String distance: distances) {
			Series.ResultSet distRes = resultSets.get(distance);
			if(null == distRes) continue;
			if(pos < distRes.categories.size() + 1) {
				// Found the distance
				currentDistance = distance;
				--pos;   // Now it's an index for the categories of this distance
				break;
			}
			pos -= (distRes.categories.size() + 1);
		}
		Series.ResultSet distRes = resultSets.get(currentDistance);
		// When no group contains the position, nothing is opened.
		if(null == distRes) return;  // No distance found for this position
		Series.GenderCategory cat = distRes.categories.get(pos);
		
		// NOW: Get the Series resultSet for this distance and category
		SeriesResultSet resultSet = null;
		for(SeriesResultSet res: race.getResultSets()) {
			if(res.getDistance().equals(currentDistance)) {
				boolean match = false;
				// In group-by-all mode a set matches on category, ignoring case. If the set
				// carries a gender, it must also equal the tapped gender after stringToGenderId
				// converts it; a set with no gender matches any gender.
				if(race.isGroupByAll() && null != res.getCategory()) {
					if(res.getCategory().equalsIgnoreCase(cat.getCategory())) {
						if(null==res.getGender() ||  race.stringToGenderId(res.getGender()) == cat.getGender()) {
							match = true;
						}
					}
				} else {
					if(null == res.getCategory() && "Overall".equals(cat.getCategory()))
						match = true;  // A resultSet without category matches the "Overall" category
					else if(null == cat.getCategory() && null == res.getCategory())
						match = true;  // Always ok if category and resultset category are null
					else if(null != res.getCategory() && res.getCategory().equalsIgnoreCase(cat.getCategory()))
						match = true;
					else 
						match = false;
				}
				if(match) {
					resultSet = res;
					break;
				}
			}
		}
		
		int rankType = race.rankingType(currentDistance, cat.getCategory());

		// When no result set matches, an empty list is stored, so SeriesStandings shows zero rows
		// rather than stale results.
		if(null != resultSet) 
			theApp.setSeriesResults(resultSet.getResults());
		else
			theApp.setSeriesResults(new ArrayList<SeriesResult>());
		
		HashMap<String, Object> params = new HashMap<>();
		params.put("Distance", currentDistance);
		params.put("Category", cat.getCategory());
		params.put("Gender", cat.getGender().toInteger());
		params.put("HasGender", cat.hasGender());
		params.put("RankingType", rankType);
		// The list position is passed along with the parameters; SeriesStandings reads the
		// parameters back as intent extras.
		startActivity(SeriesStandings.class, position, params);		
	}
	
	public class ResultListAdapter extends ListViewAdapter {

		@Override
		public int getCount() {
			// Space for the category headers
			if(null==distances) return 0;
			
			int count = 0;
			for(String distance: distances) {
				Series.ResultSet distRes = resultSets.get(distance);
				int size = (null != distRes ?  distRes.categories.size() : 0);
				// Each distance adds one header row, even when its ResultSet is missing.
				++size;  // Header row
				count += size;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			int pos = position;
			for(String distance: distances) {
				Series.ResultSet distRes = resultSets.get(distance);
				if(null == distRes) continue;
				if(pos < distRes.categories.size() + 1) {
					// Offset 0 within a group is the distance title; later offsets return that
					// group's category string.
					if(pos == 0)
						return distance;  // Distance index row
					--pos;
					return distRes.categories.get(pos).getCategory();
				}
				pos -= (distRes.categories.size() + 1);
			}
			return null;  	
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public boolean isHeader(int position) {
			int pos = position;
			for(String distance: distances) {
				Series.ResultSet distRes = resultSets.get(distance);
				if(null == distRes) continue;
				if(pos < distRes.categories.size() + 1) {
					return (pos == 0) ? true : false;
				}
				pos -= (distRes.categories.size() + 1);
			}
			return false;  			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String text = (String)getItem(position);
			LayoutInflater inflater = getLayoutInflater();
			TextView tv;
			View rv;
			boolean header = false;
			if(isHeader(position)) {
				rv = (View)inflater.inflate(R.layout.resultselectionheader, parent, false);
				tv = (TextView) rv.findViewById(R.id.rowview);
				// With only one distance, the header shows the generic categories label instead of
				// the distance name.
				if(1 == distances.size())
					text = getResources().getString(R.string.categories);
				header = true;
			}
			else {
				rv = (View)inflater.inflate(R.layout.resultselectionrow, parent, false); 
				tv = (TextView) rv.findViewById(R.id.rowview);	
			}
		
			// In group-by-all mode, non-header rows whose text is not a gender name get four
			// leading spaces, so categories appear nested under the gender rows.
			if(race.isGroupByAll() && !race.isValidGender(text) && !header) {
				tv.setText("    " + text); // Indent category
			}
			else
				tv.setText(text);
			
			return rv;
		}
	}
}
