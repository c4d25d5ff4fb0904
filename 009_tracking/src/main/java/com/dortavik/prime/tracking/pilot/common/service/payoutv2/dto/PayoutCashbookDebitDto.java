/*
 * Carries the cashbook debits for one time window as a ReferenceData payload, so it can travel as
 * PayoutEventDto's rawData. Each entry ties one cash transaction id to its list of debit amounts.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;

/**
 * Equality and hash code also compare the inherited ReferenceData fields, not only the window and
 * the debit list.
 */
@Slf4j
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode(callSuper = true)
@ToString
public class PayoutCashbookDebitDto extends ReferenceData {

  private static final long serialVersionUID = 1654060144793L;

  private DateTime cashbookWindowStartTime;
  private DateTime cashbookWindowEndTime;
  /**
   * Each element keeps its own list of amounts, so one transaction can carry several debits;
   * Jackson skips unknown JSON keys both here and in each entry.
   */
  private List<DebitAmountInfo> debitAmountInfoList;

  @Builder
  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class DebitAmountInfo implements Serializable {
    private static final long serialVersionUID = -2520767140019111230L;

    private Long cashTransactionId;
    private List<Double> cashbookDebitAmounts;
  }
}
