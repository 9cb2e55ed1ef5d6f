/*
 * One numbered penalty value for one racer. save inserts the record while id is 0 and updates it
 * otherwise, and saveLive also reports the racer through LiveAction. The racer and race ids are
 * copied from the racer at construction.
 */
package com.fenraro.webscorerforandroid;

public class RacerPenalty extends RaceObject
{
    private long            racerId;
    private final Racer     racer;
    private int             number;
    private double          value;

    public RacerPenalty(Racer racer, int number, double value)
    {
        // An id of 0 marks an unsaved record, so the first save inserts it.
        super(0, null);
        this.racer = racer;
        this.racerId = racer.getId();
        // raceId is an inherited field, filled from the racer.
        this.raceId = racer.getRaceId();
        this.number = number;
        this.value = value;
    }
    
    public RacerPenalty(Racer racer)
    {
        // Penalty number 1 with value 0.
        this(racer, 1, 0);
    }
    
    public void save()
    {
        DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        
        if (id == 0)
            database.insertRacerPenalty(this);
        else
            database.updateRacerPenalty(this);
    }
    
    public void saveLive()
    {
        save();
        LiveAction.racerUpdated(racer);
    }
    
    public void deflate(){}
    public void inflate(){}

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public double getValue()
    {
        return value;
    }

    public void setValue(double value)
    {
        this.value = value;
    }

    public long getRacerId()
    {
        return racerId;
    }

    public void setRacerId(long racerId)
    {
        // Changes only the stored id, not the racer reference that saveLive reports.
        this.racerId = racerId;
    }
    
}
