// Stand-in for the maker's finance library: makes a CSV export of rows for an ExportJob (only the members this project calls).
package com.dortavik.finance.service.exports;

import com.dortavik.finance.entity.mongo.ExportJob;
import java.util.List;

public interface ExportService {

  ExportJob getExportJob(String id);

  /**
   * Writes the rows as a CSV file, stores it in S3 and mails its link to the job's recipients.
   */
  void executeExport(List<?> rows, ExportJob job);

  /**
   * Delivers the file of an earlier run of the job again.
   */
  void retryExport(ExportJob job);
}
