// Stand-in for the collection server, on loopback (see the README): java stubs/test/collector/Collector.java PORT [KEY]
package collector;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

public class Collector {
    public final List<String> batches = new CopyOnWriteArrayList<>();
    /** The headers of each request, in the order they came. */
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
        byte[] data = exchange.getRequestBody().readAllBytes();
        String answer = null;
        int code = 400;
        try {
            String body = new String(headers.get(headers.size() - 1).containsKey("X-Encrypted") ? decrypt(data) : data,
                    StandardCharsets.UTF_8);
            answer = switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                case "POST /v3/events", "POST /v3/data" -> {
                    batches.add(body);
                    System.out.println(body);
                    yield "{\"batch\":" + batches.size() + "}";
                }
                case "POST /config" -> config = body;
                case "GET /v3/config" -> config;
                case "POST /v3/bind" -> "{\"bound\":" + body + "}";
                default -> null;
            };
            code = answer == null ? 404 : 200;
        } catch (GeneralSecurityException | RuntimeException e) {
            // not encrypted with this collector's key
        }
        byte[] bytes = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A 12-byte IV, then AES-GCM under the SHA-256 of the key, as the client sends it. */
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
