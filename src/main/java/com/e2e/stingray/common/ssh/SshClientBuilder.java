/*
 * Collects SSH settings by writing each one straight into a single SshConnection, whose
 * implementation the constructor chooses. Each setter returns the builder for chaining. build
 * wraps that same connection, so every client built from one builder shares it, and setters called
 * after build still change it. The getters read the values back from the connection.
 */
package com.e2e.stingray.common.ssh;

import com.e2e.stingray.common.ssh.jsch.JschConnection;
import com.e2e.stingray.common.ssh.jsh.JshConnection;

import java.net.InetAddress;

public class SshClientBuilder {

    public static enum SshClientType {
        JSCH, JSH;
    }

    protected final SshConnection connection;

    public SshClientBuilder(SshClientType type) {
        // Any type other than JSCH, which means JSH, yields a JshConnection; a null type makes the
        // switch throw NullPointerException.
        switch(type) {
            case JSCH:
                this.connection = new JschConnection();
                break;
            default:
                this.connection = new JshConnection();
                break;
        }
    }

    public SshClientBuilder address(InetAddress address) {
        connection.setAddress(address);
        return this;
    }

    public SshClientBuilder port(int port) {
        connection.setPort(port);
        return this;
    }

    public SshClientBuilder user(String user) {
        connection.setUser(user);
        return this;
    }

    public SshClientBuilder password(String password) {
        connection.setPassword(password);
        return this;
    }

    public SshClientBuilder timeout(int timeout) {
        connection.setTimeout(timeout);
        return this;
    }

    public SshClientBuilder prompt(String prompt) {
        connection.setPrompt(prompt);
        return this;
    }

    public SshClientBuilder lineSeparator(String lineSeparator) {
        connection.setLineSeparator(lineSeparator);
        return this;
    }

    /**
     * No setting is checked here; missing values only fail once connect runs.
     */
    public SshClient build() {
        return new SshClient(connection);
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

    public String getPrompt() {
        return connection.getPrompt();
    }

    public String getLineSeparator() {
        return connection.getLineSeparator();
    }
}
