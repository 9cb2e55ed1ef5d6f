/*
 * Holds one entrant's line in a series result set: place, points, difference, point type and the
 * number of completed races. The constructor copies the result set id and the series id from the
 * given SeriesResultSet, keeping the series id in the inherited raceId. save() inserts the row
 * when id is 0 and updates it otherwise, through the application's database helper.
 */
package com.fenraro.webscorerforandroid;

public class SeriesResult extends RaceObject {

    /**
     * rs must not be null, since its ids are read here.
     */
    public SeriesResult(SeriesResultSet rs) {
        super(0, null);
        resultSetId = rs.getId();
        raceId = rs.getSeriesId();
    }

    public void save() {
        DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();
        if (id == 0) {
            db.insertSeriesResult(this);
        } else {
            db.updateSeriesResult(this);
        }

    }
    /**
     * Links this line to its result set; the constructor sets it from rs.
     */
    private long resultSetId;

    // the series id is kept in the inherited raceId
    public long getSeriesId() {
        return raceId;
    }

    public void setSeriesId(long seriesId) {
        this.raceId = seriesId;
    }

    public long getResultSetId() {
        return resultSetId;
    }

    public void setResultSetId(long resultSetId) {
        this.resultSetId = resultSetId;
    }

    private double difference;

    public double getDifference() {
        return difference;
    }

    public void setDifference(double difference) {
        this.difference = difference;
    }

    private int place;

    public int getPlace() {
        return place;
    }

    public void setPlace(int place) {
        this.place = place;
    }

    private double points;

    public double getPoints() {
        return points;
    }

    public void setPoints(double points) {
        this.points = points;
    }

    private int pointType;
    private int numCompleted;

    public int getPointType() {
        return pointType;
    }

    public void setPointType(int p) {
        this.pointType = p;
    }

    public int getNumCompleted() {
            return numCompleted;
        }

    public void setNumCompleted(int n) {
            this.numCompleted = n;
        }
}
