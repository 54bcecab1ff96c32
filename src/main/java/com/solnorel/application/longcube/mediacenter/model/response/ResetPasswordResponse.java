/*
 * Reset-password reply; the inherited defaults mark it failed until parsed.
 */
package com.solnorel.application.longcube.mediacenter.model.response;

public class ResetPasswordResponse extends BaseResponse {

    public ResetPasswordResponse() {

    }
}
