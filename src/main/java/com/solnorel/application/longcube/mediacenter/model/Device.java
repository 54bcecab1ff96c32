/*
 * Only getters are declared and no code here assigns the fields, so each keeps 0 or null unless
 * set from outside this class.
 */
package com.solnorel.application.longcube.mediacenter.model;

/**
 * A phone of the account, as the cloud's device list gives it.
 */
public class Device {

    private long id;
    private long account_id;
    private String ip;
    private String name;
    private String access_token;
    private long active_time;

    public long getId() {
        return id;
    }

    public long getAccount_id() {
        return account_id;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public String getAccess_token() {
        return access_token;
    }

    public long getActive_time() {
        return active_time;
    }
}
