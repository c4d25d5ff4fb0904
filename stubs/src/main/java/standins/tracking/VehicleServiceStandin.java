// Stand-in server for the vehicle service (vehicle.internalurl; a host that can't be had here), on
// 127.0.0.1. It holds the vehicles' node trackings (VNTs): each vehicle's route is its list of
// trackings in driving order, every tracking with its journey (TRIP or NON_TRIP and id), node, stop
// sequence, ETA/ETD and actual in/out times, as the core's VehicleNodeTrackingDto names them; a
// tracking may also carry "overrides" (its node tracking overrides), "tripValidated" (its
// line-haul trip has been verified) and "pod" (a POD uploaded there: {uploadedBy, uploadedAt,
// approved}). They come from the seed file vehicle-service.json (times there may be ISO-8601
// durations from the start) and from PUT /vehicles/{vehicleNumber}/trackings
// (the vehicle's whole route, which replaces the one held). It also holds the closed trips'
// details (DetailedTripInfoDTO) registered with PUT /trip-details/{journeyId}, the stoppages
// (StoppageAlertDTO) registered with PUT /stoppages/{stoppageId} and the documents a contract route
// requires ({loadingInfo, touchingInfo, unloadingInfo}, each {loadingUnloadingChargeable,
// contractDocumentDTO [{documentName, documentSample, isRequired, documentSide}]}) registered with
// PUT /required-documents/{routeCode}; a line-haul trip's indent is the one the planning stand-in
// it is given holds with that trip. The core's calls are answered from them (the core joins some
// paths with a leading "/" and some without, so repeated slashes count as one):
//  GET  /internal/trackings?vehicleNodeTrackingId= | ?journeyType=&journeyId=  the line-haul trip
//       of the tracking / journey with its node list (status from the trackings unless given);
//  POST /internal/vehicleTrackings {trackingId: [..]}, GET /internal/vehicleTracking?trackingId=,
//       GET /internal/vehicle_info?trackingId=  (its journey, vehicle and client);
//  POST /internal/vehicle/override-type-for-vnt-id [ids]  each id's overrides;
//  GET  /internal/trackingBetweenV2?startTimestamp=&vehicleNumber=&getPreviousVnt=  the route's
//       trackings not yet left or with ETD after the start (and the one before them);
//  GET  /internal/nextVehicleTrackings and /internal/nextVehicleTrackingsTillNextPitstop
//       ?vehicleNodeTrackingId=  the trackings after it on the route (up to the next pitstop);
//  GET  /internal/has-vehicle-reached-ahead?queryVnt=, /internal/current-vehicle-on-vnt?queryVnt=,
//       /internal/{vntId}/next-lht-placement  (the trip of the route's next journey, if it is one);
//  POST /internal/vehicle-info [vntIds]  each tracking's journey, vehicle and client;
//  GET  /internal/node-descriptor/{vntId}  the legs of its journey from it on (stop to next stop);
//  GET  /internal/linehaultrip/is-validated/{id};  GET /internal/is_vehicle_on_trip?vehicleNumber=
//       (a trip of the vehicle has started and its last stop is not left);
//  POST /internal/pilotevents/one  a pilot's start/stop at a node: sets the tracking's pilot
//       out/in time; the event is answered back;
//  POST /internal/vehicle-node-tracking/get-all {journeyIds, journeyType}  {journeyId: its
//       trackings} for each journey held;
//  GET  /internal/{lhtId}/indent-id  the indent of the line-haul trip (404 when it has none);
//  GET  /pod/internal/required_document_info?clientWarehouseType=&journeyId=&routeCode=  the
//       documents the route requires (none when not registered);
//  POST /internal/vehiclenodetrackingjourneyidmappings [vntIds], /internal/vehicletrackinginfobyjourneyids
//       {tripIds, nonTripIds}, /internal/destinationcwhwaitingtimeinfo [tripIds] (GPS in/out at each
//       trip's last client warehouse), /internal/podtrackinginfo [tripIds] (the PODs of their
//       client warehouses);
//       GET /internal/nexttriprelationsbetween?startTime=&endTime=[&vehicleNumber=] (consecutive
//       journeys of a route whose first tracking was created in the window);
//  POST /internal/trip-detail/closed-between?startTime=&endTime=  the trip details whose
//       closedTimestamp lies in the window;
//  POST /internal/uns_by_vnt?alertType= [vntIds]  the stoppages of that type (stoppageType) whose
//       previousVntId is listed;
//  GET  /internal/vehicle/unsreport?startTime=&endTime=  the unscheduled stoppages (stoppageType
//       UNSCHEDULED_STOPPAGE) overlapping the window, one {pilotId, stoppageStartTime,
//       stoppageEndTime} for the pilot each was notified to ("pilotId", held with the stoppage).
//  POST /internal/podUploadInfo [tripIds]  {response: the PODs/LRs of their client warehouses as
//       PodUploadInfoDto: cwhType ORIGIN (first warehouse), TOUCHING or DESTINATION (last),
//       pilotUpload and podApprovedTimestamp from the tracking's "pod" {.., pilotUpload, approvedAt}};
//  POST /internal/detention-info [vntIds]  {response: {vntId: LOADING | TOUCHING | UNLOADING}} for
//       each one at a client warehouse of a trip (by the warehouse's place in the trip);
//  GET  /internal/uns-between-consecutive-vnts?startVntId=&endVntId=  {response: millis of the
//       unscheduled stoppages (UNSCHEDULED_STOPPAGE) registered between the two (previousVntId
//       startVntId, nextVntId endVntId or none)};
//  GET  internal/uns_by_pilot?vehicleNumber=&startTimestamp=&endTimestamp=  {unsCount, unsTime
//       (minutes)} of the vehicle's unscheduled stoppages in the window (the stoppage's
//       vehicleNumber, else that of its previousVntId);
//  GET  /fuel_desk/vehicle_mileage?vehicleNumber=&startTime=&endTime=  VehicleMileageDto from the
//       vehicle's fuel readings in the window, registered with PUT /fuel-readings/{vehicleNumber}
//       [{timestamp, fuel (litres in the tank), odometer (km), filled (litres filled)}];
//  GET  internal/is_advance_given?trackingId=  whether a trip advance is registered at the
//       tracking with PUT /trip-advances/{vntId} {amount, givenAt};
//  POST /internal/linehaultripsbasicinfo [tripIds]  {tripId, tripCode (the trip details'
//       lineHaulTrip.tripCode, else the trackings' "tripCode"), clientCode} of the trips held;
//  GET  /internal/pitstop-trackings?etdFrom=&etdTo=[&nodeIds=], /internal/node-trackings
//       ?etdFrom=&etdTo=&nodeId=&nodeType=, /internal/simulated-trackings?start=&end=&runId=
//       &simulationType=[&laneId=] (pitstops)  the trackings not yet reached whose ETD lies in the
//       window, each as a CustomVehicleNodeTrackingDto {previousTrackingDto, currentTrackingDto,
//       nextTrackingDto, orderedNodes (the route from it on)}; GET /internal/custom-vnt
//       ?vehicleNodeTrackingId=  one of them;
//  POST /internal/cash_tracking/change_pilot/_update?vehicleNodeTrackingId= [pilots]  holds the
//       pilots the tracking's cash now goes to and answers them.
// Anything else answers 404 in the services' error form.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standins.billing.JsonServer;

