// Stand-in for the maker's aws-commons library: uploads multipart files to S3 and returns their URL
// (only the members this project calls). The S3 endpoint is the setting aws.commons.s3.endpoint
// (here a local S3-compatible server, 127.0.0.1 by default).
package com.dortavik.aws.commons.service;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.dortavik.aws.commons.exception.S3Error;
import com.dortavik.aws.commons.exception.S3UploadException;
import java.io.IOException;
import java.io.InputStream;
import org.springframework.web.multipart.MultipartFile;

public class S3Service {

  private final String endpoint;
  private final String region;
  private final String defaultAccessKey;
  private final String defaultSecretKey;

  public S3Service(String endpoint, String region, String accessKey, String secretKey) {
    this.endpoint = endpoint;
    this.region = region;
    this.defaultAccessKey = accessKey;
    this.defaultSecretKey = secretKey;
  }

  /** Stores the file as bucket/folder/originalName and returns baseUrl/bucket/key. */
  public String uploadFile(String baseUrl, String bucketName, String folderName, MultipartFile file)
      throws S3UploadException, S3Error, IOException {
    return uploadFile(baseUrl, bucketName, defaultAccessKey, defaultSecretKey, folderName, file);
  }

  /** Stores the file at the bucket root. */
  public String uploadFile(String baseUrl, String bucketName, MultipartFile file)
      throws S3UploadException, S3Error, IOException {
    return uploadFile(baseUrl, bucketName, "", file);
  }

  /** As above, signing with the given keys. */
  public String uploadFile(String baseUrl, String bucketName, String accessKey, String secretKey,
      String folderName, MultipartFile file) throws S3UploadException, S3Error, IOException {
    String name = file.getOriginalFilename() != null && !file.getOriginalFilename().isEmpty()
        ? file.getOriginalFilename() : file.getName();
    String key = (folderName == null || folderName.isEmpty()) ? name : folderName + "/" + name;
    AmazonS3 s3 = client(accessKey, secretKey);
    ObjectMetadata metadata = new ObjectMetadata();
    metadata.setContentLength(file.getSize());
    if (file.getContentType() != null) {
      metadata.setContentType(file.getContentType());
    }
    try (InputStream in = file.getInputStream()) {
      s3.putObject(bucketName, key, in, metadata);
    } catch (AmazonServiceException e) {
      throw new S3UploadException("S3 refused the upload of " + key + ": " + e.getErrorMessage(),
          key, e);
    } catch (SdkClientException e) {
      throw new S3Error("S3 could not be reached for " + key, e);
    }
    String base = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
    return base + "/" + bucketName + "/" + key;
  }

  private AmazonS3 client(String accessKey, String secretKey) {
    return AmazonS3ClientBuilder.standard()
        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region))
        .withPathStyleAccessEnabled(true)
        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
            accessKey == null ? defaultAccessKey : accessKey,
            secretKey == null ? defaultSecretKey : secretKey)))
        .build();
  }
}
