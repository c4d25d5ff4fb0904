/*
 * Carries one pilot's payout record for a period as a mutable Lombok bean: identity, hub, duty and
 * trip counts, payout and penalty amounts, status, hold details and payout types. Lombok generates
 * getters, setters, toString and a builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * The all-args constructor is package-private, so code outside this package creates instances
 * through builder(). No no-args constructor is generated, and the setters still allow changes
 * after building.
 */
@Getter
@ToString
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PilotPayoutDto {

  private Long pilotPayoutId;
  private Long pilotPayoutPeriodId;
  private String pilotName;
  private Long pilotId;
  private String pilotCode;
  private String hubCode;
  private String payDays;
  private String availableDays;
  private Integer dutyCount;
  private Integer tripCount;
  private Integer payoutAmount;
  private String pilotContact;
  private DateTime startDate;
  private DateTime endDate;
  private PilotPayoutStatus status;
  private Long updatedBy;
  private Integer totalPenaltiesAmount;
  private Integer phase1Amount;
  private Integer phase2Amount;
  private Integer basicEarning;
  private String holdReason;
  private Long holdUpdatedBy;
  private PilotPayoutTransactionType transactionType;
  private PilotPayoutType payoutType;
}
