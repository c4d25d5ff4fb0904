package com.dortavik.prime.billing.service;

import com.amazonaws.services.s3.model.S3Object;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Contract for uploading a trip book's document file to S3 under a template id, and for listing
 * the S3 objects stored for a trip book.
 */
public interface DocumentService {
  Boolean uploadTripBookDocumentToS3(MultipartFile file, Long tripBookId, Long templateId)
      throws IOException;
  List<S3Object> getS3UploadedDocuments(Long tripBookId);
}
