// Stand-in server for the CMS service (contract management; a host that can't be had here), on
// 127.0.0.1, answering the billing service's calls: GET /meta/servicetypes gives the service
// types open to the business named in the Business header (all of them when it names none);
// GET /master/clients/{code} and /master/clients/{code}/properties answer from the clients
// registered with addClient; POST /master/clients/validate (a JSON list of codes) answers true
// when every code is a registered client, else 400.
package standins.billing;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CmsStandin extends JsonServer {

    private static final List<String> SERVICE_TYPES = Arrays.asList("PRIME", "GREEN");

    private final Map<String, Map<String, Object>> clients = new ConcurrentHashMap<>();

    private CmsStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static CmsStandin start(final int port) throws IOException {
        return new CmsStandin(port);
    }

    /** Registers a client with its code and name. */
    public CmsStandin addClient(final String code, final String name) {
        final Map<String, Object> client = new LinkedHashMap<>();
        client.put("code", code);
        client.put("name", name);
        clients.put(code, client);
        return this;
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if (path.equals("/meta/servicetypes")) {
            final String business = exchange.getRequestHeaders().getFirst("Business");
            if (business == null || business.isEmpty()) {
                send(exchange, 200, ok(SERVICE_TYPES));
            } else if (SERVICE_TYPES.contains(business)) {
                send(exchange, 200, ok(Arrays.asList(business)));
            } else {
                send(exchange, 400, error(400, "unknown business " + business));
            }
        } else if (path.equals("/master/clients/validate") && method.equals("POST")) {
            final List<String> unknown = new ArrayList<>();
            for (final JsonNode code : MAPPER.readTree(body(exchange))) {
                if (!clients.containsKey(code.asText())) {
                    unknown.add(code.asText());
                }
            }
            if (unknown.isEmpty()) {
                send(exchange, 200, ok(true));
            } else {
                send(exchange, 400, error(400, "unknown client codes " + unknown));
            }
        } else if (path.startsWith("/master/clients/")) {
            final String[] parts = path.substring("/master/clients/".length()).split("/");
            final Map<String, Object> client = clients.get(parts[0]);
            if (client == null) {
                send(exchange, 404, error(404, "no client " + parts[0]));
            } else if (parts.length == 1) {
                send(exchange, 200, ok(client));
            } else if (parts.length == 2 && parts[1].equals("properties")) {
                final Map<String, Object> properties = new LinkedHashMap<>();
                properties.put("clientCode", parts[0]);
                send(exchange, 200, ok(properties));
            } else {
                send(exchange, 404, error(404, "no such resource " + path));
            }
        } else {
            send(exchange, 404, error(404, "no such resource " + path));
        }
    }

    public static void main(final String[] args) throws IOException {
        final CmsStandin cms = start(args.length > 0 ? Integer.parseInt(args[0]) : 8101);
        System.out.println("CMS stand-in on " + cms.getUrl());
    }
}
