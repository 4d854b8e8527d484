/*
 * Implements SshConnection with the JSch library. connect opens one password-authenticated session
 * from the inherited settings, and each runCliCommand opens its own shell channel on that session,
 * drives it with expectit and closes it again. connect must run first, since session is only set
 * there; disconnect ends the session and clears it.
 */
package com.e2e.stingray.common.ssh.jsch;

import com.e2e.stingray.common.ssh.SshConnection;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.concurrent.TimeUnit;

import net.sf.expectit.Expect;
import net.sf.expectit.ExpectBuilder;
import net.sf.expectit.matcher.Matchers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JschConnection extends SshConnection {
    private static final Logger logger = LoggerFactory.getLogger(JschConnection.class);

    private Session session;

    public JschConnection() {
    }

    public Session getSession() {
        return session;
    }

    @Override
    public void connect() throws Exception {
        final JSch jsch = new JSch();
        // address, user, port, password and timeout are inherited fields that must be set before
        // connect.
        session = jsch.getSession(user, address.getHostAddress(), port);
        session.setConfig("StrictHostKeyChecking", "no");
        session.setPassword(password);
        session.setTimeout(timeout);
        session.connect();
    }

    @Override
    public String runCliCommand(String command) throws Exception {
        Expect expect = null;
        Channel channel = null;
        try {
            channel = session.openChannel("shell");
            ((ChannelShell) channel).setPtySize(80, 1024, 0, 0);

            // The timeout is in milliseconds, and withExceptionOnFailure makes a prompt that does
            // not appear in time throw instead of returning an unmatched result.
            expect = new ExpectBuilder()
                    .withOutput(channel.getOutputStream())
                    .withInputs(channel.getInputStream())
                    .withTimeout(timeout, TimeUnit.MILLISECONDS)
                    .withLineSeparator(lineSeparator)
                    .withExceptionOnFailure()
                    .build();
            // connect only once the input stream is taken: JSch drops what arrives before, such as the first prompt
            channel.connect();

            // Waits for the first prompt so the command is not sent before the shell is ready.
            expect.expect(Matchers.contains(prompt));
            expect.sendLine(command);
            final String reply = expect
                    .expect(Matchers.contains(prompt))
                    .getBefore();
            // The text before the second prompt is taken to start with the echoed command, which
            // is cut off by length: for "show ver" and a reply "show ver\r\nV1" the result is
            // "\r\nV1". A reply shorter than the command throws StringIndexOutOfBoundsException.
            return reply.substring(command.length());
        } finally {
            try {
                if (expect != null) {
                    expect.close();
                }
                if (channel != null) {
                    channel.disconnect();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void disconnect() {
        if (session != null) {
            try {
                session.disconnect();
                session = null;
            } catch (Exception ignored) {
            }
        }
    }
}
