package com.zenveno.dictation.sharing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for Dropbox's content API server (content.dropboxapi.com, which the test hosts file
 * maps to 127.0.0.31): a small working replacement of the three upload-session calls the Dropbox
 * worker makes, /2/files/upload_session/start, /append_v2 and /finish. Arguments come as JSON in
 * the Dropbox-API-Arg header and the bytes in the body; each session keeps the bytes received, an
 * append or finish at another offset than the session holds is answered with the Dropbox
 * incorrect_offset error naming the session's length, and finish stores the file under its
 * commit path. A call with a revoked token is refused with 401 invalid_access_token. TLS with the
 * test key store target/test-tls.p12.
 */
public class DropboxApiServer implements Closeable {

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();

    /** The files finished, by commit path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** One line per call: endpoint, offset, bytes received and the answer's error, if any. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** The Authorization header of each call. */
    public final List<String> authorizations = Collections.synchronizedList(new ArrayList<String>());
    /** Tokens whose access was revoked: their calls are refused as Dropbox refuses them. */
    public final Set<String> revoked = ConcurrentHashMap.newKeySet();

    public DropboxApiServer() throws Exception {
        server = TestHttpsServer.create("127.0.0.31");
        server.setExecutor(executor);
        server.createContext("/2/files/upload_session/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String endpoint = exchange.getRequestURI().getPath().substring("/2/files/upload_session/".length());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            authorizations.add(authorization);
            if (revoked.contains(authorization.substring("Bearer ".length()))) {
                calls.add(endpoint + " invalid_access_token");
                TestHttpsServer.answer(exchange, 401, new JSONObject().put("error_summary", "invalid_access_token/")
                        .put("error", new JSONObject().put(".tag", "invalid_access_token")).toString());
                return;
            }
            JSONObject arg = new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (endpoint.equals("start")) {
                // Dropbox refuses appends to a session started with close set, but start here
                // ignores that flag, and sessions never expire, so every session takes appends
                // until it is finished.
                String sessionId = UUID.randomUUID().toString();
                ByteArrayOutputStream session = new ByteArrayOutputStream();
                session.write(body);
                sessions.put(sessionId, session);
                calls.add("start 0+" + body.length);
                TestHttpsServer.answer(exchange, 200, new JSONObject().put("session_id", sessionId).toString());
                return;
            }
            JSONObject cursor = arg.getJSONObject("cursor");
            long offset = cursor.getLong("offset");
            ByteArrayOutputStream session = sessions.get(cursor.getString("session_id"));
            JSONObject lookupError = null;
            if (session == null) {
                lookupError = new JSONObject().put(".tag", "not_found");
            } else if (offset != session.size()) {
                lookupError = new JSONObject().put(".tag", "incorrect_offset").put("correct_offset", session.size());
            }
            if (lookupError != null) {
                calls.add(endpoint + " " + offset + " " + lookupError);
                JSONObject error = endpoint.equals("finish")
                        ? new JSONObject().put(".tag", "lookup_failed").put("lookup_failed", lookupError)
                        : lookupError;
                // For finish, Dropbox's error_summary begins with lookup_failed/ before the inner
                // tag, but here it names only the inner tag, such as incorrect_offset/.
                TestHttpsServer.answer(exchange, 409, new JSONObject().put("error_summary", lookupError.getString(".tag") + "/")
                        .put("error", error).toString());
                return;
            }
            session.write(body);
            calls.add(endpoint + " " + offset + "+" + body.length);
            if (endpoint.equals("append_v2")) {
                TestHttpsServer.answer(exchange, 200, "null");
                return;
            }
            // The commit's mode and autorename are ignored, so a finish to a path already stored
            // overwrites it; Dropbox's default add mode would answer a conflict instead.
            JSONObject commit = arg.getJSONObject("commit");
            String path = commit.getString("path");
            files.put(path, session.toByteArray());
            sessions.remove(cursor.getString("session_id"));
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Unlike Dropbox's metadata, this has no content_hash; its id comes from the path's
            // hashCode, and its rev is the count of stored files, so two files at one path can
            // share an id.
            TestHttpsServer.answer(exchange, 200, new JSONObject()
                    .put(".tag", "file")
                    .put("name", path.substring(path.lastIndexOf('/') + 1))
                    .put("id", "id:" + Integer.toHexString(path.hashCode()))
                    .put("client_modified", commit.optString("client_modified", date.format(new Date())))
                    .put("server_modified", date.format(new Date()))
                    .put("rev", String.format("%015x", files.size()))
                    .put("size", session.size())
                    .put("path_lower", path.toLowerCase())
                    .put("path_display", path)
                    .toString());
        } catch (JSONException e) {
            TestHttpsServer.answer(exchange, 400, String.valueOf(e));
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
