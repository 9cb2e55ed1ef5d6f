/*
 * Holds the stored name and optional code for one lap number in a race, with the same
 * insert-when-id-is-0 else update save as laps. The displayName methods choose between the custom
 * name and the bare number.
 */
package com.fenraro.webscorerforandroid;

import android.text.TextUtils;

import java.util.Locale;

public class LapName {

    private long id;
    private long raceId;
    private int number;
    private String name;
    private String code;

    public LapName(){

    }

    public LapName(long raceId, int number, String name){
        this(raceId, number, name, null);
    }

    /**
     * The code is optional; the three-argument constructor passes null.
     */
    public LapName(long raceId, int number, String name, String code){
        super();
        this.raceId = raceId;
        this.number = number;
        this.name = name;
        this.code = code;
    }

    public void save(){
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        if (id == 0)
            db.insertLapName(this);
        else
            db.updateLapName(this);
    }

    public  String displayName(){
        // Uses the name when it is non-empty; otherwise the number, e.g. a null name with number 3
        // gives "3". Locale.ENGLISH keeps the digits ASCII.
        return  (!TextUtils.isEmpty(name)) ? name : String.format(Locale.ENGLISH, "%d", number) ;
    }

    // Returns the number alone when the name is just the default "<prefix> <number>"
    public  String displayName(String prefix){
        // Example: prefix "Lap", number 3 and name "Lap 3" gives "3", while name "Final" stays
        // "Final". With a null prefix any non-empty name is used, and the comparison is exact and
        // case-sensitive.
        return (!TextUtils.isEmpty(name) && (prefix == null || name.compareTo(String.format(Locale.ENGLISH, "%s %d", prefix, number)) != 0)) ?
                name : String.format(Locale.ENGLISH, "%d", number);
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

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
