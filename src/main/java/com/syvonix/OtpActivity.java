/*
 * Checks the one-time code the user enters for a mobile number and, once it is accepted, logs the
 * member in and stores their details. The mobile number, reference code and transaction id arrive
 * as intent extras; the reference is shown and the transaction id is hidden. Submitting posts all
 * of them with the code; an accepted reply leads to goHome, which posts the login request and
 * commits the returned member data through Shared before either returning RESULT_OK or opening
 * HomeActivity. A five-minute CountDownTimer, gated by isCounting, offers a retry that goes back
 * to LoginActivity.
 */
package com.syvonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.syvonix.utils.Shared;
import com.syvonix.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OtpActivity extends Activity implements View.OnClickListener {
	public static final long DISCONNECT_TIMEOUT = 5 * 60 * 1000; // 5 min = 5 *
																	// 60 * 1000
																	// ms
	private Boolean dismissAfterLogin;
	/**
	 * Intent extras; all three go to the code check, and mblNo is sent again at login.
	 */
	String mblNo, refCode, trnID;
	boolean isCounting = true;
	/**
	 * Wi-Fi MAC address read in onCreate and sent as mac_address at login.
	 */
	private String address; 
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With it set, a successful login returns RESULT_OK to the caller instead of opening Home.
		dismissAfterLogin = getIntent().getBooleanExtra("dismissAfterLogin",
				false);
		
		final WifiManager wifiMan = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        this.address = wifiInfo.getMacAddress();

		setContentView(R.layout.activity_otp);

		findViewById(R.id.login_btn_signin).setOnClickListener(this);
		findViewById(R.id.login_btn_skip).setOnClickListener(this);

		mblNo = getIntent().getStringExtra("EXTRA_MBL");
		refCode = getIntent().getStringExtra("EXTRA_REF");
		trnID = getIntent().getStringExtra("EXTRA_TRN");

		Log.i("mblNo", mblNo);
		Log.i("refCode", refCode);
		Log.i("trnID", trnID);

		TextView txtRef = (TextView) findViewById(R.id.login_txt_ref);
		TextView txtTrn = (TextView) findViewById(R.id.login_txt_trn);
		txtRef.setText(refCode);
		txtTrn.setText(trnID);

		// INVISIBLE rather than GONE, so the hidden transaction id still takes up its space in the
		// layout.
		txtTrn.setVisibility(View.INVISIBLE);
		
		isCounting = true;
		// If no reply arrives within five minutes, the timeout dialog is shown. Any callback from
		// the code check, or a skip, sets isCounting false and stops the dialog. The timer itself
		// is cancelled when the activity is destroyed.
		timer = new CountDownTimer(DISCONNECT_TIMEOUT, 1000) {

			// Only onFinish matters; the one-second ticks do nothing.
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				if (isCounting) {
					isCounting = false;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							OtpActivity.this);
					alertDialogBuilder.setTitle(getString(R.string.alert_login_fail));
					alertDialogBuilder
							.setMessage(getString(R.string.alert_otp_timeout))
							.setNegativeButton(getString(R.string.tryagain),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											// Finishing before starting LoginActivity takes this
											// screen off the back stack, so back does not return
											// to the expired code.
											OtpActivity.this.finish();
											Intent intent = new Intent(
													getBaseContext(),
													LoginActivity.class);
											startActivity(intent);
										}
									});
					alertDialogBuilder.show();
				}
			}
		}.start();
		
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_skip:
			// Skip opens HomeActivity without checking the code; the recorded RESULT_OK reaches
			// the caller only once this activity finishes.
			isCounting = false;
			setResult(RESULT_OK, null);
			startActivity(new Intent(this, HomeActivity.class));
			break;
		case R.id.login_btn_signin:
			EditText edtOTP = (EditText) findViewById(R.id.login_edt_otp);

			Utils.showProgressDialog(OtpActivity.this,
					getString(R.string.please_wait),
					getString(R.string.loading_data));
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("MobileNo", mblNo);
			// The field's Editable is stored in the map as it is, not copied into a String.
			params.put("OTPCode", edtOTP.getText());
			params.put("RefCode", refCode);
			params.put("TransID", trnID);

			AQuery aq = new AQuery(this);
			aq.ajax(com.syvonix.utils.Enum.URLS.URL_CHECK_OTP.getValue(),
					params, JSONObject.class, new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url,
								JSONObject js_result, AjaxStatus status) {
							// Any reply, even a failed one, stops the timeout dialog and closes
							// the progress dialog.
							isCounting = false;
							Utils.dismissProgressDialog();
							if (js_result != null) {
								try {

									// the one-time code is kept out of the log
									Map<String, Object> loggedParams = new HashMap<String, Object>(
											params);
									loggedParams.remove("OTPCode");
									Log.i("params", loggedParams.toString());
									Log.i("result", js_result.toString());

									// Two checks must pass: the top-level status must equal
									// "success" exactly, and data.ValidateStatus must be "S"; each
									// failure shows its own dialog.
									if (js_result.getString("status").equals(
											"success")) {
										JSONObject jsData = js_result
												.getJSONObject("data");
										String vSta = jsData
												.getString("ValidateStatus");
										jsData.getString("ValidateMessage");


										if (vSta.equals("S")) {
											goHome();
										} else {
											AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
													OtpActivity.this);
											alertDialogBuilder
													.setTitle(getString(R.string.alert_login_fail));
											alertDialogBuilder
													.setMessage(getString(R.string.alert_otp_fail));
											alertDialogBuilder.show();
										}

									} else {
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
												OtpActivity.this);
										alertDialogBuilder
												.setTitle(getString(R.string.alert_login_fail));
										alertDialogBuilder
												.setMessage(getString(R.string.alert_login_failed));
										alertDialogBuilder.show();
									}

								} catch (Exception e) {
									// A missing key such as data or ValidateStatus throws
									// JSONException, which is only printed, so the user sees no
									// dialog.
									e.printStackTrace();
								}
							}

							super.callback(url, js_result, status);
						}
					});
			break;
		}
	}

	// redirect to main page
	private void goMain() {
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
	}

	/**
	 * Login request after a verified code: it sends the mobile number, the registration token from
	 * Shared and the MAC address, with id_card and card_no left empty.
	 */
	private void goHome() {
		Utils.showProgressDialog(this, getString(R.string.please_wait),
				getString(R.string.loading_data));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id_card", "");
		params.put("card_no", "");
		params.put("mobile", this.mblNo);
		params.put("token", Shared.getRegistrationId(this));
		
		params.put("mac_address", this.address);

		AQuery aq = new AQuery(OtpActivity.this);
		aq.ajax(com.syvonix.utils.Enum.URLS.URL_LOGIN.getValue(), params,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject js_result,
							AjaxStatus status) {
						Utils.dismissProgressDialog();
						if (js_result != null) {
							try {

								Log.i("-params-", params.toString());
								Log.i("=js_result=", String.valueOf(status.getCode()));

								if (js_result.getString("status").equals(
										"success")) {
									
									JSONObject jsData = js_result
											.getJSONObject("data");

									// The stored username joins the Thai first and last names with
									// a colon, so names A and B give "A:B".
									String username = jsData.getString("firstname_th")
											+ ":" + jsData.getString("lastname_th");
									Shared.commitMemberId(OtpActivity.this,
											jsData.getString("id"));

									Shared.commitUsername(OtpActivity.this, username);
									
									// The whole data object is saved; NotificationDetailActivity
									// later reads card_no from it.
									Shared.commitMemberDetail(
											OtpActivity.this, jsData.toString());
									if (dismissAfterLogin) {
										setResult(RESULT_OK);
										finish();
									} else {
										goMain();
									}
								} else {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
											OtpActivity.this);
									alertDialogBuilder
											.setTitle(getString(R.string.alert_login_fail));
									alertDialogBuilder
											.setMessage(getString(R.string.alert_login_failed));
									alertDialogBuilder.show();
								}

							} catch (Exception e) {
								// Errors here are only logged; no dialog appears and the user
								// stays on this screen, as also happens for a null reply.
								Log.i("error try: ", e.getMessage());
							}
						} else {
							Log.i("js_result", "is null");
						}
					}
				});

	}

}
