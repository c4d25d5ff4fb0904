/*
 * Holds the same counts as DocCountDto, but as BigInteger and BigDecimal values and with no
 * builder, so values are set one by one or passed to the all-args constructor in declaration
 * order.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Doc counts, with L, T and U docs counted separately
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocCountResultDto {

  private BigInteger podTrackingId;

  /**
   * Every count here except podTrackingId and totalDocs is a BigDecimal, so copying it into
   * DocCountDto's Long fields needs a conversion such as longValue(), which drops any fraction.
   */
  private BigDecimal pendingDocs;

  private BigDecimal uploadedDocs;

  private BigDecimal approvedDocs;

  private BigInteger totalDocs;

  private BigDecimal pendingLoadingDocs;

  private BigDecimal pendingTouchingDocs;

  private BigDecimal pendingUnloadingDocs;

  private BigDecimal approvedLoadingDocs;

  private BigDecimal approvedTouchingDocs;

  private BigDecimal approvedUnloadingDocs;

  private BigDecimal totalLoadingDocs;

  private BigDecimal totalTouchingDocs;

  private BigDecimal totalUnloadingDocs;
}
