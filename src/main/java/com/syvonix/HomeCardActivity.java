/*
 * Shows the signed-in member's name and card number with a CODE_39 barcode, plus a larger, rotated
 * copy of that barcode in a dialog. onCreate reads the member JSON from Shared, sizes both
 * barcodes from the screen width and density, and builds the dialog. An orientation listener then
 * shows the dialog when the device is tilted sideways, turning the panel to match that side. The
 * listener is enabled in onCreate and onResume and disabled in onPause and onDestroy.
 */
package com.syvonix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.zxing.BarcodeFormat;
import com.syvonix.utils.Shared;
import com.syvonix.utils.Utils;

import org.json.JSONObject;

public class HomeCardActivity extends CoreActivity implements View.OnClickListener {
	/**
	 * Screen size in pixels, used for the barcode width and the dialog's minimum height.
	 */
	private int screenWidth;
	private int screenHeight;
	private AlertDialog alertDialogBarCode;
	private DisplayMetrics m_metrics;
	private OrientationEventListener myOrientationEventListener;
	private LinearLayout barcodePanel;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_card);
		
		// Display.getSize is not used below HONEYCOMB_MR2, so older devices fall back to getWidth
		// and getHeight.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		}else{
			Display m_display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			m_display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}

		Display m_display = getWindowManager().getDefaultDisplay();
		m_metrics = new DisplayMetrics();
		m_display.getMetrics(m_metrics);
		try{
			// Unreadable JSON or a missing card_no jumps to the catch below. The card barcode
			// spans the full screen width and is 45 dp tall, for example 90 px at density 2.0.
			JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(this));
			// Names come from the Thai fields only when lang is "th". A null part becomes "", so a
			// missing last name leaves a trailing space.
			if (com.syvonix.utils.Enum.lang.equals("th")) {
				((TextView)findViewById(R.id.homecard_txt_name)).setText(((jsMemberDetail.isNull("firstname_th"))?"":jsMemberDetail.getString("firstname_th"))+" "+
																		 ((jsMemberDetail.isNull("lastname_th"))?"":jsMemberDetail.getString("lastname_th")));
			}else{
				((TextView)findViewById(R.id.homecard_txt_name)).setText(((jsMemberDetail.isNull("firstname_en"))?"":jsMemberDetail.getString("firstname_en"))+" "+
																		 ((jsMemberDetail.isNull("lastname_en"))?"":jsMemberDetail.getString("lastname_en")));
			}
			((TextView)findViewById(R.id.homecard_txt_2dcode)).setText(jsMemberDetail.getString("card_no"));
			((ImageView)findViewById(R.id.homecard_img_2dcode)).setImageBitmap(Utils.encode(jsMemberDetail.getString("card_no"), 
																							BarcodeFormat.CODE_39,
																							screenWidth, 
																							(int) (45*m_metrics.density), 
																							Color.BLACK));
			// The dialog copy of the barcode is 85 dp tall, and the panel is at least two thirds
			// of the screen height, for example 1920 / 1.5 = 1280 px.
			barcodePanel = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_barcode, null);
			barcodePanel.setMinimumHeight((int)(screenHeight/1.5));
			((ImageView)barcodePanel.findViewById(R.id.dialog_barcode_img)).setImageBitmap(Utils.encode(jsMemberDetail.getString("card_no"), 
												 													BarcodeFormat.CODE_39,
												 													screenWidth, 
												 													(int) (85*m_metrics.density), 
												 													Color.BLACK));
			((TextView)barcodePanel.findViewById(R.id.dialog_barcode_txt)).setText(jsMemberDetail.getString("card_no"));
			// Starts turned 90 degrees; the orientation listener switches it between 90 and 270
			// before showing it.
			barcodePanel.setRotation(90);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeCardActivity.this);
			alertDialogBuilder.setView(barcodePanel);
			alertDialogBarCode = alertDialogBuilder.create();
		}catch (Exception e){
			e.printStackTrace();
			// Without the stored member details there is no card to show: sign in again, as Home
			// does when there is no member.
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
		
		findViewById(R.id.homecard_btn_viewpoint).setOnClickListener(this);
		findViewById(R.id.homecard_btn_edit_profile).setOnClickListener(this);
		findViewById(R.id.homecard_btn_rotate).setOnClickListener(this);
		
		myOrientationEventListener = new OrientationEventListener(HomeCardActivity.this, SensorManager.SENSOR_DELAY_NORMAL){
			  @Override
			  public void onOrientationChanged(int rotation) {
				  // Acts only while the dialog exists and is hidden, so repeated sensor readings
				  // don't show it again.
				  if(alertDialogBarCode != null && !alertDialogBarCode.isShowing()) {
					  // Readings from 45 to 180 turn the panel to 270, so 90 takes this branch and
					  // so does 180. Readings from 181 to 315 turn it to 90. Anything under 45 or
					  // over 315, including ORIENTATION_UNKNOWN (-1), shows nothing.
					  if (rotation>=45 && rotation<=180) {
						  barcodePanel.setRotation(270);
						  alertDialogBarCode.show();
					  }else if (rotation<=315 && rotation>=180) {
						  barcodePanel.setRotation(90);
						  alertDialogBarCode.show();
					  }
				  }
			  }
		};
		// Devices without a usable orientation sensor skip enabling here, although onResume
		// enables the listener without this check.
		if(myOrientationEventListener.canDetectOrientation())
		   myOrientationEventListener.enable();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Tracker tracker  = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		tracker.set("&cd", "HOMECARD_SCREEN");
		tracker.send(MapBuilder.createAppView().build());
	}
	
	
	@Override
	protected void onPause() {
		myOrientationEventListener.disable();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		myOrientationEventListener.enable();
		super.onResume();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myOrientationEventListener.disable();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
			case R.id.homecard_btn_rotate:
				// Null when the member JSON could not be read in onCreate.
				if(alertDialogBarCode != null)
					alertDialogBarCode.show();
				break;
			case R.id.homecard_btn_viewpoint:
				intent = new Intent(this, ViewPointActivity.class);
				startActivity(intent);
				break;
			case R.id.homecard_btn_edit_profile :
				Toast.makeText(this, getString(R.string.alert_underconstruction) , Toast.LENGTH_LONG).show();
				break;
		}
	}
	
}
