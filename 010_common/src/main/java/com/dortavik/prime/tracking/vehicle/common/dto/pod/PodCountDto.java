/*
 * Mutable holder of five BigInteger counts with Lombok-generated accessors and both constructors;
 * it has no builder, so it is filled through the all-args constructor or the setters.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PodCountDto {
  private BigInteger pending;
  private BigInteger uploaded;
  private BigInteger approved;
  private BigInteger noMissingPods;
  private BigInteger totalPods;
}