public class VehicleServiceStandin extends JsonServer {

    private static final List<String> TIMES = Arrays.asList("eta", "etd", "gpsInTimestamp", "gpsOutTimestamp",
            "manualInTimestamp", "manualOutTimestamp", "scheduledInTimestamp", "scheduledOutTimestamp",
            "pilotInTimestamp", "pilotOutTimestamp", "actualInTimestamp", "actualOutTimestamp",
            "breakBulkTimestamp", "createdTimestamp");
    /** Held with a tracking, not part of the tracking the core reads. */
    private static final List<String> HELD_ONLY = Arrays.asList("overrides", "tripValidated", "pod");

    private final Map<String, List<ObjectNode>> routes = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> tripDetails = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> stoppages = new LinkedHashMap<>();
    private final Map<String, JsonNode> requiredDocuments = new LinkedHashMap<>();
    private final PlanningServiceStandin planning;

    private VehicleServiceStandin(final int port, final PlanningServiceStandin planning) throws IOException {
        super(port);
        this.planning = planning;
        final long now = System.currentTimeMillis();
        final JsonNode seed = HostData.seed(MAPPER, "vehicle-service.json");
        seed.fields().forEachRemaining(route -> register(route.getKey(), route.getValue(), now));
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port) with the seed routes; the trips'
     *  indents are those the planning stand-in holds. */
    public static VehicleServiceStandin start(final int port, final PlanningServiceStandin planning) throws IOException {
        return new VehicleServiceStandin(port, planning);
    }

    /** The tracking with this id as held now (a copy), or null. */
    public synchronized ObjectNode getTracking(final long id) {
        final ObjectNode tracking = find(id);
        return tracking == null ? null : tracking.deepCopy();
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String rawPath,
                          final Map<String, List<String>> query) throws IOException {
        final String path = rawPath.replaceAll("/{2,}", "/");
        final Object answer;
        synchronized (this) {
            answer = answer(exchange, method, path, query);
        }
        if (answer == null) {
            send(exchange, 404, error(404, "the vehicle service stand-in has no " + method + " " + path
                    + (query.isEmpty() ? "" : " " + query)));
        } else {
            send(exchange, 200, answer);
        }
    }

    private Object answer(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if ("PUT".equals(method) && path.matches("/vehicles/[^/]+/trackings")) {
            final String vehicleNumber = path.split("/")[2];
            register(vehicleNumber, MAPPER.readTree(body(exchange)), System.currentTimeMillis());
            return view(routes.get(vehicleNumber));
        }
        if ("PUT".equals(method) && path.matches("/(trip-details|stoppages)/\\d+")) {
            final Long id = Long.valueOf(path.split("/")[2]);
            final ObjectNode record = (ObjectNode) MAPPER.readTree(body(exchange));
            if (path.startsWith("/trip-details/")) {
                record.put("journeyId", id);
                tripDetails.put(id, record);
            } else {
                record.put("stoppageId", id);
                stoppages.put(id, record);
            }
            return record;
        }
        if ("PUT".equals(method) && path.matches("/required-documents/[^/]+")) {
            final String routeCode = path.split("/")[2];
            requiredDocuments.put(routeCode, MAPPER.readTree(body(exchange)));
            return requiredDocuments.get(routeCode);
        }
        if ("PUT".equals(method) && path.matches("/(fuel-readings|trip-advances)/[^/]+")) {
            return hold(path, MAPPER.readTree(body(exchange)));
        }
        if ("GET".equals(method)) {
            return get(path, query);
        }
        if ("POST".equals(method)) {
            return post(path, query, MAPPER.readTree(body(exchange)));
        }
        return null;
    }

