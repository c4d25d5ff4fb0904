/*
 * Uploads a multipart file to an S3 bucket and returns the URL where it can be read.
 * uploadDocument first writes the file to a local temporary file. It then builds a fresh client
 * from the configured credentials and endpoint for each upload. The object is put under
 * folder/file with a public-read ACL, and the URL is composed from the configured base URL.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.dortavik.prime.tracking.pilot.common.config.S3CommonConfig;
import com.dortavik.prime.tracking.pilot.common.service.S3BucketService;
import com.dortavik.prime.tracking.pilot.common.util.FileUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class S3BucketServiceImpl implements S3BucketService {

  private static final Logger log = LoggerFactory.getLogger(S3BucketServiceImpl.class);

  @Autowired
  private S3CommonConfig s3CommonConfig;

  @Value("${aws.s3.pilot.endPoint}")
  private String endPoint;

  @Override
  public String uploadDocument(MultipartFile inputFile, String bucketName,
      String folderName, String fileName) {
    // Any failure in the upload is logged and turned into a null return, so callers must check for
    // null rather than catch exceptions.
    try {
      uploadFile(inputFile, bucketName, folderName, fileName);
      return getUploadedFileUrl(bucketName, folderName, fileName);
    } catch (Exception e) {
      log.info("Error experienced while uploading doc to S3:{}", e);
    }
    return null;
  }

  private String getUploadedFileUrl(String bucketName,
      String folderName, String fileName) {
    // The URL path mirrors the object key: base URL B, bucket docs, folder 42 and file a.pdf give
    // B/docs/42/a.pdf.
    StringBuilder uploadedFileUrl = new StringBuilder();
    uploadedFileUrl.append(s3CommonConfig.getS3BaseUrl())
        .append("/")
        .append(bucketName)
        .append("/")
        .append(folderName)
        .append("/")
        .append(fileName);
    return uploadedFileUrl.toString();
  }

  private void uploadFile(MultipartFile inputFile, String bucketName,
      String folderName, String fileName) {
    log.info("Inside uploadDoc in s3");

    File file = FileUtils.convertMultipartFileToFile(inputFile);

    AmazonS3 s3client = getS3Client();

    // The finally block shuts the client down and deletes the local copy whether or not putObject
    // succeeds. A failure is rethrown to uploadDocument after this cleanup.
    try {

      s3client.putObject(
          new PutObjectRequest(bucketName,
              folderName + "/" + fileName,
              file)
              .withCannedAcl(CannedAccessControlList.PublicRead));

      log.info("#Succesful uploading for Id {}", folderName);
    } catch (Exception e) {
      throw e;
    } finally {
      s3client.shutdown();
      FileUtils.deleteFile(file.getAbsolutePath());
    }
  }

  private AmazonS3 getS3Client() {
    AWSCredentials awsCreds = getAwsCredentials();
    AmazonS3 s3client = new AmazonS3Client(awsCreds);
    s3client.setEndpoint(endPoint);
    return s3client;
  }

  private AWSCredentials getAwsCredentials() {
    AWSCredentials awsCreds = new BasicAWSCredentials(this.s3CommonConfig.getS3AccessKey(),
        this.s3CommonConfig.getS3SecretKey());
    log.info("AWS credentials made");
    return awsCreds;
  }
}
