// Elasticsearch 6 for the pilot tracking core (profile `local`): a real Elasticsearch 6.8 node
// from Maven Central (org.elasticsearch:elasticsearch with its Netty 4 HTTP module,
// transport-netty4-client) run in-process on 127.0.0.1, so every index, bulk, get, delete, search
// and aggregation the core's high-level client sends is served by Elasticsearch itself. Its data
// lives in a temporary folder removed at stop. At start it creates the indices of
// standins/tracking/elasticsearch.json (the scorecard indices mapped as the core's queries read
// them: nested lists, keyword strings, the purge's timestamps as dates; one shard, no replica) and
// indexes that file's vehicle and vehicle type masters, which the core reads but never writes. The
// node logs through log4j-core (errors only), which it needs as log4j's context. Run alone:
// java standins.tracking.ElasticsearchStandin [port].
package standins.tracking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchStandin {

    private static final String CLUSTER = "pilot-tracking-local";
    private static final String SEED = "/standins/tracking/elasticsearch.json";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path home;
    private final Node node;
    private final int port;

    /** The node with the Netty 4 plugin on the classpath (the distribution loads it as a module). */
    private static final class LocalNode extends Node {
        LocalNode(final Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                    Collections.<Class<? extends Plugin>>singletonList(Netty4Plugin.class), true);
        }

        @Override
        protected void registerDerivedNodeNameWithLogger(final String nodeName) {
        }
    }

    private ElasticsearchStandin(final int port) throws IOException, NodeValidationException {
        useLog4jCore();
        // As a distribution runs it: the node's own assertions expect the cgroup v1 files, and this
        // machine has cgroup v2 (a JVM with -ea, as the tests run, would fail at start).
        ElasticsearchStandin.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
        // Netty's processor count may already be set by another Netty user in this JVM.
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        home = Files.createTempDirectory("elasticsearch-standin");
        node = new LocalNode(Settings.builder()
                .put("path.home", home.toString())
                .put("cluster.name", CLUSTER)
                .put("node.name", "local-node-1")
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build());
        node.start();
        this.port = node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
        seed(node.client());
    }

    /** Starts the node with its HTTP API on 127.0.0.1:port (0 takes a free port). */
    public static ElasticsearchStandin start(final int port) throws IOException {
        try {
            return new ElasticsearchStandin(port);
        } catch (NodeValidationException e) {
            throw new IOException(e);
        }
    }

    // Elasticsearch sets its loggers' levels through log4j-core; log4j must not have picked another
    // implementation (the log4j-to-slf4j bridge) before. Hibernate, the JVM's other log4j user,
    // keeps logging through slf4j.
    private static void useLog4jCore() {
        if (System.getProperty("org.jboss.logging.provider") == null) {
            System.setProperty("org.jboss.logging.provider", "slf4j");
        }
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.core.impl.Log4jContextFactory");
        Configurator.initialize(new DefaultConfiguration());
        if (!(LogManager.getContext(false) instanceof LoggerContext)) {
            throw new IllegalStateException("Elasticsearch needs log4j-core as log4j's context: start the"
                    + " stand-in before anything else in this JVM logs through log4j");
        }
    }

    private static void seed(final Client client) throws IOException {
        final JsonNode seed;
        try (InputStream in = ElasticsearchStandin.class.getResourceAsStream(SEED)) {
            seed = MAPPER.readTree(in);
        }
        seed.get("templates").fields().forEachRemaining(template -> client.admin().indices()
                .preparePutTemplate(template.getKey())
                .setSource(json(template.getValue()), XContentType.JSON).get());
        seed.get("indices").fields().forEachRemaining(index -> client.admin().indices()
                .prepareCreate(index.getKey()).setSource(json(index.getValue()), XContentType.JSON).get());
        final BulkRequestBuilder bulk = client.prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (JsonNode document : seed.get("documents")) {
            bulk.add(client.prepareIndex(document.get("index").asText(), document.get("type").asText(),
                    document.get("id").asText()).setSource(json(document.get("source")), XContentType.JSON));
        }
        final BulkResponse response = bulk.get();
        if (response.hasFailures()) {
            throw new IOException(response.buildFailureMessage());
        }
    }

    private static byte[] json(final JsonNode node) {
        try {
            return MAPPER.writeValueAsBytes(node);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        try {
            node.close();
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(final String[] args) throws IOException {
        final ElasticsearchStandin es = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        Runtime.getRuntime().addShutdownHook(new Thread(es::stop));
        System.out.println("Elasticsearch stand-in listening at " + es.getUrl());
    }
}
