/*
 * Provides an SNS client and a JSON ObjectMapper as beans. The client reads AWS credentials from a
 * classpath file chosen by the active Spring profile and is pinned to the ap-southeast-1 region,
 * with the configurable endpoint applied last.
 */
package com.dortavik.prime.dataportal.common.config;

import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.geo.GeoJsonModule;

@Configuration
public class SNSPublisherConfig {

    /** The SNS endpoint; unset, the AWS one of the region below. */
    @Value("${aws.sns.endpoint:https://sns.ap-southeast-1.amazonaws.com}")
    private String snsEndpoint;

    @Bean
    AmazonSNS amazonSNS() {
        // Read from JVM system properties, not the Spring environment; with profile prod the
        // credentials come from prod/aws.properties on the classpath.
        String profile = System.getProperty("spring.profiles.active");
        AmazonSNS amazonSNS = new AmazonSNSClient(new ClasspathPropertiesFileCredentialsProvider
            (profile + "/aws.properties"));
        amazonSNS.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));
        amazonSNS.setEndpoint(snsEndpoint);
        return amazonSNS;
    }

    @Bean
    ObjectMapper objectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Registers the Joda time and Spring Data GeoJSON modules so values of those types can be
        // converted to and from JSON.
        objectMapper.registerModule(new JodaModule());
        objectMapper.registerModule(new GeoJsonModule());
        return objectMapper;
    }

}
