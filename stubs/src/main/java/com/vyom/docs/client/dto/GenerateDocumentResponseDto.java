// Stand-in for Vyom's docs client: where a generated document was stored (only the members this project calls).
package com.vyom.docs.client.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GenerateDocumentResponseDto {

  private String url;
  private String fileName;
  /** Epoch milliseconds. */
  private Long createdAt;
}
