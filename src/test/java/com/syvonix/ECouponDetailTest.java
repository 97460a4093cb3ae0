/*
 * Runs the coupon detail screen against the stub server under Robolectric. A member opens a coupon
 * from the loaded list, reads its fields and condition, and adds it to the in-use list; a guest is
 * first sent through login and OTP. Results are handed back by hand with receiveResult, in the
 * order Android would deliver them.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.FileInputStream;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import retailstub.RetailServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ECouponDetailTest {
	/**
	 * Class rule: shared by every test in the class.
	 */
	@ClassRule
	public static StubServer server = new StubServer();

	private Intent detailIntent;

	/** Native graphics sets up its JNI lookups on the first descriptor decode: do it here, not on AQuery's threads. */
	@Before
	public void decodeOnMainThreadFirst() throws Exception {
		try (FileInputStream in = new FileInputStream("stubs/server/media/media.example/coupon/logo1.png")) {
			BitmapFactory.decodeFileDescriptor(in.getFD());
		}
	}

	/** Taps the list row with that title: its detail screen. */
	private ECouponDetailActivity tap(ECouponActivity coupons, String title) {
		ListView lv = coupons.findViewById(R.id.lv_coupon);
		int pos = ECouponListTest.pos(lv, title);
		// Clicks with a row view built by the adapter, as the list would pass its own row.
		lv.performItemClick(ECouponListTest.row(lv, pos), pos, 0);
		// Kept so that the detail's result can later be matched to this request.
		detailIntent = shadowOf(coupons).getNextStartedActivity();
		return Robolectric.buildActivity(ECouponDetailActivity.class, detailIntent).setup().get();
	}

	@Test
	public void memberSeesFieldsAndCondition_openReported_addsToInUse() throws Exception {
		ECouponActivity coupons = ECouponListTest.open("0812345678");
		// The tap has to reach the server as a POST to coupon/open.
		ECouponDetailActivity detail = Flow.awaitServerLog("POST ws.retail.example/mobileapp/api/coupon/open/", () -> tap(coupons, "Fan deal"));
		// The title ends with a date of the form dd/dd/yyyy, which changes, hence the pattern.
		assertTrue(Flow.text(detail, R.id.ecoupon_detail_txt_title).matches("Fan deal / \\d\\d/\\d\\d/\\d{4}"));
		assertEquals("Discount", Flow.text(detail, R.id.ecoupon_detail_txt_name1));
		assertEquals("10% off any fan", Flow.text(detail, R.id.ecoupon_detail_txt_name2));
		assertEquals("All standing and ceiling fans", Flow.text(detail, R.id.ecoupon_detail_txt_detail));
		assertEquals("10%", Flow.text(detail, R.id.ecoupon_detail_txt_discount));
		assertEquals("Non-member : 5%", Flow.text(detail, R.id.ecoupon_detail_txt_member));
		Flow.png(detail, "ecoupon_detail");

		detail.findViewById(R.id.ecoupon_detail_btn_condition).performClick();
		AlertDialog condition = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("One coupon per receipt.", Flow.message(condition));
		Flow.png(condition, "ecoupon_condition");
		condition.dismiss();

		View add = detail.findViewById(R.id.ecoupon_btn_addInuse);
		add.performClick();
		// Adding turns the button gray and sets RESULT_OK at once.
		assertEquals(detail.getResources().getColor(R.color.gray), ((ColorDrawable) add.getBackground()).getColor());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Hands the result back to the list as Android would on return; the list then moves Fan
		// deal to the in-use tab.
		shadowOf(coupons).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertEquals("Fan deal", ECouponListTest.titles(coupons, R.id.lv_inuse_coupon));
		assertEquals("Hose sale|Pan special|Scan and save", ECouponListTest.titles(coupons, R.id.lv_coupon));
	}

	@Test
	public void guestIsSentToLoginAndBackTheCouponIsInUse() throws Exception {
		ECouponActivity coupons = ECouponListTest.open(null);
		ECouponDetailActivity detail = tap(coupons, "Fan deal");
		detail.findViewById(R.id.ecoupon_btn_addInuse).performClick();

		Intent loginIntent = shadowOf(detail).getNextStartedActivity();
		assertTrue(loginIntent.getBooleanExtra("dismissAfterLogin", false));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.login_edt_idcard)).setText("0812345678");
		login.findViewById(R.id.login_btn_otp).performClick();
		// Waits until the login screen has started its next screen, the OTP one.
		Flow.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		OtpActivity otp = Flow.next(login, OtpActivity.class);
		((EditText) otp.findViewById(R.id.login_edt_otp)).setText(RetailServer.lastSms("0812345678")[1]);
		otp.findViewById(R.id.login_btn_signin).performClick();
		Flow.await(otp::isFinishing);
		// The OTP screen closes without starting another screen.
		assertEquals(null, shadowOf(otp).getNextStartedActivity());

		// the OTP screen answers for the login screen (forwarded result), to the detail that asked
		shadowOf(detail).receiveResult(loginIntent, shadowOf(otp).getResultCode(), shadowOf(otp).getResultIntent());
		// The login result alone finishes the detail screen.
		assertTrue(detail.isFinishing());
		ListView lv = coupons.findViewById(R.id.lv_coupon);
		synchronized (RetailServer.class) { // the reload is held: the cleared list shows no rows meanwhile
			shadowOf(coupons).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
			// The adapter and the list agree on the row count while the reload waits.
			assertEquals(lv.getAdapter().getCount(), lv.getCount());
		}
		// Once released, the reload brings back the three remaining coupons.
		Flow.await(() -> lv.getAdapter().getCount() == 3);
		assertEquals("Fan deal", ECouponListTest.titles(coupons, R.id.lv_inuse_coupon));
		assertEquals("Hose sale|Pan special|Scan and save", ECouponListTest.titles(coupons, R.id.lv_coupon));
	}

}
