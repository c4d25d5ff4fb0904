/*
 * Holds one flat report row for a trip booking, with its identity, status, timing, vehicle,
 * per-category charge amounts, cost totals and invoice details. Lombok generates getters, setters
 * and a builder, so rows are assembled through the builder and can still be changed afterwards.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.enums.TripSplitType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Builder
@Setter
@Getter
public class TripBookReportLiteDto {

  private Long tripBookId;
  private String journeyId;
  private TripBookStatus status;
  private TripSplitType tripSplitType;
  private DateTime tripStartTimestamp;
  private DateTime tripEndTimestamp;
  private String vehicleNumber;
  private String vehicleType;
  /**
   * lrDate and grNumbers are lists, so one trip booking can carry several dates and numbers.
   */
  private List<DateTime> lrDate;
  private List<String> grNumbers;
  // charges data
  private BigDecimal freightCharges;
  private BigDecimal nonFreightCharges;
  private BigDecimal fuelSurcharge;
  private BigDecimal detentionCharges;
  private BigDecimal loadingUnloadingCharges;
  private BigDecimal multiplePickupDeliveryCharges;
  private BigDecimal greenTaxCharges;
  private BigDecimal gvwCharges;
  private BigDecimal noEntryCharges;
  private BigDecimal incidentalCharges;
  private BigDecimal trackingCharges;
  private BigDecimal businessDevelopmentSurcharge;
  private BigDecimal documentHandlingCharges;
  private BigDecimal otherCharges;
  // total cost
  private BigDecimal preTaxAmount;
  private BigDecimal taxes;

  // invoice details
  private String invoiceNumber;
  private String invoiceStatus;
  private BigDecimal invoiceAmount;
  private DateTime invoiceCreationTimestamp;
  private DateTime invoiceApprovalTimestamp;
  private DateTime invoiceEmailTimestamp;
  private DateTime invoiceDispatchTimestamp;

}
