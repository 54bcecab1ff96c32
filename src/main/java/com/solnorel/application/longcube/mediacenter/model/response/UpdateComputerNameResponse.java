/*
 * No extra fields; code and message come from BaseResponse.
 */
package com.solnorel.application.longcube.mediacenter.model.response;

public class UpdateComputerNameResponse extends BaseResponse {

    public UpdateComputerNameResponse() {

    }
}
