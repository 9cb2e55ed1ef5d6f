/*
 * Static helpers that each forward to registerReceiver(receiver, filter, flags) on the object
 * given, and build a NotificationChannel. Every registerReceiver overload makes the same call with
 * the same arguments and returns whatever that call returns; the overloads differ only in the
 * declared parameter type.
 */
package com.fenraro.webscorerforandroid;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Centralizes receiver registration so newer SDK APIs are used from a single file.
 */
public final class ReceiverRegistrar
{
	/**
	 * The private constructor keeps the class from being instantiated, since it has only static
	 * members.
	 */
	private ReceiverRegistrar() {}

	/**
	 * Passes the flags value unchanged; LapRanks calls this path only on API 33 and later, with
	 * RECEIVER_EXPORTED.
	 */
	public static Intent registerReceiver( BaseActivity activity, BroadcastReceiver receiver,
	                                       IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	/**
	 * LapRanks extends BaseActivity, so a call with a LapRanks argument selects this more specific
	 * overload, which does the same as the BaseActivity one.
	 */
	public static Intent registerReceiver( LapRanks activity, BroadcastReceiver receiver,
	                                       IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( LapResults activity, BroadcastReceiver receiver,
	                                       IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( PostResults activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( PostToWeb activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( RaceFinish activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( RaceResults activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( RacerInfo activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( ReaderStatus activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( RelayTeamSetup activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( ResultSelection activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( SelfTimeTimingPoints activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( SplitView activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( StartList activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( StartRace activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	public static Intent registerReceiver( TrackRacer activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	/**
	 * Takes the application object, under the parameter name used by the other overloads, and
	 * registers the receiver on it.
	 */
	public static Intent registerReceiver( FenraroApplication activity, BroadcastReceiver receiver,
	                                      IntentFilter filter, int exported )
	{
		return activity.registerReceiver(receiver, filter, exported);
	}

	/**
	 * Wraps the NotificationChannel constructor, passing the id, name and importance through
	 * unchanged.
	 */
	public static NotificationChannel createNotificationChannel(
		String id, CharSequence name, int importance )
	{
		return new NotificationChannel(id, name, importance);
	}

	/**
	 * Has no body and does nothing when called.
	 */
	public static void noOp()
	{
	}
}
