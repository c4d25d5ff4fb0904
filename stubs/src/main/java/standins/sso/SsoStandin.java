// Stand-in server for the SSO service (a host that can't be had here), on 127.0.0.1: POST /token
// with {"username","password"} hands out a bearer token for the one configured login and answers
// 401 to any other; GET /check_token?token=... answers 200 for a token it handed out, else 401.
// Run main with: port username password (or -Dsso.port, -Dlogin.username, -Dlogin.password).
package standins.sso;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SsoStandin {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String username;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger tokenRequests = new AtomicInteger();

    private SsoStandin(final int port, final String username, final String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/token", this::token);
        server.createContext("/check_token", this::checkToken);
        server.setExecutor(executor);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port) for the given login. */
    public static SsoStandin start(final int port, final String username, final String password) throws IOException {
        final SsoStandin sso = new SsoStandin(port, username, password);
        sso.server.start();
        return sso;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** How many token requests the server has answered, handed out or refused. */
    public int getTokenRequests() {
        return tokenRequests.get();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void token(final HttpExchange exchange) throws IOException {
        tokenRequests.incrementAndGet();
        final JsonNode login = MAPPER.readTree(exchange.getRequestBody());
        final Map<String, Object> answer = new LinkedHashMap<>();
        if (login != null && username.equals(login.path("username").asText(null))
                && password.equals(login.path("password").asText(null))) {
            final String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer.put("status", "SUCCESS");
            answer.put("response", token);
            send(exchange, 200, answer);
        } else {
            answer.put("status", "FAILURE");
            answer.put("errorMessage", "invalid username or password");
            send(exchange, 401, answer);
        }
    }

    private void checkToken(final HttpExchange exchange) throws IOException {
        final String query = exchange.getRequestURI().getQuery();
        final String token = query != null && query.startsWith("token=") ? query.substring(6) : null;
        final Map<String, Object> answer = new LinkedHashMap<>();
        if (token != null && tokens.contains(token)) {
            answer.put("status", "SUCCESS");
            answer.put("response", username);
            send(exchange, 200, answer);
        } else {
            answer.put("status", "FAILURE");
            answer.put("errorMessage", "unknown token");
            send(exchange, 401, answer);
        }
    }

    static void send(final HttpExchange exchange, final int status, final Object body) throws IOException {
        final byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("sso.port", 8092);
        final String user = args.length > 1 ? args[1] : System.getProperty("login.username", "compass-example");
        final String pass = args.length > 2 ? args[2] : System.getProperty("login.password", "compass-example-secret");
        final SsoStandin sso = start(port, user, pass);
        System.out.println("SSO stand-in on " + sso.getUrl() + " for user " + user);
    }
}
