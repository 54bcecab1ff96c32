/*
 * Holds the string and integer constants shared by both socket connections: status codes, reply
 * words, command words and component names. Commands travel as single text lines; some must match
 * the whole line, others are followed by a space and an argument.
 */
package com.solnorel.application.longcube.service;

public class ServiceProtocol {
	// status constants
	public static final int STATUS_IDLE = 0;
	/**
	 * Status codes travel as decimal text after STATUS, e.g. STATUS_BACKING_UP is sent as 'STATUS
	 * 3'.
	 */
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_WAITING = 2;
	public static final int STATUS_BACKING_UP = 3;
	public static final int STATUS_COMPLETED= 4;
	public static final int STATUS_FAILED = 5;
	
	// response to clients
	public static final String RESPONSE_EXIST = "EXIST";
	/**
	 * OK greets each new connection and answers a tray command whose service call succeeded;
	 * FAILED answers one that did not.
	 */
	public static final String RESPONSE_OK = "OK";
	public static final String RESPONSE_FAILED = "FAILED";

	// requests from clients
	public static final String COMMAND_BYE = "BYE";
	public static final String COMMAND_SHOW_LOCAL_BACKUP_CENTER = "SHOW_LOCAL_BACKUP_CENTER";
	public static final String COMMAND_SHOW_BACKUP_TRAY = "SHOW_BACKUP_TRAY";
	public static final String COMMAND_SHOW_MEDIA_CENTER_LOGIN = "SHOW_MEDIA_CENTER_LOGIN";
	public static final String COMMAND_SHOW_MEDIA_CENTER_SIGNUP = "SHOW_MEDIA_CENTER_SIGNUP";
	

	// respond from localbackup
	public static final String COMMAND_STATUS = "STATUS";
	/**
	 * Because the prefix match in both connections includes the trailing space, 'STATUS_MESSAGE x'
	 * never matches the STATUS branch.
	 */
	public static final String COMMAND_STATUS_MESSAGE = "STATUS_MESSAGE";
	public static final String COMPONENT_BACKUP_SERVICE = "BACKUP_SERVICE";
	// interface from localbackup center
	public static final String COMPONENT_LOCAL_BACKUP_CENTER = "LOCAL_BACKUP_CENTER";
	public static final String COMMAND_NEXT_LOCAL_BACKUP_TIME = "NEXT_LOCAL_BACKUP_TIME";

	// interface from backup tray
	public static final String COMPONENT_BACKUP_TRAY = "BACKUP_TRAY";
	/**
	 * Tray commands must equal the whole line; each gets an OK or FAILED reply.
	 */
	public static final String COMMAND_START_LOCAL_BACKUP = "START_LOCAL_BACKUP";
	public static final String COMMAND_STOP_LOCAL_BACKUP = "STOP_LOCAL_BACKUP";

	// interface for media center
	public static final String COMPONENT_MEDIA_CENTER = "MEDIA_CENTER";
	public static final String COMPONENT_MEDIA_CENTER_ACCOUNT = "MEDIA_CENTER_ACCOUNT";
}
