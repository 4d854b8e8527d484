/*
 * Replaces Logback's startup configuration with the file found under the stingray.home system
 * property. Messages logged before initLogging runs still follow Logback's default configuration.
 */
package com.e2e.stingray.common.log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * Sets up Logback from ${stingray.home}/config/logback.xml; without that file Logback keeps its own
 * configuration.
 */
public class StingrayLogInitializer {

    private StingrayLogInitializer() {
    }

    public static void initLogging() {
        // If stingray.home is unset, the path starts with "null", which is normally not a file, so
        // nothing changes.
        final File logbackXml = new File(System.getProperty("stingray.home") + File.separator + "config" + File.separator + "logback.xml");
        if (!logbackXml.isFile()) return;

        // This cast holds only when Logback is the SLF4J binding; any other binding throws
        // ClassCastException here.
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        final JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        // The reset drops the startup appenders, so they are not doubled by the appenders the file
        // defines.
        context.reset();
        try {
            configurator.doConfigure(logbackXml);
        } catch (JoranException ignored) {
            // the error is in the context's status list, printed below
        }
        // A broken file does not stop the program; its problems are printed to the console only
        // when there are warnings or errors.
        StatusPrinter.printInCaseOfErrorsOrWarnings(context);
    }
}
