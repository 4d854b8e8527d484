/*
 * Holds the settings an SSH connection needs and declares the connect, run and disconnect steps
 * that a subclass implements. The fields are protected, so subclasses read them directly rather
 * than through the getters. Nothing here checks the fields, so any that were never set keep null
 * or 0.
 */
package com.e2e.stingray.common.ssh;

import java.net.InetAddress;

/**
 * An SSH session to a device: log in, run a CLI command in a shell, and read what the device prints
 * up to its prompt. The timeout is in milliseconds.
 */
public abstract class SshConnection {
    protected InetAddress address;
    protected int port;
    protected String user;
    protected String password;
    protected int timeout;
    protected String prompt;
    protected String lineSeparator;

    /**
     * Because this throws Exception, code that holds only an SshConnection must handle Exception,
     * even if a subclass throws only unchecked exceptions.
     */
    public abstract void connect() throws Exception;

    public abstract String runCliCommand(String command) throws Exception;

    /**
     * Unlike the other two steps, disconnect declares no checked exception, so an implementation
     * must deal with its own close errors.
     */
    public abstract void disconnect();

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }
}
