/*
 * Carries one payout transaction's fields together with pilot details (code, contact, hub, name)
 * as a plain object with no JPA mapping, so nothing here is persisted or tracked. It is filled
 * either through the Lombok setters after the no-argument constructor or all at once through the
 * fifteen-argument constructor. The @ConstructorProperties names on that constructor let
 * bean-aware libraries such as Jackson bind properties to its parameters by name.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom;

import java.beans.ConstructorProperties;
import java.math.BigInteger;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class CustomPilotPayoutTransaction {

  private BigInteger transactionId;
  private BigInteger dutyId;
  private BigInteger pilotId;
  private Double totalAmount;
  private String status;
  private String transactionType;
  private BigInteger transactionStartTime;
  private BigInteger transactionEndTime;
  private String comments;
  private String pilotCode;
  private BigInteger contact;
  private String hub;
  private String pilotName;
  private String referenceData;
  private BigInteger lastUpdatedBy;

  /**
   * The name list must follow the parameter order exactly. Swapping two entries such as dutyId and
   * pilotId still compiles, since both are BigInteger, but binds each value to the other property.
   */
  @ConstructorProperties({"transactionId", "dutyId", "pilotId", "totalAmount", "status", "transactionType",
      "transactionStartTime", "transactionEndTime", "comments", "pilotCode", "contact", "hub", "pilotName",
      "referenceData", "lastUpdatedBy"})
  public CustomPilotPayoutTransaction(final BigInteger transactionId, final BigInteger dutyId,
      final BigInteger pilotId, final Double totalAmount, final String status, final String transactionType,
      final BigInteger transactionStartTime, final BigInteger transactionEndTime, final String comments,
      final String pilotCode, final BigInteger contact, final String hub, final String pilotName,
      final String referenceData, final BigInteger lastUpdatedBy) {
    this.transactionId = transactionId;
    this.dutyId = dutyId;
    this.pilotId = pilotId;
    this.totalAmount = totalAmount;
    this.status = status;
    this.transactionType = transactionType;
    this.transactionStartTime = transactionStartTime;
    this.transactionEndTime = transactionEndTime;
    this.comments = comments;
    this.pilotCode = pilotCode;
    this.contact = contact;
    this.hub = hub;
    this.pilotName = pilotName;
    this.referenceData = referenceData;
    this.lastUpdatedBy = lastUpdatedBy;
  }
}
