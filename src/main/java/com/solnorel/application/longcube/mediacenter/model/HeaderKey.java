/*
 * Names the HTTP header fields the media center sends and reads, as shared string constants so
 * every use spells them identically.
 */
package com.solnorel.application.longcube.mediacenter.model;

public class HeaderKey {
	public static final String UserId = "x-user-id";
	public static final String DeviceId = "x-device-id";
	public static final String Token = "x-token";
	/**
	 * Letter case differs between constants; HTTP header names match regardless of case, so this
	 * matters only where names are compared as plain strings.
	 */
	public static final String ApiVersion = "X-API-VERSION";
	public static final String Timestamp = "x-timestamp";
	public static final String ComputerId = "X-COMPUTER-ID";
	public static final String IP = "X-IP";
	public static final String Port = "X-PORT";
	public static final String Protocol = "X-PROTOCOL";
	public static final String Name = "X-NAME";
	public static final String FileName = "x-filename";
	public static final String FileType = "x-type";
	public static final String FileSize = "x-filesize";
	public static final String CreatedTime = "x-created-time";
	public static final String ModifiedTime = "x-modified-time";
	public static final String MD5 = "x-md5";
	public static final String ContentType = "Content-Type";
	public static final String AcceptRanges = "Accept-Ranges";
	public static final String Agent = "x-agent";
}
