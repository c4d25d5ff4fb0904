// Launcher of the hosts the pilot tracking core (009_tracking, profile `local`) needs besides
// MariaDB and Redis, on the fixed 127.0.0.1 ports of its local/pilot-tracking.primepanel.properties:
// MongoDB with the core's login (mongo-java-server, 27027), Elasticsearch (9200), S3 (9454), SNS
// (9455), SQS (9456), the SSO token service (8206, for the core's internal login), the maker's
// other services with the docs service (8201), the vehicle service (8211), planning (8212), the
// ETA service (8213) and the GPS services (8214). Run main; it stays up until stopped. Tests use
// start() and close().
package standins.tracking;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import de.bwaldvogel.mongo.MongoServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standins.billing.S3Standin;
import standins.mongologin.MongoLoginStandin;
import standins.sns.SnsStandIn;
import standins.sso.SsoStandin;

public final class TrackingHosts implements AutoCloseable {

    public static final int MONGO_PORT = 27027;
    public static final int ELASTICSEARCH_PORT = 9200;
    public static final int S3_PORT = 9454;
    public static final int SNS_PORT = 9455;
    public static final int SQS_PORT = 9456;
    public static final int SSO_PORT = 8206;
    public static final int SERVICES_PORT = 8201;
    public static final int VEHICLE_SERVICE_PORT = 8211;
    public static final int PLANNING_PORT = 8212;
    public static final int ETA_PORT = 8213;
    public static final int GPS_PORT = 8214;

    public static final String MONGO_DB = "prime_tracking";
    public static final String MONGO_USER = "prime_tracking";
    public static final String MONGO_PASSWORD = "prime_tracking_local";
    public static final String LOGIN_USER = "pilot-tracking-local";
    public static final String LOGIN_PASSWORD = "pilot-tracking-local";
    public static final String DOCS_PASSWORD = "pilot-tracking-local";

    public final MongoServer mongo;
    public final ElasticsearchStandin elasticsearch;
    public final S3Standin s3;
    public final SnsStandIn sns;
    public final SqsStandin sqs;
    public final SsoStandin sso;
    public final TrackingServicesStandin services;
    public final VehicleServiceStandin vehicleService;
    public final PlanningServiceStandin planning;
    public final EtaServiceStandin eta;
    public final GpsServicesStandin gps;

    private TrackingHosts() throws Exception {
        mongo = MongoLoginStandin.start(MONGO_PORT, MONGO_DB, MONGO_USER, MONGO_PASSWORD);
        elasticsearch = ElasticsearchStandin.start(ELASTICSEARCH_PORT);
        s3 = S3Standin.start(S3_PORT);
        sns = SnsStandIn.start(SNS_PORT);
        sqs = SqsStandin.start(SQS_PORT);
        sso = SsoStandin.start(SSO_PORT, LOGIN_USER, LOGIN_PASSWORD);
        services = TrackingServicesStandin.start(SERVICES_PORT, DOCS_PASSWORD);
        vehicleService = VehicleServiceStandin.start(VEHICLE_SERVICE_PORT);
        planning = PlanningServiceStandin.start(PLANNING_PORT);
        eta = EtaServiceStandin.start(ETA_PORT);
        gps = GpsServicesStandin.start(GPS_PORT);
    }

    public static TrackingHosts start() throws Exception {
        return new TrackingHosts();
    }

    @Override
    public void close() {
        gps.stop();
        eta.stop();
        planning.stop();
        vehicleService.stop();
        services.stop();
        sso.stop();
        sqs.stop();
        sns.stop();
        s3.stop();
        elasticsearch.stop();
        mongo.shutdownNow();
    }

    public static void main(final String[] args) throws Exception {
        if (LoggerFactory.getILoggerFactory() instanceof LoggerContext) {
            ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.INFO);
        }
        final TrackingHosts hosts = start();
        Runtime.getRuntime().addShutdownHook(new Thread(hosts::close));
        System.out.println("tracking hosts up: mongo 127.0.0.1:" + MONGO_PORT + ", elasticsearch "
                + hosts.elasticsearch.getUrl() + ", S3 " + hosts.s3.getUrl() + ", SNS " + hosts.sns.getEndpoint()
                + ", SQS " + hosts.sqs.getUrl() + ", SSO " + hosts.sso.getUrl() + ", services " + hosts.services.getUrl());
        Thread.currentThread().join();
    }
}
