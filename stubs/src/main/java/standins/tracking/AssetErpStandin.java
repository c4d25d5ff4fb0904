// Stand-in server for the asset ERP (vehicles' documents, tools and service centres; a host that
// can't be had here), on 127.0.0.1, answering the pilot tracking core's calls (`asset.url`) in the
// {response, status, errorMessage} envelope. It starts with the service centres and the statuses
// each asset can be marked with from asset-erp.json (resources standins/tracking); vehicles are
// registered with PUT /api/v1/vehicles/{vehicleNumber}: {documents [{documentId, documentName,
// documentUrl, expiryUpto, isActive}], tyrePositions [...], assets {assetName: status},
// sealNumber, servicings [{id, serviceStationCode, serviceType, startTimestamp, endTimestamp}]},
// service centres with PUT /api/v1/internal/location/sm_service_center ({locationId, name,
// latitude, longitude, address}).
// - GET /api/v1/document/softcopy?vehicleNumber= the vehicle's active documents;
// - GET /api/v1/internal/location/sm_service_center the service centres;
// - GET /api/v1/asset/vehicle/{vehicleNumber} the vehicle's tyre positions;
// - GET /api/v1/action/handover-items/{vehicleNumber} {assetNameToPossibleStatusMap, sealNumber}
//   for the vehicle's assets;
// - POST /api/v1/action/verify-handover ({handoverId, vehicleNumber, items {assetName: status}, ...})
//   compares the handed-over items with the vehicle's record: no difference completes the handover,
//   each differing item is disputed, with a ticket (CONFLICT); {handoverId, vehicleNumber,
//   handoverStatus, ticketInfoList, disputedItemList}; GET /ticket/{ticketId} (the public ticket
//   link, `asset.ticket.public.url.template`) shows such a ticket with its handover and vehicle;
// - GET /api/v1/asset/ticketInfo?vehicleNumber=&ticketType= the vehicle's asset record as ticket
//   metadata (vehicleNumber, ticketType, sealNumber and each asset's status);
// - GET /api/v1/vehicle_servicing/servicings/timerange?vehicleNumber=&startTime=&endTime= (ISO
//   times) the vehicle's servicings that overlap the range.
// An unknown vehicle answers status FAILURE; any other path 404.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standins.billing.JsonServer;

public class AssetErpStandin extends JsonServer {

    private final List<JsonNode> workshops = new CopyOnWriteArrayList<>();
    private final JsonNode assetStatuses;
    private final Map<String, ObjectNode> vehicles = new ConcurrentHashMap<>();
    private final AtomicLong ticketIds = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Map<String, Object>> tickets = new ConcurrentHashMap<>();

