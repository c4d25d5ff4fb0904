/*
 * Holds a list of pilot ids, set through its single all-args constructor or its setter.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class PilotPayoutCashbookDebitRequestDto {
  List<Long> pilotIds;
}
