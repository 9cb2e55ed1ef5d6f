/*
 * Holds one race's handicap settings: a type code, an options value, two factors and an auto mode,
 * each with a plain getter and setter. The race passed in supplies raceId at construction and
 * again in deflate if it was still 0. save writes through the application's database helper,
 * inserting when id is 0 and updating otherwise. isAgeHandicap and isAgeGenderHandicap classify
 * the type code.
 */
package com.fenraro.webscorerforandroid;

public class Handicap {

    private final Race race;

    /**
     * 0 means not yet stored; save picks insert or update from it.
     */
    private long id;

    private long raceId;

    private int type;

    private long options;

    private double aFactor;

    private double bFactor;

    private int autoMode;

    /**
     * Values for type; the codes jump from 5 to 10.
     */
    public final static int UNDEFINED_HANDICAP          = 0;
    public final static int PERCENT_HANDICAP            = 1;
    public final static int FRACTION_HANDICAP           = 2;
    public final static int AGEADJUSTED_HANDICAP        = 3;
    public final static int AGEGENDER_HANDICAP          = 4;
    public final static int TIME_HANDICAP               = 5;
    public final static int PORTSMOUTH_RYA_HANDICAP     = 10;
    public final static int PORTSMOUTH_DPN_HANDICAP     = 11;
    public final static int PHRF_TOD_HANDICAP           = 12;
    public final static int PHRF_TOT_HANDICAP           = 13;

    public final static int AUTOMODE_NONE       = 0;
    public final static int AUTOMODE_STARTTIME  = 1;
    public final static int AUTOMODE_LASTTIME   = 2;
    public final static int AUTOMODE_RACERTIME  = 3;
    /**
     * Default set by the constructor, distinct from AUTOMODE_NONE.
     */
    public final static int AUTOMODE_UNDEFINED  = -1;

    public Handicap(Race race) {

        this.race = race;
        id = 0;
        raceId = race.getId();
        type = Handicap.UNDEFINED_HANDICAP;
        autoMode = AUTOMODE_UNDEFINED;
    }

    public void inflate() {

    }

    public void deflate() {

        // Fills the race id late, for a race whose id was still 0 when this object was built.
        if (raceId == 0)
            raceId = race.getId();
    }

    public void save() {

        DatabaseOpenHelper dbh = FenraroApplication.getInstance().getDatabase();
        if (id == 0)
            dbh.insertHandicap(this);
        else
            dbh.updateHandicap(this);
    }

    public long getId() {

        return id;
    }

    public void setId(long id) {

        this.id = id;
    }

    public long getRaceId() {

        return raceId;
    }

    public void setRaceId(long raceId) {

        this.raceId = raceId;
    }

    public int getType() {

        return type;
    }

    public void setType(int type) {

        this.type = type;
    }

    public long getOptions() {

        return options;
    }

    public void setOptions(long options) {

        this.options = options;
    }

    public double getaFactor() {

        return aFactor;
    }

    public void setaFactor(double aFactor) {

        this.aFactor = aFactor;
    }

    public double getbFactor() {

        return bFactor;
    }

    public void setbFactor(double bFactor) {

        this.bFactor = bFactor;
    }

    public int getAutoMode() {

        return autoMode;
    }

    public void setAutoMode(int autoMode) {

        this.autoMode = autoMode;
    }

    /**
     * True for both the age-adjusted and age-gender types; isAgeGenderHandicap matches only the
     * latter.
     */
    public boolean isAgeHandicap() {

        return (type == AGEGENDER_HANDICAP || type == AGEADJUSTED_HANDICAP);
    }

    public boolean isAgeGenderHandicap() {

        return (type == AGEGENDER_HANDICAP);
    }
}
