/*
 * Runs the example. main builds the app, calls init and then start, and registers a shutdown hook
 * that calls stop and then destroy, so the server keeps running until the JVM is told to end.
 * startApp creates the HTTP server around the injected IpResource, so the injection must already
 * have happened when it runs. stopApp stops the server.
 */
package com.e2e.stingray.common.example;

import com.e2e.stingray.common.api.ApiExceptionMapper;
import com.e2e.stingray.common.cdi.CdiApplication;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import javax.inject.Inject;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's example: a CDI application that serves {@link IpResource} over HTTP on
 * localhost and the port in system property example.port (default 8080).
 */
public class ExampleApp extends CdiApplication {
    private static final Logger logger = LoggerFactory.getLogger(ExampleApp.class);

    @Inject
    private IpResource ipResource;

    /**
     * Null until startApp has run, which is why stopApp checks it.
     */
    private HttpServer server;

    public static void main(String[] args) {
        final ExampleApp app = new ExampleApp();
        app.init(args);
        app.start();
        // what a service runner does on stop
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // stop comes before destroy, so the server shuts down while the application's
            // resources still exist.
            app.stop();
            app.destroy();
        }));
    }

    @Override
    protected void startApp() {
        // Integer.getInteger reads a system property; a missing or non-numeric value gives 8080.
        final URI uri = URI.create("http://localhost:" + Integer.getInteger("example.port", 8080) + "/");
        server = JdkHttpServerFactory.createHttpServer(uri, new ResourceConfig()
                .register(ApiExceptionMapper.class)
                .register(JacksonFeature.class)
                .register(ipResource));
        logger.info("example serving on {}", uri);
    }

    @Override
    protected void stopApp() {
        if (server != null) {
            server.stop(0);
        }
    }
}
