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
// The paths below fold repeated slashes into one (the core joins some bases with and some without
// a "/"):
// - maps proxy (Google's JSON forms, no key needed), computed from the coordinates asked for:
//   GET /maps/maps/api/distancematrix/json?origins=&destinations= ("lat,lng" joined by "|") gives
//   per pair the great-circle distance and its duration at 40 km/h (NOT_FOUND for a 0,0 point);
//   GET /maps/maps/api/directions/json?origin=&destination=&waypoints= gives one route with a leg
//   per hop, each one step, and their polylines in Google's encoded polyline format;
//   GET /maps/maps/api/geocode/json?latlng= gives the nearest place of services.json and ?address=
//   the places whose name or address holds the text;
// - hogwarts (headers User-Ref-Id, Client-Key): POST /hogwarts/courses {title, description,
//   icon_url} creates a course ({status: 200, data: {id, title}}; a title already held gives the
//   course that has it); POST /hogwarts/courses/{id}/lessons {title, description} adds a lesson
//   ({course_id, lesson_id, title, description}); POST /hogwarts/lessons/{id}/contents appends a
//   content ({lesson_id, content, content_index, contents_length, is_mandatory}); POST and DELETE
//   /hogwarts/attempts/courses {users: [{id, client_key}], course_id} and
//   /hogwarts/attempts/courses/{id}/lessons {users, lesson_id} assign or remove the users, data the
//   user ids then assigned; an unknown course or lesson gives status 404;
// - user management: PUT /user-management/users/{username} {email, manager} registers a user;
//   GET /user-management/users-under?username= gives {response: the emails of the users under
//   them, at any depth}; PUT /user-management/teams {name, path, and the attributes a team query
//   names: businessUnit, department, subDepartment, specificDepartment...} registers a team; GET
//   /user-management/team?<attributes> gives {response: {name, path}, status: SUCCESS} of the
//   first team having every attribute asked, else status FAILURE;
// - reverie: POST /reverie/transliterate/transliteration/1.0?target_lang= (hindi, marathi,
//   gujarati, kannada, telugu, bengali, odia, tamil) {data: [texts]} gives {responseList: [{inString,
//   outString: [the text in the target script (ICU4J's Latin-<script> transliterator)],
//   api_status}]};
// - zoom: PUT /zoom/master/zoomproperties/{name} {variableValue} sets a property; GET gives
//   {status: SUCCESS, payload: {id, variableName, springProfile, variableValue, isActive,
//   isSessionProperty}}, or status FAILURE for a property never set;
// - cms: PUT /cms/application/pilot-app/route/{routeCode}/document {loadingInfo, unloadingInfo}
//   (contractDocumentDTO lists) sets a route's documents and PUT /cms/trips/{journeyId}
//   {routeCode} puts a journey on its route; GET /cms/application/pilot-app/route/{routeCode}/document
//   and /cms/application/pilot-app/trip/{journeyId}/document give {response: those documents};
//   GET /cms/external/pod/document?journeyid= gives {response: {requiredDocumentNames: the
//   required unloading documents, isLrRequired: whether "LR" is one}}; 404 for an unknown route;
// - vendor portal: PUT /vendor-portal/api/v1/fuel-bill-internal/billid/{billId} {fntId,
//   billNumber, vehicleNumber, fuelingTimestamp, fuelRate, fuelingQty, pumpId...} records a fuel
//   bill; GET .../billid/{billId}/view gives it (fuelingAmount = rate x quantity when not given,
//   billUrl at /vendor-portal/bills/{billId}); GET .../fuel-bill/fnt?fntIds= gives per fuelling
//   {fntId, fuelQty, amount, price (amount / quantity), fuelBillIds} of its bills;
// - vyom events: POST /vyom-events/api/user/data/upload {phoneInfo, deviceMetadata} keeps the
//   upload (userDataUploads()) and answers {code: 200, message}, or code 400 without phoneInfo.
// Any other path answers 404 in the services' error form.
package standins.tracking;

