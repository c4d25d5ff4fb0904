/*
 * Holds one trip's lulTimeInHrs and wflTimeInHrs values, both in hours, with its DetentionType for
 * a payout detention report.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;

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
public class PayoutDetentionReportDto {
  private Long tripId;
  private Double lulTimeInHrs;
  private Double wflTimeInHrs;
  private DetentionType detentionType;
}
