/*
 * Shows one memo project's photos in a grid and lets the user add, select, share, total, delete
 * and edit them, with every change written back to project.json under Utils.SYVONIX_MAIN_PATH. The
 * project is picked by the name in the launch intent, and mJsArrContent holds that project's
 * "gallery" array, whose indices are the same as the grid positions. vContentSelected collects the
 * positions ticked while the multiple button is in its selected state, and the share, calculate
 * and delete actions read it. Adding a photo goes through a chain of activity results: capture or
 * pick, then crop, then a price and note dialog, then a write to gallery.json and a copy into the
 * project's own folder.
 */
package com.syvonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.syvonix.utils.Enum.BUNDLE_KEY;
import com.syvonix.utils.Enum.LANG;
import com.syvonix.utils.StaticView;
import com.syvonix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.syvonix.utils.Enum.lang;

public class SnapMemoProjectDetailActivity extends CoreActivity implements OnClickListener {

	/**
	 * Set each time the add-image dialog opens and read later, in onActivityResult and
	 * addToGallery/addProject, so it must still point at the photo of the current add flow.
	 */
	private Uri mPhotoUri;
	private File mPhotoFile;
	/**
	 * Bitmap cache for grid cells, so scrolling back over an item does not reload its file;
	 * cleared after an edit so a changed image is read again.
	 */
	private Hashtable<String, Bitmap> hGallery;
	/**
	 * The project's "gallery" entries, each with "path", "price" and "note"; the adapter and the
	 * selected indices both refer to positions in this array.
	 */
	private JSONArray mJsArrContent;
	/**
	 * Request code for SnapMemoEditActivity; its result makes the grid reload from disk.
	 */
	private final int CODE_MEMO_EDIT = 1005;