import com.dortavik.maps.common.model.replicagoogle.EncodedPolyline;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.icu.text.Transliterator;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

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
        } else {
            final String folded = path.replaceAll("/+", "/");
            if (!vehicleTrackingCall(exchange, method, folded, query) && !serveJobPath(exchange, method, folded, query)) {
                send(exchange, 404, error(404, "the stand-in does not serve " + method + " " + path));
            }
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
        return new ArrayList<>(vehicleEvents.getOrDefault(vehicleNumber, Collections.emptyList()));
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
            final long now = System.currentTimeMillis();
            boolean available = false;
            for (final JsonNode pilot : hubPilots.getOrDefault(Long.valueOf(hubId), Collections.emptyMap()).values()) {
                final Long from = HostData.millis(pilot.get("availableFrom"), now);
                final Long till = HostData.millis(pilot.get("availableTill"), now);
                available |= (from == null || from <= at) && (till == null || at < till);
            }
            send(exchange, 200, available);
        } else {
            return false;
        }
        return true;
    }

    // ---- the maps proxy, hogwarts, user management, reverie, zoom, cms, vendor portal and vyom
    // events paths (see the header) ----

    private static final double MAPS_SPEED_KMPH = 40.0;
    private static final Map<String, String> SCRIPTS = new LinkedHashMap<>();

    static {
        SCRIPTS.put("hindi", "Devanagari");
        SCRIPTS.put("marathi", "Devanagari");
        SCRIPTS.put("gujarati", "Gujarati");
        SCRIPTS.put("kannada", "Kannada");
        SCRIPTS.put("telugu", "Telugu");
        SCRIPTS.put("bengali", "Bengali");
        SCRIPTS.put("odia", "Oriya");
        SCRIPTS.put("tamil", "Tamil");
    }

    // ids of courses, lessons and properties: from the start time, so that no two runs share one
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, ObjectNode> courses = new ConcurrentHashMap<>();
    private final Map<Long, ObjectNode> lessons = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> umUsers = new ConcurrentHashMap<>();
    private final List<ObjectNode> teams = new CopyOnWriteArrayList<>();
    private final Map<String, ObjectNode> zoomProperties = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> routeDocuments = new ConcurrentHashMap<>();
    private final Map<Long, String> journeyRoutes = new ConcurrentHashMap<>();
    private final Map<Long, ObjectNode> fuelBills = new ConcurrentHashMap<>();
    private final List<JsonNode> userDataUploads = new CopyOnWriteArrayList<>();
    private JsonNode places;

    /** The user data uploads the vyom events service took, in order. */
    public List<JsonNode> userDataUploads() {
        return new ArrayList<>(userDataUploads);
    }

    private boolean serveJobPath(final HttpExchange exchange, final String method, final String path,
                                 final Map<String, List<String>> query) throws IOException {
        final boolean put = "PUT".equals(method);
        final boolean get = "GET".equals(method);
        final boolean post = "POST".equals(method);
        final String[] parts = path.split("/");
        Object answer = null;
        if (get && path.startsWith("/maps/maps/api/")) {
            answer = maps(path.substring("/maps/maps/api/".length()), query);
        } else if (path.startsWith("/hogwarts/") && (post || "DELETE".equals(method))) {
            answer = hogwarts(path.substring("/hogwarts".length()), post, read(exchange));
        } else if (put && path.matches("/user-management/users/[^/]+")) {
            umUsers.put(parts[3], read(exchange));
            answer = ok(parts[3]);
        } else if (get && "/user-management/users-under".equals(path)) {
            answer = ok(usersUnder(first(query, "username")));
        } else if (put && "/user-management/teams".equals(path)) {
            teams.add(read(exchange));
            answer = ok(teams.size());
        } else if (get && "/user-management/team".equals(path)) {
            answer = team(query);
        } else if (post && "/reverie/transliterate/transliteration/1.0".equals(path)) {
            answer = transliterate(first(query, "target_lang"), read(exchange));
            if (answer == null) {
                send(exchange, 400, error(400, "unknown target_lang " + first(query, "target_lang")));
                return true;
            }
        } else if (path.matches("/zoom/master/zoomproperties/[^/]+") && (put || get)) {
            answer = zoomProperty(parts[4], put ? read(exchange) : null);
        } else if (path.matches("/cms/application/pilot-app/route/[^/]+/document") && (put || get)) {
            if (put) {
                routeDocuments.put(parts[5], read(exchange));
            }
            answer = documentsAnswer(parts[5]);
        } else if (put && path.matches("/cms/trips/\\d+")) {
            final String route = read(exchange).path("routeCode").asText();
            journeyRoutes.put(Long.valueOf(parts[3]), route);
            answer = ok(route);
        } else if (get && path.matches("/cms/application/pilot-app/trip/\\d+/document")) {
            answer = documentsAnswer(journeyRoutes.get(Long.valueOf(parts[5])));
        } else if (get && "/cms/external/pod/document".equals(path) && first(query, "journeyid") != null) {
            answer = podDocuments(journeyRoutes.get(Long.valueOf(first(query, "journeyid"))));
        } else if (path.startsWith("/vendor-portal/api/v1/fuel-bill-internal/") && (put || get)) {
            answer = vendorPortal(path.substring("/vendor-portal/api/v1/fuel-bill-internal".length()), put, exchange, query);
        } else if (post && "/vyom-events/api/user/data/upload".equals(path)) {
            final ObjectNode upload = read(exchange);
            final Map<String, Object> result = new LinkedHashMap<>();
            final boolean valid = upload.path("phoneInfo").size() > 0;
            if (valid) {
                userDataUploads.add(upload);
            }
            result.put("code", valid ? 200 : 400);
            result.put("message", valid ? "user data of " + upload.path("phoneInfo").size() + " fields uploaded"
                    : "phoneInfo is required");
            send(exchange, valid ? 200 : 400, result);
            return true;
        } else {
            return false;
        }
        if (answer == null) {
            send(exchange, 404, error(404, "nothing held at " + path));
        } else {
            send(exchange, 200, answer);
        }
        return true;
    }

    private static ObjectNode read(final HttpExchange exchange) throws IOException {
        final byte[] bytes = body(exchange);
        return bytes.length == 0 ? MAPPER.createObjectNode() : (ObjectNode) MAPPER.readTree(bytes);
    }

    private static LatLng point(final String value) {
        final String[] latLng = value.split(",");
        return new LatLng(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()));
    }

    /** The points of a parameter ("lat,lng" joined by "|", which the query reader split at the commas). */
    private static List<LatLng> points(final List<String> values) {
        final List<LatLng> points = new ArrayList<>();
        for (final String each : values == null ? new String[0] : String.join(",", values).split("\\|")) {
            if (!each.trim().isEmpty()) {
                points.add(point(each));
            }
        }
        return points;
    }

    /** {distance: {value (m), text}, duration: {value (s), text}} from a to b. */
    private static Map<String, Object> hop(final LatLng a, final LatLng b, final Map<String, Object> into) {
        final long meters = Math.round(HostData.distanceKm(a.lat, a.lng, b.lat, b.lng) * 1000);
        final long seconds = Math.round(meters / 1000.0 / MAPS_SPEED_KMPH * 3600);
        final Map<String, Object> distance = new LinkedHashMap<>();
        distance.put("value", meters);
        distance.put("text", String.format(Locale.ENGLISH, "%.1f km", meters / 1000.0));
        final Map<String, Object> duration = new LinkedHashMap<>();
        duration.put("value", seconds);
        duration.put("text", (seconds / 3600) + " hours " + (seconds % 3600 / 60) + " mins");
        into.put("distance", distance);
        into.put("duration", duration);
        return into;
    }

    private Object maps(final String api, final Map<String, List<String>> query) throws IOException {
        final Map<String, Object> answer = new LinkedHashMap<>();
        if ("distancematrix/json".equals(api)) {
            final List<LatLng> origins = points(query.get("origins"));
            final List<LatLng> destinations = points(query.get("destinations"));
            final List<Object> rows = new ArrayList<>();
            for (final LatLng origin : origins) {
                final List<Object> elements = new ArrayList<>();
                for (final LatLng destination : destinations) {
                    final boolean unknown = origin.lat == 0 && origin.lng == 0 || destination.lat == 0 && destination.lng == 0;
                    final Map<String, Object> element = new LinkedHashMap<>();
                    element.put("status", unknown ? "NOT_FOUND" : "OK");
                    elements.add(unknown ? element : hop(origin, destination, element));
                }
                rows.add(Collections.singletonMap("elements", elements));
            }
            answer.put("origin_addresses", origins.stream().map(LatLng::toUrlValue).toArray());
            answer.put("destination_addresses", destinations.stream().map(LatLng::toUrlValue).toArray());
            answer.put("rows", rows);
        } else if ("directions/json".equals(api)) {
            final List<LatLng> route = points(query.get("origin"));
            route.addAll(points(query.get("waypoints")));
            route.addAll(points(query.get("destination")));
            final List<Object> legs = new ArrayList<>();
            for (int i = 1; i < route.size(); i++) {
                final Map<String, Object> leg = hop(route.get(i - 1), route.get(i), new LinkedHashMap<>());
                final Map<String, Object> step = new LinkedHashMap<>(leg);
                step.put("polyline", Collections.singletonMap("points",
                        new EncodedPolyline(route.subList(i - 1, i + 1)).getPoints()));
                leg.put("steps", Collections.singletonList(step));
                legs.add(leg);
            }
            final Map<String, Object> directions = new LinkedHashMap<>();
            directions.put("summary", route.size() + " points");
            directions.put("legs", legs);
            directions.put("overview_polyline", Collections.singletonMap("points", new EncodedPolyline(route).getPoints()));
            answer.put("routes", legs.isEmpty() ? Collections.emptyList() : Collections.singletonList(directions));
        } else if ("geocode/json".equals(api)) {
            answer.put("results", geocode(points(query.get("latlng")), query.containsKey("address")
                    ? String.join(",", query.get("address")) : null));
        } else {
            return null;
        }
        answer.put("status", "OK");
        return answer;
    }

    private List<Object> geocode(final List<LatLng> latLng, final String address) throws IOException {
        if (places == null) {
            places = HostData.seed(MAPPER, "services.json").path("places");
        }
        final List<Object> results = new ArrayList<>();
        if (!latLng.isEmpty()) {
            final LatLng at = latLng.get(0);
            JsonNode nearest = null;
            double nearestKm = Double.MAX_VALUE;
            for (final JsonNode place : places) {
                final double km = HostData.distanceKm(at.lat, at.lng, place.path("lat").asDouble(), place.path("lng").asDouble());
                if (km < nearestKm) {
                    nearestKm = km;
                    nearest = place;
                }
            }
            if (nearest != null) {
                results.add(place(nearest));
            }
        } else if (address != null) {
            for (final JsonNode place : places) {
                if ((place.path("name").asText() + " " + place.path("address").asText())
                        .toLowerCase(Locale.ENGLISH).contains(address.toLowerCase(Locale.ENGLISH))) {
                    results.add(place(place));
                }
            }
        }
        return results;
    }

    private static Map<String, Object> place(final JsonNode place) {
        final List<String> types = Arrays.asList("locality", "political");
        final Map<String, Object> component = new LinkedHashMap<>();
        component.put("long_name", place.path("name").asText());
        component.put("short_name", place.path("name").asText());
        component.put("types", types);
        final Map<String, Object> location = new LinkedHashMap<>();
        location.put("lat", place.path("lat").asDouble());
        location.put("lng", place.path("lng").asDouble());
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("formatted_address", place.path("address").asText());
        result.put("types", types);
        result.put("address_components", Collections.singletonList(component));
        result.put("geometry", Collections.singletonMap("location", location));
        return result;
    }

    /** Hogwarts' answer envelope: {status (an HTTP code), data}. */
    private static ObjectNode hogwartsAnswer(final int status, final Object data) {
        final ObjectNode answer = MAPPER.createObjectNode().put("status", status);
        answer.set("data", MAPPER.valueToTree(data));
        return answer;
    }

    private synchronized Object hogwarts(final String path, final boolean post, final ObjectNode request) {
        final String[] parts = path.split("/");
        if (post && "/courses".equals(path)) {
            for (final ObjectNode course : courses.values()) {
                if (course.path("title").asText().equals(request.path("title").asText())) {
                    return hogwartsAnswer(200, course);
                }
            }
            final ObjectNode course = MAPPER.createObjectNode().put("id", ids.incrementAndGet())
                    .put("title", request.path("title").asText()).put("description", request.path("description").asText());
            course.putArray("users");
            courses.put(course.get("id").asLong(), course);
            return hogwartsAnswer(200, course);
        }
        if (post && path.matches("/courses/\\d+/lessons") && courses.containsKey(Long.valueOf(parts[2]))) {
            final ObjectNode lesson = MAPPER.createObjectNode().put("course_id", Long.valueOf(parts[2]))
                    .put("lesson_id", ids.incrementAndGet()).put("title", request.path("title").asText())
                    .put("description", request.path("description").asText());
            lesson.putArray("users");
            lesson.putArray("contents");
            lessons.put(lesson.get("lesson_id").asLong(), lesson);
            return hogwartsAnswer(200, lesson);
        }
        if (post && path.matches("/lessons/\\d+/contents") && lessons.containsKey(Long.valueOf(parts[2]))) {
            final ArrayNode contents = (ArrayNode) lessons.get(Long.valueOf(parts[2])).get("contents");
            contents.add(request);
            final ObjectNode content = MAPPER.createObjectNode().put("lesson_id", Long.valueOf(parts[2]))
                    .put("content_index", contents.size() - 1).put("contents_length", contents.size())
                    .put("is_mandatory", request.path("is_mandatory").asBoolean(false));
            content.set("content", request);
            return hogwartsAnswer(200, content);
        }
        final boolean lessonAttempt = path.matches("/attempts/courses/\\d+/lessons");
        final ObjectNode target = "/attempts/courses".equals(path) ? courses.get(request.path("course_id").asLong())
                : lessonAttempt ? lessons.get(request.path("lesson_id").asLong()) : null;
        if (target == null || lessonAttempt && target.path("course_id").asLong() != Long.parseLong(parts[3])) {
            return hogwartsAnswer(404, "no course or lesson for " + path);
        }
        final ArrayNode users = (ArrayNode) target.get("users");
        final List<String> assigned = new ArrayList<>();
        users.forEach(user -> assigned.add(user.asText()));
        request.path("users").forEach(user -> {
            assigned.remove(user.path("id").asText());
            if (post) {
                assigned.add(user.path("id").asText());
            }
        });
        users.removeAll();
        assigned.forEach(users::add);
        return hogwartsAnswer(200, assigned);
    }

    private List<String> usersUnder(final String username) {
        final List<String> emails = new ArrayList<>();
        final List<String> managers = new ArrayList<>(Collections.singletonList(username));
        for (int i = 0; i < managers.size(); i++) {
            for (final Map.Entry<String, ObjectNode> user : umUsers.entrySet()) {
                if (managers.get(i).equals(user.getValue().path("manager").asText(null))
                        && !managers.contains(user.getKey())) {
                    managers.add(user.getKey());
                    emails.add(user.getValue().path("email").asText());
                }
            }
        }
        return emails;
    }

    private Object team(final Map<String, List<String>> query) {
        for (final ObjectNode team : teams) {
            boolean matches = true;
            for (final Map.Entry<String, List<String>> attribute : query.entrySet()) {
                matches &= attribute.getValue().contains(team.path(attribute.getKey()).asText(null));
            }
            if (matches) {
                final Map<String, Object> group = new LinkedHashMap<>();
                group.put("name", team.path("name").asText());
                group.put("path", team.path("path").asText());
                final Map<String, Object> answer = ok(group);
                answer.put("status", "SUCCESS");
                return answer;
            }
        }
        return failure("no team has " + query);
    }

    private static Object transliterate(final String targetLanguage, final ObjectNode request) {
        final String script = SCRIPTS.get(targetLanguage);
        if (script == null) {
            return null;
        }
        final Transliterator transliterator = Transliterator.getInstance("Latin-" + script);
        final List<Object> results = new ArrayList<>();
        request.path("data").forEach(text -> {
            final Map<String, Object> result = new LinkedHashMap<>();
            result.put("inString", text.asText());
            result.put("outString", Collections.singletonList(
                    transliterator.transliterate(text.asText().toLowerCase(Locale.ENGLISH))));
            result.put("api_status", 2);
            results.add(result);
        });
        return Collections.singletonMap("responseList", results);
    }

    private Object zoomProperty(final String name, final ObjectNode set) {
        if (set != null) {
            zoomProperties.put(name, MAPPER.createObjectNode().put("id", ids.incrementAndGet())
                    .put("variableName", name).put("springProfile", set.path("springProfile").asText("local"))
                    .put("variableValue", set.path("variableValue").asText()).put("isActive", true)
                    .put("isSessionProperty", false));
        }
        final ObjectNode property = zoomProperties.get(name);
        if (property == null) {
            return failure("no zoom property " + name);
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "SUCCESS");
        answer.put("payload", property);
        return answer;
    }

    /** The documents set for the route; null for no route or none set. */
    private JsonNode documentsOf(final String route) {
        return route == null ? null : routeDocuments.get(route);
    }

    /** {response: the route's documents}, or null (404) for no route or none set. */
    private Object documentsAnswer(final String route) {
        final JsonNode documents = documentsOf(route);
        return documents == null ? null : ok(documents);
    }

    private Object podDocuments(final String route) {
        final JsonNode documents = documentsOf(route);
        if (documents == null) {
            return null;
        }
        final List<String> names = new ArrayList<>();
        documents.path("unloadingInfo").path("contractDocumentDTO").forEach(document -> {
            if (document.path("isRequired").asBoolean(false)) {
                names.add(document.path("documentName").asText());
            }
        });
        final Map<String, Object> response = new LinkedHashMap<>();
        response.put("isLrRequired", names.stream().anyMatch("LR"::equalsIgnoreCase));
        response.put("requiredDocumentNames", names);
        return ok(response);
    }

    private Object vendorPortal(final String path, final boolean put, final HttpExchange exchange,
                                final Map<String, List<String>> query) throws IOException {
        final String[] parts = path.split("/");
        if (put && path.matches("/billid/\\d+")) {
            final ObjectNode bill = read(exchange).put("billId", Long.valueOf(parts[2]));
            if (!bill.hasNonNull("fuelingAmount")) {
                bill.put("fuelingAmount", bill.path("fuelRate").asDouble() * bill.path("fuelingQty").asDouble());
            }
            bill.put("billUrl", getUrl() + "/vendor-portal/bills/" + parts[2]);
            fuelBills.put(Long.valueOf(parts[2]), bill);
            return ok(parts[2]);
        }
        if (!put && path.matches("/billid/\\d+/view") && fuelBills.containsKey(Long.valueOf(parts[2]))) {
            final ObjectNode view = fuelBills.get(Long.valueOf(parts[2])).deepCopy();
            view.remove("fntId");
            return view;
        }
        if (!put && "/fuel-bill/fnt".equals(path)) {
            final List<Object> fuellings = new ArrayList<>();
            for (final String fntId : query.getOrDefault("fntIds", Collections.emptyList())) {
                double quantity = 0;
                double amount = 0;
                final List<Long> billIds = new ArrayList<>();
                for (final ObjectNode bill : fuelBills.values()) {
                    if (fntId.equals(bill.path("fntId").asText())) {
                        quantity += bill.path("fuelingQty").asDouble();
                        amount += bill.path("fuelingAmount").asDouble();
                        billIds.add(bill.path("billId").asLong());
                    }
                }
                if (!billIds.isEmpty()) {
                    final Map<String, Object> fuelling = new LinkedHashMap<>();
                    fuelling.put("fntId", Long.valueOf(fntId));
                    fuelling.put("fuelQty", quantity);
                    fuelling.put("amount", amount);
                    fuelling.put("price", quantity == 0 ? null : amount / quantity);
                    fuelling.put("fuelBillIds", billIds);
                    fuellings.add(fuelling);
                }
            }
            return fuellings;
        }
        return null;
    }
}
