/*
 * Shows two lists of e-coupons: coupons fetched from the server and an "in use" list stored as a
 * JSON array through Shared. onCreate drops expired in-use entries and builds the in-use adapter;
 * loadCoupon then fetches the server list, passing the in-use ids to
 * Parsers.parseCouponsWithException as exclusions. Marking a coupon as in use copies its fields
 * into the stored JSON, re-parses both models and refreshes both adapters. A guest who picks a
 * coupon is sent to login, and the coupon id waits in pendingCouponIdInuse until the next
 * loadCoupon. Rows on the "touch_code" channel start a QR scan whose code is posted to the server,
 * and a success switches that row to the normal layout.
 */
package com.syvonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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
import com.syvonix.model.ModelCoupons;
import com.syvonix.utils.Enum;
import com.syvonix.utils.Enum.BUNDLE_KEY;
import com.syvonix.utils.Enum.URLS;
import com.syvonix.utils.Parsers;
import com.syvonix.utils.Shared;
import com.syvonix.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import jim.h.common.android.lib.zxing.config.ZXingLibConfig;
import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;
import jim.h.common.android.lib.zxing.integrator.IntentResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both list adapters are inner classes that read the activity's model fields on every call, so
 * code that replaces mModelCoupons or mModelCouponInuse must then notify or reset the matching
 * adapter.
 */
public class ECouponActivity extends CoreActivity implements OnClickListener {

	/**
	 * Request codes that onActivityResult uses to tell apart the detail screen, the
	 * code-generation screen and the login screen.
	 */
	private final int REQUESTCODE_ECOUPON_DETAIL = 1001;
	private final int REQUESTCODE_ECOUPON_CODE = 1002;
	private final int REQUESTCODE_LOGIN_CODE = 1003;

	/**
	 * Bitmap cache keyed by image URL, shared by both adapters for cover and logo images; an entry
	 * is added only when a download returns a non-null bitmap.
	 */
	private Hashtable<String, Bitmap> hCover;

