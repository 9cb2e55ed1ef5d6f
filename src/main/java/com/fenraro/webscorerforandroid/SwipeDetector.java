/*
 * Stores the direction of a sideways swipe in action, which lasts until the next down event or
 * clearAction. onTouch saves the down point, then on each move and on the lift compares the travel
 * with a threshold in dp, converted using the system display density.
 */
package com.fenraro.webscorerforandroid;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a list that notes whether the last gesture was a horizontal swipe. It never
 * consumes the touch, so the list still scrolls and reports the item click; the click handler then
 * asks swipeDetected and getAction, and calls clearAction when it treats the swipe as a tap.
 */
public class SwipeDetector implements View.OnTouchListener {

	public enum Action {
		LR,		// left to right
		RL,		// right to left
		None
	}

	/**
	 * Horizontal travel, in dp, that makes a swipe.
	 */
	private static final int MIN_DISTANCE_DP = 50;

	private final float minDistance;
	private float downX;
	private float downY;
	private Action action = Action.None;

	public SwipeDetector() {
		// Uses the system resources, so no context is needed; at density 3.0 the threshold is 150
		// px.
		minDistance = MIN_DISTANCE_DP * Resources.getSystem().getDisplayMetrics().density;
	}

	public boolean swipeDetected() {
		return action != Action.None;
	}

	public Action getAction() {
		return action;
	}

	public void clearAction() {
		action = Action.None;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				action = Action.None;
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// A swipe is mostly sideways and at least the minimum distance long.
				float deltaX = event.getX() - downX;
				float deltaY = event.getY() - downY;
				// Checked on every move, so once set the action stays even if the finger comes
				// back; only a later qualifying move can turn LR into RL.
				if (Math.abs(deltaX) >= minDistance && Math.abs(deltaX) > Math.abs(deltaY))
					action = deltaX < 0 ? Action.RL : Action.LR;
				break;
			default:
				break;
		}
		return false;
	}
}
