/*
 * Mutable holder for one pilot's payout figures (distance, rate, earnings, taxes, deductions,
 * gross and net payout as BigDecimal) plus identity, vehicle, date and vendor fields. Lombok
 * generates getters, setters, toString, a builder and both constructors, and no totals are
 * computed here, so every field stays null until set.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Setter
@Getter
@Builder
public class PilotDetailDto {

	private String pilotCode;
	private BigDecimal kmRunning;
	private BigDecimal kmPayoutRate;
	private BigDecimal kmEarning;
	private BigDecimal tatImpact;
	private BigDecimal grossKilometerEarning;
	private BigDecimal cashToll;
	private BigDecimal greenTax;
	private BigDecimal dandaTax;
	/**
	 * Lombok keeps this upper-case name as it is, giving getWFL and setWFL.
	 */
	private BigDecimal WFL;
	private BigDecimal otherEarning;
	private BigDecimal mileageImpact;
	private BigDecimal grossPayout;
	private BigDecimal leavePenalty;
	private BigDecimal cashAdvanceDeduction;
	private BigDecimal otherDeduction;
	private BigDecimal totalDeduction;
	private BigDecimal netPayout;
	private String pilotName;
	private String pan;
	private String vehicleNumber;
	private String formattedPayoutDate;
	/**
	 * A boxed Boolean can stay null when unset, so check for null before unboxing.
	 */
	private Boolean isPrimaryPilot;
	private String vendorCode;
}
