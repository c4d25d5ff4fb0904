package com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.custom;

import java.math.BigDecimal;
import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Holds AccountTransaction's fields except id, typed as the native query gives them (BIGINT as
 * BigInteger, the client names as String); it is not an entity, so nothing here is persisted
 * directly.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class CustomAccountTransaction {

  private BigInteger debitAccountId;

  private BigInteger creditAccountId;

  private String transactionNumber;

  private BigDecimal amount;

  private String debitClient;

  private String creditClient;

}
