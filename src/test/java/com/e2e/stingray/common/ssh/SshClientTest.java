/*
 * Runs each SshClientType against one SshDevice on localhost. One test runs several commands on a
 * single connection; the other checks that login failures and command failures come back as
 * SshClientException with the right SshError. All clients use the device's prompt and "\n" as the
 * line separator.
 */
package com.e2e.stingray.common.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e2e.stingray.common.ssh.SshClientBuilder.SshClientType;
import com.e2e.stingray.stubs.SshDevice;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class SshClientTest {
    private static final String PROMPT = "device> ";
    private static SshDevice device;

    @BeforeAll
    static void startDevice() throws Exception {
        device = new SshDevice("admin", "secret", PROMPT);
    }

    @AfterAll
    static void stopDevice() throws Exception {
        device.close();
    }

    /**
     * Only the password and the timeout differ between the tests.
     */
    private static SshClient client(SshClientType type, String password, int timeout) throws Exception {
        return new SshClientBuilder(type)
                .address(InetAddress.getByName("127.0.0.1"))
                .port(device.getPort())
                .user("admin")
                .password(password)
                .timeout(timeout)
                .prompt(PROMPT)
                .lineSeparator("\n")
                .build();
    }

    @ParameterizedTest
    @EnumSource(SshClientType.class)
    void runsCommandsOnOneConnection(SshClientType type) throws Exception {
        final SshClient client = client(type, "secret", 5000);
        client.connect();
        try {
            // trim removes the line breaks and spaces around the output, so only the command's own
            // text is compared.
            assertEquals("hello", client.runCliCommand("echo hello").trim());
            // The Java string passes \* to /bin/sh, which stops the shell from expanding the star,
            // so expr multiplies 6 by 7.
            assertEquals("42", client.runCliCommand("expr 6 \\* 7").trim());
            // the device holds two channels at a time: a third command runs only if each one was closed
            assertEquals("", client.runCliCommand("true").trim());
        } finally {
            client.disconnect();
        }
    }

    @ParameterizedTest
    @EnumSource(SshClientType.class)
    void failuresReachTheCaller(SshClientType type) throws Exception {
        // A wrong password fails inside connect and gives COULD_NOT_CONNECT.
        final SshClientException refused = assertThrows(SshClientException.class, () -> client(type, "wrong", 5000).connect());
        assertEquals(SshError.COULD_NOT_CONNECT, refused.getError());

        // A 1000 ms timeout against a command that sleeps for 5 seconds makes the command outlast
        // the timeout, which gives CLI_ERROR.
        final SshClient client = client(type, "secret", 1000);
        client.connect();
        try {
            final SshClientException slow = assertThrows(SshClientException.class, () -> client.runCliCommand("sleep 5"));
            assertEquals(SshError.CLI_ERROR, slow.getError());
        } finally {
            // Disconnecting in finally frees the device's channel even when the assert fails.
            client.disconnect();
        }
    }
}
