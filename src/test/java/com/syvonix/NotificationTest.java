/*
 * Robolectric tests of the member notification list, the survey detail screen and the notification
 * badges on Home. Unlike the other test classes, each test gets its own StubServer, because
 * answering a survey changes what later requests return. openList signs in and waits for the first
 * page of ten rows. survey opens a detail screen straight from an intent carrying the notification
 * id, and box reaches the check box in one answer row. Holding the RetailServer class lock stalls
 * the server's replies, which lets a test look at the list while a page is still loading.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvonix.utils.Enum.BUNDLE_KEY;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import retailstub.RetailServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationTest {
	@Rule
	public StubServer server = new StubServer(); // each test starts from the data: answered surveys change the badges

	/** Signs in, opens Home and taps the bell: the card's notification list with its first page. */
	private static NotificationActivity openList() throws Exception {
		// Sign-in ends on Home; the bell button then starts NotificationActivity.
		HomeActivity home = Flow.next(Flow.signIn("0812345678"), HomeActivity.class);
		home.findViewById(R.id.home_btn_notification).performClick();
		NotificationActivity list = Flow.next(home, NotificationActivity.class);
		ListView lv = list.findViewById(R.id.notification_lv);
		// The adapter is set only once data arrives, so both checks are needed; ten rows is the
		// size of the first page.
		Flow.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10);
		return list;
	}

	/** The signed-in member's survey screen, opened with the id the list row hands on. */
	private static NotificationDetailActivity survey(int id) throws Exception {
		// The id goes in under the same key a list row uses, so this matches what a row tap
		// starts.
		Intent intent = new Intent().putExtra(BUNDLE_KEY.KEY_NOTIFICATION_ID.getValue(), id);
		NotificationDetailActivity a = Robolectric.buildActivity(NotificationDetailActivity.class, intent).setup().get();
		// The main progress bar is hidden once the survey has loaded.
		Flow.await(() -> a.findViewById(R.id.main_progressbar).getVisibility() == View.GONE);
		return a;
	}

	private static CheckBox box(NotificationDetailActivity a, int row) {
		// Row is the child index in the answer panel, so row 0 is the first answer; each row holds
		// one check box.
		return ((LinearLayout) a.findViewById(R.id.panel_notification_detail_list)).getChildAt(row).findViewById(R.id.item_notification_detail_chk);
	}

	@Test
	public void listLoadsNextPageAtEndAndSurveyRowOpensDetail() throws Exception {
		NotificationActivity list = openList();
		ListView lv = list.findViewById(R.id.notification_lv);
		Flow.png(list, "notification_list");
		synchronized (RetailServer.class) { // the server answers nothing meanwhile: page 2 stays under way
			for (int i = 0; i < 4; i++) { // a fling: the list keeps scrolling to its end, loading footer included
				// Selecting the last position, which is the loading footer once it is added,
				// repeats what scrolling to the end does.
				lv.setSelection(lv.getCount() - 1);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Exactly one footer: repeated end-of-list events must not stack more loading footers.
			assertEquals(1, lv.getFooterViewsCount());
		}
		// Page two adds two rows, taking the count from 10 to 12.
		Flow.await(() -> lv.getAdapter().getCount() == 12);
		assertEquals("Welcome to SyvoNix", lv.getAdapter().getView(11, null, lv).<TextView>findViewById(R.id.item_notification_txt_name).getText().toString());

		// The second argument is the position: in the stub data 3 is a coupon row and 0 the newest
		// survey.
		lv.performItemClick(null, 3, 0); // a coupon row opens nothing
		assertNull(shadowOf(list).getNextStartedActivity());
		lv.performItemClick(null, 0, 0); // the newest survey
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(NotificationDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Row 0 hands on notification id 203.
		assertEquals(203, detail.getIntExtra(BUNDLE_KEY.KEY_NOTIFICATION_ID.getValue(), 0));
	}

	@Test
	public void surveyShowsBannerAndChoicesAndSubmitsOne() throws Exception {
		Flow.signIn("0812345678");
		NotificationDetailActivity a = survey(202);
		// Besides the main progress bar, the banner's own progress view must be gone before the
		// picture is checked.
		Flow.await(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
		Flow.png(a, "notification_detail_banner");
		assertEquals("How did you hear about the Mid Year Sale?", ((TextView) a.findViewById(R.id.item_notification_detail_txt_title)).getText().toString());
		// A positive intrinsic width shows the banner image was really decoded and not left empty.
		assertTrue(((ImageView) a.findViewById(R.id.img_banner)).getDrawable().getIntrinsicWidth() > 0);
		assertEquals(4, ((LinearLayout) a.findViewById(R.id.panel_notification_detail_list)).getChildCount());

		a.findViewById(R.id.btn_submit).performClick(); // nothing chosen
		assertEquals(a.getString(R.string.ask_please_select_question), ShadowToast.getTextOfLatestToast());
		box(a, 2).performClick(); // Facebook
		a.findViewById(R.id.btn_submit).performClick();
		// Sending ends by finishing the survey screen; the success toast is read afterwards.
		Flow.await(a::isFinishing);
		assertEquals(a.getString(R.string.alert_information_sent_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeShowsBadgesAndOpensNotificationsOnce() throws Exception {
		HomeActivity home = Flow.next(Flow.signIn("0812345678"), HomeActivity.class);
		// The badge turning visible marks that Home's counts have loaded.
		Flow.await(() -> home.findViewById(R.id.home_ic_ecoupon_badge).getVisibility() == View.VISIBLE);
		Flow.png(home, "home_badges");
		// Unanswered surveys make the bell orange; the check reads which drawable resource the
		// button's image was created from.
		assertEquals(R.drawable.bt_notification_orange, shadowOf(((ImageView) home.findViewById(R.id.home_btn_notification)).getDrawable()).getCreatedFromResId());
		// One second of main looper time lets Home open the notification list by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(NotificationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// A second Home in the same test must not open the list again, so the list opens only
		// once.
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Flow.await(() -> again.findViewById(R.id.home_ic_ecoupon_badge).getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** Rows show created_at split: the date on the first line, HH:MM (seconds cut) on the second. */
	@Test
	public void rowsSplitDateAndTime() throws Exception {
		ListView lv = openList().findViewById(R.id.notification_lv);
		// 10080 minutes is seven days: 10080 × 60000 = 604,800,000 ms before now, formatted as the
		// date expected on the last row of page two.
		String weekAgo = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 10080 * 60000L));
		for (int i = 0; i < 10; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			// The hour view holds the date and the minute view the time; a seconds part would
			// break the second pattern.
			assertTrue(((TextView) row.findViewById(R.id.item_notification_txt_hour)).getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
			assertTrue(((TextView) row.findViewById(R.id.item_notification_txt_minute)).getText().toString().matches("\\d{2}:\\d{2}"));
		}
		// Selecting the last of the ten rows loads the next page, which brings the count to 12.
		lv.setSelection(9);
		Flow.await(() -> lv.getAdapter().getCount() == 12);
		assertEquals(weekAgo, ((TextView) lv.getAdapter().getView(11, null, lv).findViewById(R.id.item_notification_txt_hour)).getText().toString());
	}

	/** Type 1 offers no choice and no submit; type 2 keeps one box checked; type 3 sends several; once all
	 * are answered or read, the bell is plain again. */
	@Test
	public void surveyTypeRules() throws Exception {
		Flow.signIn("0812345678");
		NotificationDetailActivity notice = survey(201);
		Flow.png(notice, "notification_detail_plain");
		// The plain notice shows a single row.
		assertEquals(1, ((LinearLayout) notice.findViewById(R.id.panel_notification_detail_list)).getChildCount());
		assertEquals(View.GONE, notice.findViewById(R.id.btn_submit).getVisibility());

		NotificationDetailActivity one = survey(202);
		box(one, 1).performClick();
		box(one, 3).performClick();
		// Checking row 3 unchecks row 1, so at most one box stays checked in this survey.
		assertFalse(box(one, 1).isChecked());
		assertTrue(box(one, 3).isChecked());
		box(one, 3).performClick(); // unchecked again: nothing chosen
		one.findViewById(R.id.btn_submit).performClick();
		assertEquals(one.getString(R.string.ask_please_select_question), ShadowToast.getTextOfLatestToast());
		// Box 1 again gives exactly one choice, so this submit is accepted.
		box(one, 1).performClick();
		one.findViewById(R.id.btn_submit).performClick();
		Flow.await(one::isFinishing);

		NotificationDetailActivity several = survey(203);
		box(several, 1).performClick();
		box(several, 2).performClick();
		box(several, 3).performClick();
		box(several, 2).performClick();
		// Rows 1 and 3 stay checked while row 2 is toggled on and off, so several answers go out
		// together.
		assertTrue(box(several, 1).isChecked() && box(several, 3).isChecked() && !box(several, 2).isChecked());
		several.findViewById(R.id.btn_submit).performClick();
		Flow.await(several::isFinishing);
		assertEquals(several.getString(R.string.alert_information_sent_success), ShadowToast.getTextOfLatestToast());

		// every survey answered and the notice read: the bell is no longer orange
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Flow.await(() -> home.findViewById(R.id.home_ic_ecoupon_badge).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.bt_notification, shadowOf(((ImageView) home.findViewById(R.id.home_btn_notification)).getDrawable()).getCreatedFromResId());
	}
}
