/*
 * Holds one device list; nothing here assigns it, so getDevice returns null unless it is set from
 * outside.
 */
package com.solnorel.application.longcube.mediacenter.model.response;

import com.solnorel.application.longcube.mediacenter.model.Device;

import java.util.List;

public class GetDeviceListResponse extends BaseResponse {

    private List<Device> device;

    public List<Device> getDevice() {
        return device;
    }
}
