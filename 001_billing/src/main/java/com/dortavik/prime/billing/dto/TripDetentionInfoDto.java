/*
 * Holds a CWH's id and code, check-in and check-out times as Long values, the hours excluded from
 * detention, and the CWH's operating-hours entries.
 */
package com.dortavik.prime.billing.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class TripDetentionInfoDto {

  private Long cwhId;
  private String cwhCode;
  private Long checkInTime;
  private Long checkOutTime;
  private Integer detentionExclusionHours;
  private List<CwhOperatingHoursDto> cwhOperatingHours;


}
