/*
 * Holds success and failure counts, a message, a map of generated-document responses and a map of
 * error reasons, both keyed by string; Lombok generates the builder, accessors, toString and both
 * constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import com.vyom.docs.client.dto.GenerateDocumentResponseDto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ExcelUploadResponseDto {

  private Integer success;
  private Integer failed;
  private String message;
  private Map<String, GenerateDocumentResponseDto> pilotDocumentMap;
  private Map<String, String> errorReason;

}
