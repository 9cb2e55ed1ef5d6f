/*
 * Shows either a running race clock or tap buttons that record timing taps, depending on the view
 * mode and the race's timing mode. onCreateView binds the views and listeners, and updateClock is
 * then fed elapsed times and writes them to whichever view is visible. setViewMode and
 * showTwoButtons switch between the clock, one tap button and the same-time/different-time pair. A
 * tap goes through onTimeButtonClick, which builds a Tap relative to the race start, saves it and
 * hands a tap event to the app's race timer. boxLayout must be set before a scroll arrow is
 * clicked; boxFragment is optional.
 */
package com.fenraro.webscorerforandroid;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RaceClockFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		View frag = inflater.inflate(R.layout.raceclock, container, false);
		twoButtons = (ViewGroup)frag.findViewById(R.id.twobuttons);
		raceClock = (TextView)frag.findViewById(R.id.race_clock);
		leftScroll = (ImageViewEx)frag.findViewById(R.id.leftscroll);
		rightScroll = (ImageViewEx)frag.findViewById(R.id.rightscroll);
		fastTapButton = (TapButton)frag.findViewById(R.id.singlebutton);

		// Keeps the single tap button's background drawable so the press listener below can tint
		// it directly.
		tapBackground = fastTapButton.getBackground();
		
		sameTime = (TapButton)frag.findViewById(R.id.sametime);
		differentTime = (TapButton)frag.findViewById(R.id.differenttime);
		Resources res = getResources();
		sameTime.setTitle(res.getString(R.string.sametime));
		differentTime.setTitle(res.getString(R.string.differenttime));

		theApp = FenraroApplication.getInstance();
		race = theApp.getCurrentRace();

		// A nonzero view mode shows a tap button instead of the clock, except in at-finish or
		// camera-scanner views. If the race timer already holds several pending taps, the
		// two-button display is requested at once.
		if ((this.viewMode != 0) && !race.isAtFinishTimingMode() && !race.cameraScannerView()) {
			raceClock.setVisibility(View.GONE);
			fastTapButton.setVisibility(View.VISIBLE);
			if (theApp.getRaceTimer().multiplePendingTaps())
				showTwoButtons(true);
		}
		// Used to scroll the boxes
		View.OnClickListener scrollListener = v -> {
			if (v == leftScroll) boxLayout.scrollPageLeft();
			else boxLayout.scrollPageRight();
		};
		leftScroll.setOnClickListener(scrollListener);
		rightScroll.setOnClickListener(scrollListener);
		
		// When the tap is recorded
		View.OnClickListener tapListener = v -> {
			if (viewMode == 0) return;
			// The tap counts as same-time when it came from the same-time button, or from a button
			// switched into two-button mode.
			onTimeButtonClick(0, ((v.getId() == R.id.sametime))
					|| ((TapButton)v).isTwoButton());
		};
		fastTapButton.setOnClickListener(tapListener);
		sameTime.setOnClickListener(tapListener);
		differentTime.setOnClickListener(tapListener);
		
		// To handle the button colours on touch
		View.OnTouchListener touchBackgroundListener = (v, event) -> {
			if ((v != null) && (v.getBackground() != null) && (event != null)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					tapBackground.setColorFilter(Color.argb(255, 155, 155, 155),
							PorterDuff.Mode.DARKEN);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					tapBackground.setColorFilter(null);
			}
			// Returning false leaves the touch unconsumed, so the click listener still fires and
			// records the tap.
			return false;
		};
		// Same press tint as above, but applied to the touched view's own background, for the
		// two-button pair.
		View.OnTouchListener touchListener = (v, event) -> {
			if ((v != null) && (v.getBackground() != null) && (event != null)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.getBackground().setColorFilter(Color.argb(255, 155, 155, 155),
							PorterDuff.Mode.DARKEN);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					v.getBackground().setColorFilter(null);
			}
			return false;
		};
		fastTapButton.setOnTouchListener(touchBackgroundListener);
		sameTime.setOnTouchListener(touchListener);
		differentTime.setOnTouchListener(touchListener);
		
		return frag;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		SharedPreferences prefs = theApp.getPreferences();
		// Decides whether pending multiple taps are shown as the button pair or as the single
		// button flagged as a two-button.
		onlySameTime = prefs.getBoolean("ShowOnlySameTime", false);
	}
	
	/**
	 * timeOffset is subtracted from the current wall-clock time, so a caller can backdate the tap;
	 * multiple marks the event with the same-time option.
	 */
	public void onTimeButtonClick(long timeOffset, boolean multiple) {
		if (viewMode == 0) return;
		long ts = System.currentTimeMillis();
		theApp.getSpp().beep();
		this.race = theApp.getCurrentRace();
		// Tap time is relative to the race's local start: a click at 1,000,500 ms with offset 0
		// and a start of 1,000,000 ms gives 500 ms.
		Tap tap = this.race.createNonPersistedTap(ts-timeOffset-this.race.getLocalStartTime());

		if (race.getTimingMode() == Race.TimingMode.SplitTime)
			tap.setLapNumber((race.recordStartOnly())?0:race.firstRecordedLap());

		RaceEvent event = new RaceEvent(RaceEvent.EVENT_TYPE_TAP);
		event.setTap(tap);
		// Marks the tap as recorded at the same time
		if (multiple) event.setOptions(RaceTimer.OPTION_SAME_TIME);
		// Without a start list or bibs there is no racer to match, so an unnamed racer is created
		// for each tap.
		if (!race.useStartList() && !race.useBibs()) {
			tap.setRacer(theApp.getRaceTimer().synchCreateRacer("", null, null, false));
		}
		// The tap is saved before the event is queued on the race timer.
		tap.save();
		theApp.getRaceTimer().addEvent(event);
		if (boxFragment != null) boxFragment.resetSortOrder(false);
	}
	
	public void updateClock(long elapsed) {
		String timeStr = RaceUtils.timeToString(elapsed, 
				Math.min(this.race.getAccuracy(), race.getAccuracy()), 1);
		// Same visibility rule as setViewMode: the clock in mode 0 or the special views, otherwise
		// whichever tap button or buttons are visible.
		if ((viewMode == 0) || race.isAtFinishTimingMode() || race.cameraScannerView() ) {
			raceClock.setText(timeStr);
		}
		else {
			if (fastTapButton.getVisibility() == View.VISIBLE)
				fastTapButton.setText(timeStr);
			else {
				sameTime.setText(timeStr);
				differentTime.setText(timeStr);
			}
		}
	}
	
	public RacerBoxLayout getBoxLayout() {
		return boxLayout;
	}

	public void setBoxLayout(RacerBoxLayout boxLayout) {
		this.boxLayout = boxLayout;
	}
	
	public void setBoxFragment(RacerBoxFragment boxFragment) {
		this.boxFragment = boxFragment;
	}

	public void hideLeftScroll(boolean hide) {
		// INVISIBLE rather than GONE keeps the arrow's space, so the layout does not shift when an
		// end is reached.
		leftScroll.setVisibility(hide?View.INVISIBLE:View.VISIBLE);
	}
	
	public void hideRightScroll(boolean hide) {
		rightScroll.setVisibility(hide?View.INVISIBLE:View.VISIBLE);
	}	
	
	public int getViewMode() {
		return viewMode;
	}

	/**
	 * May be called before onCreateView; the mode is stored and the views are updated only once
	 * they exist.
	 */
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		if ((raceClock == null) || (fastTapButton == null)) return;
		
		if ((this.viewMode == 0) || this.race.isAtFinishTimingMode() || race.cameraScannerView() ) {
			fastTapButton.setVisibility(View.GONE);
			twoButtons.setVisibility(View.GONE);
			raceClock.setVisibility(View.VISIBLE);
		}
		else {
			raceClock.setVisibility(View.GONE);
			fastTapButton.setVisibility(View.VISIBLE);
			
			// Resets to the plain single button before re-deciding, so a leftover two-button state
			// does not survive a mode change.
			twoButtons.setVisibility(View.GONE);
			fastTapButton.setTwoButton(false);
			if (theApp.getRaceTimer().multiplePendingTaps()) showTwoButtons(true);
			else if (hasTwoButtons()) showTwoButtons(false);
		}
	}
	
	public void showTwoButtons(boolean show) {
		// Acts only in view mode 1 and outside the at-finish and camera-scanner views; any other
		// call is ignored.
		if ((viewMode != 1) || race.isAtFinishTimingMode() || race.cameraScannerView() ) 
			return;
		
		if (show) {
			// With the only-same-time setting the single button is flagged as a two-button instead
			// of swapping in the pair.
			if (onlySameTime) fastTapButton.setTwoButton(true);
			else {
				fastTapButton.setVisibility(View.GONE);
				twoButtons.setVisibility(View.VISIBLE);
			}
		}
		else {
			twoButtons.setVisibility(View.GONE);
			fastTapButton.setVisibility(View.VISIBLE);
			fastTapButton.setTwoButton(false);
		}
	}
	
	public boolean hasTwoButtons() {
		// True for either form of two-button display: the visible pair or the flagged single
		// button.
		return (twoButtons.getVisibility() == View.VISIBLE) || fastTapButton.isTwoButton();
	}
	
	private RacerBoxLayout boxLayout;
	private RacerBoxFragment boxFragment;
	private TextView raceClock;
	private ViewGroup twoButtons;
	private TapButton fastTapButton;
	private TapButton sameTime;
	private TapButton differentTime;
	private ImageViewEx leftScroll;
	private ImageViewEx rightScroll;
	private FenraroApplication theApp;
	private Race race;
	/**
	 * 0 shows only the clock; any other value allows tap buttons, and only 1 allows the two-button
	 * display.
	 */
	private int viewMode;
	private Drawable tapBackground;
	private boolean onlySameTime;
}
