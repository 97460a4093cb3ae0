/*
 * Shows a grid of promotion tiles, downloads a promotion's zip into a folder named by its id, and
 * opens a downloaded promotion in PromotionDetailActivity. onCreate first rebuilds the model from
 * folders already on disk and the "th:en:from:to" strings saved through Shared, so the grid works
 * offline. It then fetches the promotion list with AQuery and lets Parsers fill the same
 * ModelPromotion before the adapter is refreshed. PromotionListAdapter draws each tile from that
 * model, the cover cache hCover and the expiry check, and records expiry per position in
 * expireDate, which the tap and delete handlers later read. Ids being downloaded are kept in
 * hDownloading, so leaving the screen asks first and then removes their unfinished folders.
 */
package com.syvonix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvonix.model.ModelPromotion;
import com.syvonix.utils.DownloadFile;
import com.syvonix.utils.Parsers;
import com.syvonix.utils.Shared;
import com.syvonix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class PromotionActivity extends CoreActivity implements View.OnClickListener {

	/**
	 * Parallel lists of promotion fields indexed by grid position, filled first from disk and then
	 * by Parsers.parsePromotion.
	 */
	private ModelPromotion mModelPromotion;
	/**
	 * Cover bitmaps kept in memory, keyed by the cover URL when fetched over the network or by the
	 * absolute file path when decoded from the saved cover file.
	 */
	private Hashtable<String, Bitmap> hCover;
	/**
	 * Ids whose download has started and not yet ended. The value is always true; only the keys
	 * matter to the back and home dialogs.
	 */
	private Hashtable<String, Boolean> hDownloading;
	private PromotionListAdapter mAdapter;

	/**
	 * Toggled by the delete button. While it is true, tiles whose folder exists show their own
	 * delete button.
	 */
	private boolean showDelete;
	/**
	 * True when at least one promotion folder was found on disk at start. The grid is then shown
	 * before the network reply, and no timeout toast appears if the reply fails.
	 */
	private boolean isOffLine;
	/**
	 * Today's day, month (1 to 12) and two-digit year, set once by getCurrentDate in onCreate and
	 * compared against each valid-to date.
	 */
	private int dayOfMonth;
	private int month;
	private int year;

	/**
	 * One flag per grid position, added the first time getView draws that position and set to true
	 * when its valid-to date has passed. A tap on an expired tile does not open it.
	 */
	private ArrayList<Boolean> expireDate;
    /**
     * Thai month names from resources; a name's index plus one is its month number in
     * isExpiredDate.
     */
    private String[] month_th;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_promotion);

		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.promotion_btn_delete).setOnClickListener(this);

        // Must run before any tile is drawn, because isExpiredDate compares against the fields it
        // sets.
        getCurrentDate();
        month_th = getResources().getStringArray(R.array.month_th);

		hCover = new Hashtable<String, Bitmap>();
		hDownloading = new Hashtable<String, Boolean>();
		mModelPromotion = new ModelPromotion();

		final GridView gdView = (GridView) findViewById(R.id.promotion_promotion_news);

		isOffLine = false;

		final Hashtable<String, String> hFilePath = new Hashtable<String, String>();
		File filePromotions = new File(Utils.SYVONIX_MAIN_PATH + "/promotion/file");
		// File.list returns null when the folder does not exist, so on a first run no offline
		// entries are added.
		String[] fileNames = ((filePromotions.list() != null) ? filePromotions.list() : null);

		expireDate = new ArrayList<Boolean>();

		if (fileNames != null) {

			for (int i = 0; i < fileNames.length; i++) {
				hFilePath.put(fileNames[i], Utils.SYVONIX_MAIN_PATH + "/promotion/file/" + fileNames[i]);

				// Each folder name is read as an integer promotion id, so a folder whose name is
				// not an integer makes parseInt throw here.
				mModelPromotion.addId(Integer.parseInt(fileNames[i]));
				// The saved name has the form "th:en:from:to", which is the same format
				// commitPromotionName writes on tap. Only the two names are required; the dates
				// are read only when more than two parts are present, and an empty end date is kept.
				String[] promotionNames = Shared.getPromotionName(this, fileNames[i]).split(":", -1);
				mModelPromotion.addName_th(promotionNames[0]);
				mModelPromotion.addName_en(promotionNames[1]);
				// An offline entry carries only names and dates. The empty detail, cover and file
				// fields keep every model list the same length, so one index reaches all fields.
				mModelPromotion.addDetail_th("");
				mModelPromotion.addDetail_en("");
				mModelPromotion.addCover("");
				mModelPromotion.addFile("");
				mModelPromotion.addManager(null);
				if (promotionNames.length > 2) {
					mModelPromotion.addValid_from(promotionNames[2]);
					mModelPromotion.addValid_to(promotionNames[3]);
				} else {
					mModelPromotion.addValid_from("");
					mModelPromotion.addValid_to("");
				}
				isOffLine = true;
			}
		}

		// With offline data the grid is filled at once; otherwise the adapter is created in the
		// network callback.
		if (isOffLine) {
			mAdapter = new PromotionListAdapter();
			gdView.setAdapter(mAdapter);
		}

		gdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, final int pos, long arg3) {
				// The grid always ends with the news tile at index getCount() of the model, so a
				// tap there opens the news screen instead of a promotion; the blank tile after it
				// does nothing.
				if (pos == mModelPromotion.getCount()) {
					Intent intent = new Intent(PromotionActivity.this, NewsActivity.class);
					startActivity(intent);
				} else if (pos < mModelPromotion.getCount()) {
					// The cover is written to disk on tap so the tile can be drawn from the file
					// when it is next shown without a network.
					final File fileCover = new File(Utils.SYVONIX_MAIN_PATH + "/promotion/cover/" + mModelPromotion.getId(pos)
							+ ".jpg");
					if (!fileCover.exists()) {
						String strCover = mModelPromotion.getCover(pos);
						// Reuses the bitmap that getView already fetched for this URL. If none is
						// cached, the cover is fetched again and written in the callback.
						if (hCover.containsKey(strCover)) {
							try {
								FileOutputStream out = new FileOutputStream(fileCover);
								hCover.get(strCover).compress(Bitmap.CompressFormat.PNG, 100, out);
								out.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							AQuery aq = new AQuery(new ImageView(PromotionActivity.this));
							aq.image(strCover, false, false, 0, 0, new BitmapAjaxCallback() {

								@Override
								protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
									if (bm != null) {
										try {
											FileOutputStream out = new FileOutputStream(fileCover);
											bm.compress(Bitmap.CompressFormat.PNG, 100, out);
											out.close();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});
						}
					}
					// Saves the names and dates in the format that onCreate splits on ':' at
					// startup, so this promotion can be listed again without a network reply.
					Shared.commitPromotionName(PromotionActivity.this, "" + mModelPromotion.getId(pos), mModelPromotion.getName_th(pos) + ":"
							+ mModelPromotion.getName_en(pos) + ":" + mModelPromotion.getValid_from(pos) + ":"
							+ mModelPromotion.getValid_to(pos));
					// The download button is selected in getView when the id's folder exists, and
					// in onUnzipComplete after a download, so selected marks content already on
					// disk.
					if (view.findViewById(R.id.item_promotion_bt_download).isSelected()) {
						System.out.println(pos + " " + expireDate.get(pos));
						// Expired promotions stay on the grid, but a tap on them does nothing.
						if (!expireDate.get(pos)) {
							Intent intent = new Intent(PromotionActivity.this, PromotionDetailActivity.class);
							intent.putExtra(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_FILE_PATH.getValue(), Utils.SYVONIX_MAIN_PATH + "/promotion/file/" + mModelPromotion.getId(pos));
							startActivity(intent);
						}
					} else {
						// Not yet downloaded: the tile's overlay and progress bar are shown, and
						// the bar is handed to the download so it can show progress.
						view.findViewById(R.id.item_promotion_frame).setVisibility(View.VISIBLE);
						ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.item_promotion_prog);
						progressbar.setVisibility(View.VISIBLE);
						downloadMagazine(progressbar, mModelPromotion.getFile(pos), mModelPromotion.getId(pos) + "", view);
					}
				}
			}
		});

		AQuery aq = new AQuery(this);
		// The reply's "rows" array is parsed into the same model that the offline scan filled,
		// along with the folder paths found on disk.
		aq.ajax(String.format(com.syvonix.utils.Enum.URLS.URL_PROMOTION.getValue()), JSONObject.class, new AjaxCallback<JSONObject>() {

			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {
					try {
						Parsers.parsePromotion(object.getJSONArray("rows"), mModelPromotion, hFilePath);
						// mAdapter is still null here only when no offline data was found.
						if (mAdapter == null) {
							mAdapter = new PromotionListAdapter();
							gdView.setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A failed request is reported only when there is nothing offline to show.
					if (!isOffLine)
						Toast.makeText(PromotionActivity.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_SHORT).show();
				}
				// The page spinner is hidden whether the request succeeded or not.
				findViewById(R.id.main_progressbar).setVisibility(View.GONE);
				super.callback(url, object, status);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sends a screen view for this screen each time the activity becomes visible, including on
		// return from other screens.
		Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		tracker.set("&cd", "PROMOTION_SCREEN");
		tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home:
			// While a download is running, leaving asks for confirmation. On OK, each folder
			// listed in hDownloading is passed to Utils.deleteDirectory before the screen closes;
			// Cancel keeps the screen.
			if (hDownloading.size() > 0) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder.setMessage(getString(R.string.alert_abort_download)).setPositiveButton(getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Enumeration<String> keys = hDownloading.keys();
								while (keys.hasMoreElements()) {
									String key = keys.nextElement();
									File dir = new File(Utils.SYVONIX_MAIN_PATH + "/promotion/file/" + key);
									Utils.deleteDirectory(dir);
								}

								removeStackActivity();
								PromotionActivity.this.finish();
							}
						}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			} else {
				finish();
			}
			break;
		case R.id.promotion_btn_delete:
			// Redrawing the tiles makes getView show or hide the per-tile delete buttons.
			showDelete = !showDelete;
			// the adapter only exists once offline or downloaded data is available
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			break;
		}
	}

	private void downloadMagazine(final ProgressBar progressbar, final String url, final String id, final View itemPromotion) {
		// The id is registered and its folder created before the download starts, so leaving the
		// screen during the download finds that folder.
		hDownloading.put(id, true);
		File dirs = new File(Utils.SYVONIX_MAIN_PATH + "/promotion/file/" + id);
		dirs.mkdir();
		// The zip folder, the file name id.zip and the id's folder are passed as the download and
		// unpack targets, and the listener below handles the outcome.
		Utils.downloadFile(PromotionActivity.this, progressbar, url, Utils.SYVONIX_MAIN_PATH + "/promotion/zip", id + ".zip",
				Utils.SYVONIX_MAIN_PATH + "/promotion/file/" + id, new DownloadFile.OnDownloadListener() {

					@Override
					public void onUnziping(int currentSize, int totalSize) {
					}

					@Override
					public void onUnzipError(String desc) {
						// UI changes are posted to the main looper's Handler, so they run on the
						// UI thread whichever thread calls the listener.
						Handler mHandler = new Handler(Looper.getMainLooper());
						mHandler.post(new Runnable() {
							public void run() {
								// On failure the tile returns to its not-downloaded look, the id's
								// folder is handed to Utils.deleteFolder, and the id leaves
								// hDownloading so leaving no longer asks.
								progressbar.setProgress(0);
								itemPromotion.findViewById(R.id.item_promotion_frame).setVisibility(View.GONE);
								itemPromotion.findViewById(R.id.item_promotion_prog).setVisibility(View.GONE);
								Utils.deleteFolder(Utils.SYVONIX_MAIN_PATH + "/promotion/file", id);
								Toast.makeText(PromotionActivity.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_SHORT)
										.show();
								hDownloading.remove(id);
							}
						});
					}

					@Override
					public void onUnzipComplete(String filePath) {
						Handler mHandler = new Handler(Looper.getMainLooper());
						mHandler.post(new Runnable() {
							public void run() {
								// The download button is hidden and marked selected, so the next
								// tap on this tile opens the promotion without a reload.
								progressbar.setProgress(100);
								itemPromotion.findViewById(R.id.item_promotion_frame).setVisibility(View.GONE);
								itemPromotion.findViewById(R.id.item_promotion_prog).setVisibility(View.GONE);
								itemPromotion.findViewById(R.id.item_promotion_bt_download).setVisibility(View.GONE);
								Utils.deleteFile(Utils.SYVONIX_MAIN_PATH + "/promotion/zip", id + ".zip");
								itemPromotion.findViewById(R.id.item_promotion_bt_download).setSelected(true);

								hDownloading.remove(id);
							}
						});
					}

					@Override
					public void onDownloadComplete(boolean isSuccess, String filePath, long file_size, String message) {
						// Only failure is handled here; a successful download finishes through
						// onUnzipComplete.
						if (!isSuccess) {
							Handler mHandler = new Handler(Looper.getMainLooper());
							mHandler.post(new Runnable() {
								public void run() {
									progressbar.setProgress(0);
									itemPromotion.findViewById(R.id.item_promotion_frame).setVisibility(View.GONE);
									itemPromotion.findViewById(R.id.item_promotion_prog).setVisibility(View.GONE);
									Utils.deleteFolder(Utils.SYVONIX_MAIN_PATH + "/promotion/file", id);
									Toast.makeText(PromotionActivity.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_SHORT)
											.show();
									hDownloading.remove(id);
								}
							});
						}
					}
				});

		Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		// Tags the hit with a promotion category, a download action and a label that holds the id.
		tracker.set("&ec", "PROMOTION");
		tracker.set("&ea", "DOWNLOAD");
		tracker.set("&el", "DOWNLOAD_PROMOTION_" + id);
		tracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Builds grid tiles from the outer activity's model, caches and flags; it keeps no data of its
	 * own.
	 */
	class PromotionListAdapter extends BaseAdapter {

		private LayoutInflater m_inflater;

		public PromotionListAdapter() {
			m_inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// One tile per promotion plus the news tile, padded to an even total with a blank
			// tile. For 3 promotions, 3+1=4 is even, so the count is 4. For 4 promotions, 4+1=5 is
			// odd, so the count is 6, with the blank at position 5.
			return ((mModelPromotion.getCount() + 1) % 2 == 0) ? ((mModelPromotion.getCount() + 1)) : (mModelPromotion.getCount() + 2);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, final View convertView, ViewGroup parent) {

			View view;

			// Even positions use the left layout and odd ones the right, so tiles alternate. A new
			// view is inflated on every call and convertView is not reused.
			if (position % 2 == 0) {
				view = m_inflater.inflate(R.layout.item_promotion_cover_l, null);
			} else {
				view = m_inflater.inflate(R.layout.item_promotion_cover_r, null);
			}

			// The news tile at the model's count keeps the same left or right choice, and the
			// position after it gets the blank layout.
			if (position == mModelPromotion.getCount()) {
				if (position % 2 == 0) {
					view = m_inflater.inflate(R.layout.item_promotion_news_l, null);
				} else {
					view = m_inflater.inflate(R.layout.item_promotion_news_r, null);
				}
			} else if (position == mModelPromotion.getCount() + 1) {
				view = m_inflater.inflate(R.layout.item_promotion_blank, null);
			} else {

				// Covers are looked up in this order: memory by URL, memory by file path, decoding
				// the saved file (then cached by path), and finally a network fetch cached by URL.
				String strCover = mModelPromotion.getCover(position);
				if (hCover.containsKey(strCover)) {
					((ImageView) view.findViewById(R.id.item_promotion_cover)).setImageBitmap(hCover.get(strCover));
				} else {
					File fileCover = new File(Utils.SYVONIX_MAIN_PATH + "/promotion/cover/" + mModelPromotion.getId(position) + ".jpg");
					if (fileCover.exists()) {
						if (hCover.containsKey(fileCover.getAbsolutePath())) {
							((ImageView) view.findViewById(R.id.item_promotion_cover)).setImageBitmap(hCover.get(fileCover.getAbsolutePath()));
						} else {
							Bitmap bm = BitmapFactory.decodeFile(fileCover.getAbsolutePath());
							((ImageView) view.findViewById(R.id.item_promotion_cover)).setImageBitmap(bm);
							hCover.put(fileCover.getAbsolutePath(), bm);
						}
					} else {
						AQuery aq = new AQuery(view.findViewById(R.id.item_promotion_cover));
						aq.image(strCover, false, false, 0, 0, new BitmapAjaxCallback() {

							@Override
							protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
								if (bm != null) {
									hCover.put(url, bm);
								}
								super.callback(url, iv, bm, status);
							}
						});
					}
				}

                String promotion_title;

                if (com.syvonix.utils.Enum.lang.equals(com.syvonix.utils.Enum.LANG.EN.getValue()))
                    promotion_title = mModelPromotion.getName_en(position);
                else
                    promotion_title = mModelPromotion.getName_th(position);

                // The title is cut at the first word that is a number once hyphens are removed.
                // For "Summer Sale 15-30 June", the third word becomes "1530", so the shown title
                // is "Summer Sale " with its trailing space.
                String[] promotionTitle = promotion_title.split(" ");
                String title = "";

                for(int i = 0 ; i < promotionTitle.length ; i++) {
                    if(isNumeric(promotionTitle[i].replace("-", "")))
                        break;

                    title += promotionTitle[i]+" ";
                }

				((TextView) view.findViewById(R.id.item_promotion_title)).setText(title);

				// The date range is shown only when both dates are present, so offline entries
				// saved without dates show no date.
				if (!mModelPromotion.getValid_from(position).equals("") && !mModelPromotion.getValid_to(position).equals("")) {
					((TextView) view.findViewById(R.id.item_promotion_date)).setText(mModelPromotion.getValid_from(position) + " - "
							+ mModelPromotion.getValid_to(position));
				} else {
					((TextView) view.findViewById(R.id.item_promotion_date)).setText("");
				}

				// Adds a false flag for this position the first time the tile is drawn; later
				// redraws keep the existing entry.
				if (expireDate.size() <= position)
					expireDate.add(false);


				// Whether the id's folder exists decides if the tile counts as downloaded.
				boolean isExits = Utils.checkFolderExists(Utils.SYVONIX_MAIN_PATH + "/promotion/file/" + mModelPromotion.getId(position));
				boolean isExpired = false;
				// An empty or blank valid-to date means the promotion is never treated as expired.
				if (!mModelPromotion.getValid_to(position).trim().equals("")) {
					isExpired = isExpiredDate(mModelPromotion.getValid_to(position));
				}

				if (isExpired) {
					view.findViewById(R.id.item_promotion_expire).setVisibility(View.VISIBLE);
					expireDate.set(position, true);
				}

				View btnDownload = view.findViewById(R.id.item_promotion_bt_download);

				// Downloaded tiles get a selected, hidden download button, which is the state
				// onItemClick checks before opening.
				btnDownload.setSelected(isExits);
				if (isExits) {
					btnDownload.setVisibility(View.GONE);
				}

				if (showDelete && isExits) {
					// The position is stored on the button as its tag and read back in the
					// listener.
					view.findViewById(R.id.item_promotion_btn_delete).setTag(position);
					view.findViewById(R.id.item_promotion_btn_delete).setVisibility(View.VISIBLE);
					view.findViewById(R.id.item_promotion_btn_delete).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final int position = (Integer) v.getTag();
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PromotionActivity.this);

							alertDialogBuilder.setMessage(getString(R.string.alert_delete_promotion))
									.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

											File dir = new File(Utils.SYVONIX_MAIN_PATH + "/promotion/file/" + mModelPromotion.getId(position));
											File fileCover = new File(Utils.SYVONIX_MAIN_PATH + "/promotion/cover/" + mModelPromotion.getId(position)
													+ ".jpg");
											// Removes the saved cover and hands the id's folder to
											// Utils.deleteDirectory before the grid is redrawn.
											fileCover.delete();

											Utils.deleteDirectory(dir);

											mAdapter.notifyDataSetChanged();

											// When the deleted promotion was expired, the activity
											// starts a new instance of itself and finishes, so the
											// grid is rebuilt from disk and the network. Otherwise
											// the flag is cleared in place.
											if (expireDate.get(position)) {
												Intent intent = new Intent(PromotionActivity.this, PromotionActivity.class);
												startActivity(intent);
												finish();
											}
											expireDate.set(position, false);


										}
									}).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

										}
									});

							AlertDialog alertDialog = alertDialogBuilder.create();

							alertDialog.show();
						}
					});
				} else {
					view.findViewById(R.id.item_promotion_btn_delete).setVisibility(View.GONE);
				}

			}

			return view;
		}

        /**
         * Treats any text that Double.parseDouble accepts as a number. The empty string from two
         * spaces in a row throws, so it does not cut the title.
         */
        private boolean isNumeric(String str) {
            boolean result = false;
            try {
                Double.parseDouble(str);
                result = true;
            } catch (NumberFormatException nfe) {
                result = false;
            }

            return result;
        }
	}

	@Override
	public void onBackPressed() {
		// Same confirmation as the home button: OK removes the folders of running downloads and
		// closes, and Cancel keeps the screen.
		if (hDownloading.size() > 0) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PromotionActivity.this);

			alertDialogBuilder.setMessage(getString(R.string.alert_abort_download)).setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Enumeration<String> keys = hDownloading.keys();
							while (keys.hasMoreElements()) {
								String key = keys.nextElement();
								File dir = new File(Utils.SYVONIX_MAIN_PATH + "/promotion/file/" + key);
								Utils.deleteDirectory(dir);
							}

							removeStackActivity();
							PromotionActivity.this.finish();
						}
					}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		} else {
			super.onBackPressed();
		}
	}

	private void getCurrentDate() {
		Calendar calendar = Calendar.getInstance();
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0, so 1 is added to give month numbers 1 to 12.
		month = calendar.get(Calendar.MONTH) + 1;
		// Keeps the last two digits of the year, so 2025 gives 25, to match the two-digit years in
		// valid-to dates.
		year = Integer.parseInt(String.valueOf(calendar.get(Calendar.YEAR)).substring(2, 4));
	}

	/**
	 * Reads the date as a two-character day, a month name and a two-character year, then compares
	 * year, month and day with today's values. For "05 <month> 24" with today in 2025, 24 < 25, so
	 * it is expired. A date equal to today is not expired.
	 */
	private boolean isExpiredDate(String date) {
		boolean result = false;
		// The text must be at least four characters long, and its first two and last two
		// characters must parse as integers once trimmed, or parseInt throws.
		int t_day = Integer.parseInt(date.substring(0, 2).trim());
		String tmp_month = date.substring(2, date.length() - 2).trim();
		int t_year = Integer.parseInt(date.substring(date.length() - 2, date.length()).trim());


		if(t_year > year) {
			//not expired
		}
		else if(t_year < year) {
			//expired
			result = true;
		}
		else {
			boolean isTH = false;

			// If the name matches neither the Thai nor the English list, the month stays 1.
			int tmpMonth = 1;
			for(int i = 0 ; i < month_th.length ; i++) {
				if(tmp_month.equals(month_th[i])) {
					tmpMonth = i+1;
					isTH = true;
					break;
				}
			}

			if(!isTH) {
				// The Thai names did not match, so the English names are tried on the upper-cased
				// text.
				String[] month_en = getResources().getStringArray(R.array.month_en);

				for(int i = 0 ; i < month_en.length ; i++) {
					if(tmp_month.toUpperCase().equals(month_en[i])) {
						tmpMonth = i+1;
						break;
					}
				}
			}



			// In the same year, a later month is still valid, an earlier month has expired, and
			// the same month falls back to comparing the day.
			if(tmpMonth > month) {
				//not expired
			}
			else if(tmpMonth < month) {
				//expired
				result = true;
			}
			else {
				if(t_day > dayOfMonth) {
					//not expired
				}
				else if(t_day < dayOfMonth) {
					//expired
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Parses the same day, month-name and two-digit-year layout, and compares year, then month,
	 * then day against the values set by getCurrentDate.
	 */
	private boolean isExpiredDate(String date, int idx) {
		boolean result = false;
		int t_day = Integer.parseInt(date.substring(0, 2).trim());
		String tmp_month = date.substring(2, date.length() - 2).trim();
		int t_year = Integer.parseInt(date.substring(date.length() - 2, date.length()).trim());


		if(t_year > year) {
			//not expired
		}
		else if(t_year < year) {
			//expired
			result = true;
		}
		else {
			boolean isTH = false;

			int tmpMonth = 1;
			for(int i = 0 ; i < month_th.length ; i++) {
				if(tmp_month.equals(month_th[i])) {
					tmpMonth = i+1;
					break;
				}
			}

			if(!isTH) {
				tmp_month = tmp_month.toUpperCase();
				String[] month_en = getResources().getStringArray(R.array.month_en);

				for(int i = 0 ; i < month_en.length ; i++) {
					if(tmp_month.toUpperCase().equals(month_en[i])) {
						tmpMonth = i+1;
						break;
					}
				}
			}




			if(tmpMonth > month) {
				//not expired
			}
			else if(tmpMonth < month) {
				//expired
				result = true;
			}
			else {
				if(t_day > dayOfMonth) {
					//not expired
				}
				else if(t_day < dayOfMonth) {
					//expired
					result = true;
				}
			}
		}




		return result;
	}

}
