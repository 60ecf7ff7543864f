package com.ralnevio.common.http;

import com.ralnevio.common.utils.ApplicationUtil;
import com.ralnevio.common.utils.PermissionUtil;
import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

import java.util.Map;

public class HttpRequestHelper {
    public static RequestResponseData executePostHttpRequest(String url, String httpBody) {
        return executePostHttpRequest(url, httpBody, null);
    }

    public static RequestResponseData executePostHttpRequest(String url, String httpBody, Map<String, String> headers) {
        // The string is encoded with the platform default charset; a null body is passed on as
        // null.
        byte[] body = httpBody != null ? httpBody.getBytes() : null;
        return executePostHttpRequest(url, body, headers);
    }

    public static RequestResponseData executeGetHttpRequest(String requestUrl) {
        return executeGetHttpRequest(requestUrl, null);
    }

    /**
     * Executes http post request with url and body.
     *
     * @param httpBody - byte content sent to your url
     * @return request data where:
     * command - int value. 0 - request executed, 1 - no permission to use internet or request failed.
     * buffer - response body, or error description if the request failed.
     */
    public static RequestResponseData executePostHttpRequest(String requestUrl, byte[] httpBody, Map<String, String> headers) {
        return executeHttpRequest(requestResponse -> {
            HttpRequestBuilder request = HttpRequestBuilder.post(requestUrl)
                    .headers(headers)
                    .send(httpBody);
            String responseMessage = request.response(HttpRequestBuilder::string);
            RegulaLog.d("Response from URL: " + requestUrl + " is " + responseMessage);
            // A null response leaves the buffer as the empty array set by RequestResponseData, not
            // null.
            if (responseMessage != null) {
                requestResponse.buffer = responseMessage.getBytes();
            }

            request.disconnect();
        });
    }

    /**
     * Executes http get request.
     *
     * @param requestUrl - url
     * @return request data where:
     * command - int value. 0 - request executed, 1 - no permission to use internet or request failed.
     * buffer - response body, or error description if the request failed.
     */
    public static RequestResponseData executeGetHttpRequest(String requestUrl, Map<String, String> headers) {
        return executeHttpRequest(requestResponse -> {
            HttpRequestBuilder httpRequest = HttpRequestBuilder.get(requestUrl).headers(headers);

            requestResponse.buffer = httpRequest.bytes();
            httpRequest.disconnect();
        });
    }


    /**
     * Executes http request using provided listener
     *
     * @param listener - interface with method where you can run your request
     * @return request data where:
     * command - int value. 0 - request executed, 1 - no permission to use internet or request failed.
     * buffer - response body, or error description if the request failed.
     */
    private static RequestResponseData executeHttpRequest(HttpRequestListener listener) {
        // Without the INTERNET permission no request is attempted; the fresh object already
        // carries command 1 and an empty buffer, so callers see a failure.
        if (!PermissionUtil.isPermissionGranted(ApplicationUtil.getApplicationContext(), "android.permission.INTERNET")) {
            return new RequestResponseData();
        }

        RequestResponseData requestResponse = new RequestResponseData();
        // Success is reported as 0 only after the listener returns; an
        // HttpRequestBuilder.HttpRequestException switches it to 1. Other exceptions are not
        // caught here and reach the caller.
        int command = 0;
        try {
            listener.execute(requestResponse);
        } catch (HttpRequestBuilder.HttpRequestException e) {
            command = 1;
            String errorMessage = e.getMessage();

            // On failure the buffer holds a small JSON object, e.g. {"error": "Connection
            // refused"}, instead of a response body.
            requestResponse.buffer = String.format("{\"error\": %s}", JSONObject.quote(String.valueOf(errorMessage))).getBytes();
        }
        requestResponse.command = command;

        return requestResponse;
    }

    private interface HttpRequestListener {
        void execute(RequestResponseData requestResponse);
    }
}
