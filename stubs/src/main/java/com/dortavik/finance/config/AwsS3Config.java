// Stand-in for the maker's finance library: the AmazonS3 client, built from the finance.aws.s3.* settings (only the members this project calls).
package com.dortavik.finance.config;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
public class AwsS3Config {

  @Value("${finance.aws.s3.accessKey:}")
  private String accessKey;

  @Value("${finance.aws.s3.secretKey:}")
  private String secretKey;

  @Value("${finance.aws.s3.region:ap-south-1}")
  private String region;

  /**
   * Set to reach an S3-compatible server other than AWS, e.g. http://127.0.0.1:9090.
   */
  @Value("${finance.aws.s3.endpoint:}")
  private String endpoint;

  @Bean
  @ConditionalOnMissingBean
  public AmazonS3Client amazonS3Client() {
    AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
    if (StringUtils.hasText(accessKey)) {
      builder.withCredentials(
          new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)));
    }
    if (StringUtils.hasText(endpoint)) {
      builder.withEndpointConfiguration(
          new AwsClientBuilder.EndpointConfiguration(endpoint, region))
          .withPathStyleAccessEnabled(true);
    } else {
      builder.withRegion(region);
    }
    return (AmazonS3Client) builder.build();
  }
}
