// Replacement server for the app's backend (a stand-in, computed from what was posted): the HTTP
// side, the Qiniu-style upload and the image host.
//
// Run:   java -cp <classes>:<gson jar> com.taltalor.server.Server [port] [--admin <username>:<password>]
//        (port defaults to 8765). A fresh server starts empty: no seed step is needed, a guest sees
//        empty lists. "--admin name:pass" (repeatable) creates an admin account at start, which can
//        log in with /v1/login and change question categories; tests can call addAdmin instead.
// Tests: Server s = Server.start(0); s.host(); s.lastSms(phone); s.stop();
//        shiftClock(seconds) moves the server's clock (love day at 22:00, daily question, codes).
package com.taltalor.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Server {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final byte[] SECRET = ("taltalor-" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Api api = new Api();

    private Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static Server start(int port) {
        try {
            return new Server(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public String lastSms(String phone) {
        synchronized (api) {
            return api.sms.get(phone);
        }
    }

    public void addAdmin(String username, String password) {
        synchronized (api) {
            Store.User u = api.newUser();
            u.username = username;
            u.password = password;
            u.nickname = username;
            u.admin = true;
        }
    }

    public void shiftClock(long seconds) {
        synchronized (api) {
            api.clockOffset += seconds * 1000;
        }
    }

    public static void main(String[] args) {
        int port = 8765;
        Map<String, String> admins = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--admin") && i + 1 < args.length) {
                String[] up = args[++i].split(":", 2);
                admins.put(up[0], up.length > 1 ? up[1] : "");
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        Server server = start(port);
        admins.forEach(server::addAdmin);
        System.out.println("Replacement server listening on " + server.host());
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + port();
            synchronized (api) {
                if (ex.getRequestMethod().equals("GET") && path.startsWith("/img/")) {
                    byte[] image = api.images.get(decode(path.substring(5)));
                    if (image == null) {
                        error(ex, 404, 20404, "图片不存在");
                    } else {
                        send(ex, 200, contentType(image), image);
                    }
                } else if (ex.getRequestMethod().equals("POST") && path.equals("/upload")) {
                    upload(ex, body);
                } else {
                    Function<Api.Req, Object> route = api.routes.get(ex.getRequestMethod() + " " + path);
                    if (route == null) {
                        error(ex, 404, 20404, "接口不存在");
                        return;
                    }
                    JsonObject json = new JsonObject();
                    if (body.length > 0) {
                        try {
                            JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                            if (e.isJsonObject()) json = e.getAsJsonObject();
                        } catch (RuntimeException ignored) {
                            // not JSON: no fields
                        }
                    }
                    Api.Req req = new Api.Req(host, query(ex.getRequestURI().getRawQuery()), json);
                    send(ex, 200, "application/json; charset=utf-8", json(route.apply(req)));
                }
            }
        } catch (Store.ApiError e) {
            error(ex, 400, e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(ex, 500, 500, "服务器出错了");
        } finally {
            ex.close();
        }
    }

    private static byte[] json(Object o) {
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        send(ex, status, "application/json; charset=utf-8",
                json(Store.obj("errorCode", code, "errorMessage", message, "error", message)));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return q;
    }

    /** Lenient percent-decoding: a '%' not followed by two hex digits stays as it is, '+' stays '+'. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c < 0x100) {
                out.write(c);
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    private static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "application/octet-stream";
    }

    // ---- Qiniu-style upload: token = "taltalor:" + b64(HMAC-SHA1(part3)) + ":" + part3

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().encodeToString(b);
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String uploadToken(Store store, String host) {
        String policy = b64(GSON.toJson(Store.obj("scope", "taltalor", "deadline", store.now() / 1000 + 3600,
                "upHost", "http://" + host)).getBytes(StandardCharsets.UTF_8));
        return "taltalor:" + sign(policy) + ":" + policy;
    }

    private void upload(HttpExchange ex, byte[] body) throws IOException {
        Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
        String[] t = token.split(":");
        long deadline = 0;
        if (t.length == 3 && t[0].equals("taltalor") && sign(t[2]).equals(t[1])) {
            try {
                JsonObject policy = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)).getAsJsonObject();
                // Only the signature and the deadline are checked here; the policy's scope is
                // ignored, unlike Qiniu, which also rejects an upload that the scope's bucket or
                // key does not allow.
                deadline = policy.get("deadline").getAsLong();
            } catch (RuntimeException ignored) {
                // a bad policy leaves the deadline at 0
            }
        }
        // An invalid or expired token is answered through the ApiError branch of handle with HTTP
        // status 400 and this errorCode, unlike Qiniu, which answers a bad or expired upload token
        // with status 401.
        if (deadline * 1000 < api.now()) throw Store.err(20601, "上传凭证无效");
        byte[] file = parts.get("file");
        if (file == null) throw Store.err(20001, "没有文件");
        // The returned hash, and the key when none is posted, is the URL-safe Base64 of the plain
        // SHA-1 digest of the file, unlike Qiniu's etag, which for a file up to 4 MB puts one 0x16
        // byte before the SHA-1 digest.
        String hash = sha1(file);
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash;
        api.images.put(key, file);
        send(ex, 200, "application/json; charset=utf-8", json(Store.obj("key", key, "hash", hash)));
    }

    private static String sha1(byte[] data) {
        try {
            return b64(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return parts;
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headerEnd < 0 ? -1 : indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, headerEnd - start, StandardCharsets.UTF_8));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
