/*
 * Fixed paths, port and sizes for the media center. The database and thumbnail paths are built
 * once, when the class loads, from AppConfig's media center directory.
 */
package com.solnorel.application.longcube.mediacenter;

import com.solnorel.application.longcube.AppConfig;

import java.io.File;

public class MediaCenterConstants {
	public static final String DATABASE_FOLDER_NAME="database";
	public static final String THUMBNAIL_FOLDER_NAME="thumbnail";
	public static final String MEDIA_CENTER_DB_DIR_PATH = AppConfig.getMediaCenterDir() + File.separator + DATABASE_FOLDER_NAME;
	public static final String MEDIA_CENTER_THUMBNAIL_DIR_PATH = AppConfig.getMediaCenterDir() + File.separator + THUMBNAIL_FOLDER_NAME;
	public static final int DEFAULT_LOCAL_PORT = 6080;
	/**
	 * 64 KiB, that is 1024 * 64 = 65536 bytes.
	 */
	public static final int BLOCK_SIZE = 1024 * 64;
	public static final int DEFAULT_THUMBNAIL_SIZE = 256;
}
