// Stand-in server for the driver ERP (pilots' HR records; a host that can't be had here), on
// 127.0.0.1, answering the pilot tracking core's calls (`driver-erp.internalurl`) from the pilot
// profiles registered with PUT /driver/internal/pilots/{pilotId}: a JSON object {driverId, empCode,
// name, doj, dateOfBirth, maritalStatus, licenceNumber, photoUrl, addresses [{houseNumberNStreet,
// village, district, state, pinCode}], bankAccountNumber, ifscCode, panCardNumber, vendorCode,
// isPrimaryPilot, onBoarding [{startTimestamp, endTimestamp, onBoardingType, payoutType, payRate}],
// audit [{property, value, startTime, endTime}], lastWorkingDay} (times in epoch millis, a missing
// end is open; a lastWorkingDay marks a pilot in full-and-final settlement).
// - POST /driver/property-audit/{property}/{start}/{end} (a JSON list of user ids): {response:
//   {userId: [{driverId, userId, property, value, startTime, endTime, auditId}]}}, the pilots' audit
//   periods of that property that overlap the window;
// - POST /driver/internal/on-boarding-history?startTime=&endTime= ({pilotIds}): the on-boarding
//   periods that overlap the window, cut to it, as [{pilotId, startTimestamp, endTimestamp,
//   onBoardingType, payoutType}];
// - POST /driver/internal/dojData ({pilotIds}) and /driver/internal/dojDataWithRejoinPilots
//   ?startTimestamp=&endTimestamp= (the same plus every pilot who joined in the window):
//   [{driverId, userId, empCode, doj}]; POST /driver/internal/setDoj ({empCode: doj}) sets the date
//   of joining of the pilot with that code and answers whether there was one;
// - GET /driver/internal/driverProfileEntity?pilotId= {licenceNumber, photoUrl, name,
//   driverAddressList} (404 for a pilot it doesn't know); POST /driver/internal/driver-profile-entities
//   (a JSON list of ids) the same by id;
// - POST /driver/internal/pilot-info (a JSON list of ids): {response: {id: {userId, onBoardingType,
//   payoutType}}} as of now; GET /driver/internal/pay-rate?pilotId=&timestamp= the pay rate of the
//   on-boarding period at that time (empty when none);
// - GET /driver/internal/fnfPilotData?startTimestamp=&endTimestamp= [{userId, lastWorkingDay}], the
//   pilots whose last working day falls in the window;
// - POST /driver/internal/pilot-duty-event ({pilotId, event, eventTimestamp}) is kept per pilot;
// - POST /driver/internal/bankDetails ({pilotIds}): [{userId, bankAccountNumber, ifscCode,
//   pancardNumber}]; POST /driver/internal/paylipDetails ({pilotIds}): [{userId, doj, pancardNumber,
//   bankAccountNumber}];
// - GET /driver/internal/pilot-profile?employeecode= {dateOfBirth, dateOfJoining, maritalStatus} of the
//   pilot with that code (404 for a code it doesn't know); POST driver/internal/pilot-details (a JSON
//   list of codes): {code: {pilotCode, fullName, isPrimaryPilot, vendorCode, panCardNumber}} of the
//   codes it knows;
// - POST /driver/internal/referral/add (PilotReferralDTO {phoneNumber, referredById, hubId, ...})
//   keeps the lead and answers {response: true}, or {response: false, appErrorMessage} when the
//   referring pilot is not registered or the phone number was referred before.
// Paths are read with repeated slashes taken as one (the core joins some paths to the URL, which
// ends with "/", with a leading "/" and one without). Any other path answers 404 in the services'
// error form.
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

import standins.billing.JsonServer;

public class DriverErpStandin extends JsonServer {

    private final Map<Long, ObjectNode> profiles = new ConcurrentHashMap<>();
    private final Map<Long, List<JsonNode>> dutyEvents = new ConcurrentHashMap<>();
    /** Referred leads by phone number. */
    private final Map<String, JsonNode> referrals = new ConcurrentHashMap<>();

