/*
 * Key strings for the update-check and backup settings, kept in one place.
 */
package com.solnorel.application.longcube;

public class UpdateSettingKeys {
    public static final String UPDATE_CHECK_TIME_KEY = "update.check_time";
    public static final String UPDATE_ENABLED_KEY = "update.enabled";
    public static final String IPCP_BACKUP_MAIN_KEY = "ipcp.backupmain";
}
