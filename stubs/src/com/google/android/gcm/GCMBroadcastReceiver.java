// Stand-in for the GCM client library's broadcast receiver (can't be had): hands the push service's
// REGISTRATION and RECEIVE broadcasts on to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String pkg = context.getPackageName();
		// Unlike GCM's receiver, no wake lock is held while the service starts.
		context.startService(new Intent(intent).setClassName(pkg, pkg + ".GCMIntentService"));
	}
}
