// Stand-in server for the CMS service (contract management; a host that can't be had here), on
// 127.0.0.1, answering the billing service's calls: GET /meta/servicetypes gives the service
// types open to the business named in the Business header (all of them when it names none);
// GET /master/clients/{code} (code, name, managerName, managerEmail) and
// /master/clients/{code}/properties answer from the clients registered with addClient; POST
// /master/clients/validate (a JSON list of codes) answers true when every code is a registered
// client, else 400. Contract routes are registered with
// addContractRoute or POST /master/primecontractroutes (JSON: code, clientCode, vehicleType,
// chargeBasis, freightCharges, routeDistance, tripType, freightType, serviceType, contractCode, returnCode, cities [{code,
// name}] in visiting order, attributes {name: value} of the client contract); GET
// /master/primecontractroutes/{code} answers the route with its client contract, built from them
// (not found for a caller whose Business header names another service). GET
// /master/clientcontracts/customfields?clientcode=&servicetype= answers the custom POD and client
// field names (attributes ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_NAME and
// ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_NAME) of the client's contract routes of that service
// (null payload when it has none: no active contract); GET /master/clients/{code}/addresses/hash?state=
// &addresstype= answers the client's addresses of that state and type (addClientAddress), by hash;
// GET /master/primecontractroutes/attachable?clientcode=&triptype=&freighttype=&vehicletype=
// &citycodes=&placementtime= answers the codes of the registered routes of the Business header's
// service that match them all (cities comma separated, in visiting order), for a placement before
// the contract's expiry.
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
    private final Map<String, JsonNode> contractRoutes = new ConcurrentHashMap<>();
    /** client code -> addresses {hash, state, addressType}. */
    private final Map<String, List<Map<String, String>>> addresses = new ConcurrentHashMap<>();

    private CmsStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static CmsStandin start(final int port) throws IOException {
        return new CmsStandin(port);
    }

    /** Registers a client with its code and name. */
    public CmsStandin addClient(final String code, final String name) {
        return addClient(code, name, null, null);
    }

    /** Registers a client with its code, name and the name and mail address of its manager. */
    public CmsStandin addClient(final String code, final String name, final String managerName,
                                final String managerEmail) {
        final Map<String, Object> client = new LinkedHashMap<>();
        client.put("code", code);
        client.put("name", name);
        client.put("managerName", managerName);
        client.put("managerEmail", managerEmail);
        clients.put(code, client);
        return this;
    }

    /** Registers an address of a client: its state, type (BILLING or MAILING) and address hash. */
    public CmsStandin addClientAddress(final String code, final String state, final String addressType,
                                       final String hash) {
        final Map<String, String> address = new LinkedHashMap<>();
        address.put("hash", hash);
        address.put("state", state);
        address.put("addressType", addressType);
        addresses.computeIfAbsent(code, c -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(address);
        return this;
    }

    /**
     * Registers a one-way contractual route of a registered client: its code, vehicle type, freight
     * per trip, the cities (code, name pairs) in visiting order and the contract's attributes.
     */
    public CmsStandin addContractRoute(final String code, final String clientCode, final String vehicleType,
                                       final String freightCharges, final List<String[]> cities,
                                       final Map<String, String> attributes) {
        final Map<String, Object> route = new LinkedHashMap<>();
        route.put("code", code);
        route.put("clientCode", clientCode);
        route.put("vehicleType", vehicleType);
        route.put("freightCharges", freightCharges);
        final List<Map<String, String>> nodes = new ArrayList<>();
        for (final String[] city : cities) {
            final Map<String, String> node = new LinkedHashMap<>();
            node.put("code", city[0]);
            node.put("name", city[1]);
            nodes.add(node);
        }
        route.put("cities", nodes);
        route.put("attributes", attributes);
        contractRoutes.put(code, MAPPER.valueToTree(route));
        return this;
    }

    /** The route with its client contract, in the form of the CMS library's PrimeContractRouteFullDetailDTO. */
    private Map<String, Object> fullDetail(final JsonNode route, final String business) {
        final String clientCode = route.path("clientCode").asText();
        final Map<String, Object> client = clients.get(clientCode);
        final Map<String, Object> contract = new LinkedHashMap<>();
        contract.put("code", route.path("contractCode").asText("CON-" + clientCode + "-" + business));
        contract.put("clientCode", clientCode);
        contract.put("clientDTO", client);
        contract.put("serviceType", business);
        contract.put("billingCycle", "MONTHLY");
        contract.put("creditPeriod", 30);
        contract.put("expiryTimestamp", contractExpiry());
        final List<Map<String, Object>> attributes = new ArrayList<>();
        route.path("attributes").fields().forEachRemaining(attribute -> {
            final Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("name", attribute.getKey());
            dto.put("displayName", attribute.getKey());
            dto.put("value", attribute.getValue().asText());
            dto.put("sequence", 0);
            attributes.add(dto);
        });
        contract.put("attributes", attributes);
        final Map<String, Object> oneWay = new LinkedHashMap<>();
        oneWay.put("code", route.path("code").asText());
        oneWay.put("vehicleType", route.path("vehicleType").asText());
        oneWay.put("chargeBasis", route.path("chargeBasis").asText("Per Trip"));
        oneWay.put("freightCharges", new java.math.BigDecimal(route.path("freightCharges").asText()));
        oneWay.put("standardUomQuantity", 1);
        oneWay.put("greenTax", route.path("greenTax").asBoolean(false));
        final List<Map<String, Object>> nodes = new ArrayList<>();
        int sequence = 0;
        for (final JsonNode city : route.path("cities")) {
            final Map<String, Object> node = new LinkedHashMap<>();
            node.put("contractRouteSequence", sequence++);
            node.put("contractNodeCode", city.path("code").asText());
            node.put("contractNodeName", city.path("name").asText());
            nodes.add(node);
        }
        oneWay.put("primeContractRouteDetailDTOList", nodes);
        final Map<String, Object> tripType = new LinkedHashMap<>();
        tripType.put("contractCode", contract.get("code"));
        tripType.put("tripType", route.path("tripType").asText("ONE_WAY"));
        tripType.put("freightType", route.path("freightType").asText("CONTRACTUAL"));
        tripType.put("routeDistance", route.path("routeDistance").isMissingNode() ? null : route.path("routeDistance").asDouble());
        tripType.put("forceExpired", false);
        tripType.put("primeContractRouteDTOOneWay", oneWay);
        if (route.hasNonNull("returnCode")) {
            final Map<String, Object> roundTrip = new LinkedHashMap<>(oneWay);
            roundTrip.put("code", route.path("returnCode").asText());
            tripType.put("primeContractRouteDTORoundTrip", roundTrip);
        }
        tripType.put("attributes", new ArrayList<>());
        final Map<String, Object> fullDetail = new LinkedHashMap<>();
        fullDetail.put("clientContractDTO", contract);
        fullDetail.put("primeContractRouteTripTypeDTO", tripType);
        return fullDetail;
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
        } else if (path.equals("/master/primecontractroutes") && method.equals("POST")) {
            final JsonNode route = MAPPER.readTree(body(exchange));
            if (!clients.containsKey(route.path("clientCode").asText())) {
                send(exchange, 400, error(400, "unknown client " + route.path("clientCode").asText()));
            } else {
                contractRoutes.put(route.path("code").asText(), route);
                send(exchange, 200, ok(route.path("code").asText()));
            }
        } else if (path.equals("/master/primecontractroutes/attachable") && method.equals("GET")) {
            final String business = exchange.getRequestHeaders().getFirst("Business");
            final List<String> codes = new ArrayList<>();
            for (final JsonNode route : contractRoutes.values()) {
                final List<String> cities = new ArrayList<>();
                route.path("cities").forEach(city -> cities.add(city.path("code").asText()));
                if (route.path("clientCode").asText().equals(first(query, "clientcode"))
                        && route.path("serviceType").asText("PRIME").equals(business)
                        && route.path("tripType").asText("ONE_WAY").equals(first(query, "triptype"))
                        && route.path("freightType").asText("CONTRACTUAL").equals(first(query, "freighttype"))
                        && route.path("vehicleType").asText().equals(first(query, "vehicletype"))
                        && cities.equals(query.get("citycodes"))
                        && Long.parseLong(first(query, "placementtime")) < contractExpiry()) {
                    codes.add(route.path("code").asText());
                }
            }
            send(exchange, 200, ok(codes));
        } else if (path.startsWith("/master/primecontractroutes/") && method.equals("GET")) {
            final String code = path.substring("/master/primecontractroutes/".length());
            final JsonNode route = contractRoutes.get(code);
            // the route's service is the one it was registered with (PRIME unless named); a caller
            // naming another known business does not see it
            final String business = exchange.getRequestHeaders().getFirst("Business");
            final String serviceType = route == null ? null : route.path("serviceType").asText("PRIME");
            if (route == null || (SERVICE_TYPES.contains(business) && !business.equals(serviceType))) {
                send(exchange, 404, error(404, "no contract route " + code));
            } else {
                send(exchange, 200, ok(fullDetail(route, serviceType)));
            }
        } else if (path.equals("/master/clientcontracts/customfields") && method.equals("GET")) {
            final String clientCode = first(query, "clientcode");
            final String serviceType = first(query, "servicetype");
            Map<String, List<String>> fields = null;
            for (final JsonNode route : contractRoutes.values()) {
                if (route.path("clientCode").asText().equals(clientCode)
                        && route.path("serviceType").asText("PRIME").equals(serviceType)) {
                    if (fields == null) {
                        fields = new LinkedHashMap<>();
                        fields.put("customPodFields", new ArrayList<>());
                        fields.put("customClientFields", new ArrayList<>());
                    }
                    addNames(fields.get("customPodFields"), route.path("attributes").path("ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_NAME"));
                    addNames(fields.get("customClientFields"), route.path("attributes").path("ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_NAME"));
                }
            }
            send(exchange, 200, ok(fields));
        } else if (path.startsWith("/master/clients/") && path.endsWith("/addresses/hash") && method.equals("GET")) {
            final String code = path.substring("/master/clients/".length(), path.length() - "/addresses/hash".length());
            final Map<String, Map<String, Object>> byHash = new LinkedHashMap<>();
            for (final Map<String, String> address : addresses.getOrDefault(code, new ArrayList<>())) {
                if (address.get("state").equals(first(query, "state"))
                        && address.get("addressType").equals(first(query, "addresstype"))) {
                    byHash.put(address.get("hash"), new LinkedHashMap<>());
                }
            }
            send(exchange, 200, ok(byHash));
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

    /** A contract runs one year from the start of this year: its expiry, in epoch millis. */
    private static long contractExpiry() {
        return java.time.LocalDate.now().withDayOfYear(1).plusYears(1)
                .atStartOfDay(java.time.ZoneId.of("Asia/Kolkata")).toInstant().toEpochMilli();
    }

    /** Adds the field name an attribute holds, unless it is absent or listed. */
    private static void addNames(final List<String> names, final JsonNode attribute) {
        if (!attribute.isMissingNode() && !names.contains(attribute.asText())) {
            names.add(attribute.asText());
        }
    }

    public static void main(final String[] args) throws IOException {
        final CmsStandin cms = start(args.length > 0 ? Integer.parseInt(args[0]) : 8101);
        System.out.println("CMS stand-in on " + cms.getUrl());
    }
}
