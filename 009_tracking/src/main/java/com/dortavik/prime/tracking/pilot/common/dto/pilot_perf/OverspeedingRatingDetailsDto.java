/*
 * Carries one trip activity's overspeeding inputs: counts of speed samples above 70 and above 80
 * against total samples, with expected and actual TAT and distance, all Lombok-accessed.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;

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
@NoArgsConstructor
@AllArgsConstructor
public class OverspeedingRatingDetailsDto extends BaseRatingDetailsDto {

  private String empCode;
  private Long pilotDutyId;
  private Long pilotTripId;
  private String vehicleNumber;
  private Long activityId;
  private String vehicleType;
  /**
   * No ratio is computed here; for example 5 such points of 100 totalDataPoints stay as raw
   * counts.
   */
  private Double speedGreaterThan70Points;
  private Double speedGreaterThan80Points;
  private Double totalDataPoints;
  private Long expectedTat;
  private Long actualTat;
  private Double distance;

}
