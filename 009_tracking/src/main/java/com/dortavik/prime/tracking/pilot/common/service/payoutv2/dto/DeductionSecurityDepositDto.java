/*
 * Carries the inputs of a security-deposit deduction. Next to the reporting times and incentive
 * type, it holds the pilot's security wallet balance and whether an earlier wallet transaction
 * exists. Lombok gives it only getters, setters, toString and a builder, so no equals or hashCode
 * are generated here.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * toString lists only these fields. Unknown properties are skipped through the com.fasterxml
 * annotation.
 */
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeductionSecurityDepositDto extends ReferenceData {

  private static final long serialVersionUID = 1654060144777L;

  private String expression;
  private Float maxValue;
  private IncentiveType incentiveType;
  private Long pilotId;
  private Long referenceId;
  private Double securityWalletBalance;
  /**
   * A boxed Boolean, so it has three states: null when absent, true, or false.
   */
  private Boolean previousWalletTransactionExist;
  private IncentiveSubType incentiveSubType;
  private DateTime expectedReportTimestamp;
  private DateTime actualReportTimestamp;

}
