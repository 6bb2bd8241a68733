/*
 * Stand-in for the site's servers, which can't be had here: one small HTTPS server on
 * 127.0.0.1:443 (stubs/hosts points the three site hosts at it). It answers the remote config and
 * the article feed from the files in stubs/data that an operator edits, takes the launch record at
 * the analytics endpoint that config.json names, and runs the account statistics exchange of
 * admin-ajax.php?action=tzgm_app_usage: a GET with a session cookie gets a nonce, a POST must bring
 * it back with the same cookie. What it receives is kept, with the ids hashed, in received.
 */
package xyz.cyvalin.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class SiteServer {
  static final String CONFIG = "www.library.example/wp-json/tzgm-mobile/v1/app/config";
  static final String FEED = "www.articles.example/wp-json/tzgm-mobile/v1/article-updates";
  static final String ACCOUNT = MainActivity.HOST + "/wp-admin/admin-ajax.php";

  private final Path data;
  private final HttpsServer server;
  /** Nonces handed out by the account GET, each with the cookie that asked for it. */
  private final Map<String, String> nonces = new ConcurrentHashMap<>();
  /** One line per request that reached a statistics endpoint, ids hashed. */
  public final List<String> received = new CopyOnWriteArrayList<>();

  private SiteServer(Path data) throws Exception {
    this.data = data;
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    // The key and certificate come from javax.net.ssl.keyStore, which the build makes.
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception failure) {
        answer(exchange, 500, "{\"success\":false}");
      }
    });
    server.start();
  }

  /** Serves the files in the data folder until stop(). */
  public static SiteServer start(Path data) throws Exception {
    return new SiteServer(data);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws Exception {
    URI uri = exchange.getRequestURI();
    String host = exchange.getRequestHeaders().getFirst("Host");
    String address = (host == null ? "" : host.replaceFirst(":443$", "")) + uri.getPath();
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    boolean post = "POST".equals(exchange.getRequestMethod());
    if (address.equals(CONFIG)) {
      answer(exchange, 200, Files.readString(data.resolve("config.json")));
    } else if (address.equals(FEED)) {
      answer(exchange, 200, Files.readString(data.resolve("articles.json")));
    } else if (address.equals(ACCOUNT) && "action=tzgm_app_usage".equals(uri.getQuery())) {
      account(exchange, post, cookie, body);
    } else if (post && ("https://" + address).equals(analytics())) {
      JSONObject launch = new JSONObject(body);
      record("launch install=" + hash(launch.optString("install_id")) + " package="
          + launch.optString("package") + " version_code=" + launch.optInt("version_code")
          + " channel=" + launch.optString("channel"));
      answer(exchange, 200, "{\"success\":true}");
    } else {
      answer(exchange, 404, "{\"success\":false}");
    }
  }

  private void account(HttpExchange exchange, boolean post, String cookie, String body)
      throws Exception {
    if (cookie == null || cookie.isEmpty()) {
      answer(exchange, 403, "{\"success\":false}");
    } else if (!post) {
      String nonce = UUID.randomUUID().toString().replace("-", "");
      nonces.put(nonce, cookie);
      record("account nonce user=" + hash(cookie));
      answer(exchange, 200, new JSONObject().put("success", true)
          .put("data", new JSONObject().put("nonce", nonce)).toString());
    } else {
      JSONObject usage = new JSONObject(body);
      // A nonce is good once, and only with the cookie it was given to.
      if (!cookie.equals(nonces.remove(usage.optString("nonce")))) {
        answer(exchange, 403, "{\"success\":false}");
        return;
      }
      record("account user=" + hash(cookie) + " install=" + hash(usage.optString("install_id"))
          + " package=" + usage.optString("package") + " version_code="
          + usage.optInt("version_code"));
      answer(exchange, 200, "{\"success\":true}");
    }
  }

  private String analytics() throws IOException {
    JSONObject config;
    try {
      config = new JSONObject(Files.readString(data.resolve("config.json")));
    } catch (Exception broken) {
      return "";
    }
    JSONObject section = config.optJSONObject("analytics");
    return section == null ? "" : section.optString("endpoint");
  }

  private void record(String line) {
    received.add(line);
    System.out.println("[site] " + line);
  }

  private static String hash(String value) throws Exception {
    StringBuilder text = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8))) {
      text.append(String.format("%02x", item & 0xff));
    }
    return text.substring(0, 16);
  }

  private static void answer(HttpExchange exchange, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }
}
