/*
 * A GPS point with latitude, longitude, elevation and time, tied to a course, and a type from the
 * LOCATION_ constants that marks a plain data point, start, pause, resume, finish or checkpoint.
 * save and delete store it in the application's database, and it is passed between components as a
 * Parcelable. The parcel holds courseId but not the Course object.
 */
package com.fenraro.webscorerforandroid;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class RacerLocation implements Parcelable {
	
	public static final int LOCATION_DATA = 0;
	public static final int LOCATION_START = 1;
	public static final int LOCATION_PAUSE = 2;
	public static final int LOCATION_RESUME = 3;
	public static final int LOCATION_FINISH = 4;
	public static final int LOCATION_RESERVED1 = 5;
	public static final int LOCATION_CHECKPOINT = 6;
	
	private long id;
	private long courseId;
	private double latitude;
	private double longitude;
	private double elevation;
	private long time;
	private long timeStamp;
	protected int type;
	private Course course;
	private long raceTime;
	protected int number;
	protected int lapNumber;
	protected double radius;
	
	public RacerLocation() {
	}
	
	/**
	 * timeStamp takes the wall-clock time at creation, separate from the given time, and type
	 * defaults to LOCATION_DATA. id stays 0, so the first save inserts.
	 */
	public RacerLocation(long courseId, double latitude, double longitude, double elevation, long time) {
		this.courseId = courseId;
		this.longitude = longitude;
		this.latitude = latitude;
		this.elevation = elevation;
		this.time = time;
		this.timeStamp = System.currentTimeMillis();
		this.type = LOCATION_DATA;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCourseId() {
		return courseId;
	}

	public Course getCourse() {
		return course;
	}
	
	/**
	 * Keeps courseId in step with the course, and a null course resets it to 0; setCourseId alone
	 * leaves course unchanged.
	 */
	public void setCourse(Course course) {
		this.course = course;
		
		if (course != null) {
			this.courseId = course.getId();
		}
		else {
			courseId = 0;
		}
	}
	
	public void setCourseId(long courseId) {
		this.courseId = courseId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getElevation() {
		return elevation;
	}

	public void setElevation(double elevation) {
		this.elevation = elevation;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getRaceTime() {
		return raceTime;
	}

	public void setRaceTime(long raceTime) {
		this.raceTime = raceTime;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getLapNumber() {
		return lapNumber;
	}

	public void setLapNumber(int lapNumber) {
		this.lapNumber = lapNumber;
	}

	public boolean isCheckPoint() {
		return (type == LOCATION_CHECKPOINT);
	}

	/**
	 * An id of 0 means the point has not been stored yet, so it is inserted; any other id updates
	 * the existing row.
	 */
	public void save() {
		DatabaseOpenHelper db = FenraroApplication.getInstance().getDatabase();

		if (id == 0) {
			db.insertLocation(this);
		}
		else {
			db.updateLocation(this);
		}
	}

    /**
     * Returns whatever count deleteLocation reports.
     */
    public static int delete(RacerLocation location) {
		return FenraroApplication.getInstance().getDatabase().deleteLocation(location);
	}
	
    public static final Parcelable.Creator<RacerLocation> CREATOR
	 = new Parcelable.Creator<RacerLocation>() {
    	
		public RacerLocation createFromParcel(Parcel in) {
			Log.d("RL", "Creating from parcel");
			return new RacerLocation(in);
		}
		
		public RacerLocation[] newArray(int size) {
			return new RacerLocation[size];
		}
    };

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so the two must change
	 * together. course is not restored, so getCourse returns null until setCourse is called.
	 */
	protected RacerLocation(Parcel in) {
		id = in.readLong();
		courseId = in.readLong();
		latitude = in.readDouble();
		longitude = in.readDouble();
		elevation = in.readDouble();
		radius = in.readDouble();
		type = in.readInt();
		time = in.readLong();
		timeStamp = in.readLong();
		raceTime = in.readLong();
		number = in.readInt();
		lapNumber = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order: id, courseId, latitude, longitude, elevation, radius, type, time, timeStamp,
	 * raceTime, number, lapNumber.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeLong(courseId);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeDouble(elevation);
		out.writeDouble(radius);
		out.writeInt(type);
		out.writeLong(time);
		out.writeLong(timeStamp);
		out.writeLong(raceTime);
		out.writeInt(number);
		out.writeInt(lapNumber);
	}
}
