// Launcher for the Kafka host here: one embedded broker from Maven Central's Kafka jars
// (kafka_2.11) with its own ZooKeeper, both on 127.0.0.1, data in a temporary folder that is
// removed on stop. Topics are created on first use (one partition each). Use start(kafkaPort,
// zookeeperPort) from a program or test, or run main with: [kafkaPort (9092)] [zookeeperPort (2181)].
package standins.kafka;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.springframework.util.FileSystemUtils;

public final class KafkaStandin {

    private final File dataDir;
    private final ServerCnxnFactory zookeeper;
    private final KafkaServerStartable broker;
    private final int port;

    private KafkaStandin(final int kafkaPort, final int zookeeperPort) throws IOException, InterruptedException {
        dataDir = Files.createTempDirectory("kafka-standin").toFile();
        final ZooKeeperServer zooKeeperServer = new ZooKeeperServer(new File(dataDir, "zookeeper"),
                new File(dataDir, "zookeeper"), 2000);
        zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zookeeperPort), 60);
        zookeeper.startup(zooKeeperServer);
        final Properties props = new Properties();
        props.put("broker.id", "0");
        props.put("listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
        props.put("zookeeper.connect", "127.0.0.1:" + zookeeper.getLocalPort());
        props.put("log.dirs", new File(dataDir, "kafka").getAbsolutePath());
        props.put("auto.create.topics.enable", "true");
        props.put("num.partitions", "1");
        props.put("offsets.topic.replication.factor", "1");
        props.put("offsets.topic.num.partitions", "1");
        props.put("transaction.state.log.replication.factor", "1");
        props.put("transaction.state.log.min.isr", "1");
        props.put("group.initial.rebalance.delay.ms", "0");
        broker = new KafkaServerStartable(new KafkaConfig(props));
        broker.startup();
        port = kafkaPort;
    }

    /** Starts ZooKeeper and the broker on 127.0.0.1 (the broker needs a fixed port; ZooKeeper's may be 0). */
    public static KafkaStandin start(final int kafkaPort, final int zookeeperPort) throws IOException, InterruptedException {
        return new KafkaStandin(kafkaPort, zookeeperPort);
    }

    /** host:port for bootstrap.servers. */
    public String getBootstrapServers() {
        return "127.0.0.1:" + port;
    }

    public void stop() {
        broker.shutdown();
        broker.awaitShutdown();
        zookeeper.shutdown();
        FileSystemUtils.deleteRecursively(dataDir);
    }

    public static void main(final String[] args) throws Exception {
        final KafkaStandin kafka = start(args.length > 0 ? Integer.parseInt(args[0]) : 9092,
                args.length > 1 ? Integer.parseInt(args[1]) : 2181);
        Runtime.getRuntime().addShutdownHook(new Thread(kafka::stop));
        System.out.println("Kafka broker on " + kafka.getBootstrapServers());
        Thread.currentThread().join();
    }
}
