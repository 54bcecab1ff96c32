package com.solnorel.application.longcube.log;

import java.util.Date;

/**
 * Prints a timestamped message to stderr.
 */
public class StderrLogger {
	/**
	 * The timestamp is Date.toString, so it uses the JVM's default time zone.
	 */
	public static void log(String message) {
		System.err.println("[" + new Date(System.currentTimeMillis()) + "]: " + message);
	}

}
