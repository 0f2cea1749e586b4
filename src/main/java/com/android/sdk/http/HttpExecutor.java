/*
 * Sends an HttpRequest and wraps the resulting status and body in an HttpResponse. post and get
 * both end in execute, which differs only in whether a form body is written. The request's own
 * headers are applied first, connect and read each time out after ten seconds, and the connection
 * is always disconnected. An IO failure becomes code -1 with an empty body instead of an
 * exception.
 */
package com.android.sdk.http;

import com.android.gs.sdk.ad.core.util.Logger;
import com.android.gs.sdk.ad.core.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Runs an HttpRequest over HttpURLConnection: POST sends the query form-encoded, GET appends it to
 * the url.
 */
final class HttpExecutor {

    private static final String TAG = "HttpExecutor";
    /**
     * In milliseconds, and applied to connecting and to reading separately.
     */
    private static final int TIMEOUT = 10 * 1000;

    static HttpResponse post(HttpRequest request, boolean waitForResult) {
        return execute(request, request.getUrl(), request.buildQuery(), waitForResult);
    }

    static HttpResponse get(HttpRequest request, boolean waitForResult) {
        String query = request.buildQuery();
        // With an empty query the url is left alone, so no trailing "?" is added.
        String url = query.isEmpty() ? request.getUrl() : request.getUrl() + "?" + query;
        // A null form tells execute to send a GET with no body.
        return execute(request, url, null, waitForResult);
    }

    private static HttpResponse execute(HttpRequest request, String url, String form, boolean waitForResult) {
        request.logRequest();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // An empty query is "", not null, so post still sends a POST with an empty body.
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // This is set after the request's own headers and replaces any Content-Type among
                // them.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Reading the code is what sends the request and waits for the status line, even when
            // the body is skipped.
            int code = connection.getResponseCode();
            String body = "";
            if (waitForResult) {
                // getInputStream throws for statuses of 400 and above, so those read the error
                // stream instead, which may be null when there is no body.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = in != null ? StreamUtil.readToString(in) : "";
            }
            return new HttpResponse(code, body);
        } catch (IOException e) {
            Logger.info(TAG, "request failed " + url + " " + e);
            return new HttpResponse(-1, "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
