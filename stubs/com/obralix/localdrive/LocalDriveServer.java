// Stands in for Google's Drive v3 servers, which cannot be had here: a small HTTP server on
// 127.0.0.1 that answers the Drive v3 calls the app's served Drive client makes (list by parent,
// metadata, download, resumable upload, create folder, rename, move, copy, delete, about) and keeps
// the items in a local folder: <id>.json holds an item's metadata, <id> a file's content.
// The app reaches it through the "GOOGLE_DRIVE_ROOT_URL" setting (GoogleDriveConfig.getRootUrl).
package com.obralix.localdrive;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Unlike Google Drive, no sign-in, paging or field selection is done here: each item keeps every
 * stored property and is returned whole.
 */
public class LocalDriveServer {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");
    private static final Pattern MIME = Pattern.compile("mimeType\\s*=\\s*'([^']*)'");

    private final File dir;
    private final String userName;
    private final String email;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> sessionData = new HashMap<>();
    private HttpServer server;

    public LocalDriveServer(File dir, String userName, String email) {
        this.dir = dir;
        this.userName = userName;
        this.email = email;
        dir.mkdirs();
    }

    /** Starts on a free port of 127.0.0.1 and returns the root URL to give the Drive client. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return getRootUrl();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /* ---------------- the folder ---------------- */

    public synchronized String addFolder(String parentId, String name) {
        return create(parentId, name, FOLDER, null).get("id").getAsString();
    }

    public synchronized String addFile(String parentId, String name, byte[] content) {
        return create(parentId, name, "text/plain", content).get("id").getAsString();
    }

    /** Id of the child of parentId with this name, or null. */
    public synchronized String find(String parentId, String name) {
        for (JsonObject item : children(parentId, null)) {
            if (item.get("name").getAsString().equals(name)) return item.get("id").getAsString();
        }
        return null;
    }

    public synchronized byte[] content(String id) throws IOException {
        return Files.readAllBytes(new File(dir, id).toPath());
    }

    private JsonObject create(String parentId, String name, String mimeType, byte[] content) {
        JsonObject item = new JsonObject();
        item.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        item.addProperty("name", name);
        item.addProperty("mimeType", mimeType);
        JsonArray parents = new JsonArray();
        parents.add(parentId == null ? "root" : parentId);
        item.add("parents", parents);
        write(item, content);
        return item;
    }

