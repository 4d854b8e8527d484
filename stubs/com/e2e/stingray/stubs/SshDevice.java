/*
 * Each shell channel gets its own CliShell, which reads on a daemon thread until it sees a CR or
 * an LF; a client that sends CR LF therefore has its line run once, followed by an empty line that
 * only echoes and writes the prompt again. Ignoring the error stream loses nothing, because
 * command output already includes stderr. The shell reports exit code 0 at end of input or when
 * destroy interrupts it.
 */
package com.e2e.stingray.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Stand-in for a network device reached over SSH (test scope): an Apache MINA SSHD server on
 * 127.0.0.1 and an ephemeral port, with a generated host key and password login for one user. Like a
 * device with few sessions, it holds at most two open channels on a connection. Its
 * shell acts like a device CLI on a terminal: it writes the prompt, echoes each line it reads, runs
 * the line with /bin/sh -c, writes the output and then the prompt again.
 */
public class SshDevice implements AutoCloseable {
    private final SshServer server = SshServer.setUpDefaultServer();

    public SshDevice(String user, String password, String prompt) throws IOException {
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setShellFactory(channel -> new CliShell(prompt));
        // sshd refuses a channel while more than this many are open
        CoreModuleProperties.MAX_CONCURRENT_CHANNELS.set(server, 1);
        server.start();
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }

    private static class CliShell implements Command {
        private final String prompt;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exitCallback;
        private Thread thread;

        CliShell(String prompt) {
            this.prompt = prompt;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            thread = new Thread(this::serve, "ssh-device-cli");
            thread.setDaemon(true);
            thread.start();
        }

        private void serve() {
            try {
                write(prompt);
                final StringBuilder line = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    write(line + "\r\n");
                    if (line.length() > 0) {
                        final Process process = new ProcessBuilder("/bin/sh", "-c", line.toString()).redirectErrorStream(true).start();
                        out.write(process.getInputStream().readAllBytes());
                        process.waitFor();
                    }
                    write(prompt);
                    line.setLength(0);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            } finally {
                exitCallback.onExit(0);
            }
        }

        private void write(String s) throws IOException {
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override
        public void destroy(ChannelSession channel) {
            thread.interrupt();
        }

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            this.exitCallback = callback;
        }
    }
}
