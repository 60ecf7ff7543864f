/*
 * Runs HttpRequestHelper against a JDK HttpServer on a loopback port chosen by the system. The
 * server's single handler records each request's method, X-Doc header and body in received. It
 * answers 200 with echo: followed by the body, so a test can check both what was sent and what
 * came back. Results arrive as RequestResponseData, where command 0 marks success and 1 failure. A
 * failure carries a JSON error text in buffer or, without INTERNET permission, an empty buffer.
 */
package com.ralnevio.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.ralnevio.core.RequestResponse;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {
    private HttpServer server;
    private String url;
    private final List<String> received = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back from getAddress()
        // to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                for (int b; (b = in.read()) != -1; ) body.write(b);
            }
            // A missing X-Doc header is recorded as null, as for the plain string POST.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Doc") + " " + body.toString("UTF-8"));
            byte[] answer = ("echo:" + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            // The length passed to sendResponseHeaders is the exact byte count of the answer.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // INTERNET is granted before each test; withoutInternetPermissionNoRequestIsMade denies it
        // again to see that no request goes out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String text(RequestResponseData data) {
        return new String(data.buffer, StandardCharsets.UTF_8);
    }

    @Test
    public void getAndPostReachServerAndReturnBody() {
        RequestResponseData get = HttpRequestHelper.executeGetHttpRequest(url, Collections.singletonMap("X-Doc", "g"));
        RequestResponseData post = HttpRequestHelper.executePostHttpRequest(url, "{\"a\":1}");
        RequestResponseData bytes = HttpRequestHelper.executePostHttpRequest(url, new byte[]{'h', 'i'}, Collections.singletonMap("X-Doc", "b"));

        assertEquals(0, get.command);
        // A GET carries no body, so the echo is only the prefix.
        assertEquals("echo:", text(get));
        assertEquals(0, post.command);
        assertEquals("echo:{\"a\":1}", text(post));
        assertEquals("echo:hi", text(bytes));
        assertEquals("[GET g , POST null {\"a\":1}, POST b hi]", received.toString());
    }

    @Test
    public void failedRequestsGiveErrorJson() throws Exception {
        int closedPort;
        // The socket is opened and closed at once, leaving a port on which nothing listens, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        RequestResponseData data = HttpRequestHelper.executeGetHttpRequest("http://127.0.0.1:" + closedPort + "/");

        assertEquals(1, data.command);
        assertEquals("{\"error\": \"Connection refused\"}", text(data));
        // The URL has no scheme and contains a quote and a backslash. Parsing the answer with
        // JSONObject shows the error text is escaped, and its value is java.net.URL's
        // MalformedURLException message.
        RequestResponseData malformed = HttpRequestHelper.executeGetHttpRequest("127.0.0.1/\"q\\");
        assertEquals(1, malformed.command);
        assertEquals("no protocol: 127.0.0.1/\"q\\", new JSONObject(text(malformed)).getString("error"));
    }

    @Test
    public void withoutInternetPermissionNoRequestIsMade() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        RequestResponseData data = HttpRequestHelper.executePostHttpRequest(url, "x");

        assertEquals(1, data.command);
        // This failure happens without a request: command 1 and an empty buffer rather than error
        // JSON, and the server saw nothing.
        assertEquals(0, data.buffer.length);
        assertEquals(0, received.size());
    }

    @Test
    public void coreHandOverCopiesFields() {
        RequestResponseData data = new RequestResponseData();
        data.command = 0;
        data.buffer = new byte[]{1, 2};
        data.json = "{}".getBytes(StandardCharsets.UTF_8);
        // getRequestResponse gives a core RequestResponse with the same command, buffer and json
        // contents; setRequestResponse carries them back, and getJson returns json as a string.
        RequestResponse core = (RequestResponse) data.getRequestResponse();
        assertEquals(0, core.command);
        assertArrayEquals(new byte[]{1, 2}, core.buffer);
        assertArrayEquals(data.json, core.json);

        core.command = 5;
        core.json = "{\"b\":2}".getBytes(StandardCharsets.UTF_8);
        RequestResponseData back = new RequestResponseData();
        back.setRequestResponse(core);
        assertEquals(5, back.command);
        assertArrayEquals(new byte[]{1, 2}, back.buffer);
        assertEquals("{\"b\":2}", back.getJson());
    }
}
