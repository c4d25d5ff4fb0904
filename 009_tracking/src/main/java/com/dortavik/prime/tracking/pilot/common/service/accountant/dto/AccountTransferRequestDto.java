/*
 * Transfer request that moves an amount from a debit client account to a credit client account,
 * tagged with a reference id and a transaction number.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.dto;

import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;

import java.math.BigDecimal;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AccountTransferRequestDto {
  @NotNull
  private String refId;

  @NotNull
  private String transactionNumber;

  @NotNull
  @Min(1)
  private BigDecimal amount;

  @NotNull
  private ClientEnum debitClient;

  @NotNull
  private ClientEnum creditClient;
}
