/*
 * Holds the S3 pilot credentials and base URL from aws.s3.pilot.* properties in a singleton
 * component. The setters change that single instance, so a caller that sets a value changes what
 * every other reader of the getters sees.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class S3CommonConfig {

  @Value("${aws.s3.pilot.secretKey}")
  private String s3SecretKey;
  @Value("${aws.s3.pilot.accessKey}")
  private String s3AccessKey;
  @Value("${aws.s3.pilot.base.url}")
  private String s3BaseUrl;

  public String getS3SecretKey() {
    return s3SecretKey;
  }

  public String getS3AccessKey() {
    return s3AccessKey;
  }

  public String getS3BaseUrl() {
    return s3BaseUrl;
  }

  public void setS3SecretKey(final String s3SecretKey) {
    this.s3SecretKey = s3SecretKey;
  }

  public void setS3AccessKey(final String s3AccessKey) {
    this.s3AccessKey = s3AccessKey;
  }

  public void setS3BaseUrl(final String s3BaseUrl) {
    this.s3BaseUrl = s3BaseUrl;
  }
}
