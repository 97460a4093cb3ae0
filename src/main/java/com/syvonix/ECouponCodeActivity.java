/*
 * Builds the QR payload for the selected coupons and lists the matching stored coupons. onCreate
 * joins the member's card number and the chosen coupon codes with commas, then Base64-encodes the
 * result into one line and swaps its first two 6-character blocks. The cashier button hands this
 * payload and the coupon ids to ECouponCodeCashierActivity; when that screen returns OK, this one
 * also returns OK and finishes. The inner adapter reads rows from mModelCouponInuse and caches
 * cover bitmaps in hCover, keyed by URL.
 */
package com.syvonix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.syvonix.model.ModelCoupons;
import com.syvonix.utils.Enum.BUNDLE_KEY;
import com.syvonix.utils.Parsers;
import com.syvonix.utils.Shared;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ECouponCodeActivity extends CoreActivity implements View.OnClickListener{

	/**
	 * Downloaded cover bitmaps keyed by picture URL. Download callbacks fill it and getView reads
	 * it, so a picture is fetched once per screen.
	 */
	private Hashtable<String, Bitmap> hCover;
	private ModelCoupons mModelCouponInuse;
	/**
	 * Chosen coupon codes; they are used to filter the stored in-use coupons.
	 */
	private Vector<String> vSelectUseCoupon;
	private Object[] strUseCouponsId;
	private final int REQUESTCODE_ECOUPON_CODE_CASHIER = 1003;
	/**
	 * Starts as "card_no," and ends as the encoded, block-swapped payload.
	 */
	private String mContents = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecoupon_in_use);
		
		findViewById(R.id.ecoupon_code_btn_cashier).setOnClickListener(this);
		findViewById(R.id.btn_ecoupon_code_info).setOnClickListener(this);
		hCover = new Hashtable<String, Bitmap>();
		vSelectUseCoupon = new Vector<String>();
		
		try {
			JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(this));
			// If the member detail does not parse, the card number and its comma are left out and
			// the payload holds only the codes.
			mContents = jsMemberDetail.getString("card_no")+",";
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				Object[] coupon = (Object[]) bundle.get(BUNDLE_KEY.KEY_INUSE_COUPON_TO_GEN.getValue());
				strUseCouponsId = (Object[]) bundle.get(BUNDLE_KEY.KEY_INUSE_COUPON_ID.getValue());
				// Codes are comma-separated with no trailing comma: card "123" with codes A and B
				// gives "123,A,B".
				for (int i = 0; i < coupon.length; i++) {
					vSelectUseCoupon.add((String) coupon[i]);
					if (i == coupon.length - 1)
						mContents += coupon[i].toString();
					else
						mContents = mContents + coupon[i].toString() + ",";
				}
				// Base64.DEFAULT inserts line breaks, so spaces and newlines are removed to leave
				// a single line; getBytes uses the platform default charset.
				String base64Encode = Base64.encodeToString(mContents.getBytes(),
						Base64.DEFAULT).replaceAll(" ", "").replaceAll("\n", "");
				// Swap the first two 6-character blocks of the encoded payload
				String prefix1 = base64Encode.substring(0, 6);
				// The substrings need at least 12 encoded characters, meaning at least 7 input
				// bytes; "123,A,B" is exactly 7.
				String prefix2 = base64Encode.substring(6, 12);
				mContents = prefix2 + prefix1
						+ base64Encode.substring(12, base64Encode.length());
		}
		
		try{
			// Keeps only the stored coupons whose promotion_code was selected, in the stored
			// order.
			JSONArray jsArrCoupon = new JSONArray(Shared.getInuseCoupon(this));
			JSONArray jsArrCouponTmp = new JSONArray();
			for(int i=0 ;i<jsArrCoupon.length(); i++){
				JSONObject jsObjCoupon = jsArrCoupon.getJSONObject(i);
				if(vSelectUseCoupon.contains(jsObjCoupon.getString("promotion_code"))){
					jsArrCouponTmp.put(jsObjCoupon);
				}
			}

			// If any step here throws, no adapter is set and the list stays empty.
			mModelCouponInuse = Parsers.parseCoupons(jsArrCouponTmp);
			((ListView)findViewById(R.id.ecoupon_code_lv_coupon)).setAdapter(new CouponInuseListAdapter());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{ 
		case R.id.ecoupon_code_btn_cashier:
			Intent intent = new Intent(this, ECouponCodeCashierActivity.class);
			intent.putExtra(BUNDLE_KEY.KEY_INUSE_COUPON_TO_GEN.getValue(),mContents);
			intent.putExtra(BUNDLE_KEY.KEY_INUSE_COUPON_ID.getValue(),strUseCouponsId);
			startActivityForResult(intent, REQUESTCODE_ECOUPON_CODE_CASHIER);
			break;
		case R.id.btn_ecoupon_code_info:
			Intent intent2 = new Intent(this, TutorialSubActivity.class);
			intent2.putExtra(BUNDLE_KEY.KEY_TUTORIAL_SUB_ID.getValue(), R.drawable.coupon3);
			startActivity(intent2); 
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK from the cashier screen is passed back to this screen's caller, and this screen
		// closes too.
		if ((requestCode == REQUESTCODE_ECOUPON_CODE_CASHIER) && (resultCode == RESULT_OK)) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Rows are read by position from mModelCouponInuse; getItem and getItemId are not used for
	 * lookup.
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
		public View getView(int position, View view, ViewGroup parent) {	
			
			// A recycled row is reused and only refilled.
			if(view == null)
				view = m_inflater.inflate(R.layout.item_ecoupon_in_use, null);
			view.setTag(Integer.valueOf(position));
			
			////// Title name
			((TextView)view.findViewById(R.id.item_ecoupon_inuse_title)).setText(mModelCouponInuse.getReference(position)+" / "+mModelCouponInuse.getExpiry(position));
			((TextView)view.findViewById(R.id.item_ecoupon_inuse_detail)).setText(mModelCouponInuse.getMechnic(position)+" "+mModelCouponInuse.getPrice(position));

			///// Material cover
			String strCover = mModelCouponInuse.getProduct_picture(position);
			// On a cache hit the bitmap is shown at once. Otherwise AQuery downloads it, and the
			// callback stores any non-null result under its URL before the default display.
			if (hCover.containsKey(strCover)) {
				((ImageView)view.findViewById(R.id.item_ecoupon_inuse_img)).setImageBitmap(hCover.get(strCover));
			}else{
				AQuery aq = new AQuery(view.findViewById(R.id.item_ecoupon_inuse_img));
				aq.image(strCover, false, false, 0, 0, new BitmapAjaxCallback(){
					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm != null)
							hCover.put(url, bm);
						super.callback(url, iv, bm, status);
					}
				});
			}
			return view;
		}
	}
}
