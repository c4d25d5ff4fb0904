/*
 * Spring configuration that builds the AmazonSNS client bean from an access key and secret key
 * loaded through the imported PropertySourceConfig. It also scans the publisher package so that
 * package's components are registered in the same context.
 */
package com.dortavik.prime.tracking.vehicle.common.config;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.dortavik.prime.tracking.pilot.common.config.PropertySourceConfig;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(PropertySourceConfig.class)
@ComponentScan(basePackages = "com.dortavik.prime.tracking.vehicle.engine.publisher")
public class SNSPublisherConfig {
    
    /**
     * The provider below reads these two fields on each getCredentials call, not once when the
     * bean is built.
     */
    @Value("${aws.sqs.secretKey}")
    private String sqsSecretKey;

    @Value("${aws.sqs.accessKey}")
    private String sqsAccessKey;

    @Bean
    AmazonSNS amazonSNS() {
        // An anonymous provider creates new BasicAWSCredentials from the injected keys on every
        // request.
        AWSCredentialsProvider awsCredentialsProvider = new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                return new BasicAWSCredentials(sqsAccessKey, sqsSecretKey);
            }

            // There is nothing to reload, because the keys are plain fields.
            @Override
            public void refresh() {}
        };
        AmazonSNS sns = new AmazonSNSClient(awsCredentialsProvider);
        // The region is hard-coded to AP_SOUTHEAST_1 and is not read from properties.
        sns.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));
        return sns;
    }
}
