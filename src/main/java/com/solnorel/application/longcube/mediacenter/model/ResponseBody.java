/*
 * Enum with no constants, so no value of it can exist.
 */
package com.solnorel.application.longcube.mediacenter.model;

public enum ResponseBody {
	;
}
