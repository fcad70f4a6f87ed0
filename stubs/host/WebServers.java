/*
 * Stand-in for the web servers the app names, which can't be reached here: the workbench server
 * (POST /desktop/session), the music server (/music/library, /music/source and its tracks) and the
 * update download server. One HTTPS server on 127.0.0.1:443, told apart by the Host header; the
 * JVM reaches it through -Djdk.net.hosts.file and trusts its certificate (stubs.keystore, made by
 * the build) through -Djavax.net.ssl.trustStore.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebServers {
  static final String WORKBENCH_ORIGIN = "https://studyhub.example";
  static final String MUSIC = "focus-app.example";
  static final String DOWNLOADS = "download.studyapp.example";
  /** The tracks the music server serves: a name and a sound file each. */
  static final String[][] TRACKS = {{"溪流", "river.mp3"}, {"海浪", "sea.mp3"}, {"风声", "wind.mp3"}};

  static void start(StudyHost host) throws Exception {
    char[] password = System.getProperty("stubs.password").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(System.getProperty("stubs.keystore"))) { keys.load(input, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      try {
        serve(host, exchange);
      } catch (Exception error) {
        send(exchange, 500, "text/plain", String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8));
      }
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  static void serve(StudyHost host, HttpExchange exchange) throws Exception {
    String name = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
    String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
    if ((name.equals("studyhub.example") || name.equals("www.studyhub.example")) && path.equals("/desktop/session")
        && exchange.getRequestMethod().equals("POST")) {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      int user;
      synchronized (host) {
        boolean valid = host.user != null && !host.authExpired && !host.token.isEmpty() && ("Bearer " + host.token).equals(auth);
        user = valid ? host.user.getInt("id") : 0;
      }
      if (user == 0) { send(exchange, 401, "application/json", "{\"code\":\"UNAUTHORIZED\"}".getBytes(StandardCharsets.UTF_8)); return; }
      exchange.getResponseHeaders().add("Set-Cookie", "ql_session=" + UUID.randomUUID() + "; Path=/; Secure; HttpOnly");
      exchange.getResponseHeaders().add("Set-Cookie", "ql_user=" + user + "; Path=/; Secure");
      send(exchange, 200, "application/json", new JSONObject().put("code", "OK")
          .put("data", new JSONObject().put("user_id", user)).toString().getBytes(StandardCharsets.UTF_8));
    } else if (name.equals(MUSIC) && path.equals("/music/library")) {
      JSONArray library = new JSONArray();
      for (int index = 0; index < TRACKS.length; index++)
        library.put(new JSONObject().put("name", TRACKS[index][0]).put("url", "/music/source?id=" + index));
      send(exchange, 200, "application/json", library.toString().getBytes(StandardCharsets.UTF_8));
    } else if (name.equals(MUSIC) && path.equals("/music/source") && query != null && query.matches("id=[0-9]+")
        && Integer.parseInt(query.substring(3)) < TRACKS.length) {
      exchange.getResponseHeaders().set("Location", "/music/tracks/" + TRACKS[Integer.parseInt(query.substring(3))][1]);
      send(exchange, 302, "text/plain", new byte[0]);
    } else if (name.equals(MUSIC) && path.matches("/music/tracks/[a-z]+\\.mp3") && Files.isRegularFile(sound(path))) {
      send(exchange, 200, "audio/mpeg", Files.readAllBytes(sound(path)));
    } else if (name.equals(DOWNLOADS) && host.release != null && host.release.optString("url").equals("https://" + DOWNLOADS + path)) {
      send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get(System.getProperty("stubs.apk"))));
    } else {
      send(exchange, 404, "text/plain", new byte[0]);
    }
  }

  /** A track's file: the bundled sound that /music/tracks/NAME.mp3 names. */
  static Path sound(String path) { return Paths.get("src/main/assets/sounds", path.substring("/music/tracks/".length())); }

  static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }
}
