/*
 * Declares email sending on top of the common EmailService, named by its full path because the
 * simple names match. Overloads attach a File, or an Apache POI SXSSFWorkbook with a file name,
 * and sendException reports an Exception with a context string.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import java.io.File;
import java.util.List;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public interface EmailService extends com.dortavik.prime.tracking.common.service.EmailService {

  void sendEmailSynchronousWithPrimeId(List<String> emails, String subject,
      String emailBody, File emailAttachment);

  void sendEmailSynchronous(String email, String subject, String body,
      boolean isHighAlert);

  void sendMail(List<String> to, String emailSubject, String message, File attachment);

  /**
   * SXSSFWorkbook is POI's streaming workbook, which keeps only a window of rows in memory, so
   * large sheets can be attached.
   */
  void sendMail(List<String> to, String emailSubject, String message, String filename,
      SXSSFWorkbook workbook);

  void sendException(String context, Exception e);
}
