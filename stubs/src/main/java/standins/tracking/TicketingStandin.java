// Stand-in server for the ticketing service's REST look-ups (a host that can't be had here; ticket
// changes reach it as events on its SNS topic, which the SNS stand-in takes), on 127.0.0.1,
// answering the pilot tracking core's calls (`ticketing.service.url`) from the tickets registered
// with PUT /ticket ({ticketType, ticketState, ticketStage, generatorId, generatorTicketKey,
// generatorTicketId, metaData {key: value}, createdAt (epoch millis, now when missing)}; the answer
// is the ticket with its new ticketId):
// - POST /ticket/meta-info ({ticketType, createdAfter, createdBefore, ticketStates, metadataFilter
//   {key: [values]}}; a null field does not filter): [{ticketId, generatorId, metaData}];
// - POST /ticket/data ({ticketType, generatorTicketKey, generatorTicketIds, metadataFilter,
//   ticketStages, ticketStates}): [{ticketId, ticketType, ticketStage, ticketState,
//   generatorTicketKey, generatorTicketId}].
// Any other path answers 404 in the services' error form.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standins.billing.JsonServer;

public class TicketingStandin extends JsonServer {

    private final List<ObjectNode> tickets = new CopyOnWriteArrayList<>();
    private final AtomicLong ticketIds = new AtomicLong(System.currentTimeMillis());

    private TicketingStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static TicketingStandin start(final int port) throws IOException {
        return new TicketingStandin(port);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if ("PUT".equals(method) && "/ticket".equals(path)) {
            final ObjectNode ticket = (ObjectNode) MAPPER.readTree(body(exchange));
            ticket.put("ticketId", ticketIds.incrementAndGet());
            if (!ticket.hasNonNull("createdAt")) {
                ticket.put("createdAt", System.currentTimeMillis());
            }
            tickets.add(ticket);
            send(exchange, 200, ticket);
        } else if ("POST".equals(method) && "/ticket/meta-info".equals(path)) {
            final JsonNode filter = MAPPER.readTree(body(exchange));
            final List<Map<String, Object>> answer = new ArrayList<>();
            for (final ObjectNode ticket : tickets) {
                final long createdAt = ticket.path("createdAt").asLong();
                if (matches(ticket, filter)
                        && (!filter.hasNonNull("createdAfter") || createdAt >= filter.get("createdAfter").asLong())
                        && (!filter.hasNonNull("createdBefore") || createdAt <= filter.get("createdBefore").asLong())) {
                    final Map<String, Object> info = new LinkedHashMap<>();
                    info.put("ticketId", ticket.get("ticketId").asLong());
                    info.put("generatorId", ticket.get("generatorId"));
                    info.put("metaData", ticket.get("metaData"));
                    answer.add(info);
                }
            }
            send(exchange, 200, answer);
        } else if ("POST".equals(method) && "/ticket/data".equals(path)) {
            final JsonNode filter = MAPPER.readTree(body(exchange));
            final List<Map<String, Object>> answer = new ArrayList<>();
            for (final ObjectNode ticket : tickets) {
                if (matches(ticket, filter)
                        && in(ticket.path("ticketStage"), filter.get("ticketStages"))
                        && in(ticket.path("generatorTicketId"), filter.get("generatorTicketIds"))
                        && (!filter.hasNonNull("generatorTicketKey")
                            || filter.get("generatorTicketKey").asText().equals(ticket.path("generatorTicketKey").asText()))) {
                    final Map<String, Object> data = new LinkedHashMap<>();
                    for (final String field : new String[] {"ticketId", "ticketType", "ticketStage", "ticketState",
                            "generatorTicketKey", "generatorTicketId"}) {
                        data.put(field, ticket.get(field));
                    }
                    answer.add(data);
                }
            }
            send(exchange, 200, answer);
        } else {
            send(exchange, 404, error(404, "the ticketing stand-in does not serve " + method + " " + path));
        }
    }

    /** Type, state and metadata filters, each passing when the filter leaves it out. */
    private static boolean matches(final ObjectNode ticket, final JsonNode filter) {
        if (filter.hasNonNull("ticketType") && !filter.get("ticketType").asText().equals(ticket.path("ticketType").asText())) {
            return false;
        }
        if (!in(ticket.path("ticketState"), filter.get("ticketStates"))) {
            return false;
        }
        final JsonNode metadataFilter = filter.get("metadataFilter");
        if (null != metadataFilter && !metadataFilter.isNull()) {
            for (final Iterator<Map.Entry<String, JsonNode>> it = metadataFilter.fields(); it.hasNext(); ) {
                final Map.Entry<String, JsonNode> entry = it.next();
                if (!in(ticket.path("metaData").path(entry.getKey()), entry.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean in(final JsonNode value, final JsonNode allowed) {
        if (null == allowed || allowed.isNull()) {
            return true;
        }
        for (final JsonNode each : allowed) {
            if (each.asText().equals(value.asText())) {
                return true;
            }
        }
        return false;
    }
}
