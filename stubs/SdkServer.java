// Stand-in for the SDK's server, for tries and tests on this machine only: it is not the real
// service. It issues access tokens and takes telemetry, on 127.0.0.1.
//
//   java stubs/SdkServer.java <port>    (port 0 picks a free one; the first line printed names it)
//
// POST /auth/token  answers {"token": "<new random token>", "expiresInSeconds": <lifetime>}.
// POST /telemetry   takes a JSON array of events only with "Authorization: Bearer <token>" for a
//                   token it issued that is still valid, else answers 401; it prints each event.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SdkServer {

  static final long TOKEN_LIFETIME_SECONDS = 3600;

  /** Issued tokens and when each expires, in epoch milliseconds. */
  static final Map<String, Long> tokens = new ConcurrentHashMap<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/auth/token", SdkServer::issueToken);
    server.createContext("/telemetry", SdkServer::takeTelemetry);
    server.start();
    System.out.println("listening on " + server.getAddress().getPort());
  }

  static void issueToken(HttpExchange exchange) throws IOException {
    if (!exchange.getRequestMethod().equals("POST")) {
      answer(exchange, 405, "{\"error\":\"POST only\"}");
      return;
    }
    exchange.getRequestBody().readAllBytes();
    String token = UUID.randomUUID().toString();
    tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
    answer(exchange, 200,
        "{\"token\":\"" + token + "\",\"expiresInSeconds\":" + TOKEN_LIFETIME_SECONDS + "}");
  }

  static void takeTelemetry(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String token = authorization != null && authorization.startsWith("Bearer ")
        ? authorization.substring("Bearer ".length()) : "";
    Long expiry = tokens.get(token);
    if (!exchange.getRequestMethod().equals("POST") || expiry == null
        || expiry < System.currentTimeMillis()) {
      answer(exchange, 401, "{\"error\":\"unauthorized\"}");
      return;
    }
    int events = 0;
    int depth = 0;
    int start = 0;
    boolean inString = false;
    // Splits the array into its top-level objects, minding braces inside strings.
    for (int i = 0; i < body.length(); i++) {
      char c = body.charAt(i);
      if (inString) {
        if (c == '\\') {
          i++;
        } else if (c == '"') {
          inString = false;
        }
      } else if (c == '"') {
        inString = true;
      } else if (c == '{' && depth++ == 0) {
        start = i;
      } else if (c == '}' && --depth == 0) {
        System.out.println("event: " + body.substring(start, i + 1));
        events++;
      }
    }
    System.out.flush();
    answer(exchange, 200, "{\"accepted\":" + events + "}");
  }

  static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
