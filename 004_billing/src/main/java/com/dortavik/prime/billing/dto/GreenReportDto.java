/*
 * Mutable Lombok bean for one uploaded document: its id, URL and upload timestamp, with builder,
 * constructors, accessors and toString generated.
 */
package com.dortavik.prime.billing.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class GreenReportDto {

  private Long documentId;
  private String documentUrl;
  private Long uploadedTimestamp;
}
