/*
 * Flattens one security transaction, the pilot's optional bank details and a wallet balance into a
 * single row of report fields. The custom constructor converts numeric wrappers to Long or Float
 * and turns the debit-reason code into its readable description. It leaves the bank fields null
 * when no bank details are given.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom.CustomPilotSecurityTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.SecurityDebitReason;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelUtils;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class SecurityTransactionReportDto {
  private Long txnId;
  private Long dutyId;
  private Long pilotId;
  private String status;
  private String debitReason;
  private String transactionType;
  private Long debitDate;
  private Long lastUpdatedDate;
  private String imageUrl;
  private String comments;
  private String pilotCode;
  private String contact;
  private String hub;
  private String pilotName;
  private Long debitBy;
  private Long approvedBy;
  private String ifscCode;
  private String bankAccountNumber;
  private String panNumber;
  private Float amount = 0f;
  private Float closingBalance = 0f;
  private Float walletBalance = 0f;

  public SecurityTransactionReportDto(CustomPilotSecurityTransaction transaction,
      PilotBankDetailsDto bankDetailsDto, Double walletBalance) {
    // The stored reason is an enum constant name; valueOf throws IllegalArgumentException for any
    // name SecurityDebitReason lacks, while a null reason stays null.
    String debitReason =
        null != transaction.getDebitReason() ? SecurityDebitReason.valueOf(
            transaction.getDebitReason()).getReasonDescription() : null;
    this.txnId = null != transaction.getTxnId() ? transaction.getTxnId().longValue() : null;
    this.dutyId = null != transaction.getDutyId() ? transaction.getDutyId().longValue() : null;
    // Unlike the guarded ids, the pilot id, both timestamps, the amount and the closing balance
    // are unwrapped without null checks, so a transaction missing any of them fails with a
    // NullPointerException.
    this.pilotId = transaction.getPilotId().longValue();
    this.status = transaction.getStatus();
    this.debitReason = debitReason;
    this.transactionType = transaction.getTransactionType();
    this.debitDate = transaction.getCreatedTimeStamp().longValue();
    this.lastUpdatedDate = transaction.getUpdatedTimeStamp().longValue();
    this.comments = transaction.getDebitComment();
    this.pilotCode = transaction.getPilotCode();
    this.imageUrl = transaction.getImageUrl();
    this.contact = null != transaction.getContact() ? transaction.getContact().toString() : null;
    this.hub = transaction.getHub();
    this.pilotName = transaction.getPilotName();
    this.debitBy = null != transaction.getDebitBy() ? transaction.getDebitBy().longValue() : null;
    this.approvedBy = null != transaction.getApprovedBy() ? transaction.getApprovedBy().longValue() : null;
    // Bank details are optional; without them the IFSC code, account number and PAN stay null.
    if (Objects.nonNull(bankDetailsDto)) {
      this.ifscCode = bankDetailsDto.getIfscCode();
      this.bankAccountNumber =
          ExcelUtils.preventTextToNumberConversion(bankDetailsDto.getBankAccountNumber());
      this.panNumber = bankDetailsDto.getPancardNumber();
    }
    this.amount = transaction.getAmount().floatValue();
    this.closingBalance = transaction.getClosingBalance().floatValue();
    // The wallet balance must not be null, and narrowing it from Double to float keeps only about
    // seven significant digits: 12345678.9 becomes 12345679.0.
    this.walletBalance = walletBalance.floatValue();
  }
}
