/*
 * Drives GShttp against a JDK HttpServer on a free loopback port, with one handler per path:
 * echoing the request, redirecting, returning a 2000-byte body, a 206 partial body or a 404. Each
 * test creates a connection and calls setupRequest with a URL and a method code. It adds headers
 * or a save file, runs the request with start() and join() or with run() on the test thread, then
 * checks status, body and file contents. Tests that change GShttp's static settings restore them
 * in a finally block so later tests see them unchanged.
 */
package com.telvaza.gsf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against a server of the test's own on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GShttpTest {
    /**
     * Created before each test and stopped after it, so no handler state carries between tests.
     */
    private HttpServer server;
    /**
     * Scheme, loopback address and the port the server picked; the /moved handler reads it at
     * request time, after serve() has set it.
     */
    private String base;

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        // A HEAD reply gets length -1, which tells HttpServer to send no body; 0 would instead
        // mean a chunked body of any length.
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; the second 0 keeps the default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes "method body X-Game Range" joined by single spaces; an absent header prints as
        // null, and an empty GET body leaves two spaces in a row, as in "GET  tart bytes=0-99".
        server.createContext("/echo", exchange -> reply(exchange, 200, exchange.getRequestMethod() + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " "
                + exchange.getRequestHeaders().getFirst("X-Game") + " " + exchange.getRequestHeaders().getFirst("Range")));
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", base + "/echo");
            // Only the status and the Location header are sent; -1 means no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/big", exchange -> reply(exchange, 200, "x".repeat(2000)));
        server.createContext("/part", exchange -> reply(exchange, 206, "tail"));
        server.createContext("/missing", exchange -> reply(exchange, 404, "no"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Fails the test at once if setupRequest rejects the URL or method code, so the returned
     * object is ready to run.
     */
    private GShttp request(String path, int method) {
        GShttp http = GShttp.getConnection(GShttp.createConnection());
        assertTrue(http.setupRequest(base + path, method));
        return http;
    }

    private static String body(GShttp http) {
        // Only the first getDownloadSize() bytes of the response buffer count as body, so the copy
        // trims the rest before decoding.
        return new String(Arrays.copyOf(http.getResponseData(), http.getDownloadSize()), StandardCharsets.UTF_8);
    }

    @Test
    public void getWithHeadersRunsOnItsThreadAndIsFreed() throws Exception {
        int id = GShttp.createConnection();
        GShttp http = GShttp.getConnection(id);
        // Method code 0 is GET; the other tests use 1 for POST, 2 for PUT and 3 for HEAD, and
        // expect code 7 to be refused.
        assertTrue(http.setupRequest(base + "/echo", 0));
        assertTrue(http.addHeaderField("X-Game", "tart"));
        // The range 0 to 99 reaches the server as "bytes=0-99".
        assertTrue(http.addHeaderFieldRange(0, 99));
        // start() and join() run the request on another thread and wait for it; the other tests
        // call run() on the test thread instead.
        http.start();
        http.join();
        assertTrue(http.isSuccess());
        assertEquals(200, http.getStatusCode());
        assertEquals("text/plain", http.getContentType());
        assertEquals("GET  tart bytes=0-99", body(http));
        assertEquals(http.getDownloadSize(), http.getContentSize());
        // Freeing the id drops it, so looking it up again yields null.
        GShttp.freeConnection(id);
        assertNull(GShttp.getConnection(id));
    }

    @Test
    public void postPutAndHeadSendTheirMethod() {
        GShttp post = request("/echo", 1);
        assertTrue(post.setPostData("score=10".getBytes(StandardCharsets.UTF_8)));
        post.run();
        assertEquals("POST score=10 null null", body(post));

        GShttp put = request("/echo", 2);
        assertTrue(put.setPostData("v".getBytes(StandardCharsets.UTF_8)));
        put.run();
        assertEquals("PUT v null null", body(put));

        GShttp head = request("/echo", 3);
        // HEAD takes no request body, so setPostData refuses it.
        assertFalse(head.setPostData("v".getBytes(StandardCharsets.UTF_8)));
        head.run();
        assertTrue(head.isSuccess());
        assertEquals(0, head.getDownloadSize());
        assertFalse(GShttp.getConnection(GShttp.createConnection()).setupRequest(base, 7));
    }

    @Test
    public void fullBodyReplacesFileAndPartialBodyIsAppended() throws Exception {
        File file = File.createTempFile("gshttp", ".bin");
        Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        GShttp http = request("/big", 0);
        // The file starts with "old" so the check below shows that a 200 response overwrites it
        // rather than appending.
        http.setFileStreamSave(file.getPath());
        http.run();
        assertTrue(http.isSuccess());
        assertArrayEquals("x".repeat(2000).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));

        GShttp rest = request("/part", 0);
        // After the 2000 bytes already saved, the 206 reply's "tail" is added to the end of the
        // file instead of replacing it.
        assertTrue(rest.addHeaderFieldRange(2000, 0));
        rest.setFileStreamSave(file.getPath());
        rest.run();
        assertTrue(rest.isSuccess());
        assertEquals("x".repeat(2000) + "tail", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void redirectNotFollowedIsReported() {
        // The setting is static, so the finally block turns redirects back on for the other tests.
        GShttp.setFollowRedirects(false);
        try {
            GShttp http = request("/moved", 0);
            http.run();
            // With redirects off, the 302 itself counts as success and its Location comes back
            // through getRedirectUrl().
            assertTrue(http.isSuccess());
            assertEquals(302, http.getStatusCode());
            assertEquals(base + "/echo", http.getRedirectUrl());
        } finally {
            GShttp.setFollowRedirects(true);
        }
    }

    @Test
    public void oversizedNon2xxAndCancelledRequests() {
        // A 1000-byte cap is below the 2000-byte body of /big, so that request fails; the finally
        // block sets the cap back to 1024*1024 for later tests.
        GShttp.setResponseMaxSize(1000);
        try {
            GShttp big = request("/big", 0);
            big.run();
            assertFalse(big.isSuccess());
        } finally {
            GShttp.setResponseMaxSize(1024 * 1024);
        }
        GShttp missing = request("/missing", 0);
        missing.run();
        // A 404 is not a success even though a body arrives, and its status code is still kept.
        assertFalse(missing.isSuccess());
        assertEquals(404, missing.getStatusCode());

        GShttp cancelled = request("/big", 0);
        // Cancelling before run() leaves the download empty; calling setupRequest again re-arms
        // the same object, and the second run fetches all 2000 bytes.
        cancelled.cancelRequest();
        cancelled.run();
        assertEquals(0, cancelled.getDownloadSize());
        assertTrue(cancelled.setupRequest(base + "/big", 0));
        cancelled.run();
        assertEquals(2000, cancelled.getDownloadSize());
    }
}
