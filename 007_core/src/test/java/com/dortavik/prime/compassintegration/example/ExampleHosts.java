package com.dortavik.prime.compassintegration.example;

import de.bwaldvogel.mongo.MongoServer;

import java.io.IOException;
import java.io.InputStream;
import java.time.YearMonth;
import java.util.Properties;

import standins.compass.CompassStandin;
import standins.mongo.MongoStandin;
import standins.sso.SsoStandin;

/**
 * The hosts the library talks to, started in-process on free ports of 127.0.0.1: MongoDB
 * (mongo-java-server), the SSO stand-in (for the login of local/compass.properties) and the Compass
 * stand-in. Their ports go into the system properties that local/compass.properties reads.
 */
public class ExampleHosts implements AutoCloseable {

    public final MongoServer mongo;
    public final SsoStandin sso;
    public final CompassStandin compass;

    private ExampleHosts(final int compassCallCapacity, final YearMonth lastOpenPeriod) throws IOException {
        final Properties local = new Properties();
        try (InputStream in = ExampleHosts.class.getResourceAsStream("/local/compass.properties")) {
            local.load(in);
        }
        mongo = MongoStandin.start(0);
        sso = SsoStandin.start(0, local.getProperty("login.username"), local.getProperty("login.password"));
        compass = CompassStandin.start(0, sso.getUrl(), compassCallCapacity, lastOpenPeriod);
        System.setProperty("local.mongo.port", String.valueOf(mongo.getLocalAddress().getPort()));
        System.setProperty("local.sso.port", String.valueOf(sso.getPort()));
        System.setProperty("local.compass.port", String.valueOf(compass.getPort()));
    }

    /**
     * compassCallCapacity: records one push call may carry before Compass's gateway times out;
     * lastOpenPeriod: the last accounting period Compass books into.
     */
    public static ExampleHosts start(final int compassCallCapacity, final YearMonth lastOpenPeriod)
            throws IOException {
        return new ExampleHosts(compassCallCapacity, lastOpenPeriod);
    }

    @Override
    public void close() {
        compass.stop();
        sso.stop();
        mongo.shutdownNow();
    }
}
