/*
 * Runs a NanoHTTPD server over external storage for as long as this activity lives: onCreate
 * starts it and shows the Wi-Fi address to browse, and onDestroy stops it. FileServer maps each
 * request path onto the storage root. It streams files with a MIME type picked from their name and
 * renders folders as HTML link lists. Paths that resolve outside the root, or that do not exist,
 * get 404.
 */
package com.obralix.filemanager.webserver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.widget.TextView;

import com.obralix.filemanager.activities.base.BaseActivity;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;

/**
 * PC file transfer: while this screen is open, a browser on the same network reaches the
 * device's storage at the address shown, folders as link lists, files as downloads.
 */
public class AndroidWebServiceActivity extends BaseActivity {
    /**
     * Fixed port: if it is taken, start throws and the error text is shown instead of an address.
     */
    public static final int PORT = 8080;
    private FileServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_service);
        setSupportActionBar(findViewById(R.id.tool_bar));
        getSupportActionBar().setTitle(R.string.lbl_pc_file_transfer);
        TextView addressText = findViewById(R.id.tv_address_web);
        server = new FileServer(Environment.getExternalStorageDirectory());
        try {
            // true runs the listening thread as a daemon thread.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            addressText.setText("http://" + getWifiAddress() + ":" + server.getListeningPort() + "/");
        } catch (IOException e) {
            addressText.setText(e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping here frees the port, so reopening the screen can bind it again.
        server.stop();
        super.onDestroy();
    }

    private String getWifiAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // 0 means there is no Wi-Fi connection, and the loopback address is shown instead.
        if (ip == 0) {
            return "127.0.0.1";
        }
        // The int holds the first octet in its lowest byte, so 0x0101A8C0 gives 192.168.1.1.
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    static class FileServer extends NanoHTTPD {
        private final File root;

        FileServer(File root) {
            super(PORT);
            this.root = root;
        }

        @Override
        public Response serve(IHTTPSession session) {
            try {
                // getCanonicalFile resolves .. segments and symbolic links, so the check below
                // compares the real location.
                File file = new File(root, session.getUri()).getCanonicalFile();
                // Only what lies under the storage root is served
                if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.exists()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
                }
                if (file.isFile()) {
                    // The stream is sized by file.length(), so the response is sent with a fixed
                    // length.
                    return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
                }
                // The trailing slash makes each child link below resolve inside this folder:
                // /Music becomes /Music/.
                String base = session.getUri().endsWith("/") ? session.getUri() : session.getUri() + "/";
                StringBuilder html = new StringBuilder("<html><body><h3>").append(Html.escapeHtml(base)).append("</h3><ul>");
                File[] children = file.listFiles();
                // listFiles gives null for a folder that cannot be read, which renders as an empty
                // list.
                if (children != null) {
                    for (File child : children) {
                        String name = child.getName() + (child.isDirectory() ? "/" : "");
                        // URLEncoder does form encoding and turns spaces into +, so these are
                        // rewritten to %20 for a path; the shown name is HTML-escaped separately.
                        html.append("<li><a href=\"").append(base).append(URLEncoder.encode(child.getName(), "UTF-8").replace("+", "%20"))
                                .append(child.isDirectory() ? "/" : "").append("\">").append(Html.escapeHtml(name)).append("</a>")
                                .append(child.isFile() ? " " + FileUtils.formatSize(child.length()) : "").append("</li>");
                    }
                }
                return newFixedLengthResponse(Response.Status.OK, MIME_HTML, html.append("</ul></body></html>").toString());
            } catch (IOException e) {
                // Any I/O failure, including a canonical path that cannot be resolved, answers 500
                // with the exception message.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            }
        }
    }
}
