/*
 * Holds rating details for one stoppage: employee code, vehicle, hub pair, start and end
 * timestamps, a decimal unsTime, when the notification was generated, and the location. The Lombok
 * builder and all-args constructor cover only these fields, not inherited ones.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.math.BigDecimal;
import java.sql.Timestamp;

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
@NoArgsConstructor
@AllArgsConstructor
public class UnscheduledStoppagesRatingDetailsDto extends BaseRatingDetailsDto {
  private String empCode;
  private String vehicleNumber;
  private String fromHub;
  private String toHub;
  private Timestamp unsStartTimestamp;
  private Timestamp unsEndTimestamp;
  private BigDecimal unsTime;
  private Timestamp notificationGenerationTimestamp;
  private String locationString;
  private String latLong;
}