	/**
	 * Grid positions ticked in selection mode, with no duplicates; cleared whenever the grid is
	 * rebuilt, because positions shift after any change.
	 */
	private Vector<Integer> vContentSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_snap_memo_addimage);

		hGallery = new Hashtable<String, Bitmap>();
		vContentSelected = new Vector<Integer>();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String name = bundle.getString(BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue());
			TextView txtTitle = (TextView) findViewById(R.id.snap_project_detail_txt_title);
			txtTitle.setText(name);

			// Reads the whole file in one go and searches the array for the project whose "name"
			// equals the intent's name; if none matches, or the read fails, no adapter is set and
			// mJsArrContent stays null.
			try {
				File projectFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
				FileInputStream is = new FileInputStream(projectFile);
				// The buffer is sized from available() and filled by a single read, and the bytes
				// are decoded with the platform default charset.
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();

				String strRawJson = new String(buffer);
				JSONArray jsArrProject = new JSONArray(strRawJson);
				JSONObject jsProject;
				for (int i = 0; i < jsArrProject.length(); i++) {
					jsProject = jsArrProject.getJSONObject(i);
					if (jsProject.getString("name").equals(name)) {
						mJsArrContent = jsProject.getJSONArray("gallery");
						((GridView) this.findViewById(R.id.snap_project_detail_grid)).setAdapter(new ContentAdapter(jsProject.getJSONArray("gallery")));
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		findViewById(R.id.snap_project_detail_btn_multiple).setOnClickListener(this);
		findViewById(R.id.snap_project_detail_btn_add_image).setOnClickListener(this);
		findViewById(R.id.snap_project_detail_btn_share).setOnClickListener(this);
		findViewById(R.id.snap_project_detail_btn_delete).setOnClickListener(this);
		findViewById(R.id.snap_project_detail_btn_calculate).setOnClickListener(this);
		findViewById(R.id.snap_project_detail_btn_info).setOnClickListener(this);
		// The multiple button gets a different image when the language setting is the TH value.
		if (lang.equals(LANG.TH.getValue()))
			((ImageButton) findViewById(R.id.snap_project_detail_btn_multiple)).setImageResource(R.drawable.button_select_th);

	}

	public void onClick(View v) {
		switch (v.getId()) {

		// Toggles selection mode and drops all ticks; notifying the adapter makes each cell show
		// or hide its check frame to match the new state.
		case R.id.snap_project_detail_btn_multiple:
			v.setSelected(!v.isSelected());
			this.vContentSelected.removeAllElements();
			((BaseAdapter) ((GridView) findViewById(R.id.snap_project_detail_grid)).getAdapter()).notifyDataSetChanged();
			break;
		case R.id.snap_project_detail_btn_info:
			Intent intentInfo = new Intent(this, TutorialSubActivity.class);
			intentInfo.putExtra(BUNDLE_KEY.KEY_TUTORIAL_SUB_ID.getValue(), R.drawable.snap6);
			startActivity(intentInfo);
			break;
		case R.id.snap_project_detail_btn_add_image:

			// A new image file and its Uri are made before the choice dialog opens, so the camera
			// and crop steps have a target ready whichever item is picked.
			try {
				final String[] items = new String[] { getString(R.string.take_from_camera), getString(R.string.select_from_gallery),
						getString(R.string.open_syvonix_album) };
				this.mPhotoFile = Utils.createImageFile(this);
				this.mPhotoUri = Uri.fromFile(mPhotoFile);
				final AlertDialog.Builder m_aDialog = StaticView.initPhotoDialogSnapMemo(this, mPhotoUri, items);
				m_aDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.snap_project_detail_btn_share:
			if (this.vContentSelected.size() == 0) {
				Toast.makeText(this, getString(R.string.alert_no_photo_selected), Toast.LENGTH_SHORT).show();
			} else {
				// For each selected entry, appends "memo: note" and "price: price" lines, then a
				// blank line, to one shared text, and adds the entry's file Uri to the stream
				// list; if any entry fails to parse, the entries collected before it are still
				// shared.
				ArrayList<Uri> imageUris = new ArrayList<Uri>();
				String text = "";
				try {

					for (int i = 0; i < this.vContentSelected.size(); i++) {
						text += this.getString(R.string.memo) + ": " + this.mJsArrContent.getJSONObject(this.vContentSelected.get(i)).getString("note") + "\n";
						text += this.getString(R.string.price) + ": " + this.mJsArrContent.getJSONObject(this.vContentSelected.get(i)).getString("price")
								+ "\n\n";
						File imageFile = new File(this.mJsArrContent.getJSONObject(this.vContentSelected.get(i)).getString("path"));
						Uri imageUri = Uri.fromFile(imageFile);
						imageUris.add(imageUri);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				shareIntent.setType("image/*");
				startActivity(Intent.createChooser(shareIntent, "Email to"));

			}
			break;
		// Deletion happens only after the user confirms; the empty-selection check runs inside the
		// OK handler, so the dialog shows even when nothing is ticked.
		case R.id.snap_project_detail_btn_delete:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getString(R.string.alert_delete_photo));
			alertDialogBuilder.setMessage(getString(R.string.alert_ask_delete_photo))
					.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							if (vContentSelected.size() == 0) {
								Toast.makeText(SnapMemoProjectDetailActivity.this, getString(R.string.alert_no_photo_selected), Toast.LENGTH_SHORT).show();
							} else {
								try {
									deleteContent();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			break;
		// Sums the integer "price" of each selected entry; for example, ticked items priced 120
		// and 80 give the message "200" followed by the currency string.
		case R.id.snap_project_detail_btn_calculate:
			if (this.vContentSelected.size() == 0) {
				Toast.makeText(this, getString(R.string.alert_no_photo_selected), Toast.LENGTH_SHORT).show();

			} else {
				int price = 0;
				try {
					for (int i = 0; i < this.vContentSelected.size(); i++) {
						price += this.mJsArrContent.getJSONObject(this.vContentSelected.get(i)).getInt("price");

					}
					AlertDialog.Builder totalPriceDialogBuilder = new AlertDialog.Builder(this);
					totalPriceDialogBuilder.setTitle(getString(R.string.total_price));
					totalPriceDialogBuilder.setMessage(price + " " + getString(R.string.bht)).setPositiveButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int id) {

								}
							});

					// The dialog's message view exists only after show(), which is why the lookup
					// and the centring come after it.
					AlertDialog totalPriceDialog = totalPriceDialogBuilder.create();
					totalPriceDialog.show();

					TextView msg = (TextView) totalPriceDialog.findViewById(android.R.id.message);
					msg.setGravity(Gravity.CENTER);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Reloads project.json, rebuilds the matching project's gallery with only the unselected
	 * entries, and deletes the image files of the selected ones. For example, with four entries
	 * and {1, 3} ticked, entries 0 and 2 are kept and become positions 0 and 1.
	 */
	private void deleteContent() throws Exception {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String name = bundle.getString(BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue());
			TextView txtTitle = (TextView) findViewById(R.id.snap_project_detail_txt_title);
			txtTitle.setText(name);

			try {
				File projectFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
				FileInputStream is = new FileInputStream(projectFile);
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();

				String strRawJson = new String(buffer);
				JSONArray jsArrProject = new JSONArray(strRawJson);
				JSONObject jsProject;
				for (int i = 0; i < jsArrProject.length(); i++) {
					jsProject = jsArrProject.getJSONObject(i);
					if (jsProject.getString("name").equals(name)) {

						JSONArray jsArrNewContent = new JSONArray();
						JSONArray jsArrContent = jsProject.getJSONArray("gallery");
						for (int j = 0; j < jsArrContent.length(); j++) {
							// contains(j) autoboxes j, so the match is by value against the stored
							// positions.
							if (!this.vContentSelected.contains(j)) {
								jsArrNewContent.put(jsArrContent.getJSONObject(j));
							} else {
								// Delete Image
								new File(jsArrContent.getJSONObject(j).getString("path")).delete();
							}
						}
						mJsArrContent = jsArrNewContent;
						jsProject.put("gallery", mJsArrContent);
						break;
					}
				}
				// Clicking the multiple button turns selection mode off when it is on, and clears
				// vContentSelected before the new adapter binds.
				findViewById(R.id.snap_project_detail_btn_multiple).performClick();
				((GridView) this.findViewById(R.id.snap_project_detail_grid)).setAdapter(new ContentAdapter(mJsArrContent));

				// The whole project array is written back, so the other projects in the file are
				// kept unchanged.
				FileWriter file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
				file.write(jsArrProject.toString());
				file.flush();
				file.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		switch (requestCode) {
		// For 1001, the crop reads from mPhotoUri and writes back to it; 1003 is passed so the
		// crop result comes back to this method.
		case 1001:
			if (resultCode == Activity.RESULT_OK) {
				Utils.doCrop(this, 1003, 640, 640, mPhotoUri, mPhotoUri);
				

			}
			break;
		// For 1002, the picked item's Uri is the crop source and mPhotoUri is the output, so the
		// later steps always work on mPhotoFile.
		case 1002:
			if (resultCode == Activity.RESULT_OK) {

				Uri uri = intent.getData();
				Utils.doCrop(this, 1003, 640, 640, uri, mPhotoUri);

			}
			break;
		// After the crop, asks for a price and a note. Both saving and cancelling call
		// addToGallery, so a cropped photo is always recorded, with price 0 and an empty note when
		// cancelled.
		case 1003:
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					final EditText edtPrice = new EditText(this);
					edtPrice.setHint(getString(R.string.price));
					edtPrice.setInputType(InputType.TYPE_CLASS_NUMBER);
					final EditText edtNote = new EditText(this);
					edtNote.setHint(getString(R.string.note));
					LinearLayout llNote = new LinearLayout(this);
					llNote.setOrientation(LinearLayout.VERTICAL);
					llNote.addView(edtPrice);
					llNote.addView(edtNote);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setView(llNote).setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							int price = 0;
							try {
								// An empty price stays 0; text too long for an int makes parseInt
								// throw, and the catch then skips addToGallery entirely.
								if (edtPrice.getText() != null && !edtPrice.getText().toString().equals("")) {
									price = Integer.parseInt(edtPrice.getText().toString());
								}
								addToGallery(price, edtNote.getText().toString());
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							try {
								addToGallery(0, "");
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
					alertDialog.show();
				}

			}
			break;
		// The result carries a "<date>;<index>" key for an existing gallery item, which
		// addProject(name, String) copies into this project.
		case 1004:
			if (resultCode == RESULT_OK) {
				Bundle bundle = getIntent().getExtras();
				if (bundle != null) {
					String name = bundle.getString(BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue());

					try {
						addProject(name, intent.getExtras().getString(BUNDLE_KEY.KEY_MEMO_GALLERY_RESULT.getValue()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		// The edit screen saves to disk itself, so this only rereads project.json, clears the
		// bitmap cache and rebuilds the grid from the fresh array.
		case CODE_MEMO_EDIT:
			if (resultCode == RESULT_OK) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String name = bundle.getString(BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue());

					try {
						File projectFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
						FileInputStream is = new FileInputStream(projectFile);
						int size = is.available();
						byte[] buffer = new byte[size];
						is.read(buffer);
						is.close();

						String strRawJson = new String(buffer);
						JSONArray jsArrProject = new JSONArray(strRawJson);
						JSONObject jsProject;
						for (int i = 0; i < jsArrProject.length(); i++) {
							jsProject = jsArrProject.getJSONObject(i);
							if (jsProject.getString("name").equals(name)) {
								mJsArrContent = jsProject.getJSONArray("gallery");
								this.hGallery.clear();
								((GridView) this.findViewById(R.id.snap_project_detail_grid)).setAdapter(new ContentAdapter(jsProject.getJSONArray("gallery")));
								break;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}

	}

	/**
	 * Records the cropped photo in gallery.json under today's date entry, creating that entry if
	 * it is missing, then adds a copy to this project through addProject.
	 */
	private void addToGallery(int price, String note) throws Exception {

		File galleryFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
		FileInputStream is = new FileInputStream(galleryFile);
		int size = is.available();
		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();

		Calendar calendar = Calendar.getInstance();
		// Builds the day key as day:month:year from Calendar, where the month is zero-based, so
		// March is stored as 2; it must match the stored "date" strings exactly for entries to
		// group by day.
		String today = calendar.get(Calendar.DAY_OF_MONTH) + ":" + calendar.get(Calendar.MONTH) + ":" + calendar.get(Calendar.YEAR);

		String strRawJson = new String(buffer);
		JSONArray jsArrGallery = new JSONArray(strRawJson);
		JSONObject jsGallery;
		boolean isSameDate = false;
		for (int i = 0; i < jsArrGallery.length(); i++) {
			jsGallery = jsArrGallery.getJSONObject(i);

			if (jsGallery.getString("date").equals(today)) {
				JSONArray jsArrContent = jsGallery.getJSONArray("gallery");
				JSONObject jsContent = new JSONObject();
				// The gallery entry keeps mPhotoFile's own path, while the project entry made in
				// addProject points to a separate copy.
				jsContent.put("path", mPhotoFile.getAbsolutePath());
				jsContent.put("price", price);
				jsContent.put("note", note);
				jsArrContent.put(jsContent);
				isSameDate = true;
				break;
			}
		}
		if (!isSameDate) {
			JSONObject jsContent = new JSONObject();
			jsContent.put("path", mPhotoFile.getAbsolutePath());
			jsContent.put("price", price);
			jsContent.put("note", note);

			JSONArray jsArrContent = new JSONArray();
			jsArrContent.put(jsContent);
			JSONObject jsGalleryToAdd = new JSONObject();
			jsGalleryToAdd.put("date", today);
			jsGalleryToAdd.put("gallery", jsArrContent);
			jsArrGallery.put(jsGalleryToAdd);
		}

		FileWriter file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
		file.write(jsArrGallery.toString());
		file.flush();
		file.close();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String name = bundle.getString(BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue());

			addProject(name, price, note);
		}
	}

	/**
	 * Copies mPhotoFile into the memo/<name> folder under a millisecond timestamp name and appends
	 * a price and note entry to the matching project's gallery. That array lives inside
	 * jsArrProject, so the write at the end saves it; if no project matches, nothing is appended
	 * and the grid is rebuilt from the current mJsArrContent.
	 */
	private void addProject(String name, int price, String note) throws Exception {

		File projectFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
		FileInputStream is = new FileInputStream(projectFile);
		int size = is.available();
		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();

		String strRawJson = new String(buffer);
		JSONArray jsArrProject = new JSONArray(strRawJson);
		JSONObject jsProject;
		for (int i = 0; i < jsArrProject.length(); i++) {
			jsProject = jsArrProject.getJSONObject(i);
			if (jsProject.getString("name").equals(name)) {
				JSONArray jsArrContent = jsProject.getJSONArray("gallery");

				File folder = new File(Utils.SYVONIX_MAIN_PATH + "/memo/" + name);
				if (!folder.exists()) {
					folder.mkdirs();
				}

				// The timestamp file name keeps copies in the same folder apart; two copies in the
				// same millisecond would share a name.
				File file = new File(folder, "" + System.currentTimeMillis() + ".jpg");
				Utils.copy(mPhotoFile, file);
				JSONObject jsContent = new JSONObject();
				jsContent.put("path", file.getAbsolutePath());
				jsContent.put("price", price);
				jsContent.put("note", note);
				jsArrContent.put(jsContent);

				mJsArrContent = jsArrContent;
				break;
			}
		}
		// Leaving selection mode and clearing the ticks before the new adapter keeps stale
		// positions from pointing at the rebuilt list.
		findViewById(R.id.snap_project_detail_btn_multiple).setSelected(false);
		this.vContentSelected.removeAllElements();
		((GridView) this.findViewById(R.id.snap_project_detail_grid)).setAdapter(new ContentAdapter(mJsArrContent));

		FileWriter file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
		file.write(jsArrProject.toString());
		file.flush();
		file.close();

	}

	/**
	 * Finds every gallery.json item whose "<date>;<index>" key equals gallerySelected, copies its
	 * image into memo/<name>, points the item at the copy and appends it to the project's gallery.
	 * gallery.json is read but never written here, so the path change lives only in memory for
	 * that file.
	 */
	private void addProject(String name, String gallerySelected) throws Exception {

		File galleryFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
		FileInputStream is = new FileInputStream(galleryFile);
		int size = is.available();
		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();

		String strRawJson = new String(buffer);
		JSONArray jsArrGallery = new JSONArray(strRawJson);
		JSONObject jsGallery;

		File projectFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
		FileInputStream isProject = new FileInputStream(projectFile);
		int sizeProject = isProject.available();
		byte[] bufferProject = new byte[sizeProject];
		isProject.read(bufferProject);
		isProject.close();
		String strRawJsonProject = new String(bufferProject);
		JSONArray jsArrProject = new JSONArray(strRawJsonProject);
		JSONObject jsProject;
		// Starts as an empty array so the copy loop has a target even when no project has this
		// name; in that case the items go into this new array, not into jsArrProject.
		JSONArray jsArrContent = new JSONArray();
		for (int i = 0; i < jsArrProject.length(); i++) {
			jsProject = jsArrProject.getJSONObject(i);
			if (jsProject.getString("name").equals(name)) {
				jsArrContent = jsProject.getJSONArray("gallery");
				break;
			}
		}

		for (int i = 0; i < jsArrGallery.length(); i++) {
			jsGallery = jsArrGallery.getJSONObject(i);
			JSONArray jsArrGalleryContent = jsGallery.getJSONArray("gallery");
			for (int j = 0; j < jsArrGalleryContent.length(); j++) {
				// The selected gallery item is identified as "<date>;<index>"
				if (gallerySelected.equals(jsGallery.getString("date") + ";" + j)) {
					JSONObject jsGalleryContent = jsArrGalleryContent.getJSONObject(j);

					File folder = new File(Utils.SYVONIX_MAIN_PATH + "/memo" + "/" + name);
					if (!folder.exists()) {
						folder.mkdirs();
					}
					File file = new File(folder, "" + System.currentTimeMillis() + ".jpg");

					Utils.copy(new File(jsGalleryContent.getString("path")), file);
					jsGalleryContent.put("path", file.getAbsolutePath());
					// The appended object is the same one edited just above, so the project entry
					// keeps the copied path together with the original price and note.
					jsArrContent.put(jsGalleryContent);
				}
			}
		}

		mJsArrContent = jsArrContent;
		findViewById(R.id.snap_project_detail_btn_multiple).setSelected(false);
		this.vContentSelected.removeAllElements();
		((GridView) this.findViewById(R.id.snap_project_detail_grid)).setAdapter(new ContentAdapter(mJsArrContent));

		FileWriter file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
		file.write(jsArrProject.toString());
		file.flush();
		file.close();

	}

	/**
	 * Binds each gallery entry to an item_memo_gallery cell that shows its price, its image, and a
	 * check mark in selection mode; a tap either toggles the tick or opens the editor.
	 */
	class ContentAdapter extends BaseAdapter {
		private LayoutInflater m_inflater;
		private JSONArray jsArrContent;

		public ContentAdapter(JSONArray jsArrContent) {
			this.jsArrContent = jsArrContent;
			m_inflater = SnapMemoProjectDetailActivity.this.getLayoutInflater();
		}

		public void setContent(JSONArray jsArrContent) {
			this.jsArrContent = jsArrContent;
		}

		public int getCount() {
			// The count comes straight from the array given at construction, so the adapter must
			// be recreated or given new content whenever the list changes.
			return jsArrContent.length();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			// Recycled cells are reused as they are; every field below is set again on each bind
			// so a reused cell shows nothing from its old position.
			if (view == null) {
				view = m_inflater.inflate(R.layout.item_memo_gallery, null);
			}
			try {

				JSONObject jsContent = jsArrContent.getJSONObject(position);

				// ### Text ###
				((TextView) view.findViewById(R.id.item_gallery_txt_price)).setText(jsContent.getString("price") + " " + getString(R.string.bht));

				// Uses the cached bitmap when one is stored under this path; otherwise AQuery
				// loads the file, and the callback caches each non-null bitmap under the url it
				// receives before the default handling sets the image.
				if (SnapMemoProjectDetailActivity.this.hGallery.containsKey(jsContent.getString("path"))) {
					new AQuery(view.findViewById(R.id.item_gallery_img)).image(SnapMemoProjectDetailActivity.this.hGallery.get(jsContent
							.getString("path")));
				} else {

					new AQuery(view.findViewById(R.id.item_gallery_img)).image(new File(jsContent.getString("path")), false, 0,
							new BitmapAjaxCallback() {
								protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
									if (bm != null) {
										SnapMemoProjectDetailActivity.this.hGallery.put(url, bm);
									}
									super.callback(url, iv, bm, status);
								}
							});
				}

				// The check frame is visible only while the multiple button is selected.
				if (findViewById(R.id.snap_project_detail_btn_multiple).isSelected()) {
					view.findViewById(R.id.item_gallery_frame_check).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.item_gallery_frame_check).setVisibility(View.GONE);

				}

				// The tag carries the current position for the click handler below, since the same
				// View object can serve different positions.
				view.setTag(position);
				view.findViewById(R.id.item_gallery_check).setVisibility(vContentSelected.contains(position) ? View.VISIBLE : View.INVISIBLE);
				view.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						if (findViewById(R.id.snap_project_detail_btn_multiple).isSelected()) {
							if (v.findViewById(R.id.item_gallery_check).getVisibility() == View.VISIBLE) {
								v.findViewById(R.id.item_gallery_check).setVisibility(View.INVISIBLE);
								// The cast picks remove(Object), so the tapped position's value is
								// removed and not the element at that index.
								vContentSelected.remove((Integer) v.getTag());
							} else {
								v.findViewById(R.id.item_gallery_check).setVisibility(View.VISIBLE);
								// Guards against adding a position twice if the check and the
								// vector ever disagree.
								if (!vContentSelected.contains(v.getTag())) {
									vContentSelected.add((Integer) v.getTag());
								}
							}

						} else {
							// Outside selection mode, opens the editor with the entry's JSON, its
							// index and the project name, and waits for CODE_MEMO_EDIT to reload
							// the grid.
							try {
								Intent intent = new Intent(SnapMemoProjectDetailActivity.this, SnapMemoEditActivity.class);
								intent.putExtra(BUNDLE_KEY.KEY_MEMO_GALLERY_SELECT.getValue(), jsArrContent.getJSONObject( (Integer)v.getTag()).toString());
								intent.putExtra(BUNDLE_KEY.KEY_MEMO_GALLERY_INDEX.getValue(),  (Integer)v.getTag());

								Bundle bundle = SnapMemoProjectDetailActivity.this.getIntent().getExtras();
								String name = bundle.getString(BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue());
								intent.putExtra(BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue(), name);
								startActivityForResult(intent, CODE_MEMO_EDIT);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

	}
}
