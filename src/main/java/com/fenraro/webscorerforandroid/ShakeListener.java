/*
 * Turns accelerometer readings into shake callbacks. resume registers this object with the sensor
 * manager and pause unregisters it. onSensorChanged measures how far each reading is from gravity,
 * counts strong readings that come close together, and calls onShake when the count is reached.
 * joltCount, lastJoltTime and lastShakeTime carry the count and the timing from one event to the
 * next.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the device from the accelerometer. A shake is several strong jolts in quick
 * succession; after one is reported the next can follow only after a pause. Listening runs
 * between resume and pause.
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	/**
	 * Acceleration beyond gravity, in m/s², that counts as a jolt.
	 */
	private static final float JOLT_THRESHOLD = 12f;
	/**
	 * Jolts needed for a shake, each within JOLT_GAP_MS of the one before.
	 */
	private static final int JOLT_COUNT = 3;
	private static final long JOLT_GAP_MS = 500;
	/**
	 * Quiet time after a reported shake.
	 */
	private static final long SHAKE_PAUSE_MS = 1000;

	private final SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	/**
	 * True only while registered; it takes registerListener's result, so a failed registration
	 * leaves it false and pause does nothing.
	 */
	private boolean listening;
	private int joltCount;
	private long lastJoltTime;
	private long lastShakeTime;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	/**
	 * Starts listening. A device without an accelerometer never reports a shake.
	 */
	public void resume() {
		if (listening || sensorManager == null)
			return;
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null)
			return;
		// Each listening period starts with a fresh count, so jolts from before a pause are not
		// added.
		joltCount = 0;
		listening = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void pause() {
		if (!listening)
			return;
		sensorManager.unregisterListener(this);
		listening = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Example: a reading of (0, 0, 22) has magnitude 22, about 12.2 beyond GRAVITY_EARTH, so
		// it passes the threshold of 12; a device at rest gives about 0, and free fall about 9.8.
		double force = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
		if (force < JOLT_THRESHOLD)
			return;

		// Wall-clock time; both timestamps start at 0, so the first jolt is never held back by the
		// pause.
		long now = System.currentTimeMillis();
		if (now - lastShakeTime < SHAKE_PAUSE_MS)
			return;
		// A jolt long after the last one starts a new count.
		if (now - lastJoltTime > JOLT_GAP_MS)
			joltCount = 0;
		lastJoltTime = now;
		// Example: jolts at 0, 300 and 700 ms make a shake at 700; a jolt at 1300 falls inside the
		// pause and is ignored.
		if (++joltCount >= JOLT_COUNT) {
			joltCount = 0;
			lastShakeTime = now;
			if (onShakeListener != null)
				onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
