/*
 * Keeps provinces as three parallel Vectors indexed together, and can export the Thai or English
 * names as plain arrays in list order.
 */
package com.syvonix.model;

import java.util.Vector;

public class ModelProvince extends AdvanceModel {
	private static final long serialVersionUID = 237205235606990280L;
	private Vector<Integer> id;
	private Vector<String> name_th;
	private Vector<String> name_en;

	public ModelProvince(Vector<Integer> id, Vector<String> name_th,
			Vector<String> name_en) {
		super();
		this.id = id;
		this.name_th = name_th;
		this.name_en = name_en;
	}

	public int getId(int index) {
		return id.get(index);
	}

	public String getName_th(int index) {
		return name_th.get(index);
	}

	public String getName_en(int index) {
		return name_en.get(index);
	}
	
	/**
	 * Copies the names into a new array sized to the Vector, so changing the array leaves the
	 * Vector unchanged. An empty Vector gives an empty array.
	 */
	public String[] toArrayTh(){
		String[] strNameTh = new String[this.name_th.size()];
		this.name_th.copyInto(strNameTh);
		return strNameTh;
	}
	
	public String[] toArrayEn(){
		String[] strNameEn = new String[this.name_en.size()];
		this.name_en.copyInto(strNameEn);
		return strNameEn;
	}
	
	public int getCount() {
		return id != null ? id.size() : 0;
	}
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
