/*
 * Holds one POD digitization progress row: numeric ids, a time, completed and total field counts,
 * and a document status. When Jackson reads this DTO, it skips unknown JSON properties instead of
 * failing.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PodDigitizeResultDto {

  private BigInteger fieldId;
  private BigInteger podTrackingId;
  private BigInteger journeyId;
  private String vehicleNumber;
  private String tripCode;
  private BigInteger responsibleHubId;
  private BigInteger time;
  private BigInteger completedFields;
  private BigInteger totalFields;
  private String podDocStatus;
  private boolean isDigitizationAllowed;
}
