/*
 * Holds the inputs and result of a rest-incentive allocation: rate and cap, duty-cycle and
 * distance thresholds, incentive type and subtype, and previous and actual rest. Lombok generates
 * accessors, a no-arg constructor, and equals/hashCode that also compare the inherited
 * ReferenceData state. Unknown JSON properties are ignored when reading it.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Data
@Slf4j
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveAllocatedRestDto extends ReferenceData {

  private static final long serialVersionUID = 1654060144778L;
  /**
   * Every field is a boxed type, so any of them can be null, for example after the no-arg
   * constructor or a builder call that skips it.
   */
  private Float baseRate;
  private Float maxValue;
  private Long dutyCycleMillis;
  private Long minDutyCycle;
  private Double minDistance;
  private Double totalDistanceInKm;
  private IncentiveType incentiveType;
  private IncentiveSubType incentiveSubType;
  private Long prevDutyAllocatedRest;
  private Long actualRest;

  /**
   * The names in ConstructorProperties map to the parameters by position, so reordering either
   * list without the other mismatches the properties.
   */
  @Builder
  @ConstructorProperties({"baseRate", "maxValue", "dutyCycleMillis", "minDutyCycle", "minDistance",
      "totalDistanceInKm", "incentiveType", "incentiveSubType", "prevDutyAllocatedRest", "actualRest"})
  public IncentiveAllocatedRestDto(final Float baseRate, final Float maxValue, final Long dutyCycleMillis,
      final Long minDutyCycle, final Double minDistance, final Double totalDistanceInKm,
      final IncentiveType incentiveType, final IncentiveSubType incentiveSubType,
      final Long prevDutyAllocatedRest, final Long actualRest) {
    this.baseRate = baseRate;
    this.maxValue = maxValue;
    this.dutyCycleMillis = dutyCycleMillis;
    this.minDutyCycle = minDutyCycle;
    this.minDistance = minDistance;
    this.totalDistanceInKm = totalDistanceInKm;
    this.incentiveType = incentiveType;
    this.incentiveSubType = incentiveSubType;
    this.prevDutyAllocatedRest = prevDutyAllocatedRest;
    this.actualRest = actualRest;
  }
}
