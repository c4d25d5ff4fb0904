/*
 * Reports the outcome of a bulk payout upload: success and failure counts, a message, and two maps
 * keyed by string, one to generated documents and one to errors.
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
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BulkPayoutUploadResponseDto {

  /**
   * Integer wrappers stay null when unset rather than defaulting to zero.
   */
  private Integer success;

  private Integer failed;

  private String message;

  /**
   * Values use the docs client library's response type.
   */
  private Map<String, GenerateDocumentResponseDto> pilotDocumentMap;

  private Map<String, PayoutErrorDto> errorReason;
}
