package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Common part of the trip-level incentive references (on-time report, mileage, TAT): the rate and
 * cap that apply, the eligibility thresholds (minimum distance and duty cycle) and what the duty
 * achieved. Every field is a wrapper type and may be null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveBaseDto implements Serializable {

  private static final long serialVersionUID = 1L;

  private Float baseRate;
  private Float maxValue;
  private Double totalDistanceInKm;
  private Double minDistance;
  private Long minDutyCycle;
  private Long dutyCycleMillis;
  private IncentiveSubType incentiveSubType;
  private IncentiveType incentiveType;
  private PayoutType payoutType;
  private Long pilotTripId;
  private PilotRole pilotRole;
  private Boolean doneMtrfDuty;
}
