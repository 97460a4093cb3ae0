/*
 * Lets a signed-in member edit phone and address details and send them to the server. onCreate
 * starts an asynchronous province fetch. It also pre-fills the text fields and the house-type
 * spinner from the member JSON held in Shared, and sends a login request whose response replaces
 * that stored JSON. The two spinners' listeners write provinceId and houseTypeId, which onClick
 * reads along with the text fields when Save is pressed. Once the server accepts the edit, the
 * returned member record, member id and username are written back to Shared.
 */
package com.syvonix;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvonix.model.ModelProvince;
import com.syvonix.utils.Parsers;
import com.syvonix.utils.Shared;
import com.syvonix.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditProfileActivity extends CoreActivity implements View.OnClickListener {
	/**
	 * Filled only by the province response and null until then; the province spinner's listener
	 * maps each position back through it.
	 */
	private ModelProvince mModelProvince;
	/**
	 * Server ids for the house-type spinner, indexed by position: position 0 sends "1" and
	 * position 4 sends "5". A position past the end throws, the listener catches it, and
	 * houseTypeId keeps its previous value.
	 */
	private String[] arrHouseTypeId = {"1","2","3","4","5"};
	/**
	 * Null until the house-type spinner reports a selection, and sent as it stands in the edit
	 * request.
	 */
	private String houseTypeId;
	/**
	 * Seeded in onCreate from the stored member's province, where optInt gives 0 when the key is
	 * absent, and overwritten by each province selection.
	 */
	private int provinceId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		// Request Province
		AQuery aq = new AQuery(this);
		String url = com.syvonix.utils.Enum.URLS.URL_GET_PROVINCE.getValue();
		// The province list loads asynchronously. The province spinner is only filled and given
		// its listener when this response arrives, so provinceId keeps the stored province until
		// one is selected.
		aq.ajax(url,JSONObject.class,new AjaxCallback<JSONObject>(){
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if (object != null) {
					try {
						// Parses the "data" array; a missing key or a parse failure jumps to the
						// catch, which leaves the spinner empty and provinceId at its stored
						// value.
						mModelProvince = Parsers.parseProvince(object.getJSONArray("data"));
						Spinner spinnerProvince = (Spinner) findViewById(R.id.editprofile_spinner_province);
						// Labels come from toArrayEn when the current language equals LANG.EN's
						// value and from toArrayTh otherwise. The listener turns a position back
						// into an id with getId(pos), so both label arrays must keep the model's
						// order.
						ArrayAdapter<String> adapterProvince = new ArrayAdapter<String>(
								EditProfileActivity.this,
								android.R.layout.simple_spinner_item,
								(com.syvonix.utils.Enum.lang.equals(com.syvonix.utils.Enum.LANG.EN.getValue())) ? mModelProvince.toArrayEn() : mModelProvince.toArrayTh());
						adapterProvince.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerProvince.setAdapter(adapterProvince);
						spinnerProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
								try {
									provinceId = mModelProvince.getId(pos);
								}catch (Exception e){
									e.printStackTrace();
								}
							}
							@Override
							public void onNothingSelected(AdapterView<?> arg0) {}
						});
						// Re-reads the stored member JSON to preselect the saved province. The
						// local String provinceId below hides the field, so the field changes only
						// through the selection listener.
						JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(EditProfileActivity.this));
						if (!jsMemberDetail.isNull("province")) {
							String provinceId = jsMemberDetail.getString("province");
							for (int i=0;i<mModelProvince.getCount();i++) {
								// Ids are compared as strings, so a stored "10" matches model id
								// 10 at whatever index holds it; with no match the spinner stays
								// on its first entry.
								if (provinceId.equals(""+mModelProvince.getId(i))) {
									spinnerProvince.setSelection(i);
									break;
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					// A null object covers a failed or timed-out request; the province spinner
					// then stays empty.
					Toast.makeText(
							EditProfileActivity.this,
							getString(R.string.alert_connection_timeout),
							Toast.LENGTH_SHORT).show();
				}
				super.callback(url, object, status);
			}
		});
	
		try{
			// mobile1, village and house_number are read with getString, which throws when a key
			// is missing. The catch then skips every later field and the house-type setup, so that
			// spinner gets no adapter and houseTypeId stays null.
			JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(EditProfileActivity.this));
			provinceId = jsMemberDetail.optInt("province");
			((EditText)findViewById(R.id.editprofile_edt_phone)).setText(jsMemberDetail.getString("mobile1"));
			((EditText)findViewById(R.id.editprofile_edit_village)).setText(jsMemberDetail.getString("village"));
			((EditText)findViewById(R.id.editprofile_edit_houseno)).setText(jsMemberDetail.getString("house_number"));
			((EditText)findViewById(R.id.editprofile_edit_room)).setText((!jsMemberDetail.isNull("room"))?jsMemberDetail.getString("room"):"");
			((EditText)findViewById(R.id.editprofile_edit_floor)).setText((!jsMemberDetail.isNull("floor"))?jsMemberDetail.getString("floor"):"");
			((EditText)findViewById(R.id.editprofile_edit_soi)).setText((!jsMemberDetail.isNull("soi"))?jsMemberDetail.getString("soi"):"");
			((EditText)findViewById(R.id.editprofile_edit_road)).setText((!jsMemberDetail.isNull("street"))?jsMemberDetail.getString("street"):"");
			((EditText)findViewById(R.id.editprofile_edit_district1)).setText((!jsMemberDetail.isNull("sub_district"))?jsMemberDetail.getString("sub_district"):"");
			((EditText)findViewById(R.id.editprofile_edit_district2)).setText((!jsMemberDetail.isNull("district"))?jsMemberDetail.getString("district"):"");
			((EditText)findViewById(R.id.editprofile_edit_postal_code)).setText((!jsMemberDetail.isNull("zipcode"))?jsMemberDetail.getString("zipcode"):"");
			
			Spinner spinnerHouseType = (Spinner) findViewById(R.id.editprofile_spinner_housetype);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.house_type));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerHouseType.setAdapter(adapter);
			
			spinnerHouseType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
					try {
						houseTypeId = arrHouseTypeId[pos];
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			if (!jsMemberDetail.isNull("house_type")) {
				for (int i=0;i<arrHouseTypeId.length;i++) {
					// house_type is read as an int and turned into a string, so a stored 3 matches
					// "3" at index 2 and selects the third spinner entry.
					if ( arrHouseTypeId[i].equals(""+jsMemberDetail.getInt("house_type")) ) {
						spinnerHouseType.setSelection(i);
						break;
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		
		// Re-fetches the member record by id card and registration token. On success it replaces
		// the stored member id, the username (Thai first and last name joined by ':') and the
		// member JSON. The fields above were already filled from the older stored copy and are not
		// refreshed from this response.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id_card", Shared.getIdCard(EditProfileActivity.this));
		params.put("token", Shared.getRegistrationId(EditProfileActivity.this));

		aq.ajax(com.syvonix.utils.Enum.URLS.URL_LOGIN.getValue(),params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject js_result,
							AjaxStatus status) {
						try {
							// A null response or a missing field in "data" leaves the stored
							// values as they were.
							if (js_result != null) {
								JSONObject jsData = js_result.getJSONObject("data");
								String username = jsData.getString("firstname_th")+":"+jsData.getString("lastname_th");
								Shared.commitMemberId(EditProfileActivity.this, jsData.getString("id"));
								Shared.commitUsername(EditProfileActivity.this, username);
								
								Shared.commitMemberDetail(EditProfileActivity.this, jsData.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						super.callback(url, js_result, status);
					}
		});
		
		findViewById(R.id.editprofile_btn_save).setOnClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Sets the screen name EDIT_PROFILE_SCREEN and sends a view hit each time the activity
		// starts.
		Tracker tracker  = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		tracker.set("&cd", "EDIT_PROFILE_SCREEN");
		tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.editprofile_btn_save:
				// Phone, village, house number, district and road must be non-empty, while room,
				// floor, soi, sub-district and postal code may be blank. The test is equals(""),
				// so a field holding only spaces passes.
				if (!((EditText)findViewById(R.id.editprofile_edt_phone)).getText().toString().equals("") &&
					!((EditText)findViewById(R.id.editprofile_edit_village)).getText().toString().equals("") &&
					!((EditText)findViewById(R.id.editprofile_edit_houseno)).getText().toString().equals("") &&
					!((EditText)findViewById(R.id.editprofile_edit_district2)).getText().toString().equals("") &&
					!((EditText)findViewById(R.id.editprofile_edit_road)).getText().toString().equals("")) {
					
					try{
						// Reads the member JSON at click time, so it uses whichever copy the login
						// response last stored. A missing card_no throws here and the catch skips
						// the request, but the analytics event below is still sent.
						JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(EditProfileActivity.this));

						Map<String, Object> params = new HashMap<String, Object>();
						params.put("card_no",		jsMemberDetail.getString("card_no"));
						params.put("mobile",		((EditText)findViewById(R.id.editprofile_edt_phone)).getText().toString());
						params.put("house_type",	houseTypeId);
						params.put("village",		((EditText)findViewById(R.id.editprofile_edit_village)).getText().toString());
						params.put("house_number",		((EditText)findViewById(R.id.editprofile_edit_houseno)).getText().toString());
						params.put("room",			((EditText)findViewById(R.id.editprofile_edit_room)).getText().toString());
						params.put("floor",			((EditText)findViewById(R.id.editprofile_edit_floor)).getText().toString());
						params.put("soi",			((EditText)findViewById(R.id.editprofile_edit_soi)).getText().toString());
						params.put("street",		((EditText)findViewById(R.id.editprofile_edit_road)).getText().toString());
						params.put("sub_district",	((EditText)findViewById(R.id.editprofile_edit_district1)).getText().toString());
						params.put("district",		((EditText)findViewById(R.id.editprofile_edit_district2)).getText().toString());
						params.put("zipcode",		((EditText)findViewById(R.id.editprofile_edit_postal_code)).getText().toString());
						// Holds the id from the last province selection, or the stored one if the
						// province list never loaded.
						params.put("province",		provinceId);
						
						// The callback dismisses this dialog on every path, parse errors included.
						Utils.showProgressDialog(EditProfileActivity.this,
								getString(R.string.please_wait),
								getString(R.string.loading_data));
						AQuery aq = new AQuery(this);
						aq.ajax(com.syvonix.utils.Enum.URLS.URL_EDIT_PROFILE.getValue(),params, JSONObject.class,
								new AjaxCallback<JSONObject>() {
									public void callback(String url, JSONObject js_result,
											AjaxStatus status) {
										try {
											if (js_result != null) {
												// A response with a null data field, no response or
												// unreadable data is reported with the connection
												// timeout message.
												if (!js_result.isNull("data")) {
													// Stores the result the same way as the login
													// refresh in onCreate, so the stored member JSON
													// becomes the server's edited record.
													JSONObject jsData = js_result.getJSONObject("data");
													String username = jsData.getString("firstname_th")+":"+jsData.getString("lastname_th");
													Shared.commitMemberId(EditProfileActivity.this, jsData.getString("id"));
													Shared.commitUsername(EditProfileActivity.this, username);
													
													Shared.commitMemberDetail(EditProfileActivity.this, jsData.toString());
													
													Toast.makeText(
															EditProfileActivity.this,
															getString(R.string.alert_editprofile_complete),
															Toast.LENGTH_LONG).show();
												}else{
													Toast.makeText(
															EditProfileActivity.this,
															getString(R.string.alert_connection_timeout),
															Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(EditProfileActivity.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_LONG).show();
											}
										} catch (Exception e) {
											e.printStackTrace();
											Toast.makeText(EditProfileActivity.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_LONG).show();
										}
										Utils.dismissProgressDialog();
										super.callback(url, js_result, status);
									}
						});
					}catch (Exception e){
						e.printStackTrace();
					}
					// Sent whenever validation passes, before the edit response arrives and
					// whether or not the request was built; the card_no label is skipped when the
					// stored JSON can't supply it.
					Tracker tracker  = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
					tracker.set("&ea", "UPDATE_PROFILE");
					try {
						JSONObject jsMemberDetail = new JSONObject(Shared.getMemberDetail(EditProfileActivity.this));
						tracker.set("&el", "HOMECARD_ID_"+jsMemberDetail.getString("card_no"));
					}catch (Exception e){
						e.printStackTrace();
					}
					tracker.send(MapBuilder.createAppView().build());
				}else{
					Toast.makeText(EditProfileActivity.this, getString(R.string.alert_fill_in_editprofile), Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
	
}
