// Stand-in for AWS SQS (which can't be reached here): a small HTTP server on 127.0.0.1 that answers
// the SQS query API's "SendMessage" as the AWS SDK v1 client sends it to a queue URL on this
// server (http://127.0.0.1:port/account/queue), with the message id and the MD5 of the body the
// client checks, and keeps every message sent (queue URL, body). Other actions are refused with
// an SQS error. Run alone: java standins.tracking.SqsStandin [port].
package standins.tracking;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standins.billing.JsonServer;

public class SqsStandin extends JsonServer {

    private static final String NS = "http://queue.amazonaws.com/doc/2012-11-05/";

    /** {queue URL, body} of each message sent, oldest first. */
    private final List<String[]> sent = new CopyOnWriteArrayList<>();

    private SqsStandin(final int port) throws IOException {
        super(port);
    }

    /** Starts the server on 127.0.0.1:port (0 takes a free port). */
    public static SqsStandin start(final int port) throws IOException {
        return new SqsStandin(port);
    }

    /** The messages sent so far: {queue URL, body}. */
    public List<String[]> getSent() {
        return new ArrayList<>(sent);
    }

    @Override
    protected void handle(final HttpExchange exchange, final String method, final String path,
                          final Map<String, List<String>> query) throws IOException {
        final Map<String, String> params = form(new String(body(exchange), StandardCharsets.UTF_8));
        query.forEach((name, values) -> params.putIfAbsent(name, String.join(",", values)));
        final String action = params.get("Action");
        final String body = params.get("MessageBody");
        if (!"SendMessage".equals(action)) {
            xml(exchange, 400, "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>"
                    + "InvalidAction</Code><Message>The stand-in answers only SendMessage, not " + action
                    + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
            return;
        }
        if (body == null || body.isEmpty()) {
            xml(exchange, 400, "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>"
                    + "MissingParameter</Code><Message>The request must contain the parameter MessageBody."
                    + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
            return;
        }
        final String queueUrl = params.containsKey("QueueUrl") ? params.get("QueueUrl") : getUrl() + path;
        sent.add(new String[] {queueUrl, body});
        xml(exchange, 200, "<SendMessageResponse xmlns=\"" + NS + "\"><SendMessageResult><MessageId>"
                + UUID.randomUUID() + "</MessageId><MD5OfMessageBody>" + md5(body)
                + "</MD5OfMessageBody></SendMessageResult><ResponseMetadata><RequestId>" + UUID.randomUUID()
                + "</RequestId></ResponseMetadata></SendMessageResponse>");
    }

    private static void xml(final HttpExchange exchange, final int status, final String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        sendBytes(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(final String raw) throws IOException {
        final Map<String, String> params = new HashMap<>();
        for (final String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String md5(final String text) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(final String[] args) throws IOException {
        final SqsStandin sqs = start(args.length > 0 ? Integer.parseInt(args[0]) : 9456);
        System.out.println("SQS stand-in listening at " + sqs.getUrl());
    }
}
