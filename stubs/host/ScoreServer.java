// Stand-in for the game's online score server, which can't be had. A small HTTP server on this
// machine (JDK only) speaking the game's protocol at the path of the score_server_url setting:
// a POST body holds records `uuid|name|points|wave|time;` (one a line); the server keeps one row per
// uuid (a later record replaces an earlier one). A GET answers every stored row in the same form,
// best points first. Nothing is canned: it serves only what was posted to it, and forgets it on stop.
// Start it alone with `java stubs/host/ScoreServer.java [port]` (default 8765, path /scores), or
// from a test with ScoreServer.start(port, path).
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
  private final Map<String, String[]> rows = new LinkedHashMap<>();
  private final HttpServer server;

  private ScoreServer(int port, String path) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext(path, this::handle);
    server.start();
  }

  public static ScoreServer start(int port, String path) throws IOException {
    return new ScoreServer(port, path);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    start(port, "/scores");
    System.out.println("score server on http://localhost:" + port + "/scores");
  }

  public void stop() {
    server.stop(0);
  }

  /** The stored rows, best points first, each as uuid|name|points|wave|time. */
  public synchronized List<String> records() {
    List<String[]> sorted = new ArrayList<>(rows.values());
    sorted.sort((a, b) -> Long.compare(Long.parseLong(b[2]), Long.parseLong(a[2])));
    List<String> out = new ArrayList<>();
    for (String[] r : sorted) out.add(String.join("|", r));
    return out;
  }

  private void handle(HttpExchange ex) throws IOException {
    String answer = "";
    if ("POST".equals(ex.getRequestMethod())) {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (this) {
        for (String record : body.split(";")) {
          String[] f = record.trim().split("\\|");
          if (f.length == 5 && f[2].matches("\\d+")) rows.put(f[0], f);
        }
      }
    } else if ("GET".equals(ex.getRequestMethod())) {
      StringBuilder sb = new StringBuilder();
      for (String r : records()) sb.append(r).append(";\n");
      answer = sb.toString();
    } else {
      ex.sendResponseHeaders(405, -1);
      ex.close();
      return;
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
