// Stand-in server for the planning service (planning.url; a host that can't be had here), on
// 127.0.0.1. It holds the line-haul trips' statuses, from the seed file planning-service.json and
// from PUT /linehaultrips/{lhtId} {tripStatus}, and answers the core's call:
//  POST /linehaultrips/update-lht-status/{lhtId}/{tripStatus}: true when the trip is held and the
//       status is one of CLOSED, RUNNING, PLACED, PLANNED, UNPLANNED that a trip not yet closed
//       may take (the trip then has it), false otherwise.
// Anything else answers 404.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standins.billing.JsonServer;

public class PlanningServiceStandin extends JsonServer {

    private static final List<String> STATUSES = Arrays.asList("CLOSED", "RUNNING", "PLACED", "PLANNED", "UNPLANNED");

    private final Map<Long, String> tripStatuses = new ConcurrentHashMap<>();

    private PlanningServiceStandin(final int port) throws IOException {
        super(port);
        HostData.seed(MAPPER, "planning-service.json").path("lineHaulTrips").fields().forEachRemaining(
                trip -> tripStatuses.put(Long.valueOf(trip.getKey()), trip.getValue().asText()));
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port) with the seed's trips. */
    public static PlanningServiceStandin start(final int port) throws IOException {
        return new PlanningServiceStandin(port);
    }

    /** The status the line-haul trip has now, or null when it is not held. */
    public String getTripStatus(final long lhtId) {
        return tripStatuses.get(lhtId);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        final String[] parts = path.split("/");
        if ("PUT".equals(method) && parts.length == 3 && "linehaultrips".equals(parts[1]) && parts[2].matches("\\d+")) {
            final JsonNode trip = MAPPER.readTree(body(exchange));
            final String status = trip.path("tripStatus").asText();
            if (!STATUSES.contains(status)) {
                send(exchange, 400, error(400, "tripStatus must be one of " + STATUSES));
                return;
            }
            tripStatuses.put(Long.valueOf(parts[2]), status);
            send(exchange, 200, ok(status));
        } else if ("POST".equals(method) && path.matches("/linehaultrips/update-lht-status/\\d+/[A-Z_]+")) {
            final Long lhtId = Long.valueOf(parts[3]);
            final String status = parts[4];
            final boolean updated = STATUSES.contains(status)
                    && tripStatuses.computeIfPresent(lhtId, (id, now) -> "CLOSED".equals(now) ? now : status) != null
                    && status.equals(tripStatuses.get(lhtId));
            send(exchange, 200, updated);
        } else {
            send(exchange, 404, error(404, "the planning service stand-in has no " + method + " " + path));
        }
    }
}
