/*
 * Serves connections one at a time on a daemon thread, so a client that has logged in holds off
 * the next until it disconnects. Option negotiation is never answered, only skipped. Calling
 * close() makes the blocked accept fail, and the loop then ends.
 */
package com.e2e.stingray.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for a network device reached over telnet (test scope): on 127.0.0.1 and an ephemeral port
 * it writes "login: " and "Password: ", reads the user and the password, and then writes the prompt
 * if they match the ones it was given, or "Login incorrect" and closes. Telnet option bytes from the
 * client are skipped. Each user and password it reads is put in {@link #received}.
 */
public class TelnetDevice implements AutoCloseable {
    private static final int IAC = 255;
    private static final int SB = 250;
    private static final int SE = 240;
    private static final int WILL = 251;
    private static final int DONT = 254;

    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private final ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));

    public TelnetDevice(String user, String password, String prompt) throws IOException {
        final Thread thread = new Thread(() -> serve(user, password, prompt), "telnet-device");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve(String user, String password, String prompt) {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                final InputStream in = socket.getInputStream();
                final OutputStream out = socket.getOutputStream();
                write(out, "login: ");
                final String seenUser = readLine(in);
                received.add(seenUser);
                write(out, "Password: ");
                final String seenPassword = readLine(in);
                received.add(seenPassword);
                if (!user.equals(seenUser) || !password.equals(seenPassword)) {
                    write(out, "\r\nLogin incorrect\r\n");
                    continue;
                }
                write(out, "\r\n" + prompt);
                while (in.read() >= 0) {
                    // logged in until the client closes
                }
            } catch (IOException ignored) {
                // closed
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        final StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c == IAC) {
                final int command = in.read();
                if (command >= WILL && command <= DONT) {
                    in.read();
                } else if (command == SB) {
                    while ((c = in.read()) >= 0 && !(c == IAC && in.read() == SE)) {
                        // skip the subnegotiation
                    }
                }
            } else if (c != '\r' && c != 0) {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
