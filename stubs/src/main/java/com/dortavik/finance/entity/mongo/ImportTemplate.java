// Stand-in for the maker's finance library: Mongo template of a CSV import: its type and columns (only the members this project calls).
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.ImportType;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "import_template")
public class ImportTemplate {
  @Id
  private String id;
  private ImportType type;
  private List<ImportColumn> columns = new ArrayList<>();

  @Data
  public static class ImportColumn {
    private String name;
    private String datatype;
    private boolean required;
  }
}
