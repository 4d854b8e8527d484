/*
 * Checks that TelnetClient sends the user and then the password when the device prompts for them,
 * and that connecting to a port where nothing listens gives TelnetClientException with
 * COULD_NOT_CONNECT.
 */
package com.e2e.stingray.common.telnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e2e.stingray.stubs.TelnetDevice;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TelnetClientTest {

    private static TelnetClientBuilder builder(int port) throws Exception {
        return new TelnetClientBuilder()
                .address(InetAddress.getByName("127.0.0.1"))
                .port(port)
                .user("admin")
                .password("secret")
                .timeout(5000);
    }

    @Test
    void connectLogsIn() throws Exception {
        try (TelnetDevice device = new TelnetDevice("admin", "secret", "device> ")) {
            final TelnetClient client = builder(device.getPort()).build();
            client.connect();
            // received holds the lines the device has read, in order; poll waits up to 5 seconds
            // for each line, so the test does not race the device's thread, and null would mean
            // nothing arrived.
            assertEquals("admin", device.received.poll(5, TimeUnit.SECONDS));
            assertEquals("secret", device.received.poll(5, TimeUnit.SECONDS));
            client.disconnect();
        }
    }

    @Test
    void connectWhereNothingListensFails() throws Exception {
        final int port;
        // The socket is closed again before connect runs, so nothing is listening on this port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        final TelnetClientException e = assertThrows(TelnetClientException.class, () -> builder(port).build().connect());
        assertEquals(TelnetError.COULD_NOT_CONNECT, e.getError());
    }
}
