/*
 * Drives the e-coupon receipt flow through the app's own screens. openTouchCodeDetail signs in,
 * goes from Home to the coupon list and opens the detail for one row. typeCode or a scanner result
 * then hands a receipt code to that detail. acceptedThenOk dismisses the server's answer, and
 * assertInUseTab sends the detail's result back to the coupon screen. That helper uses the coupons
 * and detailIntent fields, so openTouchCodeDetail must run first in each test.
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
import android.widget.EditText;
import android.widget.ListView;

import com.syvonix.utils.Shared;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ECouponReceiptTest {
	/**
	 * A JUnit class rule, so a single StubServer serves every test in this class.
	 */
	@ClassRule
	public static StubServer server = new StubServer();

	private ECouponActivity coupons;
	private Intent detailIntent;

	/** Signs in, opens the coupons from Home and taps the touch-code (scan-only) row, coupon 2: its detail. */
	private ECouponDetailActivity openTouchCodeDetail() throws Exception {
		HomeActivity home = Flow.next(Flow.signIn("0812345678"), HomeActivity.class);
		home.findViewById(R.id.home_btn_ecoupon).performClick();
		coupons = Flow.next(home, ECouponActivity.class);
		ListView list = coupons.findViewById(R.id.lv_coupon);
		Flow.await(() -> list.getAdapter() != null);
		int pos = 0;
		while (!Boolean.FALSE.equals(list.getAdapter().getView(pos, null, list).getTag())) pos++;
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		// Kept so that assertInUseTab can return the detail's result as the answer to this same
		// intent.
		detailIntent = shadowOf(coupons).getNextStartedActivity();
		return Robolectric.buildActivity(ECouponDetailActivity.class, detailIntent).setup().get();
	}

	/** Types a receipt code into the detail's dialog and presses OK. */
	private AlertDialog typeCode(ECouponDetailActivity detail, String code) {
		detail.findViewById(R.id.ecoupon_btn_type_receipt).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(code);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main thread's queued work, so the click's toast or request has started before
		// the input dialog is returned. Callers pass that dialog to awaitDialog as the one to wait
		// past.
		ShadowLooper.idleMainLooper();
		return ask;
	}

	/** The detail's result reaches the coupon screen; the coupon is in use and the in-use tab shows. */
	private void assertInUseTab(ECouponDetailActivity detail) throws Exception {
		// Robolectric does not pass results between activities by itself, so the detail's result
		// code and intent are handed to the coupon screen here.
		shadowOf(coupons).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertTrue(Shared.getInuseCoupon(coupons).contains("\"id\":2"));
		assertTrue(coupons.findViewById(R.id.ecoupon_btn_inuse).isSelected());
		ListView inuse = coupons.findViewById(R.id.lv_inuse_coupon);
		assertEquals(1, inuse.getAdapter().getCount());
	}

	/** The server's acceptance shows on the detail screen; its OK closes the screen. */
	private static void acceptedThenOk(ECouponDetailActivity detail, AlertDialog before) {
		// awaitDialog skips the given dialog and any progress dialog, so the OK pressed belongs to
		// the server's answer.
		Flow.awaitDialog(before).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void typedGoodCodePutsCouponInUse_badCodeShowsServerMessage_emptyGivesToast() throws Exception {
		ECouponDetailActivity detail = openTouchCodeDetail();
		// An empty code gives a toast and sends no request, and the picture captures the entry
		// state.
		typeCode(detail, "");
		Flow.png(detail, "ecoupon_receipt_entry");
		assertEquals(detail.getString(R.string.alert_fill_in_editprofile), ShadowToast.getTextOfLatestToast());

		// typeCode returns the input dialog, so the wait ends on a newer dialog: the server's
		// rejection message.
		AlertDialog answer = Flow.awaitDialog(typeCode(detail, "NOTARECEIPT"));
		assertEquals("This is not a receipt code.", Flow.message(answer));
		// A rejected code leaves the detail open so that another code can be entered.
		assertFalse(detail.isFinishing());

		acceptedThenOk(detail, typeCode(detail, "RC1001"));
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertInUseTab(detail);
	}

	@Test
	public void scannedGoodCodePutsCouponInUse() throws Exception {
		ECouponDetailActivity detail = openTouchCodeDetail();
		detail.findViewById(R.id.ecoupon_btn_scanqr).performClick();
		Intent scan = shadowOf(detail).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Taken before the scan result arrives, so acceptedThenOk waits for a dialog newer than
		// this one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Acts as the scanner app, returning RESULT_OK with the code in the SCAN_RESULT extra.
		shadowOf(detail).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "RC1002"));
		acceptedThenOk(detail, before);
		assertInUseTab(detail);
	}
}
