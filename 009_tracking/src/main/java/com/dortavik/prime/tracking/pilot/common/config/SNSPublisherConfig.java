/*
 * Creates the SNS client used by the publisher classes found by scanning the publisher package. It
 * signs requests with the aws.sqs.* key pair and sends them to the configured endpoint.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(PropertySourceConfig.class)
@ComponentScan(basePackages = "com.dortavik.prime.tracking.pilot.common.service.publisher")
public class SNSPublisherConfig {

  @Value("${aws.sqs.secretKey}")
  private String sqsSecretKey;

  @Value("${aws.sqs.accessKey}")
  private String sqsAccessKey;

  @Value("${aws.sns.endpoint}")
  private String snsEndpoint;


  @Bean
  AmazonSNS amazonSNS() {

    // The provider builds fresh credentials from the same two fields on each call. refresh has
    // nothing to reload because the keys are fixed at injection.
    AWSCredentialsProvider awsCredentialsProvider = new AWSCredentialsProvider() {
      @Override
      public AWSCredentials getCredentials() {
        return new BasicAWSCredentials(sqsAccessKey, sqsSecretKey);
      }

      @Override
      public void refresh() {

      }
    };

    AmazonSNS sns = new AmazonSNSClient(awsCredentialsProvider);
    // Region is fixed in code; the endpoint comes from aws.sns.endpoint (the region's SNS
    // endpoint, or a local SNS stand-in).
    sns.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));
    // The endpoint is set after the region, so requests go to this endpoint.
    sns.setEndpoint(snsEndpoint);
    return sns;
  }

}
