/*
 * Describes one pilot security transaction, with its amount, closing and wallet balances, who
 * debited and approved it, its status, and pilot and hub details. No no-args constructor is
 * declared, so instances come from the builder or the all-arguments constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
@Builder
public class PilotSecurityDetailDto {

    private Long txnId;

    private Long pilotId;

    private Double amount;

    private Double closingBalance;

    private Double walletBalance;

    private Long dutyId;

    /**
     * Plain text here, unlike the SecurityDebitReason enum in PilotSecurityDebitDto.
     */
    private String debitReason;

    private String transactionType;

    private String debitComment;

    private String debitBy;

    private String approvedBy;

    private String status;

    private String pilotCode;

    private String pilotContact;

    private String hubCode;

    private String pilotName;

    /**
     * debitDate and approvedDate are raw Long values, not date types.
     */
    private Long debitDate;

    private Long approvedDate;

    private String imageUrl;
}
