// Launcher of the hosts the pilot tracking core (009_tracking, profile `local`) needs besides
// MariaDB and Redis, on the fixed 127.0.0.1 ports of its local/pilot-tracking.primepanel.properties.
// Run main; it stays up until stopped. Tests use start() and close(). The hosts:
// - MongoDB with the core's login (mongo-java-server, 27027), Elasticsearch (9200), S3 (9454), SNS
//   (9455), SQS (9456), the SSO token service (8206, for the core's internal login);
// - the maker's other services with the docs service (8201);
// - the mail server (SMTP, 8209: the report and alert mails);
// - the vehicle service (8211), planning (8212, also its indents), the ETA service (8213) and the
//   GPS services (8214);
// - driver ERP (8221), asset ERP (8222), ticketing (8223), feedback (8224), cashbook (8225) and the
//   e-way bill service (8227);
// - FCM (8231), the notification service's IVR call API (8232) and Compass (8233, checking tokens
//   at the SSO stand-in).
package standins.tracking;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import de.bwaldvogel.mongo.MongoServer;

import java.time.YearMonth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standins.billing.S3Standin;
import standins.billing.SmtpStandin;
import standins.compass.CompassStandin;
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
    public static final int SMTP_PORT = 8209;
    public static final int FCM_PORT = 8231;
    public static final int IVR_PORT = 8232;
    public static final int COMPASS_PORT = 8233;
    /** Records one Compass push call may carry before Compass's gateway times out. */
    public static final int COMPASS_CALL_CAPACITY = 100;
    public static final int DRIVER_ERP_PORT = 8221;
    public static final int ASSET_ERP_PORT = 8222;
    public static final int TICKETING_PORT = 8223;
    public static final int FEEDBACK_PORT = 8224;
    public static final int CASHBOOK_PORT = 8225;
    public static final int EWAY_BILL_PORT = 8227;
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
    public final SmtpStandin smtp;
    public final FcmStandin fcm;
    public final IvrStandin ivr;
    public final CompassStandin compass;
    public final DriverErpStandin driverErp;
    public final AssetErpStandin assetErp;
    public final TicketingStandin ticketing;
    public final FeedbackStandin feedback;
    public final CashbookStandin cashbook;
    public final EwayBillStandin ewayBill;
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
        smtp = SmtpStandin.start(SMTP_PORT);
        fcm = FcmStandin.start(FCM_PORT);
        ivr = IvrStandin.start(IVR_PORT);
        compass = CompassStandin.start(COMPASS_PORT, sso.getUrl(), COMPASS_CALL_CAPACITY, YearMonth.now());
        driverErp = DriverErpStandin.start(DRIVER_ERP_PORT);
        assetErp = AssetErpStandin.start(ASSET_ERP_PORT);
        ticketing = TicketingStandin.start(TICKETING_PORT);
        feedback = FeedbackStandin.start(FEEDBACK_PORT);
        cashbook = CashbookStandin.start(CASHBOOK_PORT);
        ewayBill = EwayBillStandin.start(EWAY_BILL_PORT);
        planning = PlanningServiceStandin.start(PLANNING_PORT);
        vehicleService = VehicleServiceStandin.start(VEHICLE_SERVICE_PORT, planning);
        eta = EtaServiceStandin.start(ETA_PORT);
        gps = GpsServicesStandin.start(GPS_PORT);
    }

    public static TrackingHosts start() throws Exception {
        return new TrackingHosts();
    }

    @Override
    public void close() {
        smtp.stop();
        compass.stop();
        ivr.stop();
        fcm.stop();
        ewayBill.stop();
        cashbook.stop();
        feedback.stop();
        ticketing.stop();
        assetErp.stop();
        driverErp.stop();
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
                + ", SQS " + hosts.sqs.getUrl() + ", SSO " + hosts.sso.getUrl() + ", services " + hosts.services.getUrl()
                + ", SMTP 127.0.0.1:" + hosts.smtp.getPort()
                + ", vehicle " + hosts.vehicleService.getUrl() + ", planning " + hosts.planning.getUrl()
                + ", ETA " + hosts.eta.getUrl() + ", GPS " + hosts.gps.getUrl()
                + ", driver ERP " + hosts.driverErp.getUrl() + ", asset ERP " + hosts.assetErp.getUrl()
                + ", ticketing " + hosts.ticketing.getUrl() + ", feedback " + hosts.feedback.getUrl()
                + ", cashbook " + hosts.cashbook.getUrl() + ", e-way bill " + hosts.ewayBill.getUrl()
                + ", FCM " + hosts.fcm.getUrl() + ", IVR " + hosts.ivr.getUrl() + ", Compass " + hosts.compass.getUrl());
        Thread.currentThread().join();
    }
}
