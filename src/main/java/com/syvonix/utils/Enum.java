/*
 * Central constants for the app: keys for shared preferences, web-service endpoint URLs, area
 * codes, Intent or Bundle extra keys, and language codes. Each enum wraps one value and exposes it
 * through getValue(), so callers write Enum.URLS.URL_LOGIN.getValue() instead of a literal.
 * Several URL entries hold %s placeholders that are filled positionally by format-style
 * substitution. The one mutable member, lang, is a static String shared across the whole process.
 */
package com.syvonix.utils;

/*
 * This enum class is decleacre enum define 
 * for use in application and avoid string read only
 * 
 * */
public class Enum {

	//list key for share reference preference
	public static enum PREFS_KEY {
		/**
		 * Each preference key stores a string equal to its constant name, except the survey-count
		 * key below.
		 */
		SYVONIX_PREFERENCE_ACCOUNTID("SYVONIX_PREFERENCE_ACCOUNTID"),
		SYVONIX_PREFERENCE_USERNAME("SYVONIX_PREFERENCE_USERNAME"),
		SYVONIX_PREFERENCE_MEMBER_DETAIL("SYVONIX_PREFERENCE_MEMBER_DETAIL"),
		SYVONIX_PREFERENCE_LANG("SYVONIX_PREFERENCE_LANG"),
		SYVONIX_PREFERENCE_PROMOTION_NAME("SYVONIX_PREFERENCE_PROMOTION_NAME"),
		SYVONIX_PREFERENCE_INUSE_COUPON("SYVONIX_PREFERENCE_INUSE_COUPON"),
		SYVONIX_PREFERENCE_REGISTRATION_ID("SYVONIX_PREFERENCE_REGISTRATION_ID"),
		SYVONIX_PREFERENCE_ID_CARD("SYVONIX_PREFERENCE_ID_CARD"),
		/**
		 * The stored key is "SYVONIX_PREFERENCE_NEW_SURVEY", not the constant's own name, so
		 * lookups must go through getValue() rather than name().
		 */
		SYVONIX_PREFERENCE_NUMBER_NEW_SURVEY("SYVONIX_PREFERENCE_NEW_SURVEY"),
		SYVONIX_PREFERENCE_COUPON_TYPE_CHANGED("SYVONIX_PREFERENCE_COUPON_TYPE_CHANGED");
		
		private String prefs_key;
		
		private PREFS_KEY(String val) {
			this.prefs_key = val;
		}
		
		public String getValue() {
			return this.prefs_key;
		}
	}
	
	/**
	 * Every endpoint shares the host and /mobileapp/api path also held in str_url_prefix and
	 * str_staging_url.
	 */
	public static enum URLS {
		//account
				URL_LOGIN("https://ws.retail.example/mobileapp/api/auth/login"),
				/**
				 * Takes two values, for p and then limit; for example, formatting with 2 and 20
				 * yields "...items/?p=2&limit=20&platform=android&format=json".
				 */
				URL_STORE("https://ws.retail.example/mobileapp/api/store/items/?p=%s&limit=%s&platform=android&format=json"),
				URL_STORE_DETAIL("https://ws.retail.example/mobileapp/api/store/item/?format=json&id=%s"),
				
				URL_PROMOTION("https://ws.retail.example/mobileapp/api/promotion/items/?format=json"),
				URL_NEWS("https://ws.retail.example/mobileapp/api/news/items/?format=json"),
				
				URL_COUPONS("https://ws.retail.example/mobileapp/api/coupon/items/?format=json&card_no=%s&status=wait"),
				/**
				 * Entries without %s, like this one, are complete as written and need no
				 * formatting.
				 */
				URL_COUPONS_LIST("https://ws.retail.example/mobileapp/api/coupon/list_items"),
				URL_COUPON_OPEN("https://ws.retail.example/mobileapp/api/coupon/open/"),
				URL_COUPON_SCAN_CODE("https://ws.retail.example/mobileapp/api/coupon/scancode/"),
				URL_PUSH_USED_COUPONS("https://ws.retail.example/mobileapp/api/coupon/used/"),
				/**
				 * Three placeholders, filled in order for card_no, coupon_id and scan.
				 */
				URL_SCAN_COUPON("https://ws.retail.example/mobileapp/api/coupon/scan?card_no=%s&coupon_id=%s&scan=%s"),
				URL_ECOUPON_READALL("https://ws.retail.example/mobileapp/api/coupon/openall"),
				
