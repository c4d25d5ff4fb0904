/*
 * Carries the result of a transfer: the amount, the updated debit and credit balances, and the
 * transaction number, with Lombok generating accessors, toString and the four-argument
 * constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.dto;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
    {"amount", "debitUpdatedBalance", "creditUpdatedBalance", "transactionNumber"})))
public class AccountDetailsResponseDto {
	private BigDecimal amount;
	private BigDecimal debitUpdatedBalance;
	private BigDecimal creditUpdatedBalance;
	private String transactionNumber;
}
