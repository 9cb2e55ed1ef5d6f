package com.fenraro.webscorerforandroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Utility class for calculating team scores for a set of racers on an event.
 *
 */
public class TeamScores {
	/**
	 * Score of one team from calculatePoints. For non-qualified teams, place stays 0 and
	 * qualifiedRacers stays empty.
	 */
	public static class TeamPoints {
		public long points;
		public int place; // The team's place on the results list.
		public int scorers; // Number of scorers.
		public int displacers; // Number of displacers.
		public boolean qualified; // Whether or not this team qualified.
		public int scoringMethod; // The scoring method.
		public Team team;
		public ArrayList<Racer> qualifiedRacers = new ArrayList<Racer>();
	}

	/**
	 * The event
	 */
	private final Race race;

	/**
	 * Sorted and trimmed in place by initTeams, so the caller's list is changed.
	 */
	private final ArrayList<Racer> resultList;

	/**
	 * Teams with enough qualifying racers.
	 */
	private final ArrayList<Team> qualifiedTeams;

	/**
	 * Teams without enough qualifying racers.
	 */
	private final ArrayList<Team> nonQualifiedTeams;

	/**
	 * Null until calculatePoints runs.
	 */
	private ArrayList<TeamPoints> teamPoints;
	
	/**
	 * Whether teams not meeting the qualifying criteria should be listed
	 * separately.
	 */
	private boolean includeNonQualified = false;

	public ArrayList<Team> getNonQualifiedTeams() {
		return nonQualifiedTeams;
	}

	/**
	 * For showing the scores of a specific distance.
	 */
	private long distanceId;

	/**
	 * For combined categories, only include racers matching this category.
	 */
	private long categoryId;

	/**
	 * For combined gender, only include racers matching this gender.
	 */
	private Racer.Gender genderId;
	
	/**
	 * Keyed by team name; a team found here qualifies regardless of member count. Only the keys
	 * are read.
	 */
	private HashMap<String, Integer> preQualifiedTeams;

	/**
	 * Maps team id to counted finishers; removeExtraMembers reads it.
	 */
	private final HashMap<Long, Integer> memberCounts;

	public int qualifiedTeamCount() {
		return qualifiedTeams.size();
	}

	public TeamScores(Race race, ArrayList<Racer> resultList) {
		this.race = race;
		this.resultList = resultList;
		this.genderId = Racer.Gender.None;
		this.qualifiedTeams = new ArrayList<Team>();
		this.nonQualifiedTeams = new ArrayList<Team>();
		this.memberCounts = new HashMap<Long, Integer>();
		this.preQualifiedTeams = new HashMap<String, Integer>();
	}

	// Sort by time, set places, sort teams into qualified and non-qualified,
	// and remove non-score members.
	public void initTeams() {
		// Places, tie checks and point values all depend on this time order, so sorting must come
		// before calculatePlace.
		Collections.sort(resultList, new RacerTimeComparator());

		if (race.reverseResults())
			race.reverseOrderResultList(resultList);

		calculatePlace();
		qualifiedTeams.clear();
		nonQualifiedTeams.clear();
		memberCounts.clear();

		qualifyingTeams();

		// Time scoring and overall placing keep the full list, so points follow overall position.
		// Otherwise only eligible finishers remain, and positions are counted among them.
		if (race.getTeamScoring().getType() != TeamScoring.SCORING_METHOD_TIME
				&& !race.getTeamScoring().isPlaceOverall()) {
			removeNonQualifyingMembers();
			removeNonMembers();
			removeExtraMembers();
		}

	}

	/**
	 * Calculate the result place for each racer in the resultlist.
	 */
	private void calculatePlace() {

		// Tied racers share the place of the first racer in the tie run. Times of 10.0, 10.0, 11.0
		// give places 1, 1, 3.
		int i = 0;
		for (Racer racer : resultList) {
			int pl = i;
			// Check for ties.
			while (pl > 0) {
				Racer prev = resultList.get(pl - 1);
				if (!RaceUtils.isTie(racer.getOrderTime(false), prev.getOrderTime(false),
						race.getAccuracy()))
					break;
				pl--;
			}
			racer.setPlace(pl + 1);
			i++;
		}
	}

