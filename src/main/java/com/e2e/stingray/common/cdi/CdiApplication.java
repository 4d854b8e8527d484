/*
 * Runs a CDI-based application on its own thread: start() spawns a thread that boots a DeltaSpike
 * CDI container, injects this object's fields, calls startApp() and then blocks until stop() sets
 * the stop flag and interrupts it. However the run ends, that thread calls stopApp(), shuts the
 * container down and exits the JVM. Loading the class first copies selected entries of
 * server.properties into system properties.
 */
package com.e2e.stingray.common.cdi;

import com.e2e.stingray.common.log.StingrayLogInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.deltaspike.cdise.api.CdiContainer;
import org.apache.deltaspike.cdise.api.CdiContainerLoader;
import org.apache.deltaspike.cdise.api.ContextControl;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stingray CDI enabled application.
 *
 *
 *
 */
public abstract class CdiApplication implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(CdiApplication.class);
    /**
     * Numbers the app threads, so the first is named sting-cdi-app-0.
     */
    private static final AtomicInteger threadIdx;


    static {
        loadProperties();
        threadIdx = new AtomicInteger(0);
    }


    private Thread thread;
    /**
     * Written by the thread calling stop() and read by the app thread, hence volatile.
     */
    private volatile boolean stopped = false;
    private Throwable error;


    public void init(String[] args) {

    }


    public void start() {
        StingrayLogInitializer.initLogging();
        logger.info("starting app");
        thread = new Thread(this, "sting-cdi-app-" + threadIdx.getAndIncrement());
        thread.start();
    }


    public void stop() {
        logger.info("stopping app");
        stopped = true;

        if (thread != null) {
            // The interrupt wakes the app thread from wait() so it rechecks the flag; the join
            // then waits at most 5 seconds.
            thread.interrupt();
            try {thread.join(5000);}
            catch (InterruptedException e) {}
        }
    }


    public void destroy() {

    }


    public Throwable getError() {
        return error;
    }


    @Override
    public void run() {
        CdiContainer cdiContainer = null;
        logger.info("running app");
        try {
            cdiContainer = CdiContainerLoader.getCdiContainer();
            cdiContainer.boot();
            ContextControl contextControl = cdiContainer.getContextControl();
            contextControl.startContexts();
            BeanProvider.injectFields(this);
            startApp();

            while (!stopped) {
                synchronized (this) {
                    // The loop rechecks the flag after each wake-up, so a spurious wake-up or an
                    // interrupt that comes before stop() leaves the thread waiting.
                    try {wait();}
                    catch (InterruptedException ex) {}
                }
            }

        } catch (Throwable t) {
            error = t;
            logger.error("error running application", t);
        } finally {
            try {
                // Runs even when boot or startApp() failed, so stopApp() must cope with a partly
                // started app; its errors are only logged at debug level.
                stopApp();
            } catch (Throwable t) {
                logger.debug("error stopping application", t);
            } finally {
                if (cdiContainer != null)
                    cdiContainer.shutdown();

                logger.info("exiting...");
                // Exit status is 0 even when the run ended with an error; the error is only kept
                // for getError().
                System.exit(0);
            }
        }
    }


    protected abstract void startApp();

    protected abstract void stopApp();


    private static void loadProperties() {
        String home = System.getProperty("stingray.home");
        // An unset stingray.home is concatenated as "null", giving the relative path
        // null/config/server.properties.
        File serverProperties = new File(home + File.separator + "config" + File.separator + "server.properties");
        if (serverProperties.isFile()) {
            try (InputStream is = new FileInputStream(serverProperties);) {
                Properties properties = new Properties();
                properties.load(is);
                // Only keys starting with "@" are copied, without the "@": an entry
                // "@apiKeyField=X-Key" sets system property apiKeyField to X-Key.
                properties.entrySet()
                          .stream()
                          .filter(e -> e.getKey().toString().startsWith("@"))
                          .forEach(e -> System.setProperty(e.getKey().toString().substring(1), e.getValue().toString()));

            } catch (Exception e) {
                logger.warn("server.properties not loaded", e);
            }

        } else {
            logger.info("server.properties not found...no properties loaded");
        }
    }
}
