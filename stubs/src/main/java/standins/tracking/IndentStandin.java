// Stand-in server for the planning service's indent and order look-ups (a host that can't be had
// here), on 127.0.0.1, answering the pilot tracking core's IndentService (`planning.url`) from the
// indents registered with PUT /indents/{id}: {vehicleType, oneWayContractRouteCode, orderId,
// paymentConfirmed, lineHaulTripIds [...]}:
// - GET /indents/{id}: {id, vehicleType, oneWayContractRouteCode} (404 for an unknown indent);
// - GET /external/vyom/trip-details?tripIds=1,2: {response: {lineHaulTripVyomOrderDtoMap: {tripId:
//   {lineHaulTripId, orderId, placementOnHold, placementOnHoldMessage}}}} for each trip of a
//   registered indent; placement is on hold while the order's payment is not confirmed.
// Paths are read with repeated slashes taken as one. Any other path answers 404.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standins.billing.JsonServer;

public class IndentStandin extends JsonServer {

    private final Map<Long, ObjectNode> indents = new ConcurrentHashMap<>();

    private IndentStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static IndentStandin start(final int port) throws IOException {
        return new IndentStandin(port);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String rawPath,
                          final Map<String, List<String>> query) throws IOException {
        final String path = exchange.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/");
        if (path.matches("/indents/\\d+")) {
            final Long id = Long.valueOf(path.substring("/indents/".length()));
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
        } else if ("GET".equals(method) && "/external/vyom/trip-details".equals(path)) {
            final Map<Long, Object> orders = new LinkedHashMap<>();
            for (final String tripId : query.getOrDefault("tripIds", new java.util.ArrayList<>())) {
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
        } else {
            send(exchange, 404, error(404, "the indent stand-in does not serve " + method + " " + path));
        }
    }
}
