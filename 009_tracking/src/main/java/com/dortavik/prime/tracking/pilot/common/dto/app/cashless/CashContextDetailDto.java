/*
 * Per-activity detail within a cashless trip context: sequence and identifiers, distance covered
 * and vehicle context. Since only an all-args constructor is declared, there is no no-arg
 * constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleContextInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
@Setter
@Getter
@AllArgsConstructor
public class CashContextDetailDto {

  private Long activitySequence;
  private Long activityId;
  private Long vntId;
  private Long tripId;

  private Double activityDistanceCovered;

  private VehicleContextInfo vehicleContextInfo;
}
