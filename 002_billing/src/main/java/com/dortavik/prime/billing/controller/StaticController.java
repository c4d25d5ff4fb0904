/*
 * Streams a CSV import log from /tmp back to the caller. The file is found by the name in the path
 * with .csv appended, and the handler sets the content type and a file-name header before writing
 * the bytes.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.finance.utils.FileUtils;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.StaticFilesService;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class StaticController {

  private static final Logger log = LoggerFactory.getLogger(StaticController.class);

  @Autowired
  private StaticFilesService staticFilesService;

  @RequestMapping(value = "/static/importlog//{fileName}", method = RequestMethod.GET)
  public void getImportLogFile(@PathVariable("fileName") String fileName,
      HttpServletResponse response) {
    // Both the base and the resolved path are normalized, so the prefix check compares clean
    // paths. For example, report gives /tmp/report.csv, while ../etc/x resolves to /etc/x.csv,
    // fails startsWith and is answered as File Not Found.
    Path baseDir = Paths.get("/tmp").toAbsolutePath().normalize();
    Path filePath = baseDir.resolve(fileName + ".csv").normalize();
    if (!filePath.startsWith(baseDir)) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "File Not Found");
    }
    File file = filePath.toFile();
    if (!file.exists()) {
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "File Not Found");
    }
    response.setContentType("application/csv");
    // The header carries the name without the .csv suffix that was added when locating the file.
    response.addHeader("Attachment-File-Name", fileName);
    try (FileInputStream fis = new FileInputStream(file)) {
      /*
       * Write file data to response's output stream
       */
      response.getOutputStream().write(FileUtils.toByteArray(fis));
      response.flushBuffer();
    } catch (Exception e) {
      // Any failure while reading or writing is logged and rethrown as an internal error;
      // try-with-resources closes the input stream either way.
      log.error("Exception in writing file data to response. Error - ", e);
      throw new PrimeBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "Something went wrong!");
    }
  }
}
