package com.belvevik.quartis.runtime;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

/**
 * Starts the built jar (system property runtime.jar, set by the build) as a child process, and
 * reads what it leaves behind.
 */
class ItSupport {

    static final String JAR = new File(System.getProperty("runtime.jar", "target/quartis-runtime.jar")).getAbsolutePath();

    static ProcessBuilder runtime(File baseDir, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", JAR));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(baseDir).redirectErrorStream(true);
    }

    static void waitUntil(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("not within " + seconds + " s: " + what);
            }
            Thread.sleep(200);
        }
    }

    static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The body of a 200 answer, else "HTTP <code>", or null when nothing listens. */
    static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                return "HTTP " + connection.getResponseCode();
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            return null;
        }
    }

    /** The command line of a running process, arguments split by NUL, or "" when it is gone. */
    static String cmdline(String pid) throws IOException {
        return read(new File("/proc/" + pid.trim() + "/cmdline"));
    }

    /** Pids of the running processes whose command line holds all the given arguments in a row. */
    static List<String> pidsRunning(String... args) throws IOException {
        List<String> pids = new ArrayList<>();
        File[] procs = new File("/proc").listFiles((dir, name) -> name.matches("\\d+"));
        for (File proc : procs) {
            if (cmdline(proc.getName()).contains(String.join("\0", args) + "\0")) {
                pids.add(proc.getName());
            }
        }
        return pids;
    }
}
