/*
 * Runs the coupon list screen against the stub server as a guest or a signed-in member, covering
 * the two tabs, the new tags, moving coupons in and out of use, and scanning a receipt for the
 * touch-code row. Static helpers build rows straight from the adapter, find them by title and
 * answer dialogs, and ECouponDetailTest reuses open, row, pos and titles. Read tags, in-use
 * coupons and spent receipts persist between screens opened in one test, and several tests check
 * this by opening a second screen.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvonix.utils.Shared;

import java.io.FileInputStream;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ECouponListTest {
	@ClassRule
	public static StubServer server = new StubServer();

	/** Native graphics sets up its JNI lookups on the first descriptor decode: do it here, not on AQuery's threads. */
	@Before
	public void decodeOnMainThreadFirst() throws Exception {
		try (FileInputStream in = new FileInputStream("stubs/server/media/media.example/coupon/logo1.png")) {
			BitmapFactory.decodeFileDescriptor(in.getFD());
		}
	}

	/** Home (guest, or the member signed in with that number) -> coupon button -> the loaded coupon screen. */
	static ECouponActivity open(String mobile) throws Exception {
		// A guest starts on home directly; a member is signed in first, and the home screen that
		// follows is taken.
		HomeActivity home = mobile == null ? Robolectric.buildActivity(HomeActivity.class).setup().get()
				: Flow.next(Flow.signIn(mobile), HomeActivity.class);
		home.findViewById(R.id.home_btn_ecoupon).performClick();
		ECouponActivity coupons = Flow.next(home, ECouponActivity.class);
		ListView lv = coupons.findViewById(R.id.lv_coupon);
		// Loaded means the adapter is set and the progress bar is gone.
		Flow.await(() -> lv.getAdapter() != null && coupons.findViewById(R.id.main_progressbar).getVisibility() == View.GONE);
		return coupons;
	}

	static View row(ListView lv, int pos) {
		// A new row view from the adapter, not the one on screen, so it reflects the adapter's
		// current data and the row's own click handling.
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** The rows' titles, top to bottom. */
	static String titles(Activity a, int listId) {
		ListView lv = a.findViewById(listId);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are joined by "|"; an empty list gives "".
			s.append(i > 0 ? "|" : "").append(((TextView) row(lv, i).findViewById(R.id.item_ecoupon_title)).getText());
		}
		return s.toString();
	}

	static int pos(ListView lv, String title) {
		int pos = 0;
		while (!title.equals(((TextView) row(lv, pos).findViewById(R.id.item_ecoupon_title)).getText().toString())) pos++;
		return pos;
	}

	private static void addInUse(ECouponActivity coupons, String title) {
		ListView lv = coupons.findViewById(R.id.lv_coupon);
		row(lv, pos(lv, title)).findViewById(R.id.item_ecoupon_btn_inuse).performClick();
	}

	/** Taps the touch-code row's scan button and answers the scanner with the code. */
	private static void scan(ECouponActivity coupons, String code) {
		ListView lv = coupons.findViewById(R.id.lv_coupon);
		// Row 0 is taken to be the touch-code row.
		row(lv, 0).findViewById(R.id.ecoupon_btn_qr).performClick();
		Intent scanner = shadowOf(coupons).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		// Replies as a scanner app would, with the code under SCAN_RESULT.
		shadowOf(coupons).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	private static String answer() {
		// A ProgressDialog is also an AlertDialog, so the wait skips it and takes only an answer
		// that is showing.
		Flow.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		String message = Flow.message(ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return message;
	}

	@Test
	public void guestSeesGeneralListTaggedNew_tabsSwitch() throws Exception {
		ECouponActivity coupons = open(null);
		ListView lv = coupons.findViewById(R.id.lv_coupon);
		assertEquals("Scan and save|Fan deal", titles(coupons, R.id.lv_coupon));
		// Tag false marks the touch-code row and true a normal one, as the scan test shows.
		assertEquals(false, row(lv, 0).getTag());
		assertEquals(true, row(lv, 1).getTag());
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.item_ecoupon_tag_new).getVisibility());
		Flow.png(coupons, "ecoupon_guest_list");

		coupons.findViewById(R.id.ecoupon_btn_inuse).performClick();
		assertEquals(View.GONE, lv.getVisibility());
		assertEquals(View.VISIBLE, coupons.findViewById(R.id.lv_inuse_coupon).getVisibility());
		// Waits for the layout to give the button its size before the picture is taken.
		Flow.await(() -> coupons.findViewById(R.id.ecoupon_btn_select_to_use).getHeight() > 0);
		Flow.png(coupons, "ecoupon_guest_inuse");
		coupons.findViewById(R.id.ecoupon_btn_coupon).performClick();
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertTrue(coupons.findViewById(R.id.ecoupon_btn_coupon).isSelected());
	}

	@Test
	public void memberSeesCardListAndReadAllClearsNewTags() throws Exception {
		// Opening as a member sends openall, after which later screens show no new tags.
		ECouponActivity coupons = Flow.awaitServerLog("POST ws.retail.example/mobileapp/api/coupon/openall", () -> open("0812345678"));
		assertEquals("Hose sale|Pan special|Scan and save|Fan deal", titles(coupons, R.id.lv_coupon));
		Flow.png(coupons, "ecoupon_member_list");

		ECouponActivity again = open(null);
		ListView lv = again.findViewById(R.id.lv_coupon);
		// A later guest screen shows no new tag on any of the four rows.
		for (int i = 0; i < 4; i++) {
			assertEquals(View.GONE, row(lv, i).findViewById(R.id.item_ecoupon_tag_new).getVisibility());
		}
	}

	@Test
	public void inUseTabAddSelectRemove() throws Exception {
		ECouponActivity coupons = open("0812345678");
		addInUse(coupons, "Fan deal");
		// Adding moves the coupon from the list to the in-use list.
		assertEquals("Hose sale|Pan special|Scan and save", titles(coupons, R.id.lv_coupon));
		assertEquals("Fan deal", titles(coupons, R.id.lv_inuse_coupon));

		coupons.findViewById(R.id.ecoupon_btn_inuse).performClick();
		ListView inuse = coupons.findViewById(R.id.lv_inuse_coupon);
		// Waits until the in-use list has laid out its one row.
		Flow.await(() -> inuse.getChildCount() == 1);
		inuse.getChildAt(0).performClick();
		// row builds a fresh view, so the selection read here comes from the adapter's data.
		assertTrue(row(inuse, 0).findViewById(R.id.item_ecoupon_btn_select).isSelected());
		Flow.png(coupons, "ecoupon_member_inuse");

		row(inuse, 0).findViewById(R.id.item_ecoupon_btn_inuse).performClick();
		assertEquals(0, inuse.getAdapter().getCount());
		// Removing puts the coupon back at the end of the list.
		assertEquals("Hose sale|Pan special|Scan and save|Fan deal", titles(coupons, R.id.lv_coupon));
	}

	@Test
	public void atStartExpiredInUseDropOutAndInUseIdsLeaveTheList() throws Exception {
		ECouponActivity coupons = open("0812345678");
		addInUse(coupons, "Hose sale");
		addInUse(coupons, "Pan special");
		assertEquals("Scan and save|Fan deal", titles(coupons, R.id.lv_coupon));
		// Both in-use coupons are stored as a JSON array.
		assertEquals(2, new org.json.JSONArray(Shared.getInuseCoupon(coupons)).length());

		ECouponActivity again = open(null);
		// On the next open only Pan special stays in use; Hose sale is back in the list.
		assertEquals("Pan special", titles(again, R.id.lv_inuse_coupon));
		assertEquals(1, new org.json.JSONArray(Shared.getInuseCoupon(again)).length());
		assertEquals("Hose sale|Scan and save|Fan deal", titles(again, R.id.lv_coupon));
	}

	@Test
	public void touchCodeRowScanTurnsNormal() throws Exception {
		ECouponActivity coupons = open(null);
		scan(coupons, "RC1001");
		assertEquals("Receipt accepted: the coupon is yours.", answer());
		ListView lv = coupons.findViewById(R.id.lv_coupon);
		// An accepted receipt turns the touch-code row into a normal one.
		assertEquals(true, row(lv, 0).getTag());
	}

	@Test
	public void touchCodeSwitchKept_usedAndUnknownReceiptsAnswered() throws Exception {
		ECouponActivity first = open(null);
		// Both screens are opened before any scan, so the second still offers the scan button.
		ECouponActivity second = open(null);
		scan(first, "RC1002");
		assertEquals("Receipt accepted: the coupon is yours.", answer());
		scan(second, "RC1002");
		assertEquals("This QR Code has already been used. Please scan another bill.", answer());
		scan(second, "NOTARECEIPT");
		assertEquals("This QR Code error.", answer());

		// A fresh screen keeps row 0 switched to normal.
		ListView lv = open(null).findViewById(R.id.lv_coupon);
		assertEquals("Scan and save", ((TextView) row(lv, 0).findViewById(R.id.item_ecoupon_title)).getText().toString());
		assertEquals(true, row(lv, 0).getTag());
	}
}
