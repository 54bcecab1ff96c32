/*
 * Tests the local HTTP API end to end over real sockets. start() runs a CloudApiServer on
 * TestHosts.CLOUD_PORT and starts the service. It then signs up an account and logs a device in at
 * the cloud's device endpoint, keeping that device's id and token in static fields that every test
 * uses. Next it starts the web server and polls Tomcat's Server MBean until it reports STARTED.
 * Tests build requests through send: phone() signs them with headers derived from the device token
 * and the user store's first user, and browser() signs them with cookies. stop() stops Tomcat
 * through JMX, stops the cloud server, logs out and turns notifications back on.
 */
package com.solnorel.application.longcube.mediacenter.webserver;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.TestHosts;
import com.solnorel.application.longcube.mediacenter.datastore.user.User;
import com.solnorel.application.longcube.mediacenter.web.WebClient;
import com.solnorel.application.longcube.tray.BackupTrayManager;
import com.solnorel.stubs.CloudApiServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local HTTP API on Tomcat, as a phone and a PC browser use it, with the cloud stand-in for the phones' records. */
class WebServerTest {

    static {
        TestHosts.init();
        // Set in the static initializer, so the address is already in place when start() launches
        // the web server.
        System.setProperty("longcube.webserver.address", "127.0.0.1");
    }

    static final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
    static CloudApiServer cloud;
    static long deviceId;
    static String deviceToken;

