/*
 * Builds one row of a bank bulk-payment sheet for a single pilot bonus. Most fields are fixed
 * defaults; the constructor fills the payment-specific ones from the bonus, the pilot's user
 * record and the pilot's bank details.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
public class BonusFinanceDTO {
  // Default fields
  private String clientCode = "DORTAVIK";
  private String productCode = "RPAY";
  private String paymentType = "NEFT";
  private String paymentRefNo = "";
  private String paymentDate;
  private String drAcNo = "0000000000";
  private Integer amount;
  private String beneficiaryCode = "";
  private String beneficiaryName;
  private String ifscCode;
  private String beneficiaryAccountNumber;
  private String beneficiaryEmail = "";
  private String beneficiaryMobile = "";
  private String debitNarration;
  private String creditNarration = "Monthly Payment  by Acme Corp.";
  /**
   * The three enrichment fields carry identifiers that tie the payment back to the pilot and the
   * bonus; the constructor fills them.
   */
  private String enrichment_1;
  private String enrichment_2;
  private String enrichment_3;

  public BonusFinanceDTO(final PilotBonusDTO bonus, final User pilot,
      final PilotBankDetailsDto pilotBankDetailsDto) {
    // The payment date is taken from the current time in the ChronosConstants.IST zone, so it
    // follows that zone's calendar day rather than the server's.
    final DateTime timeNow = new DateTime(ChronosConstants.IST);
    this.paymentDate = timeNow.toString("dd/MM/YYYY");
    this.amount = bonus.getPayoutAmount();
    this.beneficiaryName = pilot.getFirstName();
    // The account number is not stored raw; it goes through
    // ExcelUtils.preventTextToNumberConversion before it is written to the sheet.
    this.beneficiaryAccountNumber = ExcelUtils.preventTextToNumberConversion(pilotBankDetailsDto.getBankAccountNumber());
    this.ifscCode = pilotBankDetailsDto.getIfscCode();
    this.enrichment_1 = pilot.getEmpCode();
    this.enrichment_2 = bonus.getBonusUID();
    // The bonus type's enum constant name is stored; a null bonus type would throw
    // NullPointerException here.
    this.enrichment_3 = bonus.getBonusType().name();
    // The debit narration holds the pilot's PAN card number.
    this.debitNarration = pilotBankDetailsDto.getPancardNumber();
  }
}
