/*
 * Estimates how far the phone moves along its x axis while the user holds the start button down. A
 * press resets the running values and registers this activity for accelerometer updates. Each pair
 * of readings is then integrated into velocity and distance. Release unregisters the listener and
 * shows the absolute distance in metres or centimetres, or a warning when it is over 3. onPause
 * also unregisters, so updates stop when the screen leaves the foreground.
 */
package com.syvonix;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

public class AreaMeasurementTestActivity extends CoreActivity implements View.OnClickListener, SensorEventListener{

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private long diffTimeStart,diffTimeEnd;
	private double time,diff;
	/**
	 * Running gravity estimate from the low-pass filter; only index 0 is used, and reset() leaves
	 * it as it is, so it carries over from one press to the next.
	 */
	private double gravity[] = new double[3];
	private double velocity,distance;
	/**
	 * Indexes 0 and 1 hold the first and second acceleration of a reading pair, the two ends of
	 * one trapezoid step.
	 */
	private double linear_acceleration[] = new double[3];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_area_measurement_test);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	
		if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!=null){
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		findViewById(R.id.btn_start).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					reset();
					sensorManager.registerListener(AreaMeasurementTestActivity.this, accelerometer ,SensorManager.SENSOR_DELAY_NORMAL);
					((TextView)findViewById(R.id.text_tab_screen)).setText("Remove hold to stop");
					((TextView)findViewById(R.id.text_distance)).setText("");
					break;
				
				case MotionEvent.ACTION_UP:
					sensorManager.unregisterListener(AreaMeasurementTestActivity.this);
					// A move the other way gives the same length.
					distance = Math.abs(distance);
					((TextView)findViewById(R.id.text_tab_screen)).setText("Hold press screen to start");
					// Over 3 is reported as unusable; above 1 up to 3 is shown in metres and 1 or
					// less in centimetres, so 0.456 shows as "45.6 cm".
					if(distance>3){
						((TextView)findViewById(R.id.text_distance)).setText("Your sensor is not accurate enough for measurement");
					}else if(distance>1){
						((TextView)findViewById(R.id.text_distance)).setText("Width or Height of object is\n"+new DecimalFormat("#.##").format(distance)+" m");
					}else{
						((TextView)findViewById(R.id.text_distance)).setText("Width or Height of object is\n"+new DecimalFormat("#.##").format(distance*100)+" cm");
					}
					break;
				}
				return true; 
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		
		final float alpha = 0.8f;
	    // Low-pass filter with alpha 0.8 keeps 80% of the old estimate, tracking gravity on the x
	    // axis only; the signed difference from it is taken as linear acceleration, so slowing
	    // down takes speed off.
	    gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
	    double acc = event.values[0]-gravity[0];
	    // A zero start time marks the first reading of a pair. The second reading closes the pair
	    // and sets it back to zero, so time between pairs is never counted.
	    if(diffTimeStart==0){
	    	linear_acceleration[0] = acc;
	    	diffTimeStart = System.nanoTime();
	    }else{
	    	linear_acceleration[1] = acc;
	    	diffTimeEnd = System.nanoTime();
	    	// Nanoseconds to seconds.
	    	time = (diffTimeEnd - diffTimeStart)/1000000000.0;
	    	diffTimeStart = 0;
	    	// Trapezoid rule, so readings of 0.2 and 0.4 m/s² over 0.2 s add 0.06 m/s.
	    	velocity += ((linear_acceleration[1]+linear_acceleration[0])/2)*time;
	    	// The step is scaled by 3 minus diff, and diff grows by 0.003 per pair. On the first
	    	// pair, 0.06 m/s over 0.2 s adds 0.06·0.2·3 = 0.036 m.
	    	distance += velocity*time*(3-diff);
	    	diff +=0.003;
	    	System.out.println("diff is "+diff);
	    	System.out.println("time is "+time);
	    	System.out.println("velo is "+velocity);
	    	System.out.println("acc1 is "+linear_acceleration[0]);
	    	System.out.println("acc2 is "+linear_acceleration[1]);
	    	System.out.println("distance is "+distance);
	    }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//Do nothing.
	}
	
	/**
	 * Zeroes the timing, motion values and scale offset before a new measurement.
	 * linear_acceleration[1] is not cleared but is always written before it is read.
	 */
	private void reset(){
		time = 0;
		diffTimeStart =  0;
		diffTimeEnd = 0;
		velocity = 0;
		distance = 0;
		linear_acceleration[0] = 0;
		diff = 0;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		}
	}
}
