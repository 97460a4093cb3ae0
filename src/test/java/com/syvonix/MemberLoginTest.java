package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.syvonix.utils.Shared;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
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
	}

	@Test
	public void logoutConfirmClearsMemberAndOpensLogin() throws Exception {
		HomeActivity home = Flow.next(Flow.signIn("0898765432"), HomeActivity.class);
		home.findViewById(R.id.home_btn_logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.alert_logout), Flow.message(confirm));
		Flow.png(confirm, "logout_confirm");
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("102", Shared.getMemberId(home));
		home.findViewById(R.id.home_btn_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", Shared.getMemberId(home));
		assertEquals("", Shared.getMemberDetail(home));
		assertTrue(home.isFinishing());
		Flow.next(home, LoginActivity.class);
	}
}
