/*
 * Starts ExampleApp in a child JVM that uses this JVM's java binary and class path. The child gets
 * a temporary stingray.home holding server.properties, which sets the port, and logback.xml, which
 * logs to a file. The test polls until the server answers, checks one good request and one bad
 * request, then ends the process and reads the log to confirm that shutdown ran.
 */
package com.e2e.stingray.common.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e2e.stingray.common.http.CommonHttpClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the example as a program runs it, in a JVM of its own, since CdiApplication.run() ends in
 * System.exit.
 */
class ExampleAppTest {

    @Test
    void startsServesAndStops(@TempDir Path home) throws Exception {
        final int port;
        // Opening and closing a socket on port 0 yields a port that was free a moment ago, which
        // the child then uses.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        final Path config = Files.createDirectories(home.resolve("config"));
        final Path log = home.resolve("example.log");
        Files.writeString(config.resolve("server.properties"), "@example.port=" + port + "\n");
        // Logging goes to a file so the test can read it after the child exits; %logger{0} keeps
        // only the simple class name, which the asserts below match.
        Files.writeString(config.resolve("logback.xml"), "<configuration>"
                + "<appender name=\"FILE\" class=\"ch.qos.logback.core.FileAppender\"><file>" + log + "</file>"
                + "<encoder><pattern>%logger{0} %msg%n</pattern></encoder></appender>"
                + "<root level=\"INFO\"><appender-ref ref=\"FILE\"/></root></configuration>");

        // Console output goes to a file instead of a pipe, so a full pipe can never block the
        // child.
        final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstingray.home=" + home, "-cp", System.getProperty("java.class.path"), ExampleApp.class.getName())
                .redirectErrorStream(true)
                .redirectOutput(home.resolve("console.txt").toFile())
                .start();
        try {
            final CommonHttpClient client = new CommonHttpClient("http://127.0.0.1:" + port + "/", "key") {
            };
            assertEquals("{\"status\":\"success\",\"payload\":\"10.1.2.0\"}", getWhenUp(client, process));
            // "bad" fails IpResource's address check, and the BadRequestException's message comes
            // back as the error payload.
            final IllegalArgumentException bad = assertThrows(IllegalArgumentException.class, () -> client.get("ip", "bad/24", 5000, 5000));
            assertEquals("{\"status\":\"error\",\"payload\":\"invalid address: bad\"}", bad.getMessage());
        } finally {
            // On Unix, destroy asks for a normal exit, which runs the child's shutdown hook and
            // writes the log lines checked below; destroyForcibly would skip the hook.
            process.destroy();
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        }

        final String logged = Files.readString(log);
        assertTrue(logged.contains("CdiApplication stopping app"), logged);
        assertTrue(logged.contains("CdiApplication exiting..."), logged);
    }

    private static String getWhenUp(CommonHttpClient client, Process process) throws Exception {
        // The server is given up to 60 seconds to come up.
        final long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return client.get("ip", "10.1.2.3/24", 1000, 5000);
            } catch (IOException e) {
                // Retrying stops when the child has died, since it can no longer answer, or when
                // the deadline has passed; the last IOException is then rethrown.
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw e;
                }
                // Each failed try waits 200 ms before the next one.
                Thread.sleep(200);
            }
        }
    }
}
