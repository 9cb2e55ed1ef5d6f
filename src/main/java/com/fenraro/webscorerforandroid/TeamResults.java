package com.fenraro.webscorerforandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shows team scores for the current race, either for one distance/category/gender breakout or,
 * when combined results are on, merged across every breakout into one table.
 */
public class TeamResults extends BaseActivity {
	private ListView listView;
	private TeamResultsAdapter listAdapter;
	
	/**
	 * currentDistance and currentCategory are 1-based indexes into the race's distance and
	 * category lists. 0 means the aggregate of all, and -1 on currentDistance means no default has
	 * been picked yet.
	 */
	private int currentDistance;
	private int currentCategory;
	private int adjustButton;
	private int archived;
	private int accuracy;
	private boolean recalc;
	private boolean combined;
	private boolean includeNonQualified = false;
	
	private TextView header;
	
	private Race race;
	private RaceTimer raceTimer;
	private ArrayList<Racer> resultList; // Current racer list, based on distance, category, etc which is then converted into a result set
	private Racer.Gender currentGender;
	private Racer.Gender genders;
	private ArrayList<TeamScores.TeamPoints> resultSet; // Final results
	private TeamScores scores; // local race scoring object
	private HashMap<String, Integer> nonQualifiedTeams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teamresults);
		
		Intent intent = getIntent();
		archived = intent.getIntExtra("Archive", 0);

		// Restore saved state
		if (savedInstanceState != null) {
			currentDistance = savedInstanceState.getInt("Distance", -1);
			currentCategory = savedInstanceState.getInt("Category", 0);
			currentGender = Racer.Gender.fromInteger(savedInstanceState.getInt("Gender", Racer.Gender.None.toInteger()));
		} else {
			currentDistance = -1;
			currentGender = Racer.Gender.None;
		}
		genders = Racer.Gender.None;
		
		// Get the current race
		race = theApp.getCurrentRace();
		if (race == null) {
			stopActivity(true);
			return;
		}
		
		combined = race.getTeamScoring().combinedResults();
		accuracy = race.getAccuracy();
		
		// Get an instance of the race timer
		raceTimer = theApp.getRaceTimer();
		// An archived race needs a timer bound to it and loaded before results can be filtered.
		if (archived > 0) {
			if (raceTimer == null) {
				raceTimer = new RaceTimer(race, null);
				theApp.setRaceTimer(raceTimer);
			} else {
				raceTimer.setRace(race);
			}
			if (race == null) {
				race = theApp.getCurrentRace(true);
				if (race == null) {
					stopActivity(true);
					return;
				} 
				raceTimer.setRace(race);
			}
			
			// Load the race
			raceTimer.loadRace();
		}
		
		// Apply saved settings
		if (race.getTeamScoring().genderResults()) {
			// By gender
			genders = Racer.Gender.FemaleMale;
			// pick Female as the first team breakout, or combined if no team category breakouts
			if (!race.getTeamScoring().overallResults()) {
				currentGender = Racer.Gender.Female;
			} else {
				currentGender = Racer.Gender.None;
			}
		}
		
		initSortColumns(true, false);

		// Init the result table
		if (combined) {
			initCombinedResultSets();
		} else {
			initResultSets();
		}
				
		// Initialize the navigation bar
		Resources r = getResources();
		navBar.hideRightButton(true);
		if (archived == 1) {
			navBar.setLeftButtonText(r.getString(race.isRace() ? R.string.results_info : R.string.raceinfo));
		} else {
			navBar.setLeftButtonText(r.getString(R.string.results));			
		}

		// Event Results title
		navBar.setTitle(r.getString(R.string.team_scores));
		
		setLeftButtonOnClickListener(v -> {
			// Leaving the screen returns the race to finish times, so adjusted times do not carry
			// over.
			theApp.getCurrentRace().setAdjustTimes(false);	// always reset to system/finish time
			return true; // event handled
		});		

		// Initialize the toolbar
		initToolbar();
		
		// Save the header view
		header = findViewById(R.id.header);

		// Setup click listener
		listView = (ListView)findViewById(R.id.results);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the non-selectable header added below, so row n maps to
				// resultSet[n - 1].
				if (position == 0) return;
				
				// Show list of racers
				HashMap<String, Object> params = new HashMap<String, Object>();
				
				// Look for a matching team
				TeamScores.TeamPoints result = resultSet.get(position - 1);
				params.put("TID", result.team.getId());
				params.put("Qualified", result.qualified);
				
				if (!combined) {
					// 0 tells TeamMembers to use the aggregate rather than a specific distance or
					// category.
					params.put("DID", (currentDistance > 0 ? race.raceDistances().get(currentDistance - 1).getId() : 0L));
					params.put("CID", (currentCategory > 0 ? race.getCategories().get(currentCategory - 1).getId() : 0L));
					params.put("Gender",  currentGender.toInteger());

					// Save a link to the current results
					race.setCurrentTeamScores(scores);
				}
				theApp.setCurrentList(resultList);
				startNonResumableActivity(TeamMembers.class, params, true);
			}
		});
		listView.addHeaderView(getHeaderView(listView), null, false);
		listAdapter = new TeamResultsAdapter(); 
	    // The header is already on the ListView, so the wrapper adds no extra header or footer
	    // views.
	    HeaderViewListAdapter wrapperAdapter = new HeaderViewListAdapter(new ArrayList<ListView.FixedViewInfo>(), new ArrayList<ListView.FixedViewInfo>(), listAdapter);
		listView.setAdapter(wrapperAdapter);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Make sure we don't get stuck on something for resume later
		if (theApp.canResume()) {
			theApp.clearResumeStack();
		}		
				
		// Refresh the combined results setting
		combined = race.getTeamScoring().combinedResults();
		
		// recalc is set when score options are opened. On return, the defaults and scores are
		// rebuilt from the possibly changed settings.
		if (recalc) {
			recalc = false;
			// -1 makes initResultSets pick the default breakout again.
			currentDistance = -1;
			// Reset results table
			if (combined) {
				initCombinedResultSets();
			} else {
				initResultSets();
			}
			
			// Recreate toolbar
			initToolbar();
			listAdapter.dataSetChanged();
		}
		updateView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only archived views created or rebound the timer in onCreate, so only they tear it down
		// and clear it from the app.
		if (archived > 0) {
			if (raceTimer != null) {
				RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_UNLOAD_RACE);
				raceTimer.addEvent(event);					
				theApp.setRaceTimer(null);
				raceTimer = null;
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the current state
		super.onSaveInstanceState(outState);
		
		outState.putInt("Distance", currentDistance);
		outState.putInt("Category", currentCategory);
		outState.putInt("Gender", currentGender.toInteger());
	}
	
	private void initToolbar() {
		toolBar.deleteAllButtons();
		
		// Help button is always on the toolbar
		adjustButton = 0;
		addToolbarHelp();
		// Sort list button
		addToolbarButton("sortlist", getString(R.string.sort_list), v -> {
			nextSortColumn();
			sortTeams(resultSet);
			listAdapter.dataSetChanged();
			Resources r = getResources();
			String msg = r.getString(R.string.results_sorted);
			String col = RaceUtils.sortColumnToString(sortColumns[sortColumn], r);
			setStatusText(String.format(Locale.getDefault(), msg, col));
		});

		if (theApp.isPro()) {
			addToolbarButton("shareprint", getString(R.string.share_print), v -> {
				Resources r = getResources();
				
				int qualifiedCount = 0;
				int totalCount = resultSet.size();
				if (combined) {
					if (includeNonQualified) {
						qualifiedCount = resultSet.size() - nonQualifiedTeams.size();
					} else {
						qualifiedCount = resultSet.size();
						totalCount += nonQualifiedTeams.size();
					}
				} else {
					qualifiedCount = scores.qualifiedTeamCount();
				}
				String title = String.format(r.getString(R.string.total_teams), totalCount, qualifiedCount);
				HtmlBuilder htmlBuilder = new HtmlBuilder();
				String htmlStr = htmlBuilder.teamResultsToHtml(race, resultSet, qualifiedCount, title);
				HtmlPrint htmlPrint = new HtmlPrint(TeamResults.this);
				htmlPrint.doWebViewPrint(htmlStr);				
			});
		}
		
		// Team Score options button
		if (race.isLocal()) {
			// Score options button
			addToolbarButton("scoreoptions", getString(R.string.score_options), v -> {
				recalc = true;
				// Setup the score options screen
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("Results", 2); 
				startActivity(TeamScoringSetup.class, 0, params);
			});
		}
		
		if (!combined) {
			// Adjusted Time 
			if (race.handicaps() || (race.penalties() && race.getPenalty().adjustTime())) {
				adjustButton = addToolbarButton("adjtime", getString(R.string.adjusted_time), v -> adjustedTimeClicked());
			}
	
			// Distance button
			if (race.multiDistance()) {
				addToolbarButton("nextdist", getString(R.string.next_distance), v -> nextDistance());
			}
			
			// Category button
			if ((race.multiCategory() && race.getTeamScoring().categoryResults()) || race.getTeamScoring().genderResults()) {
				addToolbarButton("nextcat", getString(R.string.next_category), v -> nextCategory());
			}
		}
	}
	
	private void updateView() {
		// Determine the header and status text
		String distanceName = "";
		String categoryName = "";
		String genderName = "";
		String categorySep = "";
		String genderSep = "";

		Resources r = getResources();
		
		if (combined) {
			// Header
			header.setText(r.getString(R.string.allteams));
			
			// Status 
			String text = "";
			if (includeNonQualified) {
				// When non-qualified teams are included, resultSet holds both kinds, so qualified
				// = size - nonQualified. Otherwise resultSet holds only qualified teams, so total
				// = size + nonQualified. Example: 8 listed, 3 not qualified gives 8 total, 5
				// qualified, or 11 total, 8 qualified.
				text = String.format(Locale.getDefault(), r.getString(R.string.total_teams), resultSet.size(), (resultSet.size() - nonQualifiedTeams.size()));
			} else {
				text = String.format(Locale.getDefault(), r.getString(R.string.total_teams), (resultSet.size() + nonQualifiedTeams.size()), resultSet.size());
			}
			setStatusText(text);
			
			return;
		}
		
		if (currentDistance == 0) {
			distanceName = r.getString(R.string.allteams);
		} else if (race.multiDistance()) {
			distanceName = race.raceDistances().get(currentDistance - 1).getName();
		}
		if (currentCategory == 0) {
			// show "Overall" in the category title for multi-category aggregate results
			if (currentDistance != 0 && race.getTeamScoring().overallResults() && currentGender == Racer.Gender.None) {
				categoryName = r.getString(R.string.overall);
				if (distanceName.length() > 0)categorySep = " - "; 
			}
		} else {
			categoryName = race.getCategories().get(currentCategory - 1).getName();
			if (distanceName.length() > 0) categorySep = " - ";
		}
		if (currentGender != Racer.Gender.None) {
			genderName = race.genderIdToString(currentGender);
			if (distanceName.length() > 0 || categoryName.length() > 0 || categorySep.length() > 0) {
				genderSep = " - ";
			}
		}
		
		// Update the main breadcrumb
		header.setText(String.format(Locale.getDefault(), "%s%s%s%s%s", distanceName, categorySep, categoryName, genderSep, genderName));

		String text = "";
		if (includeNonQualified) {
			text = String.format(Locale.getDefault(), r.getString(R.string.total_teams), resultSet.size(), scores.qualifiedTeamCount());
		} else {
			// The total adds back the non-qualified teams that resultSet leaves out when they are
			// not included.
			text = String.format(Locale.getDefault(), r.getString(R.string.total_teams), (resultSet.size() + scores.getNonQualifiedTeams().size()), scores.qualifiedTeamCount());
		}
		setStatusText(text);
	}
	
	private void initResultSets() {

		if (currentDistance == -1) {
			// Set the default current distance and category
			if (race.multiDistance() && race.getTeamScoring().allRacersResults()) {
				currentDistance = 0;
			} else {
				currentDistance = 1;
			}
			if (race.multiCategory() && 
					(!race.multiCategory() || (!race.getTeamScoring().overallResults() && race.getTeamScoring().categoryResults()))) {
				currentCategory = 1;
			} else {
				currentCategory = 0;
			}
			
		}
		
		// Filter the racer list in place
		long distanceId = 0;
		long categoryId = 0;
		if (currentDistance != 0) distanceId = race.raceDistances().get(currentDistance - 1).getId();
		// A single-category race always filters with category 0, whatever currentCategory holds.
		if (currentCategory != 0 && race.multiCategory()) categoryId = race.getCategories().get(currentCategory - 1).getId();
		resultList = raceTimer.getFilteredResults(distanceId, categoryId, currentGender, race.isLocal());
		
		// Recreate the points table
		scores = new TeamScores(race, resultList);
		scores.setDistanceId(distanceId);
		scores.setCategoryId(categoryId);
		scores.setGenderId(currentGender);
		scores.initTeams();
		scores.calculatePoints();
		
		resultSet = scores.getTeamPoints();
		setSortColumn(7);
	}
	
	private void initCombinedResultSets() {
		// Clear existing results lists
		resultList = new ArrayList<Racer>();
		resultSet = new ArrayList<TeamScores.TeamPoints>();
		nonQualifiedTeams = new HashMap<String, Integer>();

		// Don't allow displacers when combining
		race.getTeamScoring().setMaxDisplacers(0);

		// Switch on the combine type:
		// 1. By Distance
		// 2. By Category within each distance
		// 3. By Gender within each distance
		// 4. By Gender and Category within each distance
		
		// Check how many qualified racers each team has
		HashMap<String, Integer> qualifiedTeams = preQualifyTeams();	
		
		ArrayList<Distance> distances = race.raceDistances();
		Racer.Gender[] genderList = { Racer.Gender.Female, Racer.Gender.Male, Racer.Gender.FemaleMale };
		
		Log.d("TEAM", String.format("Combine team scores by %d", race.getTeamScoring().getCombineType()));
 
		if (race.getTeamScoring().getCombineType() == 1) {
			for (Distance d : distances) {
				ArrayList<Racer> filteredResults = raceTimer.getFilteredResults(d.getId(), 0, Racer.Gender.None);
				if (filteredResults.size() > 0) {
					TeamScores teamScores = new TeamScores(race, filteredResults);
					teamScores.setDistanceId(d.getId());
					teamScores.setPreQualifiedTeams(qualifiedTeams);
					teamScores.initTeams();
					teamScores.calculatePoints();
					combineTeamResults(teamScores);
					resultList.addAll(filteredResults);
				}
			}
		} else if (race.getTeamScoring().getCombineType() == 2) {
			for (Distance d : distances) {
				for (Category c : race.getCategories()) {
					ArrayList<Racer> filteredResults = raceTimer.getFilteredResults(d.getId(), c.getId(), Racer.Gender.None);
					if (filteredResults.size() > 0) {
						TeamScores teamScores = new TeamScores(race, filteredResults);
						teamScores.setDistanceId(d.getId());
						teamScores.setCategoryId(c.getId());
						teamScores.setPreQualifiedTeams(qualifiedTeams);
						teamScores.initTeams();
						teamScores.calculatePoints();
						combineTeamResults(teamScores);
						resultList.addAll(filteredResults);
					}
				}
			}
		} else if (race.getTeamScoring().getCombineType() == 3) {
			for (Distance d : distances) {
				for (Racer.Gender g : genderList) {
					ArrayList<Racer> filteredResults = raceTimer.getFilteredResults(d.getId(), 0, g);
					if (filteredResults.size() > 0) {
						TeamScores teamScores = new TeamScores(race, filteredResults);
						teamScores.setDistanceId(d.getId());
						teamScores.setGenderId(g);
						teamScores.setPreQualifiedTeams(qualifiedTeams);
						teamScores.initTeams();
						teamScores.calculatePoints();
						combineTeamResults(teamScores);
						resultList.addAll(filteredResults);
					}
				}
			}
		} else if (race.getTeamScoring().getCombineType() == 4) {
			for (Distance d : distances) {
				for (Category c : race.getCategories()) {
					for (Racer.Gender g : genderList) {
						ArrayList<Racer> filteredResults = raceTimer.getFilteredResults(d.getId(), c.getId(), g);
						if (filteredResults.size() > 0) {
							TeamScores teamScores = new TeamScores(race, filteredResults);
							teamScores.setDistanceId(d.getId());
							teamScores.setGenderId(g);
							teamScores.setPreQualifiedTeams(qualifiedTeams);
							teamScores.initTeams();
							teamScores.calculatePoints();
							combineTeamResults(teamScores);
							resultList.addAll(filteredResults);
						}
					}
				}
			}
		}
		
		// Sort the combined results
		setSortColumn(7);
		// Sort must come before recalcPlaces, since places are assigned in list order.
		sortTeams(resultSet);
		recalcPlaces();
		
		if (includeNonQualified) {
			// Add non-qualified teams to the list if requested
			ArrayList<String> nonQualList = new ArrayList<String>(nonQualifiedTeams.keySet());
			Collections.sort(nonQualList);
			
			Log.d("TEAM", String.format("Include %d non-qualified teams", nonQualList.size()));
			
			for (String teamName : nonQualList) {
				Team team = race.findTeam(teamName, Team.TeamType.Team);
				if (team != null) {
					TeamScores.TeamPoints points = new TeamScores.TeamPoints();
					// Non-qualified teams are appended after sorting and placing, so they get no
					// place. The adapter shows "-" for them.
					points.points = Integer.MAX_VALUE;
					points.qualified = false;
					points.team = team;
					points.displacers = 0;
					points.scorers = 0;
					points.scoringMethod = race.getTeamScoring().getType();
					resultSet.add(points);
				}
			}
		}	
	}
	private HashMap<String, Integer> preQualifyTeams() {
		HashMap<String, Integer> potentialResults = new HashMap<String, Integer>();
		HashMap<String, Integer> qualifiedTeams = new HashMap<String, Integer>();
		
		// Get a list of teams with enough racers to qualify
		for (Team team : race.getTeams()) {
			// Teams named "unattached", in any letter case, never take part in team scoring.
			if (team.getName().equalsIgnoreCase("unattached")) continue;

			if (team.getMembers() != null) {
				for (Racer racer : team.getMembers()) {
					// Clear previous points
					racer.setTeamPoints(0);
				
					if (racer.finished() && !racer.failed()) {
						if (potentialResults.containsKey(team.getName())) {
							// increment the finisher count
							Integer num = potentialResults.get(team.getName());
							potentialResults.put(team.getName(), num != null ? num + 1 : 1);
						} else {
							potentialResults.put(team.getName(), 1);
						}
					} else {
						// Add the team with no finishers to the map to avoid showing all teams as not qualified teams if no-one has finished yet
						// Particularly affects aggregate by gender or distance/category combination breakouts
						if (!potentialResults.containsKey(team.getName())) {
							potentialResults.put(team.getName(), 0);
						}
					}
				}
			} else {
				// no members
				nonQualifiedTeams.put(team.name, 0);
			}
		}
		Log.d("TEAM", String.format("Found %d potential teams", potentialResults.size()));
		
		for (String teamName : potentialResults.keySet()) {
			Integer count = potentialResults.get(teamName);
			if (count != null) {
				// Qualifies on finishers across the whole race, not per breakout. Teams with no
				// finishers go in neither map.
				if (count >= race.getTeamScoring().getMinMembers()) {
					qualifiedTeams.put(teamName, count);
				} else if (count > 0) {
					// Add to non-qualified list if 1 or more finishers 
					// don't add the team if it has no finishers in this list in case there is one from another agregate category or gender
					nonQualifiedTeams.put(teamName, count);
				}
			}
		}
		return qualifiedTeams;
	}
	private void combineTeamResults(TeamScores teamScores) {
		// Combine combined team results into this object
		for (TeamScores.TeamPoints tp : teamScores.getTeamPoints()) {
			boolean found = false;
			for (TeamScores.TeamPoints tpResult : resultSet) {
				if (tp.team.getId() == tpResult.team.getId()) {
					found = true;
					
					// The merged team would hold more racers than may score. Fill up to
					// getScoringMembers, then let each remaining new racer replace the current
					// worst scorer if it is better. Example: limit 5, 3 already held, 4 new: 2 are
					// added, and the last 2 are each compared against the worst.
					if (tpResult.qualifiedRacers.size() + tp.qualifiedRacers.size() > race.getTeamScoring().getScoringMembers()) {
						// TODO: handle combining team results where team set size > single result set size
						// Just replace for now with members that should score
						int i = 0;
						while (tpResult.qualifiedRacers.size() < race.getTeamScoring().getScoringMembers()) {
							tpResult.points += tp.qualifiedRacers.get(i).getTeamPoints();
							tpResult.qualifiedRacers.add(tp.qualifiedRacers.get(i));
							++i;
						}

						// Add remaining team members if they score better than the team's worst scorer
						for (int j = i; j < tp.qualifiedRacers.size(); ++j) {
							// Check the status of the main team and replace the lowest scoring member 
							Collections.sort(tpResult.qualifiedRacers, new RacerPointsComparator());
							if (race.getTeamScoring().getType() == 2) {
								Collections.reverse(tpResult.qualifiedRacers);
							}
							Racer lowest = tpResult.qualifiedRacers.get(tpResult.qualifiedRacers.size() - 1);
							if ((race.getTeamScoring().getType() == 0 && 
									lowest.getTeamPoints() > tp.qualifiedRacers.get(j).getTeamPoints()) ||
								(race.getTeamScoring().getType() == 2 &&
									lowest.getTeamPoints() < tp.qualifiedRacers.get(j).getTeamPoints())) {
								
								// replace the racer
								tpResult.points -= lowest.getTeamPoints();
								tpResult.points += tp.qualifiedRacers.get(j).getTeamPoints();
								tpResult.qualifiedRacers.set(tpResult.qualifiedRacers.size() - 1, tp.qualifiedRacers.get(j));
							}
						}
					} else {
						// Just add members and increment scorers 
						tpResult.points += tp.points;
						tpResult.qualifiedRacers.addAll(tp.qualifiedRacers);
					}
					break;
				}
			}
			if (!found) {
				// Make sure we don't overflow the score limit
				while (tp.qualifiedRacers.size() > race.getTeamScoring().getScoringMembers()) {
					Racer racer = tp.qualifiedRacers.get(tp.qualifiedRacers.size() - 1);
					tp.points -= racer.getTeamPoints();
					tp.qualifiedRacers.remove(tp.qualifiedRacers.size() - 1);
				}

				// Add to the final result set
				resultSet.add(tp);
			}
		}
	}
	private void recalcPlaces() {
		// Handle ties
		TeamScores.TeamPoints last = null;
		int i = 1;
		
		for (TeamScores.TeamPoints result : resultSet) {
			// Tied points share a place and the next team skips ahead. For example, points 10, 10,
			// 12 give places 1, 1, 3. This relies on resultSet already being sorted.
			if (last != null && last.points == result.points) {
				result.place = last.place;
			} else {
				result.place = i;
			}
			++i;
			last = result;
		}
	}
	private void adjustedTimeClicked() {
		// The button image shows the mode the next tap switches to, so it is set from the state
		// before toggling.
		if (race.isAdjustTimes()) {
			toolBar.setButtonImage(adjustButton, "finishtime", getString(R.string.finish_time));
		} else {
			toolBar.setButtonImage(adjustButton, "adjtime", getString(R.string.adjusted_time));
		}

		race.setAdjustTimes(!race.isAdjustTimes());
		
		initResultSets();
		listAdapter.dataSetChanged();
	}
	private void nextDistance() {
		int prevDistance = currentDistance; // keep track of start point to make sure we don't loop if no teams
		do {
			// Wraps through size+1 slots, with 0 as the all-distances aggregate. With 3 distances:
			// 1, 2, 3, 0, 1. Slot 0 is skipped unless all-racer results on a multi-distance race
			// allow it.
			currentDistance = (currentDistance + 1) % (race.raceDistances().size() + 1);
			if (currentDistance == 0 && (!race.multiDistance() || !race.getTeamScoring().allRacersResults())) {
				currentDistance = 1;
			}
			// Reset category in gender aggregate mode
			if (currentDistance == 0 && !race.getTeamScoring().genderResults()) {
				// Reset to an aggregate category
				currentCategory = 0;
			}
			initResultSets();
			// Repeat while no teams qualify, stopping back at the starting distance
		} while (prevDistance != currentDistance && scores.qualifiedTeamCount() == 0);
		
		updateView();
		listAdapter.dataSetChanged();
	}
	private void nextCategory() {
		// Category and gender cycling together
		// Skip only if the distance is aggregate
		if (currentDistance == 0 && !race.getTeamScoring().genderResults()) {
			return;
		}

		int prevCategory = currentCategory;
		Racer.Gender prevGender = currentGender; // keep track of start point to make sure we don't loop if no teams
		
		do {
			// Now cycle through gender breakouts, then resetting to None for the next category
			if (genders != Racer.Gender.None) {
				// Steps the gender by one and wraps once past the genders value, so the cycle only
				// covers the breakouts that team scoring enables.
				currentGender = Racer.Gender.fromInteger((currentGender.toInteger() + 1) % (genders.toInteger() + 1)); 
			} 
			
			// now category
			if (currentGender == Racer.Gender.None) {
				// wrapped, advance to next category
				if (currentDistance != 0) {
					if (race.getTeamScoring().categoryResults()) {
						currentCategory = (currentCategory + 1) % (race.getCategories().size() + 1);
						if (currentCategory == 0 && race.multiCategory() && !race.getTeamScoring().overallResults()) {
							currentCategory = 1;
						}
					}
				}
			}
			
			// None (both genders) is only a valid breakout for the overall aggregate. For a
			// specific category, or when overall results are off, jump straight to Female.
			if (genders != Racer.Gender.None && currentGender == Racer.Gender.None && 
					(!race.getTeamScoring().overallResults() || (currentCategory > 0))) {
				currentGender = Racer.Gender.Female;
			}
			initResultSets();
			// Repeat while no teams qualify, stopping back at the starting category and gender
		} while ((prevCategory != currentCategory || prevGender != currentGender) && scores.qualifiedTeamCount() == 0);

		updateView();
		listAdapter.dataSetChanged();
	}
		
	@Override
	public int[] initSortColumns(boolean restoreFromDb, boolean restoreFromPrevious) {
		// Set some default sort columns
		sortColumns = new int[2];
		sortColumns[0] = 0;
		sortColumns[1] = 7;
		return sortColumns;
	}
	
	private void sortTeams(ArrayList<TeamScores.TeamPoints> teams) {
		switch (sortColumns[sortColumn]) {
		case 0:
			Collections.sort(teams, new TeamScores.TeamPointsNameComparator());
			break;
		case 7:
			Collections.sort(teams, new TeamScores.TeamPointsComparator());
			break;
		}
	}	
	
	public View getHeaderView(ViewGroup parent) {
	    View view = getLayoutInflater().inflate(R.layout.teamresults_header, parent, false);	
	    TextView time = (TextView) view.findViewById(R.id.time);

	    // Scoring type 1 is time based and keeps the layout's time heading. Other types show
	    // points.
	    if (race.getTeamScoring().getType() != 1) {
	    	time.setText(R.string.Points);
	    }
	    return view;
	}
	public class TeamResultsAdapter extends ListViewAdapter {

		@Override
		public int getCount() {
			if (combined) {
				return resultSet.size();
			}
			return scores.getTeamPoints().size();
		}

		@Override
		public Object getItem(int position) {
			return resultSet.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	Holder holder;
	    	if (convertView == null) {
	    		convertView = getLayoutInflater().inflate(R.layout.teamrow, parent, false);
	    		holder = new Holder();
	    		holder.placeView = (TextView) convertView.findViewById(R.id.place);
	    		holder.nameView = (TextView) convertView.findViewById(R.id.name);
	    		holder.timeView = (TextView) convertView.findViewById(R.id.time);
	    		convertView.setTag(holder);
	    	} else {
	    		holder = (Holder)convertView.getTag();
	    	}
	    	
			TeamScores.TeamPoints result = (TeamScores.TeamPoints)getItem(position);
			if (result.qualified) {
				holder.placeView.setText(Integer.toString(result.place));		
			} else {
				holder.placeView.setText("-");
			}
			holder.nameView.setText(result.team.getName());
			if (result.qualified) {
				// Type 1 points hold a time value and are formatted with the race accuracy.
				if (race.getTeamScoring().getType() != 1) {
					holder.timeView.setText(Long.toString(result.points));
				} else {
					holder.timeView.setText(Racer.formatTime(result.points, accuracy));
				}
			} else {
				holder.timeView.setText("-");
			}
			return convertView;
		}

		private class Holder {
			public TextView placeView;
			public TextView nameView;
			public TextView timeView;
		}
	}

}