    private AssetErpStandin(final int port) throws IOException {
        super(port);
        final JsonNode seed;
        try (InputStream in = AssetErpStandin.class.getResourceAsStream("/standins/tracking/asset-erp.json")) {
            seed = MAPPER.readTree(in);
        }
        seed.path("workshops").forEach(workshops::add);
        assetStatuses = seed.path("assetStatuses");
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static AssetErpStandin start(final int port) throws IOException {
        return new AssetErpStandin(port);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        final String last = path.substring(path.lastIndexOf('/') + 1);
        if ("PUT".equals(method) && path.startsWith("/api/v1/vehicles/")) {
            final ObjectNode vehicle = (ObjectNode) MAPPER.readTree(body(exchange));
            vehicles.put(last, vehicle);
            send(exchange, 200, success(vehicle));
        } else if ("PUT".equals(method) && "/api/v1/internal/location/sm_service_center".equals(path)) {
            final JsonNode workshop = MAPPER.readTree(body(exchange));
            workshops.removeIf(w -> w.path("locationId").asLong() == workshop.path("locationId").asLong());
            workshops.add(workshop);
            send(exchange, 200, success(workshop));
        } else if ("GET".equals(method) && "/api/v1/internal/location/sm_service_center".equals(path)) {
            send(exchange, 200, success(workshops));
        } else if ("GET".equals(method) && "/api/v1/document/softcopy".equals(path)) {
            final ObjectNode vehicle = vehicles.get(String.valueOf(first(query, "vehicleNumber")));
            if (null == vehicle) {
                send(exchange, 200, unknown(first(query, "vehicleNumber")));
                return;
            }
            final List<JsonNode> documents = new ArrayList<>();
            vehicle.path("documents").forEach(document -> {
                if (document.path("isActive").asBoolean(true)) {
                    documents.add(document);
                }
            });
            send(exchange, 200, success(documents));
        } else if ("GET".equals(method) && path.startsWith("/api/v1/asset/vehicle/")) {
            final ObjectNode vehicle = vehicles.get(last);
            send(exchange, 200, null == vehicle ? unknown(last) : success(vehicle.path("tyrePositions")));
        } else if ("GET".equals(method) && path.startsWith("/api/v1/action/handover-items/")) {
            final ObjectNode vehicle = vehicles.get(last);
            send(exchange, 200, null == vehicle ? unknown(last) : success(handoverItems(vehicle)));
        } else if ("GET".equals(method) && path.matches("/ticket/\\d+")) {
            final Map<String, Object> ticket = tickets.get(Long.valueOf(last));
            send(exchange, null == ticket ? 404 : 200, null == ticket ? error(404, "no ticket " + last) : ticket);
        } else if ("POST".equals(method) && "/api/v1/action/verify-handover".equals(path)) {
            verifyHandover(exchange, MAPPER.readTree(body(exchange)));
        } else if ("GET".equals(method) && "/api/v1/asset/ticketInfo".equals(path)) {
            final String vehicleNumber = first(query, "vehicleNumber");
            final ObjectNode vehicle = vehicles.get(String.valueOf(vehicleNumber));
            if (null == vehicle) {
                send(exchange, 200, unknown(vehicleNumber));
                return;
            }
            final Map<String, String> metadata = new LinkedHashMap<>();
            metadata.put("vehicleNumber", vehicleNumber);
            metadata.put("ticketType", first(query, "ticketType"));
            if (vehicle.hasNonNull("sealNumber")) {
                metadata.put("sealNumber", vehicle.get("sealNumber").asText());
            }
            vehicle.path("assets").fields().forEachRemaining(asset -> metadata.put(asset.getKey(), asset.getValue().asText()));
            send(exchange, 200, success(metadata));
        } else if ("GET".equals(method) && "/api/v1/vehicle_servicing/servicings/timerange".equals(path)) {
            final String vehicleNumber = first(query, "vehicleNumber");
            final ObjectNode vehicle = vehicles.get(String.valueOf(vehicleNumber));
            if (null == vehicle) {
                send(exchange, 200, unknown(vehicleNumber));
                return;
            }
            final long from = OffsetDateTime.parse(first(query, "startTime")).toInstant().toEpochMilli();
            final long to = OffsetDateTime.parse(first(query, "endTime")).toInstant().toEpochMilli();
            final List<JsonNode> servicings = new ArrayList<>();
            vehicle.path("servicings").forEach(servicing -> {
                if (servicing.path("startTimestamp").asLong() <= to
                        && (!servicing.hasNonNull("endTimestamp") || servicing.get("endTimestamp").asLong() >= from)) {
                    servicings.add(((ObjectNode) servicing.deepCopy()).put("vehicleNumber", vehicleNumber));
                }
            });
            send(exchange, 200, success(servicings));
        } else {
            send(exchange, 404, error(404, "the asset ERP stand-in does not serve " + method + " " + path));
        }
    }

    private Map<String, Object> handoverItems(final ObjectNode vehicle) {
        final Map<String, Object> possibleStatuses = new LinkedHashMap<>();
        vehicle.path("assets").fieldNames().forEachRemaining(asset -> possibleStatuses.put(asset,
                assetStatuses.has(asset) ? assetStatuses.get(asset) : MAPPER.createArrayNode().add("PRESENT").add("ABSENT")));
        final Map<String, Object> items = new LinkedHashMap<>();
        items.put("assetNameToPossibleStatusMap", possibleStatuses);
        items.put("sealNumber", vehicle.path("sealNumber").asText(null));
        return items;
    }

    private void verifyHandover(final HttpExchange exchange, final JsonNode request) throws IOException {
        final String vehicleNumber = request.path("vehicleNumber").asText();
        final ObjectNode vehicle = vehicles.get(vehicleNumber);
        if (null == vehicle) {
            send(exchange, 200, unknown(vehicleNumber));
            return;
        }
        final Set<String> disputed = new LinkedHashSet<>();
        final List<Map<String, Object>> raised = new ArrayList<>();
        request.path("items").fields().forEachRemaining(item -> {
            final String recorded = vehicle.path("assets").path(item.getKey()).asText(null);
            if (!item.getValue().asText().equals(recorded)) {
                disputed.add(item.getKey());
                final Map<String, Object> ticket = new LinkedHashMap<>();
                ticket.put("ticketId", ticketIds.incrementAndGet());
                ticket.put("ticketType", item.getKey());
                ticket.put("ticketStatus", "OPEN");
                raised.add(ticket);
                final Map<String, Object> shown = new LinkedHashMap<>(ticket);
                shown.put("vehicleNumber", vehicleNumber);
                shown.put("handoverId", request.path("handoverId").asText(null));
                shown.put("handedOverStatus", item.getValue().asText());
                shown.put("recordedStatus", recorded);
                tickets.put((Long) ticket.get("ticketId"), shown);
            }
        });
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("handoverId", request.path("handoverId").isNumber() ? request.get("handoverId").asLong() : null);
        answer.put("vehicleNumber", vehicleNumber);
        answer.put("handoverStatus", disputed.isEmpty() ? "COMPLETED" : "CONFLICT");
        answer.put("ticketInfoList", raised);
        answer.put("disputedItemList", disputed);
        send(exchange, 200, success(answer));
    }

    private static Map<String, Object> success(final Object response) {
        final Map<String, Object> answer = ok(response);
        answer.put("status", "SUCCESS");
        return answer;
    }

    private static Map<String, Object> unknown(final String vehicleNumber) {
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "FAILURE");
        answer.put("errorMessage", "no vehicle " + vehicleNumber);
        return answer;
    }
}
