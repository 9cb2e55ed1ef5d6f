/*
 * Each public method hands turnIn a start angle. turnIn tilts the view to that angle at once,
 * rotates it back to flat over DURATION_MS, and calls the listener when the turn ends.
 */
package com.fenraro.webscorerforandroid;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * Turns a screen's content in like a page flipping around its vertical centre line: animationIn
 * turns it in from the left edge, animationInReverse from the right edge. Used when a screen
 * switches between its normal and its edit view.
 */
public class ActivitySwitcher {

	public interface AnimationFinishedListener {
		void onAnimationFinished();
	}

	private static final long DURATION_MS = 300;

	public static void animationIn(View container, WindowManager windowManager, AnimationFinishedListener listener) {
		turnIn(container, windowManager, -90f, listener);
	}

	public static void animationInReverse(View container, WindowManager windowManager, AnimationFinishedListener listener) {
		turnIn(container, windowManager, 90f, listener);
	}

	private static void turnIn(View container, WindowManager windowManager, float fromDegrees, AnimationFinishedListener listener) {
		// With no view the listener is still called, so the caller's next step runs.
		if (container == null) {
			if (listener != null)
				listener.onAnimationFinished();
			return;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// Any turn still in progress is stopped first, so the new one starts cleanly from
		// fromDegrees.
		container.animate().cancel();
		// The turn is about the middle of the screen, with the camera far enough away that the
		// near edge is not cut off.
		container.setPivotX(metrics.widthPixels / 2f);
		container.setPivotY(metrics.heightPixels / 2f);
		// Scaling by density keeps the perspective the same on screens of any density.
		container.setCameraDistance(8000 * metrics.density);
		container.setRotationY(fromDegrees);
		container.animate()
				.rotationY(0f)
				.setDuration(DURATION_MS)
				.withEndAction(() -> {
					if (listener != null)
						listener.onAnimationFinished();
				})
				.start();
	}
}
