/*
 * Builds a list of promotions column by column. Each add method appends to its own Vector, all
 * created empty, and a promotion is the set of entries at one index. Every promotion needs one
 * call to each of the ten add methods, in the same order, to keep the columns aligned. setData
 * later rewrites the text, media and manager columns of an existing promotion found by id. The
 * English getters fall back to the Thai text when the English entry is the string "null".
 */
package com.syvonix.model;

import java.util.Vector;

import org.json.JSONArray;

public class ModelPromotion extends AdvanceModel {
	private static final long serialVersionUID = 496037240431948669L;

	private Vector<Integer> id = new Vector<Integer>();
	private Vector<String> name_th = new Vector<String>();
	private Vector<String> name_en = new Vector<String>();
	private Vector<String> detail_th = new Vector<String>();
	private Vector<String> detail_en = new Vector<String>();
	private Vector<String> cover = new Vector<String>();
	private Vector<String> file = new Vector<String>();
	private Vector<String> valid_from = new Vector<String>();
	private Vector<String> valid_to = new Vector<String>();
	private Vector<JSONArray> manager = new Vector<JSONArray>();
	
	public void addId(int id) {
		this.id.add(id);
	}
	
	public int getId(int index) {
		return id.get(index);
	}
	
	public void addName_th(String name_th) {
		this.name_th.add(name_th);
	}
	
	public String getName_th(int index) {
		return name_th.get(index);
	}
	
	public void addName_en(String name_en) {
		this.name_en.add(name_en);
	}

	/**
	 * For a name_en stored as "null", returns name_th at that index. If no Thai entry exists
	 * there, ArrayIndexOutOfBoundsException is thrown.
	 */
	public String getName_en(int index) {
		return name_en.get(index).equals("null") ? 
				name_th.get(index) : name_en.get(index);
	}
	
	public void addCover(String cover) {
		this.cover.add(cover);
	}
	
	public String getCover(int index) {
		return cover.get(index);
	}
	
	public void addDetail_th(String detail_th) {
		this.detail_th.add(detail_th);
	}
	
	public String getDetail_th(int index) {
		return detail_th.get(index);
	}
	
	public void addDetail_en(String detail_en) {
		this.detail_en.add(detail_en);
	}
	
	public String getDetail_en(int index) {
		return detail_en.get(index).equals("null") ? 
				detail_th.get(index) : detail_en.get(index);
	}
	
	public void addFile(String file) {
		this.file.add(file);
	}
	
	public String getFile(int index) {
		return file.get(index);
	}
	
	public void addManager(JSONArray manager) {
		this.manager.add(manager);
	}
	
	public JSONArray getManager(int index) {
		return manager.get(index);
	}
	
	/**
	 * The parameter holds the valid-from value.
	 */
	public void addValid_from(String valid_from) {
		this.valid_from.add(valid_from);
	}
	
	public String getValid_from(int index) {
		return valid_from.get(index);
	}
	
	public void addValid_to(String valid_to) {
		this.valid_to.add(valid_to);
	}
	
	public String getValid_to(int index) {
		return valid_to.get(index);
	}
	
	/**
	 * Scans id from the start, updates only the first matching promotion, then stops. An unknown
	 * id changes nothing, and valid_from and valid_to are never touched.
	 */
	public void setData(int id,String name_th,String name_en,
			String detail_th,String detail_en,String cover,
			String file,JSONArray manager) {
		for(int i = 0; i < this.id.size(); i++) {
			// The stored Integer is unboxed before ==, so values are compared, not object
			// identity.
			if(this.id.get(i) == id) {
				this.name_th.set(i, name_th);
				this.name_en.set(i, name_en);
				this.detail_th.set(i, detail_th);
				this.detail_en.set(i, detail_en);
				this.cover.set(i, cover);
				this.file.set(i, file);
				this.manager.set(i, manager);
				break;
			}
		}
	}
	
	public int getCount() {
		return id != null ? id.size() : 0;
	}
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
