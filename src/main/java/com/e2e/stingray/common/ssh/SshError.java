/*
 * Kinds of SSH failure, each with a MessageFormat pattern that buildMessage fills from its
 * arguments; for example, CLI_ERROR with "ls" gives "Error running CLI command: ls".
 */
package com.e2e.stingray.common.ssh;

import java.text.MessageFormat;

public enum SshError {
    COULD_NOT_CONNECT("Could not connect to device"),
    CLI_ERROR("Error running CLI command: {0}");

    private final String errorPattern;

    SshError(String errorPattern) {
        this.errorPattern = errorPattern;
    }

    public String buildMessage(Object... args) {
        return MessageFormat.format(errorPattern, args);
    }
}