    private Object get(final String path, final Map<String, List<String>> query) {
        switch (path) {
            case "/internal/trackings":
                return trip(query);
            case "/internal/vehicleTracking":
                return view(find(number(query, "trackingId")));
            case "/internal/vehicle_info": {
                final ObjectNode tracking = find(number(query, "trackingId"));
                if (tracking == null) {
                    return null;
                }
                final ObjectNode info = MAPPER.createObjectNode();
                for (final String field : Arrays.asList("journeyId", "journeyType", "vehicleNumber", "clientCode")) {
                    info.set(field, tracking.get(field));
                }
                return info;
            }
            case "/internal/trackingBetweenV2":
                return trackingsBetween(first(query, "vehicleNumber"), number(query, "startTimestamp"),
                        Boolean.parseBoolean(first(query, "getPreviousVnt")));
            case "/internal/nextVehicleTrackings":
            case "/internal/nextVehicleTrackingsTillNextPitstop":
                return next(number(query, "vehicleNodeTrackingId"), path.endsWith("TillNextPitstop"));
            case "/internal/has-vehicle-reached-ahead":
                return reachedAhead(number(query, "queryVnt"));
            case "/internal/current-vehicle-on-vnt": {
                final ObjectNode tracking = find(number(query, "queryVnt"));
                return tracking == null ? null : ok(tracking.path("vehicleNumber").asText());
            }
            case "/internal/is_vehicle_on_trip":
                return onTrip(first(query, "vehicleNumber"));
            case "/internal/nexttriprelationsbetween":
                return nextTripRelations(number(query, "startTime"), number(query, "endTime"),
                        first(query, "vehicleNumber"));
            case "/internal/vehicle/unsreport": {
                final List<Map<String, Object>> report = new ArrayList<>();
                for (final ObjectNode stoppage : stoppages.values()) {
                    final long start = stoppage.path("startTime").asLong();
                    final long end = stoppage.path("endTime").asLong();
                    if ("UNSCHEDULED_STOPPAGE".equals(stoppage.path("stoppageType").asText())
                            && stoppage.hasNonNull("pilotId") && start < number(query, "endTime")
                            && end > number(query, "startTime")) {
                        final Map<String, Object> row = new LinkedHashMap<>();
                        row.put("pilotId", stoppage.get("pilotId").asLong());
                        row.put("stoppageStartTime", start);
                        row.put("stoppageEndTime", end);
                        report.add(row);
                    }
                }
                return report;
            }
            case "/internal/uns-between-consecutive-vnts":
                return unsBetween(number(query, "startVntId"), number(query, "endVntId"));
            case "/internal/uns_by_pilot":
                return unsOfVehicle(first(query, "vehicleNumber"), number(query, "startTimestamp"),
                        number(query, "endTimestamp"));
            case "/fuel_desk/vehicle_mileage":
                return mileage(first(query, "vehicleNumber"), number(query, "startTime"), number(query, "endTime"));
            case "/internal/is_advance_given": {
                final ObjectNode tracking = find(number(query, "trackingId"));
                return tracking == null ? null : advances.containsKey(tracking.get("id").asLong());
            }
            case "/internal/pitstop-trackings":
                return customTrackings(number(query, "etdFrom"), number(query, "etdTo"), "PITSTOP", query.get("nodeIds"));
            case "/internal/node-trackings":
                return customTrackings(number(query, "etdFrom"), number(query, "etdTo"), first(query, "nodeType"),
                        query.get("nodeId"));
            case "/internal/simulated-trackings":
                return customTrackings(number(query, "start"), number(query, "end"), "PITSTOP", null);
            case "/internal/custom-vnt": {
                final ObjectNode tracking = find(number(query, "vehicleNodeTrackingId"));
                return tracking == null ? null : custom(tracking);
            }
            case "/pod/internal/required_document_info":
                return ok(requiredDocuments.getOrDefault(first(query, "routeCode"), MAPPER.createObjectNode()));
            default:
                if (path.matches("/internal/\\d+/indent-id")) {
                    final Long indentId = planning.getIndentId(Long.parseLong(path.split("/")[2]));
                    return indentId == null ? null : ok(indentId);
                }
                if (path.matches("/internal/\\d+/next-lht-placement")) {
                    return nextTripPlacement(Long.valueOf(path.split("/")[2]));
                }
                if (path.startsWith("/internal/node-descriptor/")) {
                    return nodeDescriptors(Long.valueOf(path.substring(path.lastIndexOf('/') + 1)));
                }
                if (path.startsWith("/internal/linehaultrip/is-validated/")) {
                    final List<ObjectNode> journey = journey("TRIP", Long.valueOf(path.substring(path.lastIndexOf('/') + 1)));
                    return journey.isEmpty() ? null : ok(journey.stream().anyMatch(t -> t.path("tripValidated").asBoolean()));
                }
                return null;
        }
    }

