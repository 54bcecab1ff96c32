package com.solnorel.application.longcube.log;

import java.util.Date;

/**
 * Prints a timestamped message to stdout.
 */
public class StdoutLogger {
	/**
	 * The timestamp is Date.toString, so it uses the JVM's default time zone.
	 */
	public static void log(String message) {
		System.out.println("[" + new Date(System.currentTimeMillis()) + "]: " + message);
	}
}
