/*
 * Empty subclass; GetObject on it returns an UpdateComputerLocationResponse instance.
 */
package com.solnorel.application.longcube.mediacenter.model.response;

public class UpdateComputerLocationResponse extends BaseResponse {
    
    public UpdateComputerLocationResponse(){
        
    }
}
