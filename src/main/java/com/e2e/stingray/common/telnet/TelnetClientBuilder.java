/*
 * Collects telnet settings by writing each one straight into the single TelnetConnection created
 * with the builder, and every setter returns the builder for chaining. build wraps that same
 * connection, so clients built from one builder share it and later setter calls still change it.
 * The getters read the values back.
 */
package com.e2e.stingray.common.telnet;

import java.net.InetAddress;

public class TelnetClientBuilder {
    private final TelnetConnection connection = new TelnetConnection();

    public TelnetClientBuilder address(InetAddress address) {
        connection.setAddress(address);
        return this;
    }

    public TelnetClientBuilder port(int port) {
        connection.setPort(port);
        return this;
    }

    public TelnetClientBuilder user(String user) {
        connection.setUser(user);
        return this;
    }

    public TelnetClientBuilder password(String password) {
        connection.setPassword(password);
        return this;
    }

    public TelnetClientBuilder timeout(int timeout) {
        connection.setTimeout(timeout);
        return this;
    }

    /**
     * Nothing is validated here; bad or missing settings only fail at connect.
     */
    public TelnetClient build() {
        return new TelnetClient(connection);
    }

    public InetAddress getAddress() {
        return connection.getAddress();
    }

    public int getPort() {
        return connection.getPort();
    }

    public String getUser() {
        return connection.getUser();
    }

    public String getPassword() {
        return connection.getPassword();
    }

    public int getTimeout() {
        return connection.getTimeout();
    }
}
