// Stand-in for Qiniu cloud storage on loopback: it takes the Qiniu SDK's form upload (POST / as
// multipart/form-data with the parts file, key and token), keeps the file under its key (the file's
// SHA-1 where the upload names no key), answers {"key":...,"hash":...}, and serves each file back
// with GET /<key>, the download address.
package host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QiniuServer {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public QiniuServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void put(String key, byte[] file) {
        files.put(key, file);
    }

    public byte[] get(String key) {
        return files.get(key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            byte[] file = files.get(exchange.getRequestURI().getPath().substring(1));
            if (file == null)
                send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 200, "image/jpeg", file);
            return;
        }
        Map<String, byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        Map<String, String> reply = new LinkedHashMap<>();
        int status = 200;
        // Any token that is not empty is accepted here, unlike Qiniu, whose upload service checks
        // the upload token's signature and scope and rejects a bad one.
        if (!parts.containsKey("token") || parts.get("token").length == 0) {
            status = 401;
            reply.put("error", "token not specified");
        } else if (!parts.containsKey("file")) {
            status = 400;
            reply.put("error", "file not specified");
        } else {
            byte[] file = parts.get("file");
            // The hash here is the hex SHA-1 of the file, unlike Qiniu, which answers with its own
            // etag of the file; that etag is also what Qiniu uses as the key when none is sent.
            String hash = sha1(file);
            String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash;
            // An existing key is overwritten without any check, unlike Qiniu, which refuses
            // different content under a taken key unless the token allows overwriting.
            files.put(key, file);
            reply.put("key", key);
            reply.put("hash", hash);
        }
        send(exchange, status, "application/json", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary="))
            return parts;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headers = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headers);
            int content = indexOf(body, headersEnd, headers);
            if (next < 0 || content < 0 || content > next)
                break;
            Matcher name = PART_NAME.matcher(new String(body, headers, content - headers, StandardCharsets.UTF_8));
            if (name.find())
                parts.put(name.group(1), Arrays.copyOfRange(body, content + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static String sha1(byte[] data) {
        try {
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
