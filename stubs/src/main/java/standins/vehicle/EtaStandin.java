// Stand-in server for the ETA service (a host that can't be had here), on 127.0.0.1, as the
// vehicle tracking library's ETA client (EtaApiServiceImpl) calls it: POST /eta (also with
// ?retryOnError=true) takes {vehicleNumber, previousNode, departureTime | arrivalTime |
// placementTime, location, locationTime, waypoints: [{nodeType, nodeId, warehouseType}]} and
// answers {waypointsEta: [{nodeType, nodeId, nodeEta, nodeEtd, waitingTime}], eta,
// vehicleAvailableTime}. The vehicle starts at the location given (at locationTime) or at the
// previous node (when it left it, else after the wait there from its arrival, else at the
// placement time) and drives the straight-line distance between nodes at AVERAGE_SPEED_KMPH;
// it waits WAREHOUSE_WAIT_MILLIS at each client warehouse. Node coordinates are those registered
// with putNode; a node not registered answers 422. Times are epoch millis.
package standins.vehicle;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standins.billing.JsonServer;

public class EtaStandin extends JsonServer {

    public static final double AVERAGE_SPEED_KMPH = 40;
    public static final long WAREHOUSE_WAIT_MILLIS = 2 * 3600 * 1000L;
    private static final double EARTH_RADIUS_KM = 6371.0;

    /** "TYPE:id" -> {latitude, longitude}. */
    private final Map<String, double[]> nodes = new ConcurrentHashMap<>();

    private EtaStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static EtaStandin start(final int port) throws IOException {
        return new EtaStandin(port);
    }

    /** Registers (or moves) a node. */
    public EtaStandin putNode(final String nodeType, final long nodeId, final double latitude,
                              final double longitude) {
        nodes.put(nodeType + ":" + nodeId, new double[] {latitude, longitude});
        return this;
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if ("POST".equals(method) && "/eta".equals(path)) {
            final JsonNode request = MAPPER.readTree(body(exchange));
            try {
                send(exchange, 200, eta(request));
            } catch (IllegalArgumentException e) {
                send(exchange, 422, error(422, e.getMessage()));
            }
        } else {
            send(exchange, 404, error(404, "no such resource " + path));
        }
    }

    private Map<String, Object> eta(final JsonNode request) {
        double[] from;
        long time;
        final JsonNode location = request.path("location");
        if (location.hasNonNull("latitude") && request.hasNonNull("locationTime")) {
            from = new double[] {location.get("latitude").asDouble(), location.get("longitude").asDouble()};
            time = millis(request.get("locationTime"));
        } else {
            final JsonNode previous = request.path("previousNode");
            from = coordinates(previous);
            if (request.hasNonNull("departureTime")) {
                time = millis(request.get("departureTime"));
            } else if (request.hasNonNull("arrivalTime")) {
                time = millis(request.get("arrivalTime")) + waitAt(previous);
            } else if (request.hasNonNull("placementTime")) {
                time = millis(request.get("placementTime"));
            } else {
                time = System.currentTimeMillis();
            }
        }
        final List<Map<String, Object>> waypointsEta = new ArrayList<>();
        for (final JsonNode waypoint : request.path("waypoints")) {
            final double[] to = coordinates(waypoint);
            final long eta = time + Math.round(kilometres(from, to) / AVERAGE_SPEED_KMPH * 3600 * 1000);
            final long waiting = waitAt(waypoint);
            final Map<String, Object> node = new LinkedHashMap<>();
            node.put("nodeType", waypoint.path("nodeType").asText());
            node.put("nodeId", waypoint.path("nodeId").asLong());
            node.put("nodeEta", eta);
            node.put("nodeEtd", eta + waiting);
            node.put("waitingTime", waiting);
            waypointsEta.add(node);
            from = to;
            time = eta + waiting;
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("waypointsEta", waypointsEta);
        answer.put("eta", waypointsEta.isEmpty() ? null : waypointsEta.get(waypointsEta.size() - 1).get("nodeEta"));
        answer.put("vehicleAvailableTime", waypointsEta.isEmpty() ? null : time);
        return answer;
    }

    private double[] coordinates(final JsonNode node) {
        final String key = node.path("nodeType").asText() + ":" + node.path("nodeId").asText();
        final double[] at = nodes.get(key);
        if (at == null) {
            throw new IllegalArgumentException("unknown node " + key);
        }
        return at;
    }

    private static long waitAt(final JsonNode node) {
        return "CLIENT_WAREHOUSE".equals(node.path("nodeType").asText()) ? WAREHOUSE_WAIT_MILLIS : 0;
    }

    /** Epoch millis, sent as a number or as an ISO-8601 text. */
    private static long millis(final JsonNode time) {
        return time.isNumber() ? time.asLong() : java.time.OffsetDateTime.parse(time.asText()).toInstant().toEpochMilli();
    }

    private static double kilometres(final double[] a, final double[] b) {
        final double dLat = Math.toRadians(b[0] - a[0]);
        final double dLng = Math.toRadians(b[1] - a[1]);
        final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }
}
