/*
 * Pairs one pfnStatus value with its count, held as a BigInteger, as one row of a per-status
 * tally.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * PFN count per PFN status
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PfnCountDTO {

  private String pfnStatus;
  private BigInteger pfnCount;

}