	/**
	 * Calculate the team scores based on the resultList. This method
	 * expects the resultList to have been sorted by time. The teamPoints object
	 * is also updated to include default values for non-qualified teams.
	 */
	public void calculatePoints() {
		TeamScoring teamScoring = race.getTeamScoring();
		int scoringMethod = teamScoring.getType();
		int scoringMembers = teamScoring.getScoringMembers();
		int maxDisplacers = teamScoring.getMaxDisplacers();
		boolean includeShortTeams = teamScoring.includeShortTeams();
		
		boolean timeScoreAvg = false;
		boolean timeScoreSlowest = false;
		if (race.getTeamScoring().getType() == TeamScoring.SCORING_METHOD_TIME) {
			timeScoreAvg = teamScoring.isTimeScoreAvg();
			timeScoreSlowest = teamScoring.isTimeScoreSlowest();
			maxDisplacers = 0; // no displacers in time scoring
		}
		
		teamPoints = new ArrayList<TeamPoints>();
		
		// Score the qualifying teams.
		for (Team team : qualifiedTeams) {
			TeamPoints points = new TeamPoints();
			points.team = team;
			points.qualified = true;
			points.points = 0;
			points.scorers = 0;
			points.displacers = 0;
			points.scoringMethod = scoringMethod;
			// Walks the whole list for each team. The team's first scoringMembers finishers score,
			// and the next maxDisplacers are counted as displacers.
			for (int i = 0; i < resultList.size(); i++) {
				Racer racer = resultList.get(i);
				Team membersTeam = racer.getTeam();
				if (membersTeam == null || team.getId() != membersTeam.getId())
					continue;

				if (points.scorers < scoringMembers) {
					int pl = i;
					// Check for ties.
					while (pl > 0) {
						Racer prev = resultList.get(pl - 1);
						if (!RaceUtils.isTie(racer.getOrderTime(false),
								prev.getOrderTime(false), race.getAccuracy())) {
							break;
						}
						pl--;
					}
					long team_point;
					if (scoringMethod == TeamScoring.SCORING_METHOD_POINTS) {
						points.points = points.points + pl + 1;
						team_point = pl + 1;
					} else if (scoringMethod == TeamScoring.SCORING_METHOD_HIGHPOINTS) {
						team_point = highPointsForPlace(teamScoring, pl);
						points.points = points.points + team_point;
					} else {
						// An adjusted time applies the handicap first, then adds penalties.
						if (!race.isAdjustTimes())
							team_point = racer.getRaceTime();
						else
							team_point = racer.addPenalties(racer.applyHandicap(racer.getRaceTime()));
						if (timeScoreSlowest) {
							points.points = Math.max(points.points, team_point);
						} else {
							points.points = points.points + team_point;
						}
						
					}
					racer.setTeamPoints(team_point);
					// Overwrites the place set by calculatePlace with the place used for scoring.
					racer.setPlace(pl + 1);	
					points.qualifiedRacers.add(racer);
					points.scorers++;
				} else {
					// Once scorers and displacers are both full, later members cannot affect this
					// team, so the scan stops.
					if (points.displacers >= maxDisplacers)
						// No more scorers or displacers possible for this team.
						break;
					else
						points.displacers++;
				}
			}
			
			// Each missing scorer is charged the next place after the last racer. With 20 racers
			// and 1 of 3 scorers, 21 and 22 are added. includeShortTeams is true only for
			// low-points scoring.
			long defaultPoints = resultList.size() + 1;
			// If including teams with fewer than minimum scoring members,
			// then assign them the next available place points.
			while (includeShortTeams && points.scorers < scoringMembers) {
				points.points += defaultPoints;
				points.scorers++;
				defaultPoints++;
			}

			// Long division truncates, so times of 7 and 8 average to 7.
			if (timeScoreAvg && points.scorers > 0) {
				points.points /= points.scorers;
			}
			teamPoints.add(points);
		}

		// Add non-qualified teams to end of the team points list.
		if (!race.getTeamScoring().combinedResults() && includeNonQualified) {
			for (Team team : nonQualifiedTeams) {
				TeamPoints points = new TeamPoints();
				points.team = team;
				points.qualified = false;
				// The points value does not decide ordering; TeamPointsComparator already puts
				// unqualified teams after every qualified one.
				points.points = Integer.MAX_VALUE;
				points.scorers = 0;
				points.displacers = 0;
				points.scoringMethod = scoringMethod;
				teamPoints.add(points);
			}
		}

		// Order by teams points for listing.
		Collections.sort(teamPoints, new TeamPointsComparator());
		// Finalize the place based on position and ties.
		int place = 1;		
		TeamPoints lastPoints = null;
        // Only the first qualifiedTeams.size() entries get a place; after sorting, these are the
        // qualified teams. Equal points share the earlier place, so 10, 10, 12 give 1, 1, 3.
        for (int i=0; i<qualifiedTeams.size(); i++) {
            TeamPoints points = teamPoints.get(i);
            points.place = i + 1;
            if (lastPoints != null) {
				if (points.points == lastPoints.points) {
					points.place = place;
				} else {
					place = points.place;
				}
			}
			lastPoints = points;
        }
		
	}

