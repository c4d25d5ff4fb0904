package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * A local HTTP server that answers every Elasticsearch search with the response its supplier gives
 * at the time, and a client pointed at it. It keeps the path and body of the last request.
 */
final class SearchAnswerServer implements AutoCloseable {

  final RestHighLevelClient client;
  volatile String lastPath;
  volatile String lastBody;
  private final HttpServer server;

  SearchAnswerServer(Supplier<String> answer) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      lastPath = exchange.getRequestURI().getPath();
      lastBody = read(exchange.getRequestBody());
      byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    client = new RestHighLevelClient(
        RestClient.builder(new HttpHost("127.0.0.1", server.getAddress().getPort(), "http")));
  }

  /** A search response holding the hits given (a JSON array of documents). */
  static String hitsResponse(String hits) {
    return "{\"took\":1,\"timed_out\":false,\"_shards\":{\"total\":1,\"successful\":1,"
        + "\"skipped\":0,\"failed\":0},\"hits\":{\"total\":1,\"max_score\":1.0,\"hits\":" + hits
        + "}}";
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  @Override
  public void close() throws IOException {
    client.close();
    server.stop(0);
  }
}
