/*
 * Holds incentive data for one duty: rate and cap values, duty-cycle and distance thresholds, the
 * incentive type and subtype, and per-trip entries. Lombok generates accessors, builder,
 * constructors and an equality check that includes the inherited ReferenceData fields. Unknown
 * JSON properties are skipped when reading.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ReferenceData;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Data
@Slf4j
@EqualsAndHashCode(callSuper = true)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveDoubleDriverDto extends ReferenceData {
  private static final long serialVersionUID = 1654060144798L;
  private Long dutyId;

  private Float baseRate;
  private Float maxValue;

  /** For MTRF requirement */
  private Long dutyCycleHrs;
  private Long minDutyCycle;
  private Double minDistance;

  private Double totalDistanceInKm;

  private IncentiveType incentiveType;
  private IncentiveSubType incentiveSubType;

  /**
   * Each entry pairs a trip id with its single-driver flag.
   */
  private List<TripInfo> tripInfos;
  /** if mtrf for this Duty happened already*/
  private Boolean doneMtrfDuty = Boolean.FALSE;

  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class TripInfo implements Serializable {
    private static final long serialVersionUID = -2520767140019111230L;

    private Long pilotTripId;
    /**
     * A primitive, so it reads false when never set, while the boxed fields above read null.
     */
    private boolean singleDriverAllowed;
  }
}
