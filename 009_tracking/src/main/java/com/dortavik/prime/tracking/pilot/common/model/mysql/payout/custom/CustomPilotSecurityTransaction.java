/*
 * Holds one pilot security transaction together with pilot details (code, contact, hub, name) as a
 * plain data object with no persistence mapping. The amount and closing balance are BigDecimal, so
 * decimal values stay exact. Pilot, duty and user ids are Integer, while the timestamps, txnId and
 * contact are BigInteger. The object is filled either through the eighteen-argument constructor or
 * through the setters after the no-argument constructor.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.math.BigInteger;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class CustomPilotSecurityTransaction {

  private Integer pilotId;
  private BigDecimal amount;
  private BigDecimal closingBalance;
  private Integer dutyId;
  private String debitReason;
  private String transactionType;
  private String debitComment;
  private Integer debitBy;
  private Integer approvedBy;
  private String status;
  private String pilotCode;
  private BigInteger contact;
  private String hub;
  private String pilotName;
  private BigInteger createdTimeStamp;
  private BigInteger updatedTimeStamp;
  private BigInteger txnId;
  private String imageUrl;

  @ConstructorProperties({"pilotId", "amount", "closingBalance", "dutyId", "debitReason", "transactionType",
      "debitComment", "debitBy", "approvedBy", "status", "pilotCode", "contact", "hub", "pilotName",
      "createdTimeStamp", "updatedTimeStamp", "txnId", "imageUrl"})
  public CustomPilotSecurityTransaction(final Integer pilotId, final BigDecimal amount,
      final BigDecimal closingBalance, final Integer dutyId, final String debitReason,
      final String transactionType, final String debitComment, final Integer debitBy, final Integer approvedBy,
      final String status, final String pilotCode, final BigInteger contact, final String hub,
      final String pilotName, final BigInteger createdTimeStamp, final BigInteger updatedTimeStamp,
      final BigInteger txnId, final String imageUrl) {
    this.pilotId = pilotId;
    this.amount = amount;
    this.closingBalance = closingBalance;
    this.dutyId = dutyId;
    this.debitReason = debitReason;
    this.transactionType = transactionType;
    this.debitComment = debitComment;
    this.debitBy = debitBy;
    this.approvedBy = approvedBy;
    this.status = status;
    this.pilotCode = pilotCode;
    this.contact = contact;
    this.hub = hub;
    this.pilotName = pilotName;
    this.createdTimeStamp = createdTimeStamp;
    this.updatedTimeStamp = updatedTimeStamp;
    this.txnId = txnId;
    this.imageUrl = imageUrl;
  }
}
