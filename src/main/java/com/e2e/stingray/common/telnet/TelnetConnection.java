/*
 * Opens a telnet connection with Apache Commons Net and logs in through expectit: it waits for
 * "login:" and answers with the user, then waits for "Password:" and answers with the password.
 * The client field is the only state that connect and disconnect share. connect reads the address,
 * port, user, password and timeout as they are when it is called, so the setters come first.
 */
package com.e2e.stingray.common.telnet;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import net.sf.expectit.Expect;
import net.sf.expectit.ExpectBuilder;
import net.sf.expectit.matcher.Matchers;

/**
 * A telnet session to a device that logs in with a user and password. The timeout is in
 * milliseconds.
 */
public class TelnetConnection {
    private InetAddress address;
    private int port;
    private String user;
    private String password;
    private int timeout;

    private org.apache.commons.net.telnet.TelnetClient client;

    public void connect() throws Exception {
        client = new org.apache.commons.net.telnet.TelnetClient();
        // This bounds only the TCP connect; waits during login are bounded by the Expect timeout
        // below.
        client.setConnectTimeout(timeout);
        client.connect(address, port);

        // Declared outside the try so that the finally block can close it even when a prompt never
        // arrives.
        Expect expect = null;
        try {
            // withExceptionOnFailure makes expect throw once the timeout passes without a match,
            // instead of returning a failed result, so connect ends with an exception.
            expect = new ExpectBuilder()
                    .withOutput(client.getOutputStream())
                    .withInputs(client.getInputStream())
                    .withTimeout(timeout, TimeUnit.MILLISECONDS)
                    .withExceptionOnFailure()
                    .build();

            // contains matches anywhere in the text received so far, so a banner printed before
            // the prompt does no harm.
            expect.expect(Matchers.contains("login:"));
            expect.sendLine(user);
            expect.expect(Matchers.contains("Password:"));
            // connect returns right after sending the password and does not read the device's
            // reply.
            expect.sendLine(password);
        } finally {
            if (expect != null) {
                // Expect is closed whether login succeeded or not; when login fails, the client is
                // still held in the field, so disconnect can close it.
                expect.close();
            }
        }
    }

    public void disconnect() throws Exception {
        if (client != null) {
            client.disconnect();
            // Clearing the field makes a second call to disconnect do nothing.
            client = null;
        }
    }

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
}
