package com.cyvevex.digipass.mobile.android.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.HttpRequest;
import unnamed.NetworkManager;
import unnamed.HttpResponse;

/**
 * NetworkManager over HttpURLConnection. A GET request carries its body as the query, a POST
 * request, and one built from an XML template (marked sent), as the body. closeConnection
 * disconnects the connection opened last.
 */
public class AndroidNetworkManager extends NetworkManager {

    /**
     * Connect and read timeout in milliseconds: a fixed 60 s (the config sets no request timeout).
     */
    private static final int TIMEOUT = 60000;

    /**
     * The connection opened last. closeConnection disconnects only this one, then clears it.
     */
    private HttpURLConnection connection;

    public static void install() {
        instance = new AndroidNetworkManager();
    }

    @Override
    protected HttpResponse openConnection(HttpRequest out) {
        try {
            String url = out.getUrl();
            // A request built from an XML template (isSent) is always posted, whatever its method
            // says.
            boolean post = "POST".equalsIgnoreCase(out.getMethod()) || out.isSent();
            String body = out.getBody();
            if (!post && body != null && body.length() > 0) {
                // The body becomes the query. Example: url "h/p?a=1" and body "b=2" give
                // "h/p?a=1&b=2"; url "h/p" gives "h/p?b=2".
                url = url + (url.indexOf('?') == -1 ? '?' : '&') + body;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(post ? "POST" : "GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", out.isSent() ? "text/xml; charset=UTF-8" : "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                // A null body is posted as an empty one.
                os.write((body == null ? "" : body).getBytes("UTF-8"));
                os.close();
            }
            // The request is sent and its answer awaited here, within the read timeout.
            int code = connection.getResponseCode();
            // Only a 2xx code reads the input stream, since HttpURLConnection throws from
            // getInputStream on an error code. The error stream can be null when the server sends
            // no body.
            return new HttpResponse(code, code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            // Network failures reach callers unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
