/*
 * Implements SshConnection with SSHJ. connect opens and password-authenticates one SSHClient, and
 * each runCliCommand starts its own session with a pseudo-terminal and shell, drives it with
 * expectit and closes it. connect must run first because client is only set there; disconnect
 * closes the client and clears it.
 */
package com.e2e.stingray.common.ssh.jsh;

import com.e2e.stingray.common.ssh.SshConnection;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.sf.expectit.Expect;
import net.sf.expectit.ExpectBuilder;
import net.sf.expectit.matcher.Matchers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JshConnection extends SshConnection {
    private static final Logger logger = LoggerFactory.getLogger(JshConnection.class);

    private SSHClient client;

    public JshConnection() {
    }

    public SSHClient getClient() {
        return client;
    }

    @Override
    public void connect() throws Exception {
        client = new SSHClient();
        client.addHostKeyVerifier(new PromiscuousVerifier());
        // The same timeout value bounds both the initial TCP connect and later socket reads.
        client.setTimeout(timeout);
        client.setConnectTimeout(timeout);
        client.connect(address, port);
        client.authPassword(user, password);
    }

    @Override
    public String runCliCommand(String command) throws Exception {
        Expect expect = null;
        Session session = null;
        try {
            session = client.startSession();
            // Empty terminal type, 80 columns by 1024 rows, no pixel size and no terminal modes.
            session.allocatePTY("", 80, 1024, 0, 0, Collections.emptyMap());
            final Session.Shell shell = session.startShell();

            expect = new ExpectBuilder()
                    .withOutput(shell.getOutputStream())
                    .withInputs(shell.getInputStream())
                    .withTimeout(timeout, TimeUnit.MILLISECONDS)
                    .withLineSeparator(lineSeparator)
                    .withExceptionOnFailure()
                    .build();

            // Waits for the shell's first prompt, then sends the command and captures everything
            // up to the next prompt; a missing prompt throws once the millisecond timeout passes.
            expect.expect(Matchers.contains(prompt));
            expect.sendLine(command);
            final String reply = expect
                    .expect(Matchers.contains(prompt))
                    .getBefore();
            // Removes the echoed command by its length, so "ls" with a reply "ls\r\nfile" returns
            // "\r\nfile".
            return reply.substring(command.length());
        } finally {
            // Closing runs on both success and failure, and errors from closing are dropped so
            // they never replace the command's result or exception.
            try {
                if (expect != null) {
                    expect.close();
                }
                if (session != null) {
                    session.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void disconnect() {
        if (client != null) {
            try {
                client.close();
                client = null;
            } catch (Exception ignored) {
            }
        }
    }
}
