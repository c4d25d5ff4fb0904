// Stand-in server for the GPS services (a host that can't be had here), on 127.0.0.1: the node
// detection service under /athena (gps.athena.base.url) and the GPS data service under /chronos
// (current.data.url, distance.covered.both.url, match.sources.url, match.sources.during.url). It
// holds GPS points per source id (a vehicle number, or "DORTAVIK_PILOT:" + pilot id) and the nodes
// with their places, from the seed file gps-services.json, from PUT /sources/{sourceId}/points
// [{latitude, longitude, timestamp, speed, fuel}] and PUT /nodes [{nodeType, nodeId, latitude,
// longitude}], and from the positions of manual actions the core sends. From them it computes:
//  POST /athena/nodedetection/manual_action {sourceId, latitude, longitude, timestamp, ...}: the
//       position becomes a point of the source; the point is answered;
//  POST /athena/nodedetection/get_current_detected_node {sourceIdList}: per source its latest node
//       visit, found by walking its points in time order against the nodes' geofence (the seed's
//       radius): [{sourceId, referenceId, nodeType, nodeEventType, nodeInAt, nodeOutAt}];
//  GET  /chronos/current?sourceIdList=  each source's latest point [{sourceId, latitude, longitude,
//       timestamp, gpsTimestamp, speed, fuel}];
//  GET  /chronos/distance-covered?sourceId=&pilotSourceId=&start=&end=  km along the vehicle's
//       points in the window (the pilot's when the vehicle has fewer than two);
//  GET  /chronos/match-sources?sourceId=&sourceId2=&minutes=  and /chronos/match-sources-during
//       ?sourceId=&sourceId2=&radius=&start=&end=&threshold=  as text: MATCHED when the sources'
//       latest points of the last minutes lie within the seed's match radius / when at least
//       threshold percent of the first source's points in the window have a point of the second
//       within radius km (paired within the seed's pairing minutes), NOT_MATCHED otherwise, and
//       CANNOT_BE_DETERMINED without points to compare.
// Anything else answers 404.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standins.billing.JsonServer;

public class GpsServicesStandin extends JsonServer {

    private static final String MATCHED = "MATCHED";
    private static final String NOT_MATCHED = "NOT_MATCHED";
    private static final String UNKNOWN = "CANNOT_BE_DETERMINED";

    /** A GPS point of a source. */
    private static final class Point {
        final double latitude;
        final double longitude;
        final long time;
        final JsonNode speed;
        final JsonNode fuel;

        Point(final JsonNode point, final long time) {
            this.latitude = point.get("latitude").asDouble();
            this.longitude = point.get("longitude").asDouble();
            this.time = time;
            this.speed = point.get("speed");
            this.fuel = point.get("fuel");
        }

        double km(final Point other) {
            return HostData.distanceKm(latitude, longitude, other.latitude, other.longitude);
        }
    }

    private final Map<String, List<Point>> points = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> nodes = new ConcurrentHashMap<>();
    private final double nodeRadiusKm;
    private final double matchRadiusKm;
    private final long pairingMillis;

    private GpsServicesStandin(final int port) throws IOException {
        super(port);
        final long now = System.currentTimeMillis();
        final JsonNode seed = HostData.seed(MAPPER, "gps-services.json");
        nodeRadiusKm = seed.get("nodeRadiusKm").asDouble();
        matchRadiusKm = seed.get("matchRadiusKm").asDouble();
        pairingMillis = seed.get("pairingMinutes").asLong() * 60_000;
        seed.path("nodes").forEach(this::addNode);
        seed.path("sources").fields().forEachRemaining(source -> addPoints(source.getKey(), source.getValue(), now));
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port) with the seed's nodes and points. */
    public static GpsServicesStandin start(final int port) throws IOException {
        return new GpsServicesStandin(port);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if ("PUT".equals(method) && path.matches("/sources/[^/]+/points")) {
            final JsonNode added = MAPPER.readTree(body(exchange));
            addPoints(path.split("/")[2], added, System.currentTimeMillis());
            send(exchange, 200, ok(added.size()));
        } else if ("PUT".equals(method) && "/nodes".equals(path)) {
            final JsonNode added = MAPPER.readTree(body(exchange));
            added.forEach(this::addNode);
            send(exchange, 200, ok(added.size()));
        } else if ("POST".equals(method) && "/athena/nodedetection/manual_action".equals(path)) {
            final JsonNode action = MAPPER.readTree(body(exchange));
            if (!action.hasNonNull("sourceId") || !action.hasNonNull("latitude") || !action.hasNonNull("longitude")) {
                send(exchange, 400, error(400, "sourceId, latitude and longitude are required"));
                return;
            }
            addPoints(action.get("sourceId").asText(), MAPPER.createArrayNode().add(action), System.currentTimeMillis());
            send(exchange, 200, action);
        } else if ("POST".equals(method) && "/athena/nodedetection/get_current_detected_node".equals(path)) {
            final List<Map<String, Object>> visits = new ArrayList<>();
            for (final JsonNode source : MAPPER.readTree(body(exchange)).path("sourceIdList")) {
                final Map<String, Object> visit = latestVisit(source.asText());
                if (visit != null) {
                    visits.add(visit);
                }
            }
            send(exchange, 200, visits);
        } else if ("GET".equals(method) && "/chronos/current".equals(path)) {
            final List<Map<String, Object>> current = new ArrayList<>();
            for (final String source : query.getOrDefault("sourceIdList", Collections.emptyList())) {
                final List<Point> track = track(source);
                if (!track.isEmpty()) {
                    current.add(sensorData(source, track.get(track.size() - 1)));
                }
            }
            send(exchange, 200, current);
        } else if ("GET".equals(method) && "/chronos/distance-covered".equals(path)) {
            final long start = Long.parseLong(first(query, "start"));
            final long end = Long.parseLong(first(query, "end"));
            List<Point> window = window(first(query, "sourceId"), start, end);
            if (window.size() < 2) {
                window = window(first(query, "pilotSourceId"), start, end);
            }
            double km = 0;
            for (int i = 1; i < window.size(); i++) {
                km += window.get(i - 1).km(window.get(i));
            }
            send(exchange, 200, km);
        } else if ("GET".equals(method) && "/chronos/match-sources".equals(path)) {
            final long since = System.currentTimeMillis() - Long.parseLong(first(query, "minutes")) * 60_000;
            final List<Point> one = window(first(query, "sourceId"), since, Long.MAX_VALUE);
            final List<Point> two = window(first(query, "sourceId2"), since, Long.MAX_VALUE);
            text(exchange, one.isEmpty() || two.isEmpty() ? UNKNOWN
                    : one.get(one.size() - 1).km(two.get(two.size() - 1)) <= matchRadiusKm ? MATCHED : NOT_MATCHED);
        } else if ("GET".equals(method) && "/chronos/match-sources-during".equals(path)) {
            text(exchange, matchDuring(query));
        } else {
            send(exchange, 404, error(404, "the GPS services stand-in has no " + method + " " + path));
        }
    }

