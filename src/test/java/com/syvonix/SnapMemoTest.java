/*
 * Tests the photo memo screens through their UI: snapping via camera and crop, the per-day
 * gallery, editing one entry and deleting entries. Every assertion reads gallery.json in the memo
 * folder back. openSnap clears both memo files and reaches the snap screen from home. openGallery
 * seeds gallery.json with two days, oldest first, and opens the gallery. Cells are addressed by
 * row (one day each, newest first on screen) and photo index, while the file keeps days in
 * insertion order, so screen row 1 is file object 0. The project tests reuse these helpers by
 * static import.
 */
package com.syvonix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.syvonix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapMemoTest {
	@ClassRule
	public static StubServer server = new StubServer();
	/**
	 * Counter that gives each seeded JPEG its own file name within a run.
	 */
	static int seq;

	/** Home's snap button; the memo files start empty. */
	static SnapMemoActivity openSnap() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Deleting here, before the snap screen opens, makes each test start with no stored
		// gallery or projects.
		new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json").delete();
		new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json").delete();
		home.findViewById(R.id.home_btn_snap).performClick();
		return Flow.next(home, SnapMemoActivity.class);
	}

	/** The device's crop app. */
	static void installCropApp(Activity a) throws Exception {
		ComponentName crop = new ComponentName("com.android.gallery3d", "com.android.gallery3d.CropActivity");
		// Registering an activity whose filter takes the crop action on image types lets the app's
		// crop request resolve to a handler.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(crop);
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addDataType("image/*");
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(crop, filter);
	}

	/** Camera (answer null: it writes where it was told) or a gallery pick, then the crop; the note dialog. */
	static AlertDialog snapPhoto(Activity a, Intent answer) throws Exception {
		// The dialog shown before the photo arrives is kept and handed to Flow.awaitDialog to get
		// the note dialog this flow opens.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Intent asked = shadowOf(a).getNextStartedActivity();
		// With no answer the camera is simulated: the picture is written to the output URI the app
		// asked for and an empty result comes back. A gallery pick instead passes its own intent
		// carrying a data URI.
		if (answer == null) {
			Flow.writePicture(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.RED);
			answer = new Intent();
		}
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, answer);
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request names an output too; writing a picture there stands for the crop app's
		// result.
		Flow.writePicture(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.RED);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtras(new Bundle()));
		return Flow.awaitDialog(before);
	}

	/** The EditText at index i of the dialog's custom view (price/note, title). */
	static EditText edit(AlertDialog d, int i) {
		View v = d.findViewById(android.R.id.custom);
		// Walks down through first children while they are view groups. A dialog with a lone
		// EditText yields that field whatever i is; a group of fields yields its i-th child, e.g.
		// 0 for price and 1 for note.
		while (!(v instanceof EditText) && ((ViewGroup) v).getChildAt(0) instanceof ViewGroup) {
			v = ((ViewGroup) v).getChildAt(0);
		}
		return v instanceof EditText ? (EditText) v : (EditText) ((ViewGroup) v).getChildAt(i);
	}

	static AlertDialog tap(Activity a, int id) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(id).performClick();
		return Flow.awaitDialog(before);
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the work the click posted, such as file writes and list refreshes, finish
		// before the test reads back.
		ShadowLooper.idleMainLooper();
	}

	static JSONArray read(String name) throws Exception {
		return new JSONArray(new String(Files.readAllBytes(new File(Utils.SYVONIX_MAIN_PATH + "/memo/" + name).toPath())));
	}


	static JSONObject photo(int color, int price, String note) throws Exception {
		// Each seed is a 64x64 single-colour JPEG, so later pixel checks can tell the photo from
		// strokes drawn on it.
		Bitmap bm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		File f = new File(Utils.SYVONIX_MAIN_PATH, "seed" + (seq++) + ".jpg");
		try (FileOutputStream os = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 95, os);
		}
		return new JSONObject().put("path", f.getAbsolutePath()).put("price", price).put("note", note);
	}

	/** Stored: four photos on 1 Jan 2024 (prices 0,10,20,30, notes old0..3), then one today (5, "new"). */
	static SnapMemoGalleryActivity openGallery(SnapMemoActivity snap) throws Exception {
		JSONArray old = new JSONArray();
		for (int i = 0; i < 4; i++) {
			// Seeds keep red 0 and green 255 and raise blue by 60 per photo. Photo 1, for example,
			// is rgb(0,255,60) with price 10 and note old1.
			old.put(photo(Color.rgb(0, 255, 60 * i), 10 * i, "old" + i));
		}
		// Date keys are day:month:year with Calendar's zero-based month, so 1 January 2024 is
		// stored as 1:0:2024.
		JSONArray gallery = new JSONArray().put(new JSONObject().put("date", "1:0:2024").put("gallery", old))
				.put(new JSONObject().put("date", today()).put("gallery", new JSONArray().put(photo(Color.RED, 5, "new"))));
		Files.write(new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json").toPath(), gallery.toString().getBytes());
		snap.findViewById(R.id.snap_memo_btn_gallery).performClick();
		SnapMemoGalleryActivity g = Flow.next(snap, SnapMemoGalleryActivity.class);
		ShadowLooper.idleMainLooper();
		return g;
	}

	/** The k-th photo of the list's row (a row is one day). */
	static View cell(Activity g, int row, int k) {
		ViewGroup panel = ((ListView) g.findViewById(R.id.snap_gallery_lv)).getChildAt(row).findViewById(R.id.item_gallery_panel);
		// Each day's panel holds rows of three photos: k=4 gives panel row 1, column 1.
		return ((ViewGroup) panel.getChildAt(k / 3)).getChildAt(k % 3);
	}

	static String date(Activity g, int row) {
		return ((TextView) ((ListView) g.findViewById(R.id.snap_gallery_lv)).getChildAt(row).findViewById(R.id.item_gallery_date)).getText().toString();
	}

	static String today() {
		Calendar now = Calendar.getInstance();
		// Same day:month:year form as the seeded keys, again with the zero-based month.
		return now.get(Calendar.DAY_OF_MONTH) + ":" + now.get(Calendar.MONTH) + ":" + now.get(Calendar.YEAR);
	}

	/**
	 * Toggles select mode, then taps cells encoded as row*10+photo: 13 is row 1 photo 3, and 0 is
	 * row 0 photo 0.
	 */
	static void multiple(Activity a, int button, int... cells) {
		a.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		for (int k : cells) {
			cell(a, k / 10, k % 10).performClick();
		}
	}

	@Test
	public void snapStoresPhotoPriceAndNoteUnderToday_cancelledNoteStoresZero() throws Exception {
		SnapMemoActivity snap = openSnap();
		Flow.png(snap, "snap_memo");
		installCropApp(snap);
		snap.findViewById(R.id.snap_memo_btn_camera).performClick();
		AlertDialog note = snapPhoto(snap, null);
		Flow.png(note, "snap_memo_price_note");
		edit(note, 0).setText("120");
		edit(note, 1).setText("milk");
		ok(note);
		snap.findViewById(R.id.snap_memo_btn_camera).performClick();
		// Cancelling the note dialog still stores the photo, with price 0 and an empty note, as
		// asserted below.
		snapPhoto(snap, null).cancel();
		ShadowLooper.idleMainLooper();

		JSONArray gallery = read("gallery.json");
		assertEquals(1, gallery.length());
		assertEquals(today(), gallery.getJSONObject(0).getString("date"));
		JSONArray photos = gallery.getJSONObject(0).getJSONArray("gallery");
		// Both snaps fall under today's single day entry, in the order they were taken.
		assertEquals(2, photos.length());
		assertEquals(120, photos.getJSONObject(0).getInt("price"));
		assertEquals("milk", photos.getJSONObject(0).getString("note"));
		assertTrue(new File(photos.getJSONObject(0).getString("path")).length() > 0);
		assertEquals(0, photos.getJSONObject(1).getInt("price"));
		assertEquals("", photos.getJSONObject(1).getString("note"));

		// the system recreates the screen while the camera runs: the photo still comes in
		snap.findViewById(R.id.snap_memo_btn_camera).performClick();
		Intent camera = shadowOf(snap).getNextStartedActivity();
		Bundle state = new Bundle();
		// Saving state and building a new activity from it models recreation while the camera is
		// away. The new instance must still know where the camera was told to write.
		ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(snap, state);
		SnapMemoActivity again = Robolectric.buildActivity(SnapMemoActivity.class).setup(state).get();
		Flow.writePicture(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.BLUE);
		// The results go straight to the recreated instance. Its next started activity is the crop
		// request, whose output is written before the crop result arrives.
		again.onActivityResult(1001, Activity.RESULT_OK, new Intent());
		Flow.writePicture(shadowOf(again).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.BLUE);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		again.onActivityResult(1003, Activity.RESULT_OK, new Intent().putExtras(new Bundle()));
		ok(Flow.awaitDialog(before));
		photos = read("gallery.json").getJSONObject(0).getJSONArray("gallery");
		assertEquals(3, photos.length());
		// The stored path must equal the original camera request's output, so it survived in the
		// saved state.
		assertEquals(camera.<android.net.Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath(), photos.getJSONObject(2).getString("path"));
	}

	@Test
	public void galleryNewestDateFirstThreeToARow_selectedGoToCreateProject_emptySelectionToast() throws Exception {
		SnapMemoGalleryActivity g = openGallery(openSnap());
		Flow.png(g, "snap_memo_gallery");
		// Row 1 is the seeded old day; row 0 is today, whose text ends with the current year.
		assertEquals("1 January 2024", date(g, 1));
		assertTrue(date(g, 0).endsWith(" " + Calendar.getInstance().get(Calendar.YEAR)));
		ViewGroup oldDay = ((ListView) g.findViewById(R.id.snap_gallery_lv)).getChildAt(1).findViewById(R.id.item_gallery_panel);
		// Four photos make two panel rows, and the second still holds three cells although only
		// one photo is left for it.
		assertEquals(2, oldDay.getChildCount());
		assertEquals(3, ((ViewGroup) oldDay.getChildAt(1)).getChildCount());

		g.findViewById(R.id.snap_gallery_btn_add_project).performClick();
		// Adding to a project with nothing selected only shows a toast.
		assertEquals(g.getString(R.string.alert_no_photo_selected), ShadowToast.getTextOfLatestToast());
		multiple(g, R.id.snap_gallery_btn_multiple, 13, 0);
		assertEquals(View.VISIBLE, cell(g, 1, 3).findViewById(R.id.item_subgallery_check).getVisibility());
		// rows rebuilt (as in a scroll) keep their marks
		((BaseAdapter) ((ListView) g.findViewById(R.id.snap_gallery_lv)).getAdapter()).notifyDataSetChanged();
		// Notifying the adapter rebuilds the rows, so the checks after it show marks kept in the
		// selection state.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, cell(g, 1, 3).findViewById(R.id.item_subgallery_check).getVisibility());
		assertEquals(View.INVISIBLE, cell(g, 1, 2).findViewById(R.id.item_subgallery_check).getVisibility());
		g.findViewById(R.id.snap_gallery_btn_add_project).performClick();
		Intent create = shadowOf(g).getNextStartedActivity();
		assertEquals(SnapMemoCreateProjectActivity.class.getName(), create.getComponent().getClassName());
		// Selections reach the create screen as "date;index" strings, here photo 3 of the old day
		// and photo 0 of today.
		assertArrayEquals(new String[] { "1:0:2024;3", today() + ";0" }, create.getStringArrayExtra("memo_gallery_select"));
	}

	static void stroke(View v, float x0, float y0, float x1, float y1) {
		// A down, one move and an up give a single straight stroke between the two points.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void editSavesPriceMemoAndMergesDrawing_deleteRemovesEntry() throws Exception {
		SnapMemoGalleryActivity g = openGallery(openSnap());
		// Row 1 cell 1 is old1, priced 10, which the edit screen must show.
		cell(g, 1, 1).performClick();
		SnapMemoEditActivity edit = Flow.next(g, SnapMemoEditActivity.class);
		// The image loads asynchronously, and the strokes below need it in place first.
		Flow.await(() -> ((ImageView) edit.findViewById(R.id.snap_edit_img)).getDrawable() instanceof BitmapDrawable);
		EditText price = edit.findViewById(R.id.snap_edit_edt_price);
		assertEquals("10", price.getText().toString());
		price.setText("55");
		edit.findViewById(R.id.snap_edit_btn_memo).performClick();
		((EditText) edit.findViewById(R.id.snap_edit_edt_memo)).setText("bread");
		edit.findViewById(R.id.snap_edit_btn_paint).performClick();
		edit.findViewById(R.id.snap_edit_black).performClick();
		edit.findViewById(R.id.snap_edit_stroke4).performClick();
		View draw = edit.findViewById(R.id.snap_edit_drawview);
		int w = draw.getWidth(), h = draw.getHeight();
		// A horizontal stroke goes across the middle and a vertical one at a quarter of the width;
		// the undo removes the vertical one.
		stroke(draw, 0, h / 2f, w, h / 2f);
		stroke(draw, w / 4f, 0, w / 4f, h);
		edit.findViewById(R.id.snap_edit_btn_undo).performClick();
		ShadowLooper.idleMainLooper();
		Flow.png(edit, "snap_memo_edit");
		edit.findViewById(R.id.snap_edit_btn_save).performClick();
		assertTrue(edit.isFinishing());

		// The old day is file object 0, so photo 1 there is the edited old1.
		JSONObject saved = read("gallery.json").getJSONObject(0).getJSONArray("gallery").getJSONObject(1);
		assertEquals(55, saved.getInt("price"));
		assertEquals("bread", saved.getString("note"));
		Bitmap merged = BitmapFactory.decodeFile(saved.getString("path"));
		// On the 64-pixel photo, (40,32) lies on the kept black line and has little green. (16,10)
		// lies where the undone line would be and keeps the seed's full green.
		assertTrue(Color.green(merged.getPixel(40, 32)) < 60);
		assertTrue(Color.green(merged.getPixel(16, 10)) > 200);

		cell(g, 0, 0).performClick();
		// Deleting today's only photo from the edit screen leaves today's entry with an empty
		// list, and the old day keeps its four photos.
		ok(tap(Flow.next(g, SnapMemoEditActivity.class), R.id.snap_edit_btn_delete));
		assertEquals(0, read("gallery.json").getJSONObject(1).getJSONArray("gallery").length());
		assertEquals(4, read("gallery.json").getJSONObject(0).getJSONArray("gallery").length());
	}

	@Test
	public void unreadableMemoFilesGiveEmptyListsWhoseSelectStillWorks() throws Exception {
		// With both memo files gone, the gallery and project screens must open and toggle select
		// mode on empty lists without failing.
		SnapMemoActivity snap = openSnap();
		new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json").delete();
		new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json").delete();
		snap.findViewById(R.id.snap_memo_btn_gallery).performClick();
		Flow.next(snap, SnapMemoGalleryActivity.class).findViewById(R.id.snap_gallery_btn_multiple).performClick();
		snap.findViewById(R.id.snap_memo_btn_project).performClick();
		Flow.next(snap, SnapMemoProjectActivity.class).findViewById(R.id.snap_project_btn_multiple).performClick();
	}

	@Test
	public void galleryKeysAreDateAndIndex_deletesUseOriginalIndexes_emptiedDayDropped() throws Exception {
		SnapMemoGalleryActivity g = openGallery(openSnap());
		// Cell tags are "date;index" keys built from each photo's stored position.
		assertEquals("1:0:2024;2", cell(g, 1, 2).getTag());
		assertEquals(today() + ";0", cell(g, 0, 0).getTag());
		String gone = read("gallery.json").getJSONObject(0).getJSONArray("gallery").getJSONObject(1).getString("path");
		// Selects old1, old3 and today's photo. The deletes must use original indexes, because
		// removing old1 first would otherwise shift old3 down one place.
		multiple(g, R.id.snap_gallery_btn_multiple, 11, 13, 0);
		ok(tap(g, R.id.snap_gallery_btn_delete));
		JSONArray after = read("gallery.json");
		// Today lost its only photo and its day entry is dropped, unlike the single delete from
		// the edit screen.
		assertEquals(1, after.length());
		JSONArray left = after.getJSONObject(0).getJSONArray("gallery");
		assertEquals(2, left.length());
		assertEquals("old0", left.getJSONObject(0).getString("note"));
		assertEquals("old2", left.getJSONObject(1).getString("note"));
		// The deleted photo's file is removed from disk as well.
		assertFalse(new File(gone).exists());
		// With today gone, the old day moves up to row 0.
		assertEquals("1 January 2024", date(g, 0));
	}
}
