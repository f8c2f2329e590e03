/*
 * Checks MainActivity's wait for user activity and its orientation handling.
 * waitForUserActivityOrTimeout returns true when activity was noted since the last wait and false
 * after the timeout. The start, a key press, a pause and resume, and a device turn seen by the
 * accelerometer each count as activity. An expected orientation change keeps ending waits until
 * confirmHandledOrientationChange is called. The other tests cover held orientation requests,
 * saving and restoring the window's rotation animation, and reporting configuration changes to the
 * engine.
 */
package com.renrotix.fantasiapainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.FutureTask;

public class OrientationTest extends Host
{
	@Test
	public void waitEndsOnUserActivityOrTimeout()
	{
		start();
		// The start itself counts as activity, so the first wait returns at once; that consumes
		// it, so the second wait times out.
		assertTrue(activity.waitForUserActivityOrTimeout(10));
		assertFalse(activity.waitForUserActivityOrTimeout(10));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertTrue(activity.waitForUserActivityOrTimeout(10));
		// Pausing and resuming counts as activity too, and the untimed wait returns and consumes
		// it.
		controller.pause().resume();
		activity.waitForUserActivity();
		assertFalse(activity.waitForUserActivityOrTimeout(10));
	}

	@Test
	public void expectedOrientationChangeEndsTheWaitUntilConfirmed() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		ShadowSensorManager sensors = shadowOf((SensorManager)context.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		start();
		// A zero timeout consumes the activity noted at start, so the next wait really blocks.
		activity.waitForUserActivityOrTimeout(0);

		FutureTask<Boolean> wait = new FutureTask<>(() -> activity.waitForUserActivityOrTimeout(5000));
		new Thread(wait).start();
		// The wait runs on its own thread because the test has to feed the sensor while it blocks;
		// the test spins until a listener is registered so the event isn't sent to nobody.
		while (sensors.getListeners().isEmpty())
		{
			Thread.sleep(1);
		}
		// Gravity along x: the device is turned to 90 degrees.
		sensors.sendSensorEventToListeners(new SensorEvent(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, new float[] { 9.8f, 0, 0 }));
		assertTrue(wait.get());
		// Until the change is confirmed, each later wait still returns true at once.
		assertTrue(activity.waitForUserActivityOrTimeout(10));
		activity.confirmHandledOrientationChange();
		assertFalse(activity.waitForUserActivityOrTimeout(10));
	}

	@Test
	public void orientationRequestsAnimationAndConfigurationChanges()
	{
		start();
		// With animation off, the window gets the crossfade rotation animation once the main
		// looper is idled.
		activity.setOrientationAnimationIfPossible(false);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE, activity.getWindow().getAttributes().rotationAnimation);

		// A value of 0 means automatic rotation is turned off.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		assertFalse(activity.isOrientationControlledByAccelerometer());

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A configuration change reaches the engine as an empty ConfigurationChanged message.
		controller.configurationChange(landscape);
		assertEquals("", sent("ConfigurationChanged"));
	}

	@Test
	public void requestWhileLockedIsAppliedOnUnlock()
	{
		start();
		activity.setOrientationLock(true);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// While locked, the request is held back and the activity stays unspecified; unlocking
		// applies the held request.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		activity.setOrientationLock(false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void windowAnimationIsSavedOnceAndRestored()
	{
		start();
		Window window = activity.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// JUMPCUT is set first so the test can tell that the earlier animation, not a default, is
		// restored.
		params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
		window.setAttributes(params);
		activity.setOrientationAnimationIfPossible(false);
		// A second call must not overwrite the saved animation with the crossfade that is already
		// applied.
		activity.setOrientationAnimationIfPossible(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE, window.getAttributes().rotationAnimation);
		activity.setOrientationAnimationIfPossible(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT, window.getAttributes().rotationAnimation);
	}

	@Test
	public void unreadableRotationSettingCountsAsAccelerometer()
	{
		start();
		// No rotation setting is stored in this test, and a setting that can't be read counts as
		// accelerometer control.
		assertTrue(activity.isOrientationControlledByAccelerometer());
	}
}
