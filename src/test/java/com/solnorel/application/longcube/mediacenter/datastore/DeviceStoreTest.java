package com.solnorel.application.longcube.mediacenter.datastore;

import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.TestHosts;
import com.solnorel.application.longcube.mediacenter.datastore.device.DeviceStore;

import org.junit.jupiter.api.Test;

/** The phones' records kept on Derby, as the cloud's device list fills them. */
class DeviceStoreTest {

    static {
        TestHosts.init();
    }

    @Test
    void aPhoneListedAgainIsUpdatedAndLoggingOutForgetsThePhones() {
        DeviceStore store = MediaCenterMain.getDeviceStore();
        assertNull(store.getDevice(7));
        assertTrue(store.addDevice(7, 1, "10.0.0.7", "Old name", "token-1", 1));
        assertTrue(store.addDevice(7, 1, "10.0.0.8", "New name", "token-2", 2));
        assertEquals("New name", store.getDevice(7).getName());
        assertEquals("token-2", store.getDevice(7).getAccessToken());

        MediaCenterMain.logout();
        assertNull(store.getDevice(7));
    }
}