    private DriverErpStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static DriverErpStandin start(final int port) throws IOException {
        return new DriverErpStandin(port);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String rawPath,
                          final Map<String, List<String>> query) throws IOException {
        final String path = rawPath.replaceAll("/{2,}", "/");
        final String[] parts = path.split("/");
        if ("PUT".equals(method) && path.matches("/driver/internal/pilots/\\d+")) {
            final ObjectNode profile = (ObjectNode) MAPPER.readTree(body(exchange));
            profiles.put(Long.valueOf(parts[4]), profile);
            send(exchange, 200, ok(profile));
        } else if ("POST".equals(method) && path.matches("/driver/property-audit/[A-Z_]+/-?\\d+/-?\\d+")) {
            send(exchange, 200, ok(audit(ids(MAPPER.readTree(body(exchange))), parts[3],
                    Long.parseLong(parts[4]), Long.parseLong(parts[5]))));
        } else if ("POST".equals(method) && "/driver/internal/on-boarding-history".equals(path)) {
            send(exchange, 200, onBoardingHistory(ids(MAPPER.readTree(body(exchange)).path("pilotIds")),
                    Long.parseLong(first(query, "startTime")), Long.parseLong(first(query, "endTime"))));
        } else if ("POST".equals(method) && "/driver/internal/dojData".equals(path)) {
            send(exchange, 200, doj(ids(MAPPER.readTree(body(exchange)).path("pilotIds")), null, null));
        } else if ("POST".equals(method) && "/driver/internal/dojDataWithRejoinPilots".equals(path)) {
            send(exchange, 200, doj(ids(MAPPER.readTree(body(exchange)).path("pilotIds")),
                    Long.valueOf(first(query, "startTimestamp")), Long.valueOf(first(query, "endTimestamp"))));
        } else if ("POST".equals(method) && "/driver/internal/setDoj".equals(path)) {
            send(exchange, 200, setDoj(MAPPER.readTree(body(exchange))));
        } else if ("GET".equals(method) && "/driver/internal/driverProfileEntity".equals(path)) {
            final ObjectNode profile = profiles.get(Long.valueOf(first(query, "pilotId")));
            if (null == profile) {
                send(exchange, 404, error(404, "no pilot " + first(query, "pilotId")));
            } else {
                send(exchange, 200, profileEntity(profile));
            }
        } else if ("POST".equals(method) && "/driver/internal/driver-profile-entities".equals(path)) {
            final Map<Long, Object> entities = new LinkedHashMap<>();
            for (final Long id : ids(MAPPER.readTree(body(exchange)))) {
                if (profiles.containsKey(id)) {
                    entities.put(id, profileEntity(profiles.get(id)));
                }
            }
            send(exchange, 200, entities);
        } else if ("POST".equals(method) && "/driver/internal/pilot-info".equals(path)) {
            send(exchange, 200, ok(pilotInfo(ids(MAPPER.readTree(body(exchange))))));
        } else if ("GET".equals(method) && "/driver/internal/pay-rate".equals(path)) {
            final JsonNode period = periodAt(Long.valueOf(first(query, "pilotId")), Long.parseLong(first(query, "timestamp")));
            if (null == period || !period.hasNonNull("payRate")) {
                sendBytes(exchange, 200, new byte[0]);
            } else {
                send(exchange, 200, period.get("payRate").floatValue());
            }
        } else if ("GET".equals(method) && "/driver/internal/fnfPilotData".equals(path)) {
            final long start = Long.parseLong(first(query, "startTimestamp"));
            final long end = Long.parseLong(first(query, "endTimestamp"));
            final List<Map<String, Object>> fnf = new ArrayList<>();
            profiles.forEach((id, profile) -> {
                final long lastWorkingDay = profile.path("lastWorkingDay").asLong(Long.MIN_VALUE);
                if (lastWorkingDay >= start && lastWorkingDay <= end) {
                    final Map<String, Object> dto = new LinkedHashMap<>();
                    dto.put("userId", id);
                    dto.put("lastWorkingDay", lastWorkingDay);
                    fnf.add(dto);
                }
            });
            send(exchange, 200, fnf);
        } else if ("POST".equals(method) && "/driver/internal/pilot-duty-event".equals(path)) {
            final JsonNode event = MAPPER.readTree(body(exchange));
            dutyEvents.computeIfAbsent(event.path("pilotId").asLong(), k -> new CopyOnWriteArrayList<>()).add(event);
            sendBytes(exchange, 200, new byte[0]);
        } else if (!payrollPath(exchange, method, path, query)) {
            send(exchange, 404, error(404, "the driver ERP stand-in does not serve " + method + " " + path));
        }
    }

    private static List<Long> ids(final JsonNode list) {
        final List<Long> ids = new ArrayList<>();
        list.forEach(id -> ids.add(id.asLong()));
        return ids;
    }

    /** [start, end) of a period overlaps [from, to] when it starts before to and ends after from (or never). */
    private static boolean overlaps(final JsonNode period, final String startField, final String endField,
                                    final long from, final long to) {
        return period.path(startField).asLong(Long.MIN_VALUE) < to
                && (!period.hasNonNull(endField) || period.get(endField).asLong() > from);
    }

