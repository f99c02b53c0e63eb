// Stand-in for the collection server, on loopback. Run: java stubs/test/collector/Collector.java PORT [KEY]
// POST /v3/events and /v3/data store and print a batch (decrypted with KEY when X-Encrypted is set);
// POST /config stores a config that GET /v3/config serves; POST /v3/bind answers with the ids it got.
// Each answer sets a cookie made at start. Other paths answer 404.
package collector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Collector {
    /** Each stored batch, and the headers of each request, in the order they came. */
    public final List<String> batches = new CopyOnWriteArrayList<>();
    public final List<Headers> headers = new CopyOnWriteArrayList<>();
    public final String cookie = "collector=" + UUID.randomUUID();
    private final HttpServer server;
    private final String key;
    private volatile String config;

    public Collector(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        headers.add(exchange.getRequestHeaders());
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        byte[] data = exchange.getRequestBody().readAllBytes();
        int code = 200;
        String answer;
        try {
            if (exchange.getRequestHeaders().containsKey("X-Encrypted")) {
                data = decrypt(data);
            }
            String body = new String(data, StandardCharsets.UTF_8);
            switch (route) {
                case "POST /v3/events":
                case "POST /v3/data":
                    batches.add(body);
                    System.out.println(body);
                    answer = "{\"batch\":" + batches.size() + "}";
                    break;
                case "POST /config":
                    config = body;
                    answer = "{\"config_bytes\":" + body.length() + "}";
                    break;
                case "GET /v3/config":
                    code = config == null ? 404 : 200;
                    answer = config == null ? "" : config;
                    break;
                case "POST /v3/bind":
                    answer = "{\"bound\":" + body + "}";
                    break;
                default:
                    code = 404;
                    answer = "";
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            code = 400;
            answer = "";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Undoes the client's encryption: a 12-byte IV, then AES-GCM under the SHA-256 of the key. */
    private byte[] decrypt(byte[] data) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }

    public static void main(String[] args) throws IOException {
        Collector collector = new Collector(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Collector listening on " + collector.url());
    }
}
