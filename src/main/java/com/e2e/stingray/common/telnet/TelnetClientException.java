/*
 * Unchecked exception for telnet failures. Besides the ordinary exception message, it can carry a
 * TelnetError code and a message formatted from that code's pattern.
 */
package com.e2e.stingray.common.telnet;

/**
 * Represents telnet client problems.
 */
public class TelnetClientException extends RuntimeException {
    private TelnetError error;
    private String errorMessage;

    /**
     * The first three constructors leave error and errorMessage null.
     */
    public TelnetClientException(String message) {
        super(message);
    }

    public TelnetClientException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public TelnetClientException(Throwable throwable) {
        super(throwable);
    }

    public TelnetClientException(String message, TelnetError error, Object... args) {
        super(message);
        this.error = error;
        // The args fill the pattern's placeholders, so CLI_ERROR with "timeout" gives "Error
        // running CLI command: timeout"; error must not be null here.
        this.errorMessage = error.buildMessage(args);
    }

    public TelnetClientException(String message, Throwable throwable, TelnetError error, Object... args) {
        super(message, throwable);
        this.error = error;
        this.errorMessage = error.buildMessage(args);
    }

    public TelnetError getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
