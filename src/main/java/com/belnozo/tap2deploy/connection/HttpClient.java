/*
 * Base of the DXU HTTP tasks: plain GET and POST over HttpURLConnection, run from doInBackground
 * of a subclass. Both return the whole response body and throw IOException when the request fails
 * or the server answers with a status outside 2xx, so done() receives null then. The connection
 * of the last request stays in `connection`, so done() can still read its response code.
 */
package com.belnozo.tap2deploy.connection;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HttpClient extends AsyncTask<String, Void, byte[]> {

    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    private static final int BUFFLEN = 4096;

    /** The connection of the last request made by this task */
    protected HttpURLConnection connection = null;

    protected byte[] httpGet(String url) throws IOException {
        connection = open(url);
        connection.setRequestMethod("GET");
        return readResponse(connection);
    }

    protected byte[] httpPost(String url, byte[] data) throws IOException {
        if (data == null)
            data = new byte[0];
        connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(data.length);
        connection.setRequestProperty("Content-Type", "text/xml");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(data);
            out.flush();
        } finally {
            out.close();
        }
        return readResponse(connection);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setUseCaches(false);
        return c;
    }

    private static byte[] readResponse(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        if (code < 200 || code > 299) {
            InputStream err = c.getErrorStream();
            if (err != null)
                err.close();
            throw new IOException("HTTP " + code + " from " + c.getURL());
        }
        InputStream in = c.getInputStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFLEN];
            int length;
            while ((length = in.read(buffer)) != -1) {
                body.write(buffer, 0, length);
            }
            return body.toByteArray();
        } finally {
            in.close();
        }
    }
}
