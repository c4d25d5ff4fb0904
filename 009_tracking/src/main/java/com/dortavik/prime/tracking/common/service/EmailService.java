package com.dortavik.prime.tracking.common.service;

import java.io.File;
import java.util.List;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * The EmailService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.EmailService
 * extends it, so the one implementation serves both.
 */
public interface EmailService {
  void sendMail(List<String> to, String emailSubject, String message, File attachment);
  void sendMail(List<String> to, String emailSubject, String message, String filename, SXSSFWorkbook workbook);
}
