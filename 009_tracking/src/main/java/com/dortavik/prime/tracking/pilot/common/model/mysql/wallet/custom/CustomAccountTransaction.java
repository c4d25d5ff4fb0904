package com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.custom;

import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Holds AccountTransaction's fields except id; it is not an entity, so nothing here is persisted
 * directly.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class CustomAccountTransaction {

  private Long debitAccountId;

  private Long creditAccountId;

  private String transactionNumber;

  private BigDecimal amount;

  private ClientEnum debitClient;

  private ClientEnum creditClient;

}
