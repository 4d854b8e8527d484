/*
 * Wraps an SshConnection so callers get an unchecked SshClientException carrying an SshError code
 * instead of the checked exceptions the connection throws. connect must run before runCliCommand,
 * and disconnect ends the session. All three calls go to the same connection, which the client
 * holds for its whole life.
 */
package com.e2e.stingray.common.ssh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshClient {
    private static final Logger logger = LoggerFactory.getLogger(SshClient.class);

    private final SshConnection connection;

    public SshClient(SshConnection connection) {
        this.connection = connection;
    }

    public SshConnection getConnection() {
        return connection;
    }

    public void connect() {
        logger.debug("BEGIN ssh connection to {}:{}", connection.getAddress(), connection.getPort());
        try {
            connection.connect();
        } catch (Exception e) {
            // Only the cause's message is carried over; the original exception is not attached as
            // the cause.
            throw new SshClientException("Could not connect to host: " + e.getMessage(), SshError.COULD_NOT_CONNECT);
        }
        logger.debug("END ssh connection to {}:{}", connection.getAddress(), connection.getPort());
    }

    public String runCliCommand(String command) {
        try {
            return connection.runCliCommand(command);
        } catch (SshClientException t) {
            throw t;
        } catch (Exception e) {
            throw new SshClientException("Error running CLI command: " + e.getMessage(), SshError.CLI_ERROR, e.getMessage());
        }
    }

    public void disconnect() {
        logger.debug("BEGIN ssh disconnect from {}:{}", connection.getAddress(), connection.getPort());
        try {
            connection.disconnect();
        } catch (Exception ignored) {
        }
        logger.debug("END ssh disconnect from {}:{}", connection.getAddress(), connection.getPort());
    }
}
