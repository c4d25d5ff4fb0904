/*
 * Holds volatility rating data for a pilot duty, trip and activity on one vehicle as a mutable
 * Lombok bean, including acceleration and deceleration figures, a data point total and an instance
 * count.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The builder and all-args constructor fill only these fields, so inherited base class fields stay
 * unset.
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class VolatilityRatingDetailsDto extends BaseRatingDetailsDto {

  private String empCode;
  private Long pilotDutyId;
  private Long pilotTripId;
  private String vehicleNumber;
  private Long activityId;
  private String vehicleType;
  private Double accGreaterThanPointFive;
  private Double decGreaterThanPointFive;
  private Double totalDataPoints;
  private Long numberOfInstances;
}
