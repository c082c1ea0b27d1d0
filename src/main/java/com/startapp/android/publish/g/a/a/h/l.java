package com.startapp.android.publish.g.a.a.h;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The upstream source: reads the request's Uri over HTTP, {@link #a} bytes from its position
 * (-1 for all).
 */
public final class l implements f {

    public long a = -1;

    private final String userAgent;
    private HttpURLConnection connection;
    private InputStream input;

    public l(Context context, j listener, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public long a(h dataSpec) throws n.a {
        try {
            connection = (HttpURLConnection) new URL(dataSpec.a.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            if (dataSpec.b_3 != 0 || a != -1) {
                connection.setRequestProperty("Range", "bytes=" + dataSpec.b_3 + "-"
                        + (a == -1 ? "" : String.valueOf(dataSpec.b_3 + a - 1)));
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            input = connection.getInputStream();
            return a != -1 ? a : connection.getContentLengthLong();
        } catch (IOException e) {
            a();
            throw new n.a(dataSpec.a.toString(), e);
        }
    }

    @Override
    public int a(byte[] buffer, int offset, int readLength) throws n.a {
        try {
            return input.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new n.a(connection.getURL().toString(), e);
        }
    }

    @Override
    public void a() {
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        input = null;
    }
}
