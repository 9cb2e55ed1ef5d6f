/*
 * A race location of type 6 that adds a name, a time and a set of flag bits, whose lowest bit
 * records whether the point was visited. distanceTo gives the spherical distance to another
 * location, unless a static fake-distance table is switched on. save inserts or updates the row
 * through the application database, depending on whether an id has been assigned.
 */
package com.fenraro.webscorerforandroid;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

public class CheckPoint extends RacerLocation {
	private static boolean FAKE_DISTANCES;
	/**
	 * Bit 0 of flags; setVisited changes only this bit and leaves any other bits as setFlags left
	 * them.
	 */
	private static final long FLAG_CP_VISITED = 1;
	
	private static double[] fakeDistances;
	private static int fakeIndex = 0;

	private long flags;
	private long time;
	
	private String name;
	
	public CheckPoint() {
		super();
		type = 6;	// checkpoint
		name = "";
	}
	
	public CheckPoint(long raceId, LatLng location, int number, String name, double radius) {
		super(raceId, location.latitude, location.longitude, 0.0, 0);
		type = 6;	// checkpoint
		this.number = number;
		this.radius = radius;
		this.name = name;
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}
	
	public boolean isVisited() {
		return (flags & FLAG_CP_VISITED) != 0;
	}
	
	public void setVisited(boolean visited) {
		if(visited)
			flags |= FLAG_CP_VISITED;
		else
			flags &= ~FLAG_CP_VISITED;
	}
	
	/**
	 * With faking on, returns the table entry at the shared static index and ignores rl; that
	 * index is shared by all checkpoints and moves only through nextFakeIndex.
	 */
	public double distanceTo(RacerLocation rl) {
		if(FAKE_DISTANCES && fakeDistances != null) {
			Log.e("CHKPOINT", String.format("Fake distance to checkpoint %d: %f", number, fakeDistances[fakeIndex]));
			return fakeDistances[fakeIndex];
		}

		LatLng ll = new LatLng(rl.getLatitude(), rl.getLongitude());
		LatLng myll = new LatLng(this.getLatitude(), this.getLongitude());
		// computeDistanceBetween returns metres.
		return Math.abs(SphericalUtil.computeDistanceBetween(ll, myll));
	}
	
	/**
	 * Wraps around: with three entries, index 2 advances to 0.
	 */
	public static void nextFakeIndex() {
		if(FAKE_DISTANCES && fakeDistances != null)
			fakeIndex = (fakeIndex + 1) % fakeDistances.length;
	}
	
	@Override
	public void save() {
        DatabaseOpenHelper dbo = FenraroApplication.getInstance().getDatabase();

        // An id of 0 means the checkpoint has not been stored yet.
        if(getId() == 0)
        	dbo.insertCheckPoint(this);
        else
        	dbo.updateCheckPoint(this);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public long getTime() {
		return time;
	}

	public void setTime(long t) {
		this.time = t;
	}

}
