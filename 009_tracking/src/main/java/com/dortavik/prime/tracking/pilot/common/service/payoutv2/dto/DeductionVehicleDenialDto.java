/*
 * Holds the payout deduction data for a vehicle denial: the base rate and maximum value, the
 * incentive type and subtype, the expected and actual report timestamps, and the denial flag. It
 * adds these to the fields it inherits from ReferenceData, and Jackson skips unknown JSON
 * properties when reading it.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.joda.time.DateTime;

/**
 * The class-level builder goes through the all-args constructor, so it sets only the fields
 * declared here. equals and hashCode, in contrast, also compare the superclass state.
 */
@Slf4j
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeductionVehicleDenialDto extends ReferenceData {

    private static final long serialVersionUID = 16540601447778L;

    private Float baseRate;
    private Float maxValue;
    private IncentiveType incentiveType;
    private IncentiveSubType incentiveSubType;
    private DateTime expectedReportTimestamp;
    private DateTime actualReportTimestamp;
    private Boolean vehicleDenial;
}
