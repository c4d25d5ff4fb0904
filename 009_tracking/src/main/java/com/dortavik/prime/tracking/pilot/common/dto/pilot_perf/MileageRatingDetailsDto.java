/*
 * Carries one trip's mileage rating record: employee code, duty and trip ids, start and end nodes
 * with their node types, vehicle, actual start and completion times, commodity nature, distance,
 * actual mileage and the resulting rating.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * The generated builder and all-args constructor cover only the fields declared in this class, not
 * those inherited from BaseRatingDetailsDto.
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MileageRatingDetailsDto extends BaseRatingDetailsDto {

  private String empCode;
  private Long pilotDutyId;
  private Long pilotTripId;
  private String startNode;
  private NodeType startNodeType;
  private String endNode;
  private NodeType endNodeType;
  private String vehicleNumber;
  private String vehicleType;
  private DateTime actualStartTime;
  private DateTime actualCompletionTime;
  private CommodityNature commodityNature;
  private Double distance;
  private Double actualMileage;
  private Double mileageRating;
}
