/*
 * Home screen of a member app. On creation it applies the stored or device language, routes the
 * menu buttons to one click handler, and sets up push registration, reporting device details to a
 * server once an id exists. It also shows the signed-in member's name, card number, photo and
 * notification badges from a JSON member-detail string kept in Shared. updateMemberStatusIfNeeded
 * runs from onCreate and onResume, and redraws only when that stored string differs from the one
 * last drawn. The profile-photo flow spans onClick and onActivityResult: a camera (1001) or
 * gallery (1002) request leads to a crop (1003), whose output is uploaded and followed by a login
 * call that refreshes the stored member detail. QR scan results return through the same
 * onActivityResult.
 */
package com.syvonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.syvonix.utils.Enum;
import com.syvonix.utils.GCMDataReceiver;
import com.syvonix.utils.SelfSignedCertsSSLSocketFactory;
import com.syvonix.utils.Shared;
import com.syvonix.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jim.h.common.android.lib.zxing.config.ZXingLibConfig;
import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;
import jim.h.common.android.lib.zxing.integrator.IntentResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends Activity implements View.OnClickListener {

	/**
	 * File created just before the camera or gallery is launched. It is the crop's output target
	 * and the file uploaded as "image" once the crop returns, so it must still be set when
	 * onActivityResult runs.
	 */
	private File mPhotoFile;
	/**
	 * File URI of mPhotoFile. The camera writes its full image here, and the crop writes its
	 * output here for both the camera and the gallery source.
	 */
	private Uri mPhotoUri;

	/**
	 * Scanner settings passed to every QR scan started from this screen; built in onCreate with
	 * the front light enabled.
	 */
	private ZXingLibConfig mZXingLibConfig;

	/**
	 * Member-detail string last drawn on screen. It stays null until the first redraw, and
	 * String.equals(null) is false, so the first call to updateMemberStatusIfNeeded always
	 * redraws.
	 */
	private String currentMemberDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mZXingLibConfig = new ZXingLibConfig();
		mZXingLibConfig.useFrontLight = true;

		// Language resolution: a non-empty stored code wins. Otherwise the device language is kept
		// only if it is "en" or "th", and anything else stores English; for example, a device set
		// to "de" ends up with the EN value. Enum.lang mirrors the result for other code.
		String appLanguageCode = Shared.getLang(this);
		if (appLanguageCode != null && !appLanguageCode.equals("")) {
			com.syvonix.utils.Enum.lang = Shared.getLang(this);
			Locale myLocale = new Locale(appLanguageCode);
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.setLocale(myLocale);
			// The resource configuration is updated before setContentView, so the layout inflates
			// with strings for the chosen locale.
			res.updateConfiguration(conf, dm);
		} else {
			if (Locale.getDefault().getLanguage().equals("en")
					|| Locale.getDefault().getLanguage().equals("th")) {
				Shared.commitLang(this, Locale.getDefault().getLanguage());
				com.syvonix.utils.Enum.lang = Shared.getLang(this);
			} else {
				Shared.commitLang(this,
						com.syvonix.utils.Enum.LANG.EN.getValue());
				com.syvonix.utils.Enum.lang = com.syvonix.utils.Enum.LANG.EN
						.getValue();
			}

			// Re-read so that the Thai check further down sees the value just committed, not the
			// empty one read at the start.
			appLanguageCode = Shared.getLang(this);
		}

		setContentView(R.layout.activity_home);

		// Every button shares onClick, which dispatches on the view id; updateMemberStatusIfNeeded
		// may later replace the logout button's listener.
		findViewById(R.id.home_btn_notification).setOnClickListener(this);
		findViewById(R.id.home_btn_home_card).setOnClickListener(this);
		findViewById(R.id.home_btn_store_location).setOnClickListener(this);
		findViewById(R.id.home_btn_ecoupon).setOnClickListener(this);
		findViewById(R.id.home_btn_snap).setOnClickListener(this);
		findViewById(R.id.home_btn_promotion_news).setOnClickListener(this);
		findViewById(R.id.home_btn_goto_web).setOnClickListener(this);
		findViewById(R.id.home_btn_goto_fb).setOnClickListener(this);
		findViewById(R.id.home_btn_stamp).setOnClickListener(this);
		findViewById(R.id.home_btn_qr).setOnClickListener(this);
		findViewById(R.id.home_btn_tutorial).setOnClickListener(this);
		findViewById(R.id.home_btn_logout).setOnClickListener(this);
		findViewById(R.id.home_btn_lang).setOnClickListener(this);
		findViewById(R.id.home_img_profile).setOnClickListener(this);

		Utils.initMainFolder(this);

		// Only Thai swaps the language button to its Thai image; every other code keeps the
		// layout's default image.
		if (appLanguageCode.equals("th")) {
			((ImageButton) findViewById(R.id.home_btn_lang))
					.setImageResource(R.drawable.button_navigation_bar_th_inact);
		}

		try {
			// Resets the static isDestroy flag that GCMDataReceiver reads.
			GCMDataReceiver.isDestroy = false;
			// inisialisasi
			GCMRegistrar.checkDevice(this);
			// checkDevice and checkManifest throw when push messaging is unsupported or the
			// manifest lacks its entries; the outer catch logs this and skips registration without
			// aborting onCreate.
			GCMRegistrar.checkManifest(this);

			// A non-empty id means the device is already registered, so it is stored and reported
			// to the server. An empty id starts registration instead, and the id is delivered
			// asynchronously rather than returned here.
			final String regId = GCMRegistrar.getRegistrationId(this);

			if (regId != null && !regId.equals("")) {
				Shared.commitRegistrationId(this, regId);
				Map<String, Object> params = new HashMap<String, Object>();

				try {
					// The version name is sent as appversion; if the package lookup fails, the
					// literal "4.0+" is sent instead.
					params.put(
							"appversion",
							getPackageManager().getPackageInfo(
									getPackageName(), 0).versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					params.put("appversion", "4.0+");
				}

				WifiManager manager = (WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				// The Wi-Fi MAC address read here is sent as mac_address with the registration.
				WifiInfo info = manager.getConnectionInfo();
				String macAddress = info.getMacAddress();

				params.put("model", "android");
				params.put("token", regId);
				params.put("uuid", Settings.Secure.getString(this
						.getContentResolver(), Settings.Secure.ANDROID_ID));
				params.put("version", Build.VERSION.SDK_INT);
				params.put("mac_address", macAddress);

				// The registration result is not examined; the callback only defers to the base
				// implementation.
				new AQuery(this).ajax(
						Enum.URLS.URL_REGIS_PUSH.getValue(), params,
						JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url,
									JSONObject js_result, AjaxStatus status) {
								super.callback(url, js_result, status);
							}
						});
			} else {
				// belum terdaftar, skrg registrasi
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// First render. The onResume that follows finds the stored detail unchanged and skips the
		// redraw and the notification request.
		updateMemberStatusIfNeeded();

		// Sets the static socket factory that AQuery uses for its connections.
		AjaxCallback.setSSF(SelfSignedCertsSSLSocketFactory.getSocketFactory());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume so that a login, logout or profile change made on another screen
		// appears here. If the stored detail is unchanged, nothing is redrawn and no notification
		// request is sent.
		updateMemberStatusIfNeeded();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Sends an app-view hit with the screen name set through "&cd" each time the screen
		// starts.
		Tracker g_tracker = GoogleAnalytics.getInstance(this).getTracker(
				getString(R.string.ga_trackingId));
		g_tracker.set("&cd", "HOME_SCREEN");
		g_tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_btn_logout: {
			// Logout asks for confirmation first; Cancel only closes the dialog.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			// set dialog message
			alertDialogBuilder
					.setMessage(getString(R.string.alert_logout))
					.setPositiveButton(getString(R.string.btn_confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Clears the member id, username and detail, resets the in-use
									// coupon list to an empty JSON array, then opens login and
									// finishes this screen so Back does not return to a signed-in
									// home.
									Shared.commitMemberId(HomeActivity.this,
											"");
									Shared.commitUsername(HomeActivity.this,
											"");
									Shared.commitMemberDetail(
											HomeActivity.this, "");
									Shared.commitInuseCoupon(
											HomeActivity.this, "[]");
									startActivity(new Intent(
											HomeActivity.this,
											LoginActivity.class));
									finish();
								}
							})
					.setNegativeButton(getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// if this button is clicked, just close
									// the dialog box and do nothing
								}
							});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
			break;
		}
		case R.id.home_btn_notification: {
			startActivity(new Intent(this, NotificationActivity.class));
			break;
		}
		case R.id.home_btn_lang: {
			// Toggle: only a stored "en" switches to Thai, and any other value switches to
			// English. The activity then restarts itself so every layout re-inflates in the new
			// locale.
			if (Shared.getLang(this).equals("en")) {
				Shared.commitLang(this, Enum.LANG.TH.getValue());
			} else {
				Shared.commitLang(this, Enum.LANG.EN.getValue());
			}
			com.syvonix.utils.Enum.lang = Shared.getLang(this);

			Locale myLocale = new Locale(Shared.getLang(this));

			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = myLocale;
			res.updateConfiguration(conf, dm);

			startActivity(new Intent(this, HomeActivity.class));
			finish();
			break;
		}
		case R.id.home_btn_tutorial: {
			Intent intent = new Intent(this, TutorialActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.home_img_profile: {
			try {
				// Dialog positions map to actions: 0 is camera, 1 is gallery, and any other
				// position removes the profile image.
				final String[] items = new String[] {
						getString(R.string.take_from_camera),
						getString(R.string.select_from_gallery),
						getString(R.string.remove_image_profile) };
				Resources res = getResources();
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						R.layout.select_dialog_item, items);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(res.getString(R.string.title_select_image));
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								if (item == 0) {
									/** TAKE FROM CAMERA **/
									try {
										try {
											// The target file is created before the camera
											// launches, because the camera writes to EXTRA_OUTPUT;
											// the result returns under request code 1001.
											mPhotoFile = Utils
													.createImageFile(HomeActivity.this);
											mPhotoUri = Uri.fromFile(mPhotoFile);
											Intent intent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											intent.putExtra(
													MediaStore.EXTRA_OUTPUT,
													mPhotoUri);
											startActivityForResult(intent,
													1001);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
									}
								} else if (item == 1) {
									/** SELECT FROM GALLERY **/
									try {
										// For the gallery, the file is created now only as the
										// crop destination; the picked image comes back as intent
										// data under 1002.
										mPhotoFile = Utils
												.createImageFile(HomeActivity.this);
										mPhotoUri = Uri.fromFile(mPhotoFile);
										Intent intent = new Intent();

										intent.setType("image/*");
										intent.setAction(Intent.ACTION_GET_CONTENT);
										startActivityForResult(Intent
												.createChooser(intent,
														"Complete action using"),
														1002);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									/** DELETE IMAGE PROFILE **/
									try {
										// Removal needs a stored member detail with card_no. A
										// missing key or an unparseable detail throws
										// JSONException, which the catch below logs, so no request
										// is sent.
										JSONObject jsMemberDetail = new JSONObject(
												Shared.getMemberDetail(HomeActivity.this));
										Map<String, Object> params = new HashMap<String, Object>();
										params.put("id_card",
												Shared.getIdCard(HomeActivity.this));
										params.put("card_no",
												jsMemberDetail
														.getString("card_no"));

										// The progress dialog opened here is closed on both paths:
										// right away when the status is not 200, and otherwise
										// only after the follow-up login call returns.
										Utils.showProgressDialog(HomeActivity.this, getString(R.string.please_wait), getString(R.string.loading_data));
										new AQuery(HomeActivity.this)
												.ajax(Enum.URLS.URL_REMOVE_PROFILE
														.getValue(),
														params,
														String.class,
														new AjaxCallback<String>() {
															@Override
															public void callback(
																	String url,
																	String js_result,
																	AjaxStatus status) {
																// After a successful removal, the member record is
																// fetched again by a login call with id_card and the
																// stored push token, so the stored detail reflects
																// the change.
																if (status
																		.getCode() == 200) {
																	Map<String, Object> params = new HashMap<String, Object>();
																	params.put(
																			"id_card",
																			Shared.getIdCard(HomeActivity.this));
																	params.put(
																			"token",
																			Shared.getRegistrationId(HomeActivity.this));

																	new AQuery(
																			HomeActivity.this)
																			.ajax(Enum.URLS.URL_LOGIN
																					.getValue(),
																					params,
																					JSONObject.class,
																					new AjaxCallback<JSONObject>() {
																						@Override
																						public void callback(
																								String url,
																								JSONObject js_result,
																								AjaxStatus status) {
																							// Stores the member id, the username as Thai first
																							// and last name joined by ":", and the whole data
																							// object as the member detail. Because the stored
																							// detail now differs from currentMemberDetail, the
																							// next resume redraws the screen.
																							if (js_result != null) {
																								try {
																									JSONObject jsData = js_result
																											.getJSONObject("data");
																									Shared.commitMemberId(
																											HomeActivity.this,
																											jsData.getString("id"));
																									Shared.commitUsername(
																											HomeActivity.this,
																											jsData.getString("firstname_th")
																											+ ":"
																											+ jsData.getString("lastname_th"));
																									Shared.commitMemberDetail(
																											HomeActivity.this,
																											jsData.toString());
																									
																									((ImageView)findViewById(R.id.home_img_profile)).setImageResource(-1);
																								} catch (Exception e) {
																									e.printStackTrace();
																								}
																							}
																							// Dismissed even when the login response is null, so
																							// the dialog never stays open after this callback.
																							Utils.dismissProgressDialog();
																							super.callback(
																									url,
																									js_result,
																									status);
																						}
																					});
																} else {
																	Utils.dismissProgressDialog();
																	Toast.makeText(
																			HomeActivity.this,
																			getString(R.string.alert_connection_timeout),
																			Toast.LENGTH_SHORT)
																			.show();
																}
																super.callback(
																		url,
																		js_result,
																		status);
															}
														});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case R.id.home_btn_home_card: {
			// Without a member id, the card button sends the user to login and closes home; with
			// one, it opens the card screen on top.
			if (Shared.getMemberId(this).equals("")) {
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			} else {
				startActivity(new Intent(this, HomeCardActivity.class));
			}
			break;
		}
		case R.id.home_btn_ecoupon: {
			startActivity(new Intent(this, ECouponActivity.class));
			break;
		}
		case R.id.home_btn_promotion_news: {
			startActivity(new Intent(this, PromotionActivity.class));
			break;
		}
		case R.id.home_btn_store_location: {
			startActivity(new Intent(this, StoreLocatorMap.class));
			break;
		}
		case R.id.home_btn_snap: {
			startActivity(new Intent(this, SnapMemoActivity.class));
			break;
		}
		case R.id.home_btn_stamp: {
			// Launches another installed app by its package name. If no launch intent exists,
			// meaning the app is not installed, it opens that app's store page instead.
			Intent launchIntent = getPackageManager()
					.getLaunchIntentForPackage("com.homeproevent");
			if (launchIntent != null) {
				startActivity(launchIntent);// null pointer check in case
											// package name was not found
			} else {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				marketIntent.setData(Uri
						.parse("market://details?id=com.homeproevent"));
				startActivity(marketIntent);
			}
			break;
		}
		case R.id.home_btn_qr: {
			// The scan result comes back through onActivityResult under
			// IntentIntegrator.REQUEST_CODE.
			IntentIntegrator.initiateScan(HomeActivity.this, mZXingLibConfig);
			break;
		}
		case R.id.home_btn_goto_web: {
			// Opens the shop site in the in-app web view, with the address passed under KEY_URL.
			// Event category, action and label are then set on the tracker and sent with an
			// app-view hit.
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra(Enum.BUNDLE_KEY.KEY_URL.getValue(),
					"http://www.shop.example/");
			startActivity(intent);

			Tracker g_tracker = GoogleAnalytics.getInstance(this).getTracker(
					getString(R.string.ga_trackingId));
			g_tracker.set("&ec", "LINK_IN_APP");
			g_tracker.set("&ea", "LINK_WEBSITE");
			g_tracker.set("&el", "http://www.shop.example/");
			g_tracker.send(MapBuilder.createAppView().build());
			break;
		}
		case R.id.home_btn_goto_fb: {
			// Same pattern as the website button, but opens the social page and uses a different
			// action name.
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra(Enum.BUNDLE_KEY.KEY_URL.getValue(),
					"https://www.facebook.com/exampleshop");
			startActivity(intent);

			Tracker g_tracker = GoogleAnalytics.getInstance(this).getTracker(
					getString(R.string.ga_trackingId));
			g_tracker.set("&ec", "LINK_IN_APP");
			g_tracker.set("&ea", "LINK_DIRECT_SHOP");
			g_tracker.set("&el", "https://www.facebook.com/exampleshop");
			g_tracker.send(MapBuilder.createAppView().build());
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Redraws only when the stored detail string differs from currentMemberDetail. The cache is
	 * updated first, then name and card number, login or logout state, and photo are drawn, and
	 * notification counts are requested. Each block has its own try, so a failure in one still
	 * lets the others run.
	 */
	private void updateMemberStatusIfNeeded() {
		if (!Shared.getMemberDetail(HomeActivity.this).equals(
				currentMemberDetail)) {
			currentMemberDetail = Shared.getMemberDetail(HomeActivity.this);

			/** Name **/
			try {
				String appLanguageCode = Shared.getLang(this);
				if (!Shared.getMemberDetail(HomeActivity.this).equals("")) {
					JSONObject jsMemberDetail = new JSONObject(
							Shared.getMemberDetail(HomeActivity.this));

					String firstNameTh = "";
					// Each name field becomes "" when missing, null, or a JSON array; isNull is
					// also true for an absent key, so get() is never reached for one.
					if (!jsMemberDetail.isNull("firstname_th")) {
						if (jsMemberDetail.get("firstname_th") instanceof JSONArray) {
							firstNameTh = "";
						} else {
							firstNameTh = jsMemberDetail
									.getString("firstname_th");
						}
					}
					String lastNameTh = "";
					if (!jsMemberDetail.isNull("lastname_th")) {
						if (jsMemberDetail.get("lastname_th") instanceof JSONArray) {
							lastNameTh = "";
						} else {
							lastNameTh = jsMemberDetail.getString("lastname_th");
						}
					}
					String fullNameTh = firstNameTh + " " + lastNameTh;
					String firstNameEN = "";
					if (!jsMemberDetail.isNull("firstname_en")) {
						if (jsMemberDetail.get("firstname_en") instanceof JSONArray) {
							firstNameEN = "";
						} else {
							firstNameEN = jsMemberDetail
									.getString("firstname_en");
						}
					}
					String lastNameEN = "";
					if (!jsMemberDetail.isNull("lastname_en")) {
						if (jsMemberDetail.get("lastname_en") instanceof JSONArray) {
							lastNameEN = "";
						} else {
							lastNameEN = jsMemberDetail.getString("lastname_en");
						}
					}
					String fullNameEN = firstNameEN + " " + lastNameEN;
					String displayName = "";
					// A joined name always contains the separating space, so a length above 1
					// means at least one part is non-empty. With "th" and Thai parts "A" and "",
					// the result is "A " (length 2), which is used. If both languages give " ",
					// the Thai " " is shown.
					if (appLanguageCode.equals("th") && fullNameTh.length() > 1) {
						displayName = fullNameTh;
					} else if (fullNameEN.length() > 1) {
						displayName = fullNameEN;
					} else {
						displayName = fullNameTh;
					}

					((TextView) findViewById(R.id.home_txt_name))
							.setText(displayName);
					((TextView) findViewById(R.id.home_txt_card_id))
							.setText(jsMemberDetail.getString("card_no"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Without a member id, the card label, photo and photo frame are hidden, and the
			// logout button becomes a login button with its own listener. With an id, they are
			// shown again and the shared onClick is reattached so logout asks for confirmation.
			if (Shared.getMemberId(this).equals("")) {
				findViewById(R.id.home_label_card_id).setVisibility(View.GONE);
				findViewById(R.id.home_img_profile).setVisibility(View.GONE);
				findViewById(R.id.home_frame_img_profile).setVisibility(View.GONE);
				((ImageButton) findViewById(R.id.home_btn_logout))
						.setImageResource(R.drawable.bt_login);
				findViewById(R.id.home_btn_logout).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(HomeActivity.this,
										LoginActivity.class));
								finish();
							}
						});

			} else {
				findViewById(R.id.home_label_card_id).setVisibility(View.VISIBLE);
				findViewById(R.id.home_img_profile).setVisibility(View.VISIBLE);
				findViewById(R.id.home_frame_img_profile).setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.home_btn_logout))
						.setImageResource(R.drawable.bt_logout);
				findViewById(R.id.home_btn_logout).setOnClickListener(this);
			}

			/** Image **/
			try {
				if (!Shared.getMemberDetail(HomeActivity.this).equals("")) {
					JSONObject jsMemberDetail = new JSONObject(
							Shared.getMemberDetail(HomeActivity.this));
					// The profile view is sized to the pixel size of the border drawable and
					// centred in its frame. AQuery then loads the photo from the image host plus
					// the stored "image" path.
					if (!jsMemberDetail.isNull("image")) {
						Bitmap bmBgProfileImg = BitmapFactory.decodeResource(
								getResources(), R.drawable.border_display_image);
						FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
								bmBgProfileImg.getWidth(),
								bmBgProfileImg.getHeight());
						frameParams.gravity = Gravity.CENTER;
						findViewById(R.id.home_img_profile).setLayoutParams(
								frameParams);

						new AQuery(findViewById(R.id.home_img_profile))
								.image("http://images.shop.example/app"
										+ jsMemberDetail.getString("image"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			getNotification();
		}
	}

	private void getNotification() {
		try {
			// With no member detail, the notification button is hidden and no request is made.
			// Otherwise page 1 of the list is requested for the member's card_no by filling the
			// URL template with String.format.
			if (Shared.getMemberDetail(this).equals("")) {
				findViewById(R.id.home_btn_notification).setVisibility(
						View.GONE);
			} else {
				findViewById(R.id.home_btn_notification).setVisibility(
						View.VISIBLE);
				JSONObject jsUser = new JSONObject(Shared
						.getMemberDetail(HomeActivity.this));
				String url = String.format(
						Enum.URLS.URL_NOTIFICATION_LIST.getValue(),
						jsUser.getString("card_no"), 1);
				AQuery aq = new AQuery(this);
				aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (object != null) {
							try {
								// A new_coupon above 0 shows the coupon badge and 0 hides it; if
								// the key is absent, the badge keeps its current state.
								if (object.has("data")
										&& object.getJSONObject("data").has(
												"new_coupon")) {
									int news_coupon = object.getJSONObject(
											"data").getInt("new_coupon");
									if (news_coupon > 0) {
										findViewById(R.id.home_ic_ecoupon_badge)
												.setVisibility(View.VISIBLE);
									} else {
										findViewById(R.id.home_ic_ecoupon_badge)
												.setVisibility(View.GONE);
									}
								}

								if (object.has("data")
										&& object.getJSONObject("data").has(
												"new_survey")) {
									final int new_survey = object.getJSONObject(
											"data").getInt("new_survey");
									ImageButton btn = ((ImageButton) findViewById(R.id.home_btn_notification));
									// A positive new_survey with a non-empty rows array turns the
									// bell orange. After 500 ms, NotificationActivity opens only
									// if the stored survey count differs; storing it first stops
									// repeats. Example: stored 0 and server 2 stores 2 and opens;
									// a later 2 does nothing; a 3 opens again.
									if (new_survey > 0) {
										try {
											JSONArray array = object
													.getJSONObject("data")
													.getJSONArray("rows");
											if (array.length() > 0) {
												btn.setImageResource(R.drawable.bt_notification_orange);

												// The Handler is bound to the looper of the thread
												// running this callback, so the delayed check runs
												// on that thread.
												new Handler().postDelayed(
														new Runnable() {
															@Override
															public void run() {
																if (Shared.getNumberNewSurvey(HomeActivity.this) != new_survey) {
																	Shared.commitNumberNewSurvey(
																			HomeActivity.this,
																			new_survey);
																	startActivity(new Intent(
																			HomeActivity.this,
																			NotificationActivity.class));
																}
															}
														}, 500);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										btn.setImageResource(R.drawable.bt_notification);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// A null result, from a failed request or unparseable JSON, shows the
							// connection-timeout toast.
							Toast.makeText(HomeActivity.this,
									getString(R.string.alert_connection_timeout),
									Toast.LENGTH_SHORT).show();
						}
						super.callback(url, object, status);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case 1001:
			if (resultCode == Activity.RESULT_OK) {
				// The camera has already written to mPhotoUri, so the crop reads and writes the
				// same URI at 640 by 640 and returns under 1003. The returned intent is not read
				// here.
				Utils.doCrop(this, 1003, 640,
						640, mPhotoUri, mPhotoUri);
			}
			break;
		case 1002:
			if (resultCode == Activity.RESULT_OK) {
				// For a gallery pick, the crop source is the content URI from the returned intent,
				// and the output goes to mPhotoUri.
				Utils.doCrop(this, 1003, 640,
						640, intent.getData(), mPhotoUri);
			}
			break;
		case 1003:
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = intent.getExtras();

				// The upload runs only when the crop result carries extras. It posts mPhotoFile as
				// "image" together with id_card and the card_no from the stored detail.
				if (extras != null) {
					try {
						JSONObject jsMemberDetail = new JSONObject(
								Shared.getMemberDetail(HomeActivity.this));
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("id_card",
								Shared.getIdCard(HomeActivity.this));
						params.put("card_no", jsMemberDetail.getString("card_no"));
						params.put("image", mPhotoFile);

						Utils.showProgressDialog(HomeActivity.this, getString(R.string.please_wait), getString(R.string.loading_data));
						new AQuery(HomeActivity.this).ajax(Enum.URLS.URL_EDIT_PROFILE.getValue(), params, String.class, new AjaxCallback<String>() {
							@Override
							public void callback(String url, String js_result, AjaxStatus status) {
								// On status 200, the cropped file is decoded from disk and shown
								// at once, then a login call refreshes the stored member detail.
								// The progress dialog closes when the upload callback ends,
								// without waiting for that refresh.
								if (status.getCode() == 200) {
									new AQuery(findViewById(R.id.home_img_profile)).image(BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath()));
									
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("id_card", Shared.getIdCard(HomeActivity.this));
									params.put("token", Shared.getRegistrationId(HomeActivity.this));

									new AQuery(HomeActivity.this).ajax(Enum.URLS.URL_LOGIN.getValue(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
										@Override
										public void callback(String url, JSONObject js_result, AjaxStatus status) {
											if (js_result != null) {
												try {
													JSONObject jsData = js_result.getJSONObject("data");
													Shared.commitMemberId(HomeActivity.this, jsData.getString("id"));
													Shared.commitUsername(HomeActivity.this, jsData.getString("firstname_th") + ":" + jsData.getString("lastname_th"));
													Shared.commitMemberDetail(HomeActivity.this, jsData.toString());
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											super.callback(url, js_result, status);
										}
									});
								} else {
									Toast.makeText(HomeActivity.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_SHORT).show();
								}
								Utils.dismissProgressDialog();
								super.callback(url, js_result, status);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case IntentIntegrator.REQUEST_CODE:
			// request code of the QR scan started by IntentIntegrator
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			// parseActivityResult yields null for other requests, and getContents is null when the
			// scan was cancelled; in either case no dialog is shown.
			if (scanResult != null) {
				// handle scan result
				String result = scanResult.getContents();
				if (result != null) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setTitle("Scan Result");
					dialogBuilder.setMessage(result);
					dialogBuilder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Open parses the scanned text as a URI and views it. Any exception,
							// including having no app to handle it, shows a format-error toast.
							try {
								// Open browser
								Uri uri = Uri.parse(result);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(HomeActivity.this, "URL format error!", Toast.LENGTH_SHORT).show();
							}
						}
					});
					dialogBuilder.setNegativeButton("Copy", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Copy puts the scanned text on the clipboard as plain text with an
							// empty label.
							ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("", result);
							clipboard.setPrimaryClip(clip);
							Toast.makeText(getApplicationContext(), "Copied!", Toast.LENGTH_LONG).show();
						}
					});
					dialogBuilder.show();
				}
			}
			break;
		default:
			break;
		}
	}
}
