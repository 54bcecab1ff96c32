/*
 * Reply type with no fields of its own; it inherits the Failed defaults.
 */
package com.solnorel.application.longcube.mediacenter.model.response;

public class UpdateComputerIPResponse extends BaseResponse {
    public UpdateComputerIPResponse() {

    }
}
