/*
 * Holds a list of news items as parallel Vectors indexed together, with Thai and English texts
 * side by side. The English getters fall back to the Thai text when the English entry is the
 * literal string "null". Each item can also carry a JSON array of managers.
 */
package com.syvonix.model;

import java.util.Vector;

import org.json.JSONArray;

public class ModelNews extends AdvanceModel {
	private static final long serialVersionUID = -2135658753726803374L;
	
	private Vector<Integer> id;
	private Vector<String> news_id;
	private Vector<String> name_th;
	private Vector<String> name_en;
	private Vector<String> detail_th;
	private Vector<String> detail_en;
	private Vector<String> cover;
	private Vector<JSONArray> manager;
	private Vector<String> created_at;

	/**
	 * created_at comes before manager here, although the fields declare them the other way round.
	 * The Vectors are kept, not copied.
	 */
	public ModelNews(Vector<Integer> id, Vector<String> news_id, 
			Vector<String> name_th, Vector<String> name_en, 
			Vector<String> detail_th,Vector<String> detail_en, 
			Vector<String> cover, Vector<String> created_at,
			Vector<JSONArray> manager) {
		super();
		this.id = id;
		this.news_id = news_id;
		this.name_th = name_th;
		this.name_en = name_en;
		this.detail_th = detail_th;
		this.detail_en = detail_en;
		this.cover = cover;
		this.manager = manager;
		this.created_at = created_at;
	}

	public int getId(int index) {
		return id.get(index);
	}

	public String getNews_id(int index) {
		return news_id.get(index);
	}

	public String getName_th(int index) {
		return name_th.get(index);
	}

	/**
	 * Compares with the four-letter string "null", not a null reference. For an entry stored as
	 * "null", the Thai name at the same index is returned; a real null entry throws
	 * NullPointerException.
	 */
	public String getName_en(int index) {
		return name_en.get(index).equals("null") ? 
				name_th.get(index) : name_en.get(index);
	}
	
	public String getDetail_th(int index) {
		return detail_th.get(index);
	}
	
	public String getDetail_en(int index) {
		return detail_en.get(index).equals("null") ? 
				detail_th.get(index) : detail_en.get(index);
	}

	public String getCover(int index) {
		return cover.get(index);
	}
	
	public String getCreateAt(int index) {
		return created_at.get(index);
	}
	
	public JSONArray getManager(int index) {
		return manager.get(index);
	}
	
	/**
	 * Counts entries in id only, and treats a null id Vector as an empty list.
	 */
	public int getCount() {
		return id != null ? id.size() : 0;
	}
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
