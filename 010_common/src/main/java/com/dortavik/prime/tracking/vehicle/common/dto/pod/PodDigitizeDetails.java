/*
 * Carries one POD tracking record for digitization: its id, trip code, vehicle number, lists of
 * field, image and document DTOs, and a flag for whether digitization is allowed.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PodDigitizeDetails {

  private Long podTrackingId;
  private String tripCode;
  private String vehicleNumber;
  private List<FieldDto> fieldDtos;
  private List<PodImageDetailsDto> podImageDetailsDtos;
  private List<PodDocumentDTO> podDocumentDTOS;
  /**
   * Lombok drops the "is" prefix for the setter, giving isDigitizationAllowed() and
   * setDigitizationAllowed().
   */
  private boolean isDigitizationAllowed;
}
