/*
 * Records one wallet movement for a duty: credited and debited amounts, a wallet balance, type and
 * flow labels, a cash flag and a time stamp.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__({@ConstructorProperties({"dutyId","refId", "amountCredited",
    "amountDebited", "walletBalance", "transactionType", "flowType", "isCashPaymentMode",
    "transactionTimeStamp"})}))
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class WalletTransactionDto {

  private Long dutyId;

  private Long refId;

  private Double amountCredited;

  private Double amountDebited;

  private Double walletBalance;

  private String transactionType;

  private String flowType;

  private Boolean isCashPaymentMode;

  private Long transactionTimeStamp;

}
