/*
 * Stores scanned trip book documents in an S3 bucket and reads them back. An upload finds the
 * scanned-document entry by id on the trip book, uploads the file under a per-trip-book key,
 * records the returned URL, recomputes the trip book field properties for the document trigger and
 * saves the book. A read takes every stored document URL of the trip book for a journey, turns
 * each URL back into a bucket and key, and fetches the objects through the AWS client, handing the
 * open objects to the caller.
 */
package com.dortavik.prime.billing.service.impl;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.prime.billing.dto.DocumentUploadTriggerDto;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.DocumentService;
import com.dortavik.prime.billing.service.TripBookDataUpdateService;
import com.dortavik.prime.billing.service.TripBookService;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service("documentService")
public class DocumentServiceImpl implements DocumentService {

  private static final Logger log = LoggerFactory.getLogger(DocumentServiceImpl.class);

  @Autowired
  private TripBookService tripBookService;

  @Autowired
  private TripBookDataUpdateService tripBookDataUpdateService;

  @Autowired
  private IS3Service s3Service;

  @Autowired
  private AmazonS3Client amazonS3Client;

  /**
   * Bucket name injected from the finance.aws.bucket property; every upload goes here, while reads
   * take the bucket from each stored URL.
   */
  @Value("${finance.aws.bucket}")
  private String FINANCE_BUCKET;

  /**
   * Only the entry whose id equals documentId gets the new URL, availability flag and upload time.
   * If none matches, nothing is uploaded and the DTO stays empty, yet the field properties are
   * still recomputed and the book is saved. Returns true on success and otherwise ends by
   * exception.
   */
  @Override
  @Transactional
  public Boolean uploadTripBookDocumentToS3(MultipartFile document, Long tripBookId,
      Long documentId) throws IOException {
    log.info("Document Size to upload: {}", document.getSize());
    TripBook tripBook = tripBookService.getTripBookEntryById(tripBookId);
    tripBookService.isTripBookEditable(tripBook);
    List<ScannedDocumentDetail> docs = tripBook.getScannedDocumentDetails();
    List<ScannedDocumentDetail> newDocs = new ArrayList<>();
    DocumentUploadTriggerDto dto = new DocumentUploadTriggerDto();
    for (ScannedDocumentDetail doc : docs) {
      if (doc.getId().equals(documentId)) {
        dto.setJourneyId(tripBook.getJourneyId());
        dto.setDocumentName(doc.getDocumentName());
        doc.setDocumentUrl(uploadDocumentToS3(tripBookId, document));
        doc.setIsAvailable(true);
        doc.setUploadedTimestamp(DateTime.now());
      }
      newDocs.add(doc);
    }
    List<TripBookFieldProperty> properties = tripBookDataUpdateService
        .updateTripBookFieldPropertyOnDocumentTrigger(dto, tripBook, true);
    // The entity's collections are cleared and refilled in place instead of being replaced, so the
    // trip book keeps the collection instances it already holds.
    tripBook.getTripBookFieldProperties().clear();
    tripBook.getTripBookFieldProperties().addAll(properties);
    tripBook.getScannedDocumentDetails().clear();
    tripBook.getScannedDocumentDetails().addAll(newDocs);
    tripBookService.preProcessAndSave(tripBook);
    log.info("Document Request for TripBook with id: {} carried out successfully.", tripBookId);
    return true;
  }

  private String uploadDocumentToS3(Long tripBookId, MultipartFile document) throws IOException {
    log.info("Converting document to byte stream for tripBook with id: {}", tripBookId);
    InputStream inputStream;
    try {
      // The whole file is read into memory before upload; a read failure becomes a BAD_REQUEST
      // PrimeBillingException.
      byte[] byteArr = document.getBytes();
      inputStream = new ByteArrayInputStream(byteArr);
    } catch (IOException e) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Multipart file IO error");
    }
    log.info("Uploaded Document converted to byte stream for tripBook with id: {}", tripBookId);
    String bucket = FINANCE_BUCKET;
    // Keys follow tripbook/<id>/<original file name>, for example trip book 42 with pod.pdf gives
    // tripbook/42/pod.pdf. A later upload with the same file name therefore writes to the same
    // key.
    String uploadPath = String.format("%s/%s/", "tripbook", tripBookId);

