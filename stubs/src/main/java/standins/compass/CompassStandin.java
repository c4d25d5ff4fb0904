// Stand-in server for the Compass service (the finance ledger that books expense records; a host
// that can't be had here), on 127.0.0.1. Every call needs "Authorization: Bearer <token>" with a
// token the SSO server at ssoUrl knows (GET {ssoUrl}/check_token), else 401.
//  POST /compass/records: a JSON list of {entityCode, entityRowCode, fieldValues}; each record is
//    checked and answered on its own ({"response": [{entityCode, entityRowCode, consumed,
//    appErrorCode, errorMessage}]}): booked (consumed, 200); 400 when it is malformed (of the
//    booking fields a record carries: amount not a positive number, costCentre blank, period not
//    yyyy-MM; a delete of a record never booked); 404 when its period (yyyy-MM) is later than the
//    last open period, so it can be sent again later. A call carrying more records than
//    callCapacity still books the good ones but the gateway times out: 504 and no per-record answer.
//  POST /compass/records/status/{entityCode}: a JSON list of row codes; answers
//    {"response": [{entityRowCode, consumed}]} from the records it has booked.
// Run main with: port ssoUrl [callCapacity] [lastOpenPeriod yyyy-MM].
package standins.compass;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CompassStandin {

    public static final String PUSH_PATH = "/compass/records";
    public static final String STATUS_PATH = "/compass/records/status/";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String ssoUrl;
    private final int callCapacity;
    private final YearMonth lastOpenPeriod;
    /** Booked records: "entityCode-entityRowCode" to the fieldValues last booked. */
    private final Map<String, JsonNode> booked = new ConcurrentHashMap<>();
    private final List<Integer> pushCallSizes = new CopyOnWriteArrayList<>();

    private CompassStandin(final int port, final String ssoUrl, final int callCapacity,
                           final YearMonth lastOpenPeriod) throws IOException {
        this.ssoUrl = ssoUrl;
        this.callCapacity = callCapacity;
        this.lastOpenPeriod = lastOpenPeriod;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PUSH_PATH, this::handle);
        server.setExecutor(executor);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static CompassStandin start(final int port, final String ssoUrl, final int callCapacity,
                                       final YearMonth lastOpenPeriod) throws IOException {
        final CompassStandin compass = new CompassStandin(port, ssoUrl, callCapacity, lastOpenPeriod);
        compass.server.start();
        return compass;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Number of records in each push call received with a valid token, in order. */
    public List<Integer> getPushCallSizes() {
        return Collections.unmodifiableList(pushCallSizes);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error(401, "Unauthorized"));
            return;
        }
        final JsonNode body = MAPPER.readTree(exchange.getRequestBody());
        if (body == null || !body.isArray()) {
            send(exchange, 400, error(400, "a JSON list is expected"));
            return;
        }
        final String path = exchange.getRequestURI().getPath();
        if (path.startsWith(STATUS_PATH)) {
            status(exchange, path.substring(STATUS_PATH.length()), body);
        } else if (path.equals(PUSH_PATH)) {
            push(exchange, body);
        } else {
            send(exchange, 404, error(404, "no such resource " + path));
        }
    }

    private void push(final HttpExchange exchange, final JsonNode records) throws IOException {
        pushCallSizes.add(records.size());
        final List<Map<String, Object>> answers = new ArrayList<>();
        for (final JsonNode record : records) {
            answers.add(book(record));
        }
        if (records.size() > callCapacity) {
            send(exchange, 504, error(504, "gateway timeout after " + callCapacity + " records"));
            return;
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", answers);
        send(exchange, 200, answer);
    }

    /** Checks one record, books it when it is good, and returns the answer for it. */
    private Map<String, Object> book(final JsonNode record) {
        final String entityCode = record.path("entityCode").asText("");
        final String rowCode = record.path("entityRowCode").asText("");
        final JsonNode values = record.path("fieldValues");
        final String key = entityCode + "-" + rowCode;
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("entityCode", entityCode);
        answer.put("entityRowCode", rowCode);
        String problem = null;
        int code = 400;
        if (entityCode.isEmpty() || rowCode.isEmpty() || !values.isObject()) {
            problem = "entityCode, entityRowCode and fieldValues are required";
        } else if (values.path("deleted").asBoolean(false)) {
            final JsonNode current = booked.get(key);
            if (current == null || current.path("deleted").asBoolean(false)) {
                problem = "no booked record " + key + " to delete";
            }
        } else if (values.has("amount")
                && (!values.path("amount").isNumber() || values.path("amount").decimalValue().signum() <= 0)) {
            problem = "amount must be a positive number";
        } else if (values.has("costCentre") && values.path("costCentre").asText("").isEmpty()) {
            problem = "costCentre is missing";
        } else if (values.has("period")) {
            try {
                final YearMonth period = YearMonth.parse(values.path("period").asText(""));
                if (period.isAfter(lastOpenPeriod)) {
                    problem = "accounting period " + period + " is not open";
                    code = 404;
                }
            } catch (DateTimeParseException e) {
                problem = "period must be yyyy-MM";
            }
        }
        if (problem == null) {
            booked.put(key, values);
            answer.put("consumed", true);
            answer.put("appErrorCode", 200);
        } else {
            answer.put("consumed", false);
            answer.put("appErrorCode", code);
            answer.put("errorMessage", problem);
        }
        return answer;
    }

    private void status(final HttpExchange exchange, final String entityCode, final JsonNode rowCodes)
            throws IOException {
        final List<Map<String, Object>> answers = new ArrayList<>();
        for (final JsonNode rowCode : rowCodes) {
            final Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("entityRowCode", rowCode.asText());
            answer.put("consumed", booked.containsKey(entityCode + "-" + rowCode.asText()));
            answers.add(answer);
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", answers);
        send(exchange, 200, answer);
    }

    private boolean authorized(final String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        final String token = authorization.substring("Bearer ".length()).trim();
        final HttpURLConnection connection = (HttpURLConnection) new URL(
                ssoUrl + "/check_token?token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
        try {
            return connection.getResponseCode() == 200;
        } finally {
            connection.disconnect();
        }
    }

    private static Map<String, Object> error(final int code, final String message) {
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("appErrorCode", code);
        answer.put("errorMessage", message);
        return answer;
    }

    private static void send(final HttpExchange exchange, final int status, final Object body) throws IOException {
        final byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("compass.port", 8091);
        final String ssoUrl = args.length > 1 ? args[1] : System.getProperty("login.base.url", "http://127.0.0.1:8092");
        final int capacity = args.length > 2 ? Integer.parseInt(args[2]) : 1000;
        final YearMonth lastOpen = args.length > 3 ? YearMonth.parse(args[3]) : YearMonth.now();
        final CompassStandin compass = start(port, ssoUrl, capacity, lastOpen);
        System.out.println("Compass stand-in on " + compass.getUrl() + ", SSO at " + ssoUrl);
    }
}
