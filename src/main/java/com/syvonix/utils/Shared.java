/*
 * Stores and reads single app settings and member data in Android shared preferences, with one
 * static commit/get pair per value. Each pair uses one enum key's value both as the name of its
 * own private preferences file and as the entry key inside that file. Every value therefore lives
 * in a separate file, and a getter sees only what its matching commit wrote. Writes go through
 * commit(), which finishes the write before returning. Each getter returns a fixed default when
 * nothing is stored.
 */
package com.syvonix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Declared abstract and holds only static methods, so callers use it without creating an instance.
 */
public abstract class Shared
{
	public static void commitMemberId(Context context, String memberId)
	{
		// The file name and the entry key come from the same enum value; changing one without the
		// other would make getMemberId read a different entry than this method writes.
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_ACCOUNTID.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_ACCOUNTID.getValue(), memberId);
		// commit() writes synchronously on the calling thread, and its boolean result is not
		// checked here.
		editor.commit();
	}

	public static String getMemberId(Context context)
	{
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_ACCOUNTID.getValue(), Context.MODE_PRIVATE);

		// Returns an empty string when no member id has been committed, so callers test for ""
		// rather than null.
		return preference.getString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_ACCOUNTID.getValue(), "");
	}

    public static void commitUsername(Context context, String username)
    {
        SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_USERNAME.getValue(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Passing a null username to putString removes the entry, so getUsername then returns the
        // empty default.
        editor.putString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_USERNAME.getValue(), username);
        editor.commit();
    }
    public static String getUsername(Context context)
    {
        SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_USERNAME.getValue(), Context.MODE_PRIVATE);

        return preference.getString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_USERNAME.getValue(), "");
    }

    public static void commitMemberDetail(Context context, String memberDetailJson)
    {
        SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_MEMBER_DETAIL.getValue(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // The string is stored exactly as given, with no parsing here, so getMemberDetail returns
        // the same text or "" if none was committed.
        editor.putString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_MEMBER_DETAIL.getValue(), memberDetailJson);
        editor.commit();
    }
    public static String getMemberDetail(Context context)
    {
        SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_MEMBER_DETAIL.getValue(), Context.MODE_PRIVATE);

        return preference.getString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_MEMBER_DETAIL.getValue(), "");
    }

    public static void commitLang(Context context, String lang)
    {
        SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_LANG.getValue(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_LANG.getValue(), lang);
        editor.commit();
    }

    public static String getLang(Context context)
    {
        SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_LANG.getValue(), Context.MODE_PRIVATE);

        return preference.getString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_LANG.getValue(), "");
    }

    public static void commitPromotionName(Context context, String id, String name)
    {
        SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_PROMOTION_NAME.getValue(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Each promotion gets its own entry in one shared file: the key is the enum value, an
        // underscore and the id. For example, id "12" gives the enum value followed by "_12", and
        // committing another id leaves earlier names in place. A null id becomes the text "null"
        // in the key.
        editor.putString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_PROMOTION_NAME.getValue()+"_"+id, name);
        editor.commit();
    }

    public static String getPromotionName(Context context, String id)
    {
        SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_PROMOTION_NAME.getValue(), Context.MODE_PRIVATE);

        // An id with no stored name returns "Promotion:Promotion" rather than an empty string.
        return preference.getString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_PROMOTION_NAME.getValue()+"_"+id, "Promotion:Promotion");
    }

	public static void commitInuseCoupon(Context context, String inuseCoupon)
	{
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_INUSE_COUPON.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_INUSE_COUPON.getValue(), inuseCoupon);
		editor.commit();
	}

	public static String getInuseCoupon(Context context)
	{
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_INUSE_COUPON.getValue(), Context.MODE_PRIVATE);

		// Defaults to "[]" instead of the empty string used by most getters in this class.
		return preference.getString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_INUSE_COUPON.getValue(), "[]");
	}

	public static void commitRegistrationId(Context context, String pregistarationId)
	{
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_REGISTRATION_ID.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_REGISTRATION_ID.getValue(), pregistarationId);
		editor.commit();
	}

	public static String getRegistrationId(Context context)
	{
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_REGISTRATION_ID.getValue(), Context.MODE_PRIVATE);

		return preference.getString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_REGISTRATION_ID.getValue(), "");
	}

	public static void commitIdCard(Context context, String idCard)
	{
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_ID_CARD.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_ID_CARD.getValue(), idCard);
		editor.commit();
	}

	public static String getIdCard(Context context)
	{
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_ID_CARD.getValue(), Context.MODE_PRIVATE);

		return preference.getString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_ID_CARD.getValue(), "");
	}

	public static void commitNumberNewSurvey(Context context, int number)
	{
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_NUMBER_NEW_SURVEY.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		// Stored with putInt, so this entry must be read back with getInt; reading it with
		// getString would throw a ClassCastException.
		editor.putInt(Enum.PREFS_KEY.SYVONIX_PREFERENCE_NUMBER_NEW_SURVEY.getValue(), number);
		editor.commit();
	}

	/**
	 * The int from getInt is boxed on return, so the result is never null; 0 also means that
	 * nothing was committed.
	 */
	public static Integer getNumberNewSurvey(Context context)
	{
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_NUMBER_NEW_SURVEY.getValue(), Context.MODE_PRIVATE);

		return preference.getInt(Enum.PREFS_KEY.SYVONIX_PREFERENCE_NUMBER_NEW_SURVEY.getValue(), 0);
	}
	/**
	 * The value is stored as a plain string and replaces any earlier value.
	 */
	public static void commitCouponTypeChanged(Context context, String changedCouponIds)
	{
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_COUPON_TYPE_CHANGED.getValue(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_COUPON_TYPE_CHANGED.getValue(), changedCouponIds);
		editor.commit();
	}

	public static String getCouponTypeChanged(Context context)
	{
		SharedPreferences preference = context.getSharedPreferences(Enum.PREFS_KEY.SYVONIX_PREFERENCE_COUPON_TYPE_CHANGED.getValue(), Context.MODE_PRIVATE);

		// When the entry is absent this returns "-1" rather than "", which callers can check for.
		return preference.getString(Enum.PREFS_KEY.SYVONIX_PREFERENCE_COUPON_TYPE_CHANGED.getValue(), "-1");
	}
}
