/*
 * Builds CDN URLs keyed by the SHA-1 of a media URL. hashUrl drops the query, hashes the rest as
 * UTF-8 and returns uppercase hex. Callers lowercase that hex to form a path segment. For an empty
 * input or a failed digest, hashUrl returns null, and those callers then throw on toLowerCase.
 */
package com.startapp.android.publish.streamrail.manifest;

import android.net.Uri;
import android.text.TextUtils;

import java.security.MessageDigest;

public class UrlUtils {

    protected final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String hashUrl(String url) {
        String checksum = null;
        if (!TextUtils.isEmpty(url)) {

            try {
                String baseUrl = url.split("\\?")[0];
                MessageDigest digester = MessageDigest.getInstance("SHA-1");
                byte[] bytes = baseUrl.getBytes("UTF-8");
                digester.update(bytes, 0, bytes.length);
                bytes = digester.digest();
                checksum = toHex(bytes);

                checksum.toLowerCase();

            } catch (Exception e) {
            }
        }
        return checksum;
    }

    private static String toHex(byte[] bytes) {
        char[] buf = new char[bytes.length * 2];
        int idx = 0;
        for (byte b : bytes) {
            int val = b & 0x0ff;
            // Each byte becomes two hex characters, high nibble first: 0x3A gives 3 then A.
            buf[idx++] = hexDigits[val >>> 4];
            buf[idx++] = hexDigits[val & 0x0f];
        }
        return new String(buf);
    }


    static String buildManifestUrl(Uri uri) {
        String filename = UrlUtils.hashUrl(uri.toString()).toLowerCase();
        return "https://sdk.media-cdn.example/vod/cdn/0.0.1/" + filename + "/dash/manifest.mpd";
    }


    public static String buildManifestUrlFromString(String uri) {
        return buildManifestUrl(Uri.parse(uri));

    }


    public static String buildInfoUrl(String uri) {
        // Rewrites https to http and drops the query before hashing, so a URL gives the same
        // info.json with either scheme and with or without a query.
        String original = uri.replace("https://", "http://").split("\\?")[0];
        String info = UrlUtils.hashUrl(original).toLowerCase();
        return "https://sdk.media-cdn.example/resource-maps/" + info + "/info.json";
    }
}
