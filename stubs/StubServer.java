// A stand-in for the app's catalog server (www.alpha-studio.example) and the games' file host
// (www.studio.example), which can't be reached here. A small static HTTPS file server: it serves
// <root>/<Host header name>/<path> and answers 404 for anything else.
// Run: java stubs/StubServer.java PORT KEYSTORE PASSWORD [ROOT [PID]]   (ROOT defaults to stubs/www;
// with PID it stops when that process ends)
// stubs/run.sh makes the keystore and starts it for the app's runs and tests.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
  private static final Map<String, String> TYPES = Map.of(
      "js", "application/javascript", "json", "application/json",
      "html", "text/html; charset=utf-8", "txt", "text/plain; charset=utf-8",
      "png", "image/png", "jpg", "image/jpeg");

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    char[] password = args[2].toCharArray();
    Path root = Path.of(args.length > 3 ? args[3] : "stubs/www").toAbsolutePath().normalize();

    KeyStore keyStore = KeyStore.getInstance(new File(args[1]), password);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> serve(exchange, root));
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    System.out.println("StubServer serving " + root + " on port " + port);
    if (args.length > 4) {
      ProcessHandle.of(Long.parseLong(args[4])).ifPresentOrElse(
          p -> p.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
    }
  }

  private static void serve(HttpExchange exchange, Path root) throws java.io.IOException {
    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
    Path base = root.resolve(host).normalize();
    Path file = base.resolve("." + exchange.getRequestURI().getPath()).normalize();
    boolean found = base.startsWith(root) && file.startsWith(base) && Files.isRegularFile(file);
    System.out.println(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI() + (found ? " 200" : " 404"));
    byte[] body = found ? Files.readAllBytes(file) : "Not found\n".getBytes();
    String name = file.getFileName() == null ? "" : file.getFileName().toString();
    String type = found ? TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream") : "text/plain";
    exchange.getResponseHeaders().set("Content-Type", type);
    boolean head = "HEAD".equals(exchange.getRequestMethod());
    exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (!head) out.write(body);
    }
  }
}
