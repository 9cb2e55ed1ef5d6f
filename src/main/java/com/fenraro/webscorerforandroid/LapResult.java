package com.fenraro.webscorerforandroid;

import java.util.ArrayList;
import java.util.Collections;

// ************************************************************************
// LapResult
// This class encapsulates an instace of a result as viewed by a single lap
// *****************************************************/

public class LapResult {
	/**
	 * Bit flags packed into flags. Each setter changes only its own bit, and clone() copies them
	 * all at once.
	 */
	private static final int FLAG_NEW_SPLIT_TIME  = 0x0001;
	private static final int FLAG_EXISTING_SPLIT  = 0x0002;
	private static final int FLAG_TEMP_SPLIT      = 0x0004;

	private int     number;         // lap number
	private long    time;           // elapsed time	from race start 
	private long    lapTime;        // lap time
	private int     rank;           // overall rank position
	private int     lapRank;        // rank within lap 
	private long    diffToLeader;   // delta from leader of this lap
	private long    editedLapTime;  // edited lap time
	private int     flags;          // various flags
	private int     bib;
	private int     place;          // place
	private Racer   racer;
	private Tap     tap;            // this is the scorer Tap
	private String  editBuffer;

    /**
     * Zero means "no time" and sorts after any positive value. Examples: (0, 5) gives 1, (3, 5)
     * gives negative, (0, 0) gives 0. Negative values go through Long.compare.
     */
    public static int compareLongs(long l1, long l2)
    {
        if (l1 == 0 && l2 > 0)
            return 1;
        else
        if (l2 == 0 && l1 > 0)
            return -1;
        else
            return Long.compare(l1, l2);
    }

    public static void sortByResultsOrder(ArrayList<LapResult> results, Race race)
    {
        // Equal times fall back to bib order, and failed racers are ordered by time like everyone
        // else. Reversing flips the tie order too.
        Collections.sort(results, new LapResultTimeComparator(true/* ignore failed state*/));
        if (race.reverseResults())
            Collections.reverse(results);
    }

    public static  ArrayList<LapResult> dropDuplicateTeamMembers(ArrayList<LapResult> results)
    {
        return dropDuplicateTeamMembers(results, false);
    }

    /**
     * Keeps the first result of each team in input order, so sort the list first. Results with no
     * team are always kept. With resolveInherited, a kept entry whose lap is inherited is replaced
     * by the team member whose same-numbered lap is not inherited.
     */
    public static  ArrayList<LapResult> dropDuplicateTeamMembers(ArrayList<LapResult> results, boolean resolveInherited)
    {
        ArrayList<LapResult> fResults = new ArrayList<LapResult>();
        Team team = null;
        for (int i = 0; i < results.size(); i++) {
            LapResult lr = results.get(i);
            Racer racer = lr.getRacer();
            // team holds the previous team, so consecutive members are skipped without a scan.
            // teamIncluded() catches members that are not adjacent. Teams are compared by
            // reference, and every result needs a non-null racer.
            if (team == null || racer.getTeam() == null || racer.getTeam() != team)
            {
                if (racer.getTeam() == null || !teamIncluded(fResults, racer.getTeam()))
                    fResults.add(lr);
                team = racer.getTeam();
            }
        }
        if (!resolveInherited)
            return fResults;
        // now make sure that lap owner is not the alternate runner of the team
        for (int i = 0; i < fResults.size(); i++)
        {
            LapResult lr = fResults.get(i);
            Racer racer = lr.getRacer();
            if (racer.getTeam() != null)
            {
                Lap lap = racer.getLap(lr.number);
                if (lap != null && lap.isInherited())
                {
                    // Searches the full input, because the owner may have been dropped as a
                    // duplicate. If no owner is found, the inherited entry stays.
                    LapResult lr1 = findLapOwner(results, racer.getTeam());
                    if (lr1 != null)
                        fResults.set(i, lr1);

                }
            }
        }
        return fResults;
    }

    private static LapResult findLapOwner(ArrayList<LapResult> results, Team team)
    {
        for (LapResult lr : results)
        {
            Racer f = lr.getRacer();
            // Teams are matched by id here but by reference in teamIncluded().
            if (f.getTeam() != null && f.getTeam().getId() == team.getId())
            {
                Lap lap = f.getLap(lr.number);
                if (lap != null && !lap.isInherited())
                    return lr;
            }
        }
        return null;
    }

    public static boolean teamIncluded(ArrayList<LapResult> results, Team team)
    {
        for (LapResult lr : results)
        {
            Racer r = lr.getRacer();
            if (r != null && r.getTeam() == team)
                return true;
        }
        return false;
    }

    @Override
    public LapResult clone() {
		try {
			super.clone();
		} catch (CloneNotSupportedException e) {
		}
		LapResult r = new LapResult();

		r.setNumber(number);
		r.setTime(time);
		r.setLapTime(lapTime);
		r.setEditedLapTime(editedLapTime);
		r.setRacer(racer);
		r.setLapRank(lapRank);
		r.setRank(rank);
		r.setDiffToLeader(diffToLeader);
		r._setFlags(flags);
		r.setBib(bib);
		r.setPlace(place);
		r.setTap(tap);
		return r;
	}

	// @method public int getNumber()
	//
	// get lap number
	// ------
	public int getNumber() {
		return number;
	}

