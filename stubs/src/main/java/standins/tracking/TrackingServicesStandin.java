// Stand-in server for the maker's services that the pilot tracking core calls while it runs (hosts
// that can't be had here), on 127.0.0.1, one path prefix per service as the `local` properties
// name them:
// - pilot service: POST /pilot/cache/pilot-pool/init and /pilot/cache/vehicle-pool/init (the
//   scheduled cache refresh) rebuild the named pool cache: the answer says which cache and how
//   many times it has been built;
// - docs service: POST /docs/document/generate with {templateId, templateParams, documentName,
//   fileFormat} (source and password headers as registered) answers {url, fileName, createdAt}
//   for the document it names, served back at GET /docs/files/<fileName>.
// - pilot service, the vehicle tracking library's (010's) calls (repeated slashes count as one):
//   POST /pilot/internal/vehicleevents/one with a trip event {class, eventType, eventTimestamp,
//   newTrip, oldTrip, sameVehiclePrevTrip} records it under its trip's vehicleNumber (the new
//   trip's, else the old one's) and answers it back; GET /pilot/internal/availability?hubId=&time=
//   answers true when a pilot registered at the hub is available at that time (epoch millis),
//   false otherwise, over the pilots registered with PUT
//   /pilot/internal/availability/{hubId}/pilots/{pilotId} {availableFrom, availableTill} (epoch
//   millis or ISO-8601; a missing bound is open).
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
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if ("POST".equals(method) && path.matches("/pilot/cache/[a-z-]+/init")) {
            final String cache = path.split("/")[3];
            final int builds = cacheBuilds.computeIfAbsent(cache, k -> new AtomicInteger()).incrementAndGet();
            send(exchange, 200, ok(cache + " cache built (" + builds + ")"));
        } else if ("POST".equals(method) && "/docs/document/generate".equals(path)) {
            generate(exchange);
        } else if ("GET".equals(method) && path.startsWith("/docs/files/")
                && documents.containsKey(path.substring("/docs/files/".length()))) {
            sendBytes(exchange, 200, documents.get(path.substring("/docs/files/".length())));
        } else if (!vehicleTrackingCall(exchange, method, path.replaceAll("/+", "/"), query)) {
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

    // The pilot service's paths of the vehicle tracking library (010): vehicle events and the
    // pilots' availability per hub.

    private final Map<String, List<JsonNode>> vehicleEvents = new ConcurrentHashMap<>();
    private final Map<Long, Map<Long, JsonNode>> hubPilots = new ConcurrentHashMap<>();

    /** The vehicle events pushed for trips of this vehicle, in the order they came. */
    public List<JsonNode> getVehicleEvents(final String vehicleNumber) {
        return new ArrayList<>(vehicleEvents.getOrDefault(vehicleNumber, new ArrayList<>()));
    }

    private boolean vehicleTrackingCall(final HttpExchange exchange, final String method, final String path,
                                        final Map<String, List<String>> query) throws IOException {
        if ("POST".equals(method) && "/pilot/internal/vehicleevents/one".equals(path)) {
            final JsonNode event = MAPPER.readTree(body(exchange));
            String vehicle = event.path("newTrip").path("vehicleNumber").asText("");
            if (vehicle.isEmpty()) {
                vehicle = event.path("oldTrip").path("vehicleNumber").asText("");
            }
            if (vehicle.isEmpty() || event.path("eventType").asText("").isEmpty()) {
                send(exchange, 400, error(400, "the event names no eventType or no trip's vehicleNumber"));
                return true;
            }
            vehicleEvents.computeIfAbsent(vehicle, k -> new CopyOnWriteArrayList<>()).add(event);
            send(exchange, 200, event);
        } else if ("PUT".equals(method) && path.matches("/pilot/internal/availability/\\d+/pilots/\\d+")) {
            final String[] parts = path.split("/");
            final JsonNode pilot = MAPPER.readTree(body(exchange));
            hubPilots.computeIfAbsent(Long.valueOf(parts[4]), k -> new ConcurrentHashMap<>())
                    .put(Long.valueOf(parts[6]), pilot);
            send(exchange, 200, pilot);
        } else if ("GET".equals(method) && "/pilot/internal/availability".equals(path)) {
            final String hubId = first(query, "hubId");
            final String time = first(query, "time");
            if (hubId == null || !hubId.matches("\\d+") || time == null || !time.matches("-?\\d+")) {
                send(exchange, 400, error(400, "hubId and time (epoch millis) are required"));
                return true;
            }
            final long at = Long.parseLong(time);
            boolean available = false;
            for (final JsonNode pilot : hubPilots.getOrDefault(Long.valueOf(hubId), new ConcurrentHashMap<>()).values()) {
                final Long from = HostData.millis(pilot.get("availableFrom"), System.currentTimeMillis());
                final Long till = HostData.millis(pilot.get("availableTill"), System.currentTimeMillis());
                available |= (from == null || from <= at) && (till == null || at < till);
            }
            send(exchange, 200, available);
        } else {
            return false;
        }
        return true;
    }
}
