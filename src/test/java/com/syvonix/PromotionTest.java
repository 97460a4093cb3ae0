/*
 * Robolectric tests of the promotion grid, of downloading promotions to device storage and reading
 * them page by page, of the news list and of the expiry check. One StubServer serves the class.
 * home() deletes the promotion folder under FILES first, and openGrid taps Home's promotion button
 * and waits until the grid shows a given number of tiles. tap, text, label and coverWidth click or
 * read tiles and rows, while pinch, touch and swipe build raw MotionEvents to drive the page
 * reader's zoom and paging. Holding the RetailServer lock or silencing the server with after()
 * covers downloads that are cut off.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvonix.utils.Shared;
import com.syvonix.utils.Utils;
import com.syvonix.view.ReaderPager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import retailstub.RetailServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp")
public class PromotionTest {
	@ClassRule
	public static StubServer server = new StubServer();

	/**
	 * Each promotion is stored in a subfolder named by its id under this path, as the checks on
	 * FILES + "1" and "2" show.
	 */
	private static final String FILES = Utils.SYVONIX_MAIN_PATH + "/promotion/file/";
	/**
	 * Event time for the synthetic touches; each event adds 20 ms, so times keep rising through
	 * every gesture of a test, and JUnit's new instance per test starts it at 0 again.
	 */
	private long time;

	/** The launcher, with no promotion stored yet (the storage folder outlives each test). */
	private static HomeActivity home() {
		Utils.deleteDirectory(new File(FILES));
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Home's promotion button, then the grid once it shows that many tiles. */
	private static PromotionActivity openGrid(HomeActivity home, int tiles) {
		home.findViewById(R.id.home_btn_promotion_news).performClick();
		PromotionActivity promo = Flow.next(home, PromotionActivity.class);
		// Tiles are counted as laid-out children, so reaching the count means every tile is on
		// screen.
		Flow.await(() -> grid(promo).getAdapter() != null && grid(promo).getChildCount() == tiles);
		return promo;
	}

	private static GridView grid(PromotionActivity promo) {
		return promo.findViewById(R.id.promotion_promotion_news);
	}

	private static void tap(PromotionActivity promo, int pos) {
		// Passes the child view at that position, as a real tap would.
		grid(promo).performItemClick(grid(promo).getChildAt(pos), pos, 0);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The tile's innermost first view: the news tile's label, null for a blank tile. */
	private static String label(View tile) {
		// Follows first children down to a leaf: a news tile ends at its label text, while an
		// empty group yields null and so reads as blank.
		while (tile instanceof ViewGroup) {
			tile = ((ViewGroup) tile).getChildAt(0);
		}
		return tile instanceof TextView ? ((TextView) tile).getText().toString() : null;
	}

	/** The width of the picture an ImageView shows (news covers are 320 wide, the placeholder is not). */
	private static int coverWidth(View view, int id) {
		Object shown = ((ImageView) view.findViewById(id)).getDrawable();
		// Zero while no bitmap is shown, so a wait for 320 passes only once the cover has loaded.
		return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : 0;
	}

	@Test
	public void gridShowsCutTitlesDatesExpiryAndNewsTile() throws Exception {
		PromotionActivity promo = openGrid(home(), 4);
		Flow.png(promo, "promotion_grid");
		// Titles as the grid shows them, each with a trailing space.
		String[] titles = {"Mid Year Sale ", "Kitchen Fair ", "Clearance "};
		for (int i = 0; i < 3; i++) {
			View tile = grid(promo).getChildAt(i);
			assertEquals(titles[i], text(tile, R.id.item_promotion_title));
			// Start and end dates, for example "01 Jun 26 - 30 Jun 26": two digits, a three-letter
			// month, two digits.
			assertTrue(text(tile, R.id.item_promotion_date).matches("\\d\\d \\w{3} \\d\\d - \\d\\d \\w{3} \\d\\d"));
			// Only the third promotion, index 2, shows the expired mark.
			assertEquals(i == 2, tile.findViewById(R.id.item_promotion_expire).getVisibility() == View.VISIBLE);
		}
		// The fourth tile is the news tile, after the promotions.
		assertEquals("News", label(grid(promo).getChildAt(3)));
	}

	@Test
	public void downloadOpensOrderedPagesThenShowsOfflineAndDeletes() throws Exception {
		HomeActivity home = home();
		PromotionActivity promo = openGrid(home, 4);
		tap(promo, 0);
		// The first tap starts the download; the download button turns selected once the promotion
		// is stored.
		Flow.await(() -> grid(promo).getChildAt(0).findViewById(R.id.item_promotion_bt_download).isSelected());
		// With the promotion stored, the same tap opens the reader instead.
		tap(promo, 0);
		PromotionDetailActivity reader = Flow.next(promo, PromotionDetailActivity.class);
		Flow.png(reader, "promotion_reader");
		ReaderPager pager = reader.findViewById(R.id.reader_view_pager);
		// Pages sort by number, not by text: 10 comes after 3, where text order would put it right
		// after 1.
		String[] order = {"1", "2", "3", "10"};
		assertEquals(4, pager.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			ImageView page = (ImageView) pager.getAdapter().instantiateItem(pager, i);
			// Each page must show the same pixels as its stored file, so the check covers real
			// content and not just the count.
			assertTrue(((BitmapDrawable) page.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(FILES + "1/" + order[i] + ".jpg")));
		}
		// a Mac metadata folder beside the pages is no page
		new File(FILES + "1/__MACOSX").mkdirs();
		// Opened again with the extra folder present, the reader still has four pages.
		tap(promo, 0);
		assertEquals(4, ((ReaderPager) Flow.next(promo, PromotionDetailActivity.class).findViewById(R.id.reader_view_pager)).getAdapter().getCount());
		// zoomed in, a swipe pans the page; zoomed back out, it turns the page
		pinch(pager, 200, 400);
		swipe(pager);
		// Still page 0: the zoomed page took the swipe as a pan.
		assertEquals(0, pager.getCurrentItem());
		pinch(pager, 400, 200);
		swipe(pager);
		// Zoomed back out, the same swipe moves to page 1.
		assertEquals(1, pager.getCurrentItem());

		server.after();
		PromotionActivity offline;
		try {
			// With the server silent, the grid shows just two tiles, and the stored promotion
			// comes first.
			offline = openGrid(home, 2);
			assertEquals("Mid Year Sale ", text(grid(offline).getChildAt(0), R.id.item_promotion_title));
		} finally {
			server.before();
		}
		offline.findViewById(R.id.promotion_btn_delete).performClick();
		// Delete mode reveals a delete button on the stored tile; the test waits until it is
		// shown.
		Flow.await(() -> grid(offline).getChildAt(0).findViewById(R.id.item_promotion_btn_delete).isShown());
		grid(offline).getChildAt(0).findViewById(R.id.item_promotion_btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming removes the whole stored folder for promotion 1.
		Flow.await(() -> !new File(FILES + "1").exists());
	}

	/** Rule: a download that fails or is cancelled leaves no folder that passes for a stored promotion. */
	@Test
	public void leavingDuringDownloadAsksFirstAndKeepsNothing() throws Exception {
		PromotionActivity promo = openGrid(home(), 4);
		View tile = grid(promo).getChildAt(1);
		synchronized (RetailServer.class) { // the server answers nothing meanwhile: the download stays under way
			// Tapping the second promotion starts its download, which cannot finish while the lock
			// is held.
			tap(promo, 1);
			// Back during a download asks first instead of leaving.
			promo.onBackPressed();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(promo.getString(R.string.alert_abort_download), Flow.message(ask));
			assertFalse(promo.isFinishing());
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Confirming the abort closes the screen while the server is still stalled.
			Flow.await(promo::isFinishing);
		}
		// Once the stalled reply has run, the tile's progress view is hidden, and no folder for
		// promotion 2 may remain.
		Flow.await(() -> tile.findViewById(R.id.item_promotion_prog).getVisibility() == View.GONE);
		assertFalse(new File(FILES + "2").exists());
	}

	@Test
	public void failedDownloadLeavesItNotStored() throws Exception {
		HomeActivity home = home();
		PromotionActivity promo = openGrid(home, 4);
		server.after();
		try {
			tap(promo, 0);
			// The failed download is reported by the connection-timeout toast.
			Flow.await(() -> promo.getString(R.string.alert_connection_timeout).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.before();
		}
		PromotionActivity again = openGrid(home, 4);
		assertEquals("Mid Year Sale ", text(grid(again).getChildAt(0), R.id.item_promotion_title));
		// Back online, the first promotion still offers its download button, so it was not taken
		// as stored.
		assertEquals(View.VISIBLE, grid(again).getChildAt(0).findViewById(R.id.item_promotion_bt_download).getVisibility());
	}

	@Test
	public void newsTileListsNewsAndARowOpensItsDetail() throws Exception {
		PromotionActivity promo = openGrid(home(), 4);
		tap(promo, 3);
		NewsActivity news = Flow.next(promo, NewsActivity.class);
		ListView list = news.findViewById(R.id.news_lv);
		// Two news rows, and the second row's cover is the 320-wide news picture rather than the
		// placeholder.
		Flow.await(() -> list.getChildCount() == 2 && coverWidth(list.getChildAt(1), R.id.item_news_img) == 320);
		Flow.png(news, "news");
		assertEquals("New store opens", text(list.getChildAt(0), R.id.item_news_title));
		list.performItemClick(list.getChildAt(1), 1, 0);
		NewsDetailActivity detail = Flow.next(news, NewsDetailActivity.class);
		// Title and text are read from the activity's content view, which holds the detail layout.
		View screen = detail.findViewById(android.R.id.content);
		Flow.await(() -> coverWidth(screen, R.id.news_detail_img) == 320);
		Flow.png(detail, "news_detail");
		assertEquals("Free installation", text(screen, R.id.news_detail_txt_title));
		assertEquals("Free air conditioner installation at every store.", text(screen, R.id.news_detail_txt_desc));
	}

	@Test
	@Config(qualifiers = "th-w400dp-h1100dp")
	public void expiryReadsDayThaiOrEnglishMonthAndYear() throws Exception {
		PromotionActivity promo = openGrid(home(), 4);
		// The Thai locale shows the Thai title, still with a trailing space.
		assertEquals("ลดกลางปี ", text(grid(promo).getChildAt(0), R.id.item_promotion_title));
		// With Thai month names, the expired promotion's date text contains a period.
		assertTrue(text(grid(promo).getChildAt(2), R.id.item_promotion_date).contains("."));
		// today is 15 June 2026 for this check
		for (String[] f : new String[][] {{"dayOfMonth", "15"}, {"month", "6"}, {"year", "26"}}) {
			// Sets the private fields dayOfMonth, month and year by reflection, so the check runs
			// against a fixed today instead of the clock.
			Field field = PromotionActivity.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			field.setInt(promo, Integer.parseInt(f[1]));
		}
		// isExpiredDate is private, so reflection calls it with one date text.
		Method expired = PromotionActivity.class.getDeclaredMethod("isExpiredDate", String.class);
		expired.setAccessible(true);
		// Thai names still read after English ones
		String[] dates = {"14 มิ.ย. 26", "30 พ.ค. 26", "31 ธ.ค. 25", "15 มิ.ย. 26", "01 ก.ค. 26", "01 ม.ค. 27",
				"14 Jun 26", "30 MAY 26", "16 Jun 26", "01 Jul 26", "14 มิ.ย. 26", "01 ก.ค. 26"};
		for (int i = 0; i < dates.length; i++) {
			// Character i of the pattern is the expected result for dates[i], 'y' meaning expired:
			// with today 15 June 2026, "14 Jun 26" at index 6 is 'y' and "16 Jun 26" at index 8 is
			// 'n'; the date is the failure message.
			assertEquals(dates[i], "yyynnnyynnyn".charAt(i) == 'y', expired.invoke(promo, dates[i]));
		}
	}

	@Test
	public void gridPadsToAnEvenCountWithABlankTile() throws Exception {
		HomeActivity home = home();
		// A folder for promotion 7 plus its stored name make it count as stored, so it is listed
		// first.
		new File(FILES + "7").mkdirs();
		Shared.commitPromotionName(home, "7", "ลดพิเศษ:Special:01 JUN 26:"); // stored with no end date
		// Five real tiles, stored promotion 7, the server's three and news, so a sixth blank tile
		// makes the count even.
		PromotionActivity promo = openGrid(home, 6);
		assertEquals("Special ", text(grid(promo).getChildAt(0), R.id.item_promotion_title));
		assertEquals("News", label(grid(promo).getChildAt(4)));
		assertNull(label(grid(promo).getChildAt(5)));
		// The blank tile has no title view at all.
		assertNull(grid(promo).getChildAt(5).findViewById(R.id.item_promotion_title));
		tap(promo, 5);
		// Tapping the blank tile starts nothing.
		assertNull(shadowOf(promo).getNextStartedActivity());
	}

	/** Two fingers one above the other, moved apart or together from one span to the other. */
	private void pinch(View view, int from, int to) {
		// Each of four moves shifts each finger by d: pinch(200, 400) gives d = 25, so fingers at
		// 300 and 500 end at 200 and 600, 400 apart; pinch(400, 200) gives d = -25, from 300 and
		// 700 to 400 and 600.
		int d = (to - from) / 8;
		touch(view, MotionEvent.ACTION_DOWN, 300);
		// Pointer index 1 goes down, shifted into the action's pointer-index bits, placed from
		// below the first.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 300 + from);
		for (int k = 1; k <= 4; k++) {
			touch(view, MotionEvent.ACTION_MOVE, 300 - d * k, 300 + from + d * k);
		}
		// Only the first pointer is reported lifting, at its last height.
		touch(view, MotionEvent.ACTION_UP, 300 - d * 4);
	}

	/** One pointer per height, all at x 200. */
	private void touch(View view, int action, int... ys) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ys.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
		for (int i = 0; i < ys.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 200;
			coords[i].y = ys[i];
		}
		// Down time 0 and an event time stepped 20 ms, with no meta state or buttons and a
		// precision of 1.
		view.dispatchTouchEvent(MotionEvent.obtain(0, time += 20, action, ys.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void swipe(View view) {
		// Five points from x 350 to 50 at height 400, 300 px leftwards over 80 ms, with down first
		// and up last.
		int[] xs = {350, 300, 200, 100, 50};
		for (int i = 0; i < 5; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, time += 20, action, xs[i], 400, 0));
		}
	}
}
