/*
 * Stores a list of coupons column by column: each attribute sits in its own Vector, and one coupon
 * is the set of entries sharing an index across all twenty Vectors. Lookups go from a coupon id to
 * an index through getIndexOfCouponId or removeCouponId, then through the per-index getters.
 * Removing and clearing touch every Vector together so the indexes stay aligned. If one Vector
 * fell out of step, later getters would return another coupon's data or throw. The JSON array the
 * lists came from can be kept alongside through setRawData.
 */
package com.syvonix.model;

import java.util.Vector;

import org.json.JSONArray;

public class ModelCoupons extends AdvanceModel {
	private static final long serialVersionUID = -2135658753726803374L;
	
	/**
	 * Coupon ids. getCount, containsCoupon and the index lookups use only this Vector, so its size
	 * defines how many coupons there are.
	 */
	private Vector<Integer> id;
	private Vector<String> promotion_code;
	private Vector<String> promotion_category;
	private Vector<Integer> type;
	private Vector<String> expiry;
	private Vector<String> reference;
	private Vector<String> coupon_type;
	private Vector<String> mechnic;
	private Vector<String> price;
	private Vector<String> member;
	private Vector<String> product_detail;
	private Vector<String> condition;
	private Vector<String> segment;
	private Vector<Integer> mc;
	private Vector<String> valid_from;
	private Vector<String> valid_to;
	private Vector<String> logo;
	private Vector<String> product_picture;
	private Vector<String> coupon_channel;
	private Vector<String> is_open;
	
	/**
	 * Kept apart from the Vectors and not changed by removeCoupon or clearAll, so after a removal
	 * it can differ from them.
	 */
	private JSONArray jsRawData;

	/**
	 * Keeps the given Vectors themselves rather than copies, so later removals here also change
	 * the caller's Vectors. Each should have the same length and order as id.
	 */
	public ModelCoupons(Vector<Integer> id, Vector<String> promotion_code, 
			Vector<String> promotion_category, Vector<Integer> type, 
			Vector<String> expiry, Vector<String> reference, 
			Vector<String> coupon_type,	Vector<String> mechnic, 
			Vector<String> price, Vector<String> member, 
			Vector<String> product_detail, Vector<String> condition, 
			Vector<String> segment, Vector<Integer> mc, 
			Vector<String> valid_from, Vector<String> valid_to, 
			Vector<String> logo, Vector<String> product_picture, 
			Vector<String> coupon_channel, Vector<String> is_open) {
		super();
		this.id = id;
		this.promotion_code = promotion_code;
		this.promotion_category = promotion_category;
		this.type = type;
		this.expiry = expiry;
		this.reference = reference;
		this.coupon_type = coupon_type;
		this.mechnic = mechnic;
		this.price = price;
		this.member = member;
		this.product_detail = product_detail;
		this.condition = condition;
		this.segment = segment;
		this.mc = mc;
		this.valid_from = valid_from;
		this.valid_to = valid_to;
		this.logo = logo;
		this.product_picture = product_picture;
		this.coupon_channel = coupon_channel;
		this.is_open = is_open;
	}

	/**
	 * Unboxes the stored Integer, so a null entry throws NullPointerException. An index outside
	 * 0..getCount()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public int getId(int index) {
		return id.get(index);
	}

	public String getPromotion_code(int index) {
		return promotion_code.get(index);
	}

	public String getPromotion_category(int index) {
		return promotion_category.get(index);
	}

	public int getType(int index) {
		return type.get(index);
	}

	public String getExpiry(int index) {
		return expiry.get(index);
	}

	public String getReference(int index) {
		return reference.get(index);
	}

	public String getCoupon_type(int index) {
		return coupon_type.get(index);
	}

	public String getMechnic(int index) {
		return mechnic.get(index);
	}

	public String getPrice(int index) {
		return price.get(index);
	}

	public String getMember(int index) {
		return member.get(index);
	}

	public String getProduct_detail(int index) {
		return product_detail.get(index);
	}

	public String getCondition(int index) {
		return condition.get(index);
	}

	public String getSegment(int index) {
		return segment.get(index);
	}

	public int getMc(int index) {
		return mc.get(index);
	}

	public String getValid_from(int index) {
		return valid_from.get(index);
	}

	public String getValid_to(int index) {
		return valid_to.get(index);
	}

	public String getLogo(int index) {
		return logo.get(index);
	}

	public String getProduct_picture(int index) {
		return product_picture.get(index);
	}

	public String getCouponChannel(int index) {
		return coupon_channel.get(index);
	}

	/**
	 * Returns the stored String as it is rather than converting it to a boolean.
	 */
	public String isOpen(int index) {
		return is_open.get(index);
	}
	
