// Stand-in server for the cashbook service (cash given to and taken from pilots; a host that can't
// be had here), on 127.0.0.1, answering the pilot tracking core's calls (009: `cashbook.base.url`,
// `cashbook.txn.details`) and the vehicle tracking library's cash tracking (010: its `cashbook.*`
// URLs). It starts with the route expenses, client warehouse loading charges, expense types and hub
// cash sessions of cashbook.json (resources standins/tracking) and keeps the transactions made and
// the expenses claimed with it.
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
//   /fav-collection/{tripId} ({tripCode, favCollectionAmount, favCollectedAmount, reasons});
// - GET /is-cwh-charge-to-be-paid?nodeId=&cwhType=&vehicleNumber=: {response: true} when the client
//   warehouse has a positive loading charge of that type (a charge without cwhType is of every
//   type); PUT /loading-charges/{nodeId} ({nodeName, charges, cwhType}) registers one;
// - POST /expense/_amount (RoundTripAmountRequestDto {vehicleNumber, toList, froList}): {response:
//   the sum of the approved expenses of the routes of its node pairs};
// - POST /expense/approve (SubmitOrEditExpenseDto {dutyId, tripId, pilotId, expenseId, expenseTypeId,
//   expenseType, amount as text, metadata}) keeps the pilot's expense claim (a new one, or with an
//   expenseId the edit of that one), PENDING, and answers {response: the claim with its expenseId,
//   status: SUCCESS} (FAILURE with errorMessage for an amount that is no number or an unknown id);
//   POST /expense/get_by_ids [ids]: {response: {id: {metadata, expenseTypeId, phoneNumber (of the
//   metadata)}}};
// - POST /expense/{dutyId}?tripIds= ({activityId: tripId}): {response: {dutyId, advanceAmount (the
//   transactions made for the duty), claimedAmountStatusMap {status: amount}, tripExpenseDtoList
//   [{tripId, claimedAmount}]}} of the duty's claims;
// - POST /expense/{dutyId}/{tripId} (RoundTripAmountRequestDto): {response: {tripId,
//   claimedAmountStatusMap, expenseCategoryToReasonListMap {category: [{expenseTypeId,
//   expenseType, isSuggested (an expense of the round trip's routes)}]} of the expense types of
//   cashbook.json, claimedExpenseDtoList [{expenseId, claimedAmount, expenseType, expenseName,
//   status, remarks, lastUpdatedTimestamp}]}}; GET /expense/{dutyId}/{tripId}/{expenseTypeId}:
//   {response: [{expenseId, expenseTypeId, expenseType, displayName, metadata, status: true}]}, the
//   trip's claims of that type;
// - GET /expense/fixed-expense/{activityId}: {response: {fixedExpenseAmount, isFixedExpense}}, the
//   FIXED_EXPENSE transactions (categoryName) of the activity;
// - GET /expense_log?userId=&pageNumber=&pageSize=: {response: {walletBalance, balanceMessage,
//   expenseLogList}}, one card {dutyId, amountCredited, amountDebited, statusWithAmountMap} per
//   duty of the cash given to the pilot (pilotId or toUserId, positive amount) and the pilot's
//   claims, latest duty first, pages from 0;
// - GET /payments/wallet-statement?userId=&startTime=&endTime=: {response: {creditAmount,
//   debitAmount (approved claims), approvalPendingAmount, payableAmount, transactionLogDTOS}} of the
//   cash given (INFLOW) and claims (OUTFLOW) in the window, with the balance after each;
//   GET /payments/bank-statement (the same query): {response: {amountCredited,
//   paymentTransferLogs [{amount, transactionTime, refId, transactionType}]}} of the cash given with
//   paymentMode BANK_TRANSFER.
// Paths are read with repeated slashes taken as one. Any other path answers 404.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import standins.billing.JsonServer;

public class CashbookStandin extends JsonServer {

