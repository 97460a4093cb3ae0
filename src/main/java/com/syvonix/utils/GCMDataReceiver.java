/*
 * Handles push-messaging events in two steps. Registration saves the device token and reports it,
 * along with device details, to the backend's device endpoint. Incoming messages are turned into a
 * status-bar notification that opens HomeActivity, carrying the message's type and id as extras. A
 * lazily created singleton provides access, and it holds no instance state.
 */
package com.syvonix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.syvonix.HomeActivity;
import com.syvonix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GCMDataReceiver {
	
	public final static String C2DM_TYPE_EXTRA = "type";
	public final static String C2DM_ID_EXTRA = "id";
	
	public static boolean isDestroy = true; 
	public static boolean isPause = false;
	
	private final static String C2DM_MESSAGE_EXTRA = "message";

	private static GCMDataReceiver instance;
	
	/**
	 * Creates the instance on first call and returns the same one afterwards; there is no
	 * synchronization.
	 */
	public static GCMDataReceiver getInstance() {
		if( instance == null ) {
			instance = new GCMDataReceiver();
		}
		return instance;
	}
	
	private GCMDataReceiver() {}
	
	public void handleRegistration(Context context, String registration_id) {
		// A null id does nothing: no token is saved and no request is sent.
		if( registration_id != null ) {
			Shared.commitRegistrationId(context, registration_id);
			
			Map<String, Object> params = new HashMap<String, Object>();
			
			try {
				// Sends the installed versionName, or "4.0+" when the package lookup fails.
				params.put("appversion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				params.put("appversion", "4.0+");
			}
			
			params.put("model", "android");
			params.put("token", registration_id);
			// ANDROID_ID is sent as the device's uuid, next to the SDK level as version.
			params.put("uuid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			params.put("version", Build.VERSION.SDK_INT);
			
			//call to server to register pushing service
			AQuery aquery = new AQuery(context);
			aquery.ajax(Enum.URLS.URL_REGIS_PUSH.getValue(),
					params,
					JSONObject.class,
					new AjaxCallback<JSONObject>() {
						// The callback only defers to the superclass, so the server's reply is not
						// acted on here.
						@Override
						public void callback(String url, JSONObject js_result,
								AjaxStatus status) {
							super.callback(url, js_result, status);
						}
			});
		}
	}
	
	public void handleMessage(Context context, Intent intent) {
		// Reads three extras by key; type and id are copied into the HomeActivity intent
		// unchanged, even when null.
		String message = intent.getExtras().getString(C2DM_MESSAGE_EXTRA);
		String type = intent.getExtras().getString(C2DM_TYPE_EXTRA);
		String id = intent.getExtras().getString(C2DM_ID_EXTRA);
		
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.putExtra(C2DM_TYPE_EXTRA, type);
		notificationIntent.putExtra(C2DM_ID_EXTRA, id);
		
		// Without a message nothing is shown, although the intent has already been built.
		if( message != null ) {
			SyvoNixNotification.getInstance(context)
			.alert(context.getString(R.string.app_name), message, notificationIntent);
		}
	}
}
