/*
 * Adds no fields, so parsing fills only the inherited code and message.
 */
package com.solnorel.application.longcube.mediacenter.model.response;

public class GetComputerListResponse extends BaseResponse {
    public GetComputerListResponse()
    {
        
    }
}
