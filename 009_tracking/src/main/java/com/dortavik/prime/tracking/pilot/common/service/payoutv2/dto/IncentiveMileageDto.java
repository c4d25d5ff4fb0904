package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Reference data of the mileage adherence incentive of a trip: the common rate/threshold part and,
 * per driven section, its distance, rate and driving-behaviour scores.
 */
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncentiveMileageDto extends ReferenceData {

  private static final long serialVersionUID = 1654060144807L;

  @Data
  @Builder
  @NoArgsConstructor
  @AllArgsConstructor
  public static class SectionInfo implements Serializable {

    private static final long serialVersionUID = 1654060144808L;

    private Long distanceInMetres;
    private Float rate;
    private Map<DrivingBehavior, Float> scoreMap;
  }

  private IncentiveBaseDto baseDto;
  private List<SectionInfo> sectionInfos;
}
