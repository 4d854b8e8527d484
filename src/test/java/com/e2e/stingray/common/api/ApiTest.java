/*
 * Checks CommonHttpClient against a real Jersey server running in this JVM on a free local port,
 * with the ApiResponse JSON shape and ApiExceptionMapper. The server and the client are built once
 * and shared by all tests. The empty braces make an anonymous subclass of the client. Successful
 * calls must return the raw response body. Error responses must come back as
 * IllegalArgumentException, with the error body as the message.
 */
package com.e2e.stingray.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e2e.stingray.common.http.CommonHttpClient;
import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import java.lang.management.ManagementFactory;
import java.net.URI;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApiTest {
    private static HttpServer server;
    private static CommonHttpClient client;

    /**
     * Each endpoint returns what the client sent, or a fixed word, so a test can see which header
     * or body arrived; the last three throw three kinds of exception to exercise the mapper.
     */
    @Path("test")
    @Produces(MediaType.APPLICATION_JSON)
    public static class TestResource {

        @GET
        @Path("key")
        public ApiResponse key(@HeaderParam("X-Sting-API-Key") String key) {
            // Echoes the API key header, which the client fills in from its second constructor
            // argument ("key-1" below).
            return new ApiResponse(key, Response.Status.OK);
        }

        @POST
        @Path("touch")
        public ApiResponse touch() {
            return new ApiResponse("touched", Response.Status.OK);
        }

        @POST
        @Path("echo")
        public ApiResponse echo(@HeaderParam("Content-Type") String contentType, String body) {
            // The body is bound as a String, so the reply shows exactly what arrived, including
            // the non-ASCII check mark sent by the test.
            return new ApiResponse(contentType + " " + body, Response.Status.OK);
        }

        @DELETE
        @Path("item")
        public ApiResponse delete() {
            return new ApiResponse("deleted", Response.Status.OK);
        }

        @GET
        @Path("missing")
        public ApiResponse missing() {
            throw new NotFoundException("no such item");
        }

        @GET
        @Path("invalid")
        public ApiResponse invalid() {
            // The int constructor is used because Response.Status has no constant for 422.
            throw new WebApplicationException("invalid item", 422);
        }

        @GET
        @Path("broken")
        public ApiResponse broken() {
            // This exception is not a WebApplicationException, so it checks that the mapper also
            // turns other runtime exceptions into an error body.
            throw new IllegalStateException("broken");
        }
    }

    @BeforeAll
    static void startServer() {
        // Port 0 lets the server take any free port; the real port is read back from
        // server.getAddress() to build the client's URL.
        server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/"), new ResourceConfig()
                .register(ApiExceptionMapper.class)
                .register(JacksonFeature.class)
                .register(TestResource.class));
        client = new CommonHttpClient("http://127.0.0.1:" + server.getAddress().getPort() + "/", "key-1") {
        };
    }

    @AfterAll
    static void stopServer() {
        // stop(0) closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    void callsReturnTheApiResponse() throws Exception {
        assertEquals("{\"status\":\"success\",\"payload\":\"key-1\"}", client.get("test", "key", 5000, 5000));
        assertEquals("{\"status\":\"success\",\"payload\":\"touched\"}", client.post("test", "touch", 5000, 5000));
        // The payload is the content type, a space and the body, so the body's own quotes appear
        // escaped inside the payload string.
        assertEquals("{\"status\":\"success\",\"payload\":\"application/json {\\\"a\\\":\\\"\u2713\\\"}\"}",
                client.post("test", "echo", "{\"a\":\"\u2713\"}", "application/json", 5000, 5000));
        assertEquals("{\"status\":\"success\",\"payload\":\"deleted\"}", client.delete("test", "item", 5000, 5000));
    }

    @Test
    void exceptionsBecomeErrorResponses() {
        // The 404, the 422 and the plain exception all surface as the same exception type, and the
        // resource's message becomes the payload.
        final IllegalArgumentException notFound = assertThrows(IllegalArgumentException.class, () -> client.get("test", "missing", 5000, 5000));
        assertEquals("{\"status\":\"error\",\"payload\":\"no such item\"}", notFound.getMessage());
        final IllegalArgumentException invalid = assertThrows(IllegalArgumentException.class, () -> client.get("test", "invalid", 5000, 5000));
        assertEquals("{\"status\":\"error\",\"payload\":\"invalid item\"}", invalid.getMessage());
        final IllegalArgumentException broken = assertThrows(IllegalArgumentException.class, () -> client.get("test", "broken", 5000, 5000));
        assertEquals("{\"status\":\"error\",\"payload\":\"broken\"}", broken.getMessage());
    }

    @Test
    void callsLeaveNoConnectionOpen() throws Exception {
        // The cast works only where the platform MXBean implements this interface, as on Linux and
        // macOS.
        final UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        final long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            client.get("test", "key", 5000, 5000);
        }
        // Twenty calls that each left a socket open would raise the count by about twenty; the
        // margin of 10 allows for descriptors the JVM opens in the meantime.
        assertTrue(os.getOpenFileDescriptorCount() - before < 10);
    }
}
