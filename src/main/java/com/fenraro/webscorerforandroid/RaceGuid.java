/*
 * Hosts a RaceGuidFragment for the current race and closes at once if there is none. Done and
 * Cancel end an edit in progress (Cancel passes true, Done false) or otherwise close the screen.
 * Keyboard changes are forwarded to the fragment, and a GUID change hides Cancel.
 */
package com.fenraro.webscorerforandroid;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;

public class RaceGuid extends BaseActivity implements RaceGuidFragment.RaceGuidFragmentListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raceguid);

		Resources res = getResources();
		this.navBar.createLeftCancelButton();
		this.navBar.createRightDoneButton();
		this.navBar.setTitle(res.getString(R.string.device_raceid));

		addToolbarHelp();

		// The check runs before the button listeners are set, so with no race the screen closes
		// with none attached.
		if (theApp.getCurrentRace(true) == null) {
			stopActivity(false);
			return;
		}

		this.setRightButtonOnClickListener(v -> {
			if (raceGuidFragment.isEdit()) {
				raceGuidFragment.onEditDone(false);
			}
			else stopActivity(false);
			return false;
		});

		this.setLeftButtonOnClickListener(v -> {
			if (raceGuidFragment.isEdit()) {
				raceGuidFragment.onEditDone(true);
			}
			else stopActivity(false);
			return false;
		});

		// On recreation the fragment manager restores the fragment, so it is looked up in its
		// container rather than added a second time.
		if (savedInstanceState == null) {
			loadFragment();
		}
		else {
			findFragment();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onKeyboardStateChanged(boolean isVisible) {
		if (this.raceGuidFragment != null) this.raceGuidFragment.onKeyboardStateChanged(isVisible);
	}

	private void loadFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		raceGuidFragment = new RaceGuidFragment();
		raceGuidFragment.setLongNote(true);
		ft.replace(R.id.guid_layout, raceGuidFragment);
		ft.commit();
	}
	
	private void findFragment() {
		FragmentManager fm = getFragmentManager();
		raceGuidFragment = (RaceGuidFragment)fm.findFragmentById(R.id.guid_layout);
	}
	
	private RaceGuidFragment raceGuidFragment;

	@Override
	public void onGuidChanged() {
		navBar.hideLeftButton(true);
	}
}
