/*
 * Covers the first screens. These are the launch as a guest, the login number rules, the hand-off
 * to the OTP screen and the skip button. They also cover how the language is chosen and switched.
 * Signing in goes through Flow, which reads the code from RetailServer's SMS record. The language
 * is stored through Shared, and each new activity reads it back. Switching language finishes Home
 * and starts a new Home, so tests follow the started intent to reach the screen in the new
 * language.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvonix.utils.Shared;

import java.util.Locale;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import retailstub.RetailServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStartTest {
	@ClassRule
	public static StubServer server = new StubServer();

	/**
	 * Builds Home from the package manager's launch intent, as a tap on the launcher icon does.
	 */
	private static HomeActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.syvonix");
		return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
	}

	private static boolean shows(ImageButton button, int drawable) {
		// Compares constant states rather than drawables, because the button's drawable and a
		// freshly loaded one are separate objects.
		return button.getDrawable().getConstantState().equals(button.getContext().getDrawable(drawable).getConstantState());
	}

	private static LoginActivity loginWith(LoginActivity login, String number) {
		((EditText) login.findViewById(R.id.login_edt_idcard)).setText(number);
		login.findViewById(R.id.login_btn_otp).performClick();
		return login;
	}

	@Test
	public void launcherOpensHomeForGuest() throws Exception {
		HomeActivity home = launch();
		Flow.png(home, "home_guest");
		assertEquals("en", Shared.getLang(home));
		// A guest launch starts the push registration service. It is run here by hand, and the
		// test then waits until the server knows the device by the saved registration id.
		Intent push = shadowOf(home).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), push.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		Flow.await(() -> RetailServer.device(Shared.getRegistrationId(home)) != null);
		// A guest sees no card id and no profile picture. The logout button shows the login image
		// and opens LoginActivity.
		assertEquals(View.GONE, home.findViewById(R.id.home_label_card_id).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.home_frame_img_profile).getVisibility());
		ImageButton logout = home.findViewById(R.id.home_btn_logout);
		assertTrue(shows(logout, R.drawable.bt_login));
		logout.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void languageButtonSwitchesThaiAndEnglish() throws Exception {
		HomeActivity home = Flow.next(Flow.signIn("0812345678"), HomeActivity.class);
		home.findViewById(R.id.home_btn_lang).performClick();
		// The language button finishes this Home and starts a new one in the other language.
		assertTrue(home.isFinishing());
		HomeActivity th = Flow.next(home, HomeActivity.class);
		Flow.png(th, "home_th");
		assertEquals("th", Shared.getLang(th));
		assertEquals("สมชาย ใจดี", ((TextView) th.findViewById(R.id.home_txt_name)).getText().toString());
		assertTrue(shows(th.findViewById(R.id.home_btn_lang), R.drawable.button_navigation_bar_th_inact));
		th.findViewById(R.id.home_btn_logout).performClick();
		// In Thai, the logout button shows its confirmation message in Thai.
		assertEquals("คุณต้องการออกจากระบบหรือไม่", Flow.message(ShadowAlertDialog.getLatestAlertDialog()));
		th.findViewById(R.id.home_btn_lang).performClick();
		HomeActivity en = Flow.next(th, HomeActivity.class);
		assertEquals("en", Shared.getLang(en));
		assertEquals("Somchai Jaidee", ((TextView) en.findViewById(R.id.home_txt_name)).getText().toString());
	}

	@Test
	public void memberNumberOpensOtpOtherwiseNotMember() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Flow.png(login, "login");
		loginWith(login, "0812345678");
		Flow.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		OtpActivity otp = Flow.next(login, OtpActivity.class);
		Flow.png(otp, "otp");
		// The OTP screen shows element 2 of the last SMS the server sent to that number.
		assertEquals(RetailServer.lastSms("0812345678")[2], ((TextView) otp.findViewById(R.id.login_txt_ref)).getText().toString());
		loginWith(login, "0800000000");
		// Waits for a dialog newer than the latest one at this moment: the not-member alert for an
		// unknown number.
		AlertDialog alert = Flow.awaitDialog(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(login.getString(R.string.alert_otp_not_member), Flow.message(alert));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void skipGoesHomeOrBackWithResult() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_btn_skip).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// With dismissAfterLogin true, skip returns RESULT_OK and finishes without starting
		// another screen.
		Intent asked = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("dismissAfterLogin", true);
		LoginActivity forResult = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
		forResult.findViewById(R.id.login_btn_skip).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(forResult).getResultCode());
		assertTrue(forResult.isFinishing());
		assertNull(shadowOf(forResult).getNextStartedActivity());
	}

	/** Rule: only a number of exactly 10 characters after trimming asks for an OTP. */
	@Test
	public void loginNumberMustHaveTenDigits() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialog last = null;
		// Tries an empty number, then nine and eleven characters. Each must show a new service
		// alert and start nothing.
		for (String bad : new String[] {"", "081234567", "08123456789"}) {
			loginWith(login, bad);
			// last is read before the assignment, so this compares the previous alert with the
			// newly latest one.
			assertNotSame(last, last = ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(login.getString(R.string.alert_signin_fail_service), Flow.message(last));
			assertNull(shadowOf(login).getNextStartedActivity());
		}
		// The surrounding spaces are trimmed, and the ten-digit number goes to the OTP screen in
		// EXTRA_MBL.
		loginWith(login, " 0812345678 ");
		Flow.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals("0812345678", shadowOf(login).getNextStartedActivity().getStringExtra("EXTRA_MBL"));
	}

	/** Rule: with no saved language the device's en or th is taken, any other gives en; a saved one wins. */
	@Test
	public void languageComesFromDeviceEnOrThElseEn() {
		Locale device = Locale.getDefault();
		try {
			// The first launch on a Thai device gives th. The next launch on a French device still
			// gives th, because the saved language wins.
			Locale.setDefault(new Locale("th", "TH"));
			assertEquals("th", Shared.getLang(launch()));
			Locale.setDefault(Locale.FRANCE);
			assertEquals("th", Shared.getLang(launch()));
			// After commitLang with an empty string, the French device's locale decides, which
			// gives en and the English button image.
			Shared.commitLang(RuntimeEnvironment.getApplication(), "");
			HomeActivity home = launch();
			assertEquals("en", Shared.getLang(home));
			assertTrue(shows(home.findViewById(R.id.home_btn_lang), R.drawable.button_navigation_bar_en));
			// Saved again as an empty string, so LoginActivity also takes its language from the
			// French device, giving en.
			Shared.commitLang(RuntimeEnvironment.getApplication(), "");
			assertEquals("en", Shared.getLang(Robolectric.buildActivity(LoginActivity.class).setup().get()));
		} finally {
			// Restores the JVM's default locale so that later tests see the original one.
			Locale.setDefault(device);
		}
	}
}
