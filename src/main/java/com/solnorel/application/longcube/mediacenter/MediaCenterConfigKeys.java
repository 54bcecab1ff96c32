/*
 * String keys for media center settings stored in the XML config, which is read and written
 * through MediaCenterMain's config entry methods.
 */
package com.solnorel.application.longcube.mediacenter;

public class MediaCenterConfigKeys {
	public static final String KEY_SEPERATOR = ".";
	public static final String MEDIA_CENTER_DATA_DIRECTORY = "data_directory";
	// Database configurations.
	public static final String DB_PAGE_CACHE_SIZE = "db.page_cache_size";
	public static final String CACHE_MAX_SIZE = "cache.max_size";
	public static final String COMPUTER_IDENTIFIER = "computer_identifier";
	public static final String SHOW_FILE_TRANSFER_NOTIFICATION = "show_file_transfer_notification";
	public static final String LAST_LOGIN_ACCOUNT ="last_login_account";
}
