package com.syvonix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import retailstub.RetailServer;

/** Test helpers: waiting for server answers, signing in through the app's screens, screen pictures. */
public class Flow {

	/** Idles the main looper until the condition holds (server answers arrive on it), or fails. */
	public static void await(BooleanSupplier condition) {
		// 200 rounds with a 50 ms sleep each gives about ten seconds before the test fails.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// Real time must pass so work off the main thread can finish. Idling alone runs
				// only what is already queued.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting");
	}

	/** Waits for the next alert dialog shown after the given one, passing over progress dialogs. */
	public static AlertDialog awaitDialog(AlertDialog before) {
		// ProgressDialog extends AlertDialog, so without this check the spinner shown during a
		// request would count as the answer.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog dialog) {
		// String.valueOf turns a null message into "null" instead of throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The activity that the given one started next, built from its intent. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks the button and builds the activity it starts. */
	public static <T extends Activity> T open(Activity from, int button, Class<T> type) {
		from.findViewById(button).performClick();
		return next(from, type);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The mobile number typed on LoginActivity and a code asked for: the login screen, once it opens the OTP screen. */
	public static LoginActivity askCode(String mobile) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_edt_idcard)).setText(mobile);
		login.findViewById(R.id.login_btn_otp).performClick();
		// Peek, not get, so next() can still take the intent.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}

	/** Signs in as a user does: the mobile number on LoginActivity, then the code from the SMS outbox. */
	public static OtpActivity signIn(String mobile) throws Exception {
		OtpActivity otp = next(askCode(mobile), OtpActivity.class);
		((EditText) otp.findViewById(R.id.login_edt_otp)).setText(RetailServer.lastSms(mobile)[1]);
		otp.findViewById(R.id.login_btn_signin).performClick();
		await(() -> shadowOf(otp).peekNextStartedActivity() != null);
		return otp;
	}

	/** Saves a picture of the activity's screen as target/screens/NAME.png (needs native graphics). */
	public static void png(Activity activity, String name) throws Exception {
		png(activity.getWindow().getDecorView(), name);
	}

	/** Saves a picture of a shown dialog as target/screens/NAME.png, once it is laid out. */
	public static void png(Dialog dialog, String name) throws Exception {
		View root = dialog.getWindow().getDecorView();
		// A window that is not laid out yet has width 0, and Bitmap.createBitmap rejects a zero
		// size.
		await(() -> root.getWidth() > 0);
		png(root, name);
	}

	private static void png(View root, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The result of mkdirs is ignored, because it is also false when the folder already
		// exists.
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Starts the launcher as a guest and lets the device's push service answer the registration it
	 * asks for (Robolectric runs no services), so a later login carries the push token. */
	public static HomeActivity launch() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent registration = shadowOf(home).getNextStartedService();
		// handleIntent runs on the test thread, so the registration is done when this returns.
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		return home;
	}

	/** Runs the step while the server stand-in's log (System.out) is also recorded, then waits until
	 * the log holds the text: for requests whose answer the app ignores. Gives the step's result. */
	public static <T> T awaitServerLog(String text, java.util.concurrent.Callable<T> step) throws Exception {
		// The real stream is kept, both to echo every byte to it and to put it back in finally.
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
			@Override
			public synchronized void write(int b) {
				log.write(b);
				out.write(b);
			}
		}, true));
		try {
			T result = step.call();
			await(() -> log.toString().contains(text));
			return result;
		} finally {
			System.setOut(out);
		}
	}

	/** Writes a picture where the camera or crop app was told to write it. */
	public static void writePicture(Uri to, int color) throws Exception {
		Bitmap bm = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		// getPath gives a file path only for file: URIs; the camera and crop intents are given
		// those.
		try (FileOutputStream out = new FileOutputStream(to.getPath())) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
