// Stand-in server for Elasticsearch 6 (no server can be had here), on 127.0.0.1: it answers the
// calls the pilot tracking core's client makes when it starts and while it runs its sniffers:
// GET / (cluster info) and GET /_nodes/http (the node list the sniffers read: this one node, at
// the address and port the stand-in listens on). Any other request answers Elasticsearch's error
// form with 404.
package standins.tracking;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standins.billing.JsonServer;

public class ElasticsearchStandin extends JsonServer {

    public static final String VERSION = "6.8.23";
    private static final String CLUSTER = "pilot-tracking-local";
    private static final String NODE_ID = "local-node-1";

    private final AtomicInteger sniffs = new AtomicInteger();

    private ElasticsearchStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static ElasticsearchStandin start(final int port) throws IOException {
        return new ElasticsearchStandin(port);
    }

    /** How many times the node list was asked for (the sniffers' calls). */
    public int getSniffs() {
        return sniffs.get();
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        final String address = "127.0.0.1:" + getPort();
        if (("GET".equals(method) || "HEAD".equals(method)) && "/".equals(path)) {
            final Map<String, Object> version = new LinkedHashMap<>();
            version.put("number", VERSION);
            version.put("lucene_version", "7.7.3");
            final Map<String, Object> info = new LinkedHashMap<>();
            info.put("name", NODE_ID);
            info.put("cluster_name", CLUSTER);
            info.put("cluster_uuid", NODE_ID);
            info.put("version", version);
            info.put("tagline", "You Know, for Search");
            send(exchange, 200, info);
        } else if ("GET".equals(method) && path.startsWith("/_nodes")) {
            sniffs.incrementAndGet();
            final Map<String, Object> http = new LinkedHashMap<>();
            http.put("bound_address", Collections.singletonList(address));
            http.put("publish_address", address);
            final Map<String, Object> node = new LinkedHashMap<>();
            node.put("name", NODE_ID);
            node.put("host", "127.0.0.1");
            node.put("ip", "127.0.0.1");
            node.put("version", VERSION);
            node.put("roles", java.util.Arrays.asList("master", "data", "ingest"));
            node.put("attributes", Collections.emptyMap());
            node.put("http", http);
            final Map<String, Object> counts = new LinkedHashMap<>();
            counts.put("total", 1);
            counts.put("successful", 1);
            counts.put("failed", 0);
            final Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("_nodes", counts);
            answer.put("cluster_name", CLUSTER);
            answer.put("nodes", Collections.singletonMap(NODE_ID, node));
            send(exchange, 200, answer);
        } else {
            final Map<String, Object> reason = new LinkedHashMap<>();
            reason.put("type", "resource_not_found_exception");
            reason.put("reason", "the stand-in does not serve " + method + " " + path);
            final Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("error", reason);
            answer.put("status", 404);
            send(exchange, 404, answer);
        }
    }

    public static void main(final String[] args) throws IOException {
        final ElasticsearchStandin es = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch stand-in listening at " + es.getUrl());
    }
}
