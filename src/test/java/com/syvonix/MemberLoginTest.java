/*
 * Robolectric tests of member sign-in through the one-time code screen, of what happens when the
 * stub server stops answering, and of logout. A single StubServer serves the whole class, so a
 * test that silences it with after() restores it with before() in a finally block; otherwise later
 * tests would run against a silent server. Each test drives real activities: Flow signs in or asks
 * for a code and follows the activity each screen starts, and the test then reads views, dialogs
 * and the stored member.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.syvonix.utils.Shared;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberLoginTest {
	@ClassRule
	public static StubServer server = new StubServer();

	@Test
	public void otpFromOutboxSignsInAndHomeShowsMember() throws Exception {
		OtpActivity otp = Flow.signIn("0812345678");
		HomeActivity home = Flow.next(otp, HomeActivity.class);
		Flow.png(home, "home_member");
		assertEquals("8800000001", ((TextView) home.findViewById(R.id.home_txt_card_id)).getText().toString());
		assertTrue(((TextView) home.findViewById(R.id.home_txt_name)).getText().length() > 0);
		// Sign-in has finished, so no progress dialog may still be open on Home.
		assertFalse(progressShowing());
	}

	/**
	 * Scans every dialog Robolectric has recorded as shown, not only the latest, and reports
	 * whether any ProgressDialog among them is still showing; dismissed ones do not count.
	 */
	private static boolean progressShowing() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void noAnswerFromTheServerClosesTheProgressDialogs() throws Exception {
		LoginActivity login = Flow.askCode("0812345678");
		OtpActivity otp = Flow.next(login, OtpActivity.class);
		// From here the server gives no reply, so the sign-in below can only end by timing out.
		server.after();
		try {
			((EditText) otp.findViewById(R.id.login_edt_otp)).setText("123456");
			otp.findViewById(R.id.login_btn_signin).performClick();
			// Waits until the code screen stops counting, which marks the end of its wait for a
			// reply.
			Flow.await(() -> !otp.isCounting);
			assertFalse(progressShowing());

			// The login activity is still alive under the code screen, so its request button can
			// be tapped again and must report the broken sign-in instead of hanging.
			login.findViewById(R.id.login_btn_otp).performClick();
			AlertDialog alert = Flow.awaitDialog(null);
			assertEquals(login.getString(R.string.alert_signin_break), Flow.message(alert));
			assertFalse(progressShowing());
		} finally {
			server.before();
		}
	}

	@Test
	public void otpScreenLeftBeforeAReplyShowsNoTimeoutLater() throws Exception {
		LoginActivity login = Flow.askCode("0812345678");
		// The code screen is built by hand from the intent LoginActivity started, so the test
		// controls its pause, stop and destroy.
		ActivityController<OtpActivity> otp = Robolectric.buildActivity(OtpActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		// Remembers the latest alert so far; any alert shown later would replace it.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		otp.get().onBackPressed();
		otp.pause().stop().destroy();
		// Runs the main looper one second past the disconnect timeout, so a timeout callback still
		// queued would fire now.
		ShadowLooper.idleMainLooper(OtpActivity.DISCONNECT_TIMEOUT + 1000, TimeUnit.MILLISECONDS);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void logoutConfirmClearsMemberAndOpensLogin() throws Exception {
		HomeActivity home = Flow.next(Flow.signIn("0898765432"), HomeActivity.class);
		home.findViewById(R.id.home_btn_logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.alert_logout), Flow.message(confirm));
		Flow.png(confirm, "logout_confirm");
		// The negative button cancels, so the stored member id stays "102".
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("102", Shared.getMemberId(home));
		home.findViewById(R.id.home_btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Only the positive button clears both stored member fields to empty strings and finishes
		// Home, which then starts LoginActivity.
		assertEquals("", Shared.getMemberId(home));
		assertEquals("", Shared.getMemberDetail(home));
		assertTrue(home.isFinishing());
		Flow.next(home, LoginActivity.class);
	}
}
