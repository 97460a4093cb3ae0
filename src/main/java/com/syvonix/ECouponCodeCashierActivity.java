/*
 * Shows the coupon payload as a QR code and reports the used coupon ids to the server. It also
 * runs a three-minute countdown. When the countdown reaches zero, or the user confirms the quit
 * dialog, the screen sets RESULT_OK and finishes. Back, home and close all open that dialog rather
 * than leaving directly. onStart sends an analytics app view labelled with the payload.
 */
package com.syvonix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.zxing.BarcodeFormat;
import com.syvonix.utils.Enum.BUNDLE_KEY;
import com.syvonix.utils.Enum.URLS;
import com.syvonix.utils.Shared;
import com.syvonix.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class ECouponCodeCashierActivity extends CoreActivity implements View.OnClickListener {

	/**
	 * Seconds remaining; 180 shows as 03:00.
	 */
	private int timeLeft = 180;
	private AlertDialog quitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecoupon_mycoupon);
		// CoreActivity skips its home handler for this class, so here home opens the quit dialog
		// instead.
		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.ecoupon_code_cashier_btn_close).setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String contents = bundle.getString(BUNDLE_KEY.KEY_INUSE_COUPON_TO_GEN.getValue());
			Object[] strUseCouponsId = (Object[]) bundle.get(BUNDLE_KEY.KEY_INUSE_COUPON_ID.getValue());
			try {
				// One dimension is used for both width and height, so the QR image is square.
				int wh = (int)getResources().getDimension(R.dimen.qrcode_cashier_wh); 
				((ImageView) findViewById(R.id.ecoupon_code_cashier_img_qr)).setImageBitmap(Utils.encode(contents, BarcodeFormat.QR_CODE, wh, wh, Color.BLACK));

				// The server call is made only when member detail is stored. The coupon ids are
				// joined with commas, so [5, 9] becomes "5,9".
				if (!Shared.getMemberDetail(this).equals("")) {
					JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(this));

					HashMap<String, String> hMap = new HashMap<String, String>();
					hMap.put("card_no", jsMemberDetail.getString("card_no"));
					String couponsId = "";
					for (int i = 0; i < strUseCouponsId.length; i++)
						if (i < strUseCouponsId.length - 1)
							couponsId += strUseCouponsId[i].toString() + ",";
						else
							couponsId += strUseCouponsId[i].toString();
					hMap.put("coupon_id", couponsId);

					AQuery aq = new AQuery(this);
					// The callback only delegates to the default, so the response is not used.
					aq.ajax(URLS.URL_PUSH_USED_COUPONS.getValue(), hMap, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object,	AjaxStatus status) {

							super.callback(url, object, status);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// A screen closed early stops the countdown.
				if (isFinishing())
					return;
				// 125 seconds gives min 2 and sec 5, shown as "02:05". A single leading zero is
				// enough because min is at most 3.
				int min = timeLeft / 60;
				int sec = timeLeft % 60;
				String strSec;
				if(sec<10){
					strSec = "0"+sec;
				}else{
					strSec = sec+"";
				}
				((TextView) findViewById(R.id.ecoupon_code_cashier_txt_timeleft)).setText("0"+min + ":" + strSec);
				// At zero, any open quit dialog is dismissed before the screen finishes.
				if (timeLeft == 0) {
					if (quitDialog != null)
						quitDialog.dismiss();
					setResult(RESULT_OK);
					finish();
				} else {
					timeLeft--;
					// Reposts itself every second while the screen is open.
					handler.postDelayed(this, 1000);
				}
			}
		};
		// The first tick comes one second after creation, so the screen finishes about 181 seconds
		// in.
		handler.postDelayed(runnable, 1000);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The action and label are set on the tracker before send, so the app view carries them;
		// the label is "GENERATE_" followed by the payload.
		Tracker t = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		t.set("&ea","GENERATE");
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			t.set("&el","GENERATE_"+bundle.getString(BUNDLE_KEY.KEY_INUSE_COUPON_TO_GEN.getValue()));
		}
		t.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onBackPressed() {
		// Back only asks for confirmation and skips CoreActivity's removal of the last stack
		// entry.
		alertQuit();
	}

	 @Override
	    public void onClick(View v) {
	        switch(v.getId()){
	        case R.id.btn_home:
				alertQuit();
	            break;
	        case R.id.ecoupon_code_cashier_btn_close:
	            alertQuit();
	            break;
	        }
	    }

	/**
	 * Each call builds a new dialog and stores it in quitDialog so the countdown can dismiss it.
	 * Confirming sets OK, drops the last stack entry and finishes; cancelling only closes the
	 * dialog.
	 */
	private void alertQuit() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(getString(R.string.scan_complete))
				.setPositiveButton(getString(R.string.btn_complete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						setResult(RESULT_OK);
						removeStackActivity();
						finish();
					}
				})
				.setNegativeButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int id) {
					}
				});
		quitDialog = alertDialogBuilder.create();
		quitDialog.show();
	}

}
