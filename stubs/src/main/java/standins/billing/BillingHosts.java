// Launcher of the hosts the billing service (002_billing, profile `local`) needs besides MariaDB,
// on the fixed 127.0.0.1 ports of its local/prime-billing.properties: MongoDB with the service's
// login (mongo-java-server, 27017), Kafka with its ZooKeeper (9092, 2181), S3 (9444), and the
// stand-ins of the maker's services: CMS (8101), meta-store (8102) and the SSO token check
// (8106), which knows the token LOCAL_TOKEN for LOCAL_USER with every trip book authority.
// Run main; it stays up until stopped. Tests use start(...) and close().
package standins.billing;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import de.bwaldvogel.mongo.MongoServer;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standins.kafka.KafkaStandin;
import standins.mongologin.MongoLoginStandin;

public final class BillingHosts implements AutoCloseable {

    public static final int MONGO_PORT = 27017;
    public static final int KAFKA_PORT = 9092;
    public static final int ZOOKEEPER_PORT = 2181;
    public static final int S3_PORT = 9444;
    public static final int CMS_PORT = 8101;
    public static final int META_STORE_PORT = 8102;
    public static final int SIGN_IN_PORT = 8106;

    public static final String MONGO_DB = "prime_billing";
    public static final String MONGO_USER = "prime_billing";
    public static final String MONGO_PASSWORD = "prime_billing_local";
    public static final String CLIENT_ID = "prime-billing";
    public static final String CLIENT_SECRET = "prime-billing-local-secret";
    public static final String LOCAL_TOKEN = "local-billing-token";
    public static final String LOCAL_USER = "billing.user@local";
    public static final List<String> AUTHORITIES = Arrays.asList("ROLE_TRIPBOOKS_SEARCH_VIEW",
            "ROLE_TRIPBOOKS_DOWNLOAD", "ROLE_TRIPBOOKS_EDIT", "ROLE_TRIPBOOKS_EDIT_DOCS",
            "ROLE_TRIPBOOKS_EXCLUDE_UNEXCLUDE", "ROLE_TRIPBOOKS_MERGE_UNMERGE", "ROLE_TRIPBOOKS_ACTION_LOG",
            "ROLE_TRIPBOOKS_UPLOAD");

    public final MongoServer mongo;
    public final KafkaStandin kafka;
    public final S3Standin s3;
    public final CmsStandin cms;
    public final MetaStoreStandin metaStore;
    public final SignInStandin signIn;

    private BillingHosts() throws Exception {
        mongo = MongoLoginStandin.start(MONGO_PORT, MONGO_DB, MONGO_USER, MONGO_PASSWORD);
        kafka = KafkaStandin.start(KAFKA_PORT, ZOOKEEPER_PORT);
        s3 = S3Standin.start(S3_PORT);
        cms = CmsStandin.start(CMS_PORT).addClient("LOCAL_CLIENT", "Local Client Pvt Ltd");
        metaStore = MetaStoreStandin.start(META_STORE_PORT);
        signIn = SignInStandin.start(SIGN_IN_PORT, CLIENT_ID, CLIENT_SECRET).signIn(LOCAL_TOKEN, LOCAL_USER, AUTHORITIES);
    }

    public static BillingHosts start() throws Exception {
        return new BillingHosts();
    }

    @Override
    public void close() {
        signIn.stop();
        metaStore.stop();
        cms.stop();
        s3.stop();
        kafka.stop();
        mongo.shutdownNow();
    }

    public static void main(final String[] args) throws Exception {
        if (LoggerFactory.getILoggerFactory() instanceof LoggerContext) {
            ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.INFO);
        }
        final BillingHosts hosts = start();
        Runtime.getRuntime().addShutdownHook(new Thread(hosts::close));
        System.out.println("billing hosts up: mongo 127.0.0.1:" + MONGO_PORT + ", kafka " + hosts.kafka.getBootstrapServers()
                + ", S3 " + hosts.s3.getUrl() + ", CMS " + hosts.cms.getUrl() + ", meta-store " + hosts.metaStore.getUrl()
                + ", SSO check_token " + hosts.signIn.getUrl() + " (token " + LOCAL_TOKEN + ")");
        Thread.currentThread().join();
    }
}
