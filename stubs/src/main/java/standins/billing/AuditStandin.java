// Stand-in server for the audit service (a host that can't be had here), on 127.0.0.1. Like the
// real one it reads the audit records that services put on the Kafka topic AUDIT_LOG (JSON of the
// CMS library's AuditLogRequestDTO: property names, dirty property indexes, old and new state) and
// keeps each as an audit log with one change item per dirty property. GET /audit?appId=&page=
// &assetClass=&assetId=&ownerAssetId= answers the matching logs, newest first, 20 to a page
// (page counted from 0), as {auditData, currentPage, totalPages, pageSize, first, last,
// totalElements}.
package standins.billing;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

public class AuditStandin extends JsonServer {

    public static final String TOPIC = "AUDIT_LOG";
    private static final int PAGE_SIZE = 20;

    private final List<Map<String, Object>> logs = new CopyOnWriteArrayList<>();
    private final Thread reader;
    private volatile boolean running = true;

    private AuditStandin(final int port, final String bootstrapServers) throws IOException {
        super(port);
        final Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, "audit-standin-" + UUID.randomUUID());
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        reader = new Thread(() -> {
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties)) {
                consumer.subscribe(Collections.singletonList(TOPIC));
                while (running) {
                    for (final ConsumerRecord<String, String> record : consumer.poll(500)) {
                        try {
                            logs.add(toLog(MAPPER.readTree(record.value())));
                        } catch (IOException | RuntimeException e) {
                            System.err.println("audit stand-in: unreadable record " + e);
                        }
                    }
                }
            }
        }, "audit-standin-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port), reading AUDIT_LOG at bootstrapServers. */
    public static AuditStandin start(final int port, final String bootstrapServers) throws IOException {
        return new AuditStandin(port, bootstrapServers);
    }

    private static Map<String, Object> toLog(final JsonNode request) {
        final List<Map<String, Object>> changes = new ArrayList<>();
        final JsonNode names = request.path("assetPropertyNames");
        final JsonNode types = request.path("assetDirtyPropertyDatatypes");
        final JsonNode dirty = request.path("assetDirtyProperties");
        // a delete carries no dirty indexes: every property of the old state is a change
        final List<Integer> indexes = new ArrayList<>();
        if (dirty.size() > 0) {
            dirty.forEach(index -> indexes.add(index.asInt()));
        } else {
            for (int i = 0; i < names.size(); i++) {
                indexes.add(i);
            }
        }
        for (final int index : indexes) {
            final Map<String, Object> change = new LinkedHashMap<>();
            change.put("fieldName", names.path(index).asText());
            change.put("oldValue", text(request.path("assetOldState").path(index)));
            change.put("newValue", text(request.path("assetNewState").path(index)));
            change.put("datatype", types.path(index).asText(""));
            changes.add(change);
        }
        final Map<String, Object> log = new LinkedHashMap<>();
        log.put("id", UUID.randomUUID().toString());
        log.put("appId", text(request.path("appId")));
        log.put("ownerAssetId", text(request.path("ownerAssetId")));
        log.put("assetId", text(request.path("assetId")));
        log.put("assetClass", text(request.path("assetClass")));
        log.put("payload", changes);
        log.put("createdAt", request.path("createdAt").isNumber() ? request.path("createdAt").asLong() : null);
        log.put("createdBy", text(request.path("createdBy")));
        return log;
    }

    private static String text(final JsonNode value) {
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        return value.isValueNode() ? value.asText() : value.toString();
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        if (!path.equals("/audit") || !method.equals("GET")) {
            send(exchange, 404, error(404, "no such resource " + path));
            return;
        }
        if (first(query, "appId") == null) {
            send(exchange, 400, error(400, "appId is required"));
            return;
        }
        final List<Map<String, Object>> matching = logs.stream()
                .filter(log -> matches(log, "appId", first(query, "appId")))
                .filter(log -> matches(log, "assetClass", first(query, "assetClass")))
                .filter(log -> matches(log, "assetId", first(query, "assetId")))
                .filter(log -> matches(log, "ownerAssetId", first(query, "ownerAssetId")))
                .collect(Collectors.toList());
        Collections.reverse(matching);
        final int page = first(query, "page") == null ? 0 : Integer.parseInt(first(query, "page"));
        final int totalPages = (matching.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        final Map<String, Object> trail = new LinkedHashMap<>();
        trail.put("auditData", matching.subList(Math.min(page * PAGE_SIZE, matching.size()),
                Math.min((page + 1) * PAGE_SIZE, matching.size())));
        trail.put("currentPage", page);
        trail.put("totalPages", totalPages);
        trail.put("pageSize", PAGE_SIZE);
        trail.put("first", page == 0);
        trail.put("last", page >= totalPages - 1);
        trail.put("totalElements", matching.size());
        send(exchange, 200, ok(trail));
    }

    private static boolean matches(final Map<String, Object> log, final String key, final String wanted) {
        return wanted == null || wanted.equals(log.get(key));
    }

    @Override
    public void stop() {
        running = false;
        super.stop();
    }
}
