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
//       ?vehicleNodeTrackingId=  it and the trackings after it on the route (the TillNextPitstop
//       path: only those after it, up to the next pitstop);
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
// For the pilot app's trip screens it also holds client warehouses registered with
// PUT /client-warehouses/{nodeId} {clientName, displayName, address, city, googleMapLink, contacts
// [{name, phoneNumber}]}, the tickets raised on trackings, the journeys' fuel requests and the
// pilots' fuellings (a tracking may carry "pilotId", the pilot driving it, and "displayNodeName"):
//  GET  /internal/previousAndNextPitstopOrCwhTrackingAcrossTrips?trackingId=  the pitstop or client
//       warehouse trackings before and after it on the route (CustomVehicleNodeTrackingDto);
//  GET  /internal/destinationCWH?vehicleNodeTrackingId=  the name of its journey's last warehouse (text);
//  GET  /internal/from-before-to-vnt-id?fromVntId=&toVntId=  both on one route, from first;
//  GET  /internal/ordered-vnts-till-prev-pitstop?vntId=  {requestTracking, prevTrackings: from the
//       previous pitstop of the route up to it};
//  GET  /internal/loading-unloading-vnts/{tripId}  its first and last warehouse trackings;
//       /internal/unloading-vnt/{vntId}  the last trip tracking before it on the route;
//       /internal/{tripId}/pre-placement-vnt  the first tracking of the non-trip journey (placement
//       run) just before the trip;  /internal/client-warehouse-contact-detail?queryClientId=  the
//       warehouse's contacts;  /internal/coordinator-details/{vntId}  {clientName, coordinatorName,
//       coordinatorPersonContact} of its warehouse's first contact;
//  GET  /internal/vehicle/tripTrackingData?vehicleNumber=  the journey the vehicle runs (TripTrackingDto:
//       status, placement/dispatch/end times, route, previous/next pitstop, completion);
//  GET  /internal/trip_track_info?vehicleNumber=[&nextTripJourneyId=]  its current trip's (and the
//       next trip's) warehouses' addresses, placement and unloading times, status and POD;
//  POST /internal/vnt/{vntId}/ticket/{NEW_TICKET|METADATA_UPDATE|REOPEN} (TicketDto, by its
//       generatorTicketId) and /internal/closeTicket {generatorIdList}: true when the ticket changed
//       (a new one not while open, a reopened one only when closed; a close, the ids held, if any);
//  POST /api/v1/fuel_desk/requests (FuelTrackingRequestDto)  holds the journey's fuel nodes and
//       answers them; GET /api/v1/fuel_desk/fuel_nodes?pilot_id=  those of the journey of the pilot's
//       tracking not yet left (FuelTrackingResponseDto, the pilots' fuellings merged in);
//  PUT  /fuel_desk/update_pilot_fuel (FuelDataToVehicleDTO)  a pilot's fuelling at a tracking; GET
//       /fuel_desk/pilot_fuel_detail?vnt_id=  what was recommended there and filled (FuellingInfoDTO);
//       GET /api/v1/fuel_desk/fnt-history?vehicle-number=&start-time=&end-time=  the vehicle's fuellings.
//  GET  /internal/pilot_vnt_advance?vntId=&pilotId=  the advance given to that pilot at the tracking
//       (0 when none; the cash of a tracking, {tripAdvanceAmount, pilotId, tripClosureAmount,
//       closureFlowType}, is registered with PUT /cash/{vntId});
//       GET /internal/advance_closure_amount?vehicleNodeTrackingId=a,b  {vntId: CashHandoverDto} of the
//       trackings with cash; POST /internal/cash_tracking/reset_pilot/_update?pilotId=&associatedUserId=
//       [vntIds]  the pilot's advances at those trackings are taken back (reset by associatedUserId);
//  GET  /internal/trip_closure?lhtId=  the trip's expected closure: its last stop's actual in time,
//       else its ETA;  GET /internal/vehicle_trip_unavailability?plannedVehicle=&inProgressVehicle=
//       the latest expected end (last stop's ETA) of the given vehicles' journeys whose last stop is
//       not reached (404 when none);  DELETE /nontrip/{journeyId}  drops that non-trip's trackings;
//  GET  /internal/checkPodRequirement?vehicleNodeTrackingId=  POD_MANDATORY at a trip's last client
//       warehouse, POD_NON_MANDATORY at one between, else (or once a POD is uploaded there)
//       POD_NOT_REQUIRED;  POST /internal/pod/{vntId}/pilot/{userId}/upload (multipart "file")  keeps
//       the tracking's "pod" (as /internal/podtrackinginfo reads it) and answers the POD's URL (text,
//       .../pod/files/{vntId}/{file name});
//  POST /pod/image/pilot/upload?journeyId=&cwhId= [PODImageUploadDto]  keeps the images (each gets an
//       imageId and uploadedTimestamp), answered with status SUCCESS;  GET /pod/pilot/doc_info
//       ?journeyId=&cwhId=  PodDocumentInfoDto: one PENDING document per name of those images;
//  GET  /internal/unsfeedback/pending/{pilotId}  the pilot's latest unscheduled stoppage (notified to
//       "pilotId") without feedback, as StoppageAlertDTO (null when none);  POST
//       /internal/unsfeedback/submit/{stoppageId} {feedbackReason}  keeps the feedback;
//       GET /internal/vehicle/unsreport-for-pilot?startTime=&endTime=&pilotId=  the pilot's
//       unscheduled stoppages overlapping the window (UnscheduledStoppagesRatingDetailsDto).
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
//  GET  internal/is_advance_given?trackingId=  whether the tracking's cash (PUT /cash/{vntId})
//       holds a trip advance;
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
import com.fasterxml.jackson.databind.util.RawValue;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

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
        } else if (answer instanceof CharSequence) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
            sendBytes(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, answer);
        }
    }

    private Object answer(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if ("PUT".equals(method)) {
            return put(exchange, path);
        }
        if ("GET".equals(method)) {
            return get(path, query);
        }
        final Object action = vehicleAction(exchange, method, path);
        if (action != null || !"POST".equals(method)) {
            return action;
        }
        return post(path, query, MAPPER.readTree(body(exchange)));
    }

    /** The registering PUTs (null: not one of them). */
    private Object put(final HttpExchange exchange, final String path) throws IOException {
        if (path.matches("/vehicles/[^/]+/trackings")) {
            final String vehicleNumber = path.split("/")[2];
            register(vehicleNumber, MAPPER.readTree(body(exchange)), System.currentTimeMillis());
            return view(routes.get(vehicleNumber));
        }
        if (path.matches("/(trip-details|stoppages)/\\d+")) {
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
        if (path.matches("/required-documents/[^/]+")) {
            final String routeCode = path.split("/")[2];
            requiredDocuments.put(routeCode, MAPPER.readTree(body(exchange)));
            return requiredDocuments.get(routeCode);
        }
        if (path.matches("/client-warehouses/\\d+")) {
            final ObjectNode warehouse = (ObjectNode) MAPPER.readTree(body(exchange));
            warehouses.put(Long.valueOf(path.split("/")[2]), warehouse);
            return warehouse;
        }
        if ("/fuel_desk/update_pilot_fuel".equals(path)) {
            return pilotFuelling(MAPPER.readTree(body(exchange)));
        }
        if (path.matches("/cash/\\d+")) {
            final ObjectNode cash = (ObjectNode) MAPPER.readTree(body(exchange));
            cashTracking.put(Long.valueOf(path.split("/")[2]), cash);
            return cash;
        }
        if (path.matches("/fuel-readings/[^/]+")) {
            final JsonNode readings = MAPPER.readTree(body(exchange));
            fuelReadings.put(path.split("/")[2], readings);
            return readings;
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
                    if (unscheduled(stoppage) && stoppage.hasNonNull("pilotId") && start < number(query, "endTime")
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
            case "/internal/pilot_vnt_advance": {
                final ObjectNode cash = cashTracking.get(number(query, "vntId"));
                return ok(cash != null && cash.path("pilotId").asLong() == number(query, "pilotId")
                        ? cash.path("tripAdvanceAmount").asDouble() : 0.0);
            }
            case "/internal/advance_closure_amount":
                return advanceClosure(query.getOrDefault("vehicleNodeTrackingId", Collections.emptyList()));
            case "/internal/trip_closure":
                return tripClosure(number(query, "lhtId"));
            case "/internal/vehicle_trip_unavailability":
                return vehicleOnTripUntil(Arrays.asList(first(query, "plannedVehicle"), first(query, "inProgressVehicle")));
            case "/internal/checkPodRequirement":
                return podRequirement(find(number(query, "vehicleNodeTrackingId")));
            case "/pod/pilot/doc_info":
                return documentInfo(first(query, "journeyId") + "/" + first(query, "cwhId"));
            case "/internal/vehicle/unsreport-for-pilot":
                return unsReportForPilot(number(query, "pilotId"), number(query, "startTime"), number(query, "endTime"));
            case "/internal/uns-between-consecutive-vnts":
                return unsBetween(number(query, "startVntId"), number(query, "endVntId"));
            case "/internal/uns_by_pilot":
                return unsOfVehicle(first(query, "vehicleNumber"), number(query, "startTimestamp"),
                        number(query, "endTimestamp"));
            case "/fuel_desk/vehicle_mileage":
                return mileage(first(query, "vehicleNumber"), number(query, "startTime"), number(query, "endTime"));
            case "/internal/is_advance_given": {
                final ObjectNode tracking = find(number(query, "trackingId"));
                return tracking == null ? null
                        : cashTracking.containsKey(tracking.get("id").asLong())
                        && cashTracking.get(tracking.get("id").asLong()).hasNonNull("tripAdvanceAmount");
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
            case "/internal/previousAndNextPitstopOrCwhTrackingAcrossTrips":
                return previousAndNext(find(number(query, "trackingId")));
            case "/internal/destinationCWH":
                return destinationWarehouseName(find(number(query, "vehicleNodeTrackingId")));
            case "/internal/from-before-to-vnt-id":
                return fromBeforeTo(find(number(query, "fromVntId")), find(number(query, "toVntId")));
            case "/internal/ordered-vnts-till-prev-pitstop":
                return tillPreviousPitstop(find(number(query, "vntId")));
            case "/internal/client-warehouse-contact-detail": {
                final JsonNode warehouse = warehouses.get(number(query, "queryClientId"));
                return ok(warehouse == null || !warehouse.has("contacts") ? MAPPER.createArrayNode() : warehouse.get("contacts"));
            }
            case "/internal/vehicle/tripTrackingData":
                return tripTrackingData(first(query, "vehicleNumber"));
            case "/internal/trip_track_info":
                return tripTrackInfo(first(query, "vehicleNumber"), number(query, "nextTripJourneyId"));
            case "/fuel_desk/pilot_fuel_detail":
                return pilotFuelDetail(number(query, "vnt_id"));
            case "/api/v1/fuel_desk/fuel_nodes":
                return fuelNodesOfPilot(number(query, "pilot_id"));
            case "/api/v1/fuel_desk/fnt-history":
                return fuelHistory(first(query, "vehicle-number"), number(query, "start-time"), number(query, "end-time"));
            default:
                if (path.matches("/internal/loading-unloading-vnts/\\d+")) {
                    return loadingAndUnloading(Long.valueOf(path.split("/")[3]));
                }
                if (path.matches("/internal/\\d+/pre-placement-vnt")) {
                    return prePlacement(Long.valueOf(path.split("/")[2]));
                }
                if (path.matches("/internal/unloading-vnt/\\d+")) {
                    return lastTripTrackingBefore(find(Long.valueOf(path.split("/")[3])));
                }
                if (path.matches("/internal/coordinator-details/\\d+")) {
                    return coordinatorDetails(find(Long.valueOf(path.split("/")[3])));
                }
                if (path.matches("/internal/unsfeedback/pending/\\d+")) {
                    return ok(pendingUns(Long.valueOf(path.split("/")[4])));
                }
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
                return views(new ArrayList<>(new LinkedHashSet<>(ids(request.path("trackingId")))));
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
            case "/internal/closeTicket":
                return closeTickets(strings(request.path("generatorIdList")));
            case "/api/v1/fuel_desk/requests":
                return fuelRequest(request);
            case "/internal/cash_tracking/reset_pilot/_update":
                return resetPilotCash(number(query, "pilotId"), number(query, "associatedUserId"), ids(request));
            case "/pod/image/pilot/upload":
                return podImages(first(query, "journeyId") + "/" + first(query, "cwhId"), request);
            default:
                if (path.matches("/internal/vnt/\\d+/ticket/[A-Z_]+")) {
                    return ticket(Long.valueOf(path.split("/")[3]), path.split("/")[5], request);
                }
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

    /** The journey the tracking is on. */
    private List<ObjectNode> journeyOf(final ObjectNode tracking) {
        return journey(tracking.get("journeyType").asText(), tracking.get("journeyId").asLong());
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
            journey = journeyOf(tracking);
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
        for (final ObjectNode each : route.subList(route.indexOf(tracking) + (tillNextPitstop ? 1 : 0), route.size())) {
            next.add(each);
            if (tillNextPitstop && isPitstop(each)) {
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
        final List<ObjectNode> journey = journeyOf(tracking);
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
    private List<Map<String, Object>> podUploads(final List<Long> tripIds) {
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

    // ---- the pilot app's trip info, tickets and fuel desk

    private static final DateTimeFormatter SHOWN_TIME = DateTimeFormatter.ofPattern("dd MMMM yyyy | HH:mm a", Locale.ENGLISH)
            .withZone(ZoneId.of("Asia/Kolkata"));
    /** Client warehouses (by node id) registered with PUT /client-warehouses/{id}. */
    private final Map<Long, JsonNode> warehouses = new LinkedHashMap<>();
    /** Tickets raised on trackings, by generator ticket id (the TicketDto with vntId and status). */
    private final Map<String, ObjectNode> tickets = new LinkedHashMap<>();
    /** Fuel requests (FuelTrackingRequestDto) by journey, "TRIP:12". */
    private final Map<String, JsonNode> fuelRequests = new LinkedHashMap<>();
    /** The pilots' fuellings (FuelDataToVehicleDTO) by tracking id. */
    private final Map<Long, JsonNode> fuellings = new LinkedHashMap<>();

    private static boolean isStop(final JsonNode tracking) {
        return Arrays.asList("PITSTOP", "CLIENT_WAREHOUSE").contains(tracking.path("nodeType").asText());
    }

    private static boolean isWarehouse(final JsonNode tracking) {
        return "CLIENT_WAREHOUSE".equals(tracking.path("nodeType").asText());
    }

    private static boolean isPitstop(final JsonNode tracking) {
        return "PITSTOP".equals(tracking.path("nodeType").asText());
    }

    /** The journey's client warehouse trackings, in order. */
    private static List<ObjectNode> warehouseStops(final List<ObjectNode> journey) {
        final List<ObjectNode> warehouseStops = new ArrayList<>();
        journey.stream().filter(VehicleServiceStandin::isWarehouse).forEach(warehouseStops::add);
        return warehouseStops;
    }

    /** The index of the nearest tracking of that kind before index at on the route, or -1. */
    private static int before(final List<ObjectNode> route, final int at, final Predicate<JsonNode> kind) {
        for (int i = at - 1; i >= 0; i--) {
            if (kind.test(route.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the nearest tracking of that kind after index at on the route, or -1. */
    private static int after(final List<ObjectNode> route, final int at, final Predicate<JsonNode> kind) {
        for (int i = at + 1; i < route.size(); i++) {
            if (kind.test(route.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The pitstop or client warehouse trackings before and after it on its route, across journeys. */
    private Object previousAndNext(final ObjectNode tracking) {
        if (tracking == null) {
            return null;
        }
        final List<ObjectNode> route = route(tracking);
        final int at = route.indexOf(tracking);
        final int previous = before(route, at, VehicleServiceStandin::isStop);
        final int next = after(route, at, VehicleServiceStandin::isStop);
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("previousTrackingDto", previous < 0 ? null : view(route.get(previous)));
        answer.put("currentTrackingDto", view(tracking));
        answer.put("nextTrackingDto", next < 0 ? null : view(route.get(next)));
        answer.put("orderedNodes", view(route.subList(previous < 0 ? at : previous, next < 0 ? at + 1 : next + 1)));
        return answer;
    }

    /** The name of the journey's last client warehouse, as text. */
    private Object destinationWarehouseName(final ObjectNode tracking) {
        if (tracking == null) {
            return null;
        }
        final List<ObjectNode> warehouseStops = warehouseStops(journeyOf(tracking));
        return warehouseStops.isEmpty() ? null : new RawValue(name(warehouseStops.get(warehouseStops.size() - 1)));
    }

    private Object fromBeforeTo(final ObjectNode from, final ObjectNode to) {
        if (from == null || to == null) {
            return null;
        }
        final List<ObjectNode> route = route(from);
        return route.contains(to) && route.indexOf(from) < route.indexOf(to);
    }

    /** The tracking and the trackings before it on its route from the previous pitstop on (none
     *  when no pitstop precedes it). */
    private Object tillPreviousPitstop(final ObjectNode tracking) {
        if (tracking == null) {
            return null;
        }
        final List<ObjectNode> route = route(tracking);
        final int at = route.indexOf(tracking);
        final int pitstop = before(route, at, VehicleServiceStandin::isPitstop);
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("requestTracking", view(tracking));
        answer.put("prevTrackings", view(route.subList(pitstop < 0 ? at : pitstop, at)));
        return answer;
    }

    /** The trip's first and last client warehouse trackings (one when they are the same). */
    private Object loadingAndUnloading(final Long tripId) {
        final List<ObjectNode> warehouseStops = warehouseStops(journey("TRIP", tripId));
        return warehouseStops.isEmpty() ? null : ok(view(new ArrayList<>(new LinkedHashSet<>(Arrays.asList(
                warehouseStops.get(0), warehouseStops.get(warehouseStops.size() - 1))))));
    }

    /** The first tracking of the non-trip journey just before the trip on its route. */
    private Object prePlacement(final Long tripId) {
        final List<ObjectNode> trip = journey("TRIP", tripId);
        if (trip.isEmpty()) {
            return null;
        }
        final List<ObjectNode> route = route(trip.get(0));
        final int at = route.indexOf(trip.get(0));
        final ObjectNode before = at > 0 ? route.get(at - 1) : null;
        return before == null || !"NON_TRIP".equals(before.path("journeyType").asText()) ? null
                : ok(view(journeyOf(before).get(0)));
    }

    private Object lastTripTrackingBefore(final ObjectNode tracking) {
        if (tracking == null) {
            return null;
        }
        final List<ObjectNode> route = route(tracking);
        final int lastTripStop = before(route, route.indexOf(tracking), each -> "TRIP".equals(each.path("journeyType").asText()));
        return lastTripStop < 0 ? null : ok(view(route.get(lastTripStop)));
    }

    /** {clientName, coordinatorName, coordinatorPersonContact} of the tracking's warehouse's first contact. */
    private Object coordinatorDetails(final ObjectNode tracking) {
        if (tracking == null) {
            return null;
        }
        final JsonNode warehouse = isWarehouse(tracking) ? warehouses.get(tracking.get("nodeId").asLong()) : null;
        if (warehouse == null) {
            return null;
        }
        final JsonNode coordinator = warehouse.path("contacts").path(0);
        final Map<String, Object> details = new LinkedHashMap<>();
        details.put("clientName", warehouse.path("clientName").asText(null));
        details.put("coordinatorName", coordinator.path("name").asText(null));
        details.put("coordinatorPersonContact", coordinator.path("phoneNumber").asText(null));
        return details;
    }

    /** The registered warehouse's display name, else the tracking's node name, else its node. */
    private String name(final JsonNode tracking) {
        final JsonNode warehouse = isWarehouse(tracking) ? warehouses.get(tracking.path("nodeId").asLong()) : null;
        if (warehouse != null && warehouse.hasNonNull("displayName")) {
            return warehouse.get("displayName").asText();
        }
        return tracking.hasNonNull("displayNodeName") ? tracking.get("displayNodeName").asText()
                : tracking.path("nodeType").asText() + "-" + tracking.path("nodeId").asLong();
    }

    /** The journey (of that type, any when null) the vehicle runs now: that of its first tracking not
     *  left, else of its last one. */
    private List<ObjectNode> currentJourney(final String vehicleNumber, final String type) {
        ObjectNode current = null;
        for (final ObjectNode tracking : routes.getOrDefault(vehicleNumber, Collections.emptyList())) {
            if (type == null || type.equals(tracking.path("journeyType").asText())) {
                current = tracking;
                if (!left(tracking)) {
                    break;
                }
            }
        }
        return current == null ? Collections.emptyList()
                : journeyOf(current);
    }

    private Object tripTrackingData(final String vehicleNumber) {
        final List<ObjectNode> journey = currentJourney(vehicleNumber, null);
        if (journey.isEmpty()) {
            return null;
        }
        final ObjectNode firstStop = journey.get(0);
        final ObjectNode lastStop = journey.get(journey.size() - 1);
        final ObjectNode data = MAPPER.createObjectNode();
        data.put("vehicleNumber", vehicleNumber);
        for (final String field : Arrays.asList("journeyType", "journeyId", "clientCode", "clientId")) {
            data.set(field, firstStop.get(field));
        }
        data.put("tripStatus", status(journey));
        data.put("tripVerified", journey.stream().anyMatch(t -> t.path("tripValidated").asBoolean()));
        data.set("plannedPlacementTime", firstStop.get("eta"));
        data.set("actualPlacementTime", firstStop.get("actualInTimestamp"));
        data.set("dispatchTime", firstStop.get("actualOutTimestamp"));
        data.set("tripExpectedEndTime", lastStop.get("eta"));
        data.set("tripEndTime", lastStop.get("actualInTimestamp"));
        final List<String> names = new ArrayList<>();
        ObjectNode previousPitstop = null;
        ObjectNode nextPitstop = null;
        for (final ObjectNode tracking : journey) {
            names.add(name(tracking));
            if (isPitstop(tracking)) {
                if (reached(tracking)) {
                    previousPitstop = tracking;
                } else if (nextPitstop == null) {
                    nextPitstop = tracking;
                }
            }
        }
        data.put("routeSeq", String.join(" - ", names));
        if (previousPitstop != null) {
            data.put("prevPitstop", name(previousPitstop));
            data.set("prevPitstopDeparture", previousPitstop.get("actualOutTimestamp"));
        }
        if (nextPitstop != null) {
            data.put("nextPitstop", name(nextPitstop));
            data.set("nextPitstopEta", nextPitstop.get("eta"));
        }
        final ObjectNode nearest = nextPitstop != null ? nextPitstop : previousPitstop;
        data.put("nearestPitstop", nearest == null ? null : name(nearest));
        data.put("completionPercent", (int) (100 * journey.stream().filter(VehicleServiceStandin::reached).count() / journey.size()));
        return data;
    }

    /** The vehicle's current trip (and the next trip given) as the WhatsApp status reads them. */
    private Object tripTrackInfo(final String vehicleNumber, final Long nextTripId) {
        final List<ObjectNode> trip = currentJourney(vehicleNumber, "TRIP");
        if (trip.isEmpty()) {
            return null;
        }
        final ObjectNode current = tripWarehouses(trip);
        final List<ObjectNode> warehouseStops = warehouseStops(trip);
        final ObjectNode loading = warehouseStops.isEmpty() ? trip.get(0) : warehouseStops.get(0);
        final ObjectNode unloading = warehouseStops.isEmpty() ? trip.get(trip.size() - 1)
                : warehouseStops.get(warehouseStops.size() - 1);
        current.put("whatsAppTripDetailedStatus", left(unloading) ? "UNLOADED" : reached(unloading) ? "AT_UNLOADING"
                : left(loading) ? "IN_TRANSIT" : reached(loading) ? "AT_LOADING" : "PLANNED");
        current.put("unloadedTimeStamp", shown(unloading.get("actualOutTimestamp")));
        current.put("isPodUploaded", warehouseStops.stream().anyMatch(t -> t.has("pod")));
        final ObjectNode info = MAPPER.createObjectNode();
        info.put("vehicleNumber", vehicleNumber);
        info.set("currentTripTrackingDetailsDto", current);
        final List<ObjectNode> next = nextTripId == null ? Collections.emptyList() : journey("TRIP", nextTripId);
        info.set("nextTripTrackingDetailDto", next.isEmpty() ? null : tripWarehouses(next));
        return info;
    }

    /** {journeyId, loadingAddressDetail, unloadingAddressDetail, placedTimeStamp} of a trip. */
    private ObjectNode tripWarehouses(final List<ObjectNode> trip) {
        final List<ObjectNode> warehouseStops = warehouseStops(trip);
        final ObjectNode details = MAPPER.createObjectNode();
        details.put("journeyId", trip.get(0).get("journeyId").asLong());
        if (!warehouseStops.isEmpty()) {
            details.set("loadingAddressDetail", address(warehouseStops.get(0)));
            details.set("unloadingAddressDetail", address(warehouseStops.get(warehouseStops.size() - 1)));
            details.put("placedTimeStamp", shown(warehouseStops.get(0).get("actualInTimestamp")));
        }
        return details;
    }

    private ObjectNode address(final ObjectNode tracking) {
        final JsonNode warehouse = warehouses.getOrDefault(tracking.get("nodeId").asLong(), MAPPER.createObjectNode());
        final ObjectNode address = MAPPER.createObjectNode();
        address.set("address", warehouse.get("address"));
        address.set("city", warehouse.get("city"));
        address.put("displayName", name(tracking));
        final ArrayNode phoneNumbers = address.putArray("phoneNumbers");
        warehouse.path("contacts").forEach(contact -> phoneNumbers.add(contact.path("phoneNumber").asText()));
        address.set("googleMapLink", warehouse.get("googleMapLink"));
        return address;
    }

    private static String shown(final JsonNode millis) {
        return millis == null || millis.isNull() ? null : SHOWN_TIME.format(Instant.ofEpochMilli(millis.asLong()));
    }

    /** A ticket change on a tracking: NEW_TICKET raises it (not while open), METADATA_UPDATE adds
     *  to an open one's metadata, REOPEN opens a closed one; answers whether it changed. */
    private Object ticket(final Long vntId, final String change, final JsonNode ticket) {
        if (find(vntId) == null || !ticket.hasNonNull("generatorTicketId")) {
            return null;
        }
        final String id = ticket.get("generatorTicketId").asText();
        final ObjectNode held = tickets.get(id);
        final String status = held == null ? null : held.path("status").asText();
        if ("NEW_TICKET".equals(change)) {
            if ("OPEN".equals(status)) {
                return false;
            }
            final ObjectNode raised = ticket.deepCopy();
            raised.put("vntId", vntId);
            raised.put("status", "OPEN");
            tickets.put(id, raised);
            return true;
        }
        if (("METADATA_UPDATE".equals(change) && "OPEN".equals(status)) || ("REOPEN".equals(change) && "CLOSED".equals(status))) {
            held.put("status", "OPEN");
            if (ticket.path("metadata").isObject()) {
                (held.path("metadata").isObject() ? (ObjectNode) held.get("metadata") : held.putObject("metadata"))
                        .setAll((ObjectNode) ticket.get("metadata"));
            }
            return true;
        }
        return false;
    }

    /** Closes the held tickets of those generator ticket ids: false when none is held. */
    private Object closeTickets(final List<String> ids) {
        ids.retainAll(tickets.keySet());
        ids.forEach(id -> tickets.get(id).put("status", "CLOSED"));
        return !ids.isEmpty();
    }

    private static List<String> strings(final JsonNode list) {
        final List<String> strings = new ArrayList<>();
        list.forEach(each -> strings.add(each.asText()));
        return strings;
    }

    private static String journeyKey(final JsonNode node) {
        return node.path("journeyType").asText() + ":" + node.path("journeyId").asLong();
    }

    /** Holds the journey's fuel request (replacing an earlier one) and answers its fuel nodes. */
    private Object fuelRequest(final JsonNode request) {
        final List<ObjectNode> journey = journey(request.path("journeyType").asText(), request.path("journeyId").asLong());
        if (journey.isEmpty()) {
            return null;
        }
        fuelRequests.put(journeyKey(request), request);
        return fuelNodes(journey);
    }

    /** The fuel nodes of the journey that a tracking not yet left with this "pilotId" is on. */
    private Object fuelNodesOfPilot(final Long pilotId) {
        for (final List<ObjectNode> route : routes.values()) {
            for (final ObjectNode tracking : route) {
                if (pilotId != null && pilotId == tracking.path("pilotId").asLong() && !left(tracking)) {
                    return fuelNodes(journeyOf(tracking));
                }
            }
        }
        return null;
    }

    /** FuelTrackingResponseDto: the requested nodes with their trackings' times and the pilots' fuellings. */
    private ObjectNode fuelNodes(final List<ObjectNode> journey) {
        final ObjectNode firstStop = journey.get(0);
        final JsonNode request = fuelRequests.get(journeyKey(firstStop));
        final ObjectNode answer = MAPPER.createObjectNode();
        for (final String field : Arrays.asList("vehicleNumber", "journeyType", "journeyId")) {
            answer.set(field, firstStop.get(field));
        }
        final ArrayNode nodes = answer.putArray("fuelNodeTrackingResponseDtoList");
        if (request != null) {
            answer.set("noFuelRequired", request.get("noFuelRequired"));
            answer.set("tripHash", request.get("tripHash"));
            for (final JsonNode requested : request.path("fuelNodeTrackingRequestDtoList")) {
                final ObjectNode node = requested.deepCopy();
                final ObjectNode tracking = find(requested.path("vntId").asLong());
                if (tracking != null) {
                    node.put("nodeName", name(tracking));
                    for (final String field : Arrays.asList("stopSequence", "eta", "etd", "actualInTimestamp", "actualOutTimestamp")) {
                        node.set(field, tracking.get(field));
                    }
                    node.put("isNodeVisited", reached(tracking));
                }
                final JsonNode fuelling = fuellings.get(requested.path("vntId").asLong());
                if (fuelling != null) {
                    final ObjectNode fnt = node.path("fuelNodeTrackingDto").isObject()
                            ? (ObjectNode) node.get("fuelNodeTrackingDto") : node.putObject("fuelNodeTrackingDto");
                    fnt.set("pilotDetectedQty", fuelling.get("fuelQty"));
                    fnt.set("pilotDetectedTimestamp", fuelling.get("fillingTimestamp"));
                    fnt.put("isConfirmedByPilot", true);
                    fnt.put("fuelingStatus", "COMPLETED");
                }
                nodes.add(node);
            }
        }
        return answer;
    }

    private JsonNode requestedFuelNode(final Long vntId) {
        for (final JsonNode request : fuelRequests.values()) {
            for (final JsonNode node : request.path("fuelNodeTrackingRequestDtoList")) {
                if (vntId != null && vntId == node.path("vntId").asLong()) {
                    return node;
                }
            }
        }
        return null;
    }

    /** FuellingInfoDTO of a tracking: what was recommended there and what its pilot filled. */
    private Object pilotFuelDetail(final Long vntId) {
        final JsonNode node = requestedFuelNode(vntId);
        final JsonNode fuelling = fuellings.get(vntId);
        if (node == null && fuelling == null) {
            return null;
        }
        final JsonNode recommended = node == null ? MAPPER.createObjectNode() : node.path("fuelNodeTrackingDto");
        final Map<String, Object> info = new LinkedHashMap<>();
        info.put("recommendedFuelQty", recommended.get("recommendedQty"));
        info.put("recommendedSoltronNumber", recommended.get("recommendedSoltronQty"));
        info.put("isAirTopupRecommended", recommended.get("isAirTopupRecommended"));
        info.put("fullTank", recommended.path("isFullTankRequired").asBoolean());
        if (node != null && "FUEL_PUMP".equals(node.path("nodeType").asText())) {
            info.put("fuelPumpId", node.get("nodeId"));
        }
        if (fuelling != null) {
            info.put("pilotFuelDetectedQty", fuelling.get("fuelQty"));
            info.put("pilotSoltronDetectedQty", fuelling.get("soltronNumber"));
            info.put("pilotDetectedAirTopup", fuelling.get("isAirToppedUp"));
        }
        return info;
    }

    /** A pilot's fuelling at a tracking (PUT fuel_desk/update_pilot_fuel). */
    private Object pilotFuelling(final JsonNode fuelling) {
        final Long vntId = fuelling.path("vntId").asLong();
        if (find(vntId) == null) {
            return null;
        }
        fuellings.put(vntId, fuelling);
        return true;
    }

    /** The vehicle's fuellings whose filling time lies in the window (VehicleTrackingFuelHistoryDTO). */
    private Object fuelHistory(final String vehicleNumber, final Long start, final Long end) {
        final List<Map<String, Object>> history = new ArrayList<>();
        for (final Map.Entry<Long, JsonNode> fuelling : fuellings.entrySet()) {
            final ObjectNode tracking = find(fuelling.getKey());
            final long filledAt = fuelling.getValue().path("fillingTimestamp").asLong();
            if (tracking == null || !tracking.path("vehicleNumber").asText().equals(vehicleNumber)
                    || (start != null && filledAt < start) || (end != null && filledAt > end)) {
                continue;
            }
            final JsonNode node = requestedFuelNode(fuelling.getKey());
            final Map<String, Object> record = new LinkedHashMap<>();
            record.put("id", fuelling.getKey());
            record.put("fuelPumpId", "FUEL_PUMP".equals(tracking.path("nodeType").asText()) ? tracking.get("nodeId") : null);
            record.put("fuelPumpCode", node == null ? null : node.get("nodeCode"));
            record.put("fuelPumpName", name(tracking));
            record.put("vehicleNumber", vehicleNumber);
            record.put("journeyType", tracking.get("journeyType"));
            record.put("journeyId", tracking.get("journeyId"));
            record.put("vntId", fuelling.getKey());
            record.put("pilotId", fuelling.getValue().get("pilotId"));
            record.put("fuelingStatus", "COMPLETED");
            history.add(record);
        }
        return history;
    }

    // ---- advances and trip closure, PODs and documents, UNS feedback, vehicle unavailability

    private final Map<Long, ObjectNode> cashTracking = new LinkedHashMap<>();
    private final Map<String, List<ObjectNode>> podImages = new LinkedHashMap<>();
    private final Map<Long, String> unsFeedback = new LinkedHashMap<>();
    private long lastImageId;

    /** The requests that read the exchange itself: the non-trip delete (by the request's authority
     *  too), the multipart POD upload and the UNS feedback (null: not one of them). */
    private Object vehicleAction(final HttpExchange exchange, final String method, final String path) throws IOException {
        final String[] parts = path.split("/");
        // a request line "//nontrip/{id}" (the core's URI) reads as authority "nontrip" and path "/{id}"
        if ("DELETE".equals(method) && ("nontrip".equals(exchange.getRequestURI().getRawAuthority())
                ? path.matches("/\\d+") : path.matches("/nontrip/\\d+"))) {
            final List<ObjectNode> journey = journey("NON_TRIP", Long.valueOf(parts[parts.length - 1]));
            routes.values().forEach(route -> route.removeAll(journey));
            return journey.isEmpty() ? null : ok(journey.size());
        }
        if ("POST".equals(method) && path.matches("/internal/pod/\\d+/pilot/\\d+/upload")) {
            return podUpload(find(Long.valueOf(parts[3])), Long.valueOf(parts[5]), exchange);
        }
        if ("POST".equals(method) && path.matches("/internal/unsfeedback/submit/\\d+")) {
            final ObjectNode stoppage = stoppages.get(Long.valueOf(parts[4]));
            if (stoppage == null) {
                return null;
            }
            unsFeedback.put(stoppage.get("stoppageId").asLong(), MAPPER.readTree(body(exchange)).path("feedbackReason").asText());
            return ok(stoppageAlert(stoppage));
        }
        return null;
    }

    private Object advanceClosure(final List<String> vntIds) {
        final Map<Long, Map<String, Object>> handovers = new LinkedHashMap<>();
        for (final String each : vntIds) {
            final ObjectNode cash = each.matches("\\d+") ? cashTracking.get(Long.valueOf(each)) : null;
            if (cash != null) {
                final Map<String, Object> handover = new LinkedHashMap<>();
                for (final String field : Arrays.asList("tripAdvanceAmount", "tripClosureAmount", "closureFlowType")) {
                    handover.put(field, cash.get(field));
                }
                handovers.put(Long.valueOf(each), handover);
            }
        }
        return handovers;
    }

    private Object resetPilotCash(final Long pilotId, final Long associatedUserId, final List<Long> vntIds) {
        final List<Long> reset = new ArrayList<>();
        for (final Long vntId : vntIds) {
            final ObjectNode cash = cashTracking.get(vntId);
            if (cash != null && pilotId != null && pilotId == cash.path("pilotId").asLong() && cash.hasNonNull("tripAdvanceAmount")) {
                cash.putNull("tripAdvanceAmount");
                cash.put("resetBy", associatedUserId);
                reset.add(vntId);
            }
        }
        return ok(reset);
    }

    /** The last stop's actual in time, else its ETA. */
    private static JsonNode expectedEnd(final List<ObjectNode> journey) {
        final ObjectNode lastStop = journey.get(journey.size() - 1);
        return reached(lastStop) ? lastStop.get("actualInTimestamp") : lastStop.get("eta");
    }

    private Object tripClosure(final Long lhtId) {
        final List<ObjectNode> journey = journey("TRIP", lhtId);
        return journey.isEmpty() ? null : expectedEnd(journey);
    }

    private Object vehicleOnTripUntil(final List<String> vehicleNumbers) {
        Long until = null;
        for (final String vehicleNumber : vehicleNumbers) {
            for (final ObjectNode tracking : routes.getOrDefault(vehicleNumber, Collections.emptyList())) {
                final List<ObjectNode> journey = journeyOf(tracking);
                final JsonNode end = expectedEnd(journey);
                if (!reached(journey.get(journey.size() - 1)) && end != null && (until == null || end.asLong() > until)) {
                    until = end.asLong();
                }
            }
        }
        return until;
    }

    private Object podRequirement(final ObjectNode tracking) {
        if (tracking == null) {
            return null;
        }
        String type = "POD_NOT_REQUIRED";
        if ("TRIP".equals(tracking.path("journeyType").asText()) && isWarehouse(tracking)
                && !tracking.has("pod") && tracking.path("stopSequence").asInt() > 0) {
            final List<ObjectNode> journey = journeyOf(tracking);
            type = journey.get(journey.size() - 1) == tracking ? "POD_MANDATORY" : "POD_NON_MANDATORY";
        }
        return MAPPER.getNodeFactory().textNode(type);
    }

    private Object podUpload(final ObjectNode tracking, final Long userId, final HttpExchange exchange) throws IOException {
        if (tracking == null) {
            return null;
        }
        final String fileName;
        try {
            final MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body(exchange),
                    exchange.getRequestHeaders().getFirst("Content-Type")));
            final BodyPart file = multipart.getBodyPart("file") != null ? multipart.getBodyPart("file") : multipart.getBodyPart(0);
            fileName = file.getFileName();
        } catch (MessagingException e) {
            return null;
        }
        final ObjectNode pod = MAPPER.createObjectNode();
        pod.put("uploadedBy", userId);
        pod.put("uploadedAt", System.currentTimeMillis());
        pod.put("approved", false);
        pod.put("fileName", fileName);
        tracking.set("pod", pod);
        return getUrl() + "/pod/files/" + tracking.get("id").asLong() + "/" + fileName;
    }

    private Object podImages(final String journeyAndCwh, final JsonNode images) {
        final List<ObjectNode> kept = podImages.computeIfAbsent(journeyAndCwh, k -> new ArrayList<>());
        final ArrayNode answer = MAPPER.createArrayNode();
        for (final JsonNode each : images) {
            final ObjectNode image = each.deepCopy();
            image.put("imageId", ++lastImageId);
            image.put("uploadedTimestamp", System.currentTimeMillis());
            kept.add(image);
            answer.add(image);
        }
        final Map<String, Object> sent = ok(answer);
        sent.put("status", "SUCCESS");
        return sent;
    }

    private Object documentInfo(final String journeyAndCwh) {
        final Map<String, ObjectNode> documents = new LinkedHashMap<>();
        for (final ObjectNode image : podImages.getOrDefault(journeyAndCwh, Collections.emptyList())) {
            final ObjectNode document = documents.computeIfAbsent(image.path("docName").asText(), name -> {
                final ObjectNode created = MAPPER.createObjectNode();
                created.put("name", name);
                created.set("documentSide", image.get("documentSide"));
                created.put("documentStatus", "PENDING");
                created.putArray("imageInfoList");
                return created;
            });
            final ObjectNode info = ((ArrayNode) document.get("imageInfoList")).addObject();
            info.set("imageId", image.get("imageId"));
            info.set("uploadedImageUrl", image.get("url"));
            info.put("imageStatus", "PENDING");
            info.set("createdBy", image.get("userId"));
            info.set("uploadedTimestamp", image.get("uploadedTimestamp"));
        }
        final ObjectNode info = MAPPER.createObjectNode();
        info.putArray("documentInfoDtos").addAll(documents.values());
        return ok(info);
    }

    private static boolean unscheduledFor(final ObjectNode stoppage, final Long pilotId) {
        return unscheduled(stoppage) && pilotId != null
                && pilotId == stoppage.path("pilotId").asLong(Long.MIN_VALUE);
    }

    /** The stoppage as StoppageAlertDTO names it (without the pilot it was notified to). */
    private static ObjectNode stoppageAlert(final ObjectNode stoppage) {
        final ObjectNode alert = stoppage.deepCopy();
        alert.remove("pilotId");
        return alert;
    }

    private ObjectNode pendingUns(final Long pilotId) {
        ObjectNode latest = null;
        for (final ObjectNode stoppage : stoppages.values()) {
            if (unscheduledFor(stoppage, pilotId) && !unsFeedback.containsKey(stoppage.get("stoppageId").asLong())
                    && (latest == null || stoppage.path("startTime").asLong() > latest.path("startTime").asLong())) {
                latest = stoppage;
            }
        }
        return latest == null ? null : stoppageAlert(latest);
    }

    private Object unsReportForPilot(final Long pilotId, final Long start, final Long end) {
        final List<Map<String, Object>> report = new ArrayList<>();
        for (final ObjectNode stoppage : stoppages.values()) {
            final long from = stoppage.path("startTime").asLong();
            final long to = stoppage.path("endTime").asLong(System.currentTimeMillis());
            if (unscheduledFor(stoppage, pilotId) && start != null && end != null && from < end && to > start) {
                final Map<String, Object> row = new LinkedHashMap<>();
                row.put("vehicleNumber", stoppage.path("vehicleNumber").asText(null));
                row.put("unsStartTimestamp", from);
                row.put("unsEndTimestamp", to);
                row.put("unsTime", (to - from) / 60_000.0);
                row.put("notificationGenerationTimestamp", from);
                row.put("locationString", stoppage.path("location").asText(null));
                row.put("latLong", stoppage.has("latitude") ? stoppage.get("latitude").asText() + "," + stoppage.path("longitude").asText() : null);
                report.add(row);
            }
        }
        return report;
    }

    // ---- the scheduled tasks' and event handlers' paths (podUploadInfo, detention-info, UNS,
    //      mileage, advances, trip codes, custom trackings, cash pilots)

    private static final String[] CWH_TYPES = {"ORIGIN", "TOUCHING", "DESTINATION"};
    private static final String[] DETENTION_TYPES = {"LOADING", "TOUCHING", "UNLOADING"};

    private final Map<String, JsonNode> fuelReadings = new LinkedHashMap<>();
    private final Map<Long, JsonNode> cashPilots = new LinkedHashMap<>();

    /** The place of a trip's tracking among the trip's client warehouses: 0 the first, 2 the last,
     *  1 between; -1 when it is not a trip's client warehouse. */
    private int warehousePlace(final ObjectNode tracking) {
        if (!"TRIP".equals(tracking.path("journeyType").asText()) || !isWarehouse(tracking)) {
            return -1;
        }
        final List<ObjectNode> warehouseStops = warehouseStops(journeyOf(tracking));
        final int index = warehouseStops.indexOf(tracking);
        return index == 0 ? 0 : index == warehouseStops.size() - 1 ? 2 : 1;
    }

    /** The PODs of podUploads with the warehouse's type, who uploaded them and when approved. */
    private List<Map<String, Object>> podUploadInfo(final List<Long> tripIds) {
        final List<Map<String, Object>> list = podUploads(tripIds);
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
