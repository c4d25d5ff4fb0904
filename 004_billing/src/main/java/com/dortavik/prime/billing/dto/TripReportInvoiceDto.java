/*
 * Holds one journey's invoice amounts, status and lifecycle timestamps; Lombok generates
 * accessors, equality, a builder and both constructors.
 */
package com.dortavik.prime.billing.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TripReportInvoiceDto {

  /**
   * Lombok's all-args constructor follows this field order, so reordering fields shifts positional
   * arguments.
   */
  private String journeyId;
  private BigDecimal taxes;
  private String invoiceNumber;
  private String invoiceStatus;
  private BigDecimal invoiceAmount;
  private DateTime invoiceCreationTimestamp;
  private DateTime invoiceApprovalTimestamp;
  private DateTime invoiceEmailTimestamp;
  private DateTime invoiceDispatchTimestamp;
}
