/*
 * Shows one notification fetched for the logged-in member and sends back the member's answer.
 * onCreate wires the submit button and starts the fetch. The callback parses the reply into
 * modelNotificationDetail, shows the message, optionally loads a banner and inflates one checkbox
 * row per choice. Each checkbox writes its id into vChoiceId according to the notification type:
 * type 2 keeps one id, type 3 keeps several, and other types record nothing. Submit reads both the
 * parsed model and vChoiceId, so it relies on the fetch having completed.
 */
package com.syvonix;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.syvonix.model.ModelNotificationDetail;
import com.syvonix.utils.Enum.BUNDLE_KEY;
import com.syvonix.utils.Enum.URLS;
import com.syvonix.utils.Parsers;
import com.syvonix.utils.Shared;
import com.syvonix.utils.Utils;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationDetailActivity extends CoreActivity implements
		View.OnClickListener {

	/**
	 * Parsed reply of the detail request; null until the fetch callback fills it, and read by the
	 * checkbox listeners and by submit.
	 */
	private ModelNotificationDetail modelNotificationDetail;

	/**
	 * Ids of the checked choices, read from each checkbox's tag and joined into choice_id on
	 * submit.
	 */
	private Vector<String> vChoiceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_detail);

		vChoiceId = new Vector<String>();
		findViewById(R.id.btn_submit).setOnClickListener(this);
		// The request is asynchronous, so the layout shows first and is filled in when the
		// callback runs.
		getNotificationDetail();
	}

	/**
	 * Builds the detail URL from the stored member's card_no and the notification id extra, then
	 * requests it as JSON. Any exception here, such as unparsable member JSON, is only printed and
	 * the progress bar stays visible.
	 */
	private void getNotificationDetail() {
		Bundle extras = getIntent().getExtras();

		try {
			JSONObject jsMemberDetail = new JSONObject(
					Shared.getMemberDetail(this));

			// The pattern is filled in order with the card number as a string and the notification
			// id as an int; Bundle.getInt returns 0 when the key is absent.
			String url = String.format(URLS.URL_NOTIFICATION_DETAIL.getValue(),
					jsMemberDetail.getString("card_no"),
					extras.getInt(BUNDLE_KEY.KEY_NOTIFICATION_ID.getValue()));

			new AQuery(this).ajax(url, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {
							// A null object means the request or its JSON conversion failed; only
							// the timeout toast is shown then.
							if (object != null) {
								try {
									modelNotificationDetail = Parsers
											.parseNotificationDetail(object);

									JSONArray choice = modelNotificationDetail
											.getChoice();
									String message = modelNotificationDetail
											.getMessage();

									TextView txtDetail = (TextView) findViewById(R.id.item_notification_detail_txt_title);
									txtDetail.setText(message);

									// The banner is requested only for a non-empty image path;
									// otherwise layout_banner keeps the visibility the layout
									// gives it.
									if (modelNotificationDetail
											.getImageFullPath() != null
											&& modelNotificationDetail
													.getImageFullPath()
													.length() > 0) {
										downloadImageBanner(modelNotificationDetail
												.getImageFullPath());
									}

									LayoutInflater inflater = getLayoutInflater();

									final LinearLayout panelNotificationDetail = (LinearLayout) findViewById(R.id.panel_notification_detail_list);
									View view;

									// One item_notification_detail row per choice: the title
									// labels the row and the choice id becomes the checkbox tag,
									// which the listener reads back.
									for (int i = 0; i < choice.length(); i++) {
										JSONObject jsChoice = choice
												.getJSONObject(i);

										view = inflater
												.inflate(
														R.layout.item_notification_detail,
														null);

										((TextView) view
												.findViewById(R.id.item_notification_detail_txt_name))
												.setText(jsChoice
														.getString("title"));
										((CheckBox) view
												.findViewById(R.id.item_notification_detail_chk))
												.setTag(jsChoice
														.getString("id"));
										((CheckBox) view
												.findViewById(R.id.item_notification_detail_chk))
												.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

													@Override
													public void onCheckedChanged(
															CompoundButton buttonView,
															boolean isChecked) {

														// For type 2 the list holds at most one id. A new
														// check clears it first, then the other boxes are
														// unchecked. Unchecking a box removes its id.
														if (modelNotificationDetail
																.getType() == 2) {
															if (isChecked) {
																vChoiceId
																		.removeAllElements();
																vChoiceId
																		.add(buttonView
																				.getTag()
																				.toString());

																// uncheck
																// other
																// checkbox
																for (int i = 1; i < panelNotificationDetail
																		.getChildCount(); i++) {
																	CheckBox checkBox = (CheckBox) panelNotificationDetail
																			.getChildAt(
																					i)
																			.findViewById(
																					R.id.item_notification_detail_chk);

																	// Tags are compared with equals, so only boxes whose
																	// id differs from the checked one are cleared; each
																	// such uncheck fires this listener again and removes
																	// an id the list no longer holds.
																	if (checkBox
																			.getTag()
																			.equals(buttonView
																					.getTag()) == false) {
																		checkBox.setChecked(false);
																	}
																}

															} else {
																vChoiceId.remove(buttonView.getTag().toString());
															}
														} else if (modelNotificationDetail
																.getType() == 3) {
															// Type 3 allows several choices; a box fires only on
															// a real state change, so each id is added once
															// while its box stays checked.
															if (isChecked) {
																vChoiceId
																		.add(buttonView
																				.getTag()
																				.toString());
															} else {
																vChoiceId
																		.remove(buttonView
																				.getTag()
																				.toString());
															}
														}
													}
												});

										panelNotificationDetail.addView(view);
									}

									// display submit button if type is not 1
									if (modelNotificationDetail.getType() != 1) {
										findViewById(R.id.btn_submit)
												.setVisibility(View.VISIBLE);
									}

									findViewById(R.id.main_progressbar)
											.setVisibility(View.GONE);
								} catch (Exception e) {
									Toast.makeText(
											NotificationDetailActivity.this,
											getString(R.string.alert_connection_timeout),
											Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}

								findViewById(R.id.main_progressbar)
										.setVisibility(View.GONE);
							} else {
								Toast.makeText(
										NotificationDetailActivity.this,
										getString(R.string.alert_connection_timeout),
										Toast.LENGTH_SHORT).show();
							}

							super.callback(url, object, status);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the banner container, then loads imgUrl into img_banner through an AQuery bound to
	 * that container and scales the result to the container's width.
	 */
	protected void downloadImageBanner(String imgUrl) {

		final RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.layout_banner);
		final ImageView imgBanner = (ImageView) this
				.findViewById(R.id.img_banner);
		final ProgressBar progress = (ProgressBar) this
				.findViewById(R.id.progress);

		layout.setVisibility(View.VISIBLE);
		AQuery aQuery = new AQuery(this, layout);

		BitmapAjaxCallback callback = new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				super.callback(url, iv, bm, status);
				if (bm != null) {

					// The scale factor fits the container width and keeps the aspect ratio: a
					// 400x200 bitmap in a 1000-pixel-wide layout gives ratio 2.5 and a 1000x500
					// result.
					float ratio = layout.getWidth() / (float) bm.getWidth();

					int newWidth = (int) (bm.getWidth() * ratio);
					int newHeight = (int) (bm.getHeight() * ratio);
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm,
							newWidth, newHeight, true);

					imgBanner.setImageBitmap(scaledBitmap);

				}
				// The spinner is hidden whether or not a bitmap arrived.
				progress.setVisibility(View.GONE);

			}
		};

		// The two false flags turn off AQuery's memory and file caches; the zeros ask for no
		// target width and no fallback image resource.
		aQuery.id(R.id.img_banner).image(imgUrl, false, false, 0, 0, callback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home:
			finish();
			break;

		case R.id.btn_submit:
			try {

				// Type 1 needs no selection and is sent with an empty choice_id; other types need
				// at least one checked choice, otherwise the selection prompt is shown.
				if (modelNotificationDetail.getType() == 1
						|| vChoiceId.size() > 0) {

					getIntent().getExtras();

					JSONObject jsMemberDetail = new JSONObject(
							Shared.getMemberDetail(this));

					HashMap<String, Object> hMap = new HashMap<String, Object>();
					hMap.put("card_no", jsMemberDetail.getString("card_no"));
					hMap.put("id",
							modelNotificationDetail.getId());

					// Ids are joined with a trailing comma, so checked ids 5 and 9 give "5,9,".
					String choiceId = "";
					for (int i = 0; i < vChoiceId.size(); i++) {
							choiceId += vChoiceId.get(i) + ",";
					}
					hMap.put("choice_id",
							choiceId);

					Utils.showProgressDialog(this, getString(R.string.sending),
							getString(R.string.please_wait));

					AQuery aQuery = new AQuery(this);
					// Passing a params map makes AQuery send these values as a POST form.
					aQuery.ajax(URLS.URL_NOTIFICATION_REPLY.getValue(), hMap,
							JSONObject.class, new AjaxCallback<JSONObject>() {

								@Override
								public void callback(String url,
										JSONObject object, AjaxStatus status) {
									try {
										Utils.dismissProgressDialog();

										// A null reply throws inside this try and reaches the
										// catch, so a failed request also shows the failure toast;
										// only a success status, compared ignoring case, closes
										// the activity.
										if (object.getString("status")
												.equalsIgnoreCase("success")) {
											Toast.makeText(
													NotificationDetailActivity.this,
													getString(R.string.alert_information_sent_success),
													Toast.LENGTH_LONG).show();
											finish();
										} else {
											Toast.makeText(
													NotificationDetailActivity.this,
													getString(R.string.alert_information_sent_fail),
													Toast.LENGTH_LONG).show();
										}
									} catch (Exception e) {
										Toast.makeText(
												NotificationDetailActivity.this,
												getString(R.string.alert_information_sent_fail),
												Toast.LENGTH_LONG).show();
										e.printStackTrace();
									}

									super.callback(url, object, status);
								}
							});
				} else {
					Toast.makeText(NotificationDetailActivity.this,
							getString(R.string.ask_please_select_question),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {

				e.printStackTrace();

			}
			break;
		}

	}
}