				URL_REGIS_PUSH("https://ws.retail.example/mobileapp/api/auth/device"),
				URL_GET_PROVINCE("https://ws.retail.example/mobileapp/api/other/provinces/"),
				URL_EDIT_PROFILE("https://ws.retail.example/mobileapp/api/member/profile/"),
				URL_REMOVE_PROFILE("https://ws.retail.example/mobileapp/api/member/profile_removeimage"),
				/**
				 * Takes card_no first and page second.
				 */
				URL_NOTIFICATION_LIST("https://ws.retail.example/mobileapp/api/notification/list?card_no=%s&page=%s"),
				URL_NOTIFICATION_DETAIL("https://ws.retail.example/mobileapp/api/survey/item?card_no=%s&id=%s"),
				URL_NOTIFICATION_REPLY("https://ws.retail.example/mobileapp/api/survey/reply"),
				URL_SEND_OTP("https://ws.retail.example/mobileapp/api/auth/SendOTP"),
				URL_CHECK_OTP("https://ws.retail.example/mobileapp/api/auth/CheckOTP");
				
				private String url;
				
				private URLS(String url) {
					this.url = url;
				}
				
				public String getValue() {
					return this.url;
				}
	}
	
	/**
	 * Each code equals ordinal() + 1, so BANGKOK is 1 and NORTH_EAST is 7; inserting a constant
	 * mid-list keeps the stored codes but shifts the ordinals.
	 */
	public static enum AREA_CODE {
		BANGKOK(1),
		CENTER(2),
		NORTH(3),
		EAST(4),
		WEST(5),
		SOUTH(6),
		NORTH_EAST(7);
		
		private int area_code;
		
		private AREA_CODE(int code) {
			this.area_code = code;
		}
		
		public int getValue() {
			return this.area_code;
		}
	}
	
	/**
	 * Lower-case strings used as extra keys; sender and receiver must use the same constant so the
	 * string matches.
	 */
	public static enum BUNDLE_KEY {
		KEY_STORE_ID("store_id"),
		KEY_STORE_NAME("store_name"),
		KEY_STORE_ADDRESS("store_address"),
		KEY_STORE_PHONE("store_phone"),
		KEY_STORE_FAX("store_fax"),
		KEY_STORE_LAT("store_lat"),
		KEY_STORE_LNG("store_lng"),
		KEY_MY_LAT("my_lat"),
		KEY_MY_LNG("my_lng"),
		KEY_AREA("area"),
		KEY_MODEL_STORE("modelstore"),
		KEY_URL("url"),
		KEY_FILE_PATH("file_path"),
		KEY_NEWS_TITLE("news_title"),
		KEY_NEWS_COVER("news_cover"),
		KEY_NEWS_DESC("news_desc"),
		KEY_INUSE("inuse"),
		KEY_POSITION("position"),
		KEY_RAWDATA("rawdata"),
		KEY_RAWDATA_EXCEPTION("rawdata_exception"),
		KEY_INUSE_COUPON_TO_GEN("inuse_coupon_togen"),
		KEY_INUSE_COUPON_ID("inuse_coupon_id"),
		KEY_MEMO_GALLERY_SELECT("memo_gallery_select"),
		KEY_MEMO_GALLERY_INDEX("memo_gallery_index"),
		KEY_MEMO_PROJECT_NAME("memo_project_name"),
		KEY_MEMO_SELECT_FROM_GALLERY("memo_select_from_gallery"),
		KEY_MEMO_GALLERY_RESULT("memo_gallery_result"),
		KEY_MEMO_IS_EDIT_GALLERY("memo_is_edit_gallery"),
		KEY_TUTORIAL_SUB_ID("tutorial_sub_id"),
		/**
		 * The stored key is "switch_to_coupon_selected", which drops "tab" from the constant's
		 * name.
		 */
		KEY_SWITCH_TAB_TO_COUPON_SELECTED("switch_to_coupon_selected"),
		KEY_LOGIN_TO_USE_COUPON("login_to_use_coupon"),
		KEY_NOTIFICATION_ID("notification_id");
			private String bundle_key;
			
		private BUNDLE_KEY(String val) {
			this.bundle_key = val;
		}
		
		public String getValue() {
			return this.bundle_key;
		}
	}
	
	/**
	 * Prefix of str_staging_url and of every URLS entry.
	 */
	public static final String str_url_prefix = "https://ws.retail.example/mobileapp";
	public static final String str_staging_url = "https://ws.retail.example/mobileapp/api/";
	
	/**
	 * Starts as "th", the same string as LANG.TH.getValue(); it is a plain String, so any value
	 * can be assigned, not only LANG values.
	 */
	public static String lang = "th";
	
	public enum LANG {
		EN("en"), TH("th");
		
		private String lang;
		
		private LANG(String lang) {
			this.lang = lang;
		}
		
		public String getValue() {
			return this.lang;
		}
	}
}
