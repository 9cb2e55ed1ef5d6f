/*
 * Wraps a GestureDetector whose inner GestureListener judges each fling by direction, distance and
 * speed, and then calls onSwipeLeft or onSwipeRight on this object. Both thresholds are fixed in
 * the constructor from the context's display density and view configuration, so they are in pixels
 * for that screen.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns horizontal flings into onSwipeLeft and onSwipeRight, which subclasses override. It can be
 * set as a view's touch listener, or an activity can feed its touches to getGestureDetector.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	/**
	 * Horizontal travel, in dp, that a fling needs to count as a swipe.
	 */
	private static final int SWIPE_DISTANCE_DP = 100;

	private final GestureDetector gestureDetector;
	private final float swipeDistance;
	private final int swipeVelocity;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
		// Converts dp to pixels: at density 2.0 a swipe needs more than 200 px of horizontal
		// travel.
		swipeDistance = SWIPE_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
		// Twice the system's fling threshold, so slow drags are not taken for swipes.
		swipeVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 2;
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returns the detector's result, which is true for every down event because onDown returns
		// true.
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Without this the detector never sees the rest of the gesture.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Either event may be null; such a fling is not a swipe.
			if (e1 == null || e2 == null)
				return false;
			float deltaX = e2.getX() - e1.getX();
			float deltaY = e2.getY() - e1.getY();
			// Mostly sideways, far enough and fast enough.
			if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > swipeDistance
					&& Math.abs(velocityX) > swipeVelocity) {
				// A positive deltaX means the finger moved right in view coordinates.
				if (deltaX > 0)
					onSwipeRight();
				else
					onSwipeLeft();
				return true;
			}
			return false;
		}
	}
}
