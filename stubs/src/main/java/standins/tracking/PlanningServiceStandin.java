// Stand-in server for the planning service (planning.url; a host that can't be had here), on
// 127.0.0.1. It holds the line-haul trips' statuses, from the seed file planning-service.json and
// from PUT /linehaultrips/{lhtId} {tripStatus}, and the indents registered with PUT /indents/{id}
// {vehicleType, oneWayContractRouteCode, orderId, paymentConfirmed, lineHaulTripIds [...]} (the
// vehicle service stand-in answers a trip's indent from them), and answers the core's calls:
//  POST /linehaultrips/update-lht-status/{lhtId}/{tripStatus}: true when the trip is held and the
//       status is one of CLOSED, RUNNING, PLACED, PLANNED, UNPLANNED that a trip not yet closed
//       may take (the trip then has it), false otherwise;
//  GET  /indents/{id}: {id, vehicleType, oneWayContractRouteCode} (404 for an unknown indent);
//  GET  /external/vyom/trip-details?tripIds=1,2: {response: {lineHaulTripVyomOrderDtoMap: {tripId:
//       {lineHaulTripId, orderId, placementOnHold, placementOnHoldMessage}}}} for each trip of a
//       registered indent; placement is on hold while the order's payment is not confirmed;
//  GET  /linehaultrips/all_trip_details/{vehicleNumber}: {response: {pendingTrip, runningTrip,
//       closedTrip}}, the vehicle's latest (by placementTimestamp) PLACED/PLANNED/UNPLANNED, RUNNING
//       and CLOSED trip {id, tripStatus, isReturn, routeDistance, placementTimestamp,
//       dispatchTimestamp, loadingWarehouseCity, unloadingWarehouseCity}, of the trips registered
//       with PUT /linehaultrips/{lhtId} {tripStatus, vehicleNumber, and those fields} or posted (status as
//       the trip has it now);
//  POST /linehaultrips/{lhtId} with a line-haul trip (the vehicle tracking library's delta update):
//       records the trip's non-null fields over those held for it (its tripStatus, when one of
//       the statuses above, becomes the trip's status) and answers the trip held;
//  GET  /linehaultrips/{lhtId}: the trip held, its recorded fields with {id, tripStatus} (404 for
//       a trip neither registered nor posted).
// Paths are read with repeated slashes taken as one (the core joins the indent paths to the URL,
// which ends with "/", with another). Anything else answers 404.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standins.billing.JsonServer;

public class PlanningServiceStandin extends JsonServer {

    private static final List<String> STATUSES = Arrays.asList("CLOSED", "RUNNING", "PLACED", "PLANNED", "UNPLANNED");

    private final Map<Long, String> tripStatuses = new ConcurrentHashMap<>();
    private final Map<Long, ObjectNode> indents = new ConcurrentHashMap<>();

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

    /** The indent registered with this line-haul trip among its trips, or null. */
    public Long getIndentId(final long lhtId) {
        for (final ObjectNode indent : indents.values()) {
            for (final JsonNode trip : indent.path("lineHaulTripIds")) {
                if (trip.asLong() == lhtId) {
                    return indent.get("id").asLong();
                }
            }
        }
        return null;
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String rawPath,
                          final Map<String, List<String>> query) throws IOException {
        final String path = exchange.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/");
        final String[] parts = path.split("/");
        if ("PUT".equals(method) && parts.length == 3 && "linehaultrips".equals(parts[1]) && parts[2].matches("\\d+")) {
            final JsonNode trip = MAPPER.readTree(body(exchange));
            final String status = trip.path("tripStatus").asText();
            if (!STATUSES.contains(status)) {
                send(exchange, 400, error(400, "tripStatus must be one of " + STATUSES));
                return;
            }
            tripStatuses.put(Long.valueOf(parts[2]), status);
            trips.put(Long.valueOf(parts[2]), (ObjectNode) trip);
            send(exchange, 200, ok(status));
        } else if ("POST".equals(method) && path.matches("/linehaultrips/update-lht-status/\\d+/[A-Z_]+")) {
            final Long lhtId = Long.valueOf(parts[3]);
            final String status = parts[4];
            final boolean updated = STATUSES.contains(status)
                    && tripStatuses.computeIfPresent(lhtId, (id, now) -> "CLOSED".equals(now) ? now : status) != null
                    && status.equals(tripStatuses.get(lhtId));
            send(exchange, 200, updated);
        } else if (path.matches("/indents/\\d+")) {
            indent(exchange, method, Long.valueOf(parts[2]));
        } else if ("GET".equals(method) && "/external/vyom/trip-details".equals(path)) {
            final Map<Long, Object> orders = new LinkedHashMap<>();
            for (final String tripId : query.getOrDefault("tripIds", new ArrayList<>())) {
                for (final JsonNode indent : indents.values()) {
                    for (final JsonNode trip : indent.path("lineHaulTripIds")) {
                        if (trip.asText().equals(tripId.trim())) {
                            final boolean onHold = !indent.path("paymentConfirmed").asBoolean();
                            final Map<String, Object> order = new LinkedHashMap<>();
                            order.put("lineHaulTripId", trip.asLong());
                            order.put("orderId", indent.path("orderId").asText(null));
                            order.put("placementOnHold", onHold);
                            order.put("placementOnHoldMessage", onHold
                                    ? "payment of order " + indent.path("orderId").asText() + " is not confirmed" : null);
                            orders.put(trip.asLong(), order);
                        }
                    }
                }
            }
            final Map<String, Object> response = new LinkedHashMap<>();
            response.put("lineHaulTripVyomOrderDtoMap", orders);
            send(exchange, 200, ok(response));
        } else if (!lineHaulTrip(exchange, method, path) && !tripDetails(exchange, method, parts)) {
            send(exchange, 404, error(404, "the planning service stand-in has no " + method + " " + path));
        }
    }

