// Stand-in for the notification service's IVR call and WhatsApp API (the host of the pilot tracking
// core's notification.root.url, which can't be had here), on 127.0.0.1. It queues each call or
// message it is asked for and answers {response: <id>, status: "SUCCESS"}, or 400 with {status:
// "FAILURE", errorMessage} when the request lacks what it needs:
//  POST /api/v1/ivr/custom-request?contactNumber=&callbackUrl=&url= (a call that plays the IVR
//    app at url and reports to callbackUrl; all three are needed);
//  POST {notification.ivr.api} = /ivr with {contactNumber, profileCode, parameters, callAttempts}
//    (a call of a recorded profile at the given times; contact number, profile and at least one
//    attempt are needed);
//  POST {notification.whatsapp.api} = /whatsapp with {contactNumber, message} (a WhatsApp message;
//    both are needed).
// Every queued call is kept (calls(contactNumber)), and every message (messages(contactNumber)):
// its parameters and its id.
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standins.billing.JsonServer;

public class IvrStandin extends JsonServer {

    public static final String CUSTOM_REQUEST_PATH = "/api/v1/ivr/custom-request";
    public static final String CALL_REQUEST_PATH = "/ivr";
    public static final String WHATSAPP_PATH = "/whatsapp";

    private final AtomicLong ids = new AtomicLong();
    /** Contact number to the calls queued for it, oldest first. */
    private final Map<String, List<Map<String, Object>>> calls = new ConcurrentHashMap<>();
    /** Contact number to the WhatsApp messages sent to it, oldest first. */
    private final Map<String, List<Map<String, Object>>> messages = new ConcurrentHashMap<>();

    private IvrStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static IvrStandin start(final int port) throws IOException {
        return new IvrStandin(port);
    }

    /** The calls queued for the contact number, oldest first: their parameters and "callId". */
    public List<Map<String, Object>> calls(final String contactNumber) {
        return Collections.unmodifiableList(calls.getOrDefault(contactNumber, Collections.emptyList()));
    }

    /** The WhatsApp messages sent to the contact number, oldest first: {contactNumber, message, callId}. */
    public List<Map<String, Object>> messages(final String contactNumber) {
        return Collections.unmodifiableList(messages.getOrDefault(contactNumber, Collections.emptyList()));
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        final Map<String, Object> call = new LinkedHashMap<>();
        Map<String, List<Map<String, Object>>> kept = calls;
        if ("POST".equals(method) && CUSTOM_REQUEST_PATH.equals(path)) {
            for (final String name : new String[] {"contactNumber", "callbackUrl", "url"}) {
                final String value = first(query, name);
                if (value == null || value.trim().isEmpty()) {
                    send(exchange, 400, failure(name + " is required"));
                    return;
                }
                call.put(name, value);
            }
        } else if ("POST".equals(method) && CALL_REQUEST_PATH.equals(path)) {
            final JsonNode request = MAPPER.readTree(body(exchange));
            if (request == null || request.path("contactNumber").asText("").trim().isEmpty()
                    || request.path("profileCode").asText("").trim().isEmpty()
                    || request.path("callAttempts").size() == 0) {
                send(exchange, 400, failure("contactNumber, profileCode and callAttempts are required"));
                return;
            }
            call.putAll(MAPPER.convertValue(request, Map.class));
        } else if ("POST".equals(method) && WHATSAPP_PATH.equals(path)) {
            final JsonNode request = MAPPER.readTree(body(exchange));
            if (request == null || request.path("contactNumber").asText("").trim().isEmpty()
                    || request.path("message").asText("").trim().isEmpty()) {
                send(exchange, 400, failure("contactNumber and message are required"));
                return;
            }
            call.putAll(MAPPER.convertValue(request, Map.class));
            kept = messages;
        } else {
            send(exchange, 404, error(404, "the stand-in does not serve " + method + " " + path));
            return;
        }
        final String callId = String.valueOf(ids.incrementAndGet());
        call.put("callId", callId);
        kept.computeIfAbsent((String) call.get("contactNumber"), k -> new CopyOnWriteArrayList<>()).add(call);
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("response", callId);
        answer.put("status", "SUCCESS");
        send(exchange, 200, answer);
    }
}
