/*
 * Answers whether the device has a connected network, and downloads text over HTTP. The two
 * network checks are static and always agree, because isConnected delegates to isNetworkAvailable,
 * which reads ConnectivityManager's active network. fetchJson blocks until it has read the whole
 * response, so it must not run on the main thread.
 */
package com.example.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectivityChecker {
    private final Context context;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network returns null, which is read as offline.
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * The body of a GET on url, or null when the request fails.
     */
    public static String fetchJson(String url) {
        // Any IOException becomes a null result, including timeouts and error statuses that make
        // getInputStream throw, so callers must check for null.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 10 s to connect and 30 s between reads, so a stalled server ends in the null
            // result instead of hanging.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // Bytes are gathered first and decoded once as UTF-8, so a multibyte character
                // split across two buffer reads is not broken.
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
