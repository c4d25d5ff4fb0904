// Stand-in server for the invoicing service (a host that can't be had here), on 127.0.0.1,
// answering the billing service's plain REST call: POST /master/invoice/trip/document takes a
// trip's zipped documents {tripId, taskId, documentUrl}, keeps the URL for the trip (documentUrls)
// and answers true; a body without tripId or documentUrl is refused (400). POST
// /master/invoice/gst/rule/{clientcode}/v2 (a JSON list of trips {id, ...}) answers each trip by its
// id: this stand-in holds no GST rules and no mailing addresses, so no rule result and mailing off
// (the billing service then takes the client's one address of the trip's state from CMS).
package standins.billing;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InvoiceStandin extends JsonServer {

    private final Map<Long, String> documentUrls = new ConcurrentHashMap<>();

    private InvoiceStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static InvoiceStandin start(final int port) throws IOException {
        return new InvoiceStandin(port);
    }

    /** The documents' zip URL of each trip (journey id) the billing service shared. */
    public Map<Long, String> documentUrls() {
        return new LinkedHashMap<>(documentUrls);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if (method.equals("POST") && path.equals("/master/invoice/trip/document")) {
            final JsonNode document = MAPPER.readTree(body(exchange));
            if (!document.hasNonNull("tripId") || !document.hasNonNull("documentUrl")) {
                send(exchange, 400, error(400, "tripId and documentUrl are required"));
                return;
            }
            documentUrls.put(document.path("tripId").asLong(), document.path("documentUrl").asText());
            send(exchange, 200, ok(true));
        } else if (method.equals("POST") && path.startsWith("/master/invoice/gst/rule/") && path.endsWith("/v2")) {
            final List<Map<String, Object>> answers = new java.util.ArrayList<>();
            for (final JsonNode trip : MAPPER.readTree(body(exchange))) {
                final Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("id", trip.path("id").asText());
                answer.put("mailingAddressEnabled", false);
                answers.add(answer);
            }
            send(exchange, 200, ok(answers));
        } else {
            send(exchange, 404, error(404, "no such resource " + path));
        }
    }
}
