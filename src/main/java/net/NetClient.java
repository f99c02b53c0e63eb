/*
 * Sends one JSON request per call over HttpURLConnection and parses the answer as JSON. request
 * builds the headers in a fixed order so that later sources win: custom headers, then the
 * provider's, then token, cookie and user agent, then the interceptor's edits on the final map.
 * The first cookie pair of each Set-Cookie answer is kept and sent on every later request of this
 * client. Non-2xx codes and non-JSON bodies both come out as IOException.
 */
package net;

import app.tracker.*;
import service.NetworkInterceptor;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

import org.json.*;

/**
 * The instance's HTTP client. Each request carries the custom headers, the HeaderProvider's
 * headers, the session token, the cookie the server set and the user agent, and the
 * NetworkInterceptor sees them last. With encryption on and a key set, a body is sent as the
 * 12-byte IV followed by AES-GCM of the JSON, under the SHA-256 of the key.
 */
public class NetClient {
    /**
     * Shared across threads and copied on each request, so a change takes effect from the next
     * request on.
     */
    public final Map<String, String> customHeaders = new ConcurrentHashMap<>();
    public volatile HeaderProvider headerProvider;
    private final AppLogApi api;
    private volatile String cookie;

    public NetClient(AppLogApi api) {
        this.api = api;
    }

    public String getCookie() {
        return cookie;
    }

    public JSONObject post(String url, JSONObject body) throws IOException {
        return request("POST", url, body);
    }

    public JSONObject get(String url) throws IOException {
        return request("GET", url, null);
    }

    private JSONObject request(String method, String url, JSONObject body) throws IOException {
        // A per-request copy, so headers added by the provider or the interceptor never reach
        // customHeaders.
        Map<String, String> headers = new HashMap<>(customHeaders);
        // Read once into a local so that a concurrent setter can't swap it between the null check
        // and the call.
        HeaderProvider provider = headerProvider;
        Map<String, String> provided = provider == null ? null : provider.getHeaders(new RequestContext(url));
        if (provided != null) {
            headers.putAll(provided);
        }
        if (api.getSessionToken() != null) {
            headers.put("X-Session-Token", api.getSessionToken());
        }
        if (cookie != null) {
            headers.put("Cookie", cookie);
        }
        // Set after the provider's headers, so a provided User-Agent is always replaced; only the
        // interceptor can still change it.
        headers.put("User-Agent", api.getUserAgent());
        byte[] data = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        if (data != null) {
            headers.put("Content-Type", "application/json");
            if (api.isEncryptedData()) {
                // Content-Type stays application/json, and X-Encrypted tells the receiver that the
                // body is the IV followed by the ciphertext.
                data = encrypt(data, api.getSecretKey());
                headers.put("X-Encrypted", "aes-gcm");
            }
        }
        NetworkInterceptor interceptor = api.getNetworkInterceptor();
        if (interceptor != null) {
            interceptor.intercept(url, headers);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (data != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = connection.getResponseCode();
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Only the name=value part before the first semicolon is kept, so sid=abc; Path=/
                // stores sid=abc. It is stored before the status check, so even an error answer
                // updates the cookie.
                cookie = setCookie.split(";", 2)[0];
            }
            // Any status outside 200 to 299, such as 404 or 500, becomes an IOException.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            String text = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // An empty body is read as an empty object rather than failing to parse.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Not a JSON answer from " + url, e);
        } finally {
            // Runs on every path, including the IOExceptions thrown above.
            connection.disconnect();
        }
    }

    /**
     * The output is the 12-byte IV followed by the ciphertext, with the 16-byte GCM tag at its
     * end, so a 10-byte body becomes 12 + 10 + 16 = 38 bytes. A fresh random IV on each call keeps
     * GCM nonces from repeating under one key.
     */
    private static byte[] encrypt(byte[] data, String key) throws IOException {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Hashing the key text always gives 32 bytes, so a key string of any length becomes an
            // AES-256 key.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(iv);
            out.write(cipher.doFinal(data));
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IOException("Body not encrypted", e);
        }
    }
}
