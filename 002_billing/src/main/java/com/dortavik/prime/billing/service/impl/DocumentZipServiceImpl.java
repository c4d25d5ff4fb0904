/*
 * Builds one zip of a trip's S3-stored documents, uploads it, and reports its URL to the invoice
 * system as a milestone-tracked background task. compressAllDocuments only schedules a task whose
 * payload is the trip id and whose handler name is documentCompressHandler. executeCompression
 * does the work: it resets the trip's active DocumentZip row, then zips, uploads, notifies and
 * deletes, recording a milestone through ScheduleTaskService after each step so a rerun given the
 * last milestone resumes after it. The local file /tmp/<tripId>.zip carries state between steps,
 * and the active row carries the task id and URL from upload to notification.
 */
package com.dortavik.prime.billing.service.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;
import com.dortavik.prime.billing.dto.audit.TripDocumentUpdateDTO;
import com.dortavik.prime.billing.entity.mysql.DocumentZip;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mysql.DocumentZipRepository;
import com.dortavik.prime.billing.service.DocumentService;
import com.dortavik.prime.billing.service.DocumentZipService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class DocumentZipServiceImpl implements DocumentZipService{

  private static final Logger log = LoggerFactory.getLogger(DocumentZipServiceImpl.class);

  @Autowired private DocumentZipRepository documentZipRepository;

  @Autowired private IS3Service s3Service;

  @Autowired private DocumentService documentService;

  @Autowired ApplicationContext applicationContext;

  @Autowired ScheduleTaskService scheduleTaskService;

  @Autowired RestTemplate restTemplate;

  /**
   * S3 bucket that uploadZipFile writes every zip into.
   */
  @Value("${finance.aws.bucket}")
  private String FINANCE_BUCKET;

  /**
   * Base of the invoice endpoint; master/invoice/trip/document is appended by plain concatenation,
   * so the value must end with its own separator.
   */
  @Value("${invoice.client.url}")
  private String INVOICE_BASE_URL;

  @Override
  public DocumentZip save(DocumentZip documentZip) {
    return documentZipRepository.save(documentZip);
  }

  /**
   * Looks up the trip's active row and stores the URL on it; it expects that row to exist, which
   * executeCompression ensures before any upload.
   */
  private DocumentZip setDocumentZipUrl(Long tripId, String url) {
    DocumentZip documentZip = documentZipRepository.findByTripIdAndIsActiveIsTrue(tripId);
    documentZip.setDocumentZipUrl(url);
    return save(documentZip);
  }

  @Override
  public List<TripDocumentUpdateDTO> compressAllDocuments(List<Long> tripIds, Boolean overwriteExiting) {
    // Reads the existing active zip rows for all requested trips in one query.
    List<DocumentZip> documentZips = documentZipRepository.findByTripIdInAndIsActiveIsTrue(tripIds);
    List<TripDocumentUpdateDTO> dtoList = new ArrayList<>();
    // With overwriting off, every existing row is reported back as-is, and trips whose row already
    // has a URL are removed from tripIds, which changes the caller's list too; a row with an empty
    // URL is still reported, but its trip stays in the list and is rescheduled below.
    if (!overwriteExiting && !CollectionUtils.isEmpty(documentZips)) {
      documentZips.forEach(documentZip -> {
        dtoList.add(TripDocumentUpdateDTO.builder().tripId(documentZip.getTripId()).taskId(documentZip.getTaskId())
            .documentUrl(documentZip.getDocumentZipUrl()).build());
        if(!StringUtils.isEmpty(documentZip.getDocumentZipUrl())) tripIds.remove(documentZip.getTripId());
      });
    }
    // Every trip left, or every requested trip when overwriting is on, gets a new task; those
    // trips are not in the returned list, since their URL is only known after the task runs.
    if (!CollectionUtils.isEmpty(tripIds)) {
      tripIds.forEach(tripId -> compressAllDocuments(tripId, true));
    }
    return dtoList;
  }

  @Override
  public void compressAllDocuments(Long tripId, Boolean overwriteExisting) {
    // Nothing is scheduled unless overwriteExisting is true; the list method always passes true.
    if (overwriteExisting) {
      ScheduleTask task = new ScheduleTask();
      task.setTaskType(TaskType.PROCESS_TRIPBOOK_DOCUMENTS);
      task.setTaskStatus(TaskStatus.SCHEDULED);
      task.setServiceMilestone("SCHEDULED");
      task.setHandlerClass("documentCompressHandler");
      // The payload is the bare trip id string, the form executeCompression parses back with
      // Long.parseLong.
      task.setPayload(tripId.toString());
      scheduleTaskService.create(task);
    }
  }

  @Override
  public void executeCompression(String taskId, String payload, String milestone) {
    log.info("TaskId: {}, Payload: {}, Milestone: {}", taskId, payload, milestone);
    // A missing task id or payload ends the call without touching any row or file.
    if (taskId == null || payload == null) return;
    // Interned strings are the same object for equal text, so two runs for the same trip id in
    // this JVM take turns instead of writing the same zip file and row together.
    synchronized (payload.intern()) {
      DocumentZip zip = documentZipRepository.findByTripIdAndIsActiveIsTrue(Long.parseLong(payload));
      // Each run starts from a reset row: a new one tagged with this task, or the existing one
      // re-tagged with its URL cleared until the upload sets it again.
      if (zip == null) {
        save(DocumentZip.builder().tripId(Long.parseLong(payload)).taskId(taskId).
            build());
      } else {
        zip.setTaskId(taskId);
        zip.setDocumentZipUrl(null);
        save(zip);
      }
      log.info("Executing document compression for trip with id {}", payload);
      log.info("Resuming task {} from milestone {} for trip with id {}", taskId, milestone, payload);
      // Must match the name zipDocumentsToLocalFile builds from the same trip id and /tmp/ base,
      // since later steps reopen the file by this path.
      String localPath = "/tmp/" + payload + ".zip";
      // The milestone names the last completed step, and each case runs only the steps after it;
      // for example, a task stopped after UPLOADED resumes at notify, then delete. Each milestone
      // is marked only after its step returns, so an exception leaves the previous milestone in
      // place for a retry.
      switch (milestone) {
        // The zip is already on disk, so it is reopened for upload without fetching the documents
        // again.
        case "ZIPPED":
          try {
            uploadZipFile(Files.newInputStream(Paths.get(localPath)), payload);
          } catch (IOException e) {
            log.info(e.getMessage(), e);
            throw new PrimeBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), e.getMessage());
          }
          scheduleTaskService.markMilestone(taskId, "UPLOADED");
          notifyZipUpload(Long.parseLong(payload));
          scheduleTaskService.markMilestone(taskId, "SHARED");
          deleteZipFileFromLocal(localPath);
          scheduleTaskService.markMilestone(taskId, "DELETED");
          break;
        // The upload is already done, so only notification and cleanup remain.
        case "UPLOADED":
          notifyZipUpload(Long.parseLong(payload));
          scheduleTaskService.markMilestone(taskId, "SHARED");
          deleteZipFileFromLocal(localPath);
          scheduleTaskService.markMilestone(taskId, "DELETED");
          break;
        case "SHARED":
          deleteZipFileFromLocal(localPath);
          scheduleTaskService.markMilestone(taskId, "DELETED");
          break;
        // All steps are recorded; nothing is left beyond the row reset above.
        case "DELETED":
          break;
        // Any other milestone, including the SCHEDULED value tasks are created with, runs the full
        // pipeline from the download.
        default:
          zipDocumentsToLocalFile(payload, "/tmp/");
          scheduleTaskService.markMilestone(taskId, "ZIPPED");
          try {
            uploadZipFile(Files.newInputStream(Paths.get(localPath)), payload);
          } catch (IOException e) {
            log.info(e.getMessage(), e);
            throw new PrimeBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), e.getMessage());
          }
          scheduleTaskService.markMilestone(taskId, "UPLOADED");
          notifyZipUpload(Long.parseLong(payload));
          scheduleTaskService.markMilestone(taskId, "SHARED");
          deleteZipFileFromLocal(localPath);
          scheduleTaskService.markMilestone(taskId, "DELETED");
      }
    }
  }

  private String zipDocumentsToLocalFile(String tripId, String basePath) {
    List<S3Object> s3Objects = documentService.getS3UploadedDocuments(Long.parseLong(tripId));
    log.info("Received documents from S3 for trip with id {}", tripId);
    Map<String, String> env = new HashMap<>();
    env.put("create", "true");
    String zipFileName = tripId + ".zip";
    String uriString = basePath + zipFileName;
    URI uri = URI.create("jar:file:" + uriString);

    // A zip file system over a jar:file: URI with create=true makes the archive if absent; closing
    // it at the end of this try block is what writes the entries out.
    try (FileSystem zipfs = FileSystems.newFileSystem(uri, env)) {
      for (S3Object object : s3Objects){
        String key = object.getKey();
        // Entries are named by the key's last path segment, e.g. a/b/invoice.pdf becomes
        // invoice.pdf; two keys ending in the same name collapse into one entry, the later copy
        // replacing the earlier.
        String objectPath = (key.contains("/")) ? key.substring(key.lastIndexOf("/") + 1, key.length()) : object.getKey();
        InputStream inputStream = object.getObjectContent();
        Files.copy(inputStream, zipfs.getPath(objectPath), StandardCopyOption.REPLACE_EXISTING);
        log.info("File {} added to zip file {}", object.getKey(), zipFileName);
      }
    } catch (Exception e) {
      // Any failure in fetching, copying or closing becomes an INTERNAL_ERROR billing exception,
      // so the ZIPPED milestone is not marked.
      log.info(e.getMessage(), e);
      throw new PrimeBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), e.getMessage());
    }
    log.info("Local zip file created for trip with id {}", tripId);
    // Returns the zip's path, which executeCompression does not use because it builds the same
    // path itself.
    return uriString;
  }

  private String uploadZipFile(InputStream inputStream, String tripId) {
    log.info("Uploading zip file for trip with id {}", tripId);
    String bucket = FINANCE_BUCKET;
    // Each trip's zip goes to the key document/<tripId>/documents.zip, so every run for a trip
    // targets the same key.
    String uploadPath = String.format("%s/%s/", "document", tripId);
    URL fileUrl;
    try {
      fileUrl = s3Service.uploadFile(bucket, inputStream, uploadPath.concat("documents.zip"));
    } catch (FileNotFoundException e) {
      log.info(e.getMessage(), e);
      throw new PrimeBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), "S3 Upload Failed");
    }
    // Stores the returned URL on the trip's active row, where notifyZipUpload reads it.
    setDocumentZipUrl(Long.parseLong(tripId), fileUrl.toString());
    log.info("Zip file uploaded for trip with id {}", tripId);
    return fileUrl.toString();
  }

  private void deleteZipFileFromLocal(String path) {
    try {
      // deleteIfExists treats an already-missing file as done, so repeating the delete step after
      // a deletion does not fail.
      Files.deleteIfExists(Paths.get(path));
      log.info("Local zip file deleted {}", path);
    } catch (IOException e) {
      log.info("Unable to delete {} file from the server", path);
      throw new PrimeBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), e.getMessage());
    }
  }

  private void notifyZipUpload(Long tripId) {
    log.info("Sending zip S3 url to invoice system for trip with id {}", tripId);
    // The message is built from the stored row, not from arguments, so it carries whatever task id
    // and URL the row holds at this moment.
    DocumentZip zip = documentZipRepository.findByTripIdAndIsActiveIsTrue(tripId);
    TripDocumentUpdateDTO dto = TripDocumentUpdateDTO.builder().tripId(zip.getTripId()).taskId(zip.getTaskId())
        .documentUrl(zip.getDocumentZipUrl()).build();
    HttpHeaders headers = new HttpHeaders();
    HttpEntity<?> entity = new HttpEntity<>(dto, headers);
    log.info("Sending information to invoice system: {}", dto.toString());

    UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(INVOICE_BASE_URL + "master/invoice/trip/document");

    // The response body is not inspected; an error reaches the task only as an exception from the
    // exchange, which stops it before SHARED is marked.
    restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.POST, entity, Response.class);

    log.info("Url shared with invoice system for trip with id {}", tripId);
  }

}
