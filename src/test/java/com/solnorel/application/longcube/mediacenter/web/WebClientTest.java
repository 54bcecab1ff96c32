/*
 * Exercises WebClient against a CloudApiServer on TestHosts.CLOUD_PORT. Sign-up stores a user, and
 * that user's computer ID and access token then go into updateComputerIp and getDeviceList. A
 * phone login posted directly to the server creates the device that getDeviceList must bring into
 * the local device store. Each test gets its own server from start, and stop closes it and calls
 * MediaCenterMain.logout.
 */
package com.solnorel.application.longcube.mediacenter.web;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.TestHosts;
import com.solnorel.application.longcube.mediacenter.datastore.device.Device;
import com.solnorel.application.longcube.mediacenter.datastore.user.User;
import com.solnorel.application.longcube.mediacenter.model.response.GetDeviceListResponse;
import com.solnorel.stubs.CloudApiServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** This computer's registration with the cloud stand-in: sign-up, IP/port announce and the phones' records. */
class WebClientTest {

    static {
        // Runs at class load, ahead of every setup and test method in the class.
        TestHosts.init();
    }

    CloudApiServer cloud;

    @BeforeEach
    void start() throws Exception {
        // A new server per test on a fixed port; stop must close it, or the next test's bind to
        // the same port can fail.
        cloud = new CloudApiServer(TestHosts.CLOUD_PORT);
    }

    @AfterEach
    void stop() {
        cloud.stop();
        MediaCenterMain.logout();
    }

    /** A phone signs in to the account, as the mobile app does. */
    private JsonObject phoneSignIn(String email, String password, String name) throws Exception {
        // Goes to the server's login endpoint directly rather than through WebClient, so the
        // device exists only on the server until getDeviceList fetches it.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestHosts.CLOUD_PORT + "/api/device/login.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The JSON is built by concatenation with no escaping, so the arguments must not
            // contain double quotes or backslashes; every login sends the same fixed ip.
            out.write(("{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"name\":\"" + name + "\",\"ip\":\"10.0.0.7\"}").getBytes(StandardCharsets.UTF_8));
        }
        return new Gson().fromJson(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
    }

    @Test
    void announcesThisComputerAndStoresThePhonesOfTheAccount() throws Exception {
        // "100" is the response code the test takes as success, and the new user is read back as
        // the first entry of the user store.
        assertEquals("100", new WebClient().signUp("dora@example.com", "hash-1").getResponse_code());
        User user = MediaCenterMain.getUserStore().getUsers()[0];
        assertTrue(new WebClient().updateComputerIp(user.getComputerID(), user.getAccessToken(), "1", "192.168.1.20", 6080, "http"));

        JsonObject phone = phoneSignIn("dora@example.com", "hash-1", "Dora's phone");
        long deviceId = phone.get("device_id").getAsLong();
        // Before getDeviceList the phone is unknown locally; the list call is what copies it in,
        // with its name and access token.
        assertNull(MediaCenterMain.getDeviceStore().getDevice(deviceId));
        GetDeviceListResponse list = new WebClient().getDeviceList(user.getComputerID(), user.getAccessToken(), "1");
        assertEquals(1, list.getDevice().size());
        Device device = MediaCenterMain.getDeviceStore().getDevice(deviceId);
        assertEquals("Dora's phone", device.getName());
        assertEquals(phone.get("access_token").getAsString(), device.getAccessToken());
    }
}