    private void indent(final HttpExchange exchange, final String method, final Long id) throws IOException {
        if ("PUT".equals(method)) {
            final ObjectNode indent = (ObjectNode) MAPPER.readTree(body(exchange));
            indent.put("id", id);
            indents.put(id, indent);
            send(exchange, 200, indent);
        } else if ("GET".equals(method) && indents.containsKey(id)) {
            final JsonNode indent = indents.get(id);
            final Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("id", id);
            dto.put("vehicleType", indent.path("vehicleType").asText(null));
            dto.put("oneWayContractRouteCode", indent.path("oneWayContractRouteCode").asText(null));
            send(exchange, 200, dto);
        } else {
            send(exchange, 404, error(404, "no indent " + id));
        }
    }

    // The line-haul trips' deltas the vehicle tracking library (010) posts, read back by GET.

    /** The trips registered with PUT /linehaultrips/{lhtId} (their vehicle and details) and the
     *  deltas posted to them. */
    private final Map<Long, ObjectNode> trips = new ConcurrentHashMap<>();

    private boolean lineHaulTrip(final HttpExchange exchange, final String method, final String path) throws IOException {
        if (!path.matches("/linehaultrips/\\d+")) {
            return false;
        }
        final Long id = Long.valueOf(path.split("/")[2]);
        if ("POST".equals(method)) {
            final JsonNode delta = MAPPER.readTree(body(exchange));
            final ObjectNode trip = trips.computeIfAbsent(id, k -> MAPPER.createObjectNode());
            delta.fields().forEachRemaining(field -> {
                if (!field.getValue().isNull()) {
                    trip.set(field.getKey(), field.getValue());
                }
            });
            if (STATUSES.contains(delta.path("tripStatus").asText())) {
                tripStatuses.put(id, delta.path("tripStatus").asText());
            }
            send(exchange, 200, heldTrip(id));
        } else if ("GET".equals(method) && (trips.containsKey(id) || tripStatuses.containsKey(id))) {
            send(exchange, 200, heldTrip(id));
        } else {
            return false;
        }
        return true;
    }

    private ObjectNode heldTrip(final Long id) {
        final ObjectNode trip = trips.getOrDefault(id, MAPPER.createObjectNode()).deepCopy();
        trip.put("id", id);
        trip.put("tripStatus", tripStatuses.get(id));
        return trip;
    }

    /** Answers GET /linehaultrips/all_trip_details/{vehicleNumber}; true when answered. */
    private boolean tripDetails(final HttpExchange exchange, final String method, final String[] parts)
            throws IOException {
        if (!("GET".equals(method) && parts.length == 4 && "linehaultrips".equals(parts[1])
                && "all_trip_details".equals(parts[2]))) {
            return false;
        }
        final Map<String, Object> latest = new LinkedHashMap<>();
        final Map<String, Long> placedAt = new LinkedHashMap<>();
        trips.forEach((id, trip) -> {
            final String status = tripStatuses.get(id);
            final String kind = "RUNNING".equals(status) ? "runningTrip" : "CLOSED".equals(status) ? "closedTrip" : "pendingTrip";
            final long placed = trip.path("placementTimestamp").asLong();
            if (parts[3].equals(trip.path("vehicleNumber").asText()) && null != status
                    && (!placedAt.containsKey(kind) || placed > placedAt.get(kind))) {
                final ObjectNode dto = MAPPER.createObjectNode().put("id", id).put("tripStatus", status);
                for (final String field : new String[] {"isReturn", "routeDistance", "placementTimestamp",
                        "dispatchTimestamp", "loadingWarehouseCity", "unloadingWarehouseCity"}) {
                    dto.set(field, trip.get(field));
                }
                latest.put(kind, dto);
                placedAt.put(kind, placed);
            }
        });
        send(exchange, 200, ok(latest));
        return true;
    }
}
