/*
 * Tests using selected coupons at the cashier. openCodeScreen signs in, puts the named coupons in
 * use from the list and clicks every in-use row. It then presses use to build the code screen and
 * presses that screen's cashier button, storing codeIntent and cashierIntent along the way. Tests
 * build the cashier screen from cashierIntent. pass then sends each finished screen's result up
 * the chain that started it: cashier to code, then code to coupons. The outcome is checked in
 * Shared's stored in-use list and in a freshly loaded coupon list.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvonix.utils.Enum.BUNDLE_KEY;
import com.syvonix.utils.Shared;

import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ECouponUseTest {
	/**
	 * A JUnit class rule, so the same StubServer answers every test in this class.
	 */
	@ClassRule
	public static StubServer server = new StubServer();

	private ECouponActivity coupons;
	private Intent codeIntent, cashierIntent;

	/** The coupon list's titles (references), from the server's answer. */
	private static String titles(ListView list) {
		StringBuilder s = new StringBuilder();
		// Builds each row's view with no convert view, so every position is inflated and its title
		// read. The titles are joined with ';' into one string that the assertions search and
		// print when they fail.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_ecoupon_title)).getText()).append(';');
		}
		return s.toString();
	}

	private ECouponActivity openCoupons(HomeActivity home) {
		home.findViewById(R.id.home_btn_ecoupon).performClick();
		ECouponActivity activity = Flow.next(home, ECouponActivity.class);
		// The list's adapter is set only after the server's answer has been handled on the main
		// looper, so this waits for it.
		Flow.await(() -> ((ListView) activity.findViewById(R.id.lv_coupon)).getAdapter() != null);
		return activity;
	}

	/**
	 * Signs in, opens the coupons from Home, puts the named coupons in use from the list, selects
	 * them on the in-use tab and presses use: the code screen.
	 */
	private ECouponCodeActivity openCodeScreen(String mobile, String... references) throws Exception {
		coupons = openCoupons(Flow.next(Flow.signIn(mobile), HomeActivity.class));
		ListView list = coupons.findViewById(R.id.lv_coupon);
		for (String reference : references) {
			ListAdapter a = list.getAdapter();
			int pos = 0;
			while (!((TextView) a.getView(pos, null, list).findViewById(R.id.item_ecoupon_title)).getText().toString().equals(reference)) pos++;
			// Presses the in-use button on the row view that getView builds, as tapping that row
			// would.
			a.getView(pos, null, list).findViewById(R.id.item_ecoupon_btn_inuse).performClick();
		}
		coupons.findViewById(R.id.ecoupon_btn_inuse).performClick();
		ListView inuse = coupons.findViewById(R.id.lv_inuse_coupon);
		// Clicks every row of the in-use list, not only the rows added above.
		for (int i = 0; i < inuse.getAdapter().getCount(); i++) {
			inuse.getAdapter().getView(i, null, inuse).performClick();
		}
		coupons.findViewById(R.id.ecoupon_btn_select_to_use).performClick();
		// Stored so that pass can later return the code screen's result to the coupon screen as
		// the answer to this intent.
		codeIntent = shadowOf(coupons).getNextStartedActivity();
		ECouponCodeActivity code = Robolectric.buildActivity(ECouponCodeActivity.class, codeIntent).setup().get();
		code.findViewById(R.id.ecoupon_code_btn_cashier).performClick();
		// Pressing cashier starts the cashier screen. Tests build it from this intent, which also
		// carries the payload checked below.
		cashierIntent = shadowOf(code).getNextStartedActivity();
		return code;
	}

	/** Passes a finished screen's result to the screen that started it. */
	private static void pass(Activity from, Activity to, Intent started) {
		// A result is handed on only when the screen is finishing with RESULT_OK, and both
		// conditions are asserted first.
		assertTrue(from.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(from).getResultCode());
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	@Test
	public void selectedCouponsGoToCashierQrAreReportedUsedAndLeaveInUseTab() throws Exception {
		ECouponCodeActivity code = openCodeScreen("0812345678", "Fan deal", "Pan special");
		Flow.png(code, "ecoupon_code");
		ListView rows = code.findViewById(R.id.ecoupon_code_lv_coupon);
		// Two references were put in use, so the code screen lists two rows.
		assertEquals(2, rows.getAdapter().getCount());

		ECouponCodeCashierActivity cashier = Robolectric.buildActivity(ECouponCodeCashierActivity.class, cashierIntent).setup().get();
		BitmapDrawable qr = (BitmapDrawable) ((ImageView) cashier.findViewById(R.id.ecoupon_code_cashier_img_qr)).getDrawable();
		// The QR bitmap's width matches the qrcode_cashier_wh dimension, truncated to an int.
		assertEquals((int) cashier.getResources().getDimension(R.dimen.qrcode_cashier_wh), qr.getBitmap().getWidth());
		// Moves the main looper's clock forward two seconds so that the countdown has ticked
		// before its text is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		TextView timeLeft = cashier.findViewById(R.id.ecoupon_code_cashier_txt_timeleft);
		assertEquals("02:59", timeLeft.getText().toString());
		Flow.png(cashier, "ecoupon_code_cashier");

		cashier.findViewById(R.id.ecoupon_code_cashier_btn_close).performClick();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		// Close does not finish the screen at once; it first asks, showing the scan_complete text.
		assertEquals(cashier.getString(R.string.scan_complete), Flow.message(quit));
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Results travel back in the reverse of the start order: cashier to code, then code to
		// coupons.
		pass(cashier, code, cashierIntent);
		pass(code, coupons, codeIntent);
		// After the coupons are reported used, the stored in-use list is an empty JSON array and
		// the in-use tab has no rows.
		assertEquals("[]", Shared.getInuseCoupon(coupons));
		assertEquals(0, ((ListView) coupons.findViewById(R.id.lv_inuse_coupon)).getAdapter().getCount());

		// the server dropped the used coupons from the card's list
		ECouponActivity again = openCoupons(Robolectric.buildActivity(HomeActivity.class).setup().get());
		String listed = titles(again.findViewById(R.id.lv_coupon));
		// The joined titles serve as the failure message, so a failure shows the whole list.
		assertFalse(listed, listed.contains("Fan deal") || listed.contains("Pan special"));
		assertTrue(listed, listed.contains("Scan and save"));
	}

	@Test
	public void cashierPayloadCarriesCardAndCodes_countdownEndClosesScreens() throws Exception {
		ECouponCodeActivity code = openCodeScreen("0898765432", "LED bulbs", "Fan deal");
		String payload = cashierIntent.getStringExtra(BUNDLE_KEY.KEY_INUSE_COUPON_TO_GEN.getValue());
		// undo the swap of the first two 6-character blocks, then Base64
		String base64 = payload.substring(6, 12) + payload.substring(0, 6) + payload.substring(12);
		// The decoded text is the card number followed by the selected coupon codes, separated by
		// commas.
		assertEquals("8800000002,PC1001,PC1005", new String(Base64.decode(base64, Base64.DEFAULT)));

		ECouponCodeCashierActivity cashier = Robolectric.buildActivity(ECouponCodeCashierActivity.class, cashierIntent).setup().get();
		// After 180 seconds of idle clock the screen is still open, so the countdown has not yet
		// ended.
		ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);
		assertFalse(cashier.isFinishing());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // one-second ticks run a little late
		assertEquals("00:00", ((TextView) cashier.findViewById(R.id.ecoupon_code_cashier_txt_timeleft)).getText().toString());
		// When the countdown ends, the cashier screen finishes with RESULT_OK. Passing that result
		// to the code screen makes it finish too.
		pass(cashier, code, cashierIntent);
		assertTrue(code.isFinishing());
	}
}
