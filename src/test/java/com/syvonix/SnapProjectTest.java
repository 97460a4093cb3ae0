/*
 * Covers the project side of the photo memo: creating, selecting and deleting projects in
 * project.json, and copying gallery photos into a new or existing project. It also covers the
 * detail screen, which adds photos by camera, device gallery or the app's own album, then totals,
 * shares and deletes a selection. SnapMemoTest's helpers are reused for opening screens, answering
 * dialogs, selecting cells and reading the memo files. Seeds and cell coordinates therefore mean
 * the same here. Each flow goes through the real screens and ends by reading the JSON files back.
 */
package com.syvonix;

import static com.syvonix.SnapMemoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapProjectTest {
	@ClassRule
	public static StubServer server = new StubServer();

	/** Taps the button and answers its title dialog. */
	static void titled(Activity a, int button, String title) {
		// The title field is the dialog's first EditText, found by the shared edit helper.
		AlertDialog d = tap(a, button);
		edit(d, 0).setText(title);
		ok(d);
	}

	static View row(Activity a, int list, int i) {
		// Returns the child at position i as currently laid out, so indexes are on-screen
		// positions.
		return ((AdapterView<?>) a.findViewById(list)).getChildAt(i);
	}

	static String title(Activity a, int i) {
		return ((TextView) row(a, R.id.snap_project_lv, i).findViewById(R.id.item_memo_project_title)).getText().toString();
	}

	static SnapMemoProjectActivity openProjects(SnapMemoActivity snap) {
		snap.findViewById(R.id.snap_memo_btn_project).performClick();
		return Flow.next(snap, SnapMemoProjectActivity.class);
	}

	static JSONArray project(int i) throws Exception {
		// Returns project i's photo list as stored in project.json.
		return read("project.json").getJSONObject(i).getJSONArray("gallery");
	}

	@Test
	public void projectsNewListDeleteSelectedOpen() throws Exception {
		SnapMemoProjectActivity p = openProjects(openSnap());
		titled(p, R.id.snap_project_btn_new_project, "Kitchen");
		titled(p, R.id.snap_project_btn_new_project, "Garden");
		// An empty title creates nothing, so three tries leave two projects.
		titled(p, R.id.snap_project_btn_new_project, "");
		Flow.png(p, "snap_memo_project");
		assertEquals(2, read("project.json").length());
		// New projects are listed first, so Garden, added last, sits at row 0.
		assertEquals("Garden", title(p, 0));
		assertEquals("Kitchen", title(p, 1));

		// Deleting with select mode off and nothing picked only shows a toast.
		ok(tap(p, R.id.snap_project_btn_delete));
		assertEquals(p.getString(R.string.alert_no_project_selected), ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.snap_project_btn_multiple).performClick();
		ShadowLooper.idleMainLooper();
		// In select mode a row tap marks Kitchen at row 1 rather than opening it.
		row(p, R.id.snap_project_lv, 1).performClick();
		ok(tap(p, R.id.snap_project_btn_delete));
		assertEquals("Garden", read("project.json").getJSONObject(0).getString("name"));
		assertEquals(1, read("project.json").length());

		// After the delete, tapping the remaining row opens its detail screen, titled with the
		// project name.
		row(p, R.id.snap_project_lv, 0).performClick();
		SnapMemoProjectDetailActivity d = Flow.next(p, SnapMemoProjectDetailActivity.class);
		assertEquals("Garden", ((TextView) d.findViewById(R.id.snap_project_detail_txt_title)).getText().toString());
	}

	@Test
	public void selectModeOffAndOnClearsTheMarksAndATapSelectsAgain() throws Exception {
		SnapMemoProjectActivity p = openProjects(openSnap());
		titled(p, R.id.snap_project_btn_new_project, "Kitchen");
		titled(p, R.id.snap_project_btn_new_project, "Garden");
		p.findViewById(R.id.snap_project_btn_multiple).performClick();
		ShadowLooper.idleMainLooper();
		row(p, R.id.snap_project_lv, 1).performClick(); // Kitchen
		p.findViewById(R.id.snap_project_btn_multiple).performClick();
		// Switching select mode off and on again must clear Kitchen's mark, so it has to be tapped
		// again before the delete.
		p.findViewById(R.id.snap_project_btn_multiple).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, row(p, R.id.snap_project_lv, 1).findViewById(R.id.item_memo_project_check).getVisibility());
		row(p, R.id.snap_project_lv, 1).performClick(); // Kitchen again
		ok(tap(p, R.id.snap_project_btn_delete));
		assertEquals(1, read("project.json").length());
		assertEquals("Garden", read("project.json").getJSONObject(0).getString("name"));
	}

	@Test
	public void createProjectCopiesSelectedPhotos_newThenIntoExisting() throws Exception {
		SnapMemoGalleryActivity g = openGallery(openSnap());
		// Selects all four photos of the old day, cells 10 to 13.
		multiple(g, R.id.snap_gallery_btn_multiple, 10, 11, 12, 13);
		g.findViewById(R.id.snap_gallery_btn_add_project).performClick();
		titled(Flow.next(g, SnapMemoCreateProjectActivity.class), R.id.snap_create_project_btn_add, "Kitchen");
		JSONArray copies = project(0), originals = read("gallery.json").getJSONObject(0).getJSONArray("gallery");
		for (int i = 0; i < 4; i++) {
			File copy = new File(copies.getJSONObject(i).getString("path"));
			File original = new File(originals.getJSONObject(i).getString("path"));
			// Copies go into a folder named after the project and match the originals byte for
			// byte.
			assertEquals("Kitchen", copy.getParentFile().getName());
			assertTrue(Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath())));
		}

		// With no cells, multiple only flips select mode. Here it turns the mode off, then back on
		// to pick today's photo.
		multiple(g, R.id.snap_gallery_btn_multiple);
		multiple(g, R.id.snap_gallery_btn_multiple, 0);
		g.findViewById(R.id.snap_gallery_btn_add_project).performClick();
		SnapMemoCreateProjectActivity c = Flow.next(g, SnapMemoCreateProjectActivity.class);
		ShadowLooper.idleMainLooper();
		Flow.png(c, "snap_memo_create_project");
		((AdapterView<?>) c.findViewById(R.id.snap_create_project_lv)).performItemClick(row(c, R.id.snap_create_project_lv, 0), 0, 0);
		SnapMemoProjectDetailActivity d = Flow.next(c, SnapMemoProjectDetailActivity.class);
		assertEquals(5, ((AdapterView<?>) d.findViewById(R.id.snap_project_detail_grid)).getAdapter().getCount());
		assertEquals(1, read("project.json").length());
		assertEquals("new", project(0).getJSONObject(4).getString("note"));
		// Copying into projects leaves gallery.json unchanged.
		assertEquals(originals.toString(), read("gallery.json").getJSONObject(0).getJSONArray("gallery").toString());
	}

	/** Add photo, then the dialog's item: 0 camera, 1 device gallery, 2 the app's album. */
	static Intent addPhoto(SnapMemoProjectDetailActivity d, int item) {
		shadowOf(tap(d, R.id.snap_project_detail_btn_add_image)).clickOnItem(item);
		// Peeking leaves the started intent queued, so snapPhoto or Flow.next can still take it.
		return shadowOf(d).peekNextStartedActivity();
	}

	@Test
	public void projectDetailAddsByCameraGalleryAlbum_sharesDeletesTotalsSelected() throws Exception {
		SnapMemoActivity snap = openSnap();
		// The gallery is seeded and the crop app installed before the projects screen opens from
		// the same snap screen.
		installCropApp(openGallery(snap));
		SnapMemoProjectActivity p = openProjects(snap);
		titled(p, R.id.snap_project_btn_new_project, "Kitchen");
		row(p, R.id.snap_project_lv, 0).performClick();
		SnapMemoProjectDetailActivity d = Flow.next(p, SnapMemoProjectDetailActivity.class);

		addPhoto(d, 0);
		assertEquals("Select image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		AlertDialog note = snapPhoto(d, null);
		edit(note, 0).setText("30");
		ok(note);
		// Path of old0's seed file, used below as the device-gallery pick.
		String picked = read("gallery.json").getJSONObject(0).getJSONArray("gallery").getJSONObject(0).getString("path");
		// The gallery choice starts a chooser whose wrapped intent is a GET_CONTENT request.
		assertEquals(Intent.ACTION_GET_CONTENT, addPhoto(d, 1).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		// The note is cancelled, so this photo goes in with price 0.
		snapPhoto(d, new Intent().setData(Uri.fromFile(new File(picked)))).cancel();
		Intent pick = addPhoto(d, 2);
		SnapMemoGalleryActivity album = Flow.next(d, SnapMemoGalleryActivity.class);
		ShadowLooper.idleMainLooper();
		// Album row 1 photo 3 is old3, priced 30.
		cell(album, 1, 3).performClick();
		// The album's result code and intent are handed back by hand to the detail screen's
		// pending request.
		shadowOf(d).receiveResult(pick, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		ShadowLooper.idleMainLooper();
		JSONArray photos = project(0);
		assertEquals(3, photos.length());
		assertEquals(30, photos.getJSONObject(0).getInt("price"));
		assertEquals(0, photos.getJSONObject(1).getInt("price"));
		assertEquals("old3", photos.getJSONObject(2).getString("note"));
		// The camera and device-gallery photos were also added to today's gallery entry, taking it
		// from 1 photo to 3; the album pick added none.
		assertEquals(3, read("gallery.json").getJSONObject(1).getJSONArray("gallery").length());

		d.findViewById(R.id.snap_project_detail_btn_multiple).performClick();
		ShadowLooper.idleMainLooper();
		row(d, R.id.snap_project_detail_grid, 0).performClick();
		row(d, R.id.snap_project_detail_grid, 2).performClick();
		// select mode off and on again shows no marks, then the same two are picked
		d.findViewById(R.id.snap_project_detail_btn_multiple).performClick();
		d.findViewById(R.id.snap_project_detail_btn_multiple).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, row(d, R.id.snap_project_detail_grid, 0).findViewById(R.id.item_gallery_check).getVisibility());
		row(d, R.id.snap_project_detail_grid, 0).performClick();
		row(d, R.id.snap_project_detail_grid, 2).performClick();
		Flow.png(d, "snap_memo_project_detail");
		AlertDialog total = tap(d, R.id.snap_project_detail_btn_calculate);
		Flow.png(total, "snap_memo_total");
		// Photos 0 and 2 are priced 30 and 30, so the total is 60.
		assertEquals("60 Baht", Flow.message(total));
		d.findViewById(R.id.snap_project_detail_btn_share).performClick();
		Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		// The share text lists each selected photo's memo and price.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Memo: old3\nPrice: 30"));
		ok(tap(d, R.id.snap_project_detail_btn_delete));
		// Deleting the two selected photos leaves the cancelled-note one, priced 0.
		assertEquals(1, project(0).length());
		assertEquals(0, project(0).getJSONObject(0).getInt("price"));
		d.findViewById(R.id.snap_project_detail_btn_calculate).performClick();
		// With the selection gone after the delete, totalling shows the no-selection toast.
		assertEquals(d.getString(R.string.alert_no_photo_selected), ShadowToast.getTextOfLatestToast());
	}
}
