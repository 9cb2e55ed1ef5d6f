/*
 * Models one race wave: its creation type, a bit set of status flags, a start offset, a start
 * interval, optional distance and category links, and a list of member racers. Racers are loaded
 * on first use through getRacers, which asks the database for racer ids and resolves each one
 * against the race. After a wave is loaded, inflate must run to re-attach the race and resolve the
 * distance and category ids. save inserts the wave while its id is 0 and updates it afterwards.
 * add, _add, remove and the clear in removeAll lock on the wave itself.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;

public class Wave extends RaceObject
{
    public static final int		MAX_WAVENAME_LEGTH		  =       81;
    public static final int		MAX_WAVENAME_LEGTH_V12    =       40;
 
    public static final int		WAVE_TYPE_USER_CREATED    =        0;
    public static final int		WAVE_TYPE_AUTO_CREATED    =        1;

    /**
     * Status values are single bits, so flags combine and are set or cleared independently; 0x0003
     * means both started and finished.
     */
    public static final int		WAVE_STATUS_STARTED 	  = 0x0001;
    public static final int		WAVE_STATUS_FINISHED	  = 0x0002;
    public static final int		WAVE_STATUS_CHIPSTART_EXPIRED
                                                          = 0x0004;

    /**
     * Holds a WAVE_TYPE_* value; inflate keeps distance and category links only when this is
     * WAVE_TYPE_AUTO_CREATED.
     */
    private int                 type;
    /**
     * -1 means no interval is set: isConfigured only accepts values >= 0, and
     * WaveIntervalComparator sorts negative intervals last.
     */
    private int                 interval;
    private int                 originalInterval;
    /**
     * An offset that hasHipStartTimeExpired adds to the race start time and compares with
     * currentTimeMillis, so it is in milliseconds; it is -1 when new and restart sets it to 0.
     */
    private long                startTime;
    private int                 status;
    private long                distanceId;
    private long                categoryId;
    private Distance            distance;
    private Category            category;
    /**
     * An empty list makes getRacers reload from the database, so an empty wave queries again on
     * every call.
     */
    private ArrayList<Racer>	racers;
    
	public Wave(Race race, String name)
	{
	    this(race, name, WAVE_TYPE_USER_CREATED);
	}
	 
    public Wave(Race race, String name, int type)
    {
        // An id of 0 makes the first save call insert rather than update.
        super(0, name);

        this.raceId   = race.getId();
        this.race     = race;

        this.type     = type;

        interval      = -1;
        startTime     = -1;
        originalInterval = -1;

        this.racers = new ArrayList<Racer>();
    }

    public void save ()
    {
        DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();

        if (getId() == 0)
            database.insertWave(this);
        else
            database.updateWave(this);
    }

    /**
     * Call after loading from storage. For user-created waves the ids are zeroed, so a later save
     * stores no distance or category for them.
     */
    public void inflate (Race race)
    {
        this.race = race;
        
        if (isAutoCreated())
        {
            if (distanceId > 0)
                this.distance = race.getDistance(distanceId);
 
            if (categoryId > 0)
                this.category = race.getCategory(categoryId);
        }
        else
        {
            distanceId = 0;
            categoryId = 0;
        }
    }

    public void deflate ()
    {
    }

    /**
     * Appends to the current list without clearing it, so getRacers only calls it while the list
     * is empty. Ids with no matching racer in the race are skipped.
     */
    public void loadRacers ()
    {
    	ArrayList<Long> ids = FenraroApplication.getInstance().getDatabase().getRacersForWave(getId());
    	
        // The race is unset if inflate has not run yet, so the current race is used instead.
        if (race == null)
        	race = FenraroApplication.getInstance().getCurrentRace();

    	for (Long id : ids)
        {
        	Racer racer = race.findRacer(id);
        	
        	if (racer == null)
        		continue;
        	
            racers.add(racer);
        }
    }

    /**
     * contains keeps a racer from being listed twice; _add skips this check, so its caller must
     * make sure the racer is not already present.
     */
    public void add (Racer racer)
    {
        synchronized (this)
        {
            if (!racers.contains(racer))
                racers.add(racer);
        }
    }

    public void _add (Racer racer)
    {
        synchronized (this)
        {
            racers.add(racer);
        }
    }

    public void remove (Racer racer)
    {
        synchronized (this)
        {
            racers.remove(racer);
            // Only the in-memory racer is detached here; nothing is saved.
            racer.setWaveId(0);
        }
    }

    /**
     * Every racer is detached and saved inside one database transaction. endTransaction in finally
     * commits only if setTransactionSuccessful was reached, so an exception rolls back all the
     * saves and propagates before the list is cleared.
     */
    public void removeAll ()
    {
        DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();

        database.beginTransaction();

        try
        {
        	for (Racer racer : racers)
            {
                racer.setWave(null);
                racer.setWaveId(0);
                racer.save(false);
            }
     
        	database.setTransactionSuccessful();
        }
        finally
        {
        	database.endTransaction();
        }

        synchronized (this)
        {
            racers.clear();
        }
    }
    
    public void restart (boolean save)
    {
    	// Clears every status flag at once (started, finished and chip start expired), not only
    	// the started bit.
    	setStatus(0);
    	setStartTime(0);

    	if (save)
    		save();
    }
    
    /**
     * True only for a started wave. In a race that records starts only, it is always true;
     * otherwise it becomes false once any member has finished.
     */
    public boolean canRestart ()
    {
    	if (!started())
    		return false;

    	if (race.recordStartOnly())
    		return true;
    	
        for (Racer racer : racers)
        {
            if (racer.finished())
                return false;
        }

        return true;
    }

    public boolean anyFailedRacers()
	{
        for (Racer racer : racers)
        {
            if (racer.failed())
                return true;
        }

        return false;
	}

    public boolean anyUnfinishedRacers()
    {
        for (Racer racer : racers)
        {
            // Uses done() rather than finished(), so this counts racers that have neither finished
            // nor reached another final state.
            if (!racer.done())
                return true;
        }

        return false;
    }

    public boolean includeInStartlist (boolean includeDNS)
    {
    	return !started() &&
    		   getRacerCount(includeDNS) > 0;
    }

    public boolean started ()
	{
		return (status & WAVE_STATUS_STARTED) != 0;
	}

	public void setStarted (boolean started)
	{
		if (started)
			status |= WAVE_STATUS_STARTED;
		else
			status &= ~WAVE_STATUS_STARTED;
	}

	public boolean finished ()
	{
		return (status & WAVE_STATUS_FINISHED) != 0;
	}

	public void setFinished (boolean finished)
	{
		if (finished)
			status |= WAVE_STATUS_FINISHED;
		else
			status &= ~WAVE_STATUS_FINISHED;
	}

	public boolean chipStartExpired ()
	{
		return (status & WAVE_STATUS_CHIPSTART_EXPIRED) != 0;
	}

	public void setChipStartExpired (boolean chipStartExpired)
	{
		if (chipStartExpired)
			status |= WAVE_STATUS_CHIPSTART_EXPIRED;
		else
			status &= ~WAVE_STATUS_CHIPSTART_EXPIRED;
	}
	
    /**
     * For example, a race start of 1,000,000 ms, a wave offset of 30,000 and a 60 s chip delay
     * expire once now passes 1,090,000. The cast to long keeps the seconds-to-milliseconds product
     * from overflowing int.
     */
    public boolean hasChipStartTimeExpired()
    {
        return started() &&
        	   System.currentTimeMillis() - (race.getStartTime() + startTime) > ((long)race.getChipReadDelay()) * 1000;
    }
  
    public int getType ()
	{
		return type;
	}

	public void setType (int type)
	{
		this.type = type;
	}

	public boolean isAutoCreated()
    {
        return type == WAVE_TYPE_AUTO_CREATED;
    }

    public void setAutoCreated (boolean autoCreated)
    {
        if (autoCreated)
            type = WAVE_TYPE_AUTO_CREATED;
        else
            type = WAVE_TYPE_USER_CREATED;
    }
    
    public boolean isConfigured ()
    {
    	// With manual wave starts any wave counts as configured; otherwise it needs an interval of
    	// 0 or more.
    	return race.isManualWaveStart() || interval >= 0;
    }

    public ArrayList<Racer> getRacers ()
	{
		if (racers.isEmpty())
			loadRacers();

		return racers;
	}

	public int getRacerCount(boolean includeDNS)
    {
	    if (includeDNS)
            return getRacers().size();

        int count = 0;

        for (Racer racer : getRacers())
            if (!racer.DNS()) count++;

        return count;
    }

	public void setRacers (ArrayList<Racer> racers)
	{
		// Replaces the list reference, so the caller's list becomes the wave's own list and later
		// add and remove calls change it.
		this.racers = racers;
	}

	public long getDistanceId ()
	{
		return distanceId;
	}

	public void setDistanceId (long distanceId)
	{
		this.distanceId = distanceId;
	}

	public long getCategoryId ()
	{
		return categoryId;
	}

	public void setCategoryId (long categoryId)
	{
		this.categoryId = categoryId;
	}

	public int getInterval ()
	{
		return interval;
	}

	public void setInterval (int interval)
	{
		this.interval = interval;
	}

	public int getOriginalInterval ()
	{
		return originalInterval;
	}

	public void setOriginalInterval (int originalInterval)
	{
		this.originalInterval = originalInterval;
	}

	public long getStartTime ()
	{
		return startTime;
	}

	public void setStartTime (long startTime)
	{
		this.startTime = startTime;
	}

	public int getStatus ()
	{
		return status;
	}

	public void setStatus (int status)
	{
		this.status = status;
	}

	public Distance getDistance ()
	{
		return distance;
	}
	
	public void setDistance (Distance distance)
	{
		this.distance   = distance;
		// The id is kept in step with the object so that save stores the link; setCategory does
		// the same.
		this.distanceId = distance.getId();
	}
	
	public Category getCategory ()
	{
		return category;
	}
	
	public void setCategory (Category category)
	{
		this.category   = category;
		this.categoryId = category.getId();
	}
}
