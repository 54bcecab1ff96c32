/*
 * Shared constants: names for the settings and config XML files, per-component stdout, stderr and
 * general log files (each paired with a _bk name), a file table name, a buffer size, three mode
 * codes and the brand color.
 */
package com.solnorel.application.longcube;

import java.awt.Color;

public class AppConstants {
    /**
     * AppConfig places this file in the .longcube directory under the user's home.
     */
    public static final String IPC_XML_FILE = "ipc.xml";
    public static final String CONFIG_XML_FILE = "config.xml";

    public static final String APP_NAME = "LongCube";

    public static final String INFO_DIR_NAME = "info";
    public static final String DATA_DIR_NAME = "data";
    public static final String LOG_DIR_NAME = "log";

    public static final String TD_FILE_NAME = ".longcube.td";
    public static final String MEDIA_CENTER_OUT_LOG = "media_center_out.log";
    public static final String MEDIA_CENTER_OUT_BK_LOG = "media_center_out_bk.log";
    public static final String MEDIA_CENTER_ERR_LOG = "media_center_err.log";
    public static final String MEDIA_CENTER_ERR_BK_LOG = "media_center_err_bk.log";

    public static final String MEDIA_CENTER_LOG = "media_center.log";
    public static final String MEDIA_CENTER_BK_LOG = "media_center_bk.log";
    public static final String THUMBNAIL_ERR_LOG = "thumbnail_err.log";
    public static final String THUMBNAIL_ERR_BK_LOG = "thumbnail_err_bk.log";

    public static final String BACKUP_OUT_LOG = "backup_out.log";
    public static final String BACKUP_OUT_BK_LOG = "backup_out_bk.log";
    public static final String BACKUP_ERR_LOG = "backup_err.log";
    public static final String BACKUP_ERR_BK_LOG = "backup_err_bk.log";
    public static final String BACKUP_LOG = "backup.log";
    public static final String BACKUP_BK_LOG = "backup_bk.log";

    public static final String MONITOR_OUT_LOG = "monitor_out.log";
    public static final String MONITOR_OUT_BK_LOG = "monitor_out_bk.log";
    public static final String MONITOR_ERR_LOG = "monitor_err.log";
    public static final String MONITOR_ERR_BK_LOG = "monitor_err_bk.log";

    public static final String SERVICE_OUT_LOG = "service_out.log";
    public static final String SERVICE_OUT_BK_LOG = "service_out_bk.log";
    public static final String SERVICE_ERR_LOG = "service_err.log";
    public static final String SERVICE_ERR_BK_LOG = "service_err_bk.log";

    // file record table
    public static final String FILE_TABLE_FILE = "file_table.txt";
    /**
     * Kept as one shared value so that buffers sized from it agree: 4096 bytes, or 4 KiB.
     */
    public static final int BUFFER_SIZE = 4096;

    /**
     * MODE_NONE is zero, so an int field left at its default value reads as no mode.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;

    /**
     * RGB 55, 155, 233 is a mid blue, fully opaque because the three-argument Color constructor
     * sets alpha to 255.
     */
    public static final Color BRAND_COLOR = new Color(55, 155, 233);
}
