/*
 * Holds per-vehicle-type speed, mileage range, pilot limit and reefer flag on top of the inherited
 * common fields. Lombok's @Builder covers only the fields declared here, not the inherited ones.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.vehicle.ElasticSearchCommonFieldDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VehicleTypeDependentPropertiesV1Dto extends ElasticSearchCommonFieldDto {

  private String vehicleType;

  private Integer averageSpeed;
  private Double averageMileage;
  private Double minMileage;
  private Double maxMileage;
  private Integer maxAllowedpilots;
  private Boolean isReeferType;
}
