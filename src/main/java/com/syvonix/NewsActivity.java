/*
 * Loads the news list once on creation, parses its "rows" array into a ModelNews, and shows it in
 * a ListView. Each row picks English or Thai text according to the shared lang value. A row tap
 * opens NewsDetailActivity with that position's title, description and cover, then sends an
 * analytics event. onStart sends a screen view each time the screen becomes visible. Cover bitmaps
 * downloaded by the adapter are cached in hCover by URL, so rows scrolled back into view reuse
 * them.
 */
package com.syvonix;

import static com.syvonix.utils.Enum.lang;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvonix.model.ModelNews;
import com.syvonix.utils.Enum;
import com.syvonix.utils.Enum.BUNDLE_KEY;
import com.syvonix.utils.Enum.LANG;
import com.syvonix.utils.Parsers;

import java.util.Hashtable;

import org.json.JSONObject;

public class NewsActivity extends CoreActivity implements View.OnClickListener {

	/**
	 * Assigned only in the list callback. The adapter and click listener read it, and both are
	 * attached only after the assignment.
	 */
	private ModelNews mModelNews;

	/**
	 * Maps a cover URL to its bitmap. An entry is added only when a download yields a bitmap, so a
	 * failed cover is requested again the next time its row is drawn.
	 */
	private Hashtable<String, Bitmap> hCover;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		hCover = new Hashtable<String, Bitmap>();
		final ListView lvNews = (ListView) findViewById(R.id.news_lv);

		// The request runs asynchronously. The progress bar stays visible until the callback hides
		// it, which happens on success, on a parse failure and when no reply arrives.
		new AQuery(this).ajax(Enum.URLS.URL_NEWS.getValue(), JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {
					try {
						mModelNews = Parsers.parseNews(object.getJSONArray("rows"));

						lvNews.setAdapter(new NewsListAdapter());
						lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
								Intent intent = new Intent(NewsActivity.this, NewsDetailActivity.class);
								// Any lang other than LANG.EN's value selects the Thai fields,
								// both here and in the adapter.
								intent.putExtra(BUNDLE_KEY.KEY_NEWS_TITLE.getValue(), lang.equals(LANG.EN.getValue()) ? mModelNews.getName_en(pos) : mModelNews.getName_th(pos));
								intent.putExtra(BUNDLE_KEY.KEY_NEWS_DESC.getValue(), lang.equals(LANG.EN.getValue()) ? mModelNews.getDetail_en(pos) : mModelNews.getDetail_th(pos));
								intent.putExtra(BUNDLE_KEY.KEY_NEWS_COVER.getValue(), mModelNews.getCover(pos));
								startActivity(intent);
								// Get tracker.
								Tracker _gaTrack = GoogleAnalytics.getInstance(NewsActivity.this).getTracker(getString(R.string.ga_trackingId));
								_gaTrack.set("&ec", "NEWS");
								_gaTrack.set("&ea", "VIEW_DETAIL");
								// The label joins "NEWS_" with the item's id, so id 12 gives
								// "NEWS_12". These fields are set on the tracker before the view
								// is sent.
								_gaTrack.set("&el", "NEWS_"+mModelNews.getId(pos));
								// Send a screen view.
								_gaTrack.send(MapBuilder.createAppView().build());
							}
						});

						findViewById(R.id.main_progressbar).setVisibility(View.GONE);

					} catch (Exception e) {

						// A parse failure leaves the list without an adapter and shows the timeout
						// toast.
						e.printStackTrace();
						Toast.makeText(NewsActivity.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_SHORT).show();
					}
					findViewById(R.id.main_progressbar).setVisibility(View.GONE);
				} else {
					findViewById(R.id.main_progressbar).setVisibility(View.GONE);
					Toast.makeText(NewsActivity.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_SHORT).show();
				}
				super.callback(url, object, status);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker _gaTrack = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));

		// "&cd" sets the screen name carried by the view sent next.
		_gaTrack.set("&cd", "NEWS_SCREEN");
		_gaTrack.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onClick(View v) {

	}

	class NewsListAdapter extends BaseAdapter {

		private LayoutInflater m_inflater;

		public NewsListAdapter() {
			m_inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mModelNews.getCount();
		}

		@Override
		public Object getItem(int arg0) {
			// The click listener reads mModelNews by position rather than through getItem.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup arg2) {
			// Recycled rows keep their old contents, so every text and the image are set again for
			// each position.
			if (convertView == null) {
				convertView = m_inflater.inflate(R.layout.item_news_list, null);
			}

			((TextView) convertView.findViewById(R.id.item_news_title)).setText(lang.equals(LANG.EN.getValue()) ? mModelNews.getName_en(pos) : mModelNews.getName_th(pos));
			((TextView) convertView.findViewById(R.id.item_news_detail)).setText(lang.equals(LANG.EN.getValue()) ? mModelNews.getDetail_en(pos) : mModelNews.getDetail_th(pos));
			((TextView) convertView.findViewById(R.id.item_news_date)).setText(mModelNews.getCreateAt(pos));

			String strCover = mModelNews.getCover(pos);
			// A cached cover is set directly. Otherwise AQuery loads the image into this row's
			// ImageView with its own memory and file caching off, leaving hCover as the only
			// cache.
			if (hCover.containsKey(strCover)) {
				((ImageView) convertView.findViewById(R.id.item_news_img)).setImageBitmap(hCover.get(strCover));
			} else {
				BitmapAjaxCallback cb = new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm != null) {
							// The key is the callback's url, which is strCover, so it matches the
							// containsKey lookup above.
							hCover.put(url, bm);
						}
						super.callback(url, iv, bm, status);
					}
				};

				new AQuery(convertView.findViewById(R.id.item_news_img)).image(strCover, false, false, 0, 0, cb);
			}

			return convertView;
		}
	}
}
