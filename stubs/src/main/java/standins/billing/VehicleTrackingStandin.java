// Stand-in server for the vehicle tracking service (a host that can't be had here), on 127.0.0.1,
// answering the billing service's calls: POST /pod/digitize/update_fields and POST
// /internal/cms/pod/update_fields take a JSON list of journey ids whose POD data-capture fields are
// to be fetched again, note them (journeysToRefresh) and answer how many were taken; GET
// /master/location/hub/all answers the hubs registered with addHub as {code, name, cityCode}.
package standins.billing;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VehicleTrackingStandin extends JsonServer {

    private final List<String> journeysToRefresh = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> hubs = new CopyOnWriteArrayList<>();

    private VehicleTrackingStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static VehicleTrackingStandin start(final int port) throws IOException {
        return new VehicleTrackingStandin(port);
    }

    /** Registers a hub with its code, name and city code. */
    public VehicleTrackingStandin addHub(final String code, final String name, final String cityCode) {
        final Map<String, String> hub = new LinkedHashMap<>();
        hub.put("code", code);
        hub.put("name", name);
        hub.put("cityCode", cityCode);
        hubs.add(hub);
        return this;
    }

    /** The journey ids sent for a POD field refresh, in the order they came. */
    public List<String> journeysToRefresh() {
        return new ArrayList<>(journeysToRefresh);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if (method.equals("POST") && (path.equals("/pod/digitize/update_fields")
                || path.equals("/internal/cms/pod/update_fields"))) {
            final JsonNode journeys = MAPPER.readTree(body(exchange));
            if (!journeys.isArray()) {
                send(exchange, 400, error(400, "a list of journey ids is expected"));
                return;
            }
            journeys.forEach(journey -> journeysToRefresh.add(journey.asText()));
            send(exchange, 200, ok(journeys.size()));
        } else if (method.equals("GET") && path.equals("/master/location/hub/all")) {
            send(exchange, 200, hubs);
        } else {
            send(exchange, 404, error(404, "no such resource " + path));
        }
    }
}
