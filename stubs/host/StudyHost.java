/*
 * Stand-in for the study runtime (the host), which is not part of this code base. It answers
 * RuntimeHost.rpc on qinglu.host's port (POST /rpc with {route, args}) from state kept in memory:
 * the account (sign-in is a plain stand-in: any non-empty name and password), preferences, the
 * timer (its seconds computed from the clock), finished records and the release notice.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudyHost {
  public static StudyHost instance;

  public JSONObject user;
  public String token = "";
  public boolean authExpired;
  public JSONObject preferences;
  public JSONArray records = new JSONArray();
  /** The current release notice that `updates` download hands out. */
  public JSONObject release;
  public String environment = "production";
  public final List<String> events = new CopyOnWriteArrayList<>();
  final Map<String, Integer> accounts = new HashMap<>();
  // The timer: null timerId means none.
  String timerId, mode, title;
  int work, rest, serial;
  long startedAt, elapsedBefore;
  boolean paused;

  /** Starts the host and the web servers once for this JVM. */
  public static synchronized StudyHost start() throws Exception {
    if (instance != null) return instance;
    StudyHost host = new StudyHost();
    URI address = URI.create(System.getProperty("qinglu.host"));
    HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
    server.createContext("/rpc", host::serve);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    WebServers.start(host);
    return instance = host;
  }

  StudyHost() throws Exception {
    reset();
  }

  /** Back to a fresh install: signed out, default preferences, no timer or records. */
  public synchronized void reset() throws Exception {
    user = null; token = ""; authExpired = false; timerId = null; environment = "production";
    records = new JSONArray(); events.clear();
    preferences = new JSONObject().put("animations", true).put("roomFrameRate", 24)
        .put("desktopPet", new JSONObject().put("enabled", false).put("type", "cat").put("frequency", 3));
    File apk = new File(System.getProperty("stubs.apk"));
    byte[] bytes = Files.readAllBytes(apk.toPath());
    StringBuilder hash = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", b));
    String version = System.getProperty("stubs.apk.version");
    release = new JSONObject().put("kind", "apk").put("version", version)
        .put("versionCode", Long.parseLong(System.getProperty("stubs.apk.code")))
        .put("url", "https://" + WebServers.DOWNLOADS + "/qinglu-" + version + ".apk")
        .put("size", bytes.length).put("sha256", hash.toString());
  }

  void serve(HttpExchange exchange) throws java.io.IOException {
    JSONObject answer;
    try {
      JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      Object data = answer(request.getString("route"), request.optJSONObject("args"));
      answer = new JSONObject().put("ok", true).put("data", data == null ? JSONObject.NULL : data);
    } catch (Exception error) {
      answer = new JSONObject();
      try { answer.put("ok", false).put("error", error.getMessage() == null ? "请求失败" : error.getMessage()); } catch (Exception ignored) {}
    }
    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }

  synchronized Object answer(String route, JSONObject args) throws Exception {
    if (args == null) args = new JSONObject();
    settle();
    switch (route) {
      case "snapshot":
        return new JSONObject().put("user", user == null ? JSONObject.NULL : user).put("preferences", preferences)
            .put("timer", timer()).put("serverTime", System.currentTimeMillis()).put("authExpired", authExpired);
      case "login": {
        String name = args.optString("name").trim();
        if (name.isEmpty() || args.optString("password").isEmpty()) throw new Exception("请输入账号和密码");
        Integer id = accounts.computeIfAbsent(name, key -> 1000 + accounts.size() + 1);
        user = new JSONObject().put("id", id).put("name", name);
        token = UUID.randomUUID().toString();
        authExpired = false;
        timerId = null;
        return user;
      }
      case "logout":
        user = null; token = ""; authExpired = false; timerId = null;
        return true;
      case "environment":
        environment = args.optString("name", environment);
        return new JSONObject().put("environment", environment);
      case "preferences":
        for (java.util.Iterator<String> keys = args.keys(); keys.hasNext(); ) { String key = keys.next(); preferences.put(key, args.get(key)); }
        return preferences;
      case "web.auth":
        return new JSONObject().put("origin", WebServers.WORKBENCH_ORIGIN).put("user_id", user == null ? 0 : user.getInt("id"))
            .put("token", user == null ? "" : token);
      case "web.expired":
        if (!token.isEmpty() && token.equals(args.optString("token"))) { authExpired = true; token = UUID.randomUUID().toString(); }
        return true;
      case "lifecycle":
        events.add(args.optString("event"));
        return true;
      case "export":
        return new JSONObject().put("user", user == null ? JSONObject.NULL : user).put("preferences", preferences)
            .put("records", records).put("exportedAt", System.currentTimeMillis());
      case "updates":
        if (release == null) throw new Exception("暂无可用更新");
        return release;
      case "updates.canInstall":
        return timerId == null;
      case "timer.start":
        startTimer(args, "app");
        return timer();
      case "timer.pause":
        return pause(true);
      case "timer.resume":
        return pause(false);
      case "timer.finish":
        return finish(args.optString("timerId", timerId));
      case "room.timer": {
        if (user == null || args.optInt("owner") != user.getInt("id")) throw new Exception("账号已切换，请重新进入教室");
        JSONObject intent = args.getJSONObject("intent");
        String action = intent.optString("action");
        if (action.equals("start")) startTimer(intent, args.optString("source"));
        else if (action.equals("pause") || action.equals("resume")) pause(action.equals("pause"));
        else if (action.equals("finish")) finish(timerId);
        else throw new Exception("教室计时指令无效");
        return new JSONObject().put("timer", timer());
      }
      case "room.finish":
        return finish(args.optString("timerId"));
      default:
        throw new Exception("未知请求：" + route);
    }
  }

  long elapsed() { return elapsedBefore + (paused ? 0 : (System.currentTimeMillis() - startedAt) / 1000); }

  /** A pomodoro whose work and rest have both run out is finished and recorded. */
  void settle() throws Exception {
    if (timerId != null && "pomodoro".equals(mode) && elapsed() >= work + rest) finish(timerId);
  }

  JSONObject timer() throws Exception {
    if (timerId == null) return null;
    long elapsed = elapsed();
    boolean pomodoro = "pomodoro".equals(mode), resting = pomodoro && elapsed >= work;
    return new JSONObject().put("id", timerId).put("mode", mode).put("phase", resting ? "rest" : "work")
        .put("paused", paused).put("elapsedSeconds", elapsed)
        .put("remainingSeconds", pomodoro ? (resting ? work + rest : work) - elapsed : JSONObject.NULL)
        .put("workSeconds", work).put("restSeconds", rest).put("project", new JSONObject().put("title", title));
  }

  void startTimer(JSONObject args, String source) throws Exception {
    if (timerId != null) throw new Exception("已有进行中的专注");
    mode = args.optString("mode", "pomodoro");
    if (!mode.equals("pomodoro") && !mode.equals("stopwatch")) throw new Exception("计时模式无效");
    work = args.optInt("workSeconds", 25 * 60);
    rest = args.optInt("restSeconds", 5 * 60);
    if (work <= 0 || rest < 0) throw new Exception("计时时长无效");
    title = args.optString("title", source.equals("app") ? "自习" : "教室自习");
    timerId = "timer-" + (++serial);
    startedAt = System.currentTimeMillis();
    elapsedBefore = 0;
    paused = false;
  }

  JSONObject pause(boolean pause) throws Exception {
    if (timerId == null) throw new Exception("当前没有专注");
    if (pause && !paused) { elapsedBefore = elapsed(); paused = true; }
    if (!pause && paused) { startedAt = System.currentTimeMillis(); paused = false; }
    return timer();
  }

  JSONObject finish(String id) throws Exception {
    if (timerId == null || !timerId.equals(id)) throw new Exception("该专注已结束");
    long elapsed = elapsed();
    JSONObject record = new JSONObject().put("timerId", timerId).put("mode", mode).put("title", title)
        .put("seconds", "pomodoro".equals(mode) ? Math.min(elapsed, work) : elapsed)
        .put("endedAt", System.currentTimeMillis());
    records.put(record);
    timerId = null;
    return record;
  }
}
