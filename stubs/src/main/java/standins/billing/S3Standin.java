// Stand-in server for AWS S3 (which can't be reached here), on 127.0.0.1: the object calls of the
// AWS SDK v1 client with path-style access (endpoint http://127.0.0.1:port/bucket/key): PUT
// stores an object (plain or aws-chunked body) with its content type, GET and HEAD give it back,
// DELETE removes it; a missing object answers S3's NoSuchKey error. Objects live in memory.
package standins.billing;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class S3Standin extends JsonServer {

    private static final String STREAMING = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD";

    /** "bucket/key" -> {content type, bytes}. */
    private final Map<String, Object[]> objects = new ConcurrentHashMap<>();

    private S3Standin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static S3Standin start(final int port) throws IOException {
        return new S3Standin(port);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        final String name = path.substring(1);
        // Bucket-level calls such as listing objects get 400 InvalidRequest here, unlike S3, which
        // serves them, and no bucket needs to exist, where S3 answers NoSuchBucket.
        if (name.indexOf('/') <= 0) {
            s3Error(exchange, 400, "InvalidRequest", "only object calls (bucket/key) are served");
            return;
        }
        if (method.equals("PUT")) {
            byte[] bytes = body(exchange);
            // Neither the chunk signatures nor the request signature are ever checked, unlike S3,
            // which rejects a bad signature with 403.
            if (STREAMING.equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
                bytes = unchunk(bytes);
            }
            final String type = exchange.getRequestHeaders().getFirst("Content-Type");
            objects.put(name, new Object[] {type == null ? "application/octet-stream" : type, bytes});
            exchange.getResponseHeaders().set("ETag", "\"" + md5(bytes) + "\"");
            sendBytes(exchange, 200, new byte[0]);
            return;
        }
        final Object[] object = objects.get(name);
        if (method.equals("DELETE")) {
            objects.remove(name);
            sendBytes(exchange, 204, new byte[0]);
        } else if (object == null) {
            s3Error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
        } else {
            final byte[] bytes = (byte[]) object[1];
            exchange.getResponseHeaders().set("Content-Type", (String) object[0]);
            exchange.getResponseHeaders().set("ETag", "\"" + md5(bytes) + "\"");
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                // A Range header is ignored and the whole object is always sent, unlike S3, which
                // answers a range with 206.
                sendBytes(exchange, 200, bytes);
            }
        }
    }

    /** The data of an aws-chunked body: chunks of "hex-size;chunk-signature=...\r\n" data "\r\n". */
    private static byte[] unchunk(final byte[] body) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            final String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            final int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static void s3Error(final HttpExchange exchange, final int status, final String code, final String message)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        sendBytes(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + message + "</Message><Resource>" + exchange.getRequestURI().getPath() + "</Resource></Error>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(final byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(final String[] args) throws IOException {
        final S3Standin s3 = start(args.length > 0 ? Integer.parseInt(args[0]) : 9444);
        System.out.println("S3 stand-in on " + s3.getUrl());
    }
}
