/*
 * Robolectric tests drive the app end to end. launch() builds MainActivity from the launcher
 * intent and creates the MyService it started. read() feeds proximity readings and advances the
 * main looper. The assertions check the keyguard, wake lock, sensor listeners and preferences.
 */
package com.talnetro.xwake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class XWakeTest {

	Application app = RuntimeEnvironment.getApplication();
	SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
	Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	MainActivity activity;

	@Before
	public void addSensor() {
		// The sensor is added before each test, so the SensorManager already lists a proximity
		// sensor when MyService is created.
		shadowOf(sensors).addSensor(proximity);
	}

	/** Launches the app as the launcher does and creates the MyService that it starts. */
	MyService launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Robolectric only records startService calls, so the service is built and created here
		// from the recorded intent.
		return started();
	}

	MyService started() {
		// Each call consumes the oldest recorded start, so a second call returns the start made by
		// a later click.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
		return Robolectric.buildService(MyService.class, service).create().get();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Sends a proximity reading (0 is covered), then lets the given time pass. */
	void read(float distance, long millis) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { distance }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void coveredLocksAfterTheDelay() {
		launch();
		// With the default delay of 0 seconds the lock comes exactly 200 ms after covering:
		// nothing happens at 199 ms, and the screen is locked at 200.
		read(0, 199);
		assertFalse(keyguard.isKeyguardLocked());
		read(0, 1);
		assertTrue(keyguard.isKeyguardLocked());
	}

	@Test
	public void waveAfterTheLockWakes() {
		launch();
		// Cover for 200 ms to lock, then uncover, cover and uncover within 100 ms each; that wave
		// must disable the keyguard lock and hold the wake lock exactly once.
		read(0, 200);
		read(1, 0);
		read(0, 100);
		read(1, 100);
		assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
		assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
	}

	@Test
	public void adminReceiverUsesForceLock() throws Exception {
		Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
		// Takes the first receiver declared for the device-admin-enabled action; its metadata must
		// grant the force-lock policy.
		ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0);
		assertEquals(AdminReceiver.class.getName(), receiver.activityInfo.name);
		assertTrue(new DeviceAdminInfo(app, receiver).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
	}

	@Test
	public void launchShowsTheSavedState() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key", "Turned OFF").putInt("slide", 4).commit();
		MyService service = launch();
		assertEquals("Turned OFF", text(R.id.bstate));
		assertEquals(4, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
		assertEquals("4", text(R.id.slide));
		// Starting the service with the lock saved as off leaves it with no sensor listener.
		assertFalse(shadowOf(sensors).hasListener(service));
	}

	@Test
	public void bstateTurnsTheLockOffAndOn() {
		MyService service = launch();
		View bstate = activity.findViewById(R.id.bstate);
		read(0, 100);
		bstate.performClick();
		assertEquals("Turned OFF", text(R.id.bstate));
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// stopService is only recorded, so onDestroy is called by hand to check that the listener
		// is released.
		service.onDestroy();
		assertFalse(shadowOf(sensors).hasListener(service));
		read(0, 1000);
		// Neither the reading taken before the click nor a full second of covering locks the
		// screen once the service is stopped.
		assertFalse(keyguard.isKeyguardLocked());
		bstate.performClick();
		assertEquals("Turned ON", text(R.id.bstate));
		assertTrue(shadowOf(sensors).hasListener(started()));
	}

	@Test
	public void seekBarSetsTheDelay() {
		launch();
		((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(3);
		assertEquals("3", text(R.id.slide));
		read(0, 3199);
		assertFalse(keyguard.isKeyguardLocked());
		read(0, 1);
		assertTrue(keyguard.isKeyguardLocked());
	}
}
