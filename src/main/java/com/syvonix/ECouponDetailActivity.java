/*
 * Shows one coupon, picked by a position into a coupon list rebuilt from JSON passed in the
 * launching intent, and lets the user save it to a locally stored in-use list. Saving happens
 * either directly or after a server accepts a typed or QR-scanned code. onCreate chooses one of
 * two layouts from the in-use flag, wires the buttons that layout has, fills the shared views and
 * posts a coupon-open request. The in-use list lives in Shared as a JSON array string: each add
 * reads it, appends one object built from the model's fields and writes it back. Adding and
 * scanning go through a login screen first when no member detail is stored, and outcomes reach the
 * caller through setResult.
 */
package com.syvonix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvonix.model.ModelCoupons;
import com.syvonix.utils.Enum;
import com.syvonix.utils.Parsers;
import com.syvonix.utils.Shared;
import com.syvonix.utils.Utils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import jim.h.common.android.lib.zxing.config.ZXingLibConfig;
import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;
import jim.h.common.android.lib.zxing.integrator.IntentResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class ECouponDetailActivity extends CoreActivity implements
		View.OnClickListener {

	/**
	 * Every view, request and stored entry reads the entry at position from this model, so both
	 * fields must be set in onCreate before any click or result callback uses them.
	 */
	private ModelCoupons mModelCoupons;
	private int position;
	/**
	 * Matched in onActivityResult to recognise the login screen started by showLogin; the
	 * scanner's result comes back under IntentIntegrator.REQUEST_CODE instead.
	 */
	private final int REQUESTCODE_LOGIN_CODE = 1003;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No layout is set when there are no extras, so the findViewById calls after this block
		// depend on extras being present.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			try {
				position = bundle
						.getInt(Enum.BUNDLE_KEY.KEY_POSITION.getValue());
				JSONArray jsArrCoupon = new JSONArray(
						bundle.getString(Enum.BUNDLE_KEY.KEY_RAWDATA.getValue()));
				// The id array is turned into a Hashtable keyed by id and handed to the parser
				// with the raw array; duplicate ids collapse into one key.
				int[] arrId = bundle
						.getIntArray(Enum.BUNDLE_KEY.KEY_RAWDATA_EXCEPTION
								.getValue());
				Hashtable<Integer, Boolean> hId = new Hashtable<Integer, Boolean>();
				for (int i = 0; i < arrId.length; i++) {
					hId.put(arrId[i], true);
				}
				mModelCoupons = Parsers.parseCouponsWithException(jsArrCoupon,
						hId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The in-use flag selects the green layout with an add button; otherwise the orange
			// layout offers typed-code and QR-scan buttons.
			if (bundle.getBoolean(Enum.BUNDLE_KEY.KEY_INUSE.getValue())) {
				setContentView(R.layout.activity_ecoupon_detail_green);

				try {
					JSONArray jsArrCoupon = new JSONArray(
							Shared.getInuseCoupon(this));
					boolean isInUse = false;
					// Linear search of the stored in-use array by "id". A match greys the add
					// button and leaves it without a listener, so a coupon already stored cannot
					// be added again from this screen.
					for (int i = 0; i < jsArrCoupon.length(); i++) {
						if (jsArrCoupon.getJSONObject(i).getInt("id") == mModelCoupons
								.getId(position)) {
							isInUse = true;
							break;
						}
					}
					if (isInUse) {
						findViewById(R.id.ecoupon_btn_addInuse)
								.setBackgroundColor(
										getResources().getColor(R.color.gray));
					} else {
						findViewById(R.id.ecoupon_btn_addInuse)
								.setOnClickListener(this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				setContentView(R.layout.activity_ecoupon_detail_orange);
				findViewById(R.id.ecoupon_btn_type_receipt).setOnClickListener(
						this);
				findViewById(R.id.ecoupon_btn_scanqr).setOnClickListener(this);
			}
		}
		// The condition button and the detail views below are looked up after either branch, so
		// both layouts must provide these ids.
		findViewById(R.id.ecoupon_detail_btn_condition).setOnClickListener(
				this);
		// AQuery loads the product picture and logo from the model's values into the two image
		// views.
		new AQuery(findViewById(R.id.ecoupon_detail_img)).image(mModelCoupons
				.getProduct_picture(position));
		new AQuery(findViewById(R.id.ecoupon_detail_logo)).image(mModelCoupons
				.getLogo(position));
		((TextView) findViewById(R.id.ecoupon_detail_txt_title))
				.setText(mModelCoupons.getReference(position) + " / "
						+ mModelCoupons.getExpiry(position));
		((TextView) findViewById(R.id.ecoupon_detail_txt_name1))
				.setText(mModelCoupons.getCoupon_type(position));
		((TextView) findViewById(R.id.ecoupon_detail_txt_detail))
				.setText(mModelCoupons.getProduct_detail(position));
		((TextView) findViewById(R.id.ecoupon_detail_txt_name2))
				.setText(mModelCoupons.getMechnic(position));
		((TextView) findViewById(R.id.ecoupon_detail_txt_discount))
				.setText(mModelCoupons.getPrice(position));
		((TextView) findViewById(R.id.ecoupon_detail_txt_member))
				.setText(getString(R.string.non_member) + " : "
						+ mModelCoupons.getMember(position));

		// Reports the coupon as opened, sending the stored member's card number. The callback only
		// defers to the base class, so the response is not used. With no member detail stored,
		// parsing the empty string as a JSONObject throws, so the request is skipped and the
		// exception is only logged.
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			JSONObject jsonUser = new JSONObject(
					Shared.getMemberDetail(ECouponDetailActivity.this));
			params.put("card_no", jsonUser.getString("card_no"));
			params.put("coupon_id", mModelCoupons.getId(position));
			new AQuery(ECouponDetailActivity.this).ajax(
					Enum.URLS.URL_COUPON_OPEN.getValue(), params,
					JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject js_result,
								AjaxStatus status) {
							super.callback(url, js_result, status);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sets category, action and a per-coupon label on the tracker before sending an app-view
		// hit; for coupon id 42 the label is COUPON_42.
		Tracker tracker = GoogleAnalytics.getInstance(
				ECouponDetailActivity.this).getTracker(
				getString(R.string.ga_trackingId));

		// Google analytics
		tracker.set("&ec", "E-COUPON");
		tracker.set("&ea", "VIEW_DETAIL");
		tracker.set("&el", "COUPON_" + mModelCoupons.getId(position));
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onClick(View v) {
		// Only ids whose listener was set to this activity in onCreate can reach this switch.
		switch (v.getId()) {
		case R.id.ecoupon_detail_btn_condition:
			// The dialog shows the coupon's condition text, and its OK button only closes it.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					ECouponDetailActivity.this);
			// set dialog message
			alertDialogBuilder
					.setMessage(mModelCoupons.getCondition(position))
					.setPositiveButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
			break;
		case R.id.ecoupon_btn_addInuse:
			// An empty stored member detail counts as not logged in, so the login screen opens
			// instead of the coupon being added.
			if (Shared.getMemberDetail(ECouponDetailActivity.this)
					.equals("")) {
				showLogin();
			} else {
				try {
					// Builds one object with the same keys sendScanCode writes, so stored entries
					// have the same shape whichever path added them.
					JSONObject jsObjCoupon = new JSONObject();
					jsObjCoupon.put("id", mModelCoupons.getId(position));
					jsObjCoupon.put("promotion_code",
							mModelCoupons.getPromotion_code(position));
					jsObjCoupon.put("promotion_category",
							mModelCoupons.getPromotion_category(position));
					jsObjCoupon.put("type", mModelCoupons.getType(position));
					jsObjCoupon.put("expiry", mModelCoupons.getExpiry(position));
					jsObjCoupon.put("reference",
							mModelCoupons.getReference(position));
					jsObjCoupon.put("coupon_type_title",
							mModelCoupons.getCoupon_type(position));
					jsObjCoupon.put("mechnic", mModelCoupons.getMechnic(position));
					jsObjCoupon.put("price", mModelCoupons.getPrice(position));
					jsObjCoupon.put("member", mModelCoupons.getMember(position));
					jsObjCoupon.put("product_detail",
							mModelCoupons.getProduct_detail(position));
					jsObjCoupon.put("condition",
							mModelCoupons.getCondition(position));
					jsObjCoupon.put("segment", mModelCoupons.getSegment(position));
					jsObjCoupon.put("mc", mModelCoupons.getMc(position));
					jsObjCoupon.put("valid_from",
							mModelCoupons.getValid_from(position));
					jsObjCoupon.put("valid_to", mModelCoupons.getValid_to(position));
					jsObjCoupon.put("logo", mModelCoupons.getLogo(position));
					jsObjCoupon.put("product_picture",
							mModelCoupons.getProduct_picture(position));
					jsObjCoupon.put("coupon_channel",
							mModelCoupons.getCouponChannel(position));
					jsObjCoupon.put("is_open", mModelCoupons.isOpen(position));

					// Read, append, write: the whole stored array is reparsed, one object is
					// appended, and the full string is committed back.
					JSONArray jsArrCouponInuse = new JSONArray(
							Shared.getInuseCoupon(ECouponDetailActivity.this));
					jsArrCouponInuse.put(jsObjCoupon);
					Shared.commitInuseCoupon(ECouponDetailActivity.this,
							jsArrCouponInuse.toString());

					// RESULT_OK without data tells the caller the in-use list changed. The button
					// is then greyed and unhooked, matching the state onCreate gives an already
					// stored coupon.
					setResult(RESULT_OK);
					findViewById(R.id.ecoupon_btn_addInuse).setBackgroundColor(
							getResources().getColor(R.color.gray));
					findViewById(R.id.ecoupon_btn_addInuse).setOnClickListener(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.ecoupon_btn_type_receipt:
			alertInputCode();
			break;
		case R.id.ecoupon_btn_scanqr:
			// Uses the same login gate as adding. The scanner starts only when member detail is
			// stored, and its result arrives in onActivityResult.
			if (Shared.getMemberDetail(this).equals("")) {
				showLogin();
			} else {
				// Turns on the front light, plus a beep and vibration when a code is decoded.
				ZXingLibConfig zxingLibConfig = new ZXingLibConfig();
				zxingLibConfig.useFrontLight = true;
				zxingLibConfig.playBeepOnDecoded = true;
				zxingLibConfig.vibrateOnDecoded = true;
				IntentIntegrator.initiateScan(this, zxingLibConfig);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Typed-code path. A dialog holds an EditText; on OK an empty entry shows a toast and sends
	 * nothing, any other text goes to sendScanCode, and Cancel does nothing.
	 */
	private void alertInputCode() {
		final EditText edtReceipt = new EditText(this);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				ECouponDetailActivity.this);
		alertDialogBuilder.setView(edtReceipt);
		// set dialog message
		alertDialogBuilder
				.setMessage(getString(R.string.ask_please_input_qrcode))
				.setPositiveButton(getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									if (edtReceipt.getText().toString()
											.equals("")) {
										Toast.makeText(
												ECouponDetailActivity.this,
												getString(R.string.alert_fill_in_editprofile),
												Toast.LENGTH_SHORT).show();
									} else {
										sendScanCode(edtReceipt.getText()
												.toString());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	/**
	 * Shows a progress dialog, then posts the code with a fixed username and the stored language.
	 * In the callback, a "status" equal to success (ignoring case) stores the coupon and sets a
	 * result. In either case the server's "result" text is shown, and the progress dialog is
	 * dismissed on every path.
	 */
	private void sendScanCode(String scan) throws Exception {
		Utils.showProgressDialog(this, getString(R.string.please_wait),
				getString(R.string.loading_data));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", scan);
		params.put("username", "apiclient");
		params.put("lang", Shared.getLang(this));
		new AQuery(ECouponDetailActivity.this).ajax(
				Enum.URLS.URL_COUPON_SCAN_CODE.getValue(), params,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject js_result,
							AjaxStatus status) {
						// Stays null unless the code is accepted, so OK on a rejection only closes
						// the dialog and this screen stays open.
						DialogInterface.OnClickListener closeOnOk = null;
						try {
							if (js_result.getString("status").equalsIgnoreCase(
									"success")) {

								JSONObject jsObjCoupon = new JSONObject();
								jsObjCoupon.put("id",
										mModelCoupons.getId(position));
								jsObjCoupon.put("promotion_code",
										mModelCoupons.getPromotion_code(position));
								jsObjCoupon
										.put("promotion_category",
												mModelCoupons.getPromotion_category(position));
								jsObjCoupon
										.put("type", mModelCoupons.getType(position));
								jsObjCoupon.put("expiry",
										mModelCoupons.getExpiry(position));
								jsObjCoupon.put("reference",
										mModelCoupons.getReference(position));
								jsObjCoupon.put("coupon_type_title",
										mModelCoupons.getCoupon_type(position));
								jsObjCoupon.put("mechnic",
										mModelCoupons.getMechnic(position));
								jsObjCoupon.put("price",
										mModelCoupons.getPrice(position));
								jsObjCoupon.put("member",
										mModelCoupons.getMember(position));
								jsObjCoupon.put("product_detail",
										mModelCoupons.getProduct_detail(position));
								jsObjCoupon.put("condition",
										mModelCoupons.getCondition(position));
								jsObjCoupon.put("segment",
										mModelCoupons.getSegment(position));
								jsObjCoupon.put("mc", mModelCoupons.getMc(position));
								jsObjCoupon.put("valid_from",
										mModelCoupons.getValid_from(position));
								jsObjCoupon.put("valid_to",
										mModelCoupons.getValid_to(position));
								jsObjCoupon.put("logo", mModelCoupons.getLogo(position));
								jsObjCoupon.put("product_picture",
										mModelCoupons.getProduct_picture(position));
								jsObjCoupon.put("coupon_channel",
										mModelCoupons.getCouponChannel(position));
								jsObjCoupon.put("is_open", mModelCoupons.isOpen(position));

								JSONArray jsArrCouponInuse = new JSONArray(
										Shared.getInuseCoupon(ECouponDetailActivity.this));
								jsArrCouponInuse.put(jsObjCoupon);
								Shared.commitInuseCoupon(
										ECouponDetailActivity.this,
										jsArrCouponInuse.toString());

								// This path marks the result so the caller switches to the
								// selected-coupon tab; the dialog's OK below finishes the screen.
								Intent data = new Intent();
								data.putExtra(
										Enum.BUNDLE_KEY.KEY_SWITCH_TAB_TO_COUPON_SELECTED
												.getValue(), true);
								setResult(RESULT_OK, data);
								closeOnOk = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}
								};
							}
							// Built for both accepted and rejected codes; only the OK action
							// differs between them.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ECouponDetailActivity.this);
							builder.setTitle("SyvoNix");
							builder.setMessage(js_result.getString("result"));
							builder.setPositiveButton("OK", closeOnOk);
							builder.show();
						} catch (Exception e) {
							// Any exception lands here with a fixed message, including a null
							// js_result or a missing "status" or "result" field. The message is
							// Thai when the stored language is "th".
							String massege = "Invalid";
							if (Shared.getLang(ECouponDetailActivity.this).equals(
									"th")) {
								massege = "รหัสไม่ถูกต้อง";
							}
							e.printStackTrace();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ECouponDetailActivity.this);
							builder.setTitle("SyvoNix");
							builder.setMessage(massege);
							builder.setPositiveButton("OK", null);
							builder.show();
						}
						// Runs after both the normal and the exception branch, so the progress
						// dialog opened in sendScanCode is always dismissed.
						Utils.dismissProgressDialog();
						super.callback(url, js_result, status);
					}
				});
	}

	/**
	 * The login screen is started for a result with dismissAfterLogin set, and its outcome returns
	 * under REQUESTCODE_LOGIN_CODE.
	 */
	private void showLogin() {
		Intent intent = new Intent(ECouponDetailActivity.this,
				LoginActivity.class);
		intent.putExtra("dismissAfterLogin", true);
		startActivityForResult(intent, REQUESTCODE_LOGIN_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A scan is handled only when the scanner returned RESULT_OK; a cancelled scan or a null
		// parsed result sends nothing.
		if (resultCode == RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(
					requestCode, resultCode, data);

			if (scanResult == null) {
				return;
			}
			final String result = scanResult.getContents();
			try {
				sendScanCode(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == REQUESTCODE_LOGIN_CODE
				&& resultCode == RESULT_OK) {
			// After a successful login that stored member detail, this screen finishes and flags
			// the caller that the login was for using a coupon, instead of continuing the add or
			// scan here.
			if (!Shared.getMemberDetail(ECouponDetailActivity.this).equals("")) {
				Intent intent = new Intent();
				intent.putExtra(
						Enum.BUNDLE_KEY.KEY_LOGIN_TO_USE_COUPON.getValue(),
						true);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		// The base class still receives every result after the handling above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
