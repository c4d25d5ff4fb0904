// Stand-in server for the e-way bill service (`vyom.eway_bill_internal_url`, a host that can't be
// had here), on 127.0.0.1. E-way bills are registered with PUT /detail/{ewbNumber}: {generatedDate,
// validityDate (epoch millis), fromUser and toUser {name, gstin, locationDetailDto {placeOfBusiness,
// address, pinCode, stateCode}}, itemDetails, totalTaxableValue}. POST /detail ({ewbNumber,
// clientTransactionRef, account {userName, password, userGstin}, validity}, with the headers
// clientid and clientkey) answers {clientTransactionReferenceNo, status, isCached, message,
// details {ewayBillNo, generatedDate, validityDate, lastUpdatedDate, isValid, ewayBillDetail
// {fromUser, toUser, itemDetails, totalTaxableValue}}}: status SUCCESS for a registered bill
// (isValid while its validity date is ahead), FAILURE with no details for an unknown one; a request
// without the client headers or the account's user name and password is refused (401).
// Any other path answers 404 in the services' error form.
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

public class EwayBillStandin extends JsonServer {

    private final Map<String, ObjectNode> ewayBills = new ConcurrentHashMap<>();

    private EwayBillStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static EwayBillStandin start(final int port) throws IOException {
        return new EwayBillStandin(port);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if ("PUT".equals(method) && path.startsWith("/detail/")) {
            final ObjectNode ewayBill = (ObjectNode) MAPPER.readTree(body(exchange));
            ewayBill.put("lastUpdatedDate", System.currentTimeMillis());
            ewayBills.put(path.substring("/detail/".length()), ewayBill);
            send(exchange, 200, ewayBill);
        } else if ("POST".equals(method) && "/detail".equals(path)) {
            final JsonNode request = MAPPER.readTree(body(exchange));
            final JsonNode account = request.path("account");
            if (isBlank(exchange.getRequestHeaders().getFirst("clientid"))
                    || isBlank(exchange.getRequestHeaders().getFirst("clientkey"))
                    || isBlank(account.path("userName").asText(null)) || isBlank(account.path("password").asText(null))) {
                send(exchange, 401, error(401, "client and account credentials are required"));
                return;
            }
            final String number = request.path("ewbNumber").asText();
            final ObjectNode ewayBill = ewayBills.get(number);
            final Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("clientTransactionReferenceNo", request.path("clientTransactionRef").asText(null));
            answer.put("isCached", false);
            if (null == ewayBill) {
                answer.put("status", "FAILURE");
                answer.put("message", "no e-way bill " + number);
            } else {
                final Map<String, Object> detail = new LinkedHashMap<>();
                for (final String field : new String[] {"fromUser", "toUser", "itemDetails", "totalTaxableValue"}) {
                    detail.put(field, ewayBill.get(field));
                }
                final Map<String, Object> details = new LinkedHashMap<>();
                details.put("ewayBillNo", number);
                details.put("generatedDate", ewayBill.get("generatedDate"));
                details.put("validityDate", ewayBill.get("validityDate"));
                details.put("lastUpdatedDate", ewayBill.get("lastUpdatedDate"));
                details.put("isValid", ewayBill.path("validityDate").asLong() > System.currentTimeMillis());
                details.put("ewayBillDetail", detail);
                answer.put("status", "SUCCESS");
                answer.put("message", "e-way bill " + number);
                answer.put("details", details);
            }
            send(exchange, 200, answer);
        } else {
            send(exchange, 404, error(404, "the e-way bill stand-in does not serve " + method + " " + path));
        }
    }

    private static boolean isBlank(final String value) {
        return null == value || value.trim().isEmpty();
    }
}