    private Map<Long, List<Map<String, Object>>> audit(final List<Long> userIds, final String property,
                                                       final long start, final long end) {
        final Map<Long, List<Map<String, Object>>> answer = new LinkedHashMap<>();
        for (final Long userId : userIds) {
            final ObjectNode profile = profiles.get(userId);
            if (null == profile) {
                continue;
            }
            final List<Map<String, Object>> records = new ArrayList<>();
            final JsonNode audit = profile.path("audit");
            for (int i = 0; i < audit.size(); i++) {
                final JsonNode record = audit.get(i);
                if (property.equals(record.path("property").asText()) && overlaps(record, "startTime", "endTime", start, end)) {
                    final Map<String, Object> dto = new LinkedHashMap<>();
                    dto.put("driverId", profile.path("driverId").asLong(userId));
                    dto.put("userId", userId);
                    dto.put("property", property);
                    dto.put("value", record.path("value").asText());
                    dto.put("startTime", record.hasNonNull("startTime") ? record.get("startTime").asLong() : null);
                    dto.put("endTime", record.hasNonNull("endTime") ? record.get("endTime").asLong() : null);
                    dto.put("auditId", userId * 1000 + i);
                    records.add(dto);
                }
            }
            answer.put(userId, records);
        }
        return answer;
    }

    private List<Map<String, Object>> onBoardingHistory(final List<Long> pilotIds, final long start, final long end) {
        final List<Map<String, Object>> history = new ArrayList<>();
        for (final Long pilotId : pilotIds) {
            final ObjectNode profile = profiles.get(pilotId);
            if (null == profile) {
                continue;
            }
            for (final JsonNode period : profile.path("onBoarding")) {
                if (overlaps(period, "startTimestamp", "endTimestamp", start, end)) {
                    final Map<String, Object> dto = new LinkedHashMap<>();
                    dto.put("pilotId", pilotId);
                    dto.put("startTimestamp", Math.max(period.path("startTimestamp").asLong(), start));
                    dto.put("endTimestamp", period.hasNonNull("endTimestamp")
                            ? Math.min(period.get("endTimestamp").asLong(), end) : end);
                    dto.put("onBoardingType", period.path("onBoardingType").asText());
                    dto.put("payoutType", period.path("payoutType").asText());
                    history.add(dto);
                }
            }
        }
        return history;
    }

    /** The pilots asked for, and with a window also every pilot whose date of joining falls in it. */
    private List<Map<String, Object>> doj(final List<Long> pilotIds, final Long joinedFrom, final Long joinedTo) {
        final List<Long> pilots = new ArrayList<>(pilotIds);
        if (null != joinedFrom) {
            profiles.forEach((id, profile) -> {
                final long doj = profile.path("doj").asLong(Long.MIN_VALUE);
                if (!pilots.contains(id) && doj >= joinedFrom && doj <= joinedTo) {
                    pilots.add(id);
                }
            });
        }
        final List<Map<String, Object>> answer = new ArrayList<>();
        for (final Long id : pilots) {
            final ObjectNode profile = profiles.get(id);
            if (null != profile) {
                final Map<String, Object> dto = new LinkedHashMap<>();
                dto.put("driverId", profile.path("driverId").asLong(id));
                dto.put("userId", id);
                dto.put("empCode", profile.path("empCode").asText(null));
                dto.put("doj", profile.hasNonNull("doj") ? profile.get("doj").asLong() : null);
                answer.add(dto);
            }
        }
        return answer;
    }

    private boolean setDoj(final JsonNode empCodeToDoj) {
        final boolean[] found = {false};
        empCodeToDoj.fields().forEachRemaining(entry -> profiles.values().forEach(profile -> {
            if (entry.getKey().equals(profile.path("empCode").asText())) {
                profile.put("doj", entry.getValue().asLong());
                found[0] = true;
            }
        }));
        return found[0];
    }

    private static Map<String, Object> profileEntity(final ObjectNode profile) {
        final ArrayNode addresses = MAPPER.createArrayNode();
        profile.path("addresses").forEach(address -> addresses.add(
                ((ObjectNode) address.deepCopy()).put("driverId", profile.path("driverId").asLong())));
        final Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("licenceNumber", profile.path("licenceNumber").asText(null));
        entity.put("photoUrl", profile.path("photoUrl").asText(null));
        entity.put("name", profile.path("name").asText(null));
        entity.put("driverAddressList", addresses);
        return entity;
    }

    private JsonNode periodAt(final Long pilotId, final long time) {
        final ObjectNode profile = profiles.get(pilotId);
        if (null != profile) {
            for (final JsonNode period : profile.path("onBoarding")) {
                if (overlaps(period, "startTimestamp", "endTimestamp", time, time + 1)) {
                    return period;
                }
            }
        }
        return null;
    }

