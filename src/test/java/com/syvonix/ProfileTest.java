/*
 * Robolectric tests of editing the member profile and of the profile picture on Home. One
 * StubServer serves the class, and each test calls Flow.launch and signs in first. The stored
 * member detail is JSON text kept by Shared: member parses it and image reads its "image" entry,
 * so a test can check what the app saved after each server reply. Screens are driven by taps,
 * spinner selections and activity results, then checked through toasts, views and that stored
 * JSON.
 */
package com.syvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.syvonix.utils.Shared;


import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
	@ClassRule
	public static StubServer server = new StubServer();

	/**
	 * Parses the stored member text anew on each call, so it reflects the latest save; a parse
	 * failure throws.
	 */
	private static JSONObject member(Activity a) throws Exception {
		return new JSONObject(Shared.getMemberDetail(a));
	}

	/** The stored member's picture path ("null" when none). */
	private static String image(Activity a) {
		try {
			// optString gives "" when the key is missing; a stored JSON null comes back as the
			// text "null", which the picture test waits for.
			return member(a).optString("image");
		} catch (Exception e) {
			// If nothing parseable is stored, the path reads as empty.
			return "";
		}
	}

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	@Test
	public void editProfileLoadsProvincesFillsFieldsAndSaves() throws Exception {
		Flow.launch();
		Flow.signIn("0898765432");
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class,
				new Intent().setClassName("com.syvonix", "com.syvonix.EditProfileActivity")).setup().get();
		Spinner province = edit.findViewById(R.id.editprofile_spinner_province);
		// Seven provinces is the stub's full list; the adapter may exist before that, so the count
		// confirms the list arrived.
		Flow.await(() -> province.getAdapter() != null && province.getAdapter().getCount() == 7);
		Flow.png(edit, "edit_profile");
		// Once the list has loaded, the stored province is preselected.
		assertEquals("Chiang Mai", province.getSelectedItem());
		assertEquals(3, ((Spinner) edit.findViewById(R.id.editprofile_spinner_housetype)).getSelectedItemPosition());
		assertEquals("0898765432", field(edit, R.id.editprofile_edt_phone).getText().toString());
		assertEquals("Lake View", field(edit, R.id.editprofile_edit_village).getText().toString());
		assertEquals("305", field(edit, R.id.editprofile_edit_room).getText().toString());

		// With the road field empty, saving stops at the fill-in toast.
		field(edit, R.id.editprofile_edit_road).setText("");
		edit.findViewById(R.id.editprofile_btn_save).performClick();
		assertEquals(edit.getString(R.string.alert_fill_in_editprofile), ShadowToast.getTextOfLatestToast());

		field(edit, R.id.editprofile_edit_road).setText("Huay Kaew");
		field(edit, R.id.editprofile_edit_village).setText("Palm Court");
		// Spinner positions are saved as ids one higher: position 4 saves province 5, and house
		// type position 0 saves house_type 1.
		province.setSelection(4);
		((Spinner) edit.findViewById(R.id.editprofile_spinner_housetype)).setSelection(0);
		// The condition is already true; the call sits between the selections and the save click,
		// so Flow.await runs once before saving.
		Flow.await(() -> true);
		edit.findViewById(R.id.editprofile_btn_save).performClick();
		// Saving finishes asynchronously, so the test waits for the completion toast before
		// reading the stored member.
		Flow.await(() -> edit.getString(R.string.alert_editprofile_complete).equals(ShadowToast.getTextOfLatestToast()));
		JSONObject saved = member(edit);
		assertEquals("Palm Court", saved.getString("village"));
		assertEquals("Huay Kaew", saved.getString("street"));
		assertEquals(5, saved.getInt("province"));
		assertEquals(1, saved.getInt("house_type"));
		// The room was not edited and keeps its value through the save.
		assertEquals("305", saved.getString("room"));
	}

	@Test
	public void saveWithoutTheProvinceListKeepsTheStoredProvince() throws Exception {
		Flow.launch();
		Flow.signIn("0898765432");
		EditProfileActivity edit;
		// The screen is created while the server is silent, so its province request times out.
		server.after();
		try {
			edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
			Flow.await(() -> edit.getString(R.string.alert_connection_timeout).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.before();
		}
		// Once the server is back, saving must still work without the province list and keep the
		// stored province, 3.
		edit.findViewById(R.id.editprofile_btn_save).performClick();
		Flow.await(() -> edit.getString(R.string.alert_editprofile_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, member(edit).getInt("province"));
	}

	private static void choose(HomeActivity home, int item) {
		// Tapping the picture opens a choice dialog; as the test uses it, item 0 is the camera, 1
		// the gallery and 2 removes the picture.
		home.findViewById(R.id.home_img_profile).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void profilePictureFromCameraOrGalleryUploadsShowsAndRemoves() throws Exception {
		Flow.launch();
		HomeActivity home = Flow.next(Flow.signIn("0812345678"), HomeActivity.class);
		ImageView picture = home.findViewById(R.id.home_img_profile);
		ComponentName crop = new ComponentName("com.android.gallery3d", "com.android.gallery3d.CropActivity");
		// Registering a crop activity for image types lets the CROP intent resolve in the shadow
		// package manager, so the app goes on to cropping.
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(crop);
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addDataType("image/*");
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(crop, filter);

		// Gallery: the picked picture is what the crop app gets.
		choose(home, 1);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		// The gallery is reached through a chooser wrapping a GET_CONTENT intent.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// The content URI the gallery returns becomes the data of the crop intent.
		assertEquals(picked, shadowOf(home).getNextStartedActivity().getData());

		// Camera, crop, upload: the picture shows and the member now has an image on the server.
		choose(home, 0);
		Intent camera = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes to the URI the app supplies; the test writes a blue picture there
		// itself.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Flow.writePicture(photo, Color.BLUE);
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent cropping = shadowOf(home).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", cropping.getAction());
		Flow.writePicture(cropping.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.BLUE);
		// The crop result carries the photo URI under "data".
		shadowOf(home).receiveResult(cropping, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// After the upload, the stored image path begins with /member/ and card number 8800000001.
		Flow.await(() -> image(home).startsWith("/member/8800000001_"));
		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		// Samples the centre pixel; a blue channel over 200 shows the blue picture is the one
		// displayed.
		assertTrue(Color.blue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 200);
		Flow.png(home, "home_picture");

		choose(home, 2);
		// Removing sets the stored image to JSON null, read here as "null", and clears the view.
		Flow.await(() -> image(home).equals("null"));
		assertNull(picture.getDrawable());
	}
}
