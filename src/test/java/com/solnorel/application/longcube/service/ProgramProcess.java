package com.solnorel.application.longcube.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts a LongCube program as a user does, in a JVM of its own with a home folder of its own, and talks to
 * the service as its clients do. A folder of launcher stand-ins that record how they were run can be put first
 * on the program's PATH.
 */
public final class ProgramProcess implements AutoCloseable {

    /**
     * Numbers each start within this JVM, so log names never clash; for example
     * LongCubeService-1.log, then LongCubeService-2.log.
     */
    private static final AtomicInteger STARTS = new AtomicInteger();

    private final Process process;

    private ProgramProcess(Process process) {
        this.process = process;
    }

    /** Starts {@code mainClass} with {@code args}, with {@code home} as user.home and {@code bin} first on PATH. */
    public static ProgramProcess start(Path home, Path bin, String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        // The child runs on the same Java installation as the test.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("--add-exports");
        // Opens the JDK-internal sun.awt.shell package to class-path code. Without it, access to
        // that package fails at run time.
        command.add("java.desktop/sun.awt.shell=ALL-UNNAMED");
        // A user.home of its own keeps each program's ~/.longcube apart from other tests.
        command.add("-Duser.home=" + home);
        command.add("-cp");
        command.add(classPath());
        command.add(mainClass);
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        if (bin != null) {
            // The bin folder goes first, so its scripts win over real programs. A null bin leaves
            // PATH as it is.
            builder.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        }
        // Java programs the child starts without -cp pick up the same class path from this
        // variable.
        builder.environment().put("CLASSPATH", classPath());
        builder.redirectErrorStream(true);
        // Standard output and error go together into home/<SimpleName>-<n>.log.
        builder.redirectOutput(home.resolve(mainClass.substring(mainClass.lastIndexOf('.') + 1) + "-" + STARTS.incrementAndGet() + ".log").toFile());
        return new ProgramProcess(builder.start());
    }

    /** The test's own class path: the build's classes and the dependencies. */
    public static String classPath() {
        // The Surefire property is used when set and non-empty; otherwise java.class.path.
        String cp = System.getProperty("surefire.test.class.path");
        return (cp != null && !cp.isEmpty()) ? cp : System.getProperty("java.class.path");
    }

    /** A folder of stand-ins for the given launcher names; each appends its name and arguments to {@code record}. */
    public static Path recordingLaunchers(Path dir, Path record, String... names) throws IOException {
        Files.createDirectories(dir);
        for (String name : names) {
            Path script = dir.resolve(name);
            // A /bin/sh script that appends, for example, "LongCubeBackup.exe -b". The record path
            // is in single quotes, so it must hold no single quote.
            Files.writeString(script, "#!/bin/sh\necho \"$(basename \"$0\") $*\" >> '" + record + "'\n");
            script.toFile().setExecutable(true);
        }
        return dir;
    }

    /** The service, once it listens, with recording stand-ins (home/bin, into home/launched.txt) for the programs
     * it launches. */
    public static ProgramProcess startService(Path home) throws IOException {
        Path bin = recordingLaunchers(home.resolve("bin"), home.resolve("launched.txt"), "LongCubeBackup.exe", "LongCube.exe");
        ProgramProcess service = start(home, bin, "com.solnorel.application.longcube.service.LongCubeService");
        // Blocks until the port is reachable, for at most 20 s.
        servicePort(home);
        return service;
    }

    /** Runs a program driver ({@code mainClass}, a result file, then the steps) to its end and returns the result
     * lines; fails unless it ends with 0, showing the lines and the backup program's error log. */
    public static List<String> runSteps(Path home, String mainClass, long seconds, String... steps) throws Exception {
        Path results = home.resolve("results-" + System.nanoTime() + ".txt");
        // The driver takes the result file first, then the steps in order.
        String[] args = new String[steps.length + 1];
        args[0] = results.toString();
        System.arraycopy(steps, 0, args, 1, steps.length);
        try (ProgramProcess program = start(home, null, mainClass, args)) {
            assertTrue(program.waitFor(seconds), "the program ends");
            List<String> lines = Files.exists(results) ? Files.readAllLines(results) : List.of();
            Path err = home.resolve(".longcube/backup/local/log/backup_err.log");
            // On a non-zero exit the message shows the result lines and, if present, the backup
            // error log.
            assertEquals(0, program.exitValue(), String.join("\n", lines) + (Files.exists(err) ? "\n" + Files.readString(err) : ""));
            return lines;
        }
    }

    public boolean waitFor(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    public int exitValue() {
        return process.exitValue();
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    /** Ends the program at once, as a kill or a power cut does (no shutdown hooks run). */
    public void kill() throws InterruptedException {
        process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        // Asks for a normal end first so shutdown hooks run, allows 20 s, then forces it.
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** The port the service wrote to {@code ~/.longcube/ipc.xml}, once it is there. */
    public static int servicePort(Path home) {
        Path ipc = home.resolve(".longcube").resolve("ipc.xml");
        // An array, so the lambda can hand the port back out.
        int[] port = new int[1];
        await("the service port in " + ipc, 20, () -> {
            try {
                Matcher m = Pattern.compile("backupmain=\"(\\d+)\"").matcher(Files.readString(ipc));
                if (m.find()) {
                    port[0] = Integer.parseInt(m.group(1));
                    // A port in the file is not enough: it counts only once a connection succeeds.
                    try (Socket probe = new Socket("127.0.0.1", port[0])) {
                        return true;
                    }
                }
            } catch (IOException e) {
                // not yet
            }
            return false;
        });
        return port[0];
    }

    public static void await(String what, int seconds, BooleanSupplier condition) {
        // 1000L keeps the multiplication in long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is tested before the deadline, so a late success still passes. It is
        // polled every 100 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One connection to the service, speaking its line protocol. */
    public static final class Client implements AutoCloseable {
        private final Socket socket;
        private final BufferedReader in;
        private final PrintWriter out;

        public Client(int port, String role) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // After 40 s with no line, a read throws SocketTimeoutException instead of hanging the
            // test.
            socket.setSoTimeout(40000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            // The first line a client sends is always its role.
            send(role);
        }

        public void send(String line) {
            // "\n" instead of println, so the line ends with LF on every platform.
            out.print(line + "\n");
            out.flush();
        }

        /** The next line, or null when the service closed the connection. */
        public String read() throws IOException {
            return in.readLine();
        }

        /** Reads until a line starting with {@code prefix} comes and returns it. */
        public String readUntil(String prefix) throws IOException {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            // Reached when the service closes before a matching line arrives.
            throw new AssertionError("connection closed before a line starting with " + prefix);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