    private String matchDuring(final Map<String, List<String>> query) {
        final long start = Long.parseLong(first(query, "start"));
        final long end = Long.parseLong(first(query, "end"));
        final double radius = Double.parseDouble(first(query, "radius"));
        final double threshold = Double.parseDouble(first(query, "threshold"));
        final List<Point> other = window(first(query, "sourceId2"), start - pairingMillis, end + pairingMillis);
        int paired = 0;
        int near = 0;
        for (final Point point : window(first(query, "sourceId"), start, end)) {
            Point closest = null;
            for (final Point candidate : other) {
                if (Math.abs(candidate.time - point.time) <= pairingMillis
                        && (closest == null || Math.abs(candidate.time - point.time) < Math.abs(closest.time - point.time))) {
                    closest = candidate;
                }
            }
            if (closest != null) {
                paired++;
                if (point.km(closest) <= radius) {
                    near++;
                }
            }
        }
        if (paired == 0) {
            return UNKNOWN;
        }
        return near * 100.0 / paired >= threshold ? MATCHED : NOT_MATCHED;
    }

    /** The source's latest visit to a node: entered at its first point inside the node's geofence,
     *  left at the first point after that outside it (open while none is). */
    private Map<String, Object> latestVisit(final String source) {
        Map<String, Object> visit = null;
        JsonNode inside = null;
        for (final Point point : track(source)) {
            final JsonNode node = nodeAt(point);
            if (inside != null && (node == null || !key(node).equals(key(inside)))) {
                visit.put("nodeOutAt", point.time);
                visit.put("nodeEventType", "NODE_OUT");
                inside = null;
            }
            if (node != null && inside == null) {
                inside = node;
                visit = new LinkedHashMap<>();
                visit.put("sourceId", source);
                visit.put("referenceId", node.get("nodeId").asLong());
                visit.put("nodeType", node.get("nodeType").asText());
                visit.put("nodeEventType", "NODE_IN");
                visit.put("nodeEventStatus", "NEW");
                visit.put("nodeInAt", point.time);
                visit.put("nodeOutAt", null);
            }
        }
        return visit;
    }

    private JsonNode nodeAt(final Point point) {
        JsonNode nearest = null;
        double nearestKm = nodeRadiusKm;
        for (final JsonNode node : nodes.values()) {
            final double km = HostData.distanceKm(point.latitude, point.longitude,
                    node.get("latitude").asDouble(), node.get("longitude").asDouble());
            if (km <= nearestKm) {
                nearest = node;
                nearestKm = km;
            }
        }
        return nearest;
    }

    private static Map<String, Object> sensorData(final String source, final Point point) {
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put("sourceId", source);
        data.put("latitude", point.latitude);
        data.put("longitude", point.longitude);
        data.put("timestamp", point.time);
        data.put("gpsTimestamp", point.time);
        data.put("speed", point.speed);
        data.put("fuel", point.fuel);
        return data;
    }

    private List<Point> track(final String source) {
        final List<Point> track = source == null ? null : points.get(source);
        if (track == null) {
            return Collections.emptyList();
        }
        synchronized (track) {
            return new ArrayList<>(track);
        }
    }

    private List<Point> window(final String source, final long start, final long end) {
        final List<Point> window = new ArrayList<>();
        for (final Point point : track(source)) {
            if (point.time >= start && point.time <= end) {
                window.add(point);
            }
        }
        return window;
    }

    private void addPoints(final String source, final JsonNode added, final long base) {
        final List<Point> track = points.computeIfAbsent(source, k -> new ArrayList<>());
        synchronized (track) {
            for (final JsonNode point : added) {
                final Long time = HostData.millis(point.get("timestamp"), base);
                track.add(new Point(point, time == null ? base : time));
            }
            track.sort((a, b) -> Long.compare(a.time, b.time));
        }
    }

    private void addNode(final JsonNode node) {
        nodes.put(key(node), node);
    }

    private static String key(final JsonNode node) {
        return node.path("nodeType").asText() + ":" + node.path("nodeId").asLong();
    }

    private static void text(final HttpExchange exchange, final String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        sendBytes(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }
}