	// @method public void setNumber(int n)
	//
	// set lap number
	// ------
	public void setNumber(int n) {
		number = n;
	}

	// @method public long getTime()
	//
	// get race time for this result
	// ------
	public long getTime() {
		return time;
	}

	// @method public void setTime(long t)
	//
	// set result time
	// ------
	public void setTime(long t) {
		time = t;
	}

    public long getCurrentTime() {
        // For lap 1 with no recorded elapsed time, the lap time is the elapsed time. Example:
        // number 1, time 0, lapTime 65000 gives 65000.
        return time == 0 && number == 1 ? lapTime : time;
    }

	// @method public Racer getRacer()
	//
	// get racer owning this result
	// ------
	public Racer getRacer() {
		return racer;
	}

	// @method public void setRacer(Racer r)
	//
	// set racer associated with this result
	// ------
	public void setRacer(Racer r) {
		racer = r;
	}

	// @method public int getRank()
	//
	// get overall rank by time
	// ------
	public int getRank() {
		return rank;
	}

	// @method public void setRank(int rank)
	//
	// set overall rank by time
	// ------
	public void setRank(int rank) {
		this.rank = rank;
	}

	// @method public long getLapTime()
	//
	// get lap time for this result
	// ------
	public long getLapTime() {
		return lapTime;
	}

	// @method public void setLapTime(long t)
	//
	// set result lap time
	// ------
	public void setLapTime(long t) {
		lapTime = t;
	}

	// @method public int getLapRank()
	//
	// get lap rank by lap number
	// ------
	public int getLapRank() {
		return lapRank;
	}

	// @method public void setLapRank(int n)
	//
	// set lap rank
	// ------
	public void setLapRank(int n) {
		lapRank = n;
	}

	// @method public long getDiffToLeader()
	//
	// get time diff to leader of this lap
	// ------
	public long getDiffToLeader() {
		return diffToLeader;
	}

	// @method public void setDiffToLeader(long diff)
	//
	// set laps diff to this lap leader
	// ------
	public void setDiffToLeader(long diff) {
		diffToLeader = diff;
	}

	// @method public long getEditedLapTime()
	//
	// get edited lap time
	// ------
	public long getEditedLapTime() {
		return editedLapTime;
	}

	// @method public void setEditedLapTime(long e)
	//
	// set edited lap time
	// ------
	public void setEditedLapTime(long e) {
		editedLapTime = e;
	}

	// @method public boolean isNewSplitTime()
	//
	// return if this is a new split time 
	// ------
	public boolean isNewSplitTime() {
		return (flags & FLAG_NEW_SPLIT_TIME) != 0;
	}

	// @method public void setNewSplitTime(boolean s)
	//
	// set or reset if new split time 
	// ------
	public void setNewSplitTime(boolean newSplitTime) {
		if (newSplitTime)
			flags |= FLAG_NEW_SPLIT_TIME;
		else
			flags &= ~FLAG_NEW_SPLIT_TIME;
	}


	// @method public boolean isExistingSplit()
	//
	// return if split time already exists
	// ------
	public boolean isExistingSplit() {
		return (flags & FLAG_EXISTING_SPLIT) != 0;
	}

	// @method public void setExistingSplit(boolean b)
	//
	// set to true if split time already exists
	// ------
	public void setExistingSplit(boolean existingSplit) {
		if (existingSplit)
			flags |= FLAG_EXISTING_SPLIT;
		else
			flags &= ~FLAG_EXISTING_SPLIT;
	}

	// @method public boolean isTempSplit()
	//
	// return if split is allocated temporarily
	// ------
	public boolean isTempSplit() {
		return (flags & FLAG_TEMP_SPLIT) != 0;
	}

	// @method public void setTempSplit(boolean t)
	//
	// set to true if split is allocated temporarily
	// ------
	public void setTempSplit(boolean tempSplit) {
		if (tempSplit)
			flags |= FLAG_TEMP_SPLIT;
		else
			flags &= ~FLAG_TEMP_SPLIT;
	}

	// @method public int  getBib()
	//
	// get bib
	// ------
	public int getBib() {
		return bib;
	}

	// @method public void setBib(int b)
	//
	// set bib
	// ------
	public void setBib(int b) {
		bib = b;
	}

    // @method public int getPlace()
	//
	// get place
	// ------
	public int getPlace() {
		return place;
	}

	// @method public void setPlace(int p)
	//
	// set place
	// ------
	public void setPlace(int p) {
		place = p;
	}

	// @method  public Tap getTap()
	//
	// get Tap associated with this result
	// ------
	public Tap getTap() {
		return tap;
	}

	// @method public void setTap(Tap k)
	//
	// set the Tap associated with this result
	// ------
	public void setTap(Tap k) {
		tap = k;
	}

	// @method public String getEditBuffer()
	//
	// get edit buffer for this result
	// ------
	public String getEditBuffer() {
		return editBuffer;
	}

	// @method public void setEditBuffer(String s)
	//
	// set to edit buffer for this result
	// ------
	public void setEditBuffer(String s) {
		editBuffer = s;
	}

	// @method public int getFlags()
	//
	// get all flags
	// ------
	public int getFlags() {
		return flags;
	}

	// @method public void _setFlags(int f)
	//
	// set all flags
	// ------
	public void _setFlags(int f) {
		flags = f;
	}
}
