// Launcher for a MongoDB host with a login: mongo-java-server (de.bwaldvogel, in-memory, speaks the
// wire protocol; it has no authentication of its own) with the SCRAM-SHA-1 login of MongoDB added,
// for programs whose Mongo client always signs in with a user and password. It knows one user of
// one database, checks the client's proof and proves itself back (the client checks that); until a
// connection has signed in, it answers only the handshake commands. Bound on 127.0.0.1. Use
// start(port, database, username, password) from a program or test, or run main with: port
// database username password.
package standins.mongologin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class MongoLoginStandin extends MemoryBackend {

    private static final int ITERATIONS = 4096;
    private static final Set<String> OPEN_COMMANDS = new HashSet<>(Arrays.asList(
            "ismaster", "buildinfo", "ping", "getlasterror", "saslstart", "saslcontinue", "whatsmyuri",
            "getnonce", "endsessions"));

    private final String database;
    private final String username;
    private final byte[] salt = new byte[16];
    private final byte[] saltedPassword;
    private final SecureRandom random = new SecureRandom();
    /** Sign-ins under way: channel -> {authMessage so far, server nonce}. */
    private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();
    private final Set<Channel> signedIn = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private MongoLoginStandin(final String database, final String username, final String password) {
        this.database = database;
        this.username = username;
        // The salt is drawn anew at each start and lives only in memory, unlike MongoDB, which
        // keeps each user's salt stored with that user.
        random.nextBytes(salt);
        // MongoDB's SCRAM-SHA-1 password is the hex MD5 of "user:mongo:password"
        saltedPassword = pbkdf2(hex(digest("MD5", (username + ":mongo:" + password).getBytes(StandardCharsets.UTF_8))));
    }

    /** Starts an empty in-memory MongoDB on 127.0.0.1:port (0 takes a free port) with one login. */
    public static MongoServer start(final int port, final String database, final String username, final String password) {
        final MongoServer server = new MongoServer(new MongoLoginStandin(database, username, password));
        server.bind("127.0.0.1", port);
        return server;
    }

    @Override
    public Document handleCommand(final Channel channel, final String databaseName, final String command,
                                  final Document query) {
        final String name = command.toLowerCase();
        if (name.equals("saslstart")) {
            return saslStart(channel, databaseName, query);
        }
        if (name.equals("saslcontinue")) {
            return saslContinue(channel, query);
        }
        // Signing in here only marks the connection: unlike MongoDB, no roles are checked
        // afterwards, so a signed-in connection may run any command on any database, not just on
        // the one the user belongs to.
        if (!signedIn.contains(channel) && !OPEN_COMMANDS.contains(name)) {
            return failure(13, "command " + command + " requires authentication");
        }
        return super.handleCommand(channel, databaseName, command, query);
    }

    @Override
    public void handleClose(final Channel channel) {
        signedIn.remove(channel);
        conversations.remove(channel);
        super.handleClose(channel);
    }

    private Document saslStart(final Channel channel, final String databaseName, final Document query) {
        final String clientFirst = new String((byte[]) query.get("payload"), StandardCharsets.UTF_8);
        // MongoDB also offers SCRAM-SHA-256; here any mechanism other than SCRAM-SHA-1 is refused,
        // as is a client first message that asks for channel binding.
        if (!"SCRAM-SHA-1".equals(query.get("mechanism")) || !clientFirst.startsWith("n,,")) {
            return failure(2, "only SCRAM-SHA-1 without channel binding is offered");
        }
        final String clientFirstBare = clientFirst.substring(3);
        final String user = attribute(clientFirstBare, "n").replace("=2C", ",").replace("=3D", "=");
        if (!database.equals(databaseName) || !username.equals(user)) {
            return failure(18, "Authentication failed.");
        }
        final byte[] nonceBytes = new byte[18];
        random.nextBytes(nonceBytes);
        final String nonce = attribute(clientFirstBare, "r") + Base64.getEncoder().encodeToString(nonceBytes);
        final String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        conversations.put(channel, new String[] {clientFirstBare + "," + serverFirst, nonce});
        return step(serverFirst, false);
    }

    private Document saslContinue(final Channel channel, final Document query) {
        final String clientFinal = new String((byte[]) query.get("payload"), StandardCharsets.UTF_8);
        if (signedIn.contains(channel)) {
            // the client's closing step after it has checked the server's proof
            return step("", true);
        }
        final String[] conversation = conversations.remove(channel);
        final int proofAt = clientFinal.lastIndexOf(",p=");
        if (conversation == null || proofAt < 0 || !conversation[1].equals(attribute(clientFinal, "r"))) {
            return failure(18, "Authentication failed.");
        }
        final String authMessage = conversation[0] + "," + clientFinal.substring(0, proofAt);
        final byte[] storedKey = digest("SHA-1", hmac(saltedPassword, "Client Key"));
        final byte[] clientSignature = hmac(storedKey, authMessage);
        final byte[] clientKey = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
        for (int i = 0; i < clientKey.length && i < clientSignature.length; i++) {
            clientKey[i] ^= clientSignature[i];
        }
        if (!MessageDigest.isEqual(storedKey, digest("SHA-1", clientKey))) {
            return failure(18, "Authentication failed.");
        }
        signedIn.add(channel);
        final byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
        return step("v=" + Base64.getEncoder().encodeToString(serverSignature), false);
    }

    private static Document step(final String payload, final boolean done) {
        final Document reply = new Document();
        reply.put("conversationId", 1);
        reply.put("done", done);
        reply.put("payload", payload.getBytes(StandardCharsets.UTF_8));
        reply.put("ok", 1.0);
        return reply;
    }

    private static Document failure(final int code, final String message) {
        final Document reply = new Document();
        reply.put("ok", 0.0);
        reply.put("errmsg", message);
        reply.put("code", code);
        return reply;
    }

    /** The value of key=... in a SCRAM message of comma-separated attributes. */
    private static String attribute(final String message, final String key) {
        for (final String part : message.split(",")) {
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1);
            }
        }
        return "";
    }

    private byte[] pbkdf2(final String password) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(final byte[] key, final String text) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(final String algorithm, final byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder text = new StringBuilder();
        for (final byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    public static void main(final String[] args) throws InterruptedException {
        final MongoServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("mongo-java-server with login " + args[2] + "@" + args[1] + " on " + server.getLocalAddress());
        Thread.currentThread().join();
    }
}
