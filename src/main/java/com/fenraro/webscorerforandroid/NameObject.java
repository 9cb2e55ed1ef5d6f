/*
 * Models a named entry of one of the numbered kinds below, as kept in the app database, and wraps
 * that database's name calls. A new object starts with id 0, and save and deleteName both read id
 * 0 as not yet stored: save inserts it and deleteName skips it. Besides its name and kind, each
 * object carries a checked flag, an arbitrary associated object and a growable list of component
 * ids.
 */
package com.fenraro.webscorerforandroid;

import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.util.ArrayList;

public class NameObject extends RaceObject {
    public static final int NAME_TYPE_RACER = 0;
    public static final int NAME_TYPE_TEAM = 1;
    public static final int NAME_TYPE_TEAM2 = 2;
    public static final int NAME_TYPE_DISTANCE = 3;
    public static final int NAME_TYPE_CATEGORY = 4;
    public static final int NAME_TYPE_WAVE = 5;
    public static final int NAME_TYPE_GENDER = 6;
    public static final int NAME_TYPE_RESULT_ORDER = 7;
    public static final int NAME_TYPE_SCORING_METHOD = 8;
    public static final int NAME_TYPE_HANDICAP_SYSTEM = 9;
    public static final int NAME_TYPE_HANDICAP_TABLE = 10;
    public static final int NAME_TYPE_SPORT_TYPE = 11;
    public static final int NAME_TYPE_PACE_METRIC = 12;
    public static final int NAME_TYPE_AGE = 13;
    public static final int NAME_TYPE_BIRTHYEAR = 14;
    public static final int NAME_TYPE_HIGHPOINT = 15;
    public static final int NAME_TYPE_CHIP_TIMING = 16;
    public static final int NAME_TYPE_PHOTO_CELL = 17;
    public static final int NAME_TYPE_IPADDRESS = 18;
    public static final int NAME_TYPE_PRECISION = 19;
    public static final int NAME_TYPE_AGGREGATE_PERIODS = 20;
    public static final int NAME_TYPE_SCANNER_TYPE = 21;
    public static final int NAME_TYPE_AUTOMATE_MODE = 22;
    public static final int NAME_TYPE_COMBINE_METHOD = 23;

    /**
     * Resolved once, when the class is first loaded, from the application context, so that context
     * must exist by then; NameObjectComparator sorts names equal to this, ignoring case, ahead of
     * all others.
     */
    public static final String mtr = FenraroApplication.getContext().getString(R.string.my_team_racer);
    private int type;
    private Object object; // This is a generic way of keeping track of the object associated with the name
    private boolean checked;
    private final ArrayList<Long> componentIds;

    /**
     * Both constructors pass id 0 to RaceObject, so a fresh object stays unsaved until save or an
     * insert call stores it.
     */
    public NameObject(String name, int type) {
        super(0L, name);
        this.type = type;
        componentIds = new ArrayList<>();
    }

    public NameObject(String name, int type, Object object) {
        super(0L, name);
        this.type = type;
        this.object = object;
        componentIds = new ArrayList<>();
    }

    public static long insertName(NameObject mn){
        return FenraroApplication.getInstance().getDatabase().insertName(mn);
    }

    /**
     * Returns 0 without touching the database when the name is null or empty; otherwise returns
     * whatever the database's addNewName gives.
     */
    public static long addNewName(String name, int type) {
        if(TextUtils.isEmpty(name))
            return 0L;
        final DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        return database.addNewName(new NameObject(name, type));
    }

    /**
     * Returns 0 for an object with id 0, otherwise the count returned by the database delete.
     */
    public static int deleteName(NameObject name){
        if(name.getId()==0L)
            return 0;
        final DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        return database.deleteName(name);
    }

    /**
     * Renames the stored entry found by old name and kind. The comparison is case-sensitive, so
     * "bob" to "Bob" goes ahead while "bob" to "bob" returns at once; an empty name on either
     * side, or no stored entry, leaves the database unchanged.
     */
    public static void updateName(String oldName, String newName, int type) {
        if(TextUtils.isEmpty(oldName) || TextUtils.isEmpty(newName))
            return;
        if (oldName.compareTo(newName) == 0)
            return;

        final DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        final NameObject name = database.getName(oldName, type);
        if (name == null) {
            return;
        }
        // An SQLiteException raised while saving is caught here and not passed on to the caller.
        try {
            name.setName(newName);
            name.save();
        }catch (SQLiteException e){
        }
    }

    /**
     * Inserts while id is still 0, otherwise updates the stored row with this id.
     */
    public void save(){
        final DatabaseOpenHelper database = FenraroApplication.getInstance().getDatabase();
        if(id==0L)
            database.insertName(this);
        else
            database.updateName(this);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggle() {
        checked = !checked;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * Appends without checking for duplicates and returns the new entry's index, so the first call
     * returns 0 and the third returns 2; pass that index to getComponentId.
     */
    public int addComponentId(long componentId) {
        componentIds.add(componentId);
        return componentIds.size()-1;
    }

    /**
     * An index outside 0 to componentIdSize()-1 throws IndexOutOfBoundsException from the
     * ArrayList.
     */
    public long getComponentId(int index) {
        return componentIds.get(index);
    }

    public int componentIdSize() {
        return componentIds.size();
    }
}