	/**
	 * Calculate the team points earned for this racer.
	 */
	public int racerPoints(Racer racer) {
		int points = 0;
		// Returns 0 for a non-finisher and -1 for a racer not in the list.
		if (!racer.completed())
			return points;

		points = resultList.indexOf(racer);
		if (points < 0) {
			return points;
		}
		// Adjust for ties.
		while (points > 0) {
			Racer prev = resultList.get(points - 1);
			if (!race.isAdjustTimes()) {
				if(prev.getRaceTimeWithAccuracy() < racer.getRaceTimeWithAccuracy())
					break;
			} else {
				if (prev.addPenalties(prev.applyHandicap(prev.getRaceTime())) < 
						racer.addPenalties(racer.applyHandicap(racer.getRaceTime())))
					break;
			}
			
			points--;
		}
		
		TeamScoring teamScoring = race.getTeamScoring();
		if (teamScoring.getType() == TeamScoring.SCORING_METHOD_HIGHPOINTS) {
			return (int)highPointsForPlace(teamScoring, points);
		} else {
			return points + 1;
		}

	}

	// Get the number of points given for first place.
	private long pointsForFirstPlace(TeamScoring teamScoring) {
		// With useNumberOfRacers, the configured value acts as a floor. A configured 10 with 15
		// racers gives 15; with 8 racers it gives 10.
		long pointsForFirst = resultList.size();
		if (teamScoring.getType() == TeamScoring.SCORING_METHOD_HIGHPOINTS) {
			if (resultList.size() > teamScoring.getPointsForFirst()
					&& teamScoring.useNumberOfRacers())
				pointsForFirst = resultList.size();
			else
				pointsForFirst = teamScoring.getPointsForFirst();
		}
		return pointsForFirst;
	}
	
	/**
	 * The place is zero-based. The custom table is keyed by one-based place, and
	 * SparseIntArray.get returns 0 for a missing key. Otherwise points drop by one per place and
	 * stop at 0: with 10 for first, index 3 gets 7 and index 10 onward gets 0.
	 */
	private long highPointsForPlace(TeamScoring teamScoring, int place) {
		if (teamScoring.customHighPoints()) {
			return teamScoring.getCustomPoints().get(place + 1);	
		} else {
			return Math.max(pointsForFirstPlace(teamScoring) - place, 0);
		}
		
	}

