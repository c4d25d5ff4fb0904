// Stand-in for the maker's aws-commons library: the Spring configuration that provides the
// S3Service bean (only what this project uses). Settings: aws.commons.s3.endpoint, .region,
// .accessKey, .secretKey.
package com.dortavik.aws.commons.config;

import com.dortavik.aws.commons.service.S3Service;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AWSConfig {

  @Value("${aws.commons.s3.endpoint:http://127.0.0.1:9444}")
  private String endpoint;

  @Value("${aws.commons.s3.region:ap-south-1}")
  private String region;

  @Value("${aws.commons.s3.accessKey:local}")
  private String accessKey;

  @Value("${aws.commons.s3.secretKey:local}")
  private String secretKey;

  @Bean
  public S3Service s3Service() {
    return new S3Service(endpoint, region, accessKey, secretKey);
  }
}
