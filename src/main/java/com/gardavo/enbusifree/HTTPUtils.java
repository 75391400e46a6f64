/*
 * Sends POST requests through HttpURLConnection. performHTTPPostCall form-encodes a map into the
 * body, and performSimpleHTTPPostCallUrlParamsOnly appends a ready string to the URL. Both go
 * through post, which sets every stored header, writes the body when there is one, and reads the
 * reply as UTF-8 text. The status of the latest call sits in the shared responseCode field, so
 * read getResponseCode right after the call it belongs to and before the next call on the same
 * instance.
 */
package com.gardavo.enbusifree;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * POST calls to the web services, with the headers given; the reply body is returned whatever its
 * status, and getResponseCode tells the status of the last call.
 */
public class HTTPUtils {
    /**
     * Kept by reference, not copied, so later changes the caller makes to this map reach the next
     * request.
     */
    private final HashMap<String, String> headers;
    /**
     * Zero until a call first gets a status; each later call overwrites it.
     */
    private int responseCode;

    public HTTPUtils(Context context) {
        this(context, new HashMap<String, String>());
    }

    public HTTPUtils(Context context, HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Sends the parameters URL-encoded as a form body.
     */
    public String performHTTPPostCall(String url, HashMap<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // HashMap iteration order is unspecified, so pairs can come out in any order; {a=1, b="x
        // y"} gives a=1&b=x+y or b=x+y&a=1, since URLEncoder turns a space into '+'.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return post(url, body.toString());
    }

    /**
     * Sends the ready-made parameters appended to the url, with no body.
     */
    public String performSimpleHTTPPostCallUrlParamsOnly(String url, String params) throws IOException {
        // params is concatenated unchanged, so it must already carry its leading '?' and its own
        // encoding.
        return post(url + params, null);
    }

    public int getResponseCode() {
        return responseCode;
    }

    private String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null body opens no output stream, so the request goes out with no body and no
            // Content-Type from here.
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the custom headers, so it replaces any Content-Type given in them.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // This sends the request if it is not sent yet; a connection failure throws here and
            // leaves responseCode at the previous call's value.
            responseCode = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, so a 401 or 500 body comes
            // back as text instead of getInputStream throwing.
            InputStream reply = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can be null when the server sent no body; that case returns an empty
            // string.
            if (reply == null) {
                return "";
            }
            try (InputStream in = reply) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, exceptions included, and only after the reply has been read in
            // full.
            connection.disconnect();
        }
    }
}
