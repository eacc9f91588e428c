/*
 * Stands in for Advoware's upload API (https://www.advo-net.net/Dictamus/Api/Upload), which the
 * tests cannot reach. A small working replacement written from AdvowareWorker's requests, not
 * from the service: on 127.0.0.24:443 (the test hosts file points www.advo-net.net there) in TLS
 * with the test key store. POST opens an upload and answers its Guid and the server's FileName,
 * PATCH appends a Base64 chunk to the upload of that Guid (CloseFile stores the file), LINK
 * attaches a stored file to the case. Every request carries the account in its JSON body; a
 * wrong one is answered 401.
 */
package com.zenveno.dictation.sharing;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class AdvowareApiServer implements AutoCloseable {

    /** An upload opened by POST. */
    private static final class Upload {
        final String fileName;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();

        Upload(String fileName) {
            this.fileName = fileName;
        }
    }

    private final HttpsServer server;
    private final String user;
    private final String password;
    private final Map<String, Upload> open = new ConcurrentHashMap<>();

    /** Closed files by the server's FileName. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The PATCH bodies received, without their FileContent, in order. */
    final List<JSONObject> chunks = new CopyOnWriteArrayList<>();
    /** The LINK bodies received, in order. */
    final List<JSONObject> links = new CopyOnWriteArrayList<>();

    AdvowareApiServer(String user, String password) throws IOException, GeneralSecurityException {
        this.user = user;
        this.password = password;
        server = TestHttpsServer.create("127.0.0.24");
        server.createContext("/Dictamus/Api/Upload", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!user.equals(body.optString("User")) || !password.equals(body.optString("Password"))) {
                TestHttpsServer.answer(exchange, 401, "Login failed");
                return;
            }
            switch (exchange.getRequestMethod()) {
                case "POST": {
                    String guid = UUID.randomUUID().toString();
                    String fileName = guid + "_" + body.getString("FileName");
                    open.put(guid, new Upload(fileName));
                    TestHttpsServer.answer(exchange, 200, new JSONObject().put("Guid", guid).put("FileName", fileName).toString());
                    return;
                }
                case "PATCH": {
                    Upload upload = open.get(body.getString("Guid"));
                    if (upload == null) {
                        TestHttpsServer.answer(exchange, 404, "No such upload");
                        return;
                    }
                    upload.content.write(Base64.decode(body.getString("FileContent"), Base64.DEFAULT));
                    body.remove("FileContent");
                    chunks.add(body);
                    if (body.getBoolean("CloseFile")) {
                        open.remove(body.getString("Guid"));
                        files.put(upload.fileName, upload.content.toByteArray());
                    }
                    TestHttpsServer.answer(exchange, 200, "{}");
                    return;
                }
                case "LINK":
                    if (!files.containsKey(body.getString("File"))) {
                        TestHttpsServer.answer(exchange, 404, "No such file");
                        return;
                    }
                    links.add(body);
                    TestHttpsServer.answer(exchange, 200, "{}");
                    return;
                default:
                    TestHttpsServer.answer(exchange, 405, "");
            }
        } catch (JSONException e) {
            TestHttpsServer.answer(exchange, 400, e.getMessage());
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
