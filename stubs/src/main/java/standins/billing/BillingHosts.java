// Launcher of the hosts the billing service (002_billing, profile `local`) needs besides MariaDB,
// on the fixed 127.0.0.1 ports of its local/prime-billing.properties: MongoDB with the service's
// login (mongo-java-server, 27017), Kafka with its ZooKeeper (9092, 2181), S3 (9444), and the
// stand-ins of the maker's services: CMS (8101), meta-store (8102) and the SSO token check
// (8106), which knows the token LOCAL_TOKEN for LOCAL_USER with every trip book authority,
// invoicing (8103), the audit service (8104, reading the AUDIT_LOG topic), vehicle tracking
// (8105) and a mail server (SMTP, 8107). The CMS stand-in knows the client LOCAL_CLIENT (managed by
// LOCAL_MANAGER) and its contract route LOCAL_ROUTE (Delhi to Mumbai, TRUCK_19FT, 12000 per trip)
// and LOCAL_FIELDS_ROUTE, the same with custom fields and a required document
// (fieldsRouteContract). The service's Mongo database starts with the reference documents it reads
// and no program of this tree writes (data file prime-billing-mongo.json beside this class:
// collection -> documents): the source annexure template, the POD data capture blocks and the
// import templates of POD_CLIENT_FIELDS and of each type the service registers a handler for
// (FTL_BILLING_READINESS, PRIME_DSR_PLAN, GREEN_DSR_PLAN, PRIME_MANUAL_FSC, MARKET_TRIP_IMPORT,
// FAILED_TRIP_BOOK_FIX: the columns the handler reads).
// Run main; it stays up until stopped. Tests use start(...) and close().
package standins.billing;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import de.bwaldvogel.mongo.MongoServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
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
    public static final int INVOICE_PORT = 8103;
    public static final int AUDIT_PORT = 8104;
    public static final int VEHICLE_TRACKING_PORT = 8105;
    public static final int SIGN_IN_PORT = 8106;
    public static final int MAIL_PORT = 8107;

    public static final String MONGO_DB = "prime_billing";
    public static final String MONGO_USER = "prime_billing";
    public static final String MONGO_PASSWORD = "prime_billing_local";
    public static final String CLIENT_ID = "prime-billing";
    public static final String CLIENT_SECRET = "prime-billing-local-secret";
    public static final String LOCAL_TOKEN = "local-billing-token";
    public static final String LOCAL_USER = "billing.user@local";
    public static final String LOCAL_MANAGER = "client.manager@local";
    public static final List<String> AUTHORITIES = Arrays.asList("ROLE_TRIPBOOKS_SEARCH_VIEW",
            "ROLE_TRIPBOOKS_DOWNLOAD", "ROLE_TRIPBOOKS_EDIT", "ROLE_TRIPBOOKS_EDIT_DOCS",
            "ROLE_TRIPBOOKS_EXCLUDE_UNEXCLUDE", "ROLE_TRIPBOOKS_MERGE_UNMERGE", "ROLE_TRIPBOOKS_ACTION_LOG",
            "ROLE_TRIPBOOKS_UPLOAD");

    public final MongoServer mongo;
    public final KafkaStandin kafka;
    public final S3Standin s3;
    public final CmsStandin cms;
    public final MetaStoreStandin metaStore;
    public final InvoiceStandin invoice;
    public final AuditStandin audit;
    public final VehicleTrackingStandin vehicleTracking;
    public final SignInStandin signIn;
    public final SmtpStandin mail;

    private BillingHosts() throws Exception {
        mongo = MongoLoginStandin.start(MONGO_PORT, MONGO_DB, MONGO_USER, MONGO_PASSWORD);
        storeReferenceDocuments();
        kafka = KafkaStandin.start(KAFKA_PORT, ZOOKEEPER_PORT);
        s3 = S3Standin.start(S3_PORT);
        cms = CmsStandin.start(CMS_PORT).addClient("LOCAL_CLIENT", "Local Client Pvt Ltd", "Local Manager", LOCAL_MANAGER)
                .addContractRoute("LOCAL_ROUTE", "LOCAL_CLIENT", "TRUCK_19FT", "12000",
                        Arrays.asList(new String[] {"DEL", "Delhi"}, new String[] {"MUM", "Mumbai"}),
                        localRouteContract())
                .addContractRoute("LOCAL_FIELDS_ROUTE", "LOCAL_CLIENT", "TRUCK_19FT", "12000",
                        Arrays.asList(new String[] {"DEL", "Delhi"}, new String[] {"MUM", "Mumbai"}),
                        fieldsRouteContract());
        metaStore = MetaStoreStandin.start(META_STORE_PORT);
        invoice = InvoiceStandin.start(INVOICE_PORT);
        audit = AuditStandin.start(AUDIT_PORT, kafka.getBootstrapServers());
        vehicleTracking = VehicleTrackingStandin.start(VEHICLE_TRACKING_PORT)
                .addHub("HUB-DEL-1", "Delhi Hub", "DEL").addHub("HUB-MUM-1", "Mumbai Hub", "MUM");
        signIn = SignInStandin.start(SIGN_IN_PORT, CLIENT_ID, CLIENT_SECRET).signIn(LOCAL_TOKEN, LOCAL_USER, "Local", "User", AUTHORITIES);
        mail = SmtpStandin.start(MAIL_PORT);
    }

    /**
     * The client contract of LOCAL_ROUTE: fuel surcharge billed apart, as the 40% fuel component
     * moved by the trip day's Delhi IOCL diesel price against a base price of 89.50 entered by hand;
     * detention from the POD times at 500 an hour after 4 free hours.
     */
    public static Map<String, String> localRouteContract() {
        final Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("BASE_DIESEL_RATE_TYPE", "SAME");
        attributes.put("FUEL_SURCHARGE_APPLICABILITY", "BILL_AS_SEPARATE_LINE_ITEM");
        attributes.put("CLAUSE_TYPE", "COMPONENT_CLAUSE");
        attributes.put("FUEL_COMPONENT_IN_PERCENTAGE", "40");
        attributes.put("DIESEL_RATE_DERIVATION", "ENTER_MANUALLY");
        attributes.put("DIESEL_PRICE", "89.50");
        attributes.put("BILLING_DIESEL_RATE", "TRIP_START_DATE");
        attributes.put("DIESEL_BILLING_PERIOD", "MONTHLY");
        attributes.put("CITIES_FOR_DIESEL_RATE", "DEL");
        attributes.put("DIESEL_RATE_SOURCE", "IOCL");
        attributes.put("TOLERANCE_BAND", "NOT_APPLICABLE");
        attributes.put("GREEN_TAX", "NOT_APPLICABLE");
        attributes.put("DETENTION_CHARGES_APPLICABILITY", "BASED_ON_POD_READIN");
        attributes.put("DETENTION_CHARGES_CALCULATION_TYPE", "FIXED_PER_HOUR");
        attributes.put("DETENTION_CHARGES_AMOUNT_PER_HOUR", "500");
        attributes.put("DETENTION_CHARGES_EXCLUSION", "4");
        return attributes;
    }

    /** Stores the documents of prime-billing-mongo.json in the service's database, signed in as the service. */
    private static void storeReferenceDocuments() throws IOException {
        final JsonNode collections;
        try (InputStream in = BillingHosts.class.getResourceAsStream("prime-billing-mongo.json")) {
            collections = new ObjectMapper().readTree(in);
        }
        final MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", MONGO_PORT),
                Collections.singletonList(MongoCredential.createCredential(MONGO_USER, MONGO_DB, MONGO_PASSWORD.toCharArray())),
                MongoClientOptions.builder().build());
        try {
            collections.fields().forEachRemaining(collection -> {
                final List<Document> documents = new ArrayList<>();
                collection.getValue().forEach(document -> documents.add(Document.parse(document.toString())));
                client.getDatabase(MONGO_DB).getCollection(collection.getKey()).insertMany(documents);
            });
        } finally {
            client.close();
        }
    }

    /**
     * LOCAL_ROUTE's contract that also asks for a POD field "Seal Number", a client field "Invoice
     * No" and the document "Invoice Copy" (the contract of LOCAL_FIELDS_ROUTE).
     */
    public static Map<String, String> fieldsRouteContract() {
        final Map<String, String> attributes = localRouteContract();
        attributes.put("ARRAY_FIELD|CLIENT_CUSTOM_POD_FIELDS|FIELD_NAME", "Seal Number");
        attributes.put("ARRAY_FIELD|CLIENT_CUSTOM_FIELDS|FIELD_NAME", "Invoice No");
        attributes.put("ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME", "Invoice Copy");
        return attributes;
    }

    public static BillingHosts start() throws Exception {
        return new BillingHosts();
    }

    @Override
    public void close() {
        mail.stop();
        signIn.stop();
        vehicleTracking.stop();
        audit.stop();
        invoice.stop();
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
                + ", invoicing " + hosts.invoice.getUrl() + ", audit " + hosts.audit.getUrl() + ", vehicle tracking " + hosts.vehicleTracking.getUrl() + ", SSO check_token " + hosts.signIn.getUrl() + " (token " + LOCAL_TOKEN + "), SMTP 127.0.0.1:" + MAIL_PORT);
        Thread.currentThread().join();
    }
}
