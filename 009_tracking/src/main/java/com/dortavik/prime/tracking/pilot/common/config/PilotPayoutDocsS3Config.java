/*
 * Spring bean holding the bucket name, endpoint and access and secret keys used for pilot payout
 * document storage on S3. Each value is injected from the matching aws.s3.pilot.payout.* property
 * when the bean is created, and the setters let callers replace it afterwards.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PilotPayoutDocsS3Config {

  /**
   * This field and endPoint are public, so other code can read or assign them directly as well as
   * through the accessors.
   */
  @Value("${aws.s3.pilot.payout.bucketName}")
  public String bucketName;

  @Value("${aws.s3.pilot.payout.endPoint}")
  public String endPoint;

  @Value("${aws.s3.pilot.payout.secretKey}")
  private String s3SecretKey;

  @Value("${aws.s3.pilot.payout.accessKey}")
  private String s3AccessKey;

  public String getBucketName() {
    return bucketName;
  }

  public String getEndPoint() {
    return endPoint;
  }

  public String getS3SecretKey() {
    return s3SecretKey;
  }

  public String getS3AccessKey() {
    return s3AccessKey;
  }

  public void setBucketName(String bucketName) {
    this.bucketName = bucketName;
  }

  public void setEndPoint(String endPoint) {
    this.endPoint = endPoint;
  }

  public void setS3SecretKey(String s3SecretKey) {
    this.s3SecretKey = s3SecretKey;
  }

  public void setS3AccessKey(String s3AccessKey) {
    this.s3AccessKey = s3AccessKey;
  }
}
