/*
 * Plain holder filled through setters; eventId can be set but has no getter here, and fields stay
 * null or 0 until they are set.
 */
package com.fenraro.webscorerforandroid;

/**
 * One row of the Events table of the handicap database: an event id, its name and its duration
 * text, as read by HandicapDatabaseHelper.getTables.
 */
public class HandicapEvent
	{
	private int eventId;
	private String name;
	private String duration;

	public void setEventId (int eventId)
		{
		this.eventId = eventId;
		}

	public String getName ()
		{
		return name;
		}

	public void setName (String name)
		{
		this.name = name;
		}

	public String getDuration ()
		{
		return duration;
		}

	public void setDuration (String duration)
		{
		this.duration = duration;
		}
	}