    private final Map<Long, ObjectNode> transactions = new ConcurrentHashMap<>();
    private final AtomicLong transactionIds = new AtomicLong(System.currentTimeMillis());
    private final List<JsonNode> routes = new CopyOnWriteArrayList<>();
    private final List<JsonNode> loadingCharges = new CopyOnWriteArrayList<>();
    private final List<JsonNode> hubSessions = new CopyOnWriteArrayList<>();
    private final Map<String, JsonNode> favCollections = new ConcurrentHashMap<>();
    private final List<JsonNode> expenseTypes = new CopyOnWriteArrayList<>();
    private final Map<Long, ObjectNode> claims = new ConcurrentHashMap<>();

    private CashbookStandin(final int port) throws IOException {
        super(port);
        final JsonNode seed = HostData.seed(MAPPER, "cashbook.json");
        seed.path("routes").forEach(routes::add);
        seed.path("loadingCharges").forEach(loadingCharges::add);
        seed.path("hubSessions").forEach(hubSessions::add);
        seed.path("expenseTypes").forEach(expenseTypes::add);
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
                send(exchange, 200, sum(given, "amount"));
            }
        } else if ("POST".equals(method) && path.matches("/transaction/details/pilot_dry_run_amount/approve/\\d+")) {
            final List<ObjectNode> given = forActivity(Long.parseLong(last));
            given.forEach(t -> t.put("approvalStatus", "APPROVED"));
            send(exchange, 200, !given.isEmpty());
        } else if ("GET".equals(method) && path.matches("/payments/cashless-advance-for-duty/\\d+")) {
            send(exchange, 200, ok(forDuty(last).stream().anyMatch(CashbookStandin::isCashless)));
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
        } else if (!expense(exchange, method, path, parts, query)) {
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

    /** The transactions or claims held that pass the test, in the map's order. */
    private static List<ObjectNode> select(final Map<Long, ObjectNode> held, final Predicate<ObjectNode> test) {
        final List<ObjectNode> found = new ArrayList<>();
        held.values().forEach(n -> {
            if (test.test(n)) {
                found.add(n);
            }
        });
        return found;
    }

    private static double sum(final List<ObjectNode> nodes, final String field) {
        return nodes.stream().mapToDouble(n -> n.path(field).asDouble()).sum();
    }

    private List<ObjectNode> forActivity(final long activityId) {
        return select(transactions, t -> t.path("activityId").asLong(-1) == activityId);
    }

    private List<ObjectNode> forDuty(final String dutyId) {
        return select(transactions, t -> dutyId.equals(t.path("dutyId").asText()));
    }

    private List<Map<String, Object>> debits(final JsonNode pilotIds, final long from, final long to) {
        final List<String> pilots = new ArrayList<>();
        pilotIds.forEach(id -> pilots.add(id.asText()));
        final List<Map<String, Object>> debits = new ArrayList<>();
        for (final ObjectNode t : transactions.values()) {
            final long createdAt = t.path("createdAt").asLong();
            if (t.hasNonNull("debitAmount") && pilots.contains(t.path("pilotId").asText()) && within(createdAt, from, to)) {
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
            final JsonNode route = routeOf(pair);
            if (null != route) {
                final ObjectNode expenses = tripExpenses.addObject();
                expenses.set("pairDTO", pair);
                expenses.set("tripExpenseList", route.path("expenses"));
                advances.addObject().put("approvedAmount", approved(route)).set("pairDTO", pair);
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

    /** The route of a node pair {source, destination, via} (any via when the pair has none), or null. */
    private JsonNode routeOf(final JsonNode pair) {
        for (final JsonNode route : routes) {
            if (sameNode(route.path("source"), pair.path("source"))
                    && sameNode(route.path("destination"), pair.path("destination"))
                    && (!pair.hasNonNull("via") || pair.get("via").asText().equals(route.path("via").asText()))) {
                return route;
            }
        }
        return null;
    }

    private static double approved(final JsonNode route) {
        double amount = 0;
        for (final JsonNode expense : route.path("expenses")) {
            amount += expense.path("approvedAmount").asDouble();
        }
        return amount;
    }

    /**
     * The routes of the node pairs of a round trip (RoundTripAmountRequestDto): of its toList, then of
     * its froList; a pair without a route has none.
     */
    private List<JsonNode> routesOf(final JsonNode roundTrip) {
        final List<JsonNode> found = new ArrayList<>();
        for (final String list : new String[] {"toList", "froList"}) {
            for (final JsonNode pair : roundTrip.path(list)) {
                final JsonNode route = routeOf(pair);
                if (null != route) {
                    found.add(route);
                }
            }
        }
        return found;
    }

    /** The expense, client warehouse charge and statement paths; false when the path is none of them. */
    private boolean expense(final HttpExchange exchange, final String method, final String path, final String[] parts,
                            final Map<String, List<String>> query) throws IOException {
        if ("GET".equals(method) && "/is-cwh-charge-to-be-paid".equals(path)) {
            final String type = first(query, "cwhType");
            send(exchange, 200, ok(loadingCharges.stream().anyMatch(charge -> isNode(charge, "CLIENT_WAREHOUSE",
                    first(query, "nodeId")) && charge.path("cwhType").asText(type).equals(type)
                    && charge.path("charges").asDouble() > 0)));
        } else if ("PUT".equals(method) && path.matches("/loading-charges/\\d+")) {
            final ObjectNode charge = (ObjectNode) MAPPER.readTree(body(exchange));
            charge.put("nodeType", "CLIENT_WAREHOUSE").put("nodeId", Long.parseLong(parts[2]));
            loadingCharges.removeIf(held -> isNode(held, "CLIENT_WAREHOUSE", parts[2])
                    && held.path("cwhType").asText().equals(charge.path("cwhType").asText()));
            loadingCharges.add(charge);
            send(exchange, 200, charge);
        } else if ("POST".equals(method) && "/expense/_amount".equals(path)) {
            double amount = 0;
            for (final JsonNode route : routesOf(MAPPER.readTree(body(exchange)))) {
                amount += approved(route);
            }
            send(exchange, 200, ok(amount));
        } else if ("POST".equals(method) && "/expense/approve".equals(path)) {
            send(exchange, 200, claim((ObjectNode) MAPPER.readTree(body(exchange))));
        } else if ("POST".equals(method) && "/expense/get_by_ids".equals(path)) {
            final Map<String, Object> previews = new LinkedHashMap<>();
            for (final JsonNode id : MAPPER.readTree(body(exchange))) {
                final ObjectNode claim = claims.get(id.asLong());
                if (null != claim) {
                    final Map<String, Object> preview = new LinkedHashMap<>();
                    preview.put("metadata", claim.path("metadata"));
                    preview.put("expenseTypeId", claim.path("expenseTypeId").asLong());
                    preview.put("phoneNumber", claim.path("metadata").path("phoneNumber").asText(null));
                    previews.put(id.asText(), preview);
                }
            }
            send(exchange, 200, ok(previews));
        } else if ("POST".equals(method) && path.matches("/expense/\\d+")) {
            final List<String> tripIds = new ArrayList<>();
            for (final String tripId : query.getOrDefault("tripIds", new ArrayList<>())) {
                if (!tripId.trim().isEmpty() && !tripIds.contains(tripId.trim())) {
                    tripIds.add(tripId.trim());
                }
            }
            send(exchange, 200, ok(dutyExpenses(parts[2], tripIds)));
        } else if ("POST".equals(method) && path.matches("/expense/\\d+/\\d+")) {
            send(exchange, 200, ok(tripBreakage(parts[2], parts[3], MAPPER.readTree(body(exchange)))));
        } else if ("GET".equals(method) && path.matches("/expense/\\d+/\\d+/\\d+")) {
            final List<Map<String, Object>> details = new ArrayList<>();
            for (final ObjectNode claim : claimsOf(parts[2], parts[3])) {
                if (parts[4].equals(claim.path("expenseTypeId").asText())) {
                    final Map<String, Object> detail = new LinkedHashMap<>();
                    detail.put("expenseId", claim.path("expenseId").asLong());
                    detail.put("expenseTypeId", claim.path("expenseTypeId").asLong());
                    detail.put("expenseType", claim.path("expenseType").asText(null));
                    detail.put("displayName", claim.path("metadata").path("expenseName").asText(claim.path("expenseType").asText(null)));
                    detail.put("metadata", claim.path("metadata"));
                    detail.put("status", true);
                    details.add(detail);
                }
            }
            send(exchange, 200, ok(details));
        } else if ("GET".equals(method) && path.matches("/expense/fixed-expense/\\d+")) {
            final List<ObjectNode> fixed = forActivity(Long.parseLong(parts[3]));
            fixed.removeIf(t -> !"FIXED_EXPENSE".equals(t.path("categoryName").asText()));
            final Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("fixedExpenseAmount", sum(fixed, "amount"));
            dto.put("isFixedExpense", !fixed.isEmpty());
            send(exchange, 200, ok(dto));
        } else if ("GET".equals(method) && "/expense_log".equals(path)) {
            send(exchange, 200, ok(expenseLog(first(query, "userId"), Integer.parseInt(first(query, "pageNumber")),
                    Integer.parseInt(first(query, "pageSize")))));
        } else if ("GET".equals(method) && "/payments/wallet-statement".equals(path)) {
            send(exchange, 200, ok(walletStatement(first(query, "userId"), Long.parseLong(first(query, "startTime")),
                    Long.parseLong(first(query, "endTime")))));
        } else if ("GET".equals(method) && "/payments/bank-statement".equals(path)) {
            final List<ObjectNode> transfers = credits(first(query, "userId"), Long.parseLong(first(query, "startTime")),
                    Long.parseLong(first(query, "endTime")));
            transfers.removeIf(t -> !"BANK_TRANSFER".equals(t.path("paymentMode").asText()));
            final List<Map<String, Object>> logs = new ArrayList<>();
            for (final ObjectNode t : transfers) {
                final Map<String, Object> log = new LinkedHashMap<>();
                log.put("amount", t.path("amount").asDouble());
                log.put("transactionTime", t.path("createdAt").asLong());
                log.put("refId", t.path("id").asLong());
                log.put("transactionType", t.path("categoryName").asText(null));
                logs.add(log);
            }
            final Map<String, Object> statement = new LinkedHashMap<>();
            statement.put("amountCredited", sum(transfers, "amount"));
            statement.put("paymentTransferLogs", logs);
            send(exchange, 200, ok(statement));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Keeps a pilot's expense claim (SubmitOrEditExpenseDto; amount as text): a new one, or the edit
     * of the claim with its expenseId, pending approval again.
     */
    private Map<String, Object> claim(final ObjectNode claim) {
        final double amount;
        try {
            amount = Double.parseDouble(claim.path("amount").asText());
        } catch (NumberFormatException e) {
            return failure("amount " + claim.path("amount").asText() + " is not a number");
        }
        final long id;
        if (claim.hasNonNull("expenseId")) {
            id = claim.get("expenseId").asLong();
            if (!claims.containsKey(id)) {
                return failure("no expense " + claim.get("expenseId").asText());
            }
        } else {
            id = transactionIds.incrementAndGet();
        }
        if (!claim.hasNonNull("expenseType")) {
            for (final JsonNode type : expenseTypes) {
                if (type.path("expenseTypeId").asLong() == claim.path("expenseTypeId").asLong()) {
                    claim.put("expenseType", type.path("expenseType").asText());
                }
            }
        }
        claim.put("expenseId", id).put("claimedAmount", amount).put("status", "PENDING")
                .put("lastUpdatedTimestamp", System.currentTimeMillis());
        claims.put(id, claim);
        final Map<String, Object> answer = ok(claim);
        answer.put("status", "SUCCESS");
        return answer;
    }

    private List<ObjectNode> claimsOf(final String dutyId, final String tripId) {
        return select(claims, c -> dutyId.equals(c.path("dutyId").asText())
                && (null == tripId || tripId.equals(c.path("tripId").asText())));
    }

    private static Map<String, Double> byStatus(final List<ObjectNode> claims) {
        final Map<String, Double> amounts = new LinkedHashMap<>();
        claims.forEach(c -> amounts.merge(c.path("status").asText(), c.path("claimedAmount").asDouble(), Double::sum));
        return amounts;
    }

    /** DutyLevelExpenseDto: the cash given for the duty and the claims of its trips. */
    private Map<String, Object> dutyExpenses(final String dutyId, final List<String> tripIds) {
        final List<Map<String, Object>> trips = new ArrayList<>();
        for (final String tripId : tripIds) {
            final Map<String, Object> trip = new LinkedHashMap<>();
            trip.put("tripId", Long.valueOf(tripId));
            trip.put("claimedAmount", sum(claimsOf(dutyId, tripId), "claimedAmount"));
            trips.add(trip);
        }
        final Map<String, Object> duty = new LinkedHashMap<>();
        duty.put("dutyId", Long.valueOf(dutyId));
        duty.put("advanceAmount", sum(forDuty(dutyId), "amount"));
        duty.put("claimedAmountStatusMap", byStatus(claimsOf(dutyId, null)));
        duty.put("tripExpenseDtoList", trips);
        return duty;
    }

    /**
     * TripExpenseBreakageDto: the trip's claims, and the expense types by category, those of the
     * round trip's routes suggested.
     */
    private Map<String, Object> tripBreakage(final String dutyId, final String tripId, final JsonNode roundTrip) {
        final List<String> onRoute = new ArrayList<>();
        for (final JsonNode route : routesOf(roundTrip)) {
            route.path("expenses").forEach(e -> onRoute.add(e.path("expenseType").asText()));
        }
        final Map<String, List<Map<String, Object>>> reasons = new LinkedHashMap<>();
        for (final JsonNode type : expenseTypes) {
            final Map<String, Object> reason = new LinkedHashMap<>();
            reason.put("expenseTypeId", type.path("expenseTypeId").asLong());
            reason.put("expenseType", type.path("expenseType").asText());
            reason.put("isSuggested", onRoute.contains(type.path("expenseType").asText()));
            reasons.computeIfAbsent(type.path("category").asText(), k -> new ArrayList<>()).add(reason);
        }
        final List<Map<String, Object>> claimed = new ArrayList<>();
        final List<ObjectNode> tripClaims = claimsOf(dutyId, tripId);
        for (final ObjectNode claim : tripClaims) {
            final Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("expenseId", claim.path("expenseId").asLong());
            dto.put("claimedAmount", claim.path("claimedAmount").asDouble());
            dto.put("expenseType", claim.path("expenseType").asText(null));
            dto.put("expenseName", claim.path("metadata").path("expenseName").asText(null));
            dto.put("status", claim.path("status").asText());
            dto.put("remarks", claim.path("metadata").path("remarks").asText(null));
            dto.put("lastUpdatedTimestamp", claim.path("lastUpdatedTimestamp").asLong());
            claimed.add(dto);
        }
        final Map<String, Object> breakage = new LinkedHashMap<>();
        breakage.put("tripId", Long.valueOf(tripId));
        breakage.put("claimedAmountStatusMap", byStatus(tripClaims));
        breakage.put("expenseCategoryToReasonListMap", reasons);
        breakage.put("claimedExpenseDtoList", claimed);
        return breakage;
    }

    /** The cash given to the pilot (pilotId or toUserId) in the window. */
    private List<ObjectNode> credits(final String userId, final long from, final long to) {
        return select(transactions, t -> (userId.equals(t.path("pilotId").asText())
                || userId.equals(t.path("toUserId").asText())) && t.path("amount").asDouble() > 0
                && within(t.path("createdAt").asLong(), from, to));
    }

    /** The pilot's claims last updated in the window. */
    private List<ObjectNode> claimsBy(final String userId, final long from, final long to) {
        return select(claims, c -> userId.equals(c.path("pilotId").asText())
                && within(c.path("lastUpdatedTimestamp").asLong(), from, to));
    }

    private static boolean within(final long at, final long from, final long to) {
        return at >= from && at <= to;
    }

    /**
     * WalletStatementDto: the cash given to the pilot (INFLOW) and the pilot's claims (OUTFLOW), oldest
     * first with the balance after each; approved claims are debits, the others pending approval.
     */
    private Map<String, Object> walletStatement(final String userId, final long from, final long to) {
        final List<ObjectNode> entries = new ArrayList<>();
        for (final ObjectNode t : credits(userId, from, to)) {
            entries.add(walletEntry(t.path("dutyId"), t.path("id").asLong(), t.path("amount").asDouble(), 0,
                    "INFLOW", "CASH".equals(t.path("paymentMode").asText()), t.path("createdAt").asLong()));
        }
        double debit = 0;
        double pending = 0;
        for (final ObjectNode c : claimsBy(userId, from, to)) {
            final double amount = c.path("claimedAmount").asDouble();
            if ("APPROVED".equals(c.path("status").asText())) {
                debit += amount;
            } else {
                pending += amount;
            }
            entries.add(walletEntry(c.path("dutyId"), c.path("expenseId").asLong(), 0, amount, "OUTFLOW", false,
                    c.path("lastUpdatedTimestamp").asLong()));
        }
        entries.sort((a, b) -> Long.compare(a.path("transactionTimeStamp").asLong(), b.path("transactionTimeStamp").asLong()));
        double balance = 0;
        double credit = 0;
        for (final ObjectNode entry : entries) {
            credit += entry.path("amountCredited").asDouble();
            balance += entry.path("amountCredited").asDouble() - entry.path("amountDebited").asDouble();
            entry.put("walletBalance", balance);
        }
        final Map<String, Object> statement = new LinkedHashMap<>();
        statement.put("creditAmount", credit);
        statement.put("debitAmount", debit);
        statement.put("approvalPendingAmount", pending);
        statement.put("payableAmount", credit - debit - pending);
        statement.put("transactionLogDTOS", entries);
        return statement;
    }

    /** WalletTransactionDto (no transactionType). */
    private static ObjectNode walletEntry(final JsonNode dutyId, final long refId, final double credited,
                                          final double debited, final String flow, final boolean cash, final long at) {
        final ObjectNode entry = MAPPER.createObjectNode().put("refId", refId).put("amountCredited", credited)
                .put("amountDebited", debited).put("flowType", flow).put("isCashPaymentMode", cash)
                .put("transactionTimeStamp", at);
        entry.set("dutyId", dutyId.isNumber() ? dutyId : null);
        return entry;
    }

    /**
     * ExpenseLogResponseDto: one card per duty of the pilot's cash and claims, latest duty first, the
     * page asked for; the wallet balance is the cash given less the amounts claimed.
     */
    private Map<String, Object> expenseLog(final String userId, final int page, final int size) {
        final Map<Long, Map<String, Object>> cards = new LinkedHashMap<>();
        for (final ObjectNode t : credits(userId, Long.MIN_VALUE, Long.MAX_VALUE)) {
            if (t.path("dutyId").isNumber()) {
                card(cards, t.get("dutyId").asLong()).merge("amountCredited", t.path("amount").asDouble(), (a, b) -> (Double) a + (Double) b);
            }
        }
        for (final ObjectNode c : claimsBy(userId, Long.MIN_VALUE, Long.MAX_VALUE)) {
            final Map<String, Object> card = card(cards, c.path("dutyId").asLong());
            card.merge("amountDebited", c.path("claimedAmount").asDouble(), (a, b) -> (Double) a + (Double) b);
            @SuppressWarnings("unchecked")
            final Map<String, String> byStatus = (Map<String, String>) card.get("statusWithAmountMap");
            byStatus.merge(c.path("status").asText(), String.valueOf(c.path("claimedAmount").asDouble()),
                    (a, b) -> String.valueOf(Double.parseDouble(a) + Double.parseDouble(b)));
        }
        final List<Long> dutyIds = new ArrayList<>(cards.keySet());
        dutyIds.sort((a, b) -> Long.compare(b, a));
        double balance = 0;
        final List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < dutyIds.size(); i++) {
            final Map<String, Object> card = cards.get(dutyIds.get(i));
            balance += (Double) card.get("amountCredited") - (Double) card.get("amountDebited");
            if (i >= page * size && i < (page + 1) * size) {
                list.add(card);
            }
        }
        final Map<String, Object> log = new LinkedHashMap<>();
        log.put("walletBalance", balance);
        log.put("balanceMessage", balance >= 0 ? "Payable to dortavik" : "Payable from dortavik");
        log.put("expenseLogList", list);
        return log;
    }

    private static Map<String, Object> card(final Map<Long, Map<String, Object>> cards, final long dutyId) {
        return cards.computeIfAbsent(dutyId, id -> {
            final Map<String, Object> card = new LinkedHashMap<>();
            card.put("dutyId", id);
            card.put("amountCredited", 0.0);
            card.put("amountDebited", 0.0);
            card.put("statusWithAmountMap", new LinkedHashMap<String, String>());
            return card;
        });
    }
}
