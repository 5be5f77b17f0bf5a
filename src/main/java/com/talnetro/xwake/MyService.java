/*
 * Locks the screen when the proximity sensor is covered and wakes it again on a later reading,
 * while the "key" preference reads "Turned ON". Sensor callbacks record the covered state in
 * screen_off and post a delayed task. When that task runs it calls toogleLock, which either locks
 * through the device policy manager or disables the keyguard and wakes the screen. state_old
 * records which of the two happened last.
 */
package com.talnetro.xwake;

import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

public class MyService extends Service implements SensorEventListener {

	private SensorManager mSensorManager;
	private Sensor mProximity;
	/**
	 * Set to 1 after a successful lockNow and to 0 after the wake branch. When the task runs
	 * uncovered it passes this value, so a 1 leads to a wake.
	 */
	int state_old = 0;
	PowerManager.WakeLock mWakeLock;
	PowerManager pm;
	DevicePolicyManager mgr;

	SharedPreferences app_preference;

	// Not used in this version of the app.
	float prev_x = 0;
	float prev_y = 0;
	float prev_z = 0;
	boolean screen_off = false; // Screen on/off state flag, read by the delayed task.

	TextView tv, tv1, tv2;
	Runnable mLockTask;
	Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mgr = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE); // Get the device policy manager
		// This registration is unconditional, so the unregister below removes it when the
		// preference is not "Turned ON".
		register();
		app_preference = PreferenceManager.getDefaultSharedPreferences(this);
		if (app_preference.getString("key", "Turned ON").equals("Turned ON")) {
			register();
		} else {
			unregister();
		}
		mLockTask = new Runnable() {
			public void run() {
				// screen_off is read when the task runs, not when it was posted, so a reading
				// during the delay changes the outcome.
				if (screen_off) {
					toogleLock(0);
				} else {
					toogleLock(state_old);
				}
			}
		};
		mHandler = new Handler();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregister();
		// Drops any pending lock task so it cannot run after the service is gone.
		mHandler.removeCallbacks(mLockTask);
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		// Only an exact 0 counts as covered; any other distance clears screen_off.
		if (event.values[0] == 0) {
			if (app_preference.getString("key", "Turned ON").equals("Turned ON")) {
				screen_off = true;
				// The delay is 200 ms plus "slide" seconds, so slide 3 gives 3200 ms and the
				// default 0 gives 200 ms.
				mHandler.postDelayed(mLockTask, 200 + app_preference.getInt("slide", 0) * 1000);
			} else {
				// While the service runs, switching the preference off takes effect at the next covered reading.
				unregister();
			}
		} else {
			screen_off = false;
		}
	}

	void toogleLock(int state) {
		if (state == 0) {
			try {
				mgr.lockNow();
			} catch (SecurityException e) {
				// Without device admin rights lockNow throws, and returning here leaves state_old
				// unchanged.
				return;
			}
			state_old = 1;
		} else {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("MyKeyguardLock");
			keyguardLock.disableKeyguard();
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is acquired. ON_AFTER_RELEASE
			// lets it stay on for a while after the immediate release.
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyWakeLock");
			wakeLock.acquire();
			state_old = 0;
			wakeLock.release();
		}

	}

	private void register() {
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_FASTEST);
	}

	private void unregister() {
		mSensorManager.unregisterListener(this, mProximity);
	}
}
