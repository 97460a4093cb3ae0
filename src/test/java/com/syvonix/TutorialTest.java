/*
 * Robolectric tests, run in native graphics mode, for the tutorial pager and for the info buttons
 * that open tutorial pages. Each test starts from a HomeActivity and reaches its screen through
 * Flow.open. It then checks the ViewPager's page count, its current item, which dot in the
 * page-control panel is selected and which caption is visible. Flow.png is called with a name at
 * chosen points.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {
	/**
	 * As a class rule, the server starts once before the first test and stops after the last one,
	 * not around each test.
	 */
	@ClassRule
	public static StubServer server = new StubServer();

	/** Clicks the button and builds the activity of the type it started. */
	private static TutorialActivity tutorial() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		return Flow.open(home, R.id.home_btn_tutorial, TutorialActivity.class);
	}

	/**
	 * Gives the index of the single selected dot, or -1 when none is selected. A second selected
	 * dot fails the assertion, because selected is no longer -1 when it is found.
	 */
	private static int selectedDot(TutorialActivity tutorial) {
		LinearLayout dots = (LinearLayout) tutorial.findViewById(R.id.page_contorl_panel);
		int selected = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (dots.getChildAt(i).isSelected()) {
				assertEquals("only one dot selected", -1, selected);
				selected = i;
			}
		}
		return selected;
	}

	/** The caption of the page the pager shows now. */
	private static String shownText(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page on screen is the child whose left edge equals the pager's scroll offset.
			// For example, with page 2 shown and a width of w, scrollX is 2w, and that child is
			// laid out at 2w.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return ((TextView) pager.getChildAt(i).findViewById(R.id.item_txt_tutorial)).getText().toString();
			}
		}
		// Gives null when no child lines up, so the caller's caption assertion then fails.
		return null;
	}

	@Test
	public void tutorialShowsFourPagesWithDots() throws Exception {
		TutorialActivity tutorial = tutorial();
		Flow.png(tutorial, "tutorial_page1");
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, ((LinearLayout) tutorial.findViewById(R.id.page_contorl_panel)).getChildCount());
		assertEquals(0, selectedDot(tutorial));
		assertEquals(tutorial.getString(R.string.tutorial_text1), shownText(pager));
	}

	@Test
	public void dotsFollowThePage() throws Exception {
		TutorialActivity tutorial = tutorial();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
		int[] texts = { R.string.tutorial_text1, R.string.tutorial_text2, R.string.tutorial_text3, R.string.tutorial_text4 };
		// The order 1, 3, 2, 0 checks jumps of more than one page forward and back, as well as the
		// return to the first page.
		for (int page : new int[] { 1, 3, 2, 0 }) {
			pager.setCurrentItem(page, false);
			// Runs the main looper's pending work, so that work posted by the page change has run
			// before the dot and caption are read.
			ShadowLooper.idleMainLooper();
			assertEquals(page, selectedDot(tutorial));
			assertEquals(tutorial.getString(texts[page]), shownText(pager));
			if (page == 3) Flow.png(tutorial, "tutorial_page4");
		}
	}

	private static void assertInfoPage(Activity screen, int button, int count, int page, String png) throws Exception {
		TutorialSubActivity info = Flow.open(screen, button, TutorialSubActivity.class);
		Flow.png(info, png);
		ViewPager pager = (ViewPager) info.findViewById(R.id.tutorial_pager);
		assertEquals(count, pager.getAdapter().getCount());
		assertEquals(page, pager.getCurrentItem());
	}

	@Test
	public void infoButtonsOpenTutorialImagesAtTheirPage() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ECouponActivity coupons = Flow.open(home, R.id.home_btn_ecoupon, ECouponActivity.class);
		assertInfoPage(coupons, R.id.ecoupon_btn_info, 3, 0, "info_coupon");
		// The in-use tab moves the info button's starting page from 0 to 1 of the same three
		// pages.
		coupons.findViewById(R.id.ecoupon_btn_inuse).performClick();
		assertInfoPage(coupons, R.id.ecoupon_btn_info, 3, 1, "info_coupon_in_use");

		SnapMemoActivity snap = Flow.open(home, R.id.home_btn_snap, SnapMemoActivity.class);
		assertInfoPage(snap, R.id.snap_memo_btn_info, 6, 0, "info_snap");
		// The gallery's info button opens the same six pages as the snap memo screen, but starts
		// at page 2.
		SnapMemoGalleryActivity gallery = Flow.open(snap, R.id.snap_memo_btn_gallery, SnapMemoGalleryActivity.class);
		assertInfoPage(gallery, R.id.snap_gallery_btn_info, 6, 2, "info_snap_gallery");
	}
}
