/*
 * Names the three accounts a transfer or refund can debit or credit; each constant's value string
 * equals its own name.
 */
package com.dortavik.prime.tracking.pilot.common.service.accountant.enums;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"value"})}))
public enum ClientEnum {
	PILOT_SECURITY_DEPOSIT("PILOT_SECURITY_DEPOSIT"),
	DORTAVIK_PILOT_ACCOUNT("DORTAVIK_PILOT_ACCOUNT"),
	PILOT_PAYOUT_ACCOUNT("PILOT_PAYOUT_ACCOUNT"),
	;

	private String value;
}
