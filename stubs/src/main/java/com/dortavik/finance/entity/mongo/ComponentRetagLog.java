// Stand-in for the maker's finance library: Mongo record of one retag of a component (e.g. a trip moved to another route) (only the members this project calls).
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.Component;
import com.dortavik.finance.enums.ComponentRetagStatus;
import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "component_retag_log")
public class ComponentRetagLog {
  @Id
  private String id;
  private String componentId;
  private Component component;
  private ComponentRetagStatus status;
  private String attributeBefore;
  private String attributeAfter;
  private String remarks;
  private Long createdAt;
  private Long finishedAt;
}
