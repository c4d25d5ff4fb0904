/*
 * Describes one uploaded document for a report by its name, Joda upload timestamp and free-text
 * status.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
public class DocumentInfoDto {

  private String documentName;
  private DateTime uploadedTimestamp;
  private String status;
}
