package com.solnorel.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the LongCube cloud account/device API (https://www.mediasync.example/api/computer/*.php),
 * which cannot be reached from here. It keeps, in memory, the accounts signed up, the computers that
 * signed in and the phones of each account, and answers the seven calls of the Media Center's WebClient
 * with the one-line JSON the client reads. Phones sign in through /api/device/login.php, a call of this
 * stand-in only, which hands out the device id and access token a phone signs its requests with.
 *
 * Start: java -cp ... com.solnorel.stubs.CloudApiServer [port]   (no port or 0: a free one; it prints the URL)
 * Point the Media Center at it: -Dlongcube.cloud_url=http://127.0.0.1:PORT
 */
public class CloudApiServer {

    static class Account {
        long userId;
        String email;
        String password;
        String secretKey = UUID.randomUUID().toString();
        Map<String, Computer> computers = new HashMap<>();
        List<Map<String, Object>> devices = new ArrayList<>();
    }

    static class Computer {
        long id;
        String accessToken;
        Account account;
        String name;
        String ip;
        String port;
        String protocol;
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, Computer> computers = new HashMap<>();
    private long nextId = 1000;

    public CloudApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/computer/", this::handle);
        server.createContext("/api/device/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
        Map<String, Object> reply = path.startsWith("/api/device/") ? deviceCall(call, request) : computerCall(call, request, exchange);

        byte[] out = (gson.toJson(reply) + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> computerCall(String call, JsonObject request, HttpExchange exchange) {
        String email = text(request, "email");
        Account account = email == null ? null : accounts.get(email);
        switch (call) {
            case "signup.php":
                if (account != null) {
                    return reply("20103", "Email address has already been used.");
                }
                account = new Account();
                account.userId = nextId++;
                account.email = email;
                account.password = text(request, "password");
                accounts.put(email, account);
                return signedIn(account, request);
            case "login.php":
                if (account == null || !account.password.equals(text(request, "password"))) {
                    return reply("20104", "Email or password is invalid.");
                }
                return signedIn(account, request);
            case "reset_password.php":
                return account == null ? reply("20105", "Email address is not registered.") : reply("100", "Success.");
            case "change_password.php":
                if (account == null || !account.password.equals(text(request, "password"))) {
                    return reply("20104", "Email or password is invalid.");
                }
                account.password = text(request, "new_password");
                return reply("100", "Success.");
            default:
                break;
        }

        Computer computer = null;
        try {
            computer = computers.get(Long.parseLong(exchange.getRequestHeaders().getFirst("X-COMPUTER-ID")));
        } catch (NumberFormatException e) {
        }
        if (computer == null || !computer.accessToken.equals(exchange.getRequestHeaders().getFirst("x-token"))) {
            return reply("601", "Invalid token.");
        }
        switch (call) {
            case "get_device_list.php":
                Map<String, Object> list = reply("100", "Success.");
                list.put("device", computer.account.devices);
                return list;
            case "update_ip_port.php":
                computer.ip = exchange.getRequestHeaders().getFirst("X-IP");
                computer.port = exchange.getRequestHeaders().getFirst("X-PORT");
                computer.protocol = exchange.getRequestHeaders().getFirst("X-PROTOCOL");
                return reply("100", "Success.");
            case "update_ip.php":
                computer.name = exchange.getRequestHeaders().getFirst("X-NAME");
                return reply("100", "Success.");
            default:
                return reply("404", "Unknown call.");
        }
    }

    /** A phone signs in: it is added to the account's device list. */
    private Map<String, Object> deviceCall(String call, JsonObject request) {
        Account account = accounts.get(text(request, "email"));
        if (!"login.php".equals(call) || account == null || !account.password.equals(text(request, "password"))) {
            return reply("20104", "Email or password is invalid.");
        }
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("id", nextId++);
        device.put("account_id", account.userId);
        device.put("ip", text(request, "ip"));
        device.put("name", text(request, "name"));
        device.put("access_token", UUID.randomUUID().toString());
        device.put("active_time", System.currentTimeMillis());
        account.devices.add(device);

        Map<String, Object> reply = reply("100", "Success.");
        reply.put("user_id", account.userId);
        reply.put("device_id", device.get("id"));
        reply.put("access_token", device.get("access_token"));
        return reply;
    }

    /** The computer of the account with this identifier, with a new access token. */
    private Map<String, Object> signedIn(Account account, JsonObject request) {
        String identifier = text(request, "identifier");
        Computer computer = account.computers.get(identifier);
        if (computer == null) {
            computer = new Computer();
            computer.id = nextId++;
            computer.account = account;
            account.computers.put(identifier, computer);
            computers.put(computer.id, computer);
        }
        computer.name = text(request, "computer_name");
        computer.accessToken = UUID.randomUUID().toString();

        Map<String, Object> reply = reply("100", "Success.");
        reply.put("user_id", account.userId);
        reply.put("secret_key", account.secretKey);
        reply.put("computer_id", computer.id);
        reply.put("access_token", computer.accessToken);
        return reply;
    }

    private static Map<String, Object> reply(String code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("response_code", code);
        reply.put("response_message", message);
        return reply;
    }

    private static String text(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : null;
    }

    public static void main(String[] args) throws IOException {
        CloudApiServer server = new CloudApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Cloud API stand-in at http://127.0.0.1:" + server.getPort());
    }
}
