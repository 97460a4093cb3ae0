/*
 * Drives the measuring screen under Robolectric with a fake accelerometer. Holding the start
 * button registers the screen as listener, samples are fed through the shadow sensor manager while
 * the device clock moves on, and releasing shows the distance. Each measurement opens a new
 * screen, so no speed or distance carries over from the last.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// instrumented so that its System.nanoTime reads the device clock the test advances
@Config(instrumentedPackages = "com.syvonix.AreaMeasurementTestActivity")
public class AreaMeasurementTest {

	private AreaMeasurementTestActivity screen;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	private void open() {
		Context app = RuntimeEnvironment.getApplication();
		// The sensor is added before the screen is built, so the screen can find it while being
		// set up.
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		screen = Robolectric.buildActivity(AreaMeasurementTestActivity.class,
				new Intent().setClassName("com.syvonix", "com.syvonix.AreaMeasurementTestActivity")).setup().get();
	}

	private void touch(int action) {
		View button = screen.findViewById(R.id.btn_start);
		// Sent straight to the button, so its touch handling gets the event directly.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	/** Holds the button, feeds a pair of x-axis samples (x m/s2) half a second apart for each x, releases. */
	private String measure(float... xs) {
		touch(MotionEvent.ACTION_DOWN);
		// Each value goes in twice: (2, -2) sends 2, 2, -2, -2, with 500 ms added to the clock
		// after every sample.
		for (int i = 0; i < 2 * xs.length; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { xs[i / 2], 0, 0 }).build());
			ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		}
		touch(MotionEvent.ACTION_UP);
		// Read after the release, once the screen has written the result.
		return ((TextView) screen.findViewById(R.id.text_distance)).getText().toString();
	}

	private TextView text(int id) {
		return (TextView) screen.findViewById(id);
	}

	@Test
	public void holdMeasuresAndReleaseShowsDistance() throws Exception {
		open();
		// Holding alone switches the prompt and registers the listener.
		touch(MotionEvent.ACTION_DOWN);
		assertEquals("Remove hold to stop", text(R.id.text_tab_screen).getText().toString());
		assertTrue(sensors.hasListener(screen, accelerometer));
		// one pair of samples at 1 m/s2, 0.5 s apart: 0.72 m/s2 * 0.5 s * 0.5 s * 3 = 0.54 m
		assertEquals("Width or Height of object is\n54 cm", measure(1f));
		// speeding up then slowing down: the slowing takes speed off
		open();
		assertEquals("Width or Height of object is\n69.16 cm", measure(2f, -2f));
		// After the release the listener is gone and the prompt is back.
		assertFalse(sensors.hasListener(screen, accelerometer));
		assertEquals("Hold press screen to start", text(R.id.text_tab_screen).getText().toString());
		Flow.png(screen, "area_measurement");
	}

	@Test
	public void distanceUpTo1mInCentimetresUpTo3mInMetresAboveItAWarning() {
		String[] shown = { "99.9 cm", "1 m", "3 m", "Your sensor is not accurate enough for measurement" };
		// Each x sits just below or just above a boundary, picking centimetres, metres, metres and
		// the warning in turn.
		float[] x = { 1.85f, 1.86f, 5.55f, 5.56f }; // 0.999 m, 1.004 m, 2.997 m, 3.002 m
		for (int i = 0; i < x.length; i++) {
			open();
			// endsWith skips the fixed lead text before the value.
			assertTrue(measure(x[i]).endsWith(shown[i]));
		}
	}
}