    @BeforeAll
    static void start() throws Exception {
        // Tomcat gets a fresh base directory under TestHosts.HOME, set before the web server is
        // started.
        System.setProperty("catalina.base", Files.createTempDirectory(TestHosts.HOME, "tomcat").toString());
        cloud = new CloudApiServer(TestHosts.CLOUD_PORT);
        TestHosts.startService();
        BackupTrayManager.getInstance();
        // Balloons are throttled process-wide; keep these uploads from holding back those of other tests.
        BackupTrayManager.setShowFileTransferNotification(false);
        assertEquals("100", new WebClient().signUp("owner@example.com", "hash-1").getResponse_code());

        // Logs in with the same email and password hash used at sign-up; the device_id and
        // access_token in the reply identify the phone in every test.
        JsonObject phone = json(send("http://127.0.0.1:" + TestHosts.CLOUD_PORT + "/api/device/login.php",
                "{\"email\":\"owner@example.com\",\"password\":\"hash-1\",\"name\":\"Owner's phone\"}".getBytes(StandardCharsets.UTF_8)));
        deviceId = phone.get("device_id").getAsLong();
        deviceToken = phone.get("access_token").getAsString();

        WebServerMain.startWebServer();
        ObjectName server = new ObjectName("Tomcat:type=Server");
        // At most 200 checks 50 ms apart, about 10 s; isRegistered is tested first, so
        // getAttribute is only asked of a registered MBean. The loop ends quietly even if STARTED
        // never appears.
        for (int i = 0; i < 200 && !(mbeans.isRegistered(server) && "STARTED".equals(mbeans.getAttribute(server, "stateName"))); i++) {
            Thread.sleep(50);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Invokes the Service MBean's no-argument stop operation.
        mbeans.invoke(new ObjectName("Tomcat:type=Service"), "stop", null, null);
        cloud.stop();
        MediaCenterMain.logout();
        // The notification flag is process-wide, so it is restored for whatever runs after this
        // class.
        BackupTrayManager.setShowFileTransferNotification(true);
    }

    private static String url(String path) {
        // Reads the port at each call, so URLs follow whatever port the started server uses.
        return "http://127.0.0.1:" + WebServerMain.getPort() + path;
    }

    /**
     * headers are name/value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException at
     * headers[i + 1]. Redirects are not followed, so callers can read a login's Location header.
     * With a body, setDoOutput makes HttpURLConnection send a POST; without one, nothing is sent
     * until the caller asks for the response.
     */
    private static HttpURLConnection send(String url, byte[] body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        return c;
    }

    private static byte[] read(HttpURLConnection c) throws Exception {
        // getInputStream throws IOException for 4xx and 5xx statuses, so read succeeds only on
        // success responses.
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static JsonObject json(HttpURLConnection c) throws Exception {
        // Parses the UTF-8 body as a JSON object; a reply whose top level is an array fails to
        // parse here.
        return new Gson().fromJson(new String(read(c), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** A phone's request, signed as the mobile app signs it; age is how old its timestamp is. */
    private static HttpURLConnection phone(String path, byte[] body, long device, String token, long age, String... headers) throws Exception {
        // The timestamp is now minus age: age 20000 dates it 20 s back. x-token is sha256Hex of
        // the token followed by that timestamp string, so token "t" and timestamp "1000" hash
        // "t1000".
        String timestamp = String.valueOf(System.currentTimeMillis() - age);
        String[] signed = {"x-user-id", String.valueOf(MediaCenterMain.getUserStore().getUsers()[0].getUserID()),
                "x-device-id", String.valueOf(device), "x-timestamp", timestamp, "x-token", DigestUtils.sha256Hex(token + timestamp)};
        // The signed headers go first and any extra pairs follow; the path gets the /api/ prefix.
        return send(url("/api/" + path), body, concat(signed, headers));
    }

    private static String[] concat(String[] a, String[] b) {
        // copyOf pads the result with nulls up to the combined length, and arraycopy fills that
        // tail with b: 8 signed entries plus 2 extras give 10.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static HttpURLConnection phone(String path, String body, String... headers) throws Exception {
        // Shorthand for the logged-in phone: a UTF-8 body, or none when body is null, and a
        // current timestamp.
        return phone(path, body == null ? null : body.getBytes(StandardCharsets.UTF_8), deviceId, deviceToken, 0, headers);
    }

    /** A PC browser's request, with the cookies the desktop pages set; age is how old its timestamp is. */
    private static HttpURLConnection browser(String path, String body, long age, String... headers) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis() - age);
        // The cookie's x-token hashes the agent name "pc-1" with the timestamp, in the same way
        // phone() hashes its device token.
        String[] cookie = {"Cookie", "x-agent=pc-1; x-timestamp=" + timestamp + "; x-token=" + DigestUtils.sha256Hex("pc-1" + timestamp)};
        return send(url(path), body == null ? null : body.getBytes(StandardCharsets.UTF_8), concat(cookie, headers));
    }

    @Test
    void aPhoneSendsItsNewFilesAndDownloadsTheComputersFiles() throws Exception {
        HttpURLConnection ping = phone("pinglongcube", null);
        assertEquals(200, ping.getResponseCode());
        // The computer answers with its own token; the phone's record was fetched from the cloud at its first call.
        User user = MediaCenterMain.getUserStore().getUsers()[0];
        // The server signs its reply the same way the phone signs: sha256Hex of the user's access
        // token followed by the x-timestamp it returns.
        assertEquals(DigestUtils.sha256Hex(user.getAccessToken() + ping.getHeaderField("x-timestamp")), ping.getHeaderField("x-token"));
        assertEquals("Owner's phone", MediaCenterMain.getDeviceStore().getDevice(deviceId).getName());

        // nanoTime makes the content, and so its MD5, new on each run. The first offer therefore
        // lists the digest as wanted, and after the upload the same offer returns an empty list.
        byte[] photo = ("photo " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        String md5 = DigestUtils.md5Hex(photo);
        String offer = "{\"files\":[{\"digest\":\"" + md5 + "\",\"length\":" + photo.length + "}]}";
        assertEquals("[\"" + md5 + "\"]", json(phone("device_to_pc_file_list", offer)).get("files").toString());

        // The filename is URL-encoded because it contains a space; its type "1" is the one the
        // pc_file_list request below filters on.
        JsonObject upload = json(phone("upload", photo, deviceId, deviceToken, 0, "x-md5", md5,
                "x-filename", URLEncoder.encode("Beach day.jpg", "UTF-8"), "x-filesize", String.valueOf(photo.length),
                "x-created-time", "1700000000000", "x-modified-time", "1700000000000", "x-type", "1"));
        assertEquals("100", upload.get("response_code").getAsString());
        assertEquals("[]", json(phone("device_to_pc_file_list", offer)).get("files").toString());

        JsonObject list = json(phone("pc_file_list", "{\"file_type\":[\"1\"]}"));
        JsonObject file = null;
        // Keeps the last entry whose digest matches; if none matches, file stays null and the next
        // line throws NullPointerException.
        for (Object f : list.getAsJsonArray("files")) {
            if (((JsonObject) f).get("digest").getAsString().equals(md5)) {
                file = (JsonObject) f;
            }
        }
        assertEquals("Beach day.jpg", file.get("fileName").getAsString());
        assertTrue(file.get("relativeFilePath").getAsString().startsWith("/Pictures/"));
        String id = file.get("id").getAsString();
        assertArrayEquals(photo, read(phone("download?fileid=" + id, null)));
        byte[] thumbnail = read(phone("download?fileid=" + id + "&is_thumbnail=1", null));
        // Masking with 0xFF turns each signed byte into 0 to 255, so 0xFF and 0xD8, the JPEG
        // start-of-image marker, can match.
        assertEquals(0xFF, thumbnail[0] & 0xFF);
        assertEquals(0xD8, thumbnail[1] & 0xFF);
    }

    @Test
    void aForgedOrUnknownPhoneIsRefused() throws Exception {
        // Three refusals: a wrong token, an unknown device id, and a timestamp 20 s old. All three
        // expect response_code 601.
        assertEquals("601", json(phone("pc_file_list", "{}".getBytes(), deviceId, "forged", 0)).get("response_code").getAsString());
        assertEquals("601", json(phone("pinglongcube", null, 99999, deviceToken, 0)).get("response_code").getAsString());
        // A signed request sent again later is refused.
        assertEquals("601", json(phone("pinglongcube", null, deviceId, deviceToken, 20000)).get("response_code").getAsString());
    }

    @Test
    void aBrowserSignsInListsDownloadsAndResetsTheIndex() throws Exception {
        // The sign-in page must post its form to ../pc/login.
        assertTrue(new String(read(send(url("/desktop/signin.html"), null)), StandardCharsets.UTF_8).contains("../pc/login"));
        String form = "application/x-www-form-urlencoded";
        // A wrong password redirects back to the sign-in page; because send does not follow
        // redirects, Location can be read directly.
        HttpURLConnection wrong = browser("/pc/login", "email=owner%40example.com&password=hash-2", 0, "Content-Type", form);
        assertTrue(wrong.getHeaderField("Location").endsWith("/desktop/signin.html"));
        HttpURLConnection login = browser("/pc/login", "email=owner%40example.com&password=hash-1", 0, "Content-Type", form);
        assertTrue(login.getHeaderField("Location").endsWith("/desktop/thumbnails.html"));
        assertEquals(200, send(url("/desktop/thumbnails.html"), null).getResponseCode());

        byte[] photo = ("pc photo " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        // getResponseCode waits for the upload to finish, so the list below has at least one file.
        // The reply itself is not checked.
        phone("upload", photo, deviceId, deviceToken, 0, "x-md5", DigestUtils.md5Hex(photo), "x-filename", "pc.jpg",
                "x-filesize", String.valueOf(photo.length), "x-created-time", "1700000000000",
                "x-modified-time", "1700000000000", "x-type", "1").getResponseCode();
        JsonArray files = json(browser("/pc/pc_file_list", "{}", 0)).getAsJsonArray("files");
        // Takes whichever file is listed first, not necessarily this upload; any non-empty
        // download passes.
        String id = files.get(0).getAsJsonObject().get("id").getAsString();
        assertTrue(read(browser("/pc/download?fileid=" + id, null, 0)).length > 0);
        // A timestamp older than 10 seconds is refused.
        assertEquals("601", json(browser("/pc/pc_file_list", "{}", 20000)).get("response_code").getAsString());

        // A reset without the browser's token deletes nothing.
        assertEquals("601", json(send(url("/pc/reset"), null)).get("response_code").getAsString());
        assertTrue(json(browser("/pc/pc_file_list", "{}", 0)).get("total_item").getAsInt() > 0);
        // With the browser's cookie the reset answers 200, and the next list reports total_item 0.
        assertEquals(200, browser("/pc/reset", null, 0).getResponseCode());
        assertEquals(0, json(browser("/pc/pc_file_list", "{}", 0)).get("total_item").getAsInt());
    }
}
