/*
 * Extends the digitization result with a responsible hub name. The copy constructor takes nine
 * inherited values from a PodDigitizeResultDto. fieldId and podDocStatus stay null, and
 * responsibleHubName stays null until it is set separately.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PodDigitizeDto extends PodDigitizeResultDto {

  /**
   * Lombok's all-args constructor takes only this field, because it covers only fields declared in
   * this class.
   */
  private String responsibleHubName;

  public PodDigitizeDto(PodDigitizeResultDto podDigitizeResultDto) {
    this.setPodTrackingId(podDigitizeResultDto.getPodTrackingId());
    this.setJourneyId(podDigitizeResultDto.getJourneyId());
    this.setVehicleNumber(podDigitizeResultDto.getVehicleNumber());
    this.setTripCode(podDigitizeResultDto.getTripCode());
    this.setResponsibleHubId(podDigitizeResultDto.getResponsibleHubId());
    this.setTime(podDigitizeResultDto.getTime());
    this.setCompletedFields(podDigitizeResultDto.getCompletedFields());
    this.setTotalFields(podDigitizeResultDto.getTotalFields());
    this.setDigitizationAllowed(podDigitizeResultDto.isDigitizationAllowed());
  }
}
