/*
 * Builds the SQS client from a fixed key pair and a region, all read from tracking.queue.*
 * properties.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SQSPublisherConfig {

  @Value("${tracking.queue.access.key}")
  private String awsAccessKey;

  @Value("${tracking.queue.secret.key}")
  private String awsSecretKey;

  @Value("${tracking.queue.region}")
  private String queueRegion;

  @Bean
  public AmazonSQS defaultSqsClient() {
    AWSCredentialsProvider provider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(awsAccessKey,
        awsSecretKey));
    // The region is given by name, such as ap-southeast-1, and the builder derives the SQS
    // endpoint from it. The SNS client, by contrast, takes an explicit endpoint.
    return AmazonSQSClientBuilder.standard().withCredentials(provider).withRegion(queueRegion).build();
  }
}
