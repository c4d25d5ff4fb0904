/*
 * Refund request naming an existing transaction number, the amount to refund and the two
 * ClientEnum accounts it moves between, built through the Lombok builder or the named constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.dto;

import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;

import java.beans.ConstructorProperties;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"transactionNo", "amountToBeRefunded", "fromAccount",
    "toAccount"})))
public class AccountTransactionRefundDto {

  @NotNull private String transactionNo;
  // Unlike the BigDecimal amounts in the other DTOs this is a Double, and @NotNull alone lets zero
  // or negative values through validation.
  @NotNull private Double amountToBeRefunded;
  @NotNull private ClientEnum fromAccount;
  @NotNull private ClientEnum toAccount;
}
