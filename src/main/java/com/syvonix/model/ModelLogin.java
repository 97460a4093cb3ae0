/*
 * Holds one sign-in result as fixed values. The constructor takes every field at once and the
 * getters only read them back, so nothing changes after construction.
 */
package com.syvonix.model;

public class ModelLogin extends AdvanceModel {
	private static final long serialVersionUID = 496037240431948669L;
	private String message;
	private String accountID;
	private boolean isNew;
	private String authToken;
	private String dateOfBirth;
	private String facebookId;
	private String email;
	private String address;
	private String gender;
	private String avatarImageUrl;
	private String firstName;
	private String lastName;
	private String displayName;
	
	/**
	 * Arguments are stored in the order given with no checks, so any of the strings may be null;
	 * isNew is the only primitive field.
	 */
	public ModelLogin(String message, String accountID, boolean isNew,
			String authToken, String dateOfBirth, String facebookId,
			String email, String address, String gender,
			String avatarImageUrl, String firstName, String lastName,
			String displayName) {
		super();
		this.message = message;
		this.accountID = accountID;
		this.isNew = isNew;
		this.authToken = authToken;
		this.dateOfBirth = dateOfBirth;
		this.facebookId = facebookId;
		this.email = email;
		this.address = address;
		this.gender = gender;
		this.avatarImageUrl = avatarImageUrl;
		this.firstName = firstName;
		this.lastName = lastName;
		this.displayName = displayName;
	}
	public String getMessage() {
		return message;
	}
	public String getAccountID() {
		return accountID;
	}
	/**
	 * Returns the flag as set at construction, since no method changes it afterwards.
	 */
	public boolean isNew() {
		return isNew;
	}
	public String getAuthToken() {
		return authToken;
	}
	public String getDateOfBirth() {
		return dateOfBirth;
	}
	public String getFacebookId() {
		return facebookId;
	}
	public String getEmail() {
		return email;
	}
	public String getAddress() {
		return address;
	}
	public String getGender() {
		return gender;
	}
	public String getAvatarImageUrl() {
		return avatarImageUrl;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * Returns the serialization id, which ModelManager, ModelPromotion and ModelStore declare with
	 * the same value.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
