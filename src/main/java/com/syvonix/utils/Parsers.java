/*
 * Turns JSON service responses into the app's model objects for login, stores, managers,
 * promotions, news, coupons, provinces and notifications. Most methods walk a JSON array, add one
 * value per field to a set of parallel Vectors, and pass those Vectors to a model constructor, so
 * index i in every Vector describes the same record. If a JSONException occurs, the stack trace is
 * printed and null is returned. parsePromotion and parseNotification return nothing: they append
 * into a model the caller owns, so repeated calls add to the same model state.
 */
package com.syvonix.utils;

import com.syvonix.model.ModelCoupons;
import com.syvonix.model.ModelLogin;
import com.syvonix.model.ModelManager;
import com.syvonix.model.ModelNews;
import com.syvonix.model.ModelNotification;
import com.syvonix.model.ModelNotificationDetail;
import com.syvonix.model.ModelPromotion;
import com.syvonix.model.ModelProvince;
import com.syvonix.model.ModelStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static parse methods; none of them keeps data between calls.
 */
public class Parsers {
	/**
	 * Reads the top-level "message", then "accountID" and "isNew" from "result", and the profile
	 * fields from "result.fbMember". A missing key or a value of the wrong type throws inside the
	 * try, so the caller gets null rather than a partly filled login.
	 */
	public static ModelLogin parseLogin(JSONObject js_object) {
		ModelLogin login = null;
		try {
			String message = js_object.getString("message");
			JSONObject jsResult = js_object.getJSONObject("result");
			JSONObject jsFBMember = jsResult.getJSONObject("fbMember");

			login = new ModelLogin(
					message,
					jsResult.getString("accountID"),
					jsResult.getBoolean("isNew"),
					jsFBMember.getString("AuthToken"),
					jsFBMember.getString("DateOfBirth"),
					jsFBMember.getString("FacebookId"),
					jsFBMember.getString("Email"),
					jsFBMember.getString("Address"),
					jsFBMember.getString("Gender"),
					jsFBMember.getString("AvatarImageUrl"),
					jsFBMember.getString("FirstName"),
					jsFBMember.getString("LastName"),
					jsFBMember.getString("DisplayName")
			);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return login;
	}
	
	/**
	 * Builds one ModelStore from every entry of "rows", filling all fourteen Vectors once per row
	 * so they stay the same length. With three rows, each Vector ends with three entries. An empty
	 * "rows" array gives a model with empty Vectors, not null. A bad field in any row fails the
	 * whole parse and returns null.
	 */
	public static ModelStore parseStore(JSONObject js_object) {
		ModelStore stores = null;
		try {
			Vector<Integer> id = new Vector<Integer>();
			Vector<String> code = new Vector<String>();
			Vector<String> name_th = new Vector<String>();
			Vector<String> name_en = new Vector<String>();
			Vector<String> tel = new Vector<String>();
			Vector<String> address_th = new Vector<String>();
			Vector<String> address_en = new Vector<String>();
			Vector<String> province = new Vector<String>();
			Vector<String> postcode = new Vector<String>();
			Vector<Integer> area = new Vector<Integer>();
			Vector<Double> latitude = new Vector<Double>();
			Vector<Double> longitude = new Vector<Double>();
			Vector<String> status = new Vector<String>();
			Vector<JSONArray> manager = new Vector<JSONArray>();
			JSONArray jsArrStore = js_object.getJSONArray("rows");

			for (int i = 0; i < jsArrStore.length(); i++) {
				JSONObject jsStore = jsArrStore.getJSONObject(i);
				id.add(jsStore.getInt("id"));
				code.add(jsStore.getString("code"));
				name_th.add(jsStore.getString("name_th"));
				name_en.add(jsStore.getString("name_en"));
				tel.add(jsStore.getString("tel"));
				address_th.add(jsStore.getString("address_th"));
				address_en.add(jsStore.getString("address_en"));
				province.add(jsStore.getString("province"));
				postcode.add(jsStore.getString("postcode"));
				area.add(jsStore.getInt("area"));
				latitude.add(jsStore.getDouble("latitude"));
				longitude.add(jsStore.getDouble("longitude"));
				status.add(jsStore.getString("status"));
				// The manager rows are taken only when "manager" is a JSON object. A null, a
				// string or an array instead adds a null placeholder, which keeps the manager
				// Vector aligned with the other Vectors. Calling getJSONObject on a non-object
				// would throw and discard every store.
				if (!jsStore.isNull("manager")
						&& jsStore.get("manager") instanceof JSONObject) {
					manager.add(jsStore.getJSONObject("manager").getJSONArray(
							"rows"));
				} else {
					manager.add(null);
				}
			}
			stores = new ModelStore(id, code, name_th, name_en, tel,
					address_th, address_en, province, postcode, area, latitude,
					longitude, status, manager);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stores;
	}
	
	/**
	 * Same as the single-argument parseStore, but keeps only rows whose "area" equals areaCode.
	 * For areas 1, 2 and 2 with areaCode 2, the result holds two stores. Every row must still have
	 * an integer "area", or the whole parse fails. If nothing matches, the model has empty
	 * Vectors.
	 */
	public static ModelStore parseStore(JSONObject js_object, int areaCode) {
		ModelStore stores = null;
		try {
			Vector<Integer> id = new Vector<Integer>();
			Vector<String> code = new Vector<String>();
			Vector<String> name_th = new Vector<String>();
			Vector<String> name_en = new Vector<String>();
			Vector<String> tel = new Vector<String>();
			Vector<String> address_th = new Vector<String>();
			Vector<String> address_en = new Vector<String>();
			Vector<String> province = new Vector<String>();
			Vector<String> postcode = new Vector<String>();
			Vector<Integer> area = new Vector<Integer>();
			Vector<Double> latitude = new Vector<Double>();
			Vector<Double> longitude = new Vector<Double>();
			Vector<String> status = new Vector<String>();
			Vector<JSONArray> manager = new Vector<JSONArray>();
			JSONArray jsArrStore = js_object.getJSONArray("rows");

			for (int i = 0; i < jsArrStore.length(); i++) {
				JSONObject jsStore = jsArrStore.getJSONObject(i);
				// Only matching rows have their other fields read, so a non-matching row with
				// missing fields does not cause a failure.
				if (areaCode == jsStore.getInt("area")) {
					id.add(jsStore.getInt("id"));
					code.add(jsStore.getString("code"));
					name_th.add(jsStore.getString("name_th"));
					name_en.add(jsStore.getString("name_en"));
					tel.add(jsStore.getString("tel"));
					address_th.add(jsStore.getString("address_th"));
					address_en.add(jsStore.getString("address_en"));
					province.add(jsStore.getString("province"));
					postcode.add(jsStore.getString("postcode"));
					area.add(jsStore.getInt("area"));
					latitude.add(jsStore.getDouble("latitude"));
					longitude.add(jsStore.getDouble("longitude"));
					status.add(jsStore.getString("status"));
					if (!jsStore.isNull("manager")
							&& jsStore.get("manager") instanceof JSONObject) {
						manager.add(jsStore.getJSONObject("manager")
								.getJSONArray("rows"));
					} else {
						manager.add(null);
					}
				}
			}
			stores = new ModelStore(id, code, name_th, name_en, tel,
					address_th, address_en, province, postcode, area, latitude,
					longitude, status, manager);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return stores;
	}

	/**
	 * Converts an array of manager objects into parallel Vectors. The array is passed in directly,
	 * so the caller must first extract it from its enclosing object.
	 */
	public static ModelManager parseManager(JSONArray js_array) {
		ModelManager managers = null;
		try {
			Vector<Integer> id = new Vector<Integer>();
			Vector<Integer> store_id = new Vector<Integer>();
			Vector<String> name = new Vector<String>();
			Vector<String> surname = new Vector<String>();
			Vector<String> mobile = new Vector<String>();
			Vector<String> position = new Vector<String>();
			Vector<String> status = new Vector<String>();

			for (int i = 0; i < js_array.length(); i++) {
				JSONObject jsManager = js_array.getJSONObject(i);
				id.add(jsManager.getInt("id"));
				store_id.add(jsManager.getInt("store_id"));
				name.add(jsManager.getString("name"));
				surname.add(jsManager.getString("surname"));
				mobile.add(jsManager.getString("mobile"));
				position.add(jsManager.getString("position"));
				status.add(jsManager.getString("status"));
			}
			managers = new ModelManager(id, store_id, name, surname, mobile,
					position, status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return managers;
	}
	
	/**
	 * Merges promotions into a caller-supplied model. hFilePath is only checked for keys; each key
	 * is a promotion id as text. A known id is updated through setData. An unknown id has every
	 * field appended, plus its validity dates reformatted for display. A JSON or date error stops
	 * the loop, so later promotions are not processed.
	 */
	public static void parsePromotion(JSONArray js_array, ModelPromotion modelPromotion, Hashtable<String, String> hFilePath){
		// One parser instance is reused for every row's "valid_from" and "valid_to". It expects a
		// date, a space and a time with a 12-hour "hh" hour field.
		SimpleDateFormat dateFormatInput = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		try{
			for (int i = 0; i < js_array.length(); i++) {
				JSONObject jsPromotion = js_array.getJSONObject(i);
				// The id is converted to a String because the table's keys are Strings; a lookup
				// with the int value would never match. The update path does not pass the validity
				// dates, so an existing entry keeps the dates it was given when first added.
				if (hFilePath.containsKey (""+ jsPromotion.getInt("id") )) { // already known, update in place
					modelPromotion.setData(
							jsPromotion.getInt("id"),
							jsPromotion.getString("name_th"),
							jsPromotion.getString("name_en"),
							jsPromotion.getString("detail_th"),
							jsPromotion.getString("detail_en"),
							jsPromotion.getString("cover_fullpath"),
							jsPromotion.getString("zip_fullpath"),
							((!jsPromotion.isNull("manager")) ? jsPromotion.getJSONArray("manager") : null )
					);
				} else {
					// Fields are appended one call at a time. If an exception occurs part-way,
					// this row is left with only the fields appended before it.
					modelPromotion.addId(jsPromotion.getInt("id"));
					modelPromotion.addName_th(jsPromotion.getString("name_th"));
					modelPromotion.addName_en(jsPromotion.getString("name_en"));
					modelPromotion.addDetail_th(jsPromotion.getString("detail_th"));
					modelPromotion.addDetail_en(jsPromotion.getString("detail_en"));
					modelPromotion.addCover(jsPromotion.getString("cover_fullpath"));
					modelPromotion.addFile(jsPromotion.getString("zip_fullpath"));
					modelPromotion.addManager((!jsPromotion.isNull("manager") ? jsPromotion.getJSONArray("manager") : null ));
					
					// The time of day is dropped in the output: "dd MMM yy" gives a two-digit day,
					// a month abbreviation in the default locale and a two-digit year. A
					// ParseException here comes after the text fields were already appended for
					// this row.
					Date dateValidFrom = dateFormatInput.parse(jsPromotion.getString("valid_from"));
					modelPromotion.addValid_from (new SimpleDateFormat("dd MMM yy").format(dateValidFrom));

					Date dateValidTo = dateFormatInput.parse(jsPromotion.getString("valid_to"));
					modelPromotion.addValid_to (new SimpleDateFormat("dd MMM yy").format(dateValidTo));

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Builds the news model in array order. The cover path is prefixed with the media base URL.
	 * "manager" becomes null when the value is JSON null.
	 */
	public static ModelNews parseNews(JSONArray js_array) {
		ModelNews news = null;
		try {
			Vector<Integer> id = new Vector<Integer>();
			Vector<String> news_id = new Vector<String>();
			Vector<String> name_th = new Vector<String>();
			Vector<String> name_en = new Vector<String>();
			Vector<String> detail_th = new Vector<String>();
			Vector<String> detail_en = new Vector<String>();
			Vector<String> cover = new Vector<String>();
			Vector<String> created_at = new Vector<String>();
			Vector<JSONArray> manager = new Vector<JSONArray>();

			for (int i = 0; i < js_array.length(); i++) {
				JSONObject jsNews = js_array.getJSONObject(i);
				id.add(jsNews.getInt("id"));
				news_id.add(jsNews.getString("news_id"));
				name_th.add(jsNews.getString("name_th"));
				name_en.add(jsNews.getString("name_en"));
				detail_th.add(jsNews.getString("detail_th"));
				detail_en.add(jsNews.getString("detail_en"));
				cover.add("http://media.example/app" + jsNews.getString("cover"));
				// Only the text before the first space is kept, so a date followed by a time keeps
				// just the date. A value with no space is kept whole.
				created_at.add(jsNews.getString("created_at").split(" ")[0]);
				manager.add((!jsNews.isNull("manager") ? jsNews
						.getJSONArray("manager") : null));
			}
			news = new ModelNews(id, news_id, name_th, name_en, detail_th,
					detail_en, cover, created_at, manager);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return news;
	}

	/**
	 * Walks the array from last to first, so Vector index 0 holds the final array element. Ids 5,
	 * 7 and 9 become 9, 7 and 5. The raw array is stored unreversed, so Vector index i matches raw
	 * index length-1-i. Any exception, not only JSONException, returns null.
	 */
	public static ModelCoupons parseCoupons(JSONArray js_array) {
		ModelCoupons modelCoupons = null;
		try {
			Vector<Integer> id = new Vector<Integer>();
			Vector<String> promotion_code = new Vector<String>();
			Vector<String> promotion_category = new Vector<String>();
			Vector<Integer> type = new Vector<Integer>();
			Vector<String> expiry = new Vector<String>();
			Vector<String> reference = new Vector<String>();
			Vector<String> coupon_type = new Vector<String>();
			Vector<String> mechnic = new Vector<String>();
			Vector<String> price = new Vector<String>();
			Vector<String> member = new Vector<String>();
			Vector<String> product_detail = new Vector<String>();
			Vector<String> condition = new Vector<String>();
			Vector<String> segment = new Vector<String>();
			Vector<Integer> mc = new Vector<Integer>();
			Vector<String> valid_from = new Vector<String>();
			Vector<String> valid_to = new Vector<String>();
			Vector<String> logo = new Vector<String>();
			Vector<String> product_picture = new Vector<String>();
			Vector<String> coupon_channel = new Vector<String>();
			Vector<String> is_open = new Vector<String>();


			for (int i = js_array.length() - 1; i >= 0; i--) {
				JSONObject jsCoupons = js_array.getJSONObject(i);
				id.add(jsCoupons.getInt("id"));
				promotion_code.add(jsCoupons.getString("promotion_code"));
				promotion_category.add(jsCoupons
						.getString("promotion_category"));
				type.add(jsCoupons.getInt("type"));
				expiry.add(jsCoupons.getString("expiry"));
				reference.add(jsCoupons.getString("reference"));
				coupon_type.add(jsCoupons.getString("coupon_type_title"));
				mechnic.add(jsCoupons.getString("mechnic"));
				price.add(jsCoupons.getString("price"));
				member.add(jsCoupons.getString("member"));
				product_detail.add(jsCoupons.getString("product_detail"));
				condition.add(jsCoupons.getString("condition"));
				segment.add(jsCoupons.getString("segment"));
				mc.add(jsCoupons.getInt("mc"));
				valid_from.add(jsCoupons.getString("valid_from"));
				valid_to.add(jsCoupons.getString("valid_to"));
				// Only the logo is checked for the base URL. The same decision is then applied to
				// product_picture: if the logo already carries the prefix, the picture is used as
				// given.
				if (!jsCoupons.getString("logo").startsWith("http://media.example/app")) {
					logo.add ("http://media.example/app" + jsCoupons.getString("logo"));
					product_picture.add("http://media.example/app" + jsCoupons.getString("product_picture"));
				} else {
					logo.add (jsCoupons.getString("logo"));
					product_picture.add( jsCoupons.getString("product_picture"));
				}
				coupon_channel.add( jsCoupons.getString("coupon_channel"));
				is_open.add(jsCoupons.getString("is_open"));


			}
			modelCoupons = new ModelCoupons(id, promotion_code,
							promotion_category, type, expiry, reference,
							coupon_type, mechnic, price, member, product_detail,
							condition, segment, mc, valid_from, valid_to,logo,product_picture,coupon_channel,is_open);
			modelCoupons.setRawData(js_array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return modelCoupons;
	}
	
	/**
	 * Like parseCoupons, but skips every coupon whose id is a key in hId; the Boolean values are
	 * never read. With ids 5, 7 and 9 and key 7 in hId, the id Vector is 9 then 5. The raw array
	 * passed to setRawData still contains the skipped coupons, so its indices do not line up with
	 * the Vectors.
	 */
	public static ModelCoupons parseCouponsWithException(JSONArray js_array, Hashtable<Integer, Boolean> hId) {
		ModelCoupons modelCoupons = null;
		try {
			Vector<Integer> id = new Vector<Integer>();
			Vector<String> promotion_code = new Vector<String>();
			Vector<String> promotion_category = new Vector<String>();
			Vector<Integer> type = new Vector<Integer>();
			Vector<String> expiry = new Vector<String>();
			Vector<String> reference = new Vector<String>();
			Vector<String> coupon_type = new Vector<String>();
			Vector<String> mechnic = new Vector<String>();
			Vector<String> price = new Vector<String>();
			Vector<String> member = new Vector<String>();
			Vector<String> product_detail = new Vector<String>();
			Vector<String> condition = new Vector<String>();
			Vector<String> segment = new Vector<String>();
			Vector<Integer> mc = new Vector<Integer>();
			Vector<String> valid_from = new Vector<String>();
			Vector<String> valid_to = new Vector<String>();
			Vector<String> logo = new Vector<String>();
			Vector<String> product_picture = new Vector<String>();
			Vector<String> coupon_channel = new Vector<String>();
			Vector<String> is_open = new Vector<String>();


			for (int i = js_array.length() - 1; i >= 0; i--) {
				JSONObject jsCoupons = js_array.getJSONObject(i);
				if (!hId.containsKey (jsCoupons.getInt("id"))){
					String coupon_title = jsCoupons.getString("coupon_type_title");
					// A missing title already throws from getString. This check covers a title
					// given as the literal text "null", which is stored as an empty string.
					if (coupon_title==null || "null".equals(coupon_title)) coupon_title = "";

					id.add(jsCoupons.getInt("id"));
					promotion_code.add(jsCoupons.getString("promotion_code"));
					promotion_category.add(jsCoupons
							.getString("promotion_category"));
					type.add(jsCoupons.getInt("type"));
					expiry.add(jsCoupons.getString("expiry"));
					reference.add(jsCoupons.getString("reference"));
					coupon_type.add(coupon_title);
					mechnic.add(jsCoupons.getString("mechnic"));
					price.add(jsCoupons.getString("price"));
					member.add(jsCoupons.getString("member"));
					product_detail.add(jsCoupons.getString("product_detail"));
					condition.add(jsCoupons.getString("condition"));
					segment.add(jsCoupons.getString("segment"));
					mc.add(jsCoupons.getInt("mc"));
					valid_from.add(jsCoupons.getString("valid_from"));
					valid_to.add(jsCoupons.getString("valid_to"));
					if (!jsCoupons.getString("logo").startsWith("http://media.example/app")) {
						logo.add ("http://media.example/app" + jsCoupons.getString("logo"));
						product_picture.add("http://media.example/app" + jsCoupons.getString("product_picture"));
					} else {
						logo.add (jsCoupons.getString("logo"));
						product_picture.add( jsCoupons.getString("product_picture"));
					}
					coupon_channel.add( jsCoupons.getString("coupon_channel"));
					// A missing or unreadable "is_open" is stored as an empty string instead of
					// failing the parse, which keeps this Vector the same length as the others.
					try{
						is_open.add(jsCoupons.getString("is_open"));
					}catch(Exception e){
						is_open.add("");
					}
				}

			}



			modelCoupons = new ModelCoupons(id, promotion_code,
					promotion_category, type, expiry, reference,
					coupon_type, mechnic, price, member, product_detail,
					condition, segment, mc, valid_from, valid_to,logo,product_picture,coupon_channel,is_open);
			modelCoupons.setRawData(js_array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return modelCoupons;
	}

	/**
	 * Field names are remapped: "name" fills the Thai Vector and "name_1" fills the English one.
	 */
	public static ModelProvince parseProvince(JSONArray js_array) {
		ModelProvince province = null;
		try {
			Vector<Integer> id = new Vector<Integer>();
			Vector<String> name_th = new Vector<String>();
			Vector<String> name_en = new Vector<String>();

			for (int i = 0; i < js_array.length(); i++) {
				JSONObject jsProvince = js_array.getJSONObject(i);
				id.add(jsProvince.getInt("id"));
				name_th.add(jsProvince.getString("name"));
				name_en.add(jsProvince.getString("name_1"));
			}
			province = new ModelProvince(id, name_th, name_en);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return province;
	}
	
	/**
	 * Appends each notification to the given model without checking for duplicates, so parsing the
	 * same array twice adds every entry twice. On a JSONException the entries already appended
	 * stay in the model.
	 */
	public static void parseNotification(JSONArray js_array, ModelNotification mModelNotification) {
		try {
			for (int i = 0; i < js_array.length(); i++) {
				JSONObject jsNotification = js_array.getJSONObject(i);
				mModelNotification.addId(jsNotification.getInt("id"));
				mModelNotification.addText(jsNotification.getString("text"));
				mModelNotification.addStatus(jsNotification.getString("status"));
				mModelNotification.addToken(jsNotification.getString("token"));
				mModelNotification.addUser_type(jsNotification.getString("user_type"));
				mModelNotification.addCreated_at(jsNotification.getString("created_at"));
				mModelNotification.addUser_no(jsNotification.getString("user_no"));
				mModelNotification.addUser_id(jsNotification.getString("user_id"));
				mModelNotification.addType(jsNotification.getString("type"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

    /**
     * Reads one notification object. "status" becomes true only for the exact text "y"; any other
     * value gives false. A missing or null "choice" is replaced by an empty JSONArray, so the
     * model always receives an array. The three empty strings are passed as fixed values. A
     * missing id, message, image, image_fullpath, status or type returns null.
     */
    public static ModelNotificationDetail parseNotificationDetail (JSONObject json) {
        ModelNotificationDetail notification = null;
        try{
            notification = new ModelNotificationDetail(
                    json.getString("id"),
                    json.getString("message"),
                    json.getString("image"),
                    json.getString("image_fullpath"),
                    (json.getString("status").equals("y")) ? true : false,
                    ( (json.has("choice")) &&  (!json.isNull("choice")) ) ? json.getJSONArray("choice") : new JSONArray(),
                    "","","",
                    json.getInt("type")
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notification;
    }
}
