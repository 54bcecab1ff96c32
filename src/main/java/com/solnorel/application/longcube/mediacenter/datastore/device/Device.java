package com.solnorel.application.longcube.mediacenter.datastore.device;

/**
 * A phone of the signed-in account, as kept in the device table: the phones sign their requests with
 * its access token.
 */
public class Device {
	private final long deviceID;
	private final String name;
	private final String accessToken;

	public Device(long deviceID, String name, String accessToken) {
		this.deviceID = deviceID;
		this.name = name;
		this.accessToken = accessToken;
	}

	public long getDeviceID() {
		return deviceID;
	}

	public String getName() {
		return name;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
