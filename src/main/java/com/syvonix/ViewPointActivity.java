/*
 * Shows the member's card number, display name, total points and latest point expiry, all read
 * from member-detail JSON cached through Shared, then refreshes that cache from the login
 * endpoint. Because onCreate reads the cache before the request returns, the callback's new data
 * only appears the next time the screen is built. onStart reports a screen view to Google
 * Analytics, labelled with the card number. The edit-profile button only shows an
 * under-construction toast.
 */
package com.syvonix;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvonix.utils.Enum.URLS;
import com.syvonix.utils.Shared;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewPointActivity extends CoreActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_point);
		findViewById(R.id.viewpoint_btn_edit_profile).setOnClickListener(this);
		
		try {
			// If the cached detail is not valid JSON or lacks card_no, the outer catch skips
			// everything below, including the points total.
			JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(this));
			((TextView) findViewById(R.id.viewpoint_txt_cardno)).setText(jsMemberDetail.getString("card_no"));
			
			// Own try block, so a failure while building the name still lets the points section
			// run.
			try {
				String appLanguageCode = Shared.getLang(this);
				String name_th = "";
				String name_en = "";
				if (!Shared.getMemberDetail(this).equals("")) {
					
					// A name part counts as empty when it is missing, null or a JSON array;
					// otherwise its string value is used. The same rule applies to all four parts.
					String firstname = !jsMemberDetail.isNull("firstname_th") ? (jsMemberDetail.get("firstname_th") instanceof JSONArray ? "" : jsMemberDetail.getString("firstname_th")) : "";
					String lastname = !jsMemberDetail.isNull("lastname_th") ? (jsMemberDetail.get("lastname_th") instanceof JSONArray ? "" : jsMemberDetail.getString("lastname_th")) : "";
					name_th = firstname + " " + lastname;
					
					firstname = !jsMemberDetail.isNull("firstname_en") ? (jsMemberDetail.get("firstname_en") instanceof JSONArray ? "" : jsMemberDetail.getString("firstname_en")) : "";
					lastname = !jsMemberDetail.isNull("lastname_en") ? (jsMemberDetail.get("lastname_en") instanceof JSONArray ? "" : jsMemberDetail.getString("lastname_en")) : "";
					name_en = firstname + " " + lastname;
					
					// Length > 1 tests for any real name, since two empty parts still give the
					// one-character " ". With language "th" the Thai name wins, then the English
					// one, else the blank Thai one; with any other language English comes first,
					// then Thai.
					String display_name = (appLanguageCode.equals("th")) ? (name_th.length() > 1 ? name_th : (name_en.length() > 1 ? name_en : name_th)) : (name_en.length() > 1 ? name_en : name_th);
					((TextView) findViewById(R.id.viewpoint_txt_name)).setText(display_name);
					
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Index of the last points entry; an empty array gives -1, so the loop is skipped and
			// the total shows 0.
			int lastPoint = jsMemberDetail.getJSONArray("points").length() - 1;
			int cursor = lastPoint - 2;
			String[] strExp = new String[lastPoint + 1];
			int allPoint = 0;
			
			for (int i = 0; i<=lastPoint ; i++) {
				JSONObject jsExpirePoint = jsMemberDetail.getJSONArray("points").getJSONObject(i);
				int expPoint = jsExpirePoint.getInt("card_end_point");
				// The total adds card_end_point over every entry, not just the one shown.
				allPoint += expPoint;
				strExp[i] = jsExpirePoint.getString("card_end_date") + " = " + jsExpirePoint.getString("card_end_point");
				
				// Only the last entry fills the first expiry line. With three entries, the line
				// shows entry 2 and the total sums all three.
				if(i==lastPoint){

					// A single entry clears the other two lines at size 18; with more entries they
					// show a fixed Thai notice at size 13.
					if (i==0) {
						((TextView) findViewById(R.id.viewpoint_txt_expire1)).setText(strExp[i]);
						((TextView) findViewById(R.id.viewpoint_txt_expire2)).setText("");
						((TextView) findViewById(R.id.viewpoint_txt_expire3)).setText("");
						((TextView) findViewById(R.id.viewpoint_txt_expire2)).setTextSize(18);
						((TextView) findViewById(R.id.viewpoint_txt_expire3)).setTextSize(18);
					} else {
						((TextView) findViewById(R.id.viewpoint_txt_expire1)).setText(strExp[i]);
						((TextView) findViewById(R.id.viewpoint_txt_expire2)).setText("โปรดตรวจสอบคะแนนหมดอายุทั้งหมด");
						((TextView) findViewById(R.id.viewpoint_txt_expire3)).setText("ได้ที่เคาน์เตอร์บริการลูกค้าโฮมโปรทุกสาขา");
						((TextView) findViewById(R.id.viewpoint_txt_expire2)).setTextSize(13);
						((TextView) findViewById(R.id.viewpoint_txt_expire3)).setTextSize(13);
					}
					
				}
			}
			((TextView) findViewById(R.id.viewpoint_txt_total)).setText(String.valueOf(allPoint));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		Map<String, Object> params = new HashMap<String, Object>();
		// The request carries the stored id card and registration token.
		params.put("id_card", Shared.getIdCard(this));
		params.put("token", Shared.getRegistrationId(this));
		
		AQuery aq = new AQuery(this);
		aq.ajax(URLS.URL_LOGIN.getValue(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject jsResult, AjaxStatus status) {
				// A null result leaves the cache unchanged.
				if (jsResult != null) {
					try {
						Log.i("params", params.keySet().toString());
						Log.i("result", String.valueOf(status.getCode()));
						JSONObject jsData = jsResult.getJSONObject("data");
						// Username is stored as Thai first and last name joined by a colon.
						String username = jsData.getString("firstname_th") + ":" + jsData.getString("lastname_th");
						Shared.commitMemberId(ViewPointActivity.this, jsData.getString("id"));
						Shared.commitUsername(ViewPointActivity.this, username);
						// Overwrites the cached detail that onCreate and onStart read; the text
						// already on screen is not updated here.
						Shared.commitMemberDetail(ViewPointActivity.this, jsData.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Hands control back to AQuery's own callback handling after the response has been
				// stored.
				super.callback(url, jsResult, status);
			}
			
		});
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Google Analytics
		Tracker t = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		// These tracker fields set the event category, action and label on the tracker, so they
		// also stay set for later hits sent through it.
		t.set("&ec", "HOMECARD");
		t.set("&ea", "VIEW_POINT");
		try {
			JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(this));
			// If the card number cannot be read, the hit is still sent, just without this label.
			t.set("&el", "HOMECARD_ID_" + jsMemberDetail.getString("card_no"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		t.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onClick(View v) {
		// Only the edit-profile button is registered with this listener in onCreate.
		switch (v.getId()) {
		case R.id.viewpoint_btn_edit_profile:
			Toast.makeText(this, getString(R.string.alert_underconstruction), Toast.LENGTH_LONG).show();
			break;
		}
	}

}
