/*
 * Fetches a URL with a blocking GET and returns the answer body as text, or null on any failure.
 * The caller must keep it off the main thread.
 */
package com.obvalin.metering.utils;

import com.obvalin.utility.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests of web services answering JSON.
 */
public class HttpRequester {

    /**
     * The body of the URL's answer; null when the request fails or is not answered with 200.
     */
    public String getJSONFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 15 s, so a stalled server makes the call return null instead of
            // hanging.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any answer other than 200 returns null without reading its body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.e("HttpRequester", url + ": " + e);
            return null;
        } finally {
            // finally runs on every exit, including the early null return, so the connection is
            // always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
