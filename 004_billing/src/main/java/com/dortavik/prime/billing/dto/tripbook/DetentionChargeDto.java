/*
 * Carries detention data for one client warehouse, setting POD check-in and check-out figures
 * beside prime ones, each with hours, billable hours and charges, plus a manual charge and the
 * charge applicable.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.DetentionApplicability;
import com.dortavik.prime.billing.enums.DetentionCalculationType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DetentionChargeDto {

  private Long id;
  private String cwhCode;
  private DetentionApplicability detentionApplicability;
  private DetentionCalculationType calculationType;
  private ClientWarehouseType cwhType;
  private ClientWarehouseActivityType cwhActivityType;
  private Integer cwhExclusionHours;
  /**
   * Both times are stored as plain strings, and nothing in this class parses or checks their
   * format.
   */
  private String cutOffTime;
  private String nextDayStartTime;
  /**
   * POD figures use Joda DateTime timestamps, whole-hour Integer counts and a BigDecimal charge.
   */
  private DateTime podCheckInTimestamp;
  private DateTime podCheckOutTimestamp;
  private Integer podDetentionHours;
  private Integer podBillableDetentionHours;
  private BigDecimal podDetentionCharges;
  /**
   * The same set of figures, taken from the prime timestamps.
   */
  private DateTime primeCheckInTimestamp;
  private DateTime primeCheckOutTimestamp;
  private Integer primeDetentionHours;
  private Integer primeBillableDetentionHours;
  private BigDecimal primeDetentionCharges;
  private BigDecimal manualDetentionCharges;
  private BigDecimal detentionChargesApplicable;

}