    private void write(JsonObject item, byte[] content) {
        try {
            String id = item.get("id").getAsString();
            if (content != null) {
                Files.write(new File(dir, id).toPath(), content);
                item.addProperty("size", String.valueOf(content.length));
            }
            item.addProperty("kind", "drive#file");
            item.addProperty("modifiedTime", new DateTime(System.currentTimeMillis()).toStringRfc3339());
            Files.write(new File(dir, id + ".json").toPath(), item.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private JsonObject item(String id) throws IOException {
        File file = new File(dir, id + ".json");
        if (!file.exists()) return null;
        return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private List<JsonObject> children(String parentId, String mimeType) {
        List<JsonObject> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return list;
        for (File f : files) {
            if (!f.getName().endsWith(".json")) continue;
            try {
                JsonObject item = item(f.getName().substring(0, f.getName().length() - 5));
                if (item.getAsJsonArray("parents").contains(new JsonPrimitive(parentId))
                        && (mimeType == null || mimeType.equals(item.get("mimeType").getAsString()))) {
                    list.add(item);
                }
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    private void delete(String id) throws IOException {
        for (JsonObject child : children(id, null)) delete(child.get("id").getAsString());
        new File(dir, id).delete();
        new File(dir, id + ".json").delete();
    }

    /* ---------------- HTTP ---------------- */

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the one token LocalAccountCredential builds for this server's email passes;
            // Drive checks OAuth access tokens, and any other Authorization value gets 401 here.
            if (!("Bearer " + LocalAccountCredential.TOKEN_PREFIX + email).equals(auth)) {
                error(ex, 401, "Invalid Credentials");
                return;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());

            if (path.equals("/drive/v3/about")) {
                JsonObject user = new JsonObject();
                user.addProperty("kind", "drive#user");
                user.addProperty("displayName", userName);
                user.addProperty("emailAddress", email);
                JsonObject about = new JsonObject();
                about.add("user", user);
                send(ex, 200, about);
            } else if (path.startsWith("/upload/drive/v3/files")) {
                upload(ex, method, path.substring("/upload/drive/v3/files".length()), query, body);
            } else if (path.startsWith("/drive/v3/files")) {
                files(ex, method, path.substring("/drive/v3/files".length()), query, body);
            } else {
                error(ex, 404, "Not Found");
            }
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        }
    }

    private void files(HttpExchange ex, String method, String rest, Map<String, String> query, byte[] body) throws IOException {
        if (rest.isEmpty() || rest.equals("/")) {
            if (method.equals("GET")) {
                // Unlike Drive's files.list, which pages through pageSize and pageToken, every
                // match comes back in one list with no nextPageToken, and the fields parameter is
                // ignored.
                String q = query.getOrDefault("q", "");
                Matcher parent = PARENT.matcher(q);
                Matcher mime = MIME.matcher(q);
                JsonArray files = new JsonArray();
                // Only the first "'<id>' in parents" term and the first mimeType = '<type>' term
                // of q are read; terms such as trashed or name are ignored, and a q with no parent
                // term lists the root's children, where Drive would search all files.
                for (JsonObject item : children(parent.find() ? parent.group(1) : "root", mime.find() ? mime.group(1) : null)) {
                    files.add(item);
                }
                JsonObject result = new JsonObject();
                result.addProperty("kind", "drive#fileList");
                result.add("files", files);
                send(ex, 200, result);
            } else if (method.equals("POST")) {
                JsonObject meta = json(body);
                send(ex, 200, create(firstParent(meta), meta.get("name").getAsString(), mimeType(meta), meta.has("mimeType") && FOLDER.equals(meta.get("mimeType").getAsString()) ? null : new byte[0]));
            } else {
                error(ex, 405, "Method Not Allowed");
            }
            return;
        }
        String[] parts = rest.substring(1).split("/");
        JsonObject item = item(parts[0]);
        if (item == null) {
            error(ex, 404, "File not found: " + parts[0]);
            return;
        }
        if (parts.length > 1 && parts[1].equals("copy") && method.equals("POST")) {
            if (FOLDER.equals(item.get("mimeType").getAsString())) {
                error(ex, 403, "This file cannot be copied by the user.");
                return;
            }
            JsonObject meta = json(body);
            String name = meta.has("name") ? meta.get("name").getAsString() : item.get("name").getAsString();
            String parent = meta.has("parents") ? firstParent(meta) : item.getAsJsonArray("parents").get(0).getAsString();
            send(ex, 200, create(parent, name, item.get("mimeType").getAsString(), content(parts[0])));
        } else if (method.equals("GET")) {
            if ("media".equals(query.get("alt"))) {
                download(ex, content(parts[0]));
            } else {
                // The full stored metadata is sent whatever fields asks for, where Drive v3
                // returns only a default subset of fields when none are named.
                send(ex, 200, item);
            }
        } else if (method.equals("PATCH")) {
            update(item, json(body), query, null);
            send(ex, 200, item);
        } else if (method.equals("DELETE")) {
            delete(parts[0]);
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else {
            error(ex, 405, "Method Not Allowed");
        }
    }

    private void update(JsonObject item, JsonObject meta, Map<String, String> query, byte[] content) {
        if (meta.has("name")) item.add("name", meta.get("name"));
        if (meta.has("mimeType")) item.add("mimeType", meta.get("mimeType"));
        JsonArray parents = item.getAsJsonArray("parents");
        if (query.containsKey("removeParents")) {
            for (String p : query.get("removeParents").split(",")) parents.remove(new JsonPrimitive(p));
        }
        if (query.containsKey("addParents")) {
            for (String p : query.get("addParents").split(",")) parents.add(p);
        }
        write(item, content);
    }

    /** Resumable uploads: the first request opens a session, the PUTs to its Location carry the bytes. */
    private void upload(HttpExchange ex, String method, String rest, Map<String, String> query, byte[] body) throws IOException {
        String sessionId = query.get("upload_id");
        if (sessionId == null) {
            // Drive also accepts uploadType=media and multipart; here only resumable uploads are
            // served, and the other types get 400.
            if (!"resumable".equals(query.get("uploadType"))) {
                error(ex, 400, "Unsupported uploadType");
                return;
            }
            JsonObject session = new JsonObject();
            session.add("meta", json(body));
            if (rest.length() > 1) session.addProperty("id", rest.substring(1));
            sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, session);
            sessionData.put(sessionId, new ByteArrayOutputStream());
            ex.getResponseHeaders().add("Location", getRootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + sessionId);
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        JsonObject session = sessions.get(sessionId);
        if (session == null) {
            error(ex, 404, "Upload session not found");
            return;
        }
        ByteArrayOutputStream data = sessionData.get(sessionId);
        data.write(body);
        // "bytes 0-99/100", "bytes 0-99/*" (length still unknown) or "bytes */0"
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
        if (total.equals("*") || Long.parseLong(total) > data.size()) {
            ex.getResponseHeaders().add("Range", "bytes=0-" + (data.size() - 1));
            ex.sendResponseHeaders(308, -1);
            ex.close();
            return;
        }
        sessions.remove(sessionId);
        sessionData.remove(sessionId);
        JsonObject meta = session.getAsJsonObject("meta");
        JsonObject item;
        if (session.has("id")) {
            item = item(session.get("id").getAsString());
            if (item == null) {
                error(ex, 404, "File not found");
                return;
            }
            update(item, meta, query, data.toByteArray());
        } else {
            item = create(firstParent(meta), meta.has("name") ? meta.get("name").getAsString() : "Untitled", mimeType(meta), data.toByteArray());
        }
        send(ex, 200, item);
    }

    /** alt=media, with the Range requests the client's chunked downloader sends. */
    private void download(HttpExchange ex, byte[] content) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = content.length - 1;
        if (range != null && range.startsWith("bytes=") && content.length > 0) {
            String[] r = range.substring(6).split("-");
            from = Integer.parseInt(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        int length = Math.max(0, to - from + 1);
        ex.sendResponseHeaders(range != null && content.length > 0 ? 206 : 200, length == 0 ? -1 : length);
        if (length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(content, from, length);
        }
        ex.close();
    }

    private static String firstParent(JsonObject meta) {
        if (!meta.has("parents") || meta.getAsJsonArray("parents").size() == 0) return "root";
        return meta.getAsJsonArray("parents").get(0).getAsString();
    }

    private static String mimeType(JsonObject meta) {
        return meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream";
    }

    private static JsonObject json(byte[] body) {
        if (body.length == 0) return new JsonObject();
        JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        send(ex, code, json);
    }
}
