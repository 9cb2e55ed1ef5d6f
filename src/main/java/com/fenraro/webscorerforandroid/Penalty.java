/*
 * Stores a race's penalty settings as a type, either time or numeric, plus an options bitmask for
 * the 0-5 value range, time adjustment and per-lap penalties. Each flag getter tests one bit of
 * options, and each setter sets or clears only that bit, leaving the others untouched. save writes
 * through the application database: it inserts while id is still 0 and updates otherwise.
 */
package com.fenraro.webscorerforandroid;

public class Penalty   {
    /**
     * Type and option constants share bit values but apply to separate fields.
     * PENALTY_TYPE_NUMERIC is compared with type, while the option masks are applied to options.
     */
    public static final int PENALTY_TYPE_NUMERIC = 0x0001;
    public static final int PENALTY_OPTION_VALUE_0_5 = 0x0001;
    public static final int PENALTY_OPTION_ADJUST_TIME = 0x0002;
    public static final int PENALTY_OPTION_LAP_PENALTY = 0x0004;
    public static final int PENALTY_TYPE_TIME = 0;

    private final Race race;

    private long id;
    private long raceId;
    private int type;
    private long options;

    /**
     * A new penalty starts unsaved (id 0) as a time penalty that adjusts time, and it takes the
     * race's id at construction.
     */
    public Penalty(Race race) {
        this.race = race;
        id = 0;
        raceId = race.getId();
        type = PENALTY_TYPE_TIME;
        options = PENALTY_OPTION_ADJUST_TIME;
    }

    public void inflate()
    {
    }

    public void save()
    {
        DatabaseOpenHelper database = ((FenraroApplication)FenraroApplication.getInstance()).getDatabase();

        if (id == 0 ) {
            database.insertPenalty(this);
        }   else {
            database.updatePenalty(this);
        }
    }

    public void deflate()
    {
        // Fills in the race id only when it is unset, picking up the race's id if that was 0 when
        // this object was built.
        if (raceId == 0) {
            raceId = race.getId();
        }
    }

    public boolean isNumeric()
    {
        return type == PENALTY_TYPE_NUMERIC;
    }

    public boolean value0to5()
    {
        return (options & PENALTY_OPTION_VALUE_0_5) != 0;
    }

    /**
     * A single bit backs both properties, so valueOther is always the opposite of value0to5, and
     * setValueOther(true) clears the 0-5 bit.
     */
    public boolean valueOther()
    {
        return !value0to5();
    }

    public void setValue0to5(boolean value)
    {
        if (value) {
            options |= PENALTY_OPTION_VALUE_0_5;
        } else {
            options &= ~PENALTY_OPTION_VALUE_0_5;
        }
    }


    public void setValueOther(boolean value)
    {
        setValue0to5(!value);
    }

    public boolean adjustTime()
    {
        return (options & PENALTY_OPTION_ADJUST_TIME) != 0;
    }

    public void setAdjustTime(boolean value)
    {
        if (value) {
            options |= PENALTY_OPTION_ADJUST_TIME;
        } else {
            options &= ~PENALTY_OPTION_ADJUST_TIME;
        }
    }

    public boolean lapPenalty()
    {
        return (options & PENALTY_OPTION_LAP_PENALTY) != 0;
    }

    public void setLapPenalty(boolean value)

    {
        if (value) {
            options |= PENALTY_OPTION_LAP_PENALTY;
        } else {
            options &= ~PENALTY_OPTION_LAP_PENALTY;
        }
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
}
