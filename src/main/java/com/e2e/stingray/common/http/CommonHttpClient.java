/*
 * Sends one HTTP request per call to a URL built from a base url, a servlet and a method name,
 * with an API key header, and returns the response body as text. Every public call funnels into
 * request(), which builds and closes a fresh HttpClient each time, so no connections or state are
 * shared between calls. Any status other than 200 is turned into an IllegalArgumentException
 * carrying the body.
 */
package com.e2e.stingray.common.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * Common HTTP GET/POST support
 *
 *
 */
public abstract class CommonHttpClient {
    /**
     * Read once when the class loads, so a later change to the apiKeyField system property is not
     * seen.
     */
    public static final String API_KEY_FIELD = System.getProperty("apiKeyField", "X-Sting-API-Key");
    /**
     * SO_LINGER for every socket, 0 unless the socketLinger system property is set.
     */
    private static final int SOCKET_LINGER = Integer.getInteger("socketLinger", 0);

    private final String url;
    private final String token;


    public CommonHttpClient(String url, String token) {
        this.url = url;
        this.token = token;
    }


    public String get(String servlet, String method, int timeout, int soTimeout) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        // The path is plain concatenation: base ".../api/", servlet "jobs" and method "list" give
        // ".../api/jobs/list"; no slash is added between url and servlet. Timeouts are in
        // milliseconds.
        return request(new HttpGet(url + servlet + "/" + method), timeout, soTimeout);
    }


    /**
     * Sends no body.
     */
    public String post(String servlet, String method, int timeout, int soTimeout) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        return request(new HttpPost(url + servlet + "/" + method), timeout, soTimeout);
    }


    public String post(String servlet, String method, String data, String contentType, int timeout, int soTimeout)
            throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {

        HttpPost httpPost = new HttpPost(url + servlet + "/" + method);
        // The Content-type header set below is sent instead of the entity's default text/plain
        // type; the data is encoded in the charset that it names, or in UTF-8 when it names none.
        final Charset charset = ContentType.parse(contentType).getCharset();
        httpPost.setEntity((new StringEntity(data, charset != null ? charset : StandardCharsets.UTF_8)));
        httpPost.setHeader("Content-type", contentType);

        return request(httpPost, timeout, soTimeout);
    }


    public String delete(String servlet, String method, int timeout, int soTimeout) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        return request(new HttpDelete(url + servlet + "/" + method), timeout, soTimeout);
    }


    private String request(HttpUriRequest request, int timeout, int soTimeout) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, IOException {
        // Uses the JVM's default trust material and the standard hostname check for HTTPS.
        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        SocketConfig socketConfig = SocketConfig.copy(SocketConfig.DEFAULT)
                .setTcpNoDelay(true)
                .setSoTimeout(soTimeout)
                .setSoLinger(SOCKET_LINGER)
                .build();

        // timeout bounds both connecting and waiting for a pooled connection; soTimeout, in the
        // socket config, bounds each wait for data.
        RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .build();

        // A new client per request means no connection reuse across calls; the 10-second time to
        // live caps how long a connection may be kept.
        CloseableHttpClient client = HttpClients.custom()
                .setSSLSocketFactory(sslSocketFactory)
                .setSSLContext(sslContext)
                .setDefaultRequestConfig(requestConfig)
                .setDefaultSocketConfig(socketConfig)
                .setConnectionTimeToLive(10, TimeUnit.SECONDS)
                .build();

        request.addHeader(API_KEY_FIELD, token);
        // Closing client together with the response releases its connections even when the status
        // check throws.
        try (client; CloseableHttpResponse resp = client.execute(request)) {
            // The body is read before the status check, so a failed reply's text becomes the exception
            // message; a reply with no body gives an empty one.
            String message = resp.getEntity() == null ? "" : read(resp.getEntity().getContent());
            // Only exactly 200 passes; 201 or 204 also throw.
            if (HttpStatus.SC_OK != resp.getStatusLine().getStatusCode())
                throw new IllegalArgumentException(message);

            return message;
        }
    }


    /**
     * Decodes with the platform default charset and joins lines with "\n", so "\r\n" endings
     * become "\n" and a trailing line break is dropped; the stream is closed afterwards.
     */
    public static String read(InputStream input) throws IOException {
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(input))) {
            return buffer.lines().collect(Collectors.joining("\n"));
        }
    }
}
