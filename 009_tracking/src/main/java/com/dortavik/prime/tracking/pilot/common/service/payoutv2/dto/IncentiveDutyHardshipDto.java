/*
 * Holds incentive reference data as a Lombok value object that Jackson can deserialize: an
 * expression and cap, distances, duty time, report timestamps and duty flags.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;

/**
 * Equality and hash code also cover the inherited ReferenceData fields, and unknown JSON keys are
 * skipped rather than failing deserialization.
 */
@Slf4j
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveDutyHardshipDto extends ReferenceData {

	private static final long serialVersionUID = 1654060144782L;

	private String expression;

	private Float maxValue;

	private Double tripDistanceInKm;

	private Double dryRunDistanceInKm;

	/**
	 * Duty time is stored in milliseconds, so 2 hours is 7200000.
	 */
	private Long dutyHrsInMillis;

	private IncentiveType incentiveType;

	private IncentiveSubType incentiveSubType;

	private DateTime expectedReportTimestamp;

	private DateTime actualReportTimestamp;

	private Boolean doneCwhDuty;

	Long cwhCount;

	// Defaults to false only for the no-args constructor; the builder leaves it null unless set.
	private Boolean doneMtrfDuty = Boolean.FALSE;

}
