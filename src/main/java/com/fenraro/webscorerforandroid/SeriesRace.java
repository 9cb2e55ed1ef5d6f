/*
 * Represents a race inside a series with its own racer list and a race number, and reuses the
 * inherited raceId field to hold the owning series' id. save inserts the race when the inherited
 * id is 0 and updates it otherwise, then saves every racer with subobjects off. getSeriesId and
 * setSeriesId read and write that same raceId field.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;

public class SeriesRace extends RaceHeader{

    private ArrayList<Racer> racers;
    private int raceNum;

    public SeriesRace(long raceId, String seriesRaceName)
    {
        super(seriesRaceName);
        this.raceId = raceId;
        racers = new ArrayList<Racer>();
    }

    public void save() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        if (id == 0)
          db.insertSeriesRace(this);
        else
          db.updateSeriesRace(this);

        for (Racer racer : racers) {
            racer.save(false);
        }
    }

    public void addRacer(Racer racer) {
        racers.add(racer);
    }

    public long getSeriesId() {
        return raceId;
    }

    public void setSeriesId(long seriesId) {
        raceId = seriesId;
    }

    public ArrayList<Racer> getRacers() {
        return racers;
    }

    /**
     * Replaces the whole list, so the next save writes only the racers in the new list.
     */
    public void setRacers(ArrayList<Racer> racers) {
        this.racers = racers;
    }

    public int getRaceNum() {
        return raceNum;
    }

    public void setRaceNum(int raceNum) {
        this.raceNum = raceNum;
    }
}
