/*
 * Configures the current race's external photocell timer, with the settings themselves held in a
 * PhotoCellOptionsFragment. The "RaceControl" extra picks the mode. In race-control mode the
 * address and port at entry are remembered. Leaving then pushes the dead time to a running
 * photocell and restarts it if the address or port changed, or starts it if no photocell timer
 * exists. In setup mode the right button checks the settings before opening ResultOptions. A
 * test-connection toolbar button is added or removed on start and after each race save.
 */
package com.fenraro.webscorerforandroid;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

public class ExternalTimerSetup extends BaseActivity implements ConnectionTester.ConnectionTesterDelegate
{
	/**
	 * Dead times in milliseconds, index-aligned with the R.array.deadtimes strings used for
	 * display.
	 */
	public final static int[] deadTimes = { 0, 100, 200, 500, 1000, 2000, 5000};
	
	private Race race;
	private String address;
	private int port;
	private int testConnection;
	private boolean raceControl;
	private PhotoCellOptionsFragment photoCellFragment;
	private ConnectionTester connectionTester;

	public static String deadTimeToString(Context context, int deadTime)
	{
		String[] deadtimeStr = context.getResources().getStringArray(R.array.deadtimes);
		int i = 0; 
		// For example, 500 stops the loop at index 3 and returns the fourth display string.
		for(i = 0; i < deadTimes.length; i++)
			if(deadTime == deadTimes[i])
				break;
		// i = 0 --> 0 msec
		//  etc...
		//  i = 6 --> 5000 msec
		// unknown values fall back to the first entry
		if(i == deadTimes.length)
			i = 0;
		
		return deadtimeStr[i];
	}
	
	
	public static String photocellTypeToString(Race race)
	{
		// Only names longer than 12 characters are cut, at their first space; index > 0 means a
		// leading space never cuts the name down to nothing.
		String deviceType = race.getPcType().toString();
		
		//get rid of useless text in photocell device name.
		if(deviceType.length() > 12)
		{
			int index = deviceType.indexOf(' ');
			if(index > 0)
				deviceType = deviceType.substring(0, index);
		}
		return deviceType;
	}

	/**
	 * Compares the remembered address with the race's current one in a null-safe way: both null
	 * counts as unchanged, and exactly one null counts as changed.
	 */
	private boolean addressChanged()
	{
		String address1 = race.getPcIpAddress();
		if(address == null && address1 == null)
			return false;
		if(address == null || address1 == null)
			return true;
		return !address.equals(address1);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.externaltimersetup);
		
		Intent intent = getIntent();
		raceControl = intent.getBooleanExtra("RaceControl", false);
		race = theApp.getCurrentRace(true);
		if(race == null)
		{
			stopActivity();
			return;
		}
		
		navBar.setLeftButtonText(getString(R.string.Hardware));
		navBar.setTitle(getString(R.string.external_timer));
		if(raceControl)
		{
			((SpinnerNavBar)navBar).hideSpinner();
			address = race.getPcIpAddress();	// keep the original address to see if it changes.
			// The port is also kept, for the same restart check as the address.
			port = race.getPcPort();
			navBar.setLeftButtonText(getString(R.string.Timing));
			navBar.hideRightButton(true);
			setLeftButtonOnClickListener((View view) ->
			{
				RaceTimer timer = theApp.getRaceTimer();
				if(timer != null)
				{
					if(race.getPcTimer() != null)
					{
						// The dead time is copied to the running photocell every time race-control
						// mode is left, whether or not anything else changed.
						race.getPcTimer().setDeadTime(race.getPcDeadTime());
						//restart the photocell if its address or port changed.
						if(port != race.getPcPort() || addressChanged())
						{
							timer.stopPhotocell();
							// After stopping, the photocell is reinitialised 500 ms later on the
							// UI thread; with no photocell timer yet, initialisation is posted
							// after 100 ms instead.
							new Handler().postDelayed(timer::initPhotoCellTimer, 500);
						}
					}
					else
					{
						new Handler().postDelayed(timer::initPhotoCellTimer, 100);
					}
				}
				stopNonResumableActivity(false);
				return false;
			});
		}
		else
		{
			((SpinnerNavBar)navBar).setTitleMenu(this, null);
			setRightNavButtonText();
			setRightButtonOnClickListener((View view) ->
			{
				if(validateSettings())
					startActivity(ResultOptions.class, 0);
				return true;
			});
		}

