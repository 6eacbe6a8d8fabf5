/*
 * Stands in for the Dropbox servers, which can't be had here: the API v2 hosts (api.dropboxapi.com,
 * content.dropboxapi.com) for the calls the app makes through dropbox-core-sdk 3.1.5, and the
 * sign-in page (www.dropbox.com/1/connect) as a local account that signs in without a password.
 * Files live in a local folder. Listens on 127.0.0.1; CloudClient reaches it when the system
 * property "dropbox.host" holds its address (see address()).
 */
package com.obralix.localdropbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class LocalDropboxServer {
    private final File root;
    private final String name;
    private final String email;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private HttpServer server;
    /** Entries per list_folder page; has_more and list_folder/continue take over beyond it. */
    public int pageSize = 2000;

    public LocalDropboxServer(File root, String name, String email) {
        this.root = root;
        this.name = name;
        this.email = email;
    }

    /** Starts on 127.0.0.1 at the given port (0: any free one). */
    public LocalDropboxServer start(int port) throws IOException {
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The value for the "dropbox.host" property, e.g. "127.0.0.1:41234". */
    public String address() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Failure extends Exception {
        final String json;

        Failure(String tag, String inner, String conflict) {
            super(tag + "/" + inner + "/");
            json = "{\"error_summary\":\"" + getMessage() + "\",\"error\":{\".tag\":\"" + tag + "\",\"" + tag
                    + "\":{\".tag\":\"" + inner + "\"" + (conflict == null ? "" : ",\"conflict\":{\".tag\":\"" + conflict + "\"}") + "}}}";
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath();
            if (route.equals("/1/connect")) {
                signIn(ex);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                send(ex, 401, "application/json", "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            JsonElement parsed = new JsonParser().parse(argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8));
            JsonObject arg = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            switch (route) {
                case "/2/users/get_current_account":
                    sendJson(ex, account());
                    break;
                case "/2/auth/token/revoke":
                    tokens.remove(auth.replaceFirst("^Bearer ", ""));
                    sendJson(ex, "null");
                    break;
                case "/2/files/list_folder":
                    // Only path is read: recursive, limit and the other list_folder arguments are
                    // ignored, so a listing never descends into subfolders, and its page size
                    // comes from pageSize, not limit.
                    sendJson(ex, list(arg.get("path").getAsString(), 0));
                    break;
                case "/2/files/list_folder/continue":
                    // The cursor holds only the folder path and the next offset, so continue after
                    // has_more is false gives an empty page, unlike Dropbox, whose cursors also
                    // report changes made since the listing.
                    String[] cursor = new String(Base64.getUrlDecoder().decode(arg.get("cursor").getAsString()), StandardCharsets.UTF_8).split("\n");
                    sendJson(ex, list(cursor[0], Integer.parseInt(cursor[1])));
                    break;
                case "/2/files/create_folder_v2":
                    // Dropbox picks a free name when autorename is true; here autorename is never
                    // read, and a taken path fails with a conflict, as it also does for copy and
                    // move.
                    sendJson(ex, wrap(metadata(createFolder(arg.get("path").getAsString()))));
                    break;
                case "/2/files/copy_v2":
                case "/2/files/move_v2":
                    File moved = relocate(arg.get("from_path").getAsString(), arg.get("to_path").getAsString(), route.equals("/2/files/move_v2"));
                    sendJson(ex, wrap(metadata(moved)));
                    break;
                case "/2/files/delete_v2":
                    File gone = lookup(arg.get("path").getAsString(), "path_lookup");
                    JsonObject meta = metadata(gone);
                    deleteTree(gone);
                    sendJson(ex, wrap(meta));
                    break;
                case "/2/files/download":
                    File file = lookup(arg.get("path").getAsString(), "path");
                    if (file.isDirectory()) throw new Failure("path", "not_file", null);
                    ex.getResponseHeaders().set("Dropbox-API-Result", ascii(metadata(file).toString()));
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, file.length());
                    try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
                        copy(in, out);
                    }
                    break;
                case "/2/files/upload":
                    sendJson(ex, metadata(upload(arg, body)).toString());
                    break;
                default:
                    send(ex, 400, "text/plain", "Unknown API function: " + route);
            }
        } catch (Failure f) {
            send(ex, 409, "application/json", f.json);
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "Error in call: " + e);
        }
    }

    /**
     * The sign-in page approves the local account at once and returns to the app with a new token
     * (an OAuth2 token comes as oauth_token "oauth2:" with the token as its secret).
     */
    private void signIn(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        ex.getResponseHeaders().set("Location", "db-" + q.get("k") + "://1/connect?oauth_token=oauth2%3A&oauth_token_secret=" + token
                + "&uid=" + uid() + "&state=" + URLEncoder.encode(q.get("state"), "UTF-8"));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private String uid() {
        return String.valueOf(Math.abs(email.hashCode()));
    }

    private String account() {
        JsonObject n = new JsonObject();
        String[] parts = name.split(" ", 2);
        n.addProperty("given_name", parts[0]);
        n.addProperty("surname", parts.length > 1 ? parts[1] : "");
        n.addProperty("familiar_name", parts[0]);
        n.addProperty("display_name", name);
        n.addProperty("abbreviated_name", name.substring(0, 1));
        JsonObject a = new JsonObject();
        a.addProperty("account_id", String.format("dbid:%-35s", uid()).replace(' ', 'A'));
        a.add("name", n);
        a.addProperty("email", email);
        a.addProperty("email_verified", true);
        a.addProperty("disabled", false);
        a.addProperty("locale", "en");
        a.addProperty("referral_link", "");
        a.addProperty("is_paired", false);
        JsonObject type = new JsonObject();
        type.addProperty(".tag", "basic");
        a.add("account_type", type);
        JsonObject rootInfo = new JsonObject();
        rootInfo.addProperty(".tag", "user");
        rootInfo.addProperty("root_namespace_id", "1");
        rootInfo.addProperty("home_namespace_id", "1");
        a.add("root_info", rootInfo);
        return a.toString();
    }

    private String list(String path, int from) throws Failure {
        File dir = lookup(path, "path");
        if (!dir.isDirectory()) throw new Failure("path", "not_folder", null);
        File[] children = dir.listFiles();
        Arrays.sort(children, Comparator.comparing(File::getName));
        int to = Math.min(children.length, from + pageSize);
        JsonArray entries = new JsonArray();
        for (int i = from; i < to; i++) entries.add(metadata(children[i]));
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("cursor", Base64.getUrlEncoder().encodeToString((path + "\n" + to).getBytes(StandardCharsets.UTF_8)));
        result.addProperty("has_more", to < children.length);
        return result.toString();
    }

    private File createFolder(String path) throws Failure {
        if (find(path) != null) throw new Failure("path", "conflict", "folder");
        File parent = lookup(parentOf(path), "path");
        File dir = new File(parent, nameOf(path));
        dir.mkdir();
        return dir;
    }

    private File relocate(String fromPath, String toPath, boolean move) throws Failure, IOException {
        File from = lookup(fromPath, "from_lookup");
        File existing = find(toPath);
        if (existing != null && !(move && existing.equals(from))) throw new Failure("to", "conflict", existing.isDirectory() ? "folder" : "file");
        File parent = find(parentOf(toPath));
        if (parent == null || !parent.isDirectory()) throw new Failure("to", "not_found", null);
        File to = new File(parent, nameOf(toPath));
        if (move) {
            if (!from.renameTo(to)) throw new Failure("to", "not_found", null);
        } else {
            copyTree(from, to);
        }
        return to;
    }

    private File upload(JsonObject arg, byte[] body) throws Failure, IOException {
        String path = arg.get("path").getAsString();
        JsonElement mode = arg.get("mode");
        // Dropbox's update mode overwrites when the given rev matches; here any tag but overwrite,
        // update included, fails with a conflict on an existing file, and autorename and
        // client_modified are not read.
        String modeTag = mode == null ? "add" : mode.isJsonObject() ? mode.getAsJsonObject().get(".tag").getAsString() : mode.getAsString();
        File existing = find(path);
        if (existing != null && (existing.isDirectory() || !modeTag.equals("overwrite")))
            throw new Failure("path", "conflict", existing.isDirectory() ? "folder" : "file");
        File parent = find(parentOf(path));
        if (parent == null) {
            // Uploads create the folders on the way, as Dropbox does.
            parent = new File(root, parentOf(path));
            parent.mkdirs();
        }
        File file = existing != null ? existing : new File(parent, nameOf(path));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        return file;
    }

    private static String wrap(JsonObject metadata) {
        JsonObject o = new JsonObject();
        o.add("metadata", metadata);
        return o.toString();
    }

    private JsonObject metadata(File f) {
        JsonObject o = new JsonObject();
        String display = pathOf(f);
        o.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        o.addProperty("name", f.getName());
        o.addProperty("path_lower", display.toLowerCase(Locale.ROOT));
        o.addProperty("path_display", display);
        // Unlike Dropbox ids, which stay with a file when it moves, this id is derived from the
        // lowercased path, so it changes on every rename or move.
        o.addProperty("id", "id:" + Integer.toHexString(display.toLowerCase(Locale.ROOT).hashCode()));
        if (!f.isDirectory()) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = iso.format(new Date(f.lastModified()));
            // Both times come from the file's time on disk, not from any client_modified the
            // upload sent.
            o.addProperty("client_modified", time);
            o.addProperty("server_modified", time);
            o.addProperty("rev", String.format("%016x", f.lastModified()));
            o.addProperty("size", f.length());
        }
        return o;
    }

    private String pathOf(File f) {
        return f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private static String parentOf(String path) {
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private File lookup(String path, String tag) throws Failure {
        File f = find(path);
        if (f == null) throw new Failure(tag, "not_found", null);
        return f;
    }

    /** Dropbox paths are case-insensitive: "" is the root, "/A/b" a path below it. */
    private File find(String path) {
        File f = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File next = null;
            File[] children = f.listFiles();
            for (int i = 0; children != null && i < children.length; i++)
                if (children[i].getName().equalsIgnoreCase(part)) next = children[i];
            if (next == null) return null;
            f = next;
        }
        return f;
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdir();
            for (File child : from.listFiles()) copyTree(child, new File(to, child.getName()));
        } else {
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                copy(in, out);
            }
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) deleteTree(children[i]);
        f.delete();
    }

    /** Header values carry JSON with non-ASCII characters escaped, as the API requires. */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return b.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json", json);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
