/*
 * Change-password reply using only the inherited response code and message.
 */
package com.solnorel.application.longcube.mediacenter.model.response;

public class ChangePasswordResponse extends BaseResponse {

    public ChangePasswordResponse() {

    }
}
