/*
 * Holds one day's hardship-incentive inputs (trip distance, duty and wait times, duty flags) along
 * with an expression and a maximum value, and can be read from JSON that has extra fields.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;

/**
 * Equality and hash code also compare the fields inherited from ReferenceData, so two objects
 * whose fields here match can still be unequal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@Slf4j
@Builder
public class IncentivePerDayHardshipDto extends ReferenceData {

    private static final long serialVersionUID = 1654060144787L;

    private String expression;

    private Float maxValue;

    private Double dryRunDistance;

    private Double tripDistanceInKm;

    private Long dutyHrsInMillis;

    private List<Long> actualPSWaitTimeInMillis;

    private List<Double> sectionalExcessivePSWaitTimeInHrs;

    private IncentiveType incentiveType;

    private IncentiveSubType incentiveSubType;

    private DateTime actualReportTimestamp;

    private Boolean doneCwhDuty;

    /**
     * Set to FALSE by the no-argument constructor, which Jackson uses when reading JSON.
     */
    private Boolean doneMtrfDuty = Boolean.FALSE;
}
