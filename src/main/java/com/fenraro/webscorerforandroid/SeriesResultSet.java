/*
 * Groups series results under one set and writes them all with save, through the application's
 * database helper. createSeriesResult and addSeriesResult append to the set's results list.
 * getResults returns that same list, so a caller's changes go straight into what save writes.
 * Distance, category and gender are plain names and stay null until set.
 */
package com.fenraro.webscorerforandroid;

import java.util.ArrayList;

/**
 * One filtered set of series standings (a distance, category and gender, each given by name) with
 * its results. An id of 0 means the set has not been stored yet.
 */
public class SeriesResultSet {

    private long id;
    private final long seriesId;
    private String distance;
    private String category;
    private String gender;
    private final ArrayList<SeriesResult> results;

    public SeriesResultSet(long seriesId) {
        this.seriesId = seriesId;
        results = new ArrayList<SeriesResult>();
    }

    /**
     * Stores the set, then its results. The set is stored first so a new set has its id before
     * its results are written.
     */
    public void save() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        // The loop below reads id after this call, so an id given by the insert reaches every
        // result.
        if (id == 0)
            db.insertSeriesResultSet(this);
        else
            db.updateSeriesResultSet(this);

        for (SeriesResult result : results) {
            // Every result is pointed at this set before it is saved, including one added through
            // addSeriesResult, and every result is saved each time save runs.
            result.setResultSetId(id);
            result.save();
        }
    }

    /**
     * Adds a new, unsaved result to this set. It takes the set's id at this moment, so the set
     * should be stored first.
     */
    public SeriesResult createSeriesResult() {
        SeriesResult result = new SeriesResult(this);
        results.add(result);
        return result;
    }

    public void addSeriesResult(SeriesResult result) {
        results.add(result);
    }

    public ArrayList<SeriesResult> getResults() {
        return results;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSeriesId() {
        return seriesId;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
