/*
 * Builds a list of notifications one column at a time. Each add method appends to its own Vector,
 * created empty with the object, and a notification is the set of entries at the same index.
 * Callers must add one value to every column per notification, in the same order. Otherwise the
 * getters at a given index mix data from different notifications. getCount reads only id.
 */
package com.syvonix.model;

import java.util.Vector;

public class ModelNotification extends AdvanceModel {
	private static final long serialVersionUID = 6574038079316468535L;

	private Vector<Integer> id = new Vector<Integer>();
	private Vector<String> text = new Vector<String>();
	private Vector<String> status = new Vector<String>();
	private Vector<String> token = new Vector<String>();
	private Vector<String> user_type = new Vector<String>();
	private Vector<String> created_at = new Vector<String>();
	private Vector<String> user_no = new Vector<String>();
	private Vector<String> user_id = new Vector<String>();
	private Vector<String> type = new Vector<String>();
	
	/**
	 * Appending to id is what raises getCount, so call it once per notification, alongside the
	 * other add methods.
	 */
	public void addId(int id) {
		this.id.add(id);
	}
	
	public int getId(int index) {
		return id.get(index);
	}
	
	public void addText(String text) {
		this.text.add(text);
	}
	
	public String getText(int index) {
		return text.get(index);
	}
	
	public void addStatus(String status) {
		this.status.add(status);
	}
	
	public String getStatus(int index) {
		return status.get(index);
	}
	
	public void addToken(String token) {
		this.token.add(token);
	}
	
	public String getToken(int index) {
		return token.get(index);
	}
	
	public void addUser_type(String user_type) {
		this.user_type.add(user_type);
	}
	
	public String getUser_type(int index) {
		return user_type.get(index);
	}
	
	public void addCreated_at(String created_at) {
		this.created_at.add(created_at);
	}
	
	public String getCreated_at(int index) {
		return created_at.get(index);
	}
	
	public void addUser_no(String user_no) {
		this.user_no.add(user_no);
	}
	
	public String getUser_no(int index) {
		return user_no.get(index);
	}
	
	public void addUser_id(String user_id) {
		this.user_id.add(user_id);
	}
	
	public String getUser_id(int index) {
		return user_id.get(index);
	}
	
	public void addType(String type) {
		this.type.add(type);
	}
	
	public String getType(int index) {
		return type.get(index);
	}
	
	/**
	 * id starts as an empty Vector, so a new object reports 0.
	 */
	public int getCount() {
		return id != null ? id.size() : 0;
	}
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
