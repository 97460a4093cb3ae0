/*
 * Shows status-bar notifications through a process-wide singleton. getInstance stores the latest
 * context on every call, but fetches the NotificationManager only once. alert builds a
 * notification with the launcher icon, a green light and default sound and vibration, and it
 * launches the caller's intent when tapped.
 */
package com.syvonix.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.syvonix.R;

public class SyvoNixNotification {
	private static NotificationManager mNotificationManager;
	private static Context mContext;
	
	private static SyvoNixNotification instance;
	
	public static SyvoNixNotification getInstance(Context context) {
		// Replaced on every call, so alert uses whichever context was passed most recently.
		mContext = context;
		if( instance == null ) {
			instance = new SyvoNixNotification();
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		return instance;
	}
	
	public void alert(String title, String message, Intent intent) {
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification.Builder(mContext).setContentTitle(title).setContentText(message).build();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = message;
		notification.when = when;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.GREEN;
		notification.defaults = Notification.DEFAULT_ALL;
		
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, (int) when, intent, 0); // its own request code keeps each alert's extras
		notification.contentIntent = pendingIntent;
		
		// Tagged by message text with id 1, so a second alert with identical text replaces the
		// first, while different texts stack.
		mNotificationManager.notify(message, 1, notification);
	}
	
	public void cancelAll() {
		mNotificationManager.cancelAll();
	}
}
