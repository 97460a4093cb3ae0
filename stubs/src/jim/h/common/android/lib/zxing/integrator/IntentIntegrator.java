// Stand-in for the jim.h zxing scanner library's integrator (can't be had): asks the device's
// scanner for a code through the SCAN intent and reads its answer.
package jim.h.common.android.lib.zxing.integrator;

import android.app.Activity;
import android.content.Intent;

import jim.h.common.android.lib.zxing.config.ZXingLibConfig;

public final class IntentIntegrator {

	public static final int REQUEST_CODE = 0x0000c0de;

	private IntentIntegrator() {}

	public static void initiateScan(Activity activity, ZXingLibConfig config) {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("useFrontLight", config.useFrontLight);
		intent.putExtra("playBeepOnDecoded", config.playBeepOnDecoded);
		intent.putExtra("vibrateOnDecoded", config.vibrateOnDecoded);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE) {
			return null;
		}
		return new IntentResult(resultCode == Activity.RESULT_OK ? intent.getStringExtra("SCAN_RESULT") : null);
	}
}