	/**
	 * Identify teams with members that qualify for team scoring.
	 */
	private void qualifyingTeams() {
		
		HashMap<Long, Team> qualifiedTeams = new HashMap<Long, Team>();
		HashMap<Long, Team> nonQualifiedTeams = new HashMap<Long, Team>();
		boolean includePartialTeams = race.getTeamScoring().includeShortTeams();
		// Low points and plain time scoring need enough finishers for every scorer. High points
		// and average time need only minMembers.
		int criteria = Math.max(race.getTeamScoring()
				.getScoringMembers(), race.getTeamScoring().getMinMembers());
		if (race.getTeamScoring().getType() == TeamScoring.SCORING_METHOD_HIGHPOINTS || 
			(race.getTeamScoring().getType() == TeamScoring.SCORING_METHOD_TIME && 
				race.getTeamScoring().isTimeScoreAvg()))
			criteria = race.getTeamScoring().getMinMembers();
		

		// Find all of the qualifying teams.
		if (distanceId == 0 && categoryId == 0 && genderId == Racer.Gender.None) {
			// If not limited to a combined category
			for (Racer racer : resultList) {
				Team racersTeam = racer.getTeam();
				// A team named unattached, in any letter case, is never scored.
				if (racersTeam != null
						&& racersTeam.getName().compareToIgnoreCase(
								"unattached") != 0) {
					// Number of racers in the same team.
					int size = 0;
					// Teams already seen skip counting. So do teams listing too few members to
					// reach criteria, and on first sighting those go to the non-qualified map.
					if ((racersTeam.getMembers().size() < criteria && !includePartialTeams && 
							!preQualifiedTeams.containsKey(racersTeam.getName()))
							|| qualifiedTeams.containsKey(racersTeam.getId())
							|| nonQualifiedTeams.containsKey(racersTeam.getId())) {
						if (!qualifiedTeams.containsKey(racersTeam.getId())
								&& !nonQualifiedTeams.containsKey(racersTeam
										.getId())) {
							nonQualifiedTeams.put(racersTeam.getId(),
									racersTeam);
						}
					} else {
						// Check for matching members
						for (Racer teamMember : racersTeam.getMembers()) {
							// Counts completed members from the team's full roster, not only those
							// in resultList.
							if (teamMember.completed())
								size++;
						}

						if (size >= criteria
								|| (includePartialTeams && size > 0)
								|| preQualifiedTeams
										.containsKey(racersTeam.getName())) {
							qualifiedTeams
									.put(racersTeam.getId(), racersTeam);
						} else {
							nonQualifiedTeams.put(racersTeam.getId(),
									racersTeam);
						}
					}

					// Only the first sighting is recorded; later sightings of the same team have
					// size 0.
					if (!memberCounts.containsKey(racersTeam.getId())) {
						memberCounts.put(racersTeam.getId(), size);
					}
				}
			}
		} else {
			// Team within a combined category, count only those that match.
			for (Racer racer : resultList) {
				Team racersTeam = racer.getTeam();
				if (racersTeam != null
						&& racersTeam.getName().compareToIgnoreCase(
								"unattached") != 0
						&& !qualifiedTeams.containsKey(racersTeam.getId())
						&& !nonQualifiedTeams.containsKey(racersTeam.getId())) {
					int size = 0;
					if ((racersTeam.getMembers().size() < criteria && !includePartialTeams && 
							!preQualifiedTeams.containsKey(racersTeam.getName()))
							|| qualifiedTeams.containsKey(racersTeam.getId())) {
						// Not enough members to qualify.
					} else {
						// Counts only finishers present in resultList, further limited by gender
						// when one is set.
						size = matchingMembers(racersTeam);
					}

					if (size >= criteria
							|| (includePartialTeams && size > 0)
							|| (preQualifiedTeams.containsKey(racersTeam.getName()))) {
						qualifiedTeams
								.put(racersTeam.getId(), racersTeam);
					} else {
						nonQualifiedTeams.put(racersTeam.getId(), racersTeam);
					}
					if (!memberCounts.containsKey(racersTeam.getId()))
						memberCounts.put(racersTeam.getId(), size);
				}
			}
		}

		// HashMap values come out in no set order; calculatePoints sorts the teams later.
		this.qualifiedTeams.addAll(qualifiedTeams.values());
		this.nonQualifiedTeams.addAll(nonQualifiedTeams.values());

	}

	/**
	 * Count the number of team members that meet the category requirements.
	 * 
	 * @param team
	 *            The team to search.
	 * @return The number of team members that meet the category requirements.
	 */
	private int matchingMembers(Team team) {
		int matches = 0;
		for (Racer racer : resultList) {
			Team racersTeam = racer.getTeam();
			if (racer.completed() && racersTeam != null
					&& racersTeam.getId() == team.getId()) {

				if (genderId == Racer.Gender.None)
					matches++;
				else if (racer.getGender() == genderId)
					matches++;
			}
		}
		return matches;
	}

	/**
	 * Remove racers from the resultslist who not qualify for team scoring.
	 */
	private void removeNonQualifyingMembers() {
		if (nonQualifiedTeams.size() == 0)
			return;

		// Removing from the end keeps the unvisited indexes valid.
		for (int i = resultList.size() - 1; i >= 0; i--) {
			Racer racer = resultList.get(i);
			Team team = racer.getTeam();

			if (team != null) {
				boolean found = false;
				for(Team unqualified : nonQualifiedTeams) {
					if(unqualified.getId() == team.getId()) {
						found = true;
						break;
					}
				}
				
				if (found) {
					resultList.remove(i);
				}
			}
		}
	}

