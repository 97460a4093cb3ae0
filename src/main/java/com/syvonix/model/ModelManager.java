/*
 * Keeps a list of managers as seven parallel Vectors, where one manager is the set of entries at
 * the same index in all of them. Each getter reads one column at a given index.
 */
package com.syvonix.model;

import java.util.Vector;

public class ModelManager extends AdvanceModel {
	private static final long serialVersionUID = 496037240431948669L;
	
	private Vector<Integer> id;
	private Vector<Integer> store_id;
	private Vector<String> name;
	private Vector<String> surname;
	private Vector<String> mobile;
	private Vector<String> position;
	private Vector<String> status;

	/**
	 * Stores the caller's Vectors directly. They should all have id's length, since getCount
	 * reports only id's size.
	 */
	public ModelManager(Vector<Integer> id, Vector<Integer> store_id, 
			Vector<String> name, Vector<String> surname, Vector<String> mobile,
			Vector<String> position, Vector<String> status) {
		super();
		this.id = id;
		this.store_id = store_id;
		this.name = name;
		this.surname = surname;
		this.mobile = mobile;
		this.position = position;
		this.status = status;
	}

	public int getId(int index) {
		return id.get(index);
	}

	public int getStore_id(int index) {
		return store_id.get(index);
	}

	public String getName(int index) {
		return name.get(index);
	}

	public String getSurname(int index) {
		return surname.get(index);
	}

	public String getMobile(int index) {
		return mobile.get(index);
	}

	public String getPosition(int index) {
		return position.get(index);
	}

	public String getStatus(int index) {
		return status.get(index);
	}
	
	/**
	 * Counts entries in id alone, so the other Vectors are assumed to match its length.
	 */
	public int getCount() {
		return id.size();
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
