// Stand-in for AWS SNS, which can't be reached here: a small HTTP server on localhost that answers
// the SNS query API's "Publish" call as the AWS SDK v1 client sends it, and records every published
// message (topic, subject, message, the message id it answered), so a program whose SNS client is
// pointed at it (endpoint setting) runs and its messages can be shown. Any topic ARN is accepted;
// other actions are refused with an SNS error. Run alone: java standins.sns.SnsStandIn [port].
package standins.sns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnsStandIn {

  private static final String NS = "http://sns.amazonaws.com/doc/2010-03-31/";

  /** One message as it was published. */
  public static final class Published {
    private final String topicArn;
    private final String subject;
    private final String message;
    private final String messageId;

    Published(String topicArn, String subject, String message, String messageId) {
      this.topicArn = topicArn;
      this.subject = subject;
      this.message = message;
      this.messageId = messageId;
    }

    public String getTopicArn() {
      return topicArn;
    }

    public String getSubject() {
      return subject;
    }

    public String getMessage() {
      return message;
    }

    public String getMessageId() {
      return messageId;
    }

    @Override
    public String toString() {
      return "topic=" + topicArn + " messageId=" + messageId
          + (subject != null ? " subject=" + subject : "") + " message=" + message;
    }
  }

  private final HttpServer server;
  private final List<Published> published = new CopyOnWriteArrayList<>();
  private final boolean echo;

  private SnsStandIn(int port, boolean echo) throws IOException {
    this.echo = echo;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts the stand-in on 127.0.0.1 at the given port (0: any free port). */
  public static SnsStandIn start(int port) throws IOException {
    return new SnsStandIn(port, false);
  }

  public static void main(String[] args) throws IOException {
    SnsStandIn sns = new SnsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9911, true);
    System.out.println("SNS stand-in listening at " + sns.getEndpoint());
  }

  /** The URL to give the SNS client as its endpoint. */
  public String getEndpoint() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The messages published so far, oldest first. */
  public List<Published> getPublished() {
    return new ArrayList<>(published);
  }

  public void clear() {
    published.clear();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      Map<String, String> params = parseForm(readBody(exchange.getRequestBody()));
      String query = exchange.getRequestURI().getRawQuery();
      if (query != null) {
        parseForm(query).forEach(params::putIfAbsent);
      }
      String action = params.get("Action");
      if (!"Publish".equals(action)) {
        error(exchange, 400, "InvalidAction", "The stand-in answers only Publish, not " + action);
        return;
      }
      String topicArn = params.containsKey("TopicArn") ? params.get("TopicArn") : params.get("TargetArn");
      String message = params.get("Message");
      if (topicArn == null || topicArn.isEmpty()) {
        error(exchange, 400, "InvalidParameter", "Invalid parameter: TopicArn or TargetArn");
        return;
      }
      if (message == null) {
        error(exchange, 400, "InvalidParameter", "Invalid parameter: Message");
        return;
      }
      // Only the topic, subject and message are kept, and message attributes, MessageStructure and
      // the like are ignored; none of SNS's limits is checked, such as 256 KB for a message or
      // under 100 characters for a subject.
      Published p = new Published(topicArn, params.get("Subject"), message, UUID.randomUUID().toString());
      published.add(p);
      if (echo) {
        System.out.println("published: " + p);
      }
      send(exchange, 200, "<PublishResponse xmlns=\"" + NS + "\"><PublishResult><MessageId>"
          + p.getMessageId() + "</MessageId></PublishResult><ResponseMetadata><RequestId>"
          + UUID.randomUUID() + "</RequestId></ResponseMetadata></PublishResponse>");
    } catch (RuntimeException e) {
      error(exchange, 500, "InternalError", String.valueOf(e));
    }
  }

  private static String readBody(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
    Map<String, String> params = new HashMap<>();
    for (String pair : form.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
      params.put(key, value);
    }
    return params;
  }

  private static void error(HttpExchange exchange, int status, String code, String message)
      throws IOException {
    send(exchange, status, "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>"
        + code + "</Code><Message>" + escape(message) + "</Message></Error><RequestId>"
        + UUID.randomUUID() + "</RequestId></ErrorResponse>");
  }

  private static void send(HttpExchange exchange, int status, String xml) throws IOException {
    byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
