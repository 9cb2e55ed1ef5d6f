/*
 * Models a race team as a list of member racers whose team link is kept in step with that list,
 * and saves it through the application's database helper. The team's type decides which of a
 * racer's two team links add, remove and removeAll change. Members are loaded either by id lookup
 * in the race or as relay team members.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Team extends RaceObject {
	public static final int MAX_TEAMNAME_LEGTH = 40;

	private int		wsTeamId;
	private TeamType		type = TeamType.Team;
	/**
	 * Codes map to types through a static table built once from values(); fromInteger returns null
	 * for a code with no type.
	 */
	public enum TeamType {
		Team(0),
		Team2(1);
		
		private final int intValue;
		
		private TeamType(int value) {
			intValue = value;
		}
		
		public int toInteger() {
			return intValue;
		}
		
		private static final Map<Integer, TeamType> intToEnum = new HashMap<Integer, TeamType>();
		static {
			for(TeamType action: TeamType.values())
				intToEnum.put(action.toInteger(), action);
		}
		
		public static TeamType fromInteger(int id) {
			return intToEnum.get(id);
		}
	};

	private ArrayList<Racer>	members;

	// keep one racer per team; racers without a team are all kept
	public static ArrayList<Racer> dropDuplicateMembers(ArrayList<Racer> members) {
		ArrayList<Racer> filteredMembers = new ArrayList<Racer>();

		Team lastTeam = null;
		
		for(int i = 0; i < members.size(); ++i) {
			Racer member = members.get(i);
			
			// Skipping a racer from the same team as the previous one avoids the list scan below
			// for runs of teammates; a team that shows up again later is caught by teamIncluded.
			// Teams are matched by reference.
			if(lastTeam != null && member.getTeam() != null && member.getTeam() == lastTeam)
				continue;
				
			if(member.getTeam() == null || !Team.teamIncluded(filteredMembers, member.getTeam()))
				filteredMembers.add(member);
			
			lastTeam = member.getTeam();
		}
		
		return filteredMembers;
	}
	
    /**
     * Compares by reference, so a distinct Team object with equal content is not found.
     */
    public static boolean teamIncluded(ArrayList<Racer> members , Team candidate) {
    	for(Racer member : members) {
    		if(member.getTeam() == candidate)
    			return true;
    	}
    	
    	return false;
    }
    
	public Team(Race race, String name) {
		super(0, name);
		
		this.raceId = race.getId();
		this.race = race;
		this.members = new ArrayList<Racer>();
	}

	@Override
	public void inflate(Race race) {
		this.race = race;
	}

	@Override
	public void deflate() {
	}

	public void save() {
		DatabaseOpenHelper 	db = FenraroApplication.getInstance().getDatabase();

		// A team is inserted while its id is 0 and updated otherwise.
		if(id == 0)
			db.insertTeam(this);
		else
			db.updateTeam(this);
	}

	public void savePostChanges() {
		DatabaseOpenHelper 	db = FenraroApplication.getInstance().getDatabase();

		db.updateTeamPostData(this);
	}

	public void loadMembers() {
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		
		List<Long>	ids = db.getTeamMemberIds(id);
		
		// Appends to the current list; ids with no matching racer in the race are skipped.
		for(long id : ids) {
			Racer member = race.findRacer(id);
			
			if(member != null)
				members.add(member);
		}
	}
	
	public void loadRelayTeamMembers() {
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
		// Replaces the list rather than appending to it.
		members = db.getTeamMembers(race, id, Racer.RacerType.RelayTeamMember.toInteger());
	}
	
	public void add(Racer racer) {
		synchronized(this) {
			// Adding a racer twice does nothing; the racer's link is set only when it is newly
			// added.
			if(!members.contains(racer)) {
				members.add(racer);
				
				if(type == TeamType.Team)
					racer.setTeam(this);
				else
					racer.setTeam2(this);
			}
		}
	}
	
	public void remove(Racer racer) {
		synchronized(this) {
			members.remove(racer);
			
			if(type == TeamType.Team)
				racer.setTeam(null);
			else
				racer.setTeam2(null);
		}
	}

	public void removeAll() {
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();

		db.beginTransaction();
		try {
			// Each racer's link is cleared and saved in one transaction; the list is cleared only
			// after the transaction ends, and not at all if a save throws.
			for(Racer racer : members) {
				if(type == TeamType.Team)
					racer.setTeam(null);
				else 
					racer.setTeam2(null);
				
				racer.save(false);
			}
			
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}

		synchronized(this) {
			members.clear();
		}
	}
	
	public Racer getLapOwner(int lapIndex) {
		// relay specific
		if(type == TeamType.Team && race.mixedRelayRace()) {
			for(Racer member : members) {
				Lap lap = member.getLap(lapIndex);
				
				if(lap != null && !lap.isInherited())
					return member;
			}
		}
		
		return null;
	}
	
	public ArrayList<Racer> filterMembers(long distanceId, long categoryId, Racer.Gender genderId) {
		return RaceUtils.filterRacerList(members, distanceId, categoryId, genderId);
	}
	
	public ArrayList<Racer> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<Racer> members) {
		this.members = members;
	}

	public TeamType getType() {
		return type;
	}

	public void setType(TeamType type) {
		this.type = type;
	}

	public int getWsTeamId() {
		return wsTeamId;
	}

	public void setWsTeamId(int wsTeamId) {
		this.wsTeamId = wsTeamId;
	}
	
}
