/*
 * Shows one team's members as a list with place, bib, name and either team points or time on each
 * row, filtered by the distance, category and gender passed in the intent. onCreate reads the
 * extras, finds the team in the current race, sorts the app's current result list by time, then
 * filters and sorts the members and builds the column header and adapter. The adapter reads the
 * members, results, combined and qualified fields set there. When short teams are scored, it pads
 * the list with numbered penalty rows. onStart puts the team name in the status text.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class TeamMembers extends BaseActivity {
	private ListView	listView;
	
	private Race			race;
	private RaceTimer		raceTimer;
	
	private Team			team;
	private ArrayList<Racer>	members;
	private ArrayList<Racer>	results;
	
	private long	teamId;
	private long	distanceId;
	private long	categoryId;
	private boolean combined;
	private Racer.Gender	genderId;
	
	private boolean qualified;
	
	private TeamMembersAdapter	listAdapter;
	
	public class TeamMembersAdapter extends ListViewAdapter
	{

		@Override
		public int getCount() {
            // With short teams included, a team with fewer members than the scoring count still
            // gets a row for each scoring slot; for example, 3 members and 5 scoring members give
            // 5 rows, and the last 2 are penalty rows.
            if(race.getTeamScoring().includeShortTeams())
                return Math.max(members.size(), race.getTeamScoring().getScoringMembers());
            else
                return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            
            // Distance and category are set only for combined results, so recycled rows are
            // blanked first so they show no stale text.
            if (convertView != null) {
            	holder = (Holder) convertView.getTag();
                
            	if(holder.distanceView != null)
            		holder.distanceView.setText("");  // default when hiding
            	
            	if(holder.categoryView != null)
            		holder.categoryView.setText("");  // default
            }
            else {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.teammembersrow, parent, false);

                holder = new Holder();
                holder.placeView = (TextView)convertView.findViewById(R.id.place);
                holder.bibView = (TextView)convertView.findViewById(R.id.bib);
                holder.nameView = (TextView)convertView.findViewById(R.id.name);
                holder.distanceView = (TextView)convertView.findViewById(R.id.distance);
                holder.categoryView = (TextView)convertView.findViewById(R.id.category);
                holder.timeView = (TextView)convertView.findViewById(R.id.time);
                
                convertView.setTag(holder);
            }

            if(position < members.size()) {
	            Racer member = (Racer) getItem(position);
	            
	            int place = member.getPlace();
	            
	            if(place > 0)
	            	holder.placeView.setText(String.format("%d", place));
	            else
	            	holder.placeView.setText("-");
	            
	            if(race.useBibs())
	            	holder.bibView.setText(member.bibToString());
	            else
	            	holder.bibView.setText("");
	            
	            holder.nameView.setText(member.getName());
	            
	            // The time stays a dash unless the team qualified and the code below sets it.
	            holder.timeView.setText("-");
	            
	            if(qualified) {
		            // Members in scoring positions show plain values: scoring type 1 shows times,
		            // and any other type shows points, hiding values of 0 or less and
		            // Integer.MAX_VALUE.
		            if(position < race.getTeamScoring().getScoringMembers()) {
		            	if(race.getTeamScoring().getType() != 1) {
		            		int points = (int) member.getTeamPoints();
	            			
		            		if(points > 0 && points != Integer.MAX_VALUE)
		            			holder.timeView.setText(Integer.toString(points));
		            	}
		            	else {
		            		if(!member.failed())
		            			holder.timeView.setText(member.formatTime());
		            	}
		            }
		            else {
		            	// Members past the scoring positions show values in parentheses; points
		            	// appear only within the scoring count plus the maximum displacers, or
		            	// when combined results are placed overall.
		            	if(race.getTeamScoring().getType() != 1) {
		            		if(position < (race.getTeamScoring().getScoringMembers() + race.getTeamScoring().getMaxDisplacers())
		            			|| (combined && race.getTeamScoring().isPlaceOverall()))
		            		{
		            			int points = (int) member.getTeamPoints();
		            		
		            			if(points > 0)
		            				holder.timeView.setText(String.format("(%d)", points));
		            		}
		            	}
		            	else {
		            		if(!member.failed())
		            			holder.timeView.setText(String.format("(%s)", member.formatTime()));
		            	}
		            }
	            }
	            
	            // In combined results the distance column holds the distance when there are
	            // several, and otherwise the category; the category column is filled only when
	            // both vary, matching getHeaderView.
	            if(combined) {
	            	if(holder.distanceView != null) {
	            		if(race.multiDistance())
	            			holder.distanceView.setText(member.getDistance().getName());
	            		else if(race.multiCategory() && member.getCategory() != null)
	            			holder.distanceView.setText(member.getCategory().getName());
	            	}
	            	
	            	if(holder.categoryView != null && race.multiDistance() && race.multiCategory() && member.getCategory() != null)
	            		holder.categoryView.setText(member.getCategory().getName());
	            }
            }
            else {
            	holder.placeView.setText("-");
            	holder.bibView.setText("");
            	holder.nameView.setText(getString(R.string.penalty));
            	
            	// Penalty rows are numbered from one past the end of the sorted results; for
            	// example, with 20 results and 3 members, positions 3 and 4 show 21 and 22.
            	int penaltyNumber = results.size() + 1 + (position - members.size());
            	holder.timeView.setText(String.format("%d", penaltyNumber));
            }

            return (convertView);
		}
		
		/**
		 * Caches a row's views in its tag so that recycled rows skip findViewById.
		 */
		private class Holder
		{
		    public TextView placeView;
		    public TextView bibView;
		    public TextView nameView;
		    public TextView distanceView;
		    public TextView categoryView;
		    public TextView timeView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.teammembers);

		raceTimer = theApp.getRaceTimer();

		race = theApp.getCurrentRace();
		// Without a current race the activity is stopped and none of the other fields are set.
		if(race == null) {
			stopActivity();
			return;
		}
		
		Intent intent = getIntent();
		
		// Missing extras default to qualified, ids of 0 and no gender.
		qualified = intent.getBooleanExtra("Qualified", true);
		
		teamId = intent.getLongExtra("TID", 0);
		distanceId = intent.getLongExtra("DID", 0);
		categoryId = intent.getLongExtra("CID", 0);
		genderId = Racer.Gender.fromInteger(intent.getIntExtra("Gender", Racer.Gender.None.toInteger()));
		combined = race.getTeamScoring().combinedResults();
		
		team = race.getTeam(teamId);
		
		results = theApp.getCurrentList();
		// Sorts the list returned by getCurrentList in place; its size sets the first penalty
		// number.
		Collections.sort(results, new RacerTimeComparator());

        initMemberList();
        
        Resources res = getResources(); 
		
		navBar.hideRightButton(true);
		navBar.setLeftButtonText(res.getString(R.string.team_scores));
		navBar.setTitle(res.getString(R.string.team_members));
		
		addToolbarHelp();
		
        listView = (ListView) findViewById(R.id.members);
        
        // The header cannot be selected and is added before the adapter is set.
        listView.addHeaderView(getHeaderView(listView), null, false);
        
        listAdapter = new TeamMembersAdapter();
        
        HeaderViewListAdapter adapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), listAdapter);
        listView.setAdapter(adapter);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		updateView();
	}

	private void updateView() {
		Resources		res = getResources();
		
		setStatusText(String.format(Locale.getDefault(), res.getString(R.string.teamx_members), team.getName()));
	}

	private void initMemberList() {
        members = RaceUtils.filterRacerList(team.getMembers(), distanceId, categoryId, genderId, combined);
        
        // Combined results are ordered by place and others by time, and this order decides which
        // rows count as scoring in getView.
        if(combined)
        	Collections.sort(members, new RacerPlaceComparator());
        else
        	Collections.sort(members, new RacerTimeComparator());
	}
	
	private View getHeaderView(ViewGroup parent) {
        LayoutInflater inflater = getLayoutInflater();
        View headerView = inflater.inflate(R.layout.teammembers_header, parent, false);

        TextView timeView = (TextView) headerView.findViewById(R.id.time);
        
        // The time column heading stays as laid out for scoring type 1 and reads Points for other
        // types.
        if(race.getTeamScoring().getType() != 1) {
        	timeView.setText(R.string.Points);
        }
        
        TextView distanceView = (TextView) headerView.findViewById(R.id.distance);
        
        // The layout may lack the distance and category views, hence the null checks here and in
        // getView.
        if(distanceView != null) {
        	distanceView.setText("");  // default
        
        	if(combined) {
	        	if(race.multiDistance())
	        		distanceView.setText(R.string.Distance);
	        	else if(race.multiCategory())
	        		distanceView.setText(R.string.Category);
        	}
        }
        
        TextView categoryView = (TextView) headerView.findViewById(R.id.category);
        
        if(categoryView != null) {
        	if(combined && race.multiDistance() && race.multiCategory())
        		categoryView.setText(R.string.Category);
        	else
        		categoryView.setText("");  // default
        }

		return headerView;
	}
}
