/*
 * Builds the caller's side of the library in one Spring context. It imports the library's master
 * config and points the library's Mongo repositories at a MongoTemplate built from the mongo.host,
 * mongo.port and mongo.database properties. It also registers the payout ledger and the processor
 * that reads from it. The processor receives the same ledger bean that CompassExample writes to,
 * so the payouts the example writes are the ones the processor turns into Compass requests.
 */
package com.dortavik.prime.compassintegration.example;

import com.dortavik.prime.compassintegration.core.config.CompassIntegrationMasterConfig;
import com.dortavik.prime.compassintegration.core.repository.mongo.CompassRequestRepository;
import com.mongodb.MongoClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

/**
 * The caller's setup: the library's config, its Mongo repositories on the caller's MongoDB, and
 * the caller's processor for PILOT_MONTHLY_PAYOUT_EXPENSE (bean name "monthlyPayoutProcessor").
 */
@Configuration
@Import(CompassIntegrationMasterConfig.class)
@EnableMongoRepositories(basePackageClasses = CompassRequestRepository.class)
public class ExampleConfig {

    /**
     * Closing the context closes this client. In CompassExample's try block the context is closed
     * before the hosts, so the client shuts down while its Mongo server is still running.
     */
    @Bean(destroyMethod = "close")
    public MongoClient mongoClient(@Value("${mongo.host}") final String host, @Value("${mongo.port}") final int port) {
        return new MongoClient(host, port);
    }

    /**
     * The method name makes this the bean named mongoTemplate, which Spring Data's Mongo
     * repositories look up by default.
     */
    @Bean
    public MongoTemplate mongoTemplate(final MongoClient mongoClient, @Value("${mongo.database}") final String database) {
        return new MongoTemplate(mongoClient, database);
    }

    @Bean
    public PayoutLedger payoutLedger() {
        return new PayoutLedger();
    }

    /**
     * The ledger parameter is the bean from payoutLedger(), so the processor and the example share
     * one ledger instance.
     */
    @Bean(name = "monthlyPayoutProcessor")
    public MonthlyPayoutProcessor monthlyPayoutProcessor(final PayoutLedger payoutLedger) {
        return new MonthlyPayoutProcessor(payoutLedger);
    }
}
