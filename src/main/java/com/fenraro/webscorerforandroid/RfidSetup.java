/*
 * Hosts the chip-timing options fragment in one of two modes, chosen by the "RaceControl" intent
 * extra. In race-control mode, the left button compares the fragment's settings with the snapshot
 * taken when it opened. If they changed, it stops the RFID or Bluetooth NFC reader and starts it
 * again 500 ms later, may queue a chip-detect reassignment event, and then leaves. In setup mode,
 * the right button checks the chip-timing feature and validates the race. It then opens TagWriter
 * or ResultOptions and stores reader settings app-wide, where they can later fill in a race that
 * has no reader addresses.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

public class RfidSetup extends BaseActivity implements ConnectionTester.ConnectionTesterDelegate {

	private boolean raceControl;
    private Race race;
    private boolean readerStatus;
    /**
     * Toolbar id of the test-connection button; 0 means the button is not currently on the
     * toolbar.
     */
    private int testConnection;
    private ChipTimingOptionsFragment chipTimingFragment;
    private ConnectionTester connectionTester;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rfidsetup);
        
        Intent intent = getIntent();
        raceControl = intent.getBooleanExtra("RaceControl", false);
        readerStatus = intent.getBooleanExtra("ReaderStatus", false);
        
        race = theApp.getCurrentRace(true);
    	
    	navBar.setTitle(getString(R.string.Chip_Timing));
    	
    	if (raceControl){
    		((SpinnerNavBar)navBar).hideSpinner();
    		// The left button's label depends on the "ReaderStatus" extra: Status when it is set,
    		// Timing otherwise.
    		if (readerStatus)
    			navBar.setLeftButtonText(getString(R.string.Status));
    		else
    			navBar.setLeftButtonText(getString(R.string.Timing));

    		navBar.hideRightButton(true, navBar.getLeftButtonText());
    		setLeftButtonOnClickListener(view -> {
				RaceTimer timer = theApp.getRaceTimer();
				if (timer != null)
				{
					// The fragment compares two separate groups of settings. A change in group 0
					// restarts the reader, and a change in group 1 queues the assignment event;
					// both can happen on one click.
					if ( chipTimingFragment.compareSettingsWithSaved(0))
					{
						Log.d("RfidSetup", "Restarting RFID reader");
						Activity activity = null;
						// A non-NFC race stops the RFID reader. A Bluetooth NFC race first
						// captures the NFC activity so that the same activity can be passed back
						// to initNFCReader. Any other NFC system is neither stopped nor restarted.
						if (!race.isNFCChipTiming())
						{
							timer.stopRfidReader();
						}else if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC)
						{
							if (theApp.getBluetoothNFC() != null)
								activity = theApp.getBluetoothNFC().getActivity();
							timer.stopNfcReader();
						}
						// Copied into a final local so the delayed lambda can capture it.
						final Activity nfcActivity = activity;

						Handler handler = new Handler();

						// The restart mirrors the branch that stopped the reader and runs on this
						// handler's thread after the delay.
						Runnable startChipTimingReader = () -> {
							if (!race.isNFCChipTiming()) {
								timer.initRfidReader();
							} else if (race.getChipTimingSystem() == RFIDReader.ReaderType.BNFC) {
								timer.initNFCReader(nfcActivity);
							}
						};
						//Put a delay to let rfid reader close.
						handler.postDelayed(startChipTimingReader, 500);
					}

					if ( chipTimingFragment.compareSettingsWithSaved(1))
						timer.addEvent(new RaceEvent(RaceEvent.EVENT_TYPE_ASSIGN_CHIPDETECTS_TO_RACER));
				}
				// The screen is left whether or not a race timer exists.
				stopNonResumableActivity(false);
				return false;
			});
    	}
    	else
    	{
    		((SpinnerNavBar)navBar).setTitleMenu(this, null);
    		navBar.setLeftButtonText(getString(R.string.Hardware));

			// For a non-NFC, non-BRFID race that has no reader addresses, the chip settings stored
			// app-wide by the right button fill in the race, and the addresses and race are saved.
			if (((race.getReaderAddresses() == null) || (race.getReaderAddresses().length == 0)) && !race.isNFCChipTiming() && (race.getChipTimingSystem() != RFIDReader.ReaderType.BRFID))
			{
				String chipTimingSettings = theApp.getChipTimingSettings();
				if (chipTimingSettings != null)
				{
					JsonParser parser = new JsonParser();
					parser.updateChipTimingSettingsFromJson(chipTimingSettings, race);
					race.saveAddresses();
					race.save(false);
				}
			}

			setRightButtonOnClickListener(view -> {
				// Without the chip-timing feature, only tag writing may proceed. Otherwise a
				// confirm dialog with code 100 offers the purchase, which confirmedClicked
				// handles.
				if (!theApp.isChipTimingEnabled() && !race.isWriteTags()) {
					Resources r = getResources();

					showConfirmDialog(r.getString(R.string.chip_timing_feature), 100L, r.getString(R.string.go_fenraro_to_purchase), r.getString(R.string.close));
					return false;
				}

				if (validateSettings(race.isWriteTags())) {
					if (race.isWriteTags())
						startActivity(TagWriter.class, 0);
					else {
						// Uses the same condition as the seeding step in onCreate, inverted on
						// addresses: settings are stored only when there are addresses to store.
						if (((race.getReaderAddresses() != null) && (race.getReaderAddresses().length > 0)) && !race.isNFCChipTiming() && (race.getChipTimingSystem() != RFIDReader.ReaderType.BRFID)) {
							JsonBuilder jsonBuilder = new JsonBuilder();
							String chipTimingSettings = jsonBuilder.buildChipSettings(race);
							theApp.setChipTimingSettings(chipTimingSettings);
						}

						startActivity(ResultOptions.class, 0);
					}
					return true;
				}
				return true;
			});
    	}
    	
    	addToolbarHelpBlogAndSettings(getString(R.string.rfid_chip_timing_help));
    	
        setGestureHandler();
        
        // On a fresh creation a new fragment is added. After recreation the fragment manager has
        // already restored it, so it is looked up and given the mode again.
        if (savedInstanceState == null)
        	initChipFragment();
        else{
        	getChipFragment();
        }
    }

    @Override
    public void onStart()
    {
    	super.onStart();
    	// The race is read again on every start, so the buttons and the resume checks use the
    	// current race.
    	race = theApp.getCurrentRace();
    	addRemoveTestConnection();
    	if (!raceControl){
    		if (race.isWriteTags())
        		navBar.setRightButtonText(getString(R.string.program));
    		else
    			navBar.setRightButtonText(getString(R.string.resultoptions));
    	}
    	
    	// Resume handling opens ResultOptions when the race has started or its settings validate,
    	// and opens TagWriter only when the settings validate. Otherwise the resume stack is
    	// cleared, except in one case: a ResultOptions entry that fails both checks leaves the
    	// stack unchanged.
    	if (theApp.canResume()){
    		FenraroApplication.ActivityState as = theApp.getNextResumeActivcity();
    		if (as.getActivityId().compareTo(ResultOptions.class.getName()) == 0)
    		{
    			if (race.isStarted() || validateSettings(race.isWriteTags()))
    				startActivity(ResultOptions.class, 0);
    			
    		}else if (as.getActivityId().compareTo(TagWriter.class.getName()) == 0)
    		{
    			if (validateSettings(race.isWriteTags()))
    				startActivity(TagWriter.class, 0);
    			else
    				theApp.clearResumeStack();
    			
    		}else
    			theApp.clearResumeStack();
    	}
    }

    @Override
    public void onStop()
    {
    	super.onStop();
    }
    
    @Override
	public void onDismissed(ConnectionTester c) {
		// Clearing the delegate stops a finished tester from calling back into this activity.
		if (connectionTester != null)
			connectionTester.setDelegate(null);
		connectionTester = null;
	}
    
    @Override
	protected void onRaceSaved()
	{
		addRemoveTestConnection();
		if (!raceControl){
    		if (race.isWriteTags())
        		navBar.setRightButtonText(getString(R.string.program));
    		else
    			navBar.setRightButtonText(getString(R.string.resultoptions));
    	}
	}
    
    private void initChipFragment(){
    	FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    	chipTimingFragment = new ChipTimingOptionsFragment();
    	chipTimingFragment.setRaceControl(raceControl);
    	// In race-control mode the fragment snapshots the current settings, which are what
    	// compareSettingsWithSaved checks against when the user leaves.
    	if (raceControl)
    		chipTimingFragment.saveCurrentSettings();
        fragmentTransaction.replace(R.id.rfid_settings, chipTimingFragment);
        fragmentTransaction.commit();
    }
    
    private void getChipFragment(){
    	FragmentManager fragmentManager = getFragmentManager();
    	// This may return null if no fragment was restored, in which case the mode is not passed
    	// on.
    	chipTimingFragment = (ChipTimingOptionsFragment)fragmentManager.findFragmentById(R.id.rfid_settings);
    	if (chipTimingFragment != null)
    		chipTimingFragment.setRaceControl(raceControl);
    }
    
    private void addRemoveTestConnection(){
    	// The test button exists only in setup mode, for a race with chip timing on and
    	// initialized whose system is neither NFC nor BRFID. Calls on every start and after every
    	// save add or remove it to match.
    	if (	!raceControl && race.chipTiming() && race.isChipTimingInitialized() &&
				!race.isNFCChipTiming() && (race.getChipTimingSystem() != RFIDReader.ReaderType.BRFID)){
    		if (testConnection == 0){
    			testConnection = addToolbarButton("testconnection", getString(R.string.test_connection), view -> testConnection());
    		}
    	}else{
    		if (testConnection != 0){
    			deleteToolbarButton(testConnection);
    			testConnection = 0;
    		}
    	}
    }
    
    private void testConnection(){
    	// A new RaceTimer is built for the race just to run the test, and only when there are
    	// reader addresses to contact.
    	if (!race.isNFCChipTiming() && (race.getReaderAddresses() != null) && (race.getReaderAddresses().length > 0))
        {
	    	RaceTimer raceTimer = new RaceTimer(race, null);
			connectionTester = new ConnectionTester(this, raceTimer);
	    	connectionTester.setDelegate(this);
	    	connectionTester.testConnection();
        }
    }

    private boolean validateSettings(boolean writeTag)
    {

		// Validation reads the current race from the application instance, not from the field.
		Race race = FenraroApplication.getInstance().getCurrentRace();

    	if (race.chipStart() && race.isIntervalOrPursuit()){
    		//Interval start doesn't use chip start - so override any stored values.
    		race.setChipStart(false);
    		// This change is saved even if a later check then fails.
    		race.save(false);
    	}

		if (!race.isChipTimingInitialized() )
		{
			showAlert(getString(R.string.error_no_chip_timing_system), true);
			return false;
    	}

		// LLRP and RaceResult systems need at least one reader address.
		if (((race.getChipTimingSystem() == RFIDReader.ReaderType.LLRP) || (race.getChipTimingSystem() == RFIDReader.ReaderType.RaceResult))
		&& ((race.getReaderAddresses() == null) || (race.getReaderAddresses().length == 0)))
		{
			showAlert(getString(R.string.error_no_reader_address), true);
			return false;
    	}

		// Tag writing only needs a system and addresses; the remaining checks concern timing.
		if (writeTag)
			return true;

		if (race.useLynx())
		{
			Race.IpAddress address = race.findLynxSettings();
			// Lynx needs a non-empty address and a non-zero port.
			if ((address == null) || TextUtils.isEmpty(address.lynxAddress) || (address.lynxPort == 0)){
				showAlert(getString(R.string.error_no_lynx_address), true);
				return false;
			}
		}else {
			// This is an else-if chain, so one call acts on at most one problem. NFC timing
			// repairs values instead of alerting. For example, an NFC race with chip id length 0
			// and read delay -5 gets its length set to -1 and saved, and returns true with the
			// delay untouched until the next call.
			if (race.getChipIdLength() == 0) {
				if (race.isNFCChipTiming()) {
					race.setChipIdLength(-1);
					race.save(false);
				} else {
					showAlert(getString(R.string.error_specify_chipid_length), true);
					return false;
				}
			} else if (race.getChipReadDelay() < 0) {
				if (race.isNFCChipTiming()) {
					race.setChipReadDelay(0);
					race.save(false);
				} else {
					showAlert(getString(R.string.error_specify_start_delay), true);
					return false;
				}
			} else if (race.multiLap() && (race.getShortestLap() < 0)) {
				showAlert(getString(R.string.error_specify_shortest_lap), true);
				return false;
			}
		}
    
    	return true;
    }

	@Override
	protected void confirmedClicked(long confirmCode)
	{
		// Code 100 is accepted with either sign.
		if (Math.abs(confirmCode) == 100L) {

			UrlNavigator urlNavigator = new UrlNavigator(this);

			// Opens the subscription page with the stored account name and password.
			urlNavigator.navigate(FenraroApplication.subscriptionUrl(), theApp.getAccountName(), theApp.getAccountPassword(), getString(R.string.update_subscription), getString(R.string.Chip));
		}
	}
}
