/*
 * Holds a list of stores as fourteen parallel Vectors, where one store is the set of entries at a
 * shared index. The getters read one column at that index, and each store also carries a JSON
 * array of managers. The constructor keeps the caller's Vectors, so getCount, based on id alone,
 * matches the other columns only if they all have id's length.
 */
package com.syvonix.model;

import java.util.Vector;

import org.json.JSONArray;

public class ModelStore extends AdvanceModel {
	private static final long serialVersionUID = 496037240431948669L;
	
	private Vector<Integer> id;
	private Vector<String> code;
	private Vector<String> name_th;
	private Vector<String> name_en;
	private Vector<String> tel;
	private Vector<String> address_th;
	private Vector<String> address_en;
	private Vector<String> province;
	private Vector<String> postcode;
	private Vector<Integer> area;
	private Vector<Double> latitude;
	private Vector<Double> longitude;
	private Vector<String> status;
	private Vector<JSONArray> manager;

	/**
	 * Parameters follow the field order exactly; latitude and longitude are Vectors of Double and
	 * are read back as double.
	 */
	public ModelStore(Vector<Integer> id, Vector<String> code,
			Vector<String> name_th, Vector<String> name_en,
			Vector<String> tel, Vector<String> address_th,
			Vector<String> address_en, Vector<String> province,
			Vector<String> postcode, Vector<Integer> area,
			Vector<Double> latitude, Vector<Double> longitude,
			Vector<String> status, Vector<JSONArray> manager) {
		super();
		this.id = id;
		this.code = code;
		this.name_th = name_th;
		this.name_en = name_en;
		this.tel = tel;
		this.address_th = address_th;
		this.address_en = address_en;
		this.province = province;
		this.postcode = postcode;
		this.area = area;
		this.latitude = latitude;
		this.longitude = longitude;
		this.status = status;
		this.manager = manager;
	}

	public int getId(int index) {
		return id.get(index);
	}

	public String getCode(int index) {
		return code.get(index);
	}

	public String getName_th(int index) {
		return name_th.get(index);
	}

	public String getName_en(int index) {
		return name_en.get(index);
	}

	public String getTel(int index) {
		return tel.get(index);
	}

	public String getAddress_th(int index) {
		return address_th.get(index);
	}

	public String getAddress_en(int index) {
		return address_en.get(index);
	}

	public String getProvince(int index) {
		return province.get(index);
	}

	public String getPostcode(int index) {
		return postcode.get(index);
	}

	/**
	 * Unboxes the stored Integer. A null entry throws NullPointerException, and an index beyond
	 * getCount()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public int getArea(int index) {
		return area.get(index);
	}

	/**
	 * Unboxes to double, so a null coordinate throws NullPointerException instead of returning 0.
	 */
	public double getLatitude(int index) {
		return latitude.get(index);
	}

	public double getLongitude(int index) {
		return longitude.get(index);
	}

	public String getStatus(int index) {
		return status.get(index);
	}

	public JSONArray getManager(int index) {
		return manager.get(index);
	}
	
	/**
	 * A null id Vector counts as an empty list.
	 */
	public int getCount() {
		return id != null ? id.size() : 0;
	}
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
