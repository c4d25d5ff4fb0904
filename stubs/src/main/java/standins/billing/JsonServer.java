// Base of the billing service's stand-in servers (hosts that can't be had here): a small HTTP
// server on 127.0.0.1 that hands each request to handle() and sends JSON answers.
package standins.billing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JsonServer {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    protected JsonServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()));
            } catch (RuntimeException e) {
                send(exchange, 500, error(500, String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Answers one request; query holds each parameter's values in order. */
    protected abstract void handle(HttpExchange exchange, String method, String path,
                                   Map<String, List<String>> query) throws IOException;

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The answer envelope of the maker's services: {response} ... */
    protected static Map<String, Object> ok(final Object response) {
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", response);
        return answer;
    }

    /** ... or {appErrorCode, errorMessage}. */
    protected static Map<String, Object> error(final int code, final String message) {
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("appErrorCode", code);
        answer.put("errorMessage", message);
        return answer;
    }

    /** ... or, for the services that answer a status, {status: FAILURE, errorMessage}. */
    protected static Map<String, Object> failure(final String message) {
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "FAILURE");
        answer.put("errorMessage", message);
        return answer;
    }

    protected static byte[] body(final HttpExchange exchange) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    protected static void send(final HttpExchange exchange, final int status, final Object body) throws IOException {
        final byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        sendBytes(exchange, status, bytes);
    }

    protected static void sendBytes(final HttpExchange exchange, final int status, final byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    protected static String first(final Map<String, List<String>> query, final String name) {
        final List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** a=1&a=2,3 gives a: [1, 2, 3] (repeated and comma-separated values both count). */
    static Map<String, List<String>> query(final String raw) throws UnsupportedEncodingException {
        final Map<String, List<String>> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (final String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            final String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            final String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            final List<String> values = params.computeIfAbsent(name, k -> new ArrayList<>());
            for (final String each : value.split(",")) {
                values.add(each);
            }
        }
        return params;
    }
}
