/*
 * Builds and runs one HTTP request over HttpURLConnection. The get or post factory opens the
 * connection; headers and send configure it and write the body, and bytes, string or response read
 * the reply. Calls must follow that order, since HttpURLConnection rejects request properties once
 * the body stream has been opened. Every IOException is rethrown unchecked as
 * HttpRequestException.
 */
package com.ralnevio.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One request on java.net.HttpURLConnection. Every I/O failure is thrown as HttpRequestException.
 */
public class HttpRequestBuilder {
    private final HttpURLConnection connection;

    private HttpRequestBuilder(String url, String method) {
        try {
            // openConnection does not contact the server yet; that happens when the body or the
            // response stream is first requested.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public static HttpRequestBuilder get(String url) {
        return new HttpRequestBuilder(url, "GET");
    }

    public static HttpRequestBuilder post(String url) {
        return new HttpRequestBuilder(url, "POST");
    }

    /**
     * A null map leaves the headers as they are; a repeated key replaces the earlier value.
     */
    public HttpRequestBuilder headers(Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return this;
    }

    public HttpRequestBuilder send(byte[] body) {
        // A null body writes nothing, so a request without a body never opens the output stream.
        if (body == null) return this;
        // doOutput must be set before getOutputStream, or the connection refuses to give a body
        // stream.
        connection.setDoOutput(true);
        // Closing the stream finishes the body before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return this;
    }

    /**
     * Hands the whole builder to the reader, which can pick bytes, string or the raw connection
     * state itself.
     */
    public <T> T response(ResponseReader<T> reader) {
        return reader.read(this);
    }

    public byte[] bytes() {
        // getInputStream throws IOException for HTTP error statuses, so a 4xx or 5xx reply
        // surfaces here as HttpRequestException.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int count; (count = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public String string() {
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return new String(bytes(), StandardCharsets.UTF_8);
    }

    public void disconnect() {
        connection.disconnect();
    }

    public interface ResponseReader<T> {
        T read(HttpRequestBuilder request);
    }

    public static class HttpRequestException extends RuntimeException {
        public HttpRequestException(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }
}
