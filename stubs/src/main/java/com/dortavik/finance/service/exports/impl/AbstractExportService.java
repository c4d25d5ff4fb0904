// Stand-in for the maker's finance library: the export run: header and row lines from the subclass, file to S3, link mailed, job state in Mongo (only the members this project calls).
package com.dortavik.finance.service.exports.impl;

import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.enums.ExportStatus;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.finance.repository.mongo.ExportJobRepository;
import com.dortavik.finance.service.abstracts.EmailService;
import com.dortavik.finance.service.exports.ExportService;
import com.dortavik.finance.service.s3.IS3Service;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
public abstract class AbstractExportService implements ExportService {

  private static final String EXPORT_DIR = "/tmp";

  @Autowired
  private ExportJobRepository exportJobRepository;

  @Autowired
  private IS3Service s3Service;

  @Autowired
  private EmailService emailService;

  @Value("${finance.aws.bucket}")
  private String bucket;

  /**
   * The first line of the file.
   */
  public abstract String addHeaderLine();

  /**
   * One line of the file for one row; context is the id of the export job.
   */
  public abstract String handleRow(Object row, String context);

  @Override
  public ExportJob getExportJob(String id) {
    return exportJobRepository.findById(id).orElse(null);
  }

  @Override
  public void executeExport(List<?> rows, ExportJob job) {
    job.setStatus(ExportStatus.RUNNING);
    job = exportJobRepository.save(job);
    try {
      Path file = Paths.get(EXPORT_DIR, "export_" + job.getId() + ".csv");
      try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
        writer.write(addHeaderLine());
        writer.newLine();
        for (Object row : rows) {
          writer.write(handleRow(row, job.getId()));
          writer.newLine();
        }
      }
      job.setLocalFilePath(file.toString());
      deliver(job);
    } catch (Exception e) {
      fail(job, e);
    }
  }

  @Override
  public void retryExport(ExportJob job) {
    if (job.getLocalFilePath() == null || !new File(job.getLocalFilePath()).exists()) {
      fail(job, new FinanceException("The export file is no longer available"));
      return;
    }
    try {
      deliver(job);
    } catch (Exception e) {
      fail(job, e);
    }
  }

  private void deliver(ExportJob job) throws Exception {
    File file = new File(job.getLocalFilePath());
    try (InputStream in = new FileInputStream(file)) {
      job.setFileUrl(s3Service.uploadFile(bucket, in, "exports/" + file.getName()).toString());
    }
    if (job.getRecipients() != null) {
      emailService.sendEmail(job.getRecipients(), "Your report is ready",
          "Download the report from " + job.getFileUrl());
    }
    job.setStatus(ExportStatus.COMPLETED);
    job.setRemarks(null);
    job.setFinishedTimestamp(System.currentTimeMillis());
    exportJobRepository.save(job);
  }

  private void fail(ExportJob job, Exception e) {
    log.error("Export job {} failed", job.getId(), e);
    job.setStatus(ExportStatus.FAILED);
    job.setRemarks(e.getMessage());
    job.setFinishedTimestamp(System.currentTimeMillis());
    exportJobRepository.save(job);
  }
}
