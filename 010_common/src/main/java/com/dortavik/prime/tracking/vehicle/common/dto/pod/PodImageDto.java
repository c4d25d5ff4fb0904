/*
 * Plain data holder for a stored pod image with its trip and audit fields. Lombok adds accessors,
 * a builder, both constructors and toString.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PodImageDto {

  private Long id;

  private Long podTrackingId;

  private String podDocumentURL;

  private String podDocumentName;

  /**
   * A plain string, unlike the UserDto in PodImageDetailsDto.
   */
  private String uploadedBy;

  private DateTime uploadedTimestamp;

  private String vehicleNumber;

  private String tripCode;

  private Long journeyId;

  private String lastUpdatedBy;

  private DateTime lastUpdatedTimestamp;
}
