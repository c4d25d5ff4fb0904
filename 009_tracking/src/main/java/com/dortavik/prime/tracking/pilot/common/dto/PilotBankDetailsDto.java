/*
 * A plain mutable bean that pairs a user id with a bank account number, IFSC code and PAN number,
 * with one getter and setter per field and no validation.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

public class PilotBankDetailsDto {

  private Long userId;
  private String bankAccountNumber;
  private String ifscCode;
  private String pancardNumber;

  public Long getUserId() {
    return userId;
  }

  public String getBankAccountNumber() {
    return bankAccountNumber;
  }

  public String getIfscCode() {
    return ifscCode;
  }

  public String getPancardNumber() {
    return pancardNumber;
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public void setBankAccountNumber(String bankAccountNumber) {
    this.bankAccountNumber = bankAccountNumber;
  }

  public void setIfscCode(String ifscCode) {
    this.ifscCode = ifscCode;
  }

  public void setPancardNumber(String pancardNumber) {
    this.pancardNumber = pancardNumber;
  }
}
