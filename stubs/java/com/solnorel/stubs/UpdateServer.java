package com.solnorel.stubs;

import com.solnorel.util.StringUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the LongCube update server (http://PRODUCT_DOMAIN/check_update/), which cannot be reached
 * from here. It is given the latest version; for the form field "version" posted by the update checker it
 * answers the update_info XML: status_code 200 with the new version and its pages when the latest version
 * is newer, status_code 300 when not. Values are written in the stored form XmlConfig reads (StringUtil).
 *
 * Start: java -cp ... com.solnorel.stubs.UpdateServer LATEST_VERSION [port]   (no port or 0: a free one)
 * Point the programs at it: -Dlongcube.product_domain=127.0.0.1:PORT
 */
public class UpdateServer {

    private final HttpServer server;
    private final String latestVersion;

    public UpdateServer(String latestVersion, int port) throws IOException {
        this.latestVersion = latestVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/check_update/", this::checkUpdate);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void checkUpdate(HttpExchange exchange) throws IOException {
        String version = "";
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            if (field.startsWith("version=")) {
                version = URLDecoder.decode(field.substring("version=".length()), StandardCharsets.UTF_8);
            }
        }

        String site = "http://127.0.0.1:" + getPort() + "/";
        String xml;
        if (compare(latestVersion, version) > 0) {
            xml = "<update_info><status_code value=\"200\"/>"
                    + "<version_number value=\"" + StringUtil.encode(latestVersion) + "\"/>"
                    + "<update_page value=\"" + StringUtil.encode(site + "update.php") + "\"/>"
                    + "<info_page value=\"" + StringUtil.encode(site + "release-notes.php") + "\"/>"
                    + "<download_link value=\"" + StringUtil.encode(site + "download/LongCube-" + latestVersion + ".exe") + "\"/>"
                    + "</update_info>";
        } else {
            xml = "<update_info><status_code value=\"300\"/></update_info>";
        }

        byte[] out = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Compares dotted version numbers part by part. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Update server stand-in at 127.0.0.1:" + server.getPort() + ", latest version " + server.latestVersion);
    }
}
