/*
 * Telnet failure codes, each holding a MessageFormat pattern that buildMessage fills with
 * arguments; patterns without placeholders ignore any arguments they are given.
 */
package com.e2e.stingray.common.telnet;

import java.text.MessageFormat;

public enum TelnetError {
    COULD_NOT_CONNECT("Could not connect to device"),
    CLI_ERROR("Error running CLI command: {0}"),
    TIMEOUT("Operation timed out");

    private final String errorPattern;

    TelnetError(String errorPattern) {
        this.errorPattern = errorPattern;
    }

    public String buildMessage(Object... args) {
        return MessageFormat.format(errorPattern, args);
    }
}
