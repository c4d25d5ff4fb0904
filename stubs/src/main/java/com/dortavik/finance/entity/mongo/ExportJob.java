// Stand-in for the maker's finance library: Mongo record of one CSV export: who asked, to whom it goes, its state and file (only the members this project calls).
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.ExportStatus;
import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "export_job")
public class ExportJob {
  @Id
  private String id;
  /**
   * Bean name of the export service that makes the file, used on retry.
   */
  private String exportService;
  private ExportStatus status;
  private String createdBy;
  /**
   * Mail addresses, comma separated.
   */
  private String recipients;
  private Long createdTimestamp;
  private Long finishedTimestamp;
  private String localFilePath;
  private String fileUrl;
  private String remarks;
}
