/*
 * Holds a partial wake lock and a high-performance Wi-Fi lock while the screen is off, so the CPU
 * and Wi-Fi keep running, and releases both when the screen turns back on. The locks live in
 * fields between the screen-off and screen-on broadcasts.
 */
package com.fenraro.webscorerforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

public class ScreenOnOffReceiver extends BroadcastReceiver
{
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wl;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction() == null)
		{
			return;
		}

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		{
			acquireLocks();
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		{
			relaseLocks();
		}
	}

	public void acquireLocks()
	{
		Context context = FenraroApplication.getContext().getApplicationContext();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm != null)
		{
			// Both locks are tagged with the RFIDReader class name.
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, RFIDReader.class.getName());
			wl.acquire();
			Log.d("SCREEN", "Acquired partial wake lock");
		}

		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null)
		{
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, RFIDReader.class.getName());
			wifiLock.acquire();
			Log.d("SCREEN", "Acquired high perf wifi lock");
		}
	}

	public void relaseLocks()
	{
		// Each lock is nulled after release, so a second screen-on broadcast, or a release with no
		// prior acquire, does nothing.
		if (wl != null)
		{
			wl.release();
			wl = null;
			Log.d("SCREEN", "Released partial wake lock");
		}

		if (wifiLock != null)
		{
			wifiLock.release();
			wifiLock = null;
			Log.d("SCREEN", "Released high perf wifi lock");
		}
	}
}
