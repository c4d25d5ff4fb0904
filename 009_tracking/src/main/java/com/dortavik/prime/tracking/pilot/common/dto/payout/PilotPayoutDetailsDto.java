/*
 * One pilot's payout for a period: pilot identity and contact, duty count, the component lines,
 * and the basic and total amounts. Every field is boxed or a reference, and the list has no
 * builder default, so any of them may be null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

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
public class PilotPayoutDetailsDto {
  private Long pilotPayoutId;
  private String pilotCode;
  private String pilotName;
  private Long dutyCount;
  private String pilotContact;
  private List<PilotPayoutComponentDto> pilotPayoutComponentList;
  private Double totalPayoutAmount;
  private Double basicEarningAmount;
  private Long pilotId;
  private Long periodId;
}
