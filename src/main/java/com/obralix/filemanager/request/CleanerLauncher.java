package com.obralix.filemanager.request;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the promotion server which cleaner app to offer, or where "more apps" leads. The JSON
 * answer (or the error) reaches the callback on the main thread. The server's address is the
 * system property "promotion.host" (host:port); without it every request fails.
 */
public class CleanerLauncher {

    public static void requestCleaner(Activity activity) {
        request(RequestType.CLEAN_REQUEST, "/cleaner", (RequestCallback) activity);
    }

    public static void requestMoreApps(Context context, RequestCallback callback) {
        request(RequestType.MORE_REQUEST, "/moreapp", callback);
    }

    private static void request(final RequestType type, final String path, final RequestCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + System.getProperty("promotion.host") + path).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + connection.getResponseCode());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                final String json = out.toString("UTF-8");
                handler.post(() -> callback.onRequestResult(type, json));
            } catch (Exception e) {
                handler.post(() -> callback.onRequestError(type, e.toString()));
            }
        }).start();
    }
}