    private Object post(final String path, final Map<String, List<String>> query, final JsonNode request) {
        switch (path) {
            case "/internal/vehicleTrackings":
                return views(ids(request.path("trackingId")));
            case "/internal/vehicle-node-tracking/get-all": {
                final Map<Long, ArrayNode> trackings = new LinkedHashMap<>();
                for (final Long id : ids(request.path("journeyIds"))) {
                    final List<ObjectNode> journey = journey(request.path("journeyType").asText(), id);
                    if (!journey.isEmpty()) {
                        trackings.put(id, view(journey));
                    }
                }
                return trackings;
            }
            case "/internal/vehicle/override-type-for-vnt-id": {
                final Map<Long, JsonNode> overrides = new LinkedHashMap<>();
                for (final Long id : ids(request)) {
                    final ObjectNode tracking = find(id);
                    if (tracking != null) {
                        overrides.put(id, tracking.has("overrides") ? tracking.get("overrides") : MAPPER.createArrayNode());
                    }
                }
                return overrides;
            }
            case "/internal/vehicle-info": {
                final Map<Long, Map<String, Object>> infos = new LinkedHashMap<>();
                for (final ObjectNode tracking : found(ids(request))) {
                    final Map<String, Object> info = new LinkedHashMap<>();
                    for (final String field : Arrays.asList("journeyId", "journeyType", "vehicleNumber", "clientCode", "clientId")) {
                        info.put(field, tracking.get(field));
                    }
                    infos.put(tracking.get("id").asLong(), info);
                }
                return ok(infos);
            }
            case "/internal/pilotevents/one":
                return pilotEvent(request);
            case "/internal/vehiclenodetrackingjourneyidmappings": {
                final List<Map<String, Object>> mappings = new ArrayList<>();
                // one mapping per tracking, however often its id is asked for
                for (final ObjectNode tracking : new LinkedHashSet<>(found(ids(request)))) {
                    final Map<String, Object> mapping = new LinkedHashMap<>();
                    mapping.put("vehicleNodeTrackingId", tracking.get("id").asLong());
                    mapping.put("journeyId", tracking.get("journeyId").asLong());
                    mapping.put("journeyType", tracking.get("journeyType").asText());
                    mappings.add(mapping);
                }
                return mappings;
            }
            case "/internal/vehicletrackinginfobyjourneyids": {
                final List<ObjectNode> trackings = new ArrayList<>();
                for (final Long id : ids(request.path("tripIds"))) {
                    trackings.addAll(withTripTimes(journey("TRIP", id)));
                }
                for (final Long id : ids(request.path("nonTripIds"))) {
                    trackings.addAll(withTripTimes(journey("NON_TRIP", id)));
                }
                return view(trackings);
            }
            case "/internal/destinationcwhwaitingtimeinfo":
                return destinationWaitingTimes(ids(request));
            case "/internal/podtrackinginfo":
                return podUploads(ids(request));
            case "/internal/trip-detail/closed-between": {
                final Long start = number(query, "startTime");
                final Long end = number(query, "endTime");
                final List<ObjectNode> closed = new ArrayList<>();
                for (final ObjectNode trip : tripDetails.values()) {
                    final long closedAt = trip.path("closedTimestamp").asLong(Long.MIN_VALUE);
                    if (closedAt >= start && closedAt <= end) {
                        closed.add(trip);
                    }
                }
                return closed;
            }
            case "/internal/podUploadInfo":
                return ok(podUploadInfo(ids(request)));
            case "/internal/detention-info": {
                final Map<Long, String> types = new LinkedHashMap<>();
                for (final ObjectNode tracking : found(ids(request))) {
                    final int place = warehousePlace(tracking);
                    if (place >= 0) {
                        types.put(tracking.get("id").asLong(), DETENTION_TYPES[place]);
                    }
                }
                return ok(types);
            }
            case "/internal/linehaultripsbasicinfo":
                return tripsBasicInfo(ids(request));
            case "/internal/cash_tracking/change_pilot/_update": {
                final ObjectNode tracking = find(number(query, "vehicleNodeTrackingId"));
                if (tracking == null) {
                    return null;
                }
                cashPilots.put(tracking.get("id").asLong(), request);
                return request;
            }
            case "/internal/uns_by_vnt": {
                final List<Long> vntIds = ids(request);
                final List<ObjectNode> found = new ArrayList<>();
                for (final ObjectNode stoppage : stoppages.values()) {
                    if (stoppage.path("stoppageType").asText().equals(first(query, "alertType"))
                            && vntIds.contains(stoppage.path("previousVntId").asLong())) {
                        found.add(stoppage);
                    }
                }
                return found;
            }
            default:
                return null;
        }
    }

    // ---- the data held

    private void register(final String vehicleNumber, final JsonNode trackings, final long base) {
        final List<ObjectNode> route = new ArrayList<>();
        for (final JsonNode each : trackings) {
            final ObjectNode tracking = each.deepCopy();
            tracking.put("vehicleNumber", vehicleNumber);
            for (final String field : TIMES) {
                final Long millis = HostData.millis(tracking.get(field), base);
                if (millis != null) {
                    tracking.put(field, millis);
                }
            }
            if (!tracking.has("createdTimestamp")) {
                tracking.put("createdTimestamp", base);
            }
            route.add(tracking);
        }
        routes.put(vehicleNumber, route);
    }

    private ObjectNode find(final Long id) {
        if (id == null) {
            return null;
        }
        for (final List<ObjectNode> route : routes.values()) {
            for (final ObjectNode tracking : route) {
                if (id.equals(tracking.path("id").asLong())) {
                    return tracking;
                }
            }
        }
        return null;
    }

    private List<ObjectNode> found(final List<Long> ids) {
        final List<ObjectNode> trackings = new ArrayList<>();
        for (final Long id : ids) {
            final ObjectNode tracking = find(id);
            if (tracking != null) {
                trackings.add(tracking);
            }
        }
        return trackings;
    }

    private List<ObjectNode> route(final ObjectNode tracking) {
        return routes.get(tracking.get("vehicleNumber").asText());
    }

