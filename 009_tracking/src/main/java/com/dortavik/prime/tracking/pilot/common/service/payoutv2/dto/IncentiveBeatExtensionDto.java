/*
 * Carries one incentive's beat-extension figures (distances, duty-cycle limits, report times and
 * per-category values) as a Lombok data object, and Jackson skips unknown JSON properties when
 * reading it.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.BeatExtensionCategorization;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.joda.time.DateTime;

/**
 * Equality and hashing include ReferenceData's fields through callSuper, so two objects that match
 * here but differ in inherited fields compare unequal.
 */
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Slf4j
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveBeatExtensionDto extends ReferenceData {

	/**
	 * Changing this constant makes previously Java-serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1654060144779L;

	private Double totalDistanceInKm;
	private String expression;
	private Double minDistance;
	private Float maxValue;
	private Long dutyCycleMillis;
	private Long minDutyCycle;
	private IncentiveType incentiveType;
	private IncentiveSubType incentiveSubType;
	private DateTime expectedReportTimestamp;
	private DateTime actualReportTimestamp;
	private Map<BeatExtensionCategorization, Long> beatExtensionBucket;
	// Default applies to the no-args constructor only; the builder leaves it null unless set
	private Boolean doneMtrfDuty = false;

}
