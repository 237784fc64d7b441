/*
 * Stand-in for the backend that com.norbevan.offlineservices.NorbevanAccessor calls: the app data,
 * file upload, file and tracking data services, on every stage and region host. Those hosts can't be
 * reached here, so this small HTTPS server on 127.0.0.1:443 does their work in memory. The test JVM
 * resolves the host names to this machine (-Djdk.net.hosts.file) and trusts the certificate that
 * scripts/test-tls.sh makes at build time (its key store comes in as -Dstub.tls.keystore).
 * Tests start it with BackendStandIn.start() and read what it received and stored.
 */
package com.norbevan.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final String authorization;
        public final String body;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.host = exchange.getRequestHeaders().getFirst("Host");
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query);
        }
    }

    /** A chunked upload opened by startS3Upload. */
    private static final class Upload {
        final String s3Key;
        final int parts;
        final Map<Integer, String> chunks = new TreeMap<>();

        Upload(String s3Key, int parts) {
            this.s3Key = s3Key;
            this.parts = parts;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Submissions by submissionId. */
    public final Map<String, JSONObject> submissions = new ConcurrentHashMap<>();
    /** Files joined from their chunks, by s3Key. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Tracking sessions by trackingId; "coordinates" holds every coordinate received, in order. */
    public final Map<String, JSONObject> trackingSessions = new ConcurrentHashMap<>();
    /** Objects PUT to pre-signed URLs, by bucket + "/" + file name. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, String> putTargets = new HashMap<>();
    private final HttpsServer server;

    private BackendStandIn(HttpsServer server) {
        this.server = server;
    }

    public static BackendStandIn start() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.tls.keystore"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        BackendStandIn standIn = new BackendStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        Request request = new Request(exchange, body);
        requests.add(request);
        int status = 200;
        String answer;
        try {
            if (request.path.startsWith("/upload/") && request.method.equals("PUT")) {
                status = putObject(request.path.substring("/upload/".length()), raw);
                answer = "";
            } else if (request.authorization == null || request.authorization.isEmpty()) {
                status = 401;
                answer = "{\"message\":\"Unauthorized\"}";
            } else {
                answer = route(request);
                if (answer == null) {
                    // A bare 404, with no body.
                    status = 404;
                    answer = "";
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = JSONObject.quote(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /** The answer to an authorised request, or null for an unknown path or item. */
    private synchronized String route(Request request) throws JSONException {
        String path = request.path.replaceFirst("^/appdatav2/public/", "/appdatav2/");
        switch (request.method + " " + path) {
            case "POST /appdatav2/createSubmission": {
                JSONObject submission = new JSONObject(request.body);
                String submissionId = UUID.randomUUID().toString();
                submission.put("submissionId", submissionId);
                submissions.put(submissionId, submission);
                return new JSONObject().put("submissionId", submissionId).toString();
            }
            case "POST /appdatav2/editSubmission": {
                JSONObject submission = new JSONObject(request.body);
                String submissionId = submission.getString("submissionId");
                if (!submissions.containsKey(submissionId)) {
                    return null;
                }
                submissions.put(submissionId, submission);
                return new JSONObject().put("submissionId", submissionId).toString();
            }
            case "POST /appdata/v2/startS3Upload": {
                JSONObject start = new JSONObject(request.body);
                int parts = (int) Math.ceil(start.getInt("fileSizeKbs") / (double) start.getInt("chunkSizeKbs"));
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, new Upload(start.getString("s3Key"), parts));
                return new JSONObject().put("uploadId", uploadId).toString();
            }
            case "POST /appdata/v2/uploadS3FileSequence": {
                JSONObject chunk = new JSONObject(request.body);
                Upload upload = uploads.get(chunk.getString("uploadId"));
                if (upload == null) {
                    return null;
                }
                upload.chunks.put(chunk.getInt("sequence"), chunk.getString("data"));
                boolean complete = upload.chunks.size() == upload.parts;
                if (complete) {
                    files.put(upload.s3Key, Base64.getMimeDecoder().decode(String.join("", upload.chunks.values())));
                }
                return new JSONObject().put("sequence", chunk.getInt("sequence")).put("complete", complete).toString();
            }
            case "POST /tracking-data/upsertTrackingData": {
                JSONObject data = new JSONObject(request.body);
                String trackingId = data.getString("trackingId");
                JSONObject session = trackingSessions.computeIfAbsent(trackingId, id -> new JSONObject());
                JSONArray stored = session.has("coordinates") ? session.getJSONArray("coordinates") : new JSONArray();
                JSONArray incoming = data.getJSONArray("coordinates");
                for (int i = 0; i < incoming.length(); i++) {
                    stored.put(incoming.get(i));
                }
                for (String key : new String[]{"trackingId", "appId", "fieldId", "submissionReferenceId", "trackingStatus"}) {
                    session.put(key, data.opt(key));
                }
                session.put("coordinates", stored);
                return session.toString();
            }
            case "GET /file/v2/generateFileUploadUrl": {
                Map<String, String> query = new HashMap<>();
                for (String pair : (request.query == null ? "" : request.query).split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2) {
                        query.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                    }
                }
                if (!query.containsKey("fileName") || !query.containsKey("fileStoragePrefix")) {
                    throw new JSONException("fileName and fileStoragePrefix are required");
                }
                String token = UUID.randomUUID().toString();
                putTargets.put(token, query.get("fileStoragePrefix") + "/" + query.get("fileName"));
                return "https://" + request.host + "/upload/" + token;
            }
            default:
                return null;
        }
    }

    /** Stores the bytes under the target of a URL it gave out; each URL is good for one PUT. */
    private synchronized int putObject(String token, byte[] bytes) {
        String target = putTargets.remove(token);
        if (target == null) {
            return 403;
        }
        objects.put(target, bytes);
        return 200;
    }

    /** Requests whose path ends with the given text, in arrival order. */
    public List<Request> requestsTo(String pathEnd) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.endsWith(pathEnd)) {
                found.add(request);
            }
        }
        return found;
    }
}
