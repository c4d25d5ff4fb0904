/*
 * Declares uploading a multipart file under a bucket prefix, date and name, returning a String.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import org.springframework.web.multipart.MultipartFile;

public interface S3BucketService {

  String uploadDocument(MultipartFile file, String bucketNamePrefix, String date, String name);
}
