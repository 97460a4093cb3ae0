/*
 * Drives the sign-in screen. On creation it stores zero as the new-survey count, applies or picks
 * the app language, and wires the buttons. It also registers the device for push messages and,
 * when a registration id is already held, sends that token with device details to the server. The
 * OTP button asks the server to send a one-time code for a ten-character mobile number, and a
 * successful reply opens OtpActivity. The dismissAfterLogin flag, read once from the launching
 * intent, decides whether leaving this screen hands a result back to the caller or opens
 * HomeActivity.
 */
package com.syvonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gcm.GCMRegistrar;
import com.syvonix.utils.Enum;
import com.syvonix.utils.Enum.LANG;
import com.syvonix.utils.GCMDataReceiver;
import com.syvonix.utils.Shared;
import com.syvonix.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Read from the "dismissAfterLogin" intent extra, defaulting to false. True means this screen
	 * was started for a result and must return control to the caller instead of opening the home
	 * screen.
	 */
	private Boolean dismissAfterLogin;

	private int loginFailedCount;

	/**
	 * Wi-Fi MAC address read in onCreate and sent as mac_address with the push registration.
	 */
	private String address;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs on every creation of this screen, before anything else is read.
		Shared.commitNumberNewSurvey(this, 0);
		final String appLanguageCode = Shared.getLang(this);

		dismissAfterLogin = getIntent().getBooleanExtra("dismissAfterLogin", false);

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		address = info.getMacAddress();

		// A stored language code is applied to the resources before setContentView, so the layout
		// inflates with that locale's strings. Otherwise the device language is stored only if it
		// is "en" or "th", and any other language stores LANG.EN's value; for example, a device
		// set to "fr" stores English. That branch only stores the code and leaves the resource
		// configuration unchanged.
		if (appLanguageCode != null && !appLanguageCode.equals("")) {
			// set app configuration
			Locale myLocale = new Locale(appLanguageCode);
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = myLocale;
			res.updateConfiguration(conf, dm);
		} else {
			if (!Locale.getDefault().getLanguage().equals("en") &&! Locale.getDefault().getLanguage().equals("th"))
				Shared.commitLang(this, LANG.EN.getValue());
			else
				Shared.commitLang(this, Locale.getDefault().getLanguage());

			final String language = Shared.getLang(this);
		}
		setContentView(R.layout.activity_login);

		findViewById(R.id.login_btn_otp).setOnClickListener(this);
		findViewById(R.id.login_btn_skip).setOnClickListener(this);
		findViewById(R.id.login_btn_info).setOnClickListener(this);

		// Any exception thrown during push setup, such as from the device or manifest checks, is
		// printed and swallowed, so the screen still opens without push registration.
		try {
			GCMDataReceiver.isDestroy = false;
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);

			// A null or empty id means the device has none yet, so it registers with the sender
			// id. Otherwise the id is saved locally and reported to the server along with the
			// device details.
			final String regId = GCMRegistrar.getRegistrationId(this);

			if (regId == null || regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				Shared.commitRegistrationId(this, regId);
				Map<String, Object> params = new HashMap<String, Object>();
				try {
					// If the package lookup fails, "4.0+" is sent as the app version instead.
					String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					params.put("appversion", ver);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					params.put("appversion", "4.0+");
				}
				params.put("model", "android");
				params.put("token", regId);
				// uuid carries the ANDROID_ID secure setting, and version carries the numeric SDK
				// level, for example 19 on API level 19.
				params.put("uuid", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
				params.put("version", Build.VERSION.SDK_INT);
				params.put("mac_address", address);
				// The server's reply is not inspected; the callback only forwards to the base
				// class.
				new AQuery(this).ajax(Enum.URLS.URL_REGIS_PUSH.getValue(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject js_result, AjaxStatus status) {
						super.callback(url, js_result, status);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		// Only the OTP and skip buttons have cases here.
		switch (v.getId()) {
		case R.id.login_btn_otp: {
			EditText edtMobileNo = (EditText) findViewById(R.id.login_edt_idcard);
			String mblNo = String.valueOf(edtMobileNo.getText()).trim();
			// This test reduces to length != 10, because a zero-length entry also fails it. A
			// nine-character entry after trimming shows the failure dialog and sends nothing.
			if ((mblNo.length() == 0) || (mblNo.length() != 10)) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder.setTitle(getString(R.string.alert_login_fail));
				alertDialogBuilder.setMessage(getString(R.string.alert_signin_fail_service)).setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				alertDialogBuilder.show();
			} else {
				if ((mblNo.length() != 0) && (mblNo.length() == 10)) {
					// The progress dialog shown here is dismissed inside the callback on every
					// path.
					Utils.showProgressDialog(this, getString(R.string.please_wait), getString(R.string.loading_data));
					
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("MobileNo", mblNo);
					// Sends the trimmed number as MobileNo to the send-OTP URL. The callback runs
					// later, when the reply arrives.
					new AQuery(this).ajax(Enum.URLS.URL_SEND_OTP.getValue(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
						public void callback(String url, JSONObject js_result, AjaxStatus status) {
							if (js_result != null) {
								try {
									Log.i("params", params.toString());
									Log.i("result", js_result.toString());
									// A "success" status whose RefCode is the text "null" means
									// the number is not a member. org.json's getString turns a
									// JSON null into the string "null", which is why the
									// comparison is against that text.
									if (js_result.getString("status").equals("success")) {
										JSONObject jsData = js_result.getJSONObject("data");
										String ref = jsData.getString("RefCode");
										String trn = jsData.getString("TransID");
										Utils.dismissProgressDialog();
										if(ref.equals("null")){
											AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
											alertDialogBuilder.setTitle(getString(R.string.alert_login_fail));
											alertDialogBuilder.setMessage(getString(R.string.alert_otp_not_member));
											alertDialogBuilder.show();
										}
										else{
										goOTP(ref, trn);}
									} else {
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
										alertDialogBuilder.setTitle(getString(R.string.alert_login_fail));
										alertDialogBuilder.setMessage(getString(R.string.alert_login_failed));
										alertDialogBuilder.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
								alertDialogBuilder.setTitle(getString(R.string.alert_login_fail));
								alertDialogBuilder.setMessage(getString(R.string.alert_signin_break));
								alertDialogBuilder.show();
							}
							// This runs after every branch, so the alert_login_otp toast appears
							// whether or not the request succeeded.
							Utils.dismissProgressDialog();
							Toast.makeText(LoginActivity.this, getString(R.string.alert_login_otp), Toast.LENGTH_SHORT).show();
							super.callback(url, js_result, status);
						}
					});

				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

					alertDialogBuilder.setTitle(getString(R.string.alert_login_fail));
					alertDialogBuilder.setMessage(getString(R.string.alert_signin_fail_service)).setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

					alertDialogBuilder.show();
				}
			}
			break;
		}

		case R.id.login_btn_skip:
			goHome();
			break;
		}
	}

	/**
	 * With dismissAfterLogin set, the activity ends with RESULT_OK and no data for its caller.
	 * Otherwise it finishes and launches HomeActivity.
	 */
	private void goHome() {
		if (dismissAfterLogin) {
			setResult(RESULT_OK, null);
			finish();
		} else {
			finish();
			startActivity(new Intent(this, HomeActivity.class));
		}
	}

	/**
	 * The mobile number is read again from the field, so the value passed on is whatever the field
	 * holds when the reply arrives.
	 */
	private void goOTP(String ref, String trn) {
		EditText edtMobileNo = (EditText) findViewById(R.id.login_edt_idcard);
		String mblNo = String.valueOf(edtMobileNo.getText()).trim();
		Intent intent = new Intent(getBaseContext(), OtpActivity.class);
		intent.putExtra("EXTRA_MBL", mblNo);
		intent.putExtra("EXTRA_REF", ref);
		intent.putExtra("EXTRA_TRN", trn);
		intent.putExtra("dismissAfterLogin", dismissAfterLogin);
		if (dismissAfterLogin) {
			// the OTP screen answers the caller that asked for a result
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			finish();
		}
		startActivity(intent);
	}
}
