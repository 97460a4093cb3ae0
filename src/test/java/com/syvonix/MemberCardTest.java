/*
 * Covers the member card screens. home launches as a guest first, then signs in and follows the
 * result to Home. Tests open the card, the points screen and the large barcode dialog from there.
 * decode reads the shown bitmap back with ZXing's Code 39 reader, so the drawn barcode is checked,
 * not only the label under it. recorded reads CoreActivity's private static vAct vector by
 * reflection to check which activities are held through the card's lifecycle.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.OrientationEventListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code39Reader;
import com.syvonix.utils.Shared;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Vector;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberCardTest {
	@ClassRule
	public static StubServer server = new StubServer();

	private static HomeActivity home(String mobile) throws Exception {
		// The guest launch and its push registration come first, so the sign-in that follows
		// happens on a registered device.
		Flow.launch();
		return Flow.next(Flow.signIn(mobile), HomeActivity.class);
	}

	private static Result decode(ImageView view) throws Exception {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Copies the pixels row by row into an int array for RGBLuminanceSource. HybridBinarizer
		// reduces them to black and white, and the reader throws if it finds no Code 39 symbol.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new Code39Reader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))));
	}


	@Test
	public void homeCardShowsNameBarcodeAndLargeDialog() throws Exception {
		HomeCardActivity card = Flow.open(home("0812345678"), R.id.home_btn_home_card, HomeCardActivity.class);
		Flow.png(card, "home_card");
		assertEquals("Somchai Jaidee", Flow.text(card, R.id.homecard_txt_name));
		assertEquals("8800000001", Flow.text(card, R.id.homecard_txt_2dcode));
		// Decodes the barcode image itself, so a wrong barcode fails even when the text label
		// matches.
		Result code = decode(card.findViewById(R.id.homecard_img_2dcode));
		assertEquals(BarcodeFormat.CODE_39, code.getBarcodeFormat());
		assertEquals("8800000001", code.getText());

		card.findViewById(R.id.homecard_btn_rotate).performClick();
		// Rotate shows a dialog holding a larger barcode of the same card number.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("8800000001", decode(dialog.findViewById(R.id.dialog_barcode_img)).getText());
		assertEquals("8800000001", ((TextView) dialog.findViewById(R.id.dialog_barcode_txt)).getText().toString());
		Flow.png(dialog, "home_card_barcode_dialog");
		dialog.dismiss();

		card.findViewById(R.id.homecard_btn_edit_profile).performClick();
		// Edit profile only shows the under-construction toast.
		assertEquals(card.getString(R.string.alert_underconstruction), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewPointsShowsCardNameLastExpiryAndTotal() throws Exception {
		HomeCardActivity card = Flow.open(home("0812345678"), R.id.home_btn_home_card, HomeCardActivity.class);
		ViewPointActivity points = Flow.open(card, R.id.homecard_btn_viewpoint, ViewPointActivity.class);
		Flow.png(points, "view_point");
		assertEquals("8800000001", Flow.text(points, R.id.viewpoint_txt_cardno));
		assertEquals("Somchai Jaidee", Flow.text(points, R.id.viewpoint_txt_name));
		// The first expiry line reads "date = points". The total of 1650 exceeds that line's 1200
		// by 450, so a second entry exists and its line is not blank.
		assertEquals("31/12/2026 = 1200", Flow.text(points, R.id.viewpoint_txt_expire1));
		assertEquals("1650", Flow.text(points, R.id.viewpoint_txt_total));
		assertTrue(Flow.text(points, R.id.viewpoint_txt_expire2).length() > 0);
		// the member refresh is answered, and no log holds the member's record
		Flow.await(() -> ShadowLog.getLogsForTag("params").stream().anyMatch(l -> l.msg.contains("id_card")));
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Jaidee")));
	}

	@SuppressWarnings("unchecked")
	private static Vector<Activity> recorded() throws Exception {
		// vAct is a private static field, so it is read by reflection; the cast to
		// Vector<Activity> is unchecked.
		Field list = CoreActivity.class.getDeclaredField("vAct");
		list.setAccessible(true);
		return (Vector<Activity>) list.get(null);
	}

	@Test
	public void cardScreenIsRecordedOnceAndLetGoWhenClosed() throws Exception {
		HomeActivity home = home("0812345678");
		// Cleared so that only activities created after this point are counted.
		recorded().clear();
		home.findViewById(R.id.home_btn_home_card).performClick();
		ActivityController<HomeCardActivity> card = Robolectric.buildActivity(HomeCardActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		// Twice opens the points screen and comes back, pausing, stopping and then restarting the
		// card each time. The card must still be recorded only once.
		for (int i = 0; i < 2; i++) {
			card.get().findViewById(R.id.homecard_btn_viewpoint).performClick();
			ActivityController<ViewPointActivity> points = Robolectric.buildActivity(ViewPointActivity.class, shadowOf(card.get()).getNextStartedActivity()).setup();
			card.pause().stop();
			points.get().onBackPressed();
			points.pause().stop().destroy();
			card.start().resume();
		}
		// Exactly one entry remains, and it is this card instance.
		assertEquals(Collections.singletonList(card.get()), recorded());
		card.get().onBackPressed();
		card.pause().stop().destroy();
		// Backing out and destroying the card removes it from the vector.
		assertTrue(recorded().isEmpty());
	}

	@Test
	public void cardWithoutStoredDetailsAsksToSignInAgain() throws Exception {
		// A member id is saved with an empty member detail, so the card finishes at once and
		// starts LoginActivity.
		Shared.commitMemberId(RuntimeEnvironment.getApplication(), "101");
		Shared.commitMemberDetail(RuntimeEnvironment.getApplication(), "");
		HomeCardActivity card = Robolectric.buildActivity(HomeCardActivity.class).setup().get();
		assertTrue(card.isFinishing());
		Flow.next(card, LoginActivity.class);
		// The orientation listener is private and is reached by reflection. A turn to 90 degrees
		// and a rotate tap on the finished card must show no dialog.
		Field sensor = HomeCardActivity.class.getDeclaredField("myOrientationEventListener");
		sensor.setAccessible(true);
		((OrientationEventListener) sensor.get(card)).onOrientationChanged(90);
		card.findViewById(R.id.homecard_btn_rotate).performClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void displayNameFallsBackToTheOtherLanguage() throws Exception {
		// Member B has only a Thai name: in English Home and the points screen fall back to it.
		HomeActivity home = home("0898765432");
		assertEquals("มาลี สุขสันต์", Flow.text(home, R.id.home_txt_name));
		ViewPointActivity points = Flow.open(Flow.open(home, R.id.home_btn_home_card, HomeCardActivity.class), R.id.homecard_btn_viewpoint, ViewPointActivity.class);
		assertEquals("มาลี สุขสันต์", Flow.text(points, R.id.viewpoint_txt_name));

		// Member A in Thai: the Thai name everywhere.
		home = Flow.open(home("0812345678"), R.id.home_btn_lang, HomeActivity.class);
		assertEquals("สมชาย ใจดี", Flow.text(home, R.id.home_txt_name));
		HomeCardActivity card = Flow.open(home, R.id.home_btn_home_card, HomeCardActivity.class);
		assertEquals("สมชาย ใจดี", Flow.text(card, R.id.homecard_txt_name));
		assertEquals("สมชาย ใจดี", Flow.text(Flow.open(card, R.id.homecard_btn_viewpoint, ViewPointActivity.class), R.id.viewpoint_txt_name));
	}

	@Test
	public void singlePointEntryIsTheTotalAndBlanksTheNotes() throws Exception {
		HomeCardActivity card = Flow.open(home("0898765432"), R.id.home_btn_home_card, HomeCardActivity.class);
		ViewPointActivity points = Flow.open(card, R.id.homecard_btn_viewpoint, ViewPointActivity.class);
		// With one points entry, the first line holds it, the other two lines are blank and the
		// total equals that entry's 480.
		assertEquals("31/12/2026 = 480", Flow.text(points, R.id.viewpoint_txt_expire1));
		assertEquals("", Flow.text(points, R.id.viewpoint_txt_expire2));
		assertEquals("", Flow.text(points, R.id.viewpoint_txt_expire3));
		assertEquals("480", Flow.text(points, R.id.viewpoint_txt_total));
	}
}
