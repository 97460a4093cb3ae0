package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
}
