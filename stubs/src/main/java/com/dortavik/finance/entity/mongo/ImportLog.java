// Stand-in for the maker's finance library: Mongo record of one CSV import: counts, state and the error log file (only the members this project calls).
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.ImportStatus;
import com.dortavik.finance.enums.ImportType;
import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "import_log")
public class ImportLog {
  @Id
  private String id;
  private ImportType type;
  private ImportStatus status;
  private String fileName;
  private Long createdBy;
  private Long createdTimestamp;
  private Long finishedTimestamp;
  private int totalRows;
  private int failedRows;
  /**
   * Name (without ".csv") of the file under /tmp that lists failed rows with their errors.
   */
  private String errorLogFileName;
  private String remarks;
}
