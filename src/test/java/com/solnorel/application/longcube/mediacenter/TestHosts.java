package com.solnorel.application.longcube.mediacenter;

import com.solnorel.application.longcube.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the Media Center's tests run against. Loading this class, before the programs' classes, gives them a
 * home folder of their own and points them at the cloud and update stand-ins on loopback ports reserved here
 * (the tests start and stop the stand-ins on these ports). {@link #startService()} opens a plain service
 * socket for the tray, which the tests send lines with {@link #sendTo(String, String)}: it takes each role
 * with OK and records the lines the clients send.
 */
public final class TestHosts {

    public static final Path HOME;
    /**
     * Static fields are initialized in textual order, so both ports exist before the static block
     * below uses them.
     */
    public static final int CLOUD_PORT = freePort();
    public static final int UPDATE_PORT = freePort();
    /**
     * The serving threads add lines while the tests read them.
     */
    public static final List<String> SERVICE_LINES = new CopyOnWriteArrayList<>();

    /**
     * Guarded by synchronizing on the map itself.
     */
    private static final Map<String, PrintWriter> roles = new HashMap<>();
    private static ServerSocket service;

    static {
        try {
            HOME = Files.createTempDirectory("longcube-home");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Set before any program class reads it, so every test class calls init() in its own
        // static block.
        System.setProperty("user.home", HOME.toString());
        System.setProperty("longcube.cloud_url", "http://127.0.0.1:" + CLOUD_PORT);
        System.setProperty("longcube.product_domain", "127.0.0.1:" + UPDATE_PORT);
    }

    private TestHosts() {
    }

    /**
     * Empty on purpose: calling it only makes the class load and run its static block.
     */
    public static void init() {
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the service socket once; each call points ipc.xml at it again. */
    public static synchronized void startService() throws IOException {
        if (service == null) {
            // Port 0 lets the system pick a free loopback port.
            service = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                // The loop runs until accept throws. Daemon threads do not keep the JVM alive.
                while (true) {
                    try {
                        Socket client = service.accept();
                        Thread t = new Thread(() -> serve(client));
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }
        AppConfig.setSetting("ipcp.backupmain", String.valueOf(service.getLocalPort()));
        AppConfig.loadSettings();
    }

    public static void sendTo(String role, String line) {
        synchronized (roles) {
            // A client must have announced this role first, or get returns null. The line ends in
            // "\n", not the platform separator.
            roles.get(role).print(line + "\n");
            roles.get(role).flush();
        }
    }

    private static void serve(Socket client) {
        String role = null;
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
            // A client's first line names its role. A later client with the same role replaces the
            // earlier writer.
            role = in.readLine();
            synchronized (roles) {
                roles.put(role, out);
            }
            // Autoflush covers only println, so print is flushed by hand.
            out.print("OK\n");
            out.flush();
            for (String line; (line = in.readLine()) != null; ) {
                SERVICE_LINES.add(line);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (roles) {
                // If the client left before it sent a role, role is null here, which HashMap
                // accepts.
                roles.remove(role);
            }
        }
    }
}
