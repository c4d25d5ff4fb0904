/*
 * Mutable carrier for one advance entry of a pilot; Lombok generates accessors, toString, a
 * builder and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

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
@AllArgsConstructor
@NoArgsConstructor
public class AdvanceDetailDto {

  private String pilotCode;
  private Integer serialNumber;
  /**
   * Kept as plain text, so no date parsing or format check happens here.
   */
  private String date;
  private String item;
  private Long amount;
}
