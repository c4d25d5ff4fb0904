// Launcher for the MongoDB host here: mongo-java-server (de.bwaldvogel, an in-memory MongoDB that
// speaks the wire protocol), bound on 127.0.0.1. Use start(port) from a program or test (port 0
// takes a free port), or run main with the port as argument or -Dmongo.port (default 27017).
package standins.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoStandin {

    private MongoStandin() {
    }

    /**
     * Starts an empty in-memory MongoDB on 127.0.0.1:port; getLocalAddress() gives the port taken.
     */
    public static MongoServer start(final int port) {
        final MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(final String[] args) throws InterruptedException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("mongo.port", 27017);
        final MongoServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("mongo-java-server listening on " + server.getLocalAddress());
        Thread.currentThread().join();
    }
}