		addToolbarHelpBlogAndSettings(getString(R.string.external_timer_help));
		setGestureHandler();

		// On first creation a new fragment is added; after recreation the fragment manager has
		// already restored it, so it is found by container id rather than added a second time.
		if(savedInstanceState == null)
			initPhotoCellFragment();
		else
			getPhotoCellFragment();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		addRemoveTestConnection();

		if(theApp.canResume())
		{
			FenraroApplication.ActivityState nextActivity = theApp.getNextResumeActivcity();
			if(nextActivity.getActivityId().compareTo(ResultOptions.class.getName()) == 0)
				startActivity(ResultOptions.class, 0);
		}
    }

	@Override
	protected void onRaceSaved()
	{
		addRemoveTestConnection();
	}

	private void setRightNavButtonText()
	{
		navBar.hideRightButton(false);
		navBar.setRightButtonText(getString(R.string.resultoptions));
	}

	private void initPhotoCellFragment()
	{
		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		photoCellFragment = new PhotoCellOptionsFragment();
		photoCellFragment.setRaceControl(raceControl);
		transaction.replace(R.id.photocell_settings, photoCellFragment);
		transaction.commit();
	}

	private void getPhotoCellFragment()
	{
		photoCellFragment = (PhotoCellOptionsFragment)getFragmentManager().findFragmentById(R.id.photocell_settings);
	}

	private void addRemoveTestConnection()
	{
		Race race = theApp.getCurrentRace();
		// testConnection holds the toolbar button's id, with 0 meaning no button; the button
		// exists only in setup mode while the race uses an external timer.
		if((!race.useExternalTimer()) || raceControl)
		{
			if(testConnection != 0)
			{
				deleteToolbarButton(testConnection);
				testConnection = 0;
			}
		}
		else 
		{
			if(testConnection == 0)
				testConnection = addToolbarButton("testconnection", getString(R.string.test_connection),
						(View view) -> { testConnection(); });
		}
	}

	private void startExcludeLapsActivity()
    {
		startActivity(ExcludeLaps.class, 0, race.getDefaultDistance().initExcludedHashMap());
    }

	private void testConnection()
	{
		Race race = theApp.getCurrentRace();
		// Connection type 2 is tested without an address; any other type needs an address and a
		// positive port, or the tap does nothing.
		if(race.getPcConnectionType() == 2 || (race.getPcIpAddress() != null && race.getPcPort() > 0))
		{
			// The test uses its own RaceTimer built for this race, not the application's race
			// timer.
			RaceTimer timer = new RaceTimer(race, null);
			connectionTester = new ConnectionTester(this, timer);
			connectionTester.setDelegate(this);
			connectionTester.setStopExternalTimer(true);
			connectionTester.testConnection();
		}
	}
	
	@Override
	public void onDismissed(ConnectionTester tester)
	{
		// The delegate is cleared and the tester dropped, so a finished test keeps no reference
		// back to this activity.
		if(connectionTester != null)
			connectionTester.setDelegate(null);
		connectionTester = null;
	}
	
	private boolean validateSettings()
	{
		Race race = theApp.getCurrentRace();
		if(!race.isPhotoCellInitialized())
		{
			showAlert(getString(R.string.error_no_photocell_system), true);
			return false;
		}
		// Connection type 1 requires both a positive port and a non-empty address before
		// ResultOptions can be opened.
		if(race.getPcConnectionType() == 1 && (race.getPcPort() <= 0 || TextUtils.isEmpty(race.getPcIpAddress())))
		{
			showAlert(getString(R.string.error_no_photocell_address), true);
			return false;
		}
		
		return true;
	}
}
