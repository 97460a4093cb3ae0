/*
 * Holds one notification's details as fixed values set in the constructor and read back through
 * getters; choice keeps a JSON array as given.
 */
package com.syvonix.model;

import org.json.JSONArray;

public class ModelNotificationDetail extends AdvanceModel {
	private static final long serialVersionUID = 8840796185660413123L;
	private String id;
	private String message;
	private String image;
	private String imageFullPath;
	private boolean status;
	private JSONArray choice;
	private String type_name;
	private String department;
	private String department_code;
	private int type;
	
	/**
	 * The parameter order differs from the field order. department comes before type_name, then
	 * department_code and type, so callers must pass them in this order.
	 */
	public ModelNotificationDetail(String id, String message, String image,
			String imageFullPath, boolean status, JSONArray choice,
			String department, String type_name, String department_code, int type) {
		super();
		this.id = id;
		this.message = message;
		this.image = image;
		this.imageFullPath = imageFullPath;
		this.status = status;
		this.choice = choice;
		this.department = department;
		this.type_name = type_name;
		this.department_code = department_code;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getImage() {
		return image;
	}

	public String getImageFullPath() {
		return imageFullPath;
	}

	public boolean isStatus() {
		return status;
	}

	/**
	 * Returns the same JSONArray instance that was passed in, so changes made through either
	 * reference show up in both.
	 */
	public JSONArray getChoice() {
		return choice;
	}

	public String getDepartment() {
		return department;
	}

	public String getType_name() {
		return type_name;
	}
	
	public String getDepartment_code() {
		return department_code;
	}

	public int getType() {
		return type;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
