/*
 * Read-only holder of user and computer ids, a secret key and an access token; nothing here
 * assigns them, so they default to 0 or null.
 */
package com.solnorel.application.longcube.mediacenter.model.response;

public class LoginResponse extends BaseResponse {

    private long user_id;
    private String secret_key;
    private long computer_id;
    private String access_token;

    public long getUser_id() {
        return user_id;
    }

    public String getSecret_key() {
        return secret_key;
    }

    public long getComputer_id() {
        return computer_id;
    }

    public String getAccess_token() {
        return access_token;
    }
}
