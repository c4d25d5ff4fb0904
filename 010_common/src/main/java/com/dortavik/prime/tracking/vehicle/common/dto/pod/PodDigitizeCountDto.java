/*
 * Holds POD digitization field counts as BigInteger values (incomplete, completed, not required
 * and total), with Lombok accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PodDigitizeCountDto {


  private BigInteger incompletedFields;
  private BigInteger totalFields;
  private BigInteger notRequired;
  private BigInteger completedFields;
}
