/*
 * Wraps a TelnetConnection so that connection failures reach callers as TelnetClientException with
 * TelnetError.COULD_NOT_CONNECT, and logs each connect and disconnect at debug level. Only
 * connecting and disconnecting are offered, and disconnect drops any error from the connection.
 */
package com.e2e.stingray.common.telnet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelnetClient {
    private static final Logger logger = LoggerFactory.getLogger(TelnetClient.class);

    private final TelnetConnection connection;

    public TelnetClient(TelnetConnection connection) {
        this.connection = connection;
    }

    public TelnetConnection getConnection() {
        return connection;
    }

    public void connect() {
        logger.debug("BEGIN telnet connection to {}:{}", connection.getAddress(), connection.getPort());
        try {
            connection.connect();
        } catch (Exception e) {
            // Only the cause's message is kept; the original exception is not attached.
            throw new TelnetClientException("Could not connect to host: " + e.getMessage(), TelnetError.COULD_NOT_CONNECT);
        }
        logger.debug("END telnet connection to {}:{}", connection.getAddress(), connection.getPort());
    }

    public void disconnect() {
        logger.debug("BEGIN telnet disconnect from {}:{}", connection.getAddress(), connection.getPort());
        try {
            connection.disconnect();
        } catch (Exception ignored) {
        }
        logger.debug("END telnet disconnect from {}:{}", connection.getAddress(), connection.getPort());
    }
}
