/*
 * Holds the fields common to every payout transaction and serves as the polymorphic base type that
 * Jackson reads and writes.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "payoutType")
@JsonSubTypes({
    @JsonSubTypes.Type(value = HourlyTransactionDetailDto.class, name = "HOURLY"),
    @JsonSubTypes.Type(value = RelayTransactionDetailDto.class, name = "RELAY"),
    @JsonSubTypes.Type(value = RegularTransactionDetailDto.class, name = "REGULAR")
})
public class TransactionDetailDto {
  // Declaration order sets the parameter order of the all-args constructor that subclasses call
  // through super.
  private Long payoutTransactionId;
  private String pilotName;
  private String pilotCode;
  private String hubCode;
  private Integer payoutAmount;
  private PilotPayoutStatus status;
  private Long updatedBy;
  private String holdReason;
  private Long holdUpdatedBy;
  private PilotPayoutTransactionType transactionType;
  private String pilotContact;
  private Long pilotId;
}
