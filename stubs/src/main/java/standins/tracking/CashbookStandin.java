// Stand-in server for the cashbook service (cash given to and taken from pilots; a host that can't
// be had here), on 127.0.0.1, answering the pilot tracking core's calls (009: `cashbook.base.url`,
// `cashbook.txn.details`) and the vehicle tracking library's cash tracking (010: its `cashbook.*`
// URLs). It starts with the route expenses, client warehouse loading charges and hub cash sessions
// of cashbook.json (resources standins/tracking) and keeps the transactions made with it.
// Transactions (POST /transaction/details, also with a trailing "/": a JSON transaction {fromUserId,
// toUserId, createdBy, flowType, amount, categoryName, vehicleNumber, dutyId, ...; and for the
// pilot side: pilotId, activityId, paymentMode (CASHLESS), debitAmount, transactionType,
// sectionName, tripCode, remarks; createdAt in epoch millis, now when missing}) answer the
// transaction with its new id. POST /transaction/list takes a JSON list of them the same way.
// - GET /transaction/details/{id}; GET /transaction/list?ids=1,2: the transactions;
// - POST /transaction/details/{id}/files keeps the size of the uploaded body on the transaction
//   (uploadedBytes) and answers [transaction];
// - POST /transaction/_debits?startDate=&endDate= (a JSON list of pilot ids): the debits
//   (transactions with pilotId and debitAmount) made in that time, as [{pilotId, debitAmount,
//   cashTransactionId, transactionType, transactionCreatedAt, transactionDoneByUserId, sectionName,
//   vehicleNumber, tripCode, debitRemarks}];
// - POST /transaction/payout_adjustment ([{pilotId, dutyId, payoutAdjustmentDTOs [{amount,
//   category}]}]) records one PAYOUT_ADJUSTMENT transaction per pilot and duty and answers [{pilotId,
//   status}];
// - GET /transaction/details/pilot_dry_run_amount/{activityId}: the amount given for the activity
//   (empty when none); POST .../pilot_dry_run_amount/approve/{activityId} approves it (false when
//   there is none);
// - GET /payments/cashless-advance-for-duty/{dutyId} and /expense/cashless-history/{pilotId}:
//   {response: true/false}, whether a CASHLESS transaction was made for the duty / for the pilot;
// - GET /route/via?sourceType=&sourceId=&destinationType=&destinationId=: the via names of the
//   routes between the two nodes; POST /route/expense-breakup (a JSON list of node pairs {source,
//   destination, via, isNextTrip}): {tripExpenseList, loadingUnloadingExpenseList,
//   advanceAmountDTOList} of the pairs' routes and warehouses (the advance of a pair is the sum of
//   its route's approved expenses); PUT /route registers a route {source, destination, via,
//   expenses};
// - GET /session/hub/{hubCode}?timestamp=: the cash session {userId, userName, startTimestamp} of the
//   hub open at that time (the latest started before it); PUT /session/hub/{hubCode} ({userId,
//   userName, startTimestamp}) opens one;
// - GET /fav-collection?tripIds=1,2: the FAV collections registered for those trips with PUT
//   /fav-collection/{tripId} ({tripCode, favCollectionAmount, favCollectedAmount, reasons}).
// Paths are read with repeated slashes taken as one. Any other path answers 404.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standins.billing.JsonServer;

public class CashbookStandin extends JsonServer {

    private final Map<Long, ObjectNode> transactions = new ConcurrentHashMap<>();
    private final AtomicLong transactionIds = new AtomicLong(System.currentTimeMillis());
    private final List<JsonNode> routes = new CopyOnWriteArrayList<>();
    private final List<JsonNode> loadingCharges = new CopyOnWriteArrayList<>();
    private final List<JsonNode> hubSessions = new CopyOnWriteArrayList<>();
    private final Map<String, JsonNode> favCollections = new ConcurrentHashMap<>();

