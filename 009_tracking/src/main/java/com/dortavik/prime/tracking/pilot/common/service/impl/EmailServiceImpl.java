/*
 * Sends alert and report mail through MailUtils from one of two fixed sender addresses, each
 * paired in EMAIL_INFO_MAP with the value MailUtils receives next to it. Distribution-list sends
 * take their recipients from getEmailList, which reads active rows and filters them by the
 * spring.profiles.active system property. The same property prefixes subjects and, for local or
 * staging, redirects Prime-sender mail to a fixed pair of addresses. Workbook sends write a
 * temporary file, mail it and delete it.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.EmailDL;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.EmailDLRepository;
import com.dortavik.prime.tracking.pilot.common.service.EmailService;
import com.dortavik.prime.tracking.pilot.common.service.LoggingHelperService;
import com.dortavik.prime.tracking.pilot.common.util.FileUtils;
import com.dortavik.prime.tracking.pilot.common.util.MailUtils;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class EmailServiceImpl implements EmailService {

  private static final String DEFAULT_EMAIL_ID = "no-reply-alerts@mail.example";
  private static final Map<String, String> EMAIL_INFO_MAP = new HashMap<>();
  private static final String DEFAULT_EMAIL_DL = "PRIME_EXCEPTIONS";
  private static final String DEFAULT_SUBJECT = "Prime Panel Exception";
  private static final String DEFAULT_PRIME_EMAIL_ID = "noreply@mail.example";

  static {
    EMAIL_INFO_MAP.put(DEFAULT_EMAIL_ID, "<ALERTS_MAIL_PASSWORD>");
    EMAIL_INFO_MAP.put(DEFAULT_PRIME_EMAIL_ID, "<NOREPLY_MAIL_PASSWORD>");
  }

  @Autowired private EmailDLRepository emailDLRepository;
  @Autowired private LoggingHelperService loggingHelperService;

  private List<String> getEmailList(String dl) {
    List<EmailDL> emails = emailDLRepository.findByDlAndIsActive(dl, true);
    // Returns null, not an empty list, when the list has no active rows, so callers must handle
    // both null and empty.
    if (emails == null || emails.isEmpty()) {
      log.error("No emails found for dl: " + dl);
      return null;
    }
    String profile = System.getProperty("spring.profiles.active");
    List<String> recipients = new ArrayList<>();
    // A row with no profile goes to every profile; a row with a profile is kept only when it
    // equals the property, so with the property unset only profile-less rows remain. The first
    // occurrence of an address wins and order is kept.
    for (EmailDL edl : emails) {
      // Skip entries bound to another profile and duplicate addresses
      if ((edl.getSpringProfile() != null && !edl.getSpringProfile().equals(profile))
          || recipients.contains(edl.getEmail())) {
        continue;
      }
      recipients.add(edl.getEmail());
    }
    return recipients;
  }

  @Override
  public void sendEmailSynchronousWithPrimeId(
      List<String> recipients, String subject, String body, File attachment) {
    String profile = System.getProperty("spring.profiles.active");
    // An unset property counts as local, so such runs always mail the fixed addresses below.
    profile = profile != null ? profile : "local";
    if (profile.toLowerCase().contains("local") || profile.toLowerCase().contains("staging")) {
      recipients = Arrays.asList("dev.one@mail.example", "dev.two@mail.example");
    }
    // A null or empty list sends nothing and logs nothing.
    if (!CollectionUtils.isEmpty(recipients)) {
      log.info("Sending the mail to recipients {}", recipients);
      MailUtils.sendEmail(
          DEFAULT_PRIME_EMAIL_ID,
          EMAIL_INFO_MAP.get(DEFAULT_PRIME_EMAIL_ID),
          recipients,
          subject,
          body,
          attachment);
    }
  }

  @Override
  public void sendEmailSynchronous(String dl, String subject, String body,
      boolean addProfileInformation) {
    List<String> recipients = getEmailList(dl);
    String profile = System.getProperty("spring.profiles.active");
    // With the flag set and profile staging, subject Prime Panel Exception becomes staging: Prime
    // Panel Exception; an unset profile gives local.
    subject = addProfileInformation ? (profile == null ? "local" : profile) + ": " + subject
        : subject;
    if (recipients == null || recipients.isEmpty()) {
      log.error("No email recipients found for dl :" + dl + " and profile : " + profile);
      return;
    }
    MailUtils.sendEmail(
        DEFAULT_EMAIL_ID, EMAIL_INFO_MAP.get(DEFAULT_EMAIL_ID), recipients, subject, body, null);
  }

  @Override
  public void sendMail(List<String> recepients, String subject, String body, File f) {
    String profile = System.getProperty("spring.profiles.active");
    // Unlike sendEmailSynchronous, the profile prefix is always added and the recipients are not
    // checked before sending.
    subject = (profile == null ? "local" : profile) + ": " + subject;
    MailUtils.sendEmail(
        DEFAULT_EMAIL_ID, EMAIL_INFO_MAP.get(DEFAULT_EMAIL_ID), recepients, subject, body, f);
  }

  /**
   * The workbook is written to a file and its returned path replaces fileName. That file is
   * deleted in finally, even when sending fails. Exceptions are logged and not rethrown. One send
   * at a time: the file is named to the second, so two sends of one name would share the file.
   */
  @Override
  public synchronized void sendMail(
      List<String> recipients, String fileName, String subject, String body, SXSSFWorkbook wb) {
    try {
      // If writing throws, fileName keeps the caller's value, and finally is handed that name
      // instead.
      fileName = ExcelUtils.writeToFile(wb, fileName);
      File file = new File(fileName);
      sendMail(recipients, subject, body, file);
    } catch (Exception e) {
      log.error("Exception while sending mail", e);
    } finally {
      FileUtils.deleteFile(fileName);
    }
  }

  @Override
  public void sendException(String message, Exception ex) {
    // The message is followed directly by the literal text Json and then the stack trace as
    // rendered by getJson.
    String json =
        "Error Message: "
            + message
            + "Json"
            + loggingHelperService.getJson(ExceptionUtils.getStackTrace(ex));
    sendEmailSynchronous(DEFAULT_EMAIL_DL, DEFAULT_SUBJECT, json, true);
  }
}
