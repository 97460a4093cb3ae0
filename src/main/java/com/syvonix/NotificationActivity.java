/*
 * Shows the member's notifications page by page. Each request builds its URL from the card_no in
 * the stored member details and the current page, then parses the rows into the same
 * ModelNotification and sets a new adapter. Scrolling to the last row raises page, adds a progress
 * footer and fetches again. The footer is removed only when a reply object arrives, and while it
 * is shown no further page is requested. Only rows whose type is "survey" open
 * NotificationDetailActivity.
 */
package com.syvonix;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.syvonix.model.ModelNotification;
import com.syvonix.utils.Enum;
import com.syvonix.utils.Enum.BUNDLE_KEY;
import com.syvonix.utils.Parsers;
import com.syvonix.utils.Shared;

import org.json.JSONObject;

public class NotificationActivity extends CoreActivity implements View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * Footer spinner inflated once and reused for every page load. onScroll treats its presence as
	 * the marker that a load is in progress.
	 */
	private ProgressBar mProgress;
	
	private ListView mListView;

	private ModelNotification mModelNoti;

	/**
	 * Page number formatted into the list URL. It starts at 1 and is raised before each further
	 * request.
	 */
	private int page = 1;
	/**
	 * The item count at which the last page load was triggered, so that reaching the bottom once
	 * starts only one request.
	 */
	private int preLast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		findViewById(R.id.btn_home).setOnClickListener(this);
		mModelNoti = new ModelNotification();
		mListView = (ListView) findViewById(R.id.notification_lv);
		mProgress = (ProgressBar) getLayoutInflater().inflate(R.layout.main_progressbar, null);
		mListView.setOnScrollListener(this);
		
		getNotification();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void getNotification() {
		try {
			// The stored member detail must be JSON containing card_no. If it is not, the
			// exception is printed and no request is made. card_no and page fill the URL format's
			// arguments in that order.
			JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(NotificationActivity.this));
			String url = String.format(Enum.URLS.URL_NOTIFICATION_LIST.getValue(), jsMemberDetail.getString("card_no"), page);

			new AQuery(this).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				public void callback(String url, JSONObject object, AjaxStatus status) {

					if (object != null) {
						try {

							JSONObject jsData = object.getJSONObject("data");
							Parsers.parseNotification(jsData.getJSONArray("rows"), mModelNoti);
							
							// A new adapter is set after every page, reading the same model
							// instance.
							mListView.setAdapter(new NotificationListAdapter());
							mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									if(mModelNoti.getType(position).equals("survey")){
										Intent intent = new Intent(NotificationActivity.this, NotificationDetailActivity.class);
										intent.putExtra(BUNDLE_KEY.KEY_NOTIFICATION_ID.getValue(), mModelNoti.getId(position));
										startActivity(intent);
									}
								}
							});
							
							findViewById(R.id.main_progressbar).setVisibility(View.GONE);
							
						} catch (Exception e) {
							Toast.makeText(NotificationActivity.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						
						// The footer is removed after any reply object, even one that failed to
						// parse, which lets paging continue.
						mListView.removeFooterView(mProgress);
						findViewById(R.id.main_progressbar).setVisibility(View.GONE);
						
					} else {
						Toast.makeText(NotificationActivity.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_SHORT).show();
					}
					super.callback(url, object, status);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home:
			finish();
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		
	}

	@Override
	public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

		final int lastItem = firstVisibleItem + visibleItemCount;

		// The final row is visible when lastItem equals the total; for example, 15 + 5 == 20 with
		// 20 items. Before any rows exist this reads 0 == 0, but preLast also starts at 0, so no
		// extra page is requested.
		if (lastItem == totalItemCount) {
			// to avoid multiple calls for last item, and none while a page is loading (its footer shows)
			if (preLast != lastItem && mListView.getFooterViewsCount() == 0) {
				preLast = lastItem;

				page++;
				// Bumps the page, shows the footer and asks for the next page.
				mListView.addFooterView(mProgress);
				getNotification();

			}
		}

	}
	
	class NotificationListAdapter extends BaseAdapter {

		private LayoutInflater m_inflater;

		public NotificationListAdapter() {
			m_inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mModelNoti.getCount();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup arg2) {
			if (convertView == null) {
				convertView = m_inflater.inflate(R.layout.item_notification, null);
			}
			
			// created_at is split on whitespace. Its first part becomes the hour text, and the
			// first two colon-separated fields of the second part become the minute text; "X
			// 13:45:10" gives "X" and "13:45". A null created_at leaves both texts empty.
			String hour = "", minute = "";

			String createAt = mModelNoti.getCreated_at(pos);
			if(createAt!=null){
				String[] daytime = createAt.split("\\s+");
				if(daytime.length>0){
					hour = daytime[0];
				}
				if(daytime.length>1){
				String[] min = daytime[1].split("\\:");
				if(min.length>1){
					minute = min [0] + ":" + min [1];
				}
				}
			}

			((TextView) convertView.findViewById(R.id.item_notification_txt_name)).setText(mModelNoti.getText(pos));
			((TextView) convertView .findViewById(R.id.item_notification_txt_hour)).setText(hour);
			((TextView) convertView .findViewById(R.id.item_notification_txt_minute)).setText(minute);
			return convertView;
		}
	}

}
