/*
 * Lists account validation failures, each with a readable description that becomes the message of
 * a PrimeException.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.enums;

import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;

public enum AccountValidationErrorCodes {
	DUPLICATE_TRANSACTION("Duplicate Transaction Id"), INVALID_INPUT_WALLET_AMOUNT(
			"Invalid wallet amount in input"), INVALID_TRANSFER_TYPE("Incorrect transfer type"), TRANSACTION_NOT_FOUND(
					"Transaction not found"), INSUFFICIENT_FUNDS("Funds are not sufficient");

	private final String description;

	AccountValidationErrorCodes(String description) {
		this.description = description;
	}

	/**
	 * Builds a new exception on every call and only returns it, so the caller must throw it.
	 */
	public PrimeException asValidationError() {
		return new PrimeException(getDescription());
	}

	public String getDescription() {
		return description;
	}
}
