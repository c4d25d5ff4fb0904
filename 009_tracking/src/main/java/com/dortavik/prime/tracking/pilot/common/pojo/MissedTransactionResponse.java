/*
 * Response holding a list of trip tracking DTOs and a flag for blocking on missed transactions.
 */
package com.dortavik.prime.tracking.pilot.common.pojo;

import com.dortavik.prime.tracking.pilot.common.dto.vehicle.BasicTripTrackingDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class MissedTransactionResponse {

  private List<BasicTripTrackingDTO> basicTripTrackingDTOList;
  /**
   * Defaults to false only through the no-argument constructor; the all-argument constructor may
   * set null.
   */
  private Boolean enableBlockerForMissedTxn = Boolean.FALSE;
}
