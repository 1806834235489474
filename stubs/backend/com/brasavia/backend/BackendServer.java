/*
 * Stand-in for the app's backend server and its OSS object store, which can't be had here.
 * A small HTTP server (JDK com.sun.net.httpserver) serving every endpoint that HttpPath names,
 * with in-memory state and the envelope that JsonConvert reads ({"code":1,"data":...} for
 * success, code 0 and "msg" otherwise). It starts from a seed file of users, schools, check-in
 * codes and app versions (stubs/backend/seed.json), and prints to its console what a person would
 * receive elsewhere (SMS codes). Object PUT/GET/DELETE under /<bucket>/<key> stand in for OSS.
 *
 * Run: mvn -q test-compile exec:java@backend [-Dbackend.port=8080] [-Dbackend.seed=FILE]
 */
package com.brasavia.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {

    private final HttpServer server;
    private final PrintStream console;
    private final Gson gson = new Gson();
    private final Random random = new Random();

    final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    final List<JsonObject> schools = new ArrayList<>();
    /** check-in code -> interaction (id, name) */
    final Map<String, JsonObject> interactions = new ConcurrentHashMap<>();
    final List<JsonObject> versions = new ArrayList<>();
    final List<JsonObject> barrages = new ArrayList<>();
    final List<JsonObject> discussions = new ArrayList<>();
    /** OSS objects and served files: path -> bytes */
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** guid -> {mobile, code} of a sent SMS code */
    private final Map<String, String[]> smsCodes = new ConcurrentHashMap<>();
    /** guids whose code checkMobileCode accepted: a password reset needs one */
    private final java.util.Set<String> checkedCodes = ConcurrentHashMap.newKeySet();
    /** user id -> interaction id of the last check-in */
    private final Map<String, String> checkedIn = new ConcurrentHashMap<>();
    private int nextId = 1000;

    public BackendServer(int port, String seedFile, PrintStream console) throws IOException {
        this.console = console;
        if (seedFile != null) {
            seed(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8))
                    .getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("backend.port", 8080);
        BackendServer backend = new BackendServer(port, System.getProperty("backend.seed", "stubs/backend/seed.json"),
                System.out);
        backend.start();
        System.out.println("backend: serving " + backend.url()
                + " (set it as the base URL on the app's environment screen); type 'quit' to stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.trim().isEmpty()) {
                System.out.println("backend: commands: quit");
            }
        }
        backend.stop();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void seed(JsonObject seed) {
        for (JsonElement user : array(seed, "users")) {
            JsonObject u = user.getAsJsonObject();
            users.put(u.get("id").getAsString(), u);
        }
        for (JsonElement school : array(seed, "schools")) {
            schools.add(school.getAsJsonObject());
        }
        for (JsonElement interaction : array(seed, "interactions")) {
            JsonObject i = interaction.getAsJsonObject();
            interactions.put(i.get("code").getAsString(), i);
        }
        for (JsonElement version : array(seed, "versions")) {
            JsonObject v = version.getAsJsonObject();
            if (v.has("apk")) {
                // The install package it offers: apksize bytes made at start (the same for a name),
                // served under /download/, with its MD5 (upper case; the app compares ignoring case).
                byte[] apk = new byte[v.get("apksize").getAsInt()];
                new Random(v.get("apk").getAsString().hashCode()).nextBytes(apk);
                objects.put("/download/" + v.get("apk").getAsString(), apk);
                v.addProperty("md5value", md5(apk));
            }
            versions.add(v);
        }
    }

    private static JsonArray array(JsonObject seed, String key) {
        return seed.has(key) ? seed.getAsJsonArray(key) : new JsonArray();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                Map<String, String> params = params(exchange);
                JsonObject reply = api(path.substring("/api/".length()), params);
                send(exchange, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else {
                object(exchange, path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The OSS object store: PUT stores the bytes, GET returns them, DELETE removes them. */
    private void object(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        // POST stores the raw request body exactly as PUT does, whereas OSS's PostObject expects a
        // multipart form upload.
        if ("PUT".equals(method) || "POST".equals(method)) {
            byte[] body = read(exchange.getRequestBody());
            objects.put(path, body);
            console.println("backend: stored " + path + " (" + body.length + " bytes)");
            // The ETag here is the hex of Arrays.hashCode of the body, unlike OSS, whose ETag for
            // a simple upload is the quoted upper-case MD5 of the content.
            exchange.getResponseHeaders().add("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"");
            exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
            send(exchange, 200, null, new byte[0]);
        } else if ("DELETE".equals(method)) {
            objects.remove(path);
            send(exchange, 204, null, null);
        } else {
            byte[] data = objects.get(path);
            if (data == null) {
                // A missing key gives a plain-text body here, where OSS answers 404 with an XML
                // error document (code NoSuchKey).
                send(exchange, 404, "text/plain", "no such object".getBytes(StandardCharsets.UTF_8));
            } else if ("HEAD".equals(method)) {
                // HEAD returns only Content-Length here, while OSS's HeadObject also sends the
                // ETag and other object metadata.
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(data.length));
                send(exchange, 200, null, null);
            } else {
                send(exchange, 200, "application/octet-stream", data);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().add("Content-Type", type + ("application/json".equals(type) ? "; charset=utf-8" : ""));
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Query parameters and, for a form POST, the body's parameters. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            decode(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void decode(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    // ---- API ----

    private JsonObject api(String name, Map<String, String> p) {
        synchronized (this) {
            switch (name) {
                case "login":
                    return login(p);
                case "wxquickLogin":
                    return wxLogin(p);
                case "getLoginUserInfo": {
                    JsonObject user = users.get(p.getOrDefault("userId", ""));
                    return user == null ? fail("用户不存在") : ok(userData(user));
                }
                case "modifyUserBasicsInfo":
                    return modifyUser(p);
                case "schoolList":
                    return schoolList(p);
                case "getSafeId":
                    return ok(gson.toJsonTree(UUID.randomUUID().toString()));
                case "getCheckCode":
                    return sendCode(p);
                case "registerbymobile":
                    return register(p);
                case "checkMobileCode":
                    if (!checkCode(p)) {
                        return fail("验证码错误");
                    }
                    checkedCodes.add(p.get("guid"));
                    return ok(null);
                case "resetPassWordByMobile":
                    return resetPassword(p);
                case "getAppUpdateInfo":
                    return appUpdate(p);
                case "signIn":
                    return signIn(p);
                case "getBarrageList":
                    return page(barrages, checkedIn.get(p.getOrDefault("userId", "")), p);
                case "saveBarrage":
                    return post(barrages, p, null);
                case "getDiscussList":
                    return page(discussions, checkedIn.get(p.getOrDefault("userId", "")), p);
                case "saveComment":
                    return post(discussions, p, p.get("imgs"));
                case "getDiscussOpenState":
                    return ok(gson.toJsonTree(1));
                default:
                    return fail("没有这个接口: " + name);
            }
        }
    }

    private JsonObject login(Map<String, String> p) {
        JsonObject user = byMobile(p.get("account"));
        if (user == null || !user.get("password").getAsString().equals(p.get("passWord"))) {
            return fail("账号或密码错误");
        }
        return ok(userData(user));
    }

    /** The WeChat sign-in service is not rebuilt: a code names a WeChat account (its unionid). */
    private JsonObject wxLogin(Map<String, String> p) {
        String unionid = p.get("code");
        if (unionid == null || unionid.isEmpty()) {
            return fail("微信授权失败");
        }
        JsonObject user = null;
        for (JsonObject u : users.values()) {
            if (u.has("unionid") && unionid.equals(u.get("unionid").getAsString())) {
                user = u;
            }
        }
        if (user == null) {
            user = newUser(null, null);
            user.addProperty("unionid", unionid);
        }
        JsonObject data = new JsonObject();
        data.addProperty("userId", user.get("id").getAsString());
        data.addProperty("token", token(user));
        return ok(data);
    }

    private JsonObject modifyUser(Map<String, String> p) {
        JsonObject user = users.get(p.getOrDefault("userId", ""));
        if (user == null) {
            return fail("用户不存在");
        }
        user.addProperty("realname", p.get("realName"));
        user.addProperty("schoolid", p.get("schoolId"));
        user.addProperty("school_name", p.get("schoolName"));
        return ok(null);
    }

    private JsonObject schoolList(Map<String, String> p) {
        String key = p.getOrDefault("keyWord", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject school : schools) {
            if (school.get("school_name").getAsString().contains(key)) {
                found.add(school);
            }
        }
        return ok(rows(found, intParam(p, "page", 1), intParam(p, "limit", 20)));
    }

    private JsonObject sendCode(Map<String, String> p) {
        String mobile = p.getOrDefault("mobile", "");
        boolean register = "1".equals(p.get("isRegister"));
        if (register && byMobile(mobile) != null) {
            return fail("该手机号已注册");
        }
        if (!register && byMobile(mobile) == null) {
            return fail("该手机号未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(p.getOrDefault("guid", ""), new String[]{mobile, code});
        console.println("backend: SMS to " + mobile + ": 验证码 " + code);
        return ok(null);
    }

    private boolean checkCode(Map<String, String> p) {
        String[] sent = smsCodes.get(p.getOrDefault("guid", ""));
        return sent != null && sent[0].equals(p.get("mobile")) && sent[1].equals(p.get("mobilecode"));
    }

    private JsonObject register(Map<String, String> p) {
        if (!checkCode(p)) {
            return fail("验证码错误");
        }
        if (byMobile(p.get("mobile")) != null) {
            return fail("该手机号已注册");
        }
        newUser(p.get("mobile"), p.get("password"));
        smsCodes.remove(p.get("guid"));
        return ok(null);
    }

    private JsonObject resetPassword(Map<String, String> p) {
        JsonObject user = byMobile(p.get("mobile"));
        String[] sent = smsCodes.get(p.getOrDefault("guid", ""));
        if (user == null || sent == null || !sent[0].equals(p.get("mobile"))) {
            return fail("请先获取验证码");
        }
        if (!checkedCodes.remove(p.get("guid"))) {
            return fail("验证码错误");
        }
        user.addProperty("password", p.get("password"));
        smsCodes.remove(p.get("guid"));
        return ok(null);
    }

    /** The newest valid version of the app; null data when there is none. */
    private JsonObject appUpdate(Map<String, String> p) {
        JsonObject newest = null;
        for (JsonObject version : versions) {
            if (version.get("applicationid").getAsString().equals(p.get("applicationId"))
                    && (newest == null || version.get("versioncode").getAsInt() > newest.get("versioncode").getAsInt())) {
                newest = version;
            }
        }
        if (newest != null && newest.has("apk")) {
            newest = newest.deepCopy();
            newest.addProperty("downloadurl", url() + "/download/" + newest.get("apk").getAsString());
        }
        return ok(newest);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject signIn(Map<String, String> p) {
        JsonObject interaction = interactions.get(p.getOrDefault("code", "").toUpperCase());
        if (interaction == null) {
            return fail("签到码错误");
        }
        String id = interaction.get("id").getAsString();
        checkedIn.put(p.getOrDefault("userId", ""), id);
        console.println("backend: " + p.get("realname") + " checked in to " + interaction.get("name").getAsString()
                + " at " + p.get("position") + " (" + p.get("longitude") + ", " + p.get("latitude") + ")");
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        // the app shows the reply's msg on success
        JsonObject reply = ok(data);
        reply.addProperty("msg", "签到成功");
        return reply;
    }

    private JsonObject post(List<JsonObject> list, Map<String, String> p, String imgs) {
        JsonObject user = users.get(p.getOrDefault("userId", ""));
        if (user == null) {
            return fail("用户不存在");
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", String.valueOf(nextId++));
        row.addProperty("interactId", p.get("interactId"));
        row.addProperty("user_id", user.get("id").getAsString());
        row.addProperty("realname", p.get("realname"));
        row.addProperty("avatar", user.has("avatar") ? user.get("avatar").getAsString() : "");
        row.addProperty("content", p.getOrDefault("content", ""));
        row.addProperty("create_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        if (imgs != null) {
            JsonArray keys = new JsonArray();
            for (String key : imgs.split(",")) {
                if (!key.isEmpty()) {
                    keys.add(key);
                }
            }
            row.add("imgs", keys);
        }
        list.add(row);
        JsonObject data = new JsonObject();
        data.addProperty("id", row.get("id").getAsString());
        return ok(data);
    }

    /** One page of an interaction's rows, newest first. */
    private JsonObject page(List<JsonObject> list, String interactId, Map<String, String> p) {
        List<JsonObject> found = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).get("interactId").getAsString().equals(interactId)) {
                found.add(list.get(i));
            }
        }
        return ok(rows(found, intParam(p, "page", 1), intParam(p, "limit", 20)));
    }

    private JsonObject rows(List<JsonObject> all, int page, int limit) {
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) {
            rows.add(all.get(i));
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", all.size());
        data.add("rows", rows);
        return data;
    }

    // ---- helpers ----

    private JsonObject byMobile(String mobile) {
        for (JsonObject user : users.values()) {
            if (user.has("mobile") && user.get("mobile").getAsString().equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    private JsonObject newUser(String mobile, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(nextId++));
        if (mobile != null) {
            user.addProperty("mobile", mobile);
            user.addProperty("password", password);
        }
        users.put(user.get("id").getAsString(), user);
        console.println("backend: new user " + user.get("id").getAsString() + (mobile != null ? " " + mobile : ""));
        return user;
    }

    private String token(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        user.addProperty("token", token);
        return token;
    }

    private JsonObject userData(JsonObject user) {
        JsonObject data = new JsonObject();
        data.addProperty("id", user.get("id").getAsString());
        data.addProperty("token", user.has("token") ? user.get("token").getAsString() : token(user));
        for (String key : new String[]{"realname", "avatar", "schoolid", "school_name", "unionid"}) {
            if (user.has(key) && !user.get(key).isJsonNull()) {
                data.addProperty(key, user.get(key).getAsString());
            }
        }
        return data;
    }

    private static int intParam(Map<String, String> p, String key, int byDefault) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (RuntimeException e) {
            return byDefault;
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 1);
        reply.addProperty("msg", "success");
        reply.addProperty("responsetime", System.currentTimeMillis());
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static JsonObject fail(String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("msg", msg);
        reply.addProperty("responsetime", System.currentTimeMillis());
        return reply;
    }
}
