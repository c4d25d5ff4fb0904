// Stand-in server for the maker's services that the pilot tracking core calls while it runs (hosts
// that can't be had here), on 127.0.0.1, one path prefix per service as the `local` properties
// name them:
// - pilot service: POST /pilot/cache/pilot-pool/init and /pilot/cache/vehicle-pool/init (the
//   scheduled cache refresh) rebuild the named pool cache: the answer says which cache and how
//   many times it has been built;
// - docs service: POST /docs/document/generate with {templateId, templateParams, documentName,
//   fileFormat} (source and password headers as registered) answers {url, fileName, createdAt}
//   for the document it names, served back at GET /docs/files/<fileName>;
// - vehicle tracking service (the core joins some paths to its URL with a "/" and some without:
//   both reach the same path): POST /vehicle/internal/trip-detail/closed-between?startTime&endTime
//   answers the trip details registered (PUT /vehicle/internal/trip-detail) whose closedTimestamp
//   lies in the window; POST /vehicle/internal/uns_by_vnt?alertType with a list of vnt ids answers
//   the stoppages registered (PUT /vehicle/internal/uns) of that type whose previousVntId is listed.
// Any other path answers 404 in the services' error form.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standins.billing.JsonServer;

public class TrackingServicesStandin extends JsonServer {

    private final String docsPassword;
    private final Map<String, AtomicInteger> cacheBuilds = new ConcurrentHashMap<>();
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    private final List<JsonNode> tripDetails = new CopyOnWriteArrayList<>();
    private final List<JsonNode> stoppages = new CopyOnWriteArrayList<>();

    private TrackingServicesStandin(final int port, final String docsPassword) throws IOException {
        super(port);
        this.docsPassword = docsPassword;
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port); the docs service knows docsPassword. */
    public static TrackingServicesStandin start(final int port, final String docsPassword) throws IOException {
        return new TrackingServicesStandin(port, docsPassword);
    }

    /** How many times the named pool cache ("pilot-pool", "vehicle-pool") was rebuilt. */
    public int getCacheBuilds(final String cache) {
        final AtomicInteger count = cacheBuilds.get(cache);
        return count == null ? 0 : count.get();
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String rawPath,
                          final Map<String, List<String>> query) throws IOException {
        final String path = rawPath.replaceFirst("^/vehicle/?", "/vehicle/");
        if ("PUT".equals(method) && "/vehicle/internal/trip-detail".equals(path)) {
            tripDetails.add(MAPPER.readTree(body(exchange)));
            send(exchange, 200, ok("registered"));
        } else if ("POST".equals(method) && "/vehicle/internal/trip-detail/closed-between".equals(path)) {
            final long start = Long.parseLong(first(query, "startTime"));
            final long end = Long.parseLong(first(query, "endTime"));
            final List<JsonNode> closed = new ArrayList<>();
            for (JsonNode trip : tripDetails) {
                final long closedAt = trip.path("closedTimestamp").asLong(Long.MIN_VALUE);
                if (closedAt >= start && closedAt <= end) {
                    closed.add(trip);
                }
            }
            send(exchange, 200, closed);
        } else if ("PUT".equals(method) && "/vehicle/internal/uns".equals(path)) {
            stoppages.add(MAPPER.readTree(body(exchange)));
            send(exchange, 200, ok("registered"));
        } else if ("POST".equals(method) && "/vehicle/internal/uns_by_vnt".equals(path)) {
            final List<Long> vntIds = new ArrayList<>();
            MAPPER.readTree(body(exchange)).forEach(id -> vntIds.add(id.asLong()));
            final List<JsonNode> found = new ArrayList<>();
            for (JsonNode stoppage : stoppages) {
                if (stoppage.path("stoppageType").asText().equals(first(query, "alertType"))
                        && vntIds.contains(stoppage.path("previousVntId").asLong())) {
                    found.add(stoppage);
                }
            }
            send(exchange, 200, found);
        } else if ("POST".equals(method) && path.matches("/pilot/cache/[a-z-]+/init")) {
            final String cache = path.split("/")[3];
            final int builds = cacheBuilds.computeIfAbsent(cache, k -> new AtomicInteger()).incrementAndGet();
            send(exchange, 200, ok(cache + " cache built (" + builds + ")"));
        } else if ("POST".equals(method) && "/docs/document/generate".equals(path)) {
            generate(exchange);
        } else if ("GET".equals(method) && path.startsWith("/docs/files/")
                && documents.containsKey(path.substring("/docs/files/".length()))) {
            sendBytes(exchange, 200, documents.get(path.substring("/docs/files/".length())));
        } else {
            send(exchange, 404, error(404, "the stand-in does not serve " + method + " " + path));
        }
    }

    private void generate(final HttpExchange exchange) throws IOException {
        if (!docsPassword.equals(exchange.getRequestHeaders().getFirst("password"))) {
            send(exchange, 401, error(401, "unknown source or password"));
            return;
        }
        final JsonNode request = MAPPER.readTree(body(exchange));
        final String name = request.path("documentName").asText("");
        final String format = request.path("fileFormat").asText("PDF").toLowerCase();
        if (name.isEmpty() || request.path("templateId").asText("").isEmpty()) {
            send(exchange, 400, error(400, "templateId and documentName are required"));
            return;
        }
        // The document is the template id followed by its parameters, one "key: value" a line.
        final StringBuilder text = new StringBuilder(request.path("templateId").asText()).append('\n');
        request.path("templateParams").fields().forEachRemaining(
                field -> text.append(field.getKey()).append(": ").append(field.getValue().asText()).append('\n'));
        final String fileName = name + "." + format;
        documents.put(fileName, text.toString().getBytes(StandardCharsets.UTF_8));
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("url", getUrl() + "/docs/files/" + fileName);
        answer.put("fileName", fileName);
        answer.put("createdAt", System.currentTimeMillis());
        send(exchange, 200, answer);
    }
}
