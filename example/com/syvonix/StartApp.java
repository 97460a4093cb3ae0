package com.syvonix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import retailstub.RetailServer;

/**
 * Starts the app as Android would: the server stand-in, then the launcher activity under
 * Robolectric (the host). Saves a picture of the screen to target/home.png and prints its texts.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// RetailServer listens on port 80 for the whole run; the finally below stops it even when
		// the screenshot or the printing throws.
		RetailServer.start(80);
		try {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			// The wait lets background loads finish; idling the main looper then runs the
			// callbacks they posted, so the screen is drawn filled.
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper();
			View root = home.getWindow().getDecorView();
			// The decor view has its laid-out size here; createBitmap needs both sides above zero.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(new File("target/home.png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			printTexts(root);
			System.out.println("screen saved to target/home.png");
		} finally {
			RetailServer.stop();
		}
	}

	/**
	 * Depth first, in child order. Buttons and edit boxes are TextViews too, so their labels
	 * print; hidden or empty texts are skipped.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
