// Stand-in server for the ETA service (apollo_etaservice.url, apollo_estimated_unloading.url,
// eta.service.base.url; a host that can't be had here), on 127.0.0.1. It holds the nodes' places
// (node type and id with latitude and longitude), each vehicle type's average speed and the time a
// vehicle waits at each kind of node, from the seed file eta-service.json and, for nodes, from
// PUT /nodes [{nodeType, nodeId, latitude, longitude}]. It computes what the core asks:
//  POST /apollo/eta[?retryOnError=true] {vehicleNumber, vehicleType, previousNode, waypoints,
//       location, locationTime, arrivalTime, departureTime, placementTime}: the vehicle leaves the
//       previous node at departureTime (or arrivalTime plus that node's wait; or from location at
//       locationTime; else placementTime or now) and drives to each waypoint in turn at its type's
//       speed along the great circle times the road factor, waiting at each; answers
//       {waypointsEta: [{nodeType, nodeId, nodeEta, nodeEtd, waitingTime}], eta (last node's ETA),
//       vehicleAvailableTime (last node's ETD)};
//  POST /apollo/estimated-unloading {previousNode (with warehouseType), arrivalTime}: answers
//       {vehicleAvailableTime: arrival plus the wait at that node}.
// A node whose place is neither held nor sent answers 422; anything else 404.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standins.billing.JsonServer;

public class EtaServiceStandin extends JsonServer {

    private final Map<String, double[]> places = new ConcurrentHashMap<>();
    private final JsonNode speeds;
    private final JsonNode waits;
    private final double roadFactor;

    private EtaServiceStandin(final int port) throws IOException {
        super(port);
        final JsonNode seed = HostData.seed(MAPPER, "eta-service.json");
        speeds = seed.get("speedKmph");
        waits = seed.get("waitMinutes");
        roadFactor = seed.path("roadFactor").asDouble(1.0);
        seed.path("nodes").forEach(this::addPlace);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port) with the seed's nodes and speeds. */
    public static EtaServiceStandin start(final int port) throws IOException {
        return new EtaServiceStandin(port);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if ("PUT".equals(method) && "/nodes".equals(path)) {
            final JsonNode nodes = MAPPER.readTree(body(exchange));
            nodes.forEach(this::addPlace);
            send(exchange, 200, ok(nodes.size()));
        } else if ("POST".equals(method) && "/apollo/eta".equals(path)) {
            final JsonNode request = MAPPER.readTree(body(exchange));
            try {
                send(exchange, 200, eta(request));
            } catch (IllegalArgumentException e) {
                send(exchange, 422, error(422, e.getMessage()));
            }
        } else if ("POST".equals(method) && "/apollo/estimated-unloading".equals(path)) {
            final JsonNode request = MAPPER.readTree(body(exchange));
            final Long arrival = HostData.millis(request.get("arrivalTime"), System.currentTimeMillis());
            if (arrival == null || !request.hasNonNull("previousNode")) {
                send(exchange, 422, error(422, "previousNode and arrivalTime are required"));
                return;
            }
            final Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("vehicleAvailableTime", arrival + wait(request.get("previousNode")));
            send(exchange, 200, answer);
        } else {
            send(exchange, 404, error(404, "the ETA service stand-in has no " + method + " " + path));
        }
    }

    private Map<String, Object> eta(final JsonNode request) {
        final long now = System.currentTimeMillis();
        final JsonNode previous = request.get("previousNode");
        final Long departure = HostData.millis(request.get("departureTime"), now);
        final Long arrival = HostData.millis(request.get("arrivalTime"), now);
        final Long locationTime = HostData.millis(request.get("locationTime"), now);
        final Long placement = HostData.millis(request.get("placementTime"), now);
        double[] from;
        long time;
        if (request.hasNonNull("location") && locationTime != null && departure == null && arrival == null) {
            from = place(request.get("location"));
            time = locationTime;
        } else {
            if (previous == null || previous.isNull()) {
                throw new IllegalArgumentException("previousNode or location is required");
            }
            from = place(previous);
            time = departure != null ? departure
                    : arrival != null ? arrival + wait(previous)
                    : placement != null ? placement : now;
        }
        final double kmph = speeds.path(request.path("vehicleType").asText()).asDouble(speeds.get("default").asDouble());
        final List<Map<String, Object>> waypoints = new ArrayList<>();
        long eta = time;
        long etd = time;
        for (final JsonNode waypoint : request.path("waypoints")) {
            final double[] to = place(waypoint);
            final double km = HostData.distanceKm(from[0], from[1], to[0], to[1]) * roadFactor;
            eta = etd + Math.round(km / kmph * 3_600_000);
            final long wait = wait(waypoint);
            etd = eta + wait;
            final Map<String, Object> node = new LinkedHashMap<>();
            node.put("nodeType", waypoint.path("nodeType").asText());
            node.put("nodeId", waypoint.path("nodeId").asLong());
            node.put("nodeEta", eta);
            node.put("nodeEtd", etd);
            node.put("waitingTime", wait);
            waypoints.add(node);
            from = to;
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("waypointsEta", waypoints);
        answer.put("eta", waypoints.isEmpty() ? null : eta);
        answer.put("vehicleAvailableTime", waypoints.isEmpty() ? null : etd);
        return answer;
    }

    /** The wait at a node in millis: by warehouse type for a client warehouse that has one, else by
     *  node type. */
    private long wait(final JsonNode node) {
        final String kind = node.hasNonNull("warehouseType") ? node.get("warehouseType").asText()
                : node.path("nodeType").asText();
        return Math.round(waits.path(kind).asDouble(waits.get("default").asDouble()) * 60_000);
    }

    private double[] place(final JsonNode node) {
        if (node.hasNonNull("latitude") && node.hasNonNull("longitude")) {
            return new double[] {node.get("latitude").asDouble(), node.get("longitude").asDouble()};
        }
        final double[] place = places.get(key(node));
        if (place == null) {
            throw new IllegalArgumentException("no place known for node " + key(node));
        }
        return place;
    }

    private void addPlace(final JsonNode node) {
        places.put(key(node), new double[] {node.get("latitude").asDouble(), node.get("longitude").asDouble()});
    }

    private static String key(final JsonNode node) {
        return node.path("nodeType").asText() + ":" + node.path("nodeId").asLong();
    }
}