	/**
	 * Remove nonfinishers and racers without a team from the resultslist.
	 */
	private void removeNonMembers() {
		for (int i = resultList.size() - 1; i >= 0; i--) {
			Racer racer = resultList.get(i);
			Team team = racer.getTeam();

			if (!racer.completed() || team == null
					|| team.getName().compareToIgnoreCase("unattached") == 0) {
				resultList.remove(i);
			}
		}
	}

	/**
	 * Remove excess team members from resultslist.
	 */
	private void removeExtraMembers() {
		int scoringMembers = race.getTeamScoring().getScoringMembers();
		int maxDisplacers = race.getTeamScoring().getMaxDisplacers();
		for (Team team : qualifiedTeams) {
			Integer memberCount = memberCounts.get(team.getId());
			// Keeps each team's first scoringMembers + maxDisplacers finishers in the list. With 3
			// scorers and 2 displacers, the sixth and later finishers are removed.
			if (memberCount != null
					&& memberCount.intValue() > scoringMembers + maxDisplacers) {
				ArrayList<Integer> indexes = new ArrayList<Integer>();
				for (Racer member : team.getMembers()) {
					int index = resultList.indexOf(member);
					if (index >= 0)
						indexes.add(index);
				}
				Collections.sort(indexes);
				
				// Indexes are removed highest first so the lower ones still point at the same
				// racers.
				for (int i = indexes.size() - 1; i >= scoringMembers + maxDisplacers; i--) {
					int index = indexes.get(i).intValue();
					resultList.remove(index);
				}
			}
		}
	}

	/**
	 * Return the scorers and displacers of a given team.
	 */
	public ArrayList<Racer> teamMembers(Team team) {
		ArrayList<Racer> teamRacers = new ArrayList<Racer>(team.getMembers());

		// Filters by distance and category only. Gender is passed as None, so every gender is
		// kept.
		teamRacers = RaceUtils.filterRacerList(teamRacers, distanceId,
				categoryId, Racer.Gender.None, true);

		Collections.sort(teamRacers, new RacerTimeComparator());
		return teamRacers;
	}

	/**
	 * Returns true if this team met the criteria to be included in the team
	 * standings.
	 */
	public boolean isQualifiedTeam(Team team) {
		if (qualifiedTeams != null) {
			for (Team qualifiedTeam : qualifiedTeams) {
				if (qualifiedTeam.getId() == team.getId())
					return true;
			}
		}
		return false;
	}
	
	public ArrayList<TeamPoints> getTeamPoints() {
		return teamPoints;
	}

	/**
	 * For sorting team's points.
	 */
	public static class TeamPointsComparator implements Comparator<TeamPoints> {

        @Override
        public int compare(TeamPoints o1, TeamPoints o2) {
            // Qualified teams always come first. High points then sort descending and other
            // methods ascending, and equal points fall back to case-sensitive name order.
            if (o1.qualified && !o2.qualified)
                return -1;
            if (!o1.qualified && o2.qualified)
                return 1;

			if (o1.points != o2.points) {
				if (o1.scoringMethod == TeamScoring.SCORING_METHOD_HIGHPOINTS)
					return (int) (o2.points - o1.points);
				else
					return (int) (o1.points - o2.points);
			}
			
            return o1.team.getName().compareTo(o2.team.getName());
        }
	}
	
	public static class TeamPointsNameComparator implements Comparator<TeamPoints> {

        @Override
        public int compare(TeamPoints o1, TeamPoints o2) {
            // Qualified teams come first, then case-insensitive name order.
            if (o1.qualified && !o2.qualified)
                return -1;
            if (!o1.qualified && o2.qualified)
                return 1;

            return o1.team.getName().compareToIgnoreCase(o2.team.getName());
        }
	}

	public long getDistanceId() {
		return distanceId;
	}

	public void setDistanceId(long distanceId) {
		this.distanceId = distanceId;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public Racer.Gender getGenderId() {
		return genderId;
	}

	public void setGenderId(Racer.Gender genderId) {
		this.genderId = genderId;
	}

	public HashMap<String, Integer> getPreQualifiedTeams() {
		return preQualifiedTeams;
	}

	public void setPreQualifiedTeams(HashMap<String, Integer> preQualifiedTeams) {
		this.preQualifiedTeams = preQualifiedTeams;
	}

}
