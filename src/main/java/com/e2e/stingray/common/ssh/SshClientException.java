/*
 * Unchecked exception that carries an SshError together with the text built from that error's
 * pattern and the caller's arguments, kept apart from the plain message passed to
 * RuntimeException.
 */
package com.e2e.stingray.common.ssh;

/**
 * Represents ssh client problems.
 */
public class SshClientException extends RuntimeException {
    private final SshError error;
    private final String errorMessage;

    public SshClientException(String message, SshError error, Object... args) {
        super(message);
        this.error = error;
        this.errorMessage = error.buildMessage(args);
    }

    public SshError getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