    if (document.getOriginalFilename() == null) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Attachment FileName cannot be null/empty");
    }
    String keyName = uploadPath.concat(document.getOriginalFilename());

    log.info("Uploading file: {} for trip book with id: {}", document.getOriginalFilename(),
        tripBookId);
    URL fileUrl;
    try {
      fileUrl = s3Service.uploadFile(bucket, inputStream, keyName);
    } catch (FileNotFoundException e) {
      throw new PrimeBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "S3 Upload Failed");
    }
    // A FileNotFoundException and a null URL from the S3 service are both reported as
    // INTERNAL_ERROR.
    if (fileUrl == null) {
      throw new PrimeBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "S3 Upload Failed");
    }
    log.info("Uploaded file: {} for trip book with id: {}", document.getOriginalFilename(),
        tripBookId);
    return toUri(fileUrl);
  }

  private static String toUri(final URL url) {
    return url.getProtocol() +
        "://" +
        url.getHost() +
        url.getPath();
  }

  /**
   * Entries without a URL are skipped. Bucket and key are URL-decoded before the request, so
   * percent escapes in the stored URLs are resolved. The returned S3Objects hold open content
   * streams that the caller must close.
   */
  @Override
  @Transactional
  public List<S3Object> getS3UploadedDocuments(Long tripId) {
    List<S3Object> s3Objects = new ArrayList<>();
    TripBook tripBook = tripBookService.getTripBookEntryByJourneyId(tripId);
    List<String> documentUrls = tripBook.getScannedDocumentDetails().stream()
        .filter(tB -> tB.getDocumentUrl() != null)
        .map(ScannedDocumentDetail::getDocumentUrl)
        .collect(Collectors.toList());

    try {
      documentUrls.forEach(url -> {
        Pair<String, String> bucketKeyPair = getDocumentBucketAndKey(url);
        log.info("Url: {}", url);
        log.info("Document Bucket: {}, Document Key: {}",
            URLDecoder.decode(bucketKeyPair.getFirst()),
            URLDecoder.decode(bucketKeyPair.getSecond()));
        s3Objects.add(amazonS3Client.getObject(URLDecoder.decode(bucketKeyPair.getFirst()),
            URLDecoder.decode(bucketKeyPair.getSecond())));
      });
    } catch (RuntimeException e) {
      // If any fetch fails, the objects already opened are closed before the exception is
      // rethrown, so a partial result leaves no open streams; a failure while closing is only
      // logged.
      for (S3Object s3Object : s3Objects) {
        try {
          s3Object.close();
        } catch (IOException closeException) {
          log.warn("Failed to close S3 object content", closeException);
        }
      }
      throw e;
    }
    return s3Objects;
  }

  // Strips the S3 host part of the url, leaving "bucket/key"
  private Pair<String, String> getDocumentBucketAndKey(String url) {
    if (url.contains("https://s3-ap-southeast-1.amazonaws.com/")) {
      url = url.replace("https://s3-ap-southeast-1.amazonaws.com/", "");
    } else if (url.contains("https://s3.amazonaws.com/")) {
      url = url.replace("https://s3.amazonaws.com/", "");
    } else if (url.contains(".s3-ap-southeast-1.amazonaws.com")) {
      url = url.replace("https://", "");
      url = url.replace(".s3-ap-southeast-1.amazonaws.com", "");
    } else if (url.contains(".s3.amazonaws.com")) {
      url = url.replace("https://", "");
      url = url.replace(".s3.amazonaws.com", "");
    }
    // Splits at the first slash, so docs/tripbook/42/a.pdf gives bucket docs and key
    // tripbook/42/a.pdf. A string with no slash makes substring throw
    // StringIndexOutOfBoundsException.
    return Pair.of(url.substring(0, url.indexOf("/")),
        url.substring(url.indexOf("/") + 1, url.length()));
  }
}
