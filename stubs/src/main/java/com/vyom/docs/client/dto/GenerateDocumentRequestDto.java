// Stand-in for Vyom's docs client: a request to fill a document template (only the members this project calls).
package com.vyom.docs.client.dto;

import com.vyom.docs.client.enums.FileFormat;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GenerateDocumentRequestDto {

  private String templateId;
  private Map<String, Object> templateParams;
  private String documentName;
  private FileFormat fileFormat;
}
