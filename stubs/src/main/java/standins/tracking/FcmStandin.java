// Stand-in for Firebase Cloud Messaging's HTTP send API (which can't be reached here), on 127.0.0.1:
// POST /fcm/send with "Authorization: key=<server key>" and {registration_ids, data} (the pilot
// tracking core's ccs.url) delivers the data to each registration id and answers {multicast_id,
// success, failure, canonical_ids, results}: one result a registration id, {message_id} when it is
// delivered, {error: "InvalidRegistration"} when the id is blank. No or an empty key answers 401, no
// registration ids 400. Every delivered message is kept (messages(registrationId)).
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standins.billing.JsonServer;

public class FcmStandin extends JsonServer {

    public static final String SEND_PATH = "/fcm/send";

    private final AtomicLong ids = new AtomicLong();
    /** Registration id to the data of each message delivered to it, oldest first. */
    private final Map<String, List<JsonNode>> delivered = new ConcurrentHashMap<>();

    private FcmStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static FcmStandin start(final int port) throws IOException {
        return new FcmStandin(port);
    }

    /** The data of each message delivered to the registration id, oldest first. */
    public List<JsonNode> messages(final String registrationId) {
        return Collections.unmodifiableList(delivered.getOrDefault(registrationId, Collections.emptyList()));
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if (!"POST".equals(method) || !SEND_PATH.equals(path)) {
            send(exchange, 404, error(404, "the stand-in does not serve " + method + " " + path));
            return;
        }
        final String key = exchange.getRequestHeaders().getFirst("Authorization");
        if (key == null || !key.startsWith("key=") || key.length() == "key=".length()) {
            send(exchange, 401, error(401, "the request has no server key"));
            return;
        }
        final JsonNode request = MAPPER.readTree(body(exchange));
        final JsonNode registrationIds = request == null ? null : request.path("registration_ids");
        if (registrationIds == null || !registrationIds.isArray() || registrationIds.size() == 0) {
            send(exchange, 400, error(400, "registration_ids is missing"));
            return;
        }
        final List<Map<String, Object>> results = new ArrayList<>();
        int success = 0;
        for (final JsonNode registrationId : registrationIds) {
            final Map<String, Object> result = new LinkedHashMap<>();
            if (registrationId.asText("").trim().isEmpty()) {
                result.put("error", "InvalidRegistration");
            } else {
                delivered.computeIfAbsent(registrationId.asText(), k -> new CopyOnWriteArrayList<>())
                        .add(request.path("data"));
                result.put("message_id", "0:" + ids.incrementAndGet());
                success++;
            }
            results.add(result);
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("multicast_id", ids.incrementAndGet());
        answer.put("success", success);
        answer.put("failure", registrationIds.size() - success);
        answer.put("canonical_ids", 0);
        answer.put("results", results);
        send(exchange, 200, answer);
    }
}