    private Map<Long, Object> pilotInfo(final List<Long> pilotIds) {
        final Map<Long, Object> answer = new LinkedHashMap<>();
        final long now = System.currentTimeMillis();
        for (final Long id : pilotIds) {
            final JsonNode period = periodAt(id, now);
            if (null != period) {
                final Map<String, Object> info = new LinkedHashMap<>();
                info.put("userId", id);
                info.put("onBoardingType", period.path("onBoardingType").asText());
                info.put("payoutType", period.path("payoutType").asText());
                answer.put(id, info);
            }
        }
        return answer;
    }

    /** The bank, payslip, profile, pilot-details and referral paths; false when the path is none of them. */
    private boolean payrollPath(final HttpExchange exchange, final String method, final String path,
                                final Map<String, List<String>> query) throws IOException {
        if ("POST".equals(method) && "/driver/internal/bankDetails".equals(path)) {
            send(exchange, 200, payroll(ids(MAPPER.readTree(body(exchange)).path("pilotIds")), false));
        } else if ("POST".equals(method) && "/driver/internal/paylipDetails".equals(path)) {
            send(exchange, 200, payroll(ids(MAPPER.readTree(body(exchange)).path("pilotIds")), true));
        } else if ("GET".equals(method) && "/driver/internal/pilot-profile".equals(path)) {
            final ObjectNode profile = byEmpCode(first(query, "employeecode"));
            if (null == profile) {
                send(exchange, 404, error(404, "no pilot with code " + first(query, "employeecode")));
            } else {
                final Map<String, Object> details = new LinkedHashMap<>();
                details.put("dateOfBirth", profile.hasNonNull("dateOfBirth") ? profile.get("dateOfBirth").asLong() : null);
                details.put("dateOfJoining", profile.hasNonNull("doj") ? profile.get("doj").asLong() : null);
                details.put("maritalStatus", profile.path("maritalStatus").asText(null));
                send(exchange, 200, details);
            }
        } else if ("POST".equals(method) && "/driver/internal/pilot-details".equals(path)) {
            final Map<String, Object> details = new LinkedHashMap<>();
            for (final JsonNode code : MAPPER.readTree(body(exchange))) {
                final ObjectNode profile = byEmpCode(code.asText());
                if (null != profile) {
                    final Map<String, Object> info = new LinkedHashMap<>();
                    info.put("pilotCode", code.asText());
                    info.put("fullName", profile.path("name").asText(null));
                    info.put("isPrimaryPilot", profile.path("isPrimaryPilot").asBoolean());
                    info.put("vendorCode", profile.path("vendorCode").asText(null));
                    info.put("panCardNumber", profile.path("panCardNumber").asText(null));
                    details.put(code.asText(), info);
                }
            }
            send(exchange, 200, details);
        } else if ("POST".equals(method) && "/driver/internal/referral/add".equals(path)) {
            final JsonNode referral = MAPPER.readTree(body(exchange));
            final String phone = referral.path("phoneNumber").asText();
            if (!profiles.containsKey(referral.path("referredById").asLong())) {
                send(exchange, 200, referralError("Referring pilot " + referral.path("referredById").asText() + " is not known"));
            } else if (null != referrals.putIfAbsent(phone, referral)) {
                send(exchange, 200, referralError("Lead " + phone + " is already referred"));
            } else {
                send(exchange, 200, ok(true));
            }
        } else {
            return false;
        }
        return true;
    }

    private static Map<String, Object> referralError(final String message) {
        final Map<String, Object> answer = ok(false);
        answer.put("appErrorCode", 400);
        answer.put("appErrorMessage", message);
        return answer;
    }

    private ObjectNode byEmpCode(final String empCode) {
        for (final ObjectNode profile : profiles.values()) {
            if (profile.path("empCode").asText().equals(empCode)) {
                return profile;
            }
        }
        return null;
    }

    /** PilotBankDetailsDto, or with payslip PilotPayslipDetailsDto, of each registered pilot asked for. */
    private List<Map<String, Object>> payroll(final List<Long> pilotIds, final boolean payslip) {
        final List<Map<String, Object>> answer = new ArrayList<>();
        for (final Long id : pilotIds) {
            final ObjectNode profile = profiles.get(id);
            if (null != profile) {
                final Map<String, Object> dto = new LinkedHashMap<>();
                dto.put("userId", id);
                dto.put("bankAccountNumber", profile.path("bankAccountNumber").asText(null));
                dto.put("pancardNumber", profile.path("panCardNumber").asText(null));
                if (payslip) {
                    dto.put("doj", profile.hasNonNull("doj") ? profile.get("doj").asLong() : null);
                } else {
                    dto.put("ifscCode", profile.path("ifscCode").asText(null));
                }
                answer.add(dto);
            }
        }
        return answer;
    }
}
