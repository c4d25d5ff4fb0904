/*
 * Adds an account and a validity value to the transaction reference; Bean Validation rejects a
 * null account when it runs.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class BaseEWBTransactionDto extends BaseTransactionDto {

  @NotNull
  private AccountDto account;
  private Long                    validity;

}
