/*
 * Checks where Home's buttons lead. A scan result returns to Home, which shows a dialog whose
 * buttons either view the text as a URL or copy it. The web and social buttons open
 * WebViewActivity with fixed URLs. The stamp button opens a store page unless the event app has a
 * launcher activity. click and scan take each started intent from Home's shadow, so each intent is
 * taken before the next click.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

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
public class HomeLinksTest {
	@ClassRule
	public static StubServer server = new StubServer();

	private HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Clicks the Home button and returns the intent it started. */
	private static Intent click(Activity home, int button) {
		home.findViewById(button).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	/** Hands the scanner's answer back to Home as the device's scanner does. */
	private static AlertDialog scan(HomeActivity home, int resultCode, String text) {
		Intent scanIntent = click(home, R.id.home_btn_qr);
		assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
		// No scanner runs, so its answer is handed to Home here. The dialog returned is simply the
		// latest one, so a scan that shows no dialog returns the previous one.
		shadowOf(home).receiveResult(scanIntent, resultCode, new Intent().putExtra("SCAN_RESULT", text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}


	@Test
	public void qrScanResultOpensAsUrlOrCopies() throws Exception {
		HomeActivity home = home();
		AlertDialog dialog = scan(home, Activity.RESULT_OK, "http://www.shop.example/promo");
		Flow.png(dialog, "scan_result");
		assertEquals("http://www.shop.example/promo", Flow.message(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// OK on URL text starts ACTION_VIEW with the scanned text as the intent's data.
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.shop.example/promo", view.getDataString());

		// text that no app can view as a URL
		dialog = scan(home, Activity.RESULT_OK, "CODE 123");
		// While checkActivities is on, starting an intent that no activity resolves fails. The app
		// shows the URL error toast instead, and the check is turned off again right after.
		shadowOf(home.getApplication()).checkActivities(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(home.getApplication()).checkActivities(false);
		assertEquals("URL format error!", ShadowToast.getTextOfLatestToast());

		dialog = scan(home, Activity.RESULT_OK, "CODE 123");
		// The negative button copies the scanned text to the clipboard and confirms with a toast.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("CODE 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied!", ShadowToast.getTextOfLatestToast());

		// a cancelled scan shows no dialog
		assertSame(dialog, scan(home, Activity.RESULT_CANCELED, null));
	}

	@Test
	public void webAndFacebookOpenTheirPages() throws Exception {
		HomeActivity home = home();
		String[] urls = { "http://www.shop.example/", "https://www.facebook.com/exampleshop" };
		int[] buttons = { R.id.home_btn_goto_web, R.id.home_btn_goto_fb };
		// Pairs each button with its expected URL by index, and takes a picture only for the first
		// page.
		for (int i = 0; i < 2; i++) {
			Intent intent = click(home, buttons[i]);
			assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
			WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
			// The WebView's last loaded URL shows which page the started intent asked for.
			assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
			if (i == 0) Flow.png(web, "webview");
		}
	}

	@Test
	public void stampOpensEventAppOrItsStorePage() {
		HomeActivity home = home();
		// With no event app installed, the stamp button's intent is a market details URI for that
		// app's package.
		Intent market = click(home, R.id.home_btn_stamp);
		assertEquals("market://details?id=com.homeproevent", market.getDataString());

		ComponentName event = new ComponentName("com.homeproevent", "com.homeproevent.Main");
		// Registers an activity with a MAIN/LAUNCHER filter for that package, so the package
		// manager can now resolve a launch intent for it.
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(event);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(event, launcher);
		// Once the app is present, the same button starts its launcher component directly.
		assertEquals(event, click(home, R.id.home_btn_stamp).getComponent());
	}

	@Test
	public void welcomeScreenShowsItsLayout() throws Exception {
		LoginWelcomeActivity welcome = Robolectric.buildActivity(LoginWelcomeActivity.class,
				new Intent().setClassName("com.syvonix", "com.syvonix.LoginWelcomeActivity")).setup().get();
		Flow.png(welcome, "login_welcome");
		ArrayList<View> found = new ArrayList<>();
		// Finds views by their shown text rather than by id. found.get(0) needs at least one
		// match.
		welcome.getWindow().getDecorView().findViewsWithText(found, "Welcome to SyvoNix", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(View.VISIBLE, found.get(0).getVisibility());
	}
}