	public JSONArray getRawData() {
		return jsRawData;
	}
	
	public void setRawData(JSONArray jsRawData) {
		this.jsRawData = jsRawData;
	}
	
	/**
	 * The int is boxed and matched with equals, so this compares values, not identity; hasId does
	 * the same.
	 */
	public boolean containsCoupon(int couponId) {
		return this.id.contains(couponId);
	}
	
	/**
	 * Takes a position, not a coupon id. With ids [7, 9, 12], removeCoupon(1) drops coupon 9 from
	 * every Vector, and coupon 12 moves to index 1.
	 */
	public void removeCoupon(int index) {
		this.id.remove(index);
		this.promotion_code.remove(index);
		this.promotion_category.remove(index);
		// On a Vector<Integer>, passing an int picks remove(int index), so the element at that
		// position goes, not the element whose value equals index.
		this.type.remove(index);
		this.expiry.remove(index);
		this.reference.remove(index);
		this.coupon_type.remove(index);
		this.mechnic.remove(index);
		this.price.remove(index);
		this.member.remove(index);
		this.product_detail.remove(index);
		this.condition.remove(index);
		this.segment.remove(index);
		this.mc.remove(index);
		this.valid_from.remove(index);
		this.valid_to.remove(index);
		this.logo.remove(index);
		this.product_picture.remove(index);
		this.coupon_channel.remove(index);
		// is_open is the only Vector checked for null before removing.
		if(this.is_open != null) this.is_open.remove(index);
	}
	
	/**
	 * Turns a coupon id into its position first. An absent id gives -1 and nothing is removed;
	 * with duplicate ids only the first match goes.
	 */
	public void removeCouponId(int couponId) {
		int index = this.id.indexOf(couponId);
		if(index != -1) {
			removeCoupon(index);
		}
	}
	
	/**
	 * A null id Vector counts as zero coupons instead of throwing.
	 */
	public int getCount() {
		return id != null ? id.size() : 0;
	}
	
	public boolean hasId(int couponId) {
		return this.id.contains(couponId);
	}
	
	/**
	 * Returns -1 when the id is absent, which the per-index getters reject as an index.
	 */
	public int getIndexOfCouponId(int couponId) {
		return this.id.indexOf(couponId);
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	/**
	 * Empties each non-null Vector in place, so the Vectors passed to the constructor become empty
	 * for the caller too. The raw JSON array is left as it was.
	 */
	public void clearAll() {
		if(this.id != null) this.id.clear();
		if(this.promotion_code != null) this.promotion_code.clear();
		if(this.promotion_category != null) this.promotion_category.clear();
		if(this.type != null) this.type.clear();
		if(this.expiry != null) this.expiry.clear();
		if(this.reference != null) this.reference.clear();
		if(this.coupon_type != null) this.coupon_type.clear();
		if(this.mechnic != null) this.mechnic.clear();
		if(this.price != null) this.price.clear();
		if(this.member != null) this.member.clear();
		if(this.product_detail != null) this.product_detail.clear();
		if(this.condition != null) this.condition.clear();
		if(this.segment != null) this.segment.clear();
		if(this.mc != null) this.mc.clear();
		if(this.valid_from != null) this.valid_from.clear();
		if(this.valid_to != null) this.valid_to.clear();
		if(this.logo != null) this.logo.clear();
		if(this.product_picture != null) this.product_picture.clear();
		if(this.coupon_channel != null) this.coupon_channel.clear();
		if(this.is_open != null) this.is_open.clear();
	}
}