    private CashbookStandin(final int port) throws IOException {
        super(port);
        final JsonNode seed;
        try (InputStream in = CashbookStandin.class.getResourceAsStream("/standins/tracking/cashbook.json")) {
            seed = MAPPER.readTree(in);
        }
        seed.path("routes").forEach(routes::add);
        seed.path("loadingCharges").forEach(loadingCharges::add);
        seed.path("hubSessions").forEach(hubSessions::add);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static CashbookStandin start(final int port) throws IOException {
        return new CashbookStandin(port);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String rawPath,
                          final Map<String, List<String>> query) throws IOException {
        final String path = exchange.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/")
                .replaceAll("(.)/$", "$1");
        final String[] parts = path.split("/");
        final String last = parts[parts.length - 1];
        if ("POST".equals(method) && "/transaction/details".equals(path)) {
            send(exchange, 200, create((ObjectNode) MAPPER.readTree(body(exchange))));
        } else if ("POST".equals(method) && "/transaction/list".equals(path)) {
            final List<ObjectNode> created = new ArrayList<>();
            for (final JsonNode transaction : MAPPER.readTree(body(exchange))) {
                created.add(create((ObjectNode) transaction));
            }
            send(exchange, 200, created);
        } else if ("GET".equals(method) && path.matches("/transaction/details/\\d+")) {
            final ObjectNode transaction = transactions.get(Long.valueOf(last));
            send(exchange, null == transaction ? 404 : 200, null == transaction ? error(404, "no transaction " + last) : transaction);
        } else if ("GET".equals(method) && "/transaction/list".equals(path)) {
            final List<ObjectNode> found = new ArrayList<>();
            for (final String id : query.getOrDefault("ids", new ArrayList<>())) {
                final ObjectNode transaction = transactions.get(Long.valueOf(id.trim()));
                if (null != transaction) {
                    found.add(transaction);
                }
            }
            send(exchange, 200, found);
        } else if ("POST".equals(method) && path.matches("/transaction/details/\\d+/files")) {
            final ObjectNode transaction = transactions.get(Long.valueOf(parts[3]));
            if (null == transaction) {
                send(exchange, 404, error(404, "no transaction " + parts[3]));
                return;
            }
            transaction.put("uploadedBytes", transaction.path("uploadedBytes").asLong() + body(exchange).length);
            send(exchange, 200, new Object[] {transaction});
        } else if ("POST".equals(method) && "/transaction/_debits".equals(path)) {
            send(exchange, 200, debits(MAPPER.readTree(body(exchange)),
                    Long.parseLong(first(query, "startDate")), Long.parseLong(first(query, "endDate"))));
        } else if ("POST".equals(method) && "/transaction/payout_adjustment".equals(path)) {
            final List<Map<String, Object>> answer = new ArrayList<>();
            for (final JsonNode request : MAPPER.readTree(body(exchange))) {
                double amount = 0;
                for (final JsonNode adjustment : request.path("payoutAdjustmentDTOs")) {
                    amount += adjustment.path("amount").asDouble();
                }
                final ObjectNode transaction = MAPPER.createObjectNode();
                transaction.put("categoryName", "PAYOUT_ADJUSTMENT");
                transaction.set("pilotId", request.get("pilotId"));
                transaction.set("dutyId", request.get("dutyId"));
                transaction.put("amount", amount);
                transaction.set("adjustments", request.path("payoutAdjustmentDTOs"));
                create(transaction);
                final Map<String, Object> status = new LinkedHashMap<>();
                status.put("pilotId", request.get("pilotId"));
                status.put("status", true);
                answer.add(status);
            }
            send(exchange, 200, answer);
        } else if ("GET".equals(method) && path.matches("/transaction/details/pilot_dry_run_amount/\\d+")) {
            final List<ObjectNode> given = forActivity(Long.parseLong(last));
            if (given.isEmpty()) {
                sendBytes(exchange, 200, new byte[0]);
            } else {
                send(exchange, 200, given.stream().mapToDouble(t -> t.path("amount").asDouble()).sum());
            }
        } else if ("POST".equals(method) && path.matches("/transaction/details/pilot_dry_run_amount/approve/\\d+")) {
            final List<ObjectNode> given = forActivity(Long.parseLong(last));
            given.forEach(t -> t.put("approvalStatus", "APPROVED"));
            send(exchange, 200, !given.isEmpty());
        } else if ("GET".equals(method) && path.matches("/payments/cashless-advance-for-duty/\\d+")) {
            send(exchange, 200, ok(transactions.values().stream().anyMatch(t -> isCashless(t)
                    && last.equals(t.path("dutyId").asText()))));
        } else if ("GET".equals(method) && path.matches("/expense/cashless-history/\\d+")) {
            send(exchange, 200, ok(transactions.values().stream().anyMatch(t -> isCashless(t)
                    && (last.equals(t.path("pilotId").asText())
                        || t.path("toUserId").asText("").replaceAll("[\\[\\] ]", "").matches("(.*,)?" + last + "(,.*)?")))));
        } else if ("GET".equals(method) && "/route/via".equals(path)) {
            final List<String> vias = new ArrayList<>();
            for (final JsonNode route : routes) {
                if (isNode(route.path("source"), first(query, "sourceType"), first(query, "sourceId"))
                        && isNode(route.path("destination"), first(query, "destinationType"), first(query, "destinationId"))
                        && route.hasNonNull("via")) {
                    vias.add(route.get("via").asText());
                }
            }
            send(exchange, 200, vias);
        } else if ("PUT".equals(method) && "/route".equals(path)) {
            final JsonNode route = MAPPER.readTree(body(exchange));
            routes.add(route);
            send(exchange, 200, route);
        } else if ("POST".equals(method) && "/route/expense-breakup".equals(path)) {
            send(exchange, 200, expenseBreakup(MAPPER.readTree(body(exchange))));
        } else if (path.matches("/session/hub/[^/]+")) {
            if ("PUT".equals(method)) {
                final ObjectNode session = (ObjectNode) MAPPER.readTree(body(exchange));
                session.put("hubCode", last);
                if (!session.hasNonNull("startTimestamp")) {
                    session.put("startTimestamp", System.currentTimeMillis());
                }
                hubSessions.add(session);
                send(exchange, 200, session);
                return;
            }
            final long at = null == first(query, "timestamp") ? System.currentTimeMillis() : Long.parseLong(first(query, "timestamp"));
            JsonNode open = null;
            for (final JsonNode session : hubSessions) {
                final long started = session.path("startTimestamp").asLong();
                if (last.equals(session.path("hubCode").asText()) && started <= at
                        && (null == open || started >= open.path("startTimestamp").asLong())) {
                    open = session;
                }
            }
            if (null == open) {
                send(exchange, 404, error(404, "no cash session of hub " + last + " at " + at));
                return;
            }
            final Map<String, Object> session = new LinkedHashMap<>();
            session.put("userId", open.path("userId").asLong());
            session.put("userName", open.path("userName").asText(null));
            session.put("startTimestamp", open.path("startTimestamp").asLong());
            send(exchange, 200, session);
        } else if ("PUT".equals(method) && path.matches("/fav-collection/\\d+")) {
            final JsonNode collection = MAPPER.readTree(body(exchange));
            favCollections.put(last, collection);
            send(exchange, 200, collection);
        } else if ("GET".equals(method) && "/fav-collection".equals(path)) {
            final List<JsonNode> found = new ArrayList<>();
            for (final String tripId : query.getOrDefault("tripIds", new ArrayList<>())) {
                if (favCollections.containsKey(tripId.trim())) {
                    found.add(favCollections.get(tripId.trim()));
                }
            }
            send(exchange, 200, found);
        } else {
            send(exchange, 404, error(404, "the cashbook stand-in does not serve " + method + " " + path));
        }
    }

    private ObjectNode create(final ObjectNode transaction) {
        final long id = transactionIds.incrementAndGet();
        transaction.put("id", id);
        if (!transaction.hasNonNull("createdAt")) {
            transaction.put("createdAt", System.currentTimeMillis());
        }
        transactions.put(id, transaction);
        return transaction;
    }

    private static boolean isCashless(final JsonNode transaction) {
        return "CASHLESS".equals(transaction.path("paymentMode").asText());
    }

    private List<ObjectNode> forActivity(final long activityId) {
        final List<ObjectNode> given = new ArrayList<>();
        transactions.values().forEach(t -> {
            if (t.path("activityId").asLong(-1) == activityId) {
                given.add(t);
            }
        });
        return given;
    }

    private List<Map<String, Object>> debits(final JsonNode pilotIds, final long from, final long to) {
        final List<String> pilots = new ArrayList<>();
        pilotIds.forEach(id -> pilots.add(id.asText()));
        final List<Map<String, Object>> debits = new ArrayList<>();
        for (final ObjectNode t : transactions.values()) {
            final long createdAt = t.path("createdAt").asLong();
            if (t.hasNonNull("debitAmount") && pilots.contains(t.path("pilotId").asText())
                    && createdAt >= from && createdAt <= to) {
                final Map<String, Object> debit = new LinkedHashMap<>();
                debit.put("pilotId", t.path("pilotId").asLong());
                debit.put("debitAmount", t.path("debitAmount").asDouble());
                debit.put("cashTransactionId", t.path("id").asLong());
                debit.put("transactionType", t.path("transactionType").asText(null));
                debit.put("transactionCreatedAt", createdAt);
                debit.put("transactionDoneByUserId", t.hasNonNull("createdBy") ? t.get("createdBy").asLong() : null);
                debit.put("sectionName", t.path("sectionName").asText(null));
                debit.put("vehicleNumber", t.path("vehicleNumber").asText(null));
                debit.put("tripCode", t.path("tripCode").asText(null));
                debit.put("debitRemarks", t.path("remarks").asText(null));
                debits.add(debit);
            }
        }
        return debits;
    }

    private static boolean isNode(final JsonNode node, final String type, final String id) {
        return node.path("nodeType").asText().equals(type) && node.path("nodeId").asText().equals(id);
    }

    private static boolean sameNode(final JsonNode a, final JsonNode b) {
        return isNode(a, b.path("nodeType").asText(), b.path("nodeId").asText());
    }

    private Map<String, Object> expenseBreakup(final JsonNode pairs) {
        final ArrayNode tripExpenses = MAPPER.createArrayNode();
        final ArrayNode loading = MAPPER.createArrayNode();
        final ArrayNode advances = MAPPER.createArrayNode();
        for (final JsonNode pair : pairs) {
            for (final JsonNode route : routes) {
                if (sameNode(route.path("source"), pair.path("source"))
                        && sameNode(route.path("destination"), pair.path("destination"))
                        && (!pair.hasNonNull("via") || pair.get("via").asText().equals(route.path("via").asText()))) {
                    double advance = 0;
                    for (final JsonNode expense : route.path("expenses")) {
                        advance += expense.path("approvedAmount").asDouble();
                    }
                    final ObjectNode expenses = tripExpenses.addObject();
                    expenses.set("pairDTO", pair);
                    expenses.set("tripExpenseList", route.path("expenses"));
                    advances.addObject().put("approvedAmount", advance).set("pairDTO", pair);
                    break;
                }
            }
            for (final String end : new String[] {"source", "destination"}) {
                for (final JsonNode charge : loadingCharges) {
                    if (sameNode(charge, pair.path(end))) {
                        final ObjectNode entry = loading.addObject();
                        entry.set("nodeDTO", pair.path(end));
                        entry.set("loadingUnloadingExpenseDTO", charge);
                    }
                }
            }
        }
        final Map<String, Object> breakup = new LinkedHashMap<>();
        breakup.put("tripExpenseList", tripExpenses);
        breakup.put("loadingUnloadingExpenseList", loading);
        breakup.put("advanceAmountDTOList", advances);
        return breakup;
    }
}
