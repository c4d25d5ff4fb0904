package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.joda.time.DateTime;

/**
 * Equality and hash include the inherited ReferenceData fields. Unknown JSON properties are
 * dropped on deserialization instead of failing.
 */
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@Slf4j
@NoArgsConstructor
@AllArgsConstructor
public class IncentiveClientWareHouseDto extends ReferenceData {

  /**
   * Changing this breaks deserialization of instances serialized earlier.
   */
  private static final long serialVersionUID = 1654060144780L;
  //DUTY_CYCLE PARAMETERS
  private Long dutyCycleMillis;

  // formula used to compute the incentive amount
  private String expression;

  // value after which the incentive won't be updated more
  private Float maxValue;


  //Distance and duty cycle parameters for pair, value component
  private Double totalDistanceInKm;
  private Double minDistance;
  private Long minDutyCycle;

  // DESTINATION NODE PARAMETERS
  private Set<Pair<DetentionType, Long>> detentionToNodeIdPair;

  // GENERAL FIELDS
  private IncentiveType incentiveType;
  private IncentiveSubType incentiveSubType;

  // FIELDS FOR MTRF
  private DateTime expectedReportTimestamp;
  private DateTime actualReportTimestamp;

  /**
   * The builder ignores this initializer, so builder-made instances hold null here. Only the
   * no-args constructor yields FALSE.
   */
  private Boolean doneMtrfDuty = Boolean.FALSE;

}
