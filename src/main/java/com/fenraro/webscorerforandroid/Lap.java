/*
 * Holds one lap record for a racer in a race: its number, timing point, time, tap time and a
 * bit-flag word. save inserts the row when id is 0 and updates it otherwise, and saveLive also
 * reports the racer to LiveAction. The Racer object is attached only by inflate or setRacer, not
 * looked up from racerId.
 */
package com.fenraro.webscorerforandroid;

public class Lap {

    /**
     * Bit in flags marking an inherited lap; the other bits are left alone by setInherited.
     */
    public static final int FLAG_INHERITED_LAP = 1;

    private long id;
    private long raceId;
    private long racerId;
    private long flags;
    private int timingPoint;
    private int number;
    private long time;
    private long tapTime; // when the user tapped this lap

    private Racer racer;

    /**
     * The timing point starts equal to the lap number and the time starts at 0; id stays 0, so the
     * first save inserts.
     */
    public Lap(long raceId, long racerId, int number){
        super();

        this.raceId = raceId;
        this.racerId = racerId;
        this.number = number;
        this.timingPoint = number;
        this.time = 0;
        this.flags = 0;
    }

    public void save(){
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        if (id == 0)
            db.insertLap(this);
        else
            db.updateLap(this);
    }

    public void saveLive(){
        save();
        // Passes the racer field, which stays null unless inflate or setRacer was called.
        LiveAction.racerUpdated(racer);
    }

    public void deflate() {
    }

    public void inflate(Racer racer) {
        this.racer = racer;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRacerId() {
        return racerId;
    }

    public void setRacerId(long racerId) {
        this.racerId = racerId;
    }

    public long getRaceId() {
        return raceId;
    }

    public void setRaceId(long raceId) {
        this.raceId = raceId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getTimingPoint() {
        return timingPoint;
    }

    public void setTimingPoint(int timingPoint) {
        this.timingPoint = timingPoint;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Racer getRacer() {
        return racer;
    }

    public void setRacer(Racer racer) {
        this.racer = racer;
    }

    public long getTapTime() {
        return tapTime;
    }

    public void setTapTime(long tapTime) {
        this.tapTime = tapTime;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public boolean isInherited() {
        return (this.flags & FLAG_INHERITED_LAP)!=0;
    }

    public void setInherited(boolean inherited) {
        // Sets or clears only bit 1, e.g. flags 3 with false gives 2, and flags 2 with true gives
        // 3.
        if (inherited) this.flags |= FLAG_INHERITED_LAP;
        else this.flags &= ~FLAG_INHERITED_LAP;
    }
}
