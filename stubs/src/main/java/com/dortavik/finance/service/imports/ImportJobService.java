// Stand-in for the maker's finance library: runs a CSV import through the handler registered for its type and records it as an ImportLog (only the members this project calls).
package com.dortavik.finance.service.imports;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportStatus;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.finance.repository.mongo.ImportLogRepository;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletResponse;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class ImportJobService {

  /**
   * Error logs are written as /tmp/<errorLogFileName>.csv.
   */
  private static final String ERROR_LOG_DIR = "/tmp";

  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Autowired
  private ImportHandlerRegistry importHandlerRegistry;

  @Autowired
  private ImportLogRepository importLogRepository;

  /**
   * Imports the file with the handler of the type. With async the rows are handled on a worker
   * thread (with the caller's UserContext) and the log is returned while still RUNNING; otherwise
   * the finished log is returned.
   */
  public ImportLog executeImport(MultipartFile file, ImportType type, ImportTemplate template,
      Long userId, boolean async) {
    ImportHandler handler = importHandlerRegistry.getHandler(type);
    if (handler == null) {
      throw new FinanceException("No import handler registered for " + type);
    }
    DelimitedFileParser parser;
    try {
      parser = new DelimitedFileParser(file.getInputStream(), ',');
    } catch (IOException e) {
      throw new FinanceException("Cannot read import file: " + e.getMessage());
    }
    ImportLog importLog = new ImportLog();
    importLog.setType(type);
    importLog.setStatus(ImportStatus.RUNNING);
    importLog.setFileName(file.getOriginalFilename());
    importLog.setCreatedBy(userId);
    importLog.setCreatedTimestamp(System.currentTimeMillis());
    importLog.setTotalRows(parser.getRows().size());
    importLog = importLogRepository.save(importLog);
    importLog.setErrorLogFileName("import_" + importLog.getId());

    if (async) {
      ImportLog runningLog = importLogRepository.save(importLog);
      UserContext context = UserContext.current().copy();
      executor.submit(() -> {
        UserContext.set(context);
        try {
          run(handler, template, parser, runningLog);
        } finally {
          UserContext.clear();
        }
      });
      return runningLog;
    }
    return run(handler, template, parser, importLog);
  }

  private ImportLog run(ImportHandler handler, ImportTemplate template, DelimitedFileParser parser,
      ImportLog importLog) {
    ErrorLogWriter errorLogWriter = new ErrorLogWriter(
        Paths.get(ERROR_LOG_DIR, importLog.getErrorLogFileName() + ".csv"), parser.getHeader());
    try {
      checkRequiredColumns(template, parser.getHeader());
      handler.preProcess(parser.rowIterator(), errorLogWriter, null);
      for (Row row : parser.getRows()) {
        try {
          handler.handleRow(row, template, null);
        } catch (Exception e) {
          log.info("Import {} row {} rejected: {}", importLog.getId(), row.getLineNumber(),
              e.getMessage());
          errorLogWriter.writeToLog(row, e.getMessage());
        }
      }
      importLog.setStatus(ImportStatus.COMPLETED);
    } catch (Exception e) {
      log.error("Import {} failed", importLog.getId(), e);
      importLog.setStatus(ImportStatus.FAILED);
      importLog.setRemarks(e.getMessage());
    } finally {
      try {
        errorLogWriter.close();
      } catch (IOException e) {
        log.error("Cannot close import error log", e);
      }
    }
    importLog.setFailedRows(errorLogWriter.getCount());
    if (errorLogWriter.getCount() == 0) {
      importLog.setErrorLogFileName(null);
    }
    importLog.setFinishedTimestamp(System.currentTimeMillis());
    importLog = importLogRepository.save(importLog);
    handler.postProcess(importLog);
    return importLog;
  }

  private void checkRequiredColumns(ImportTemplate template, List<String> header) {
    if (template == null || template.getColumns() == null) {
      return;
    }
    Set<String> present = header.stream().map(Row::normalize).collect(Collectors.toSet());
    List<String> missing = template.getColumns().stream()
        .filter(ImportTemplate.ImportColumn::isRequired)
        .map(ImportTemplate.ImportColumn::getName)
        .filter(name -> !present.contains(Row.normalize(name)))
        .collect(Collectors.toList());
    if (!missing.isEmpty()) {
      throw new FinanceException("Missing required columns " + missing);
    }
  }

  /**
   * Writes a CSV holding only the header line of the template's columns.
   */
  public void getSampleCSV(ImportType type, ImportTemplate template,
      HttpServletResponse response) throws IOException {
    String header = template.getColumns().stream().map(ImportTemplate.ImportColumn::getName)
        .collect(Collectors.joining(","));
    response.setContentType("text/csv");
    response.setHeader("Content-Disposition", "attachment; filename=" + type.name() + ".csv");
    response.getOutputStream().write((header + "\n").getBytes("UTF-8"));
    response.flushBuffer();
  }
}
