/*
 * Shows series standings for one distance and category, reading the list that
 * SeriesResultSelection stored through theApp.getSeriesResults(). The list is first sorted by
 * points and its first entry is kept as leader. The sort button cycles through comparators
 * (points, then name), and sortColumnMap turns the index into the column id used in the status
 * text. A non-selectable header view occupies list position 0, so row clicks subtract one before
 * opening SeriesRanks. Rows that fail race.validPlace against the leader show "-" for place and a
 * missed-races count instead of points.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class SeriesStandings extends BaseActivity {
	
	// Members
	private Series race;   // Current race of the app
	private ListView listView;
	private StandingsListAdapter listAdapter;
	private TextView raceName;
	private TextView raceDate;
	private ArrayList<SeriesResult> resultSet;
	private SeriesResult leader;   // First entry in points order, kept across name sorting
	private int sortColumn;
	private int[] sortColumnMap;
	private ArrayList<Comparator<SeriesResult>> comparators;
	private String distance;
	private String category;
	private boolean hasGender;
	private int rankingType;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raceresults);
		
		Race currentRace = theApp.getCurrentRace(true);
		
		// instanceof is also false for null, so both a missing race and a non-series race stop the
		// activity.
		if(!(currentRace instanceof Series)) {
			stopActivity(); 
			return;
		}
		race = (Series)currentRace;
		
		Intent intent = getIntent();
		distance = intent.getStringExtra("Distance");
		category = intent.getStringExtra("Category");
		// These extras arrive from the parameter map built in the selection screen; absent values
		// fall back to 0 or false.
		rankingType = intent.getIntExtra("RankingType", 0);
		hasGender = intent.getBooleanExtra("HasGender", false);
	
		Resources res = getResources();
		if(race.hasMultipleResultSets())
			navBar.setLeftButtonText(res.getString(R.string.view));
		else
			navBar.setLeftButtonText(res.getString(R.string.raceinfo));
		navBar.hideRightButton(true, navBar.getLeftButtonText());
		navBar.setTitle(res.getString(R.string.series_standings));
		((SpinnerNavBar)navBar).hideSpinner();
		addToolbarHelp();
		
		addToolbarButton("sortlist", getString(R.string.sort_list), view->
		{
			// The index wraps around: with two comparators it goes 0, 1, 0. comparators is built
			// by initSortColumns at the end of onCreate, so a tap always finds it filled.
			++sortColumn;
			sortColumn = sortColumn % comparators.size();
			if(null != resultSet)
				Collections.sort(resultSet, comparators.get(sortColumn));
			listAdapter.dataSetChanged();
			Resources r = getResources();
			String fmt = r.getString(R.string.results_sorted);
			String colName = RaceUtils.sortColumnToString(sortColumnMap[sortColumn], r);
			String s = String.format(Locale.getDefault(), fmt, colName );
			setStatusText(s);	
		});
		
		if(theApp.isPro()) {
			addToolbarButton("shareprint", getString(R.string.share_print), view->{
				if(null == resultSet) return;
				String s;
				Resources r = getResources();
				// A single result set is described by the racer count alone; multiple sets add
				// distance and category through multiResultSetStatusText.
				if(!race.hasMultipleResultSets()) {
					s = r.getQuantityString(R.plurals.racers, resultSet.size(), resultSet.size());
				}
				else
					s = multiResultSetStatusText();
				HtmlBuilder builder = new HtmlBuilder();
				String html = builder.seriesStandingsToHtml(race, resultSet, s);
				HtmlPrint hp = new HtmlPrint(this);
				hp.doWebViewPrint(html);
			});
		}
		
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
		listView.setOnItemClickListener((AdapterView<?> a, View v, int position, long id) -> {
			// Position 0 is the header view, so it never opens a racer's ranks.
			if(0 == position) return;
			HashMap<String, Object> params = new HashMap<>();
			params.put("Distance", distance);
			params.put("Category", category);
			params.put("HasGender", hasGender);
			params.put("RankingType", rankingType);
			// SeriesRanks receives an index into resultSet in its current sort order, which may be
			// points or name.
			params.put("Position", position-1);  // Index without the header row
			startActivity(SeriesRanks.class, position, params);
		});
		
		ViewGroup parent = listView;
		listView.addHeaderView(getHeaderView(parent), null, false);
		listAdapter = new StandingsListAdapter();
		HeaderViewListAdapter headerAdapter = new HeaderViewListAdapter(
				new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), listAdapter);
		
		listView.setAdapter(headerAdapter);
		// initResultSet runs first so the list is in points order; initSortColumns then sets
		// sortColumn to 0, matching that order.
		initResultSet();
		initSortColumns();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		updateStatusText();
	}
	
	private void updateStatusText() {
		String s;
		int size = (resultSet != null ? resultSet.size() : 0);
		Resources r = getResources();
		// This plain racer count is used only when the race has a single result set; otherwise it
		// is replaced below.
		s = r.getQuantityString(R.plurals.racers, size, size);
		if(!race.hasMultipleResultSets()) {
			setStatusText(s);
		}
		else {
			s = multiResultSetStatusText();
			setStatusText(s);
		}
	}
	
	private String multiResultSetStatusText() {
		String s;
		Resources r = getResources();
		int size = (resultSet != null ? resultSet.size() : 0);
		String racer = r.getQuantityString(R.plurals.racers, size, size);
		// Produces "distance, category | racer count"; a missing category is replaced by the
		// overall-results label and a missing distance is dropped.
		if(null != distance && null != category) {
			s = String.format("%s, %s | %s", distance, category, racer);
		}
		else if(null != distance) {
			s = String.format("%s, %s | %s", distance, r.getString(R.string.overallresults), racer);
		}
		else if(null != category) {
			s = String.format("%s | %s", category, racer);
		}
		else {
			s = String.format("%s | %s", r.getString(R.string.allracers), racer);
		}	
		return s;
	}
	
	private void initResultSet() {
		resultSet = theApp.getSeriesResults();
		if(null != resultSet)
			Collections.sort(resultSet, new SeriesResultComparator());
		// leader is fixed here, after the points sort. It stays unchanged when the list is later
		// re-sorted by name, because validPlace compares every row against it.
		leader = (null != resultSet && !resultSet.isEmpty()) ? resultSet.get(0) : null;
	}
	
	private void initSortColumns() {
		comparators = new ArrayList<>();
		// Entry i of sortColumnMap is the column id named in the status text for comparators entry
		// i, so the two must be extended together.
		sortColumnMap = new int[2];
		comparators.add(new SeriesResultComparator());   // Points column
		sortColumnMap[0] = 7;  // Points column
		comparators.add(new SeriesResultNameComparator());
		sortColumnMap[1] = 0;  // Name column
		sortColumn = 0;
	}
	
	public class StandingsListAdapter extends ListViewAdapter {
		
		private class Holder {
			public TextView nameView;
			public TextView placeView;
			public TextView pointsView;
		}

		@Override
		public int getCount() {
			return ((resultSet != null) ? resultSet.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			// Positions here already exclude the header row, because the ListView offsets them
			// before asking the adapter.
			return resultSet.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			View view;
			// Recycled rows reuse the Holder stored in the view tag, which avoids repeated
			// findViewById calls.
			if(null == convertView) {
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.standingsrow, parent, false);
				holder = new Holder();
				holder.placeView = (TextView)view.findViewById(R.id.place);
				holder.nameView = (TextView)view.findViewById(R.id.name);
				holder.pointsView = (TextView)view.findViewById(R.id.points);
				view.setTag(holder);
			}
			else {
				view = convertView;
				holder = (Holder)view.getTag();
			}
			
			SeriesResult res = (SeriesResult)this.getItem(position);
			// Standings
			if(race.validPlace(res, leader))
				holder.placeView.setText(Integer.toString(res.getPlace()));
			else
				holder.placeView.setText("-");
			
			holder.nameView.setText(res.getName());

			// Points or time
			if(race.validPlace(res, leader))
				holder.pointsView.setText(race.formatTimeOrPoints(res));
			else {
				// Missed qualifying
                int leaderRaces = 0;
                int myRaces = 0;
                // For a best-N series still in progress, while the leader has fewer than N races,
                // the baseline is the leader's count. Example: N=5, the leader has 3 and this
                // racer 1, which gives "-2". Otherwise the baseline is N.
                if(race.getBestRaces() > 0) {
                	// Best N of M race series
                	if(!race.isSeriesCompleted() && leader.getNumCompleted() < race.getBestRaces()) {
                		// Leader hasn't completed the best races count yet, so compare with the leader's count
                		leaderRaces = leader.getNumCompleted();   // Whatever the leader has
                		myRaces = res.getNumCompleted();
                	}
                	else {
                		leaderRaces = race.getBestRaces();
                		myRaces = res.getNumCompleted();
                	}
                } else {
                	// ChampionShip Race
                	if(race.isSeriesCompleted()) {
                		leaderRaces = race.getMinToQualify();
                		myRaces = res.getNumCompleted();
                	} else {
                		// Use the leader as the standard
                		leaderRaces = leader.getNumCompleted();
                		myRaces = res.getNumCompleted();
                	}
                }
                
				// rmissed also selects the plural form of the races label.
				int rmissed = leaderRaces - myRaces;
				String s = RaceUtils.formatString("-%d %s", rmissed, getResources().getQuantityString(R.plurals.races, rmissed));
				holder.pointsView.setText(s);
				
			}
			return view;
		}
		
	}
	
	public View getHeaderView(ViewGroup parent) {
		LayoutInflater inflater = getLayoutInflater();
		View view = (View)inflater.inflate(R.layout.standings_header, parent, false);
		TextView pointsView = (TextView)view.findViewById(R.id.points);
		int resId;
		// Points type 1 ranks by time
		boolean isTime = (race.getPointsType() == 1);
		// The header label depends on two flags: points or time, and total or average.
		if(!isTime)
			resId = !race.isAveragePoints() ? R.string.Total_points : R.string.Average_points;
		else
			resId = !race.isAveragePoints() ? R.string.Total_time : R.string.Average_time;
		pointsView.setText(resId);
		return view;
	}
}
