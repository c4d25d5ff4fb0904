/*
 * Holds the hardship incentive figures for one payout section: base rate, cap, duty-cycle and
 * distance limits, the distance covered, and the trips that make up the section. Jackson can fill
 * it through the no-argument constructor and setters, and skips any JSON fields that have no
 * matching property. Code can also build it through Lombok's builder or the eight-argument
 * constructor. Each trip is a nested TripInfo that records its start and end nodes and whether it
 * counts toward the section.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ReferenceData;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Equality and hash code also cover the fields inherited from ReferenceData, so two instances with
 * equal local fields but different reference data are not equal.
 */
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@ToString
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(
    ignoreUnknown = true
)
public class IncentiveSectionHardshipDto extends ReferenceData {

  private static final Logger log = LoggerFactory.getLogger(IncentiveSectionHardshipDto.class);
  private static final long serialVersionUID = 1654060144799L;
  private Float baseRate;
  private Float maxValue;
  private Long dutyCycleMillis;
  private Long minDutyCycle;
  private Double minDistance;
  private Double totalDistanceInKm;
  private List<TripInfo> tripInfos;
  /**
   * The FALSE initializer holds only for the no-argument constructor; the eight-argument
   * constructor overwrites it with whatever is passed, including null.
   */
  private Boolean doneMtrfDuty = Boolean.FALSE;

  /**
   * Maps the constructor parameters to property names in declaration order, so bean-aware tools
   * can match them by name.
   */
  @ConstructorProperties({"baseRate", "maxValue", "dutyCycleMillis", "minDutyCycle", "minDistance",
      "totalDistanceInKm", "tripInfos", "doneMtrfDuty"})
  public IncentiveSectionHardshipDto(Float baseRate, Float maxValue, Long dutyCycleMillis, Long minDutyCycle,
      Double minDistance, Double totalDistanceInKm, List<TripInfo> tripInfos, Boolean doneMtrfDuty) {
    this.baseRate = baseRate;
    this.maxValue = maxValue;
    this.dutyCycleMillis = dutyCycleMillis;
    this.minDutyCycle = minDutyCycle;
    this.minDistance = minDistance;
    this.totalDistanceInKm = totalDistanceInKm;
    this.tripInfos = tripInfos;
    this.doneMtrfDuty = doneMtrfDuty;
  }

  /**
   * One trip inside the section, serializable on its own, bounded by its start and end nodes.
   */
  @Getter
  @Setter
  @NoArgsConstructor
  @AllArgsConstructor
  @ToString
  @EqualsAndHashCode
  @Builder
  public static class TripInfo implements Serializable {

    private static final long serialVersionUID = 1654060144800L;
    private NodeDto startNode;
    private NodeDto endNode;
    /**
     * Primitive, so a trip built without this value counts as invalid.
     */
    private boolean isValidSection;

  }
}
