/*
 * Groups a list of payout adjustments under one pilot and one duty.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Builder
public class PayoutAdjustmentRequestDTO {

  Long pilotId;

  Long dutyId;

  /**
   * Each entry carries its own amount and category; the list is null unless set.
   */
  List<PayoutAdjustmentDTO> payoutAdjustmentDTOs;
}