    /** A journey's trackings by stop sequence (empty when no route has it). */
    private List<ObjectNode> journey(final String type, final Long journeyId) {
        final List<ObjectNode> journey = new ArrayList<>();
        for (final List<ObjectNode> route : routes.values()) {
            for (final ObjectNode tracking : route) {
                if (type.equals(tracking.path("journeyType").asText()) && journeyId != null
                        && journeyId.equals(tracking.path("journeyId").asLong())) {
                    journey.add(tracking);
                }
            }
        }
        journey.sort((a, b) -> Integer.compare(a.path("stopSequence").asInt(), b.path("stopSequence").asInt()));
        return journey;
    }

    private static boolean reached(final JsonNode tracking) {
        return tracking.hasNonNull("actualInTimestamp");
    }

    private static boolean left(final JsonNode tracking) {
        return tracking.hasNonNull("actualOutTimestamp");
    }

    /** The status given with the trackings, else PLANNED before the first stop is left, CLOSED
     *  once the last is reached, RUNNING between. */
    private static String status(final List<ObjectNode> journey) {
        for (final ObjectNode tracking : journey) {
            if (tracking.hasNonNull("tripStatus")) {
                return tracking.get("tripStatus").asText();
            }
        }
        if (reached(journey.get(journey.size() - 1))) {
            return "CLOSED";
        }
        return journey.stream().anyMatch(t -> reached(t) || left(t)) ? "RUNNING" : "PLANNED";
    }

    // ---- answers

    private Object trip(final Map<String, List<String>> query) {
        List<ObjectNode> journey;
        if (query.containsKey("vehicleNodeTrackingId")) {
            final ObjectNode tracking = find(number(query, "vehicleNodeTrackingId"));
            if (tracking == null) {
                return null;
            }
            journey = journey(tracking.get("journeyType").asText(), tracking.get("journeyId").asLong());
        } else {
            journey = journey(first(query, "journeyType"), number(query, "journeyId"));
        }
        if (journey.isEmpty()) {
            return null;
        }
        final ObjectNode firstStop = journey.get(0);
        final ObjectNode lastStop = journey.get(journey.size() - 1);
        final ObjectNode trip = MAPPER.createObjectNode();
        trip.put("id", firstStop.get("journeyId").asLong());
        trip.put("journeyType", firstStop.get("journeyType").asText());
        trip.put("tripStatus", status(journey));
        trip.put("vehicleNumber", firstStop.get("vehicleNumber").asText());
        for (final String field : Arrays.asList("clientCode", "clientId", "vehicleDutyType")) {
            if (firstStop.hasNonNull(field)) {
                trip.set(field, firstStop.get(field));
            }
        }
        trip.set("departureTimestamp", firstStop.get("actualOutTimestamp"));
        trip.set("arrivalTimestamp", lastStop.get("actualInTimestamp"));
        trip.set("nodeList", view(journey));
        return trip;
    }

    private Object trackingsBetween(final String vehicleNumber, final Long start, final boolean withPrevious) {
        final List<ObjectNode> route = routes.getOrDefault(vehicleNumber, Collections.emptyList());
        int from = route.size();
        for (int i = 0; i < route.size(); i++) {
            final ObjectNode tracking = route.get(i);
            if (!left(tracking) || (start != null && tracking.path("etd").asLong(Long.MAX_VALUE) >= start)) {
                from = i;
                break;
            }
        }
        if (withPrevious && from > 0) {
            from--;
        }
        return view(route.subList(from, route.size()));
    }

