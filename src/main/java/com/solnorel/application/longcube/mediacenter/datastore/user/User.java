/*
 * Holds one account's values in memory, with only the access token changeable after construction;
 * setting it writes the whole record back through the application's user store, so the stored row
 * stays in step with the object.
 */
package com.solnorel.application.longcube.mediacenter.datastore.user;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;

public class User {
	private final long userID;
	private final String secretKey;
	private final long computerID;
	private final String email;
	private String accessToken;

	public User(long userID, String secretKey, String email, long computerID, String accessToken) {
		this.userID = userID;
		this.secretKey = secretKey;
		this.email = email;
		this.computerID = computerID;
		this.accessToken = accessToken;
	}

	public long getUserID() {
		return userID;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getEmail() {
		return email;
	}

	public long getComputerID() {
		return computerID;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;

		// Runs after the field is set so the write-back carries the new token; all five fields are
		// rewritten, and a row is inserted if none exists for this user ID.
		MediaCenterMain.getUserStore().updateUser(this);
	}
}