	/**
	 * Id of the coupon a guest chose before logging in; loadCoupon consumes it, and the code
	 * resets it to -1 once it has been handled or dropped.
	 */
	private int pendingCouponIdInuse;
	private ModelCoupons mModelCoupons;
	private ModelCoupons mModelCouponInuse;
	/**
	 * Parallel vectors of promotion codes and ids (as strings) of in-use coupons the user has
	 * ticked; every add and remove touches both, so index positions stay paired.
	 */
	private Vector<String> vSelectUseCoupon;
	private Vector<String> vSelectUseCouponId;
	/**
	 * Ids of touch_code coupons whose scan succeeded; those rows are drawn in the green layout
	 * instead of the orange QR layout.
	 */
	private ArrayList<Integer> idCouponChangedList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecoupon);

		idCouponChangedList = new ArrayList<Integer>();
		// The stored value is a space-separated list of ids, so "12 40" becomes [12, 40]; each
		// token must be a decimal integer for Integer.parseInt.
		String[] idCouponChanged = Shared.getCouponTypeChanged(this).split(" ");
		for (int i = 0; i < idCouponChanged.length; i++) {
			idCouponChangedList.add(Integer.parseInt(idCouponChanged[i]));
		}

		// In Thai the tab buttons and the label use Thai image resources; other languages keep the
		// layout defaults.
		if(Enum.lang.equals(Enum.LANG.TH.getValue())){
			((ImageButton) findViewById(R.id.ecoupon_btn_coupon)).setImageResource(R.drawable.bt_tab_coupon_th);
			((ImageButton) findViewById(R.id.ecoupon_btn_inuse)).setImageResource(R.drawable.bt_tab_in_use_coupon_th);
			((ImageView) findViewById(R.id.ecoupon_txt_label)).setImageResource(R.drawable.text_in_use_coupon);
		}
		
		// The coupon tab starts selected, and the info button reads this selected state to choose
		// its tutorial image.
		findViewById(R.id.ecoupon_btn_coupon).setSelected(true);
		findViewById(R.id.ecoupon_btn_coupon).setOnClickListener(this);
		findViewById(R.id.ecoupon_btn_inuse).setOnClickListener(this);
		findViewById(R.id.ecoupon_btn_select_to_use).setOnClickListener(this);
		findViewById(R.id.ecoupon_btn_info).setOnClickListener(this);

		vSelectUseCoupon = new Vector<String>();
		vSelectUseCouponId = new Vector<String>();
		hCover = new Hashtable<String, Bitmap>();

		ListView lvCouponInuse = (ListView) findViewById(R.id.lv_inuse_coupon);
		// Any failure in this block, including a date parse error, lands in the catch, leaving the
		// in-use adapter unset.
		try {
			JSONArray jsArrInuseCoupon = new JSONArray(Shared.getInuseCoupon(this));
			JSONArray jsArrInuseCouponCheckValid = new JSONArray();
			boolean isCheckValid = false;

			// Keeps in-use coupons whose valid_to, read as "yyyy-MM-dd HH:mm:ss" in the default
			// time zone, is not before now; expired ones are left out and the survivors keep their
			// order.
			for (int i = 0; i < jsArrInuseCoupon.length(); i++) {
				JSONObject jsInuseCoupon = jsArrInuseCoupon.getJSONObject(i);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dateCurrent = new Date(Calendar.getInstance().getTimeInMillis());
				if (dateCurrent.after(format.parse(jsInuseCoupon.getString("valid_to")))) {
					isCheckValid = true;
				} else {
					jsArrInuseCouponCheckValid.put(jsInuseCoupon);
				}
			}
			// The stored list is rewritten only when at least one entry expired.
			if (isCheckValid) {
				Shared.commitInuseCoupon(this, jsArrInuseCouponCheckValid.toString());
			}

			// Parses again from storage so the model matches exactly what was saved.
			mModelCouponInuse = Parsers.parseCoupons(new JSONArray(Shared.getInuseCoupon(this)));
			lvCouponInuse.setAdapter(new CouponInuseListAdapter());

		} catch (Exception e) {
			e.printStackTrace();
		}

		// loadCoupon returns at once; its callback later reads mModelCouponInuse, which this
		// method has set up above.
		loadCoupon();
		readAll();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sends a screen view to Google Analytics each time the activity starts, with the screen
		// name passed in the "&cd" parameter.
		Tracker easyTracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		easyTracker.set("&cd", "E-COUPON_SCREEN");
		easyTracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Fetches the server coupon list and installs CouponListAdapter. A member's card number is
	 * formatted into URL_COUPONS; a guest, with empty member detail, gets URL_COUPONS_LIST. The
	 * progress bar is shown once the request is issued and hidden in the callback, whether or not
	 * data arrived.
	 */
	private void loadCoupon() {

		final ListView lvCoupon = (ListView) findViewById(R.id.lv_coupon);
		String url = "";

		try {
			if (!Shared.getMemberDetail(this).equals("")) {
				JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(this));
				url = String.format(Enum.URLS.URL_COUPONS.getValue(), jsMemberDetail.getString("card_no"));
			} else {
				url = Enum.URLS.URL_COUPONS_LIST.getValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		new AQuery(this).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {
					try {
						// Table of in-use coupon ids, passed to the parser as exclusions so
						// coupons already in use do not appear twice.
						Hashtable<Integer, Boolean> hId = new Hashtable<Integer, Boolean>();
						for (int i = 0; i < mModelCouponInuse.getCount(); i++) {
							hId.put(mModelCouponInuse.getId(i), true);
						}

						mModelCoupons = Parsers.parseCouponsWithException(object.getJSONArray("rows"), hId);
						// A pending coupon from the guest flow is applied only if the fresh list
						// contains it; it is added to the stored in-use list unless already there,
						// then removed from this list and the pending id cleared.
						if (mModelCoupons.hasId(pendingCouponIdInuse)) {
							if (!mModelCouponInuse.hasId(pendingCouponIdInuse)) {
								int index = mModelCoupons.getIndexOfCouponId(pendingCouponIdInuse);
								try {
									JSONArray jsArrCoupon = new JSONArray(Shared.getInuseCoupon(ECouponActivity.this));
									JSONObject jsObjCoupon = new JSONObject();
									// The copied keys match those written in CouponListAdapter,
									// including "coupon_type_title" holding getCoupon_type, so
									// both paths store the same record shape.
									jsObjCoupon.put("id", mModelCoupons.getId(index));
									jsObjCoupon.put("promotion_code", mModelCoupons.getPromotion_code(index));
									jsObjCoupon.put("promotion_category", mModelCoupons.getPromotion_category(index));
									jsObjCoupon.put("type", mModelCoupons.getType(index));
									jsObjCoupon.put("expiry", mModelCoupons.getExpiry(index));
									jsObjCoupon.put("reference", mModelCoupons.getReference(index));
									jsObjCoupon.put("coupon_type_title", mModelCoupons.getCoupon_type(index));
									jsObjCoupon.put("mechnic", mModelCoupons.getMechnic(index));
									jsObjCoupon.put("price", mModelCoupons.getPrice(index));
									jsObjCoupon.put("member", mModelCoupons.getMember(index));
									jsObjCoupon.put("product_detail", mModelCoupons.getProduct_detail(index));
									jsObjCoupon.put("condition", mModelCoupons.getCondition(index));
									jsObjCoupon.put("segment", mModelCoupons.getSegment(index));
									jsObjCoupon.put("mc", mModelCoupons.getMc(index));
									jsObjCoupon.put("valid_from", mModelCoupons.getValid_from(index));
									jsObjCoupon.put("valid_to", mModelCoupons.getValid_to(index));
									jsObjCoupon.put("logo", mModelCoupons.getLogo(index));
									jsObjCoupon.put("product_picture", mModelCoupons.getProduct_picture(index));
									jsObjCoupon.put("coupon_channel", mModelCoupons.getCouponChannel(index));
									jsObjCoupon.put("is_open", mModelCoupons.isOpen(index));
									jsArrCoupon.put(jsObjCoupon);
									Shared.commitInuseCoupon(ECouponActivity.this, jsArrCoupon.toString());

									// The in-use adapter is replaced rather than notified because
									// mModelCouponInuse now points at a new model.
									ListView lvCouponInuse = (ListView) findViewById(R.id.lv_inuse_coupon);
									mModelCouponInuse = Parsers.parseCoupons(jsArrCoupon);
									lvCouponInuse.setAdapter(new CouponInuseListAdapter());

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Removing the id here keeps the list consistent with the exclusion
							// table, since the coupon was excluded before it became in use.
							mModelCoupons.removeCouponId(pendingCouponIdInuse);
							pendingCouponIdInuse = -1;
						}
						lvCoupon.setAdapter(new CouponListAdapter());
						lvCoupon.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
								Intent intent = new Intent(ECouponActivity.this, ECouponDetailActivity.class);
								intent.putExtra(BUNDLE_KEY.KEY_INUSE.getValue(), (Boolean) view.getTag());
								intent.putExtra(BUNDLE_KEY.KEY_POSITION.getValue(), pos);
								intent.putExtra(BUNDLE_KEY.KEY_RAWDATA.getValue(), mModelCoupons.getRawData().toString());
								// The detail screen receives the in-use ids so it can apply the
								// same exclusion to the raw data.
								int[] arrId = new int[mModelCouponInuse.getCount()];
								for (int i = 0; i < mModelCouponInuse.getCount(); i++) {
									arrId[i] = mModelCouponInuse.getId(i);
								}
								intent.putExtra(BUNDLE_KEY.KEY_RAWDATA_EXCEPTION.getValue(), arrId);
								startActivityForResult(intent, REQUESTCODE_ECOUPON_DETAIL);

								// For a guest the tapped coupon is remembered; if the detail
								// screen returns the login flag, loadCoupon runs again and applies
								// it.
								if (Shared.getMemberDetail(ECouponActivity.this).equals("")) {
									pendingCouponIdInuse = mModelCoupons.getId(pos);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A null response object is reported as a connection timeout.
					Toast.makeText(ECouponActivity.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_SHORT).show();
				}
				findViewById(R.id.main_progressbar).setVisibility(View.GONE);
				super.callback(url, object, status);
			}
		});

		findViewById(R.id.main_progressbar).setVisibility(View.VISIBLE);
	}

	/**
	 * Posts the member's card number to URL_ECOUPON_READALL; the callback only hands on to the
	 * base class. For a guest, new JSONObject on the empty member detail throws and is caught, so
	 * no request is sent.
	 */
	private void readAll() {
		try {
			JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(this));

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("card_no", jsMemberDetail.getString("card_no"));
			new AQuery(this).ajax(URLS.URL_ECOUPON_READALL.getValue(), map, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {

					super.callback(url, object, status);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens login with dismissAfterLogin set; the outcome arrives in onActivityResult under
	 * REQUESTCODE_LOGIN_CODE.
	 */
	private void showLogin() {
		Intent intent = new Intent(ECouponActivity.this, LoginActivity.class);
		intent.putExtra("dismissAfterLogin", true);
		startActivityForResult(intent, REQUESTCODE_LOGIN_CODE);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The select-to-use button appears only on the in-use tab.
		case R.id.ecoupon_btn_coupon:

			findViewById(R.id.ecoupon_btn_inuse).setSelected(false);
			findViewById(R.id.ecoupon_btn_coupon).setSelected(true);
			findViewById(R.id.lv_inuse_coupon).setVisibility(View.GONE);
			findViewById(R.id.lv_coupon).setVisibility(View.VISIBLE);
			findViewById(R.id.ecoupon_btn_select_to_use).setVisibility(View.GONE);

			break;

		case R.id.ecoupon_btn_inuse:

			findViewById(R.id.ecoupon_btn_coupon).setSelected(false);
			findViewById(R.id.ecoupon_btn_inuse).setSelected(true);
			findViewById(R.id.lv_coupon).setVisibility(View.GONE);
			findViewById(R.id.lv_inuse_coupon).setVisibility(View.VISIBLE);
			findViewById(R.id.ecoupon_btn_select_to_use).setVisibility(View.VISIBLE);

			break;

		case R.id.ecoupon_btn_select_to_use:

			// Nothing opens unless at least one in-use coupon is ticked; the two arrays go out in
			// the same order.
			if (vSelectUseCoupon.size() > 0) {

				Intent intent = new Intent(ECouponActivity.this, ECouponCodeActivity.class);
				intent.putExtra(BUNDLE_KEY.KEY_INUSE_COUPON_TO_GEN.getValue(), vSelectUseCoupon.toArray());
				intent.putExtra(BUNDLE_KEY.KEY_INUSE_COUPON_ID.getValue(), vSelectUseCouponId.toArray());
				startActivityForResult(intent, REQUESTCODE_ECOUPON_CODE);
			}
			break;
		case R.id.ecoupon_btn_info:
			Intent i = new Intent(this , TutorialSubActivity.class);
			// The tutorial image follows whichever tab is selected at the moment of the click.
			if(findViewById(R.id.ecoupon_btn_coupon).isSelected()){
				i.putExtra(BUNDLE_KEY.KEY_TUTORIAL_SUB_ID.getValue(), R.drawable.coupon1);
			}else{
				i.putExtra(BUNDLE_KEY.KEY_TUTORIAL_SUB_ID.getValue(), R.drawable.coupon2);
			}
			startActivity(i);
			
			break;
		}
	}

	/**
	 * Adapter for the in-use list, backed by mModelCouponInuse; each row can be ticked for use or
	 * released from the in-use list.
	 */
	class CouponInuseListAdapter extends BaseAdapter {

		private LayoutInflater m_inflater;

		public CouponInuseListAdapter() {
			m_inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mModelCouponInuse.getCount();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View returnValue = convertView;

			// Recycled views are reused, so every field, tag and listener below is set again on
			// each call.
			if (returnValue == null) {
				returnValue = m_inflater.inflate(R.layout.item_ecoupon_green, null);
			}

			// Row and button both carry the position, read back by the click handlers instead of
			// the captured value.
			returnValue.setTag(position);
			((ImageView) returnValue.findViewById(R.id.item_ecoupon_btn_inuse)).setTag(position);
			((ImageView) returnValue.findViewById(R.id.item_ecoupon_btn_inuse)).setImageResource(R.drawable.button_in_use_coupon_act);
			((ImageView) returnValue.findViewById(R.id.item_ecoupon_btn_inuse)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						// Removes the coupon from the model, then rebuilds the stored JSON keeping
						// only ids still in the model; dropped entries are also unticked from both
						// selection vectors.
						mModelCouponInuse.removeCoupon((Integer) view.getTag());

						JSONArray jsArrCoupon = new JSONArray(Shared.getInuseCoupon(ECouponActivity.this));
						JSONArray jsArrCouponTmp = new JSONArray();
						for (int i = 0; i < jsArrCoupon.length(); i++) {
							JSONObject jsObjCoupon = jsArrCoupon.getJSONObject(i);

							if (mModelCouponInuse.containsCoupon(jsObjCoupon.getInt("id"))) {
								jsArrCouponTmp.put(jsObjCoupon);
							} else {
								vSelectUseCoupon.remove(jsObjCoupon.getString("promotion_code"));
								vSelectUseCouponId.remove(jsObjCoupon.getString("id"));
							}
						}
						Shared.commitInuseCoupon(ECouponActivity.this, jsArrCouponTmp.toString());

						// After storing, both models are re-parsed; the coupon list is re-parsed
						// from its raw data with the smaller exclusion table, so the released
						// coupon shows up there again.
						mModelCouponInuse = Parsers.parseCoupons(new JSONArray(Shared.getInuseCoupon(ECouponActivity.this)));
						Hashtable<Integer, Boolean> hId = new Hashtable<Integer, Boolean>();
						for (int i = 0; i < mModelCouponInuse.getCount(); i++) {
							hId.put(mModelCouponInuse.getId(i), true);
						}

						mModelCoupons = Parsers.parseCouponsWithException(mModelCoupons.getRawData(), hId);
						ListView lvCoupon = (ListView) findViewById(R.id.lv_coupon);
						ListView lvCouponInuse = (ListView) findViewById(R.id.lv_inuse_coupon);
						((BaseAdapter) lvCoupon.getAdapter()).notifyDataSetChanged();
						((BaseAdapter) lvCouponInuse.getAdapter()).notifyDataSetChanged();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			((TextView) returnValue.findViewById(R.id.item_ecoupon_title)).setText(mModelCouponInuse.getReference(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_txt_expire)).setText(mModelCouponInuse.getExpiry(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_txt_detail)).setText(mModelCouponInuse.getProduct_detail(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_name1)).setText(mModelCouponInuse.getCoupon_type(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_name2)).setText(mModelCouponInuse.getMechnic(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_point1)).setText(mModelCouponInuse.getPrice(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_point2)).setText(mModelCouponInuse.getMember(position));

			// Cover images come from hCover when already downloaded, otherwise from the network
			// with AQuery's memory and file caching turned off.
			String strCover = mModelCouponInuse.getProduct_picture(position);
			if (hCover.containsKey(strCover)) {
				new AQuery(returnValue.findViewById(R.id.item_ecoupon_img)).image(hCover.get(strCover));
			} else {
				new AQuery(returnValue.findViewById(R.id.item_ecoupon_img)).image(strCover, false, false, 0, 0, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm != null) {
							// The cache key is the URL handed to the callback, the same string
							// looked up above.
							hCover.put(url, bm);
						}
						super.callback(url, iv, bm, status);
					}
				});
			}

			String strLogo = mModelCouponInuse.getLogo(position);
			if (hCover.containsKey(strLogo)) {
				((ImageView) returnValue.findViewById(R.id.item_ecoupon_logo)).setImageBitmap(hCover.get(strLogo));
			} else {
				new AQuery(returnValue.findViewById(R.id.item_ecoupon_logo)).image(strLogo, false, false, 0, 0, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm != null) {
							hCover.put(url, bm);
						}
						super.callback(url, iv, bm, status);
					}
				});
			}

			// The tick control is always shown here; its state follows whether this promotion code
			// is in vSelectUseCoupon.
			returnValue.findViewById(R.id.item_ecoupon_btn_select).setVisibility(View.VISIBLE);
			if (vSelectUseCoupon.contains(mModelCouponInuse.getPromotion_code(position))) {
				returnValue.findViewById(R.id.item_ecoupon_btn_select).setSelected(true);
			} else {
				returnValue.findViewById(R.id.item_ecoupon_btn_select).setSelected(false);
			}

			returnValue.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The position is read from the view tag because a recycled view's tag is
					// reset on each bind.
					int position = (Integer) view.getTag();

					// Toggles against the control's current state; the id is stored as a string,
					// so id 57 becomes "57", matching the form removed later.
					if (!view.findViewById(R.id.item_ecoupon_btn_select).isSelected()) {
						vSelectUseCoupon.add(mModelCouponInuse.getPromotion_code(position));
						vSelectUseCouponId.add(mModelCouponInuse.getId(position) + "");
						view.findViewById(R.id.item_ecoupon_btn_select).setSelected(true);
					} else {
						vSelectUseCoupon.remove(mModelCouponInuse.getPromotion_code(position));
						vSelectUseCouponId.remove(mModelCouponInuse.getId(position) + "");
						view.findViewById(R.id.item_ecoupon_btn_select).setSelected(false);
					}
				}
			});

			return returnValue;
		}

	}

	/**
	 * Adapter for the server coupon list, backed by mModelCoupons. A fresh row is inflated on
	 * every call, ignoring convertView, because a row can use either of two layouts.
	 */
	class CouponListAdapter extends BaseAdapter {

		private LayoutInflater m_inflater;

		public CouponListAdapter() {
			m_inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mModelCoupons.getCount();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View returnValue = null;
			boolean stCouponChangedType = false;

			// Only touch_code coupons are checked against the changed-id list.
			if (mModelCoupons.getCouponChannel(position).equals("touch_code")) {
				for (int i = 0; i < idCouponChangedList.size(); i++) {
					if (mModelCoupons.getId(position) == idCouponChangedList.get(i)) {
						stCouponChangedType = true;
						break;
					}
				}
			}

			// Example: a touch_code coupon with id 40 and a changed list [12, 40] gets the green
			// layout; with [12] it gets the orange QR layout.
			if (mModelCoupons.getCouponChannel(position).equals("touch_code") && stCouponChangedType == false) {
				returnValue = m_inflater.inflate(R.layout.item_ecoupon_orange, null);
				returnValue.setTag(false);
				returnValue.findViewById(R.id.ecoupon_btn_qr).setTag(position);

				returnValue.findViewById(R.id.ecoupon_btn_qr).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// The row index is kept so the scan result can be tied back to this coupon
						// in sendScanCode.
						positionScan = (Integer) v.getTag();

						// Scanner turns on the front light and beeps and vibrates on a successful
						// decode; the result comes back through onActivityResult.
						ZXingLibConfig zxingLibConfig = new ZXingLibConfig();
						zxingLibConfig.useFrontLight = true;
						zxingLibConfig.playBeepOnDecoded = true;
						zxingLibConfig.vibrateOnDecoded = true;

						IntentIntegrator.initiateScan(ECouponActivity.this, zxingLibConfig);
					}
				});

			} else {
				returnValue = m_inflater.inflate(R.layout.item_ecoupon_green, null);
				returnValue.setTag(true);
				returnValue.findViewById(R.id.item_ecoupon_btn_inuse).setTag(position);
				returnValue.findViewById(R.id.item_ecoupon_btn_inuse).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// A guest is sent to login with the coupon id held as pending, so
						// loadCoupon can add it after login.
						if (Shared.getMemberDetail(ECouponActivity.this).equals("")) {
							int pos = (Integer) view.getTag();
							pendingCouponIdInuse = mModelCoupons.getId(pos);
							showLogin();
							
						} else {
							try {
								int pos = (Integer) view.getTag();
								JSONArray jsArrCoupon = new JSONArray(Shared.getInuseCoupon(ECouponActivity.this));
								// A coupon already in use is skipped, so repeated taps add
								// nothing.
								if (!mModelCouponInuse.hasId(mModelCoupons.getId(pos))) {

									JSONObject jsObjCoupon = new JSONObject();
									jsObjCoupon.put("id", mModelCoupons.getId(pos));
									jsObjCoupon.put("promotion_code", mModelCoupons.getPromotion_code(pos));
									jsObjCoupon.put("promotion_category", mModelCoupons.getPromotion_category(pos));
									jsObjCoupon.put("type", mModelCoupons.getType(pos));
									jsObjCoupon.put("expiry", mModelCoupons.getExpiry(pos));
									jsObjCoupon.put("reference", mModelCoupons.getReference(pos));
									jsObjCoupon.put("coupon_type_title", mModelCoupons.getCoupon_type(pos));
									jsObjCoupon.put("mechnic", mModelCoupons.getMechnic(pos));
									jsObjCoupon.put("price", mModelCoupons.getPrice(pos));
									jsObjCoupon.put("member", mModelCoupons.getMember(pos));
									jsObjCoupon.put("product_detail", mModelCoupons.getProduct_detail(pos));
									jsObjCoupon.put("condition", mModelCoupons.getCondition(pos));
									jsObjCoupon.put("segment", mModelCoupons.getSegment(pos));
									jsObjCoupon.put("mc", mModelCoupons.getMc(pos));
									jsObjCoupon.put("valid_from", mModelCoupons.getValid_from(pos));
									jsObjCoupon.put("valid_to", mModelCoupons.getValid_to(pos));
									jsObjCoupon.put("logo", mModelCoupons.getLogo(pos));
									jsObjCoupon.put("product_picture", mModelCoupons.getProduct_picture(pos));
									jsObjCoupon.put("coupon_channel", mModelCoupons.getCouponChannel(pos));
									jsObjCoupon.put("is_open", mModelCoupons.isOpen(pos));
									jsArrCoupon.put(jsObjCoupon);
									Shared.commitInuseCoupon(ECouponActivity.this, jsArrCoupon.toString());

									ListView lvCouponInuse = (ListView) findViewById(R.id.lv_inuse_coupon);
									mModelCouponInuse = Parsers.parseCoupons(jsArrCoupon);
									lvCouponInuse.setAdapter(new CouponInuseListAdapter());
									((ImageView) view).setImageResource(R.drawable.button_in_use_coupon_act);

									Hashtable<Integer, Boolean> hId = new Hashtable<Integer, Boolean>();
									for (int i = 0; i < mModelCouponInuse.getCount(); i++) {
										hId.put(mModelCouponInuse.getId(i), true);
									}
									JSONArray jsArrCouponRaw = mModelCoupons.getRawData();
									// Re-parsing with the new exclusion table removes this coupon
									// from the list, and notifyDataSetChanged redraws it.
									mModelCoupons = Parsers.parseCouponsWithException(jsArrCouponRaw, hId);
									notifyDataSetChanged();
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

				// The button image shows whether this coupon is already in the in-use model.
				if (mModelCouponInuse.hasId(mModelCoupons.getId(position))) {
					((ImageView) returnValue.findViewById(R.id.item_ecoupon_btn_inuse)).setImageResource(R.drawable.button_in_use_coupon_act);
				} else {
					((ImageView) returnValue.findViewById(R.id.item_ecoupon_btn_inuse)).setImageResource(R.drawable.button_in_use_coupon_inact);
				}
			}

			((TextView) returnValue.findViewById(R.id.item_ecoupon_title)).setText(mModelCoupons.getReference(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_txt_expire)).setText(mModelCoupons.getExpiry(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_txt_detail)).setText(mModelCoupons.getProduct_detail(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_name1)).setText(mModelCoupons.getCoupon_type(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_name2)).setText(mModelCoupons.getMechnic(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_point1)).setText(mModelCoupons.getPrice(position));
			((TextView) returnValue.findViewById(R.id.item_ecoupon_point2)).setText(getString(R.string.non_member) + " : " + mModelCoupons.getMember(position));

			String strCover = mModelCoupons.getProduct_picture(position);
			if (hCover.containsKey(strCover)) {
				new AQuery(returnValue.findViewById(R.id.item_ecoupon_img)).image(hCover.get(strCover));
			} else {
				new AQuery(returnValue.findViewById(R.id.item_ecoupon_img)).image(strCover, false, false, 0, 0, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm != null) {
							hCover.put(url, bm);
						}
						super.callback(url, iv, bm, status);
					}
				});
			}

			String strLogo = mModelCoupons.getLogo(position);
			if (hCover.containsKey(strLogo)) {
				((ImageView) returnValue.findViewById(R.id.item_ecoupon_logo)).setImageBitmap(hCover.get(strLogo));
			} else {
				new AQuery(returnValue.findViewById(R.id.item_ecoupon_logo)).image(strLogo, false, false, 0, 0, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm != null) {
							hCover.put(url, bm);
						}
						super.callback(url, iv, bm, status);
					}
				});
			}

			// An isOpen value of "n" in any case shows the new tag; otherwise the freshly inflated
			// layout's default visibility stands.
			if (mModelCoupons.isOpen(position).equalsIgnoreCase("n")) {
				returnValue.findViewById(R.id.item_ecoupon_tag_new).setVisibility(View.VISIBLE);
			}

			return returnValue;
		}

	}

	/**
	 * Index of the row whose QR button started a scan; -1 means no scan was started from a row.
	 */
	private int positionScan = -1;

	/**
	 * Shows a progress dialog and posts the scanned code with a fixed username and the current
	 * language. The callback builds one message, shows it in an alert and dismisses the progress
	 * dialog on every path.
	 */
	private void sendScanCode(String scan) throws Exception {
		Utils.showProgressDialog(this, getString(R.string.please_wait), getString(R.string.loading_data));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", scan);
		params.put("username", "service_user");
		params.put("lang", Shared.getLang(this));

		new AQuery(this).ajax(Enum.URLS.URL_COUPON_SCAN_CODE.getValue(), params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject js_result, AjaxStatus status) {
				String massege = "";
				try {
					// On a "true" status the server's result text is shown and the coupon id is
					// recorded as changed, both in storage and in memory.
					if (js_result.getString("status").equals("true")) {
						massege = js_result.getString("result");

						// remember the coupon as changed so it is shown as a normal coupon
						Shared.commitCouponTypeChanged(ECouponActivity.this,
								Shared.getCouponTypeChanged(ECouponActivity.this) + " " + mModelCoupons.getId(positionScan));
						idCouponChangedList.add(mModelCoupons.getId(positionScan));

						ListView lvCoupon = (ListView) findViewById(R.id.lv_coupon);
						((BaseAdapter) lvCoupon.getAdapter()).notifyDataSetInvalidated();

					} else if (js_result.getString("SMSResult").equals("2")) {
						// The Thai message is used when the stored language is "th", otherwise the
						// English one.
						if (Shared.getLang(ECouponActivity.this).equals("th")) {
							massege = "QR Code นี้ถูกใช้งานไปแล้วในระบบ กรุณาแสกนใบเสร็จอื่น";
						} else {
							massege = "This QR Code has already been used. Please scan another bill.";
						}
					} else if (js_result.getString("SMSResult").equals("3")) {
						if (Shared.getLang(ECouponActivity.this).equals("th")) {
							massege = "QR Code นี้ผิดพลาดและไม่สามารถระบุได้";
						} else {
							massege = "This QR Code error.";
						}
					} else {
						if (Shared.getLang(ECouponActivity.this).equals("th")) {
							massege = "QR Code ไม่สามารถแสกนได้ กรุณาลองใหม่อีกครั้ง";
						} else {
							massege = "This QR Code cannot be scanned. Please try again.";
						}
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(ECouponActivity.this);
					builder.setTitle("SyvoNix");
					builder.setMessage(massege);
					builder.setPositiveButton("OK", null);
					builder.show();

				} catch (Exception e) {
					e.printStackTrace();
					massege = "This QR Code cannot be scanned. Please try again.";
					if (Shared.getLang(ECouponActivity.this).equals("th")) {
						massege = "QR Code ไม่สามารถแสกนได้ กรุณาลองใหม่อีกครั้ง";
					}
					e.printStackTrace();

					AlertDialog.Builder builder = new AlertDialog.Builder(ECouponActivity.this);
					builder.setTitle("SyvoNix");
					builder.setMessage(massege);
					builder.setPositiveButton("OK", null);
					builder.show();
				}
				// Runs after both the success path and the catch, so the dialog never stays open
				// after the callback.
				Utils.dismissProgressDialog();
				super.callback(url, js_result, status);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// After codes are generated, every stored in-use coupon whose promotion code was ticked is
		// dropped, and its code and id are removed from both selection vectors.
		if (requestCode == REQUESTCODE_ECOUPON_CODE && resultCode == Activity.RESULT_OK) {
			try {
				JSONArray jsArrCoupon = new JSONArray(Shared.getInuseCoupon(this));
				JSONArray jsArrCouponTmp = new JSONArray();
				for (int i = 0; i < jsArrCoupon.length(); i++) {
					JSONObject jsObjCoupon = jsArrCoupon.getJSONObject(i);

					if (!vSelectUseCoupon.contains(jsObjCoupon.getString("promotion_code"))) {
						jsArrCouponTmp.put(jsObjCoupon);
					} else {
						vSelectUseCoupon.remove(jsObjCoupon.getString("promotion_code"));
						vSelectUseCouponId.remove(jsObjCoupon.getString("id"));
					}
				}
				Shared.commitInuseCoupon(this, jsArrCouponTmp.toString());

				// The in-use model is rebuilt from storage before both adapters are told to
				// redraw.
				mModelCouponInuse = Parsers.parseCoupons(new JSONArray(Shared.getInuseCoupon(this)));
				ListView lvCoupon = (ListView) findViewById(R.id.lv_coupon);
				ListView lvCouponInuse = (ListView) findViewById(R.id.lv_inuse_coupon);
				((BaseAdapter) lvCoupon.getAdapter()).notifyDataSetChanged();
				((BaseAdapter) lvCouponInuse.getAdapter()).notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (requestCode == REQUESTCODE_ECOUPON_DETAIL && resultCode == Activity.RESULT_OK) {
			try {

				// The detail screen may have changed the stored in-use list, so both models are
				// rebuilt and the coupon list re-excludes the current in-use ids.
				mModelCouponInuse = Parsers.parseCoupons(new JSONArray(Shared.getInuseCoupon(this)));
				Hashtable<Integer, Boolean> hId = new Hashtable<Integer, Boolean>();
				for (int i = 0; i < mModelCouponInuse.getCount(); i++) {
					hId.put(mModelCouponInuse.getId(i), true);
				}
				mModelCoupons = Parsers.parseCouponsWithException(mModelCoupons.getRawData(), hId);

				ListView lvCoupon = (ListView) findViewById(R.id.lv_coupon);
				ListView lvCouponInuse = (ListView) findViewById(R.id.lv_inuse_coupon);
				((BaseAdapter) lvCoupon.getAdapter()).notifyDataSetChanged();
				((BaseAdapter) lvCouponInuse.getAdapter()).notifyDataSetChanged();

				if (data != null) {
					boolean switchToSelectedTab = data.getBooleanExtra(BUNDLE_KEY.KEY_SWITCH_TAB_TO_COUPON_SELECTED.getValue(), false);
					if (switchToSelectedTab) {
						// performClick runs the same tab switching as a tap on the in-use tab.
						findViewById(R.id.ecoupon_btn_inuse).performClick();
					}
					boolean loginToUseCoupon = data.getBooleanExtra(BUNDLE_KEY.KEY_LOGIN_TO_USE_COUPON.getValue(), false);
					// When the detail screen asks for login, the coupon list is cleared and
					// reloaded so loadCoupon can apply the pending coupon; otherwise the pending
					// id is dropped.
					if (loginToUseCoupon) {
						if (mModelCoupons != null)
							mModelCoupons.clearAll();
						((BaseAdapter) lvCoupon.getAdapter()).notifyDataSetChanged();
						loadCoupon();
					} else {
						pendingCouponIdInuse = -1;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == REQUESTCODE_LOGIN_CODE && resultCode == Activity.RESULT_OK) {
			// After login succeeds, the list is cleared and loaded again with the member URL; if
			// there is still no member detail, the pending coupon is forgotten.
			if (!Shared.getMemberDetail(this).equals("")) {
				ListView lvCoupon = (ListView) findViewById(R.id.lv_coupon);
				// The adapter is null when no coupon load has yet succeeded, so clearing and
				// notifying are skipped in that case.
				CouponListAdapter adapter = (CouponListAdapter) lvCoupon.getAdapter();
				if (adapter != null) {
					if (mModelCoupons != null)
						mModelCoupons.clearAll();
					adapter.notifyDataSetChanged();
				}
				loadCoupon();
			}else{
				pendingCouponIdInuse = -1;
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
			// result of the QR code scanner
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			// A scan is sent only when the scanner returned a result and a row started it.
			if (scanResult == null || positionScan == -1) {
				return;
			}
			final String result = scanResult.getContents();
			try {
				sendScanCode(result);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// The superclass is called for every request code, after handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