    private Object next(final Long id, final boolean tillNextPitstop) {
        final ObjectNode tracking = find(id);
        if (tracking == null) {
            return null;
        }
        final List<ObjectNode> route = route(tracking);
        final List<ObjectNode> next = new ArrayList<>();
        for (final ObjectNode each : route.subList(route.indexOf(tracking) + 1, route.size())) {
            next.add(each);
            if (tillNextPitstop && "PITSTOP".equals(each.path("nodeType").asText())) {
                break;
            }
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("requestTracking", view(tracking));
        answer.put("nextTrackings", view(next));
        return answer;
    }

    /** The trip the vehicle places for after the tracking's journey: {key: true, value: trip id} when
     *  the next journey on its route is a trip, {key: false} otherwise. */
    private Object nextTripPlacement(final Long id) {
        final ObjectNode tracking = find(id);
        if (tracking == null) {
            return null;
        }
        final List<ObjectNode> route = route(tracking);
        final Map<String, Object> pair = new LinkedHashMap<>();
        pair.put("key", false);
        pair.put("value", null);
        for (final ObjectNode each : route.subList(route.indexOf(tracking) + 1, route.size())) {
            if (!sameJourney(each, tracking)) {
                if ("TRIP".equals(each.path("journeyType").asText())) {
                    pair.put("key", true);
                    pair.put("value", each.get("journeyId").asLong());
                }
                break;
            }
        }
        return ok(pair);
    }

    /** The legs of the tracking's journey from it on, each from one stop to the next. */
    private Object nodeDescriptors(final Long id) {
        final ObjectNode tracking = find(id);
        if (tracking == null) {
            return null;
        }
        final List<ObjectNode> journey = journey(tracking.get("journeyType").asText(), tracking.get("journeyId").asLong());
        final JsonNode tripStart = journey.get(0).get("actualOutTimestamp");
        final List<Map<String, Object>> pairs = new ArrayList<>();
        for (int i = journey.indexOf(tracking); i + 1 < journey.size(); i++) {
            final Map<String, Object> pair = new LinkedHashMap<>();
            pair.put("source", descriptor(journey.get(i), tripStart));
            pair.put("destination", descriptor(journey.get(i + 1), tripStart));
            pair.put("isNextTrip", false);
            pairs.add(pair);
        }
        return ok(pairs);
    }

    private static Map<String, Object> descriptor(final ObjectNode tracking, final JsonNode tripStart) {
        final Map<String, Object> node = new LinkedHashMap<>();
        node.put("nodeId", tracking.get("nodeId").asLong());
        node.put("nodeType", tracking.get("nodeType").asText());
        node.put("tripStartTime", tripStart);
        node.put("vntOutTime", tracking.get("actualOutTimestamp"));
        node.put("vntInTime", tracking.get("actualInTimestamp"));
        node.put("vntId", tracking.get("id").asLong());
        node.put("journeyId", tracking.get("journeyId").asLong());
        node.put("journeyType", tracking.get("journeyType").asText());
        return node;
    }

    private Object reachedAhead(final Long id) {
        final ObjectNode tracking = find(id);
        if (tracking == null) {
            return null;
        }
        final List<ObjectNode> route = route(tracking);
        return route.subList(route.indexOf(tracking) + 1, route.size()).stream().anyMatch(VehicleServiceStandin::reached);
    }

    private Object onTrip(final String vehicleNumber) {
        final Set<Long> trips = new HashSet<>();
        for (final ObjectNode tracking : routes.getOrDefault(vehicleNumber, Collections.emptyList())) {
            if ("TRIP".equals(tracking.path("journeyType").asText())) {
                trips.add(tracking.get("journeyId").asLong());
            }
        }
        for (final Long trip : trips) {
            final List<ObjectNode> journey = journey("TRIP", trip);
            if (journey.stream().anyMatch(t -> reached(t) || left(t)) && !left(journey.get(journey.size() - 1))) {
                return true;
            }
        }
        return false;
    }

    private Object pilotEvent(final JsonNode event) {
        final ObjectNode tracking = find(event.path("vehicleNodeTrackingId").asLong());
        final Long at = HostData.millis(event.get("eventTimestamp"), System.currentTimeMillis());
        if (tracking == null || at == null) {
            return null;
        }
        final String type = event.path("eventType").asText();
        if (type.endsWith("_START")) {
            tracking.put("pilotOutTimestamp", at);
        } else if (type.endsWith("_STOP")) {
            tracking.put("pilotInTimestamp", at);
        } else {
            return null;
        }
        return event;
    }

    private List<ObjectNode> withTripTimes(final List<ObjectNode> journey) {
        final List<ObjectNode> trackings = new ArrayList<>();
        if (journey.isEmpty()) {
            return trackings;
        }
        final JsonNode departure = journey.get(0).get("actualOutTimestamp");
        final ObjectNode lastStop = journey.get(journey.size() - 1);
        final JsonNode closed = left(lastStop) ? lastStop.get("actualOutTimestamp") : null;
        for (final ObjectNode tracking : journey) {
            final ObjectNode copy = tracking.deepCopy();
            copy.set("departureTimestamp", departure);
            copy.set("closedTimestamp", closed);
            copy.put("maxSequence", lastStop.path("stopSequence").asInt());
            trackings.add(copy);
        }
        return trackings;
    }

    private Object nextTripRelations(final Long start, final Long end, final String vehicleNumber) {
        final List<Map<String, Object>> relations = new ArrayList<>();
        for (final Map.Entry<String, List<ObjectNode>> route : routes.entrySet()) {
            if (vehicleNumber != null && !vehicleNumber.isEmpty() && !vehicleNumber.equals(route.getKey())) {
                continue;
            }
            ObjectNode previous = null;
            for (final ObjectNode tracking : route.getValue()) {
                if (previous != null && !sameJourney(previous, tracking)) {
                    final long created = tracking.path("createdTimestamp").asLong();
                    if ((start == null || created >= start) && (end == null || created <= end)) {
                        final Map<String, Object> relation = new LinkedHashMap<>();
                        relation.put("journeyType", previous.get("journeyType").asText());
                        relation.put("journeyId", previous.get("journeyId").asLong());
                        relation.put("nextJourneyType", tracking.get("journeyType").asText());
                        relation.put("nextJourneyId", tracking.get("journeyId").asLong());
                        relations.add(relation);
                    }
                }
                previous = tracking;
            }
        }
        return relations;
    }

    private static boolean sameJourney(final JsonNode a, final JsonNode b) {
        return a.path("journeyType").asText().equals(b.path("journeyType").asText())
                && a.path("journeyId").asLong() == b.path("journeyId").asLong();
    }

    private Object destinationWaitingTimes(final List<Long> tripIds) {
        final List<Map<String, Object>> waits = new ArrayList<>();
        for (final Long tripId : tripIds) {
            ObjectNode destination = null;
            for (final ObjectNode tracking : journey("TRIP", tripId)) {
                if ("CLIENT_WAREHOUSE".equals(tracking.path("nodeType").asText())) {
                    destination = tracking;
                }
            }
            if (destination == null || !destination.hasNonNull("gpsInTimestamp")) {
                continue;
            }
            final Map<String, Object> inOut = new LinkedHashMap<>();
            inOut.put("gpsInTimeStamp", destination.get("gpsInTimestamp").asLong());
            inOut.put("gpsOutTimestamp", destination.hasNonNull("gpsOutTimestamp")
                    ? destination.get("gpsOutTimestamp").asLong() : null);
            final Map<String, Object> wait = new LinkedHashMap<>();
            wait.put("journeyId", tripId);
            wait.put("vntId", destination.get("id").asLong());
            wait.put("cwhIdsInfo", Collections.singletonList(destination.get("nodeId").asLong()));
            wait.put("cwhGpsInOutTimeList", Collections.singletonList(inOut));
            wait.put("eventType", "STOPPED_AT_UNLOADING");
            waits.add(wait);
        }
        return waits;
    }

    /** The PODs uploaded at the trips' client warehouses (a tracking's "pod": {uploadedBy,
     *  uploadedAt, approved}). */
    private Object podUploads(final List<Long> tripIds) {
        final List<Map<String, Object>> uploads = new ArrayList<>();
        for (final Long tripId : tripIds) {
            for (final ObjectNode tracking : journey("TRIP", tripId)) {
                final JsonNode pod = tracking.get("pod");
                if (pod == null || !"CLIENT_WAREHOUSE".equals(tracking.path("nodeType").asText())) {
                    continue;
                }
                final Map<String, Object> upload = new LinkedHashMap<>();
                upload.put("tripId", tripId);
                upload.put("podTrackingId", tracking.get("id").asLong());
                upload.put("podUploadedBy", pod.get("uploadedBy"));
                upload.put("podUploadedAtTimestamp", HostData.millis(pod.get("uploadedAt"), System.currentTimeMillis()));
                upload.put("isPodApproved", pod.get("approved"));
                upload.put("cwhId", tracking.get("nodeId").asLong());
                uploads.add(upload);
            }
        }
        return uploads;
    }

    // ---- helpers

    /** The trackings as the core reads them (without what is only held with them). */
    private static ArrayNode view(final List<ObjectNode> trackings) {
        final ArrayNode list = MAPPER.createArrayNode();
        trackings.forEach(tracking -> list.add(view(tracking)));
        return list;
    }

    private static ObjectNode view(final ObjectNode tracking) {
        if (tracking == null) {
            return null;
        }
        final ObjectNode copy = tracking.deepCopy();
        copy.remove(HELD_ONLY);
        return copy;
    }

    private ArrayNode views(final List<Long> ids) {
        return view(found(ids));
    }

    private static List<Long> ids(final JsonNode list) {
        final List<Long> ids = new ArrayList<>();
        for (final Iterator<JsonNode> it = list.elements(); it.hasNext(); ) {
            ids.add(it.next().asLong());
        }
        return ids;
    }

    private static Long number(final Map<String, List<String>> query, final String name) {
        final String value = first(query, name);
        return value == null || !value.matches("-?\\d+") ? null : Long.valueOf(value);
    }

    // ---- the scheduled tasks' and event handlers' paths (podUploadInfo, detention-info, UNS,
    //      mileage, advances, trip codes, custom trackings, cash pilots)

    private static final String[] CWH_TYPES = {"ORIGIN", "TOUCHING", "DESTINATION"};
    private static final String[] DETENTION_TYPES = {"LOADING", "TOUCHING", "UNLOADING"};

    private final Map<String, JsonNode> fuelReadings = new LinkedHashMap<>();
    private final Map<Long, JsonNode> advances = new LinkedHashMap<>();
    private final Map<Long, JsonNode> cashPilots = new LinkedHashMap<>();

    /** PUT /fuel-readings/{vehicleNumber} and /trip-advances/{vntId}: holds the body, answers it back. */
    private Object hold(final String path, final JsonNode body) {
        final String key = path.split("/")[2];
        if (path.startsWith("/fuel-readings/")) {
            fuelReadings.put(key, body);
        } else {
            advances.put(Long.valueOf(key), body);
        }
        return body;
    }

    /** The place of a trip's tracking among the trip's client warehouses: 0 the first, 2 the last,
     *  1 between; -1 when it is not a trip's client warehouse. */
    private int warehousePlace(final ObjectNode tracking) {
        if (!"TRIP".equals(tracking.path("journeyType").asText())
                || !"CLIENT_WAREHOUSE".equals(tracking.path("nodeType").asText())) {
            return -1;
        }
        final List<ObjectNode> warehouses = new ArrayList<>();
        for (final ObjectNode each : journey("TRIP", tracking.get("journeyId").asLong())) {
            if ("CLIENT_WAREHOUSE".equals(each.path("nodeType").asText())) {
                warehouses.add(each);
            }
        }
        final int index = warehouses.indexOf(tracking);
        return index == 0 ? 0 : index == warehouses.size() - 1 ? 2 : 1;
    }

    /** The PODs of podUploads with the warehouse's type, who uploaded them and when approved. */
    private List<Map<String, Object>> podUploadInfo(final List<Long> tripIds) {
        final Object uploads = podUploads(tripIds);
        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> list = (List<Map<String, Object>>) uploads;
        for (final Map<String, Object> upload : list) {
            final ObjectNode tracking = find((Long) upload.get("podTrackingId"));
            final JsonNode pod = tracking.get("pod");
            upload.put("cwhType", CWH_TYPES[warehousePlace(tracking)]);
            upload.put("pilotUpload", pod.path("pilotUpload").asBoolean());
            upload.put("podApprovedTimestamp", HostData.millis(pod.get("approvedAt"), System.currentTimeMillis()));
        }
        return list;
    }

    /** The vehicle of a stoppage: its own, else that of its previous tracking. */
    private String stoppageVehicle(final ObjectNode stoppage) {
        if (stoppage.hasNonNull("vehicleNumber")) {
            return stoppage.get("vehicleNumber").asText();
        }
        final ObjectNode previous = find(stoppage.path("previousVntId").asLong());
        return previous == null ? null : previous.path("vehicleNumber").asText();
    }

    private static boolean unscheduled(final ObjectNode stoppage) {
        return "UNSCHEDULED_STOPPAGE".equals(stoppage.path("stoppageType").asText());
    }

    private Object unsBetween(final Long startVntId, final Long endVntId) {
        if (find(startVntId) == null) {
            return null;
        }
        long millis = 0;
        for (final ObjectNode stoppage : stoppages.values()) {
            if (unscheduled(stoppage) && startVntId.equals(stoppage.path("previousVntId").asLong())
                    && (!stoppage.hasNonNull("nextVntId") || Long.valueOf(stoppage.get("nextVntId").asLong()).equals(endVntId))) {
                millis += stoppage.path("endTime").asLong() - stoppage.path("startTime").asLong();
            }
        }
        return ok(millis);
    }

    /** {unsCount, unsTime in minutes} of the vehicle's unscheduled stoppages within the window. */
    private Object unsOfVehicle(final String vehicleNumber, final Long start, final Long end) {
        int count = 0;
        long millis = 0;
        for (final ObjectNode stoppage : stoppages.values()) {
            final long from = Math.max(start, stoppage.path("startTime").asLong());
            final long to = Math.min(end, stoppage.path("endTime").asLong());
            if (unscheduled(stoppage) && from < to && vehicleNumber.equals(stoppageVehicle(stoppage))) {
                count++;
                millis += to - from;
            }
        }
        final Map<String, Object> uns = new LinkedHashMap<>();
        uns.put("unsCount", count);
        uns.put("unsTime", millis / 60_000);
        return uns;
    }

    /** The vehicle's mileage over its first and last fuel readings in the window. */
    private Object mileage(final String vehicleNumber, final Long start, final Long end) {
        final List<JsonNode> readings = new ArrayList<>();
        final long now = System.currentTimeMillis();
        for (final JsonNode reading : fuelReadings.getOrDefault(vehicleNumber, MAPPER.createArrayNode())) {
            final long at = HostData.millis(reading.get("timestamp"), now);
            if (at >= start && at <= end) {
                readings.add(reading);
            }
        }
        readings.sort((a, b) -> Long.compare(HostData.millis(a.get("timestamp"), now), HostData.millis(b.get("timestamp"), now)));
        final Map<String, Object> mileage = new LinkedHashMap<>();
        mileage.put("vehicleNumber", vehicleNumber);
        if (readings.size() < 2) {
            return mileage;
        }
        final JsonNode first = readings.get(0);
        final JsonNode last = readings.get(readings.size() - 1);
        double filled = 0;
        for (final JsonNode reading : readings.subList(1, readings.size())) {
            filled += reading.path("filled").asDouble();
        }
        final double distance = last.path("odometer").asDouble() - first.path("odometer").asDouble();
        final double consumed = first.path("fuel").asDouble() + filled - last.path("fuel").asDouble();
        mileage.put("startDateTime", HostData.millis(first.get("timestamp"), now));
        mileage.put("endDateTime", HostData.millis(last.get("timestamp"), now));
        mileage.put("startFuel", first.path("fuel").asDouble());
        mileage.put("endFuel", last.path("fuel").asDouble());
        mileage.put("actualDistanceCovered", distance);
        mileage.put("distanceCovered", distance);
        mileage.put("fuelFilled", filled);
        mileage.put("fuelConsumed", consumed);
        mileage.put("mileage", consumed > 0 ? distance / consumed : null);
        return mileage;
    }

    private Object tripsBasicInfo(final List<Long> tripIds) {
        final List<Map<String, Object>> trips = new ArrayList<>();
        for (final Long tripId : tripIds) {
            final List<ObjectNode> journey = journey("TRIP", tripId);
            final ObjectNode details = tripDetails.get(tripId);
            if (journey.isEmpty() && details == null) {
                continue;
            }
            final JsonNode code = details != null && details.path("lineHaulTrip").hasNonNull("tripCode")
                    ? details.get("lineHaulTrip").get("tripCode")
                    : journey.isEmpty() ? null : journey.get(0).get("tripCode");
            final Map<String, Object> trip = new LinkedHashMap<>();
            trip.put("tripId", tripId);
            trip.put("tripCode", code);
            trip.put("clientCode", journey.isEmpty() ? details.path("lineHaulTrip").get("clientCode")
                    : journey.get(0).get("clientCode"));
            trips.add(trip);
        }
        return trips;
    }

    /** The trackings at nodes of the type (the nodes listed, when any) not yet reached whose ETD lies
     *  in the window. */
    private Object customTrackings(final Long from, final Long to, final String nodeType, final List<String> nodeIds) {
        final List<Map<String, Object>> found = new ArrayList<>();
        for (final List<ObjectNode> route : routes.values()) {
            for (final ObjectNode tracking : route) {
                final long etd = tracking.path("etd").asLong(Long.MIN_VALUE);
                if (nodeType.equals(tracking.path("nodeType").asText()) && !reached(tracking)
                        && etd >= from && etd <= to
                        && (nodeIds == null || nodeIds.contains(tracking.path("nodeId").asText()))) {
                    found.add(custom(tracking));
                }
            }
        }
        return found;
    }

    private Map<String, Object> custom(final ObjectNode tracking) {
        final List<ObjectNode> route = route(tracking);
        final int index = route.indexOf(tracking);
        final Map<String, Object> custom = new LinkedHashMap<>();
        custom.put("previousTrackingDto", index > 0 ? view(route.get(index - 1)) : null);
        custom.put("currentTrackingDto", view(tracking));
        custom.put("nextTrackingDto", index + 1 < route.size() ? view(route.get(index + 1)) : null);
        custom.put("orderedNodes", view(route.subList(index, route.size())));
        return custom;
    }
}
